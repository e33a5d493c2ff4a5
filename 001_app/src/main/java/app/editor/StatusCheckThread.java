/*
 * Refreshes the connection status and, only when ChatSortState.refresh returns true, updates the
 * home page and its AppState flags; isEnabled is cleared on every run.
 */
package app.editor;

import app2.AppState;

/**
 * Refreshes the user connection status and the home screen.
 */
public class StatusCheckThread extends Thread {

    public void run() {
        if (ChatSortState.refresh(false) == true) {
            if (AppState.isHighlighted == true) {
                AppState.isPressed = true;
            }
            if (HomeScreen.buildHomePage(EditorCell.selectedCell) == true) {
                AppState.isDragging = true;
            }
        }
        AppState.isEnabled = false;
    }
}
