/*
 * Downloads, on its own thread, the participant list for the cell's cursorCode, then the photo of
 * the user and of each participant. A code containing a dash is split at the first dash into two
 * parts for a livedoc request; otherwise the code names a conversation. A list response replaces
 * document.parent after sorting. AppState.isFocused is reset on every exit.
 */
package app.editor;

import app2.AppState;
import app.format.ConsList;
import app.format.MathElement;
import app.remote.ServerApi;

/**
 * Downloads the participant list and their photos in the background.
 */
public class PhotoLoadThread extends Thread {

    EditorCell document;

    public PhotoLoadThread(EditorCell document) {
        this.document = document;
    }

    public void run() {
        try {
            String code = document.cursorCode;
            String contacts;
            int livedocSplit = code.indexOf("-");
            if (livedocSplit >= 0) {
                contacts = ServerApi.listLivedocParticipants(code.substring(0, livedocSplit),
                        code.substring(livedocSplit + 1));
            } else {
                contacts = ServerApi.listConversationParticipants(code);
            }
            // Any other response leaves the old participants in place and downloads no photos.
            if (contacts.startsWith("(") == true) {
                MathElement oldContacts = document.parent;
                document.parent = MathElement.parseDefault(contacts, true);
                ChatSortState.markChanged(document);
                document.parent = ChatSortState.sortParticipants(document.parent);
                // precedence only grows here: it is raised to the change level reported for the
                // new list and never lowered.
                int modif = ChatSortState.compareLists(ChatSortState.contactFields, document.parent, oldContacts);
                if (modif > document.precedence) {
                    document.precedence = modif;
                }
                ChatSortState.refreshCell(document);
                ChatSortState.downloadPhoto("photo", AppState.profileImage);
                MathElement cursor = document.parent;
                while (cursor != null) {
                    MathElement item = ConsList.car(cursor);
                    ChatSortState.loadPhoto(item);
                    cursor = ConsList.cdr(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppState.isFocused = false;
    }
}
