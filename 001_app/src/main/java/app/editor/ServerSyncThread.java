/*
 * Pulls from the server the paragraphs changed since document.endDate and applies them to the
 * cell, then refreshes the layout and republishes the live content. A span or selection that no
 * longer matches the new content is cleared. Exceptions are ignored, and AppState.isRunning is
 * reset on every exit.
 */
package app.editor;

import app2.AppState;
import app.format.CellLookup;
import app.format.MathElement;
import app.format.TagKeys;
import app.format.TimeUtil;
import app.remote.ServerApi;

/**
 * Synchronizes with the server by pulling any modified contents and applying them.
 */
public class ServerSyncThread extends Thread {

    EditorCell document;

    public ServerSyncThread(EditorCell document) {
        this.document = document;
    }

    public void run() {
        try {
            var color = "_" + document.suffix + "/";
            var timeStamp = TimeUtil.formatDate(document.endDate);
            var response = ServerApi.listModifiedEditedParagraphs(true, document.prefix, document.suffix,
                    color, timeStamp, document.pointerPos);
            // Only the text from the first opening bracket to the first closing bracket after it
            // is parsed into cursorRange, so a nested list would be cut at its first inner closing
            // bracket.
            int openBracket = response.indexOf("(");
            int closeBracket = response.indexOf(")", openBracket + 1);
            if ((openBracket >= 0) && (closeBracket > openBracket)) {
                document.cursorRange = MathElement.parseDefault(response.substring(openBracket, closeBracket + 1), true);
            }
            if (TreeEditor.applyCommand(false, document, response) == true) {
                TreeEditor.refreshLayout(document);
                LiveActions.sendLiveContent(document);
                if ((document.spanValue != TagKeys.tagRien) &&
                        (CellLookup.matchesCell(document.spanValue, document.currentValue) == false)) {
                    document.spanValue = TagKeys.tagRien;
                }
                MathElement spanValue = document.getSelectionAnchor();
                if ((spanValue != TagKeys.tagRien) &&
                        (CellLookup.lookupStatus(spanValue, document.currentValue) == TagKeys.tagErr)) {
                    document.selection = TagKeys.tagRien;
                }
                // Set only when the response was applied.
                document.hasChild = true;
            }
        } catch (Exception e) {
        }
        AppState.isRunning = false;
    }
}
