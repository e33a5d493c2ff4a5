/*
 * Asks the server whether this client still holds the paragraph and, if it does, saves it with
 * LiveActions.savePara, recording the outcome in document.hint. The hint is "." while the request
 * runs, "erreur" after a failure and "" after success, but "debordement" is never overwritten.
 * AppState.isSaved is reset on every exit, and an exception leaves the hint as it was at that
 * point.
 */
package app.editor;

import app2.AppState;
import app2.Messages;
import app.format.StringUtil;
import app.format.TagKeys;
import app.remote.ServerApi;
import rules.MessageDialogs;

/**
 * Verifies the paragraph control and saves the modifications when permitted.
 */
public class SaveCheckThread extends Thread {

    EditorCell document;

    public SaveCheckThread(EditorCell document) {
        this.document = document;
    }

    public void run() {
        try {
            // An existing erreur or debordement hint stays visible during the check.
            if ((document.hint.equals("erreur") == false) &&
                    (document.hint.equals("debordement") == false)) {
                document.hint = ".";
            }
            boolean hasError = false;
            String response = ServerApi.takeControlPara(document.dirty, document.prefix, document.suffix,
                    AppState.getDisplayName(), document.spacing, document.pointerPos, document.limit);
            if (response.startsWith("false") == true) {
                // Lost the control of the paragraph (another user got it)
                if (document.checkParagraphChanged() == true) {
                    // The holder's name is read from the pseudo field of the '|'-separated
                    // response.
                    String name = StringUtil.extractField(response, '|', "pseudo");
                    String owner = "";
                    if (name.equals("") == false) {
                        owner = "\n" + Messages.translateWithArg("x_a_la__main", name);
                    }
                    SoundPlayer.playRessort();
                    MessageDialogs.showMessage(Messages.translate("plus_main_perte_modif") + owner);
                }
                document.locked = false;
                document.pointerPos = 0;
                document.sourceValue = TagKeys.tagRien;
            } else if (response.startsWith("true") == true) {
                // Still have the control of the paragraph : send the modifications to the server
                hasError = (LiveActions.savePara(document, AppState.getDisplayName()).equals("") == false);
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
        AppState.isSaved = false;
    }
}
