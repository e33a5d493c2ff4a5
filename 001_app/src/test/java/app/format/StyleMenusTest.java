package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app2.AppState;
import gui.dialog.FontChooserPanel;

/** Job 14: the Style and Zoom menus, colours and frames, and the font chooser. */
class StyleMenusTest {

    private static MathElement paragraph(int i) throws Exception {
        return CellLookup.getCellAt(new ConsList(IntTerm.createFromCode(0), IntTerm.createFromCode(i)), Drive.doc().currentValue);
    }

    @Test
    void styleMenusAlignTitleBoldColourFrameAndZoom() throws Exception {
        Drive.window();
        Drive.openDocument("\"Bonjour le monde\"", "\"Soit \" <math> {plus x 1} </math>");

        // caret in the first paragraph: alignment and title apply to it alone
        Drive.menu("edite", "center");
        Drive.menu("edite", "title");
        String title = paragraph(0).getLabel();
        assertTrue(title.contains("align:center") && title.contains("format:title"), title);
        assertEquals(1, StyleUtil.flagCodeOf(title) % 2, "a title is bold: " + title);
        assertEquals("", paragraph(1).getLabel());

        // select the formula (end of the second paragraph, one step back, then shift+left)
        Drive.command("mvt", "bas");
        Drive.press(KeyEvent.VK_LEFT, 0);
        Drive.press(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
        Drive.command("insere", "rouge");
        Drive.command("insere", "cadre");
        Drive.menu("edite", "gras");
        assertTrue(Drive.text().contains("{cadre {matLi {rouge {plus x 1}}}}"), Drive.text());
        String formula = CellLookup.getCellAt(new ConsList(IntTerm.createFromCode(0), IntTerm.createFromCode(1),
                IntTerm.createFromCode(2)), Drive.doc().currentValue).getLabel();
        assertEquals(1, StyleUtil.flagCodeOf(formula) % 2, "bold formula: " + formula);
        assertEquals(0, StyleUtil.flagCodeOf(MathAtom.firstChild(paragraph(1)).getLabel()) % 2, "the word stays plain");

        // select all: every paragraph of the document is aligned left, the text gets bigger
        Drive.command("selectall", "");
        Drive.menu("edite", "left");
        Drive.menu("edite", "zoomPlus");
        assertTrue(paragraph(0).getLabel().contains("align:left"), paragraph(0).getLabel());
        assertTrue(paragraph(1).getLabel().contains("align:left"), paragraph(1).getLabel());
        assertTrue(StyleUtil.sizePercentOf(paragraph(1).getLabel()) > 100, paragraph(1).getLabel());

        // the Zoom menu sets the page size
        Drive.radio("changezoom", "" + StyleUtil.snapFontSize(6));
        assertEquals(80, Drive.doc().size);
    }

    /** Where the program draws the caret behind the 6th letter of "nombres" in the open document. */
    private static int caretX() throws Exception {
        app.editor.EditorCell d = Drive.doc();
        int[] x = new int[1];
        Drive.onEdt(() -> x[0] = ConsList.carInt(d.computeCursor(false, d.currentValue,
                MathElement.parseDefault("(0 0 2 6 derriere)", true), -d.offsetX, -d.offsetY)));
        return x[0];
    }

    @Test
    void fontChooserOkAppliesTheFontAndCancelKeepsIt() throws Exception {
        Drive.window();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(AppState.mainWindow);
        FontChooserPanel chooser = Drive.findIn(frame.getLayeredPane(), FontChooserPanel.class);
        JList<?> families = (JList<?>) chooser.getComponent(0);
        JList<?> sizes = (JList<?>) chooser.getComponent(1);
        String family = TextFonts.serifFamily;
        int size = TextFonts.defaultSize;

        Drive.command("afficheChoixPolices", "");
        assertTrue(chooser.isVisible() && AppState.forceReload);
        assertTrue(families.getModel().getSize() > 0 && sizes.getModel().getSize() == 9);
        Drive.onEdt(() -> {
            families.setSelectedValue("Monospaced", true);
            sizes.setSelectedValue("18", true);
            ((JButton) chooser.getComponent(3)).doClick(); // Cancel
        });
        assertFalse(chooser.isVisible() || AppState.forceReload);
        assertEquals(family + size, TextFonts.serifFamily + TextFonts.defaultSize);

        Drive.openDocument("\"Les nombres premiers\"");
        int before = caretX();
        Drive.command("afficheChoixPolices", "");
        Drive.onEdt(() -> ((JButton) chooser.getComponent(2)).doClick()); // OK, still selected
        int open = caretX(); // the open document is laid out again in the new font, as one opened now
        Drive.openDocument("\"Les nombres premiers\"");
        assertEquals(caretX(), open);
        assertTrue(open != before, before + " " + open);
        assertFalse(chooser.isVisible() || AppState.forceReload, "OK closes the chooser and frees the page");
        assertEquals("Monospaced18", TextFonts.serifFamily + TextFonts.defaultSize);
        assertEquals("Monospaced", TextFonts.getSerifFont(0, 18).getFamily());

        // a list left without selection keeps the current value; put the first font back
        Drive.command("afficheChoixPolices", "");
        Drive.onEdt(() -> {
            families.clearSelection();
            sizes.setSelectedValue("" + size, false);
            ((JButton) chooser.getComponent(2)).doClick();
        });
        assertEquals("Monospaced" + size, TextFonts.serifFamily + TextFonts.defaultSize);
        TextFonts.setTextFont(family, size);
    }
}
