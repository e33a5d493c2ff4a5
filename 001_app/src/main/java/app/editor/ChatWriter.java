/*
 * Sends a cell's current value as an "ecrire_chat" command issued from the origin cell. When the
 * command succeeds, it replaces the value with a subsection built from the cell's width and size,
 * recomputes the span lookup and clears the selection.
 */
package app.editor;

import app.format.CellLookup;
import app.format.ConsList;
import app.format.LayoutBox;
import app.format.MathElement;
import app.format.TagKeys;

// Orchestration for the chat write action.
public class ChatWriter {
    public static void writeChat(EditorCell cell, EditorCell origin) {
        boolean result = new CommandProcessor(origin, "ecrire_chat", "E", "", 0, 0, 
                false, 
                new ConsList(cell.currentValue, null, 
                        null)).process();

        // On failure the cell keeps its value, span and selection unchanged.
        if (result) {
            MathElement simplified = LayoutBox.makeSubsection(
                    new ConsList(cell.width, cell.size), "");
            cell.currentValue = simplified;
            cell.spanValue = CellLookup.lookup(cell, simplified);
            cell.selection = TagKeys.tagRien;
        }
    }

    // CommandProcessor name ("ecrire_chat")
    public static void send(EditorCell cell, EditorCell origin) {
        writeChat(cell, origin);
    }
}
