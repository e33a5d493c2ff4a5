/*
 * Sends one edit for a cell, with its math element and the current display name, through
 * LiveActions.syncParagraph on its own thread, then clears AppState.isStopped even when that call
 * throws.
 */
package app.editor;

import app.format.MathElement;
import app2.AppState;

public class SolverThread extends Thread{

    EditorCell piece;
    MathElement move;

    public SolverThread(EditorCell piece, MathElement move) {
        this.piece = piece;
        this.move = move;
    }

    public void run() {
        try {
            LiveActions.syncParagraph(this.piece, AppState.getDisplayName(), this.move);
        }
        catch (Exception ex) { }
        // Déverrouiller une fois l'envoi terminé
        AppState.isStopped = false;
    }
}
