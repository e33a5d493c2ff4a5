/*
 * Checks which clipboard flavors ExpressionSelection offers and what each one returns. With HTML
 * it offers four flavors; with an empty HTML string it offers two.
 */
package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class ExpressionSelectionTest {

    @Test
    void eachFlavorGetsItsOwnForm() throws Exception {
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[] {1});
        ExpressionSelection selection = new ExpressionSelection("x+1", stream, "<b>x+1</b>");

        assertEquals(4, selection.getTransferDataFlavors().length);
        // assertSame proves the custom flavor hands back the very stream it was given.
        assertSame(stream, selection.getTransferData(new DataFlavor("text/eplw")));
        assertEquals("<b>x+1</b>", selection.getTransferData(new DataFlavor("text/html;class=java.lang.String")));
        assertEquals("x+1", selection.getTransferData(DataFlavor.stringFlavor));
    }

    @Test
    void withoutHtmlOnlyTextAndCustomFlavorsAreOffered() {
        ExpressionSelection selection = new ExpressionSelection("x", null, "");
        // An empty HTML string removes the HTML flavors, leaving plain text and the custom flavor.
        assertEquals(2, selection.getTransferDataFlavors().length);
    }
}
