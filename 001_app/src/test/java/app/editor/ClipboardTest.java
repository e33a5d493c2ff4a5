/*
 * Checks the Edit menu's clipboard commands on the shared program. A formula that is cut and
 * pasted back is unchanged. Copy puts the plain text on the system clipboard, while copy as HTML
 * source puts a whole HTML page there as text.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.frame.Drive;

class ClipboardTest {

    /** The program is shared by the tests of the run: its document is left new and empty. */
    @AfterEach
    void newDocument() throws Exception {
        Drive.command("nouveau", "");
    }

    @Test
    void aFormulaCopiedCutAndPastedBackIsTheSame() throws Exception {
        // Starts from a new document, whatever an earlier test of the run left open.
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("y+3");
        String before = Drive.text();
        Drive.command("selectall", "");
        Drive.menu("copiercoller", "couper");
        // With everything selected, the cut must remove the formula.
        assertTrue(!Drive.text().contains("<math>"), Drive.text());

        Drive.menu("copiercoller", "coller");
        String after = Drive.text();
        assertTrue(after.contains("<math>{plus y 3}</math>"), after);
        // Compares only up to the formula's closing tag. The two texts may differ after it once
        // the paste is done.
        assertEquals(before.substring(0, before.indexOf("</math>")), after.substring(0, after.indexOf("</math>")));
    }

    @Test
    void copyPutsThePlainTextAndCopyHtmlSourceTheHtmlOnTheTextFlavour() throws Exception {
        Drive.command("nouveau", "");
        Drive.type("Plums");
        Drive.command("selectall", "");
        Drive.menu("copiercoller", "copier");
        // Trimmed, since the copied text may carry whitespace around it.
        assertEquals("Plums", clipboardText().trim());

        Drive.menu("copiercoller", "copier_html_source");
        String html = clipboardText();
        assertTrue(html.contains("<html") && html.contains("Plums</"), html);
    }

    private static String clipboardText() throws Exception {
        // Throws if the clipboard holds nothing that can be read as a string.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
