/*
 * Checks the one shared program start that ProgramStart.window performs: the expiry check still
 * asks to quit with its past-date message, the main frame shows with a full menu bar, and the
 * document the start opened holds only blanks.
 */
package app.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app2.AppState;
import app2.Messages;

class ProgramStartTest {

    @Test
    void startShowsTheWindowThenTheExpiryCheckAsksToQuit() throws Exception {
        // The program starts on the first call only; later tests of the run get the same window,
        // so the static fields read below hold what that first start recorded.
        MainWindow window = ProgramStart.window();

        assertTrue(ProgramStart.exitAsked, "the expiry check must still end the program");
        assertTrue(ProgramStart.expiryMessage.contains(Messages.translate("date_depassee")), ProgramStart.expiryMessage);

        // The frame is found from the window the program registered in AppState.mainWindow.
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(AppState.mainWindow);
        assertTrue(frame.isShowing());
        JMenuBar bar = frame.getJMenuBar();
        assertNotNull(bar);
        assertTrue(bar.getMenuCount() > 10, "menus: " + bar.getMenuCount());
        assertTrue(bar.isVisible());

        assertEquals("", ProgramStart.startDocument.trim());
    }
}
