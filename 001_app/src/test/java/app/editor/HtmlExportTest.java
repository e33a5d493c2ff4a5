/*
 * Reads a document with headings and a formula, then exports it as HTML and as XHTML through their
 * dialogs. The HTML must hold a Word equation, a formula image and a numbered summary, and the
 * XHTML must hold MathML. A second test changes the XHTML panel's font and check box, then
 * cancels. The font must come back and the display level and summary flag must be unchanged. Every
 * document is closed after each test.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.frame.Drive;
import app2.AppState;
import app2.Messages;
import gui.dialog.ExportDialog;
import gui.dialog.ExportXhtmlPanel;

/** Job 9: File › Export as HTML (Word equations, formula images) and as XHTML (MathML). */
class HtmlExportTest {

    /**
     * The headings are h1, h2, h1, so the summary is expected to number them s1, s1.1 and s2.
     */
    static final String DOC = "<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>"
            + " <Eps8Par-1 style=\"%format:h1;\"> \"Start \" </Eps8Par-1>\r\n"
            + " <Eps8Par-1> \"so \" <math>{frac x+1 2}=3</math> \" ok \" </Eps8Par-1>\r\n"
            + " <Eps8Par-1 style=\"%format:h2;\"> \"Detail \" </Eps8Par-1>\r\n"
            + " <Eps8Par-1 style=\"%format:h1;\"> \"End \" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n";

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    @Test
    void htmlHasWordEquationImageAndNumberedSummaryAndXhtmlHasMathMl() throws Exception {
        Drive.window();
        File in = dir.resolve("ex.eplw").toFile();
        Files.writeString(in.toPath(), DOC);
        Drive.answering(JOptionPane.YES_OPTION, in, () -> Drive.menu("readfile", ""));

        Drive.menu("writefileAs", "HTML");
        ExportDialog html = Drive.findShowing(ExportDialog.class);
        // The export dialog's first check box is selected before OK.
        Drive.onEdt(() -> Drive.findIn(html, JCheckBox.class).setSelected(true));
        File out = dir.resolve("ex.html").toFile();
        // The OK button is found by its translated label. The file chooser answered during the
        // click returns the output file.
        Drive.answering(JOptionPane.YES_OPTION, out, () -> Drive.onEdt(Drive.button(html, Messages.translate("ok"))::doClick));
        String page = Files.readString(out.toPath());
        assertTrue(page.matches("(?s).*<m:oMath><m:f><m:num><i>x</i> \\+ 1</m:num><m:den>2</m:den></m:f> ?= ?3</m:oMath>.*"), page);
        // Images go to a folder named after the page with an underscore added (ex_.html), and the
        // page points at each image by its full path.
        assertTrue(page.contains("src=\"" + dir.resolve("ex_.html").resolve("image1.png") + "\""), page);
        assertTrue(dir.resolve("ex_.html").resolve("image1.png").toFile().length() > 0);
        // The summary links must come in heading order, and the second top-level heading carries
        // its anchor.
        assertTrue(page.indexOf("href=\"#s1\"") < page.indexOf("href=\"#s1.1\"")
                && page.indexOf("href=\"#s1.1\"") < page.indexOf("href=\"#s2\"") && page.contains("name=\"s2\""), page);

        Drive.menu("writefileAs", "XHTML");
        ExportXhtmlPanel xhtml = Drive.findShowing(ExportXhtmlPanel.class);
        File out2 = dir.resolve("ex.xhtml").toFile();
        Drive.answering(JOptionPane.YES_OPTION, out2, () -> Drive.onEdt(Drive.button(xhtml, Messages.translate("ok"))::doClick));
        page = Files.readString(out2.toPath());
        assertTrue(page.startsWith("<?xml") && page.contains("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">"), page);
        // Spaces are removed, so the check does not depend on how the MathML is indented.
        assertTrue(page.replace(" ", "").contains("<mfrac><mrow><mi>x</mi>"), page);
    }

    @Test
    void xhtmlCancelPutsBackTheFontAndKeepsTheDisplayLevel() throws Exception {
        Drive.window();
        String font = AppState.fontFamily;
        int level = AppState.displayLevel;
        boolean summary = AppState.liveAvailable;
        Drive.menu("writefileAs", "XHTML");
        ExportXhtmlPanel xhtml = Drive.findShowing(ExportXhtmlPanel.class);
        // Chooses the font that is not the current one, so the button's effect can be seen.
        String other = font.equals("times") ? "arialhelvetica" : "timesnewroman";
        Drive.onEdt(() -> {
            Drive.button(xhtml, Messages.translate(other)).doClick();
            Drive.findIn(xhtml, JCheckBox.class).doClick();
        });
        // The font changes as soon as its button is clicked, before Cancel.
        assertNotEquals(font, AppState.fontFamily);
        assertEquals(List.of(), Drive.answering(JOptionPane.YES_OPTION, null,
                () -> Drive.onEdt(Drive.button(xhtml, Messages.translate("annuler"))::doClick)));
        // After Cancel the panel is hidden and the forceReload flag is off.
        assertFalse(xhtml.isVisible() || AppState.forceReload, "Cancel closes the panel and frees the page");
        // The three values are joined into one string, so a single assertion compares them all.
        assertEquals(font + level + summary, AppState.fontFamily + AppState.displayLevel + AppState.liveAvailable);
    }
}
