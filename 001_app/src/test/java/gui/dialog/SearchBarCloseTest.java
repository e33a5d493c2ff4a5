/*
 * Opens the search and replace bar twice, closing it once with each of its two buttons, and checks
 * each time that the bar hides and the document text is the one typed before. The last step checks
 * that the page takes a command again once the bar is gone.
 */
package gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app2.Messages;

/** The search and replace bar: both its close buttons hide it and leave the document as it was. */
class SearchBarCloseTest {

    @Test
    void closingTheSearchBarLeavesTheDocumentUnchanged() throws Exception {
        Drive.window();
        Drive.menu("nouveau", null);
        Drive.type("Find x+1 here");
        String before = Drive.text();
        for (String close : new String[] {"X", Messages.translate("fermer_maj")}) {
            Drive.menu("rechercher", "");
            SearchReplacePanel bar = Drive.findShowing(SearchReplacePanel.class);
            assertTrue(bar != null, "the bar shows");
            AbstractButton button = Drive.button(bar, close);
            Drive.onEdt(button::doClick);
            assertFalse(bar.isVisible(), close + " hides the bar");
            assertEquals(before, Drive.text());
        }
        assertTrue(Drive.command("selectall", ""), "the page takes commands again");
    }
}
