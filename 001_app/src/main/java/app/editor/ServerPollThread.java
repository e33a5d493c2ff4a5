/*
 * Renews this client's hold on a paragraph with ServerApi.takeControl and, while the hold lasts,
 * pushes the live text built by LiveActions.buildLiveText. Losing the hold clears the lock and the
 * start date, and resets a depth below 10 to 1. The outcome goes into document.hint with the same
 * ".", "erreur" and "" values, leaving "debordement" untouched. AppState.isClosed is reset on
 * every exit.
 */
package app.editor;

import app2.AppState;
import app2.Messages;
import app.format.StringUtil;
import app.remote.ServerApi;
import rules.MessageDialogs;

/**
 * Verifies the control of the paragraph, possibly takes over it and sends the upcoming contents.
 */
public class ServerPollThread extends Thread {

    EditorCell document;

    public ServerPollThread(EditorCell document) {
        this.document = document;
    }

    public void run() {
        // At depth 5 nothing is checked or sent.
        if (document.depth == 5) {
            AppState.isClosed = false;
            return;
        }
        try {
            if ((document.hint.equals("erreur") == false) &&
                    (document.hint.equals("debordement") == false)) {
                document.hint = ".";
            }
            boolean hasError = false;
            String response = ServerApi.takeControl(document.dirty, document.prefix, document.suffix,
                    AppState.getDisplayName(), document.spacing, document.limit);
            if (response.startsWith("false") == true) {
                // Lost the control of the paragraph (another user got it)
                if (document.hasChanged("E") == true) {
                    String name = StringUtil.extractField(response, '|', "pseudo");
                    String owner = "";
                    if (name.equals("") == false) {
                        owner = "\n" + Messages.translateWithArg("x_a_la__main", name);
                    }
                    SoundPlayer.playRessort();
                    MessageDialogs.showMessage(Messages.translate("plus_main_perte_modif") + owner);
                }
                document.locked = false;
                // Depths of 10 or more are kept; lower ones fall back to 1.
                if (document.depth < 10) {
                    document.depth = 1;
                }
                document.startDate = null;
            } else if (response.startsWith("true") == true) {
                // Still have the control of the paragraph : send the modifications to the server
                hasError = (LiveActions.buildLiveText(document, "" + document.limit, true).equals("") == false);
            } else {
                // Server communication problem
                hasError = true;
            }
            if (document.hint.equals("debordement") == false) {
                if (hasError == true) {
                    document.hint = "erreur";
                } else {
                    document.hint = "";
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        AppState.isClosed = false;
    }
}
