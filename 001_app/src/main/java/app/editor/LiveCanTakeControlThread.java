package app.editor;

import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import rules.MessageDialogs;

/**
 * Asks the server, cell by cell, whether each cell may take control, and updates the cell's state
 * from the answer. AppState.isRetry is cleared at the end.
 */
public class LiveCanTakeControlThread extends Thread{

    EditorCell piece;
    EditorCell[] pieces;

    public LiveCanTakeControlThread(EditorCell piece, EditorCell[] pieces) {
        this.piece = piece;
        this.pieces = pieces;
    }

    public void run() {
        try {
            int ordre = 0;      // Ordre du souhait
            // Pour chaque pièce sur la grille
            for (int p = 0; p < AppState.columnCount; p++) {
                EditorCell piece2 = pieces[p];

                // Si la piece2 existe, n'est pas extraite, est activée, n'est pas verrouillée, et (c'est la piece qui a démarré le thread, ou a un curseur qui souhaite prendre le contrôle)
                if(piece2 !=null && piece2.depth > 0
                        && piece2.depth != 5
                        && ! piece2.locked
                        && (piece2 == piece && piece2.depth > 0 && piece2.depth < 5 || piece2.cursorOrder > 0)) {

                    ordre = piece2.getCheckOrder();
                    boolean pieceAutorisee = piece2.isSignatureValid();

                    // Demande à l'autorité d'autoriser le souhait
                    String reponseString = ServerApi.canTakeControl(piece2.dirty,
                            piece2.prefix, piece2.suffix, piece2.label,
                            piece2.spacing, ordre, pieceAutorisee);
                    // A null answer throws here. The catch handles it, and the remaining cells are
                    // skipped.
                    String reponse = reponseString.trim();

                    // --------------------- L'AUTORITE APPROUVE LE SOUHAIT DE PRENDRE LE CONTROLE
                    if( reponse.startsWith("true")) {
                        // Order 1, or order 2 without a style match, acts immediately. Any other
                        // approved order only marks the cell as authorised.
                        if(ordre == 1 || (ordre == 2 && !pieceAutorisee)) {
                            boolean result = LiveActions.dispatchAction(piece2,"prendre_main_live");
                            if( result ) {
                                app.editor.SoundPlayer.playGouttes();
                                MessageDialogs.showMessage( Messages.translate("avec_main") );
                            }
                        }
                        else {
                            // Depth values of 10 and above are kept as they are.
                            if(piece2.depth < 10) {
                                piece2.depth = 1;       // Valeur 1 : montre que l'on est entrain d'agir
                            }
                            piece2.inserted = true;  // Garder un trace de cette autorisation
                        }
                    }
                    // ---------------------- L'AUTORITE REFUSE LE SOUHAIT
                    else if(reponse.startsWith("false")) {
                        String alerte = "";
                        // The text after "false" is the alert. For "false x" (length 7),
                        // substring(5) gives " x". "false" followed by a single character yields
                        // no alert.
                        if(reponse.length() > 6) {
                            alerte = reponse.substring(5);
                        }
                        // An empty alert leaves depth unchanged. Any refusal still clears inserted
                        // and locked.
                        if(alerte.trim().equals("")) {

                        } else {
                            if(piece2.depth < 10) {
                                piece2.depth = 2;
                            }
                        }
                        piece2.inserted = false;
                        piece2.locked = false;
                    }
                }
            }

        }
        catch (Exception ex) {
            System.out.println( "Erreur LiveSansConCanTakeControlThread : "+ex.getMessage());
        }
        // This runs even after an exception, because the catch swallows it.
        AppState.isRetry = false;
    }
}
