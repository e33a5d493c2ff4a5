/*
 * Drives the running program through a document's metadata sheet, end to end. It reads a small
 * hand-written document, checks that inserting metadata changes nothing while there is none, then
 * opens the sheet and types a title, an author and keywords into its value cells. It checks that
 * the values survive a save and a fresh read, that they reach the title of an XHTML export, and
 * that they are finally inserted into the text. Each step relies on the state the previous menu
 * action left. typeInto finds a cell through the sheet's own caret geometry rather than fixed
 * pixels.
 */
package rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.EditorCell;
import app.format.ConsList;
import app.format.MathElement;
import app.format.TagKeys;
import app.frame.Drive;
import gui.dialog.ExportXhtmlPanel;

/** Job 17: the metadata sheet of a document (Edition › edit and insert the metadata). */
class MetaDocumentTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the document and the
     * export never outlive the test.
     */
    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        // Runs even after a failed assertion, so the next test never starts with this test's
        // document or sheet still open.
        Drive.closeDocuments();
    }

    /** A click where the program draws the caret in the value cell of this row of the sheet, then typing. */
    private static void typeInto(int row, String text) throws Exception {
        gui.DocumentPanel page = Drive.page();
        EditorCell sheet = Drive.doc();
        // The array carries the cell's coordinates out of the event-thread lambda, which cannot
        // assign a local variable.
        int[] at = new int[2];
        Drive.onEdt(() -> {
            // The sheet's own caret computation is asked for the box of a position holding the row
            // in its fourth place and 2 in its fifth. The offsets are negated so the result
            // matches the page's mouse coordinates.
            MathElement box = sheet.computeCursor(false, sheet.currentValue,
                    MathElement.parseDefault("(0 0 0 " + row + " 2 0 0 0 dedans)", true), -sheet.offsetX, -sheet.offsetY);
            // The click point is moved 2 pixels right and 2 up from the box's first two
            // coordinates, so it falls inside the cell.
            at[0] = ConsList.carInt(box) + 2;
            at[1] = ConsList.secondInt(box) - 2;
        });
        // A value column past the page's width would make the click miss, and the typed text would
        // land somewhere else.
        assertTrue(at[0] < page.getWidth(), "the value column shows on the page: " + at[0]);
        Drive.onEdt(() -> {
            int x = at[0], y = at[1];
            long now = System.currentTimeMillis();
            // Press and release go to the same point at the same time; only the press carries the
            // button-down mask, since the button is up again by the release.
            page.mousePressed(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
                    false, MouseEvent.BUTTON1));
            page.mouseReleased(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        Drive.type(text);
    }

    @Test
    void sheetTypedSavedReadBackExportedAndInserted() throws Exception {
        Drive.window();
        File in = dir.resolve("m.eplw").toFile();
        // CRLF line ends and two paragraphs, the first holding a formula, so the read-back can be
        // compared with the text as loaded.
        Files.writeString(in.toPath(), "<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>"
                + " <Eps8Par-1> \"Ode to the circle \" <math>A=~03c0r^2</math> </Eps8Par-1>\r\n"
                + "<Eps8Par-1> \"Second stanza \" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");
        // An empty argument makes readfile ask for a file; answering supplies YES and this file to
        // that dialog.
        Drive.answering(JOptionPane.YES_OPTION, in, () -> Drive.menu("readfile", ""));
        String body = Drive.text();
        Drive.menu("inserer_meta", ""); // no metadata yet: nothing to insert, and the caret stays
        assertEquals(body, Drive.text());
        assertTrue(Drive.doc().spanValue != TagKeys.tagRien);

        Drive.menu("editer_meta", "meta-doc");
        assertEquals("meta-doc", Drive.doc().kind);
        // The sheet opens with its column widths set, so the value column is the third one.
        assertTrue(MathElement.toText(Drive.doc().currentValue, 'F', true).contains("%col-width:( 100 100 300 300);"));
        typeInto(1, "Circles for year 5"); // the Title row
        typeInto(2, "Zoe Park");
        typeInto(6, "algebra"); // the Keywords row
        Drive.menu("fermer", "");
        assertEquals("document", Drive.doc().kind);
        String serialised = MetaDocument.serializeMeta(Drive.doc().meta);
        // Tags and quotes are stripped from the serialised field, so only the typed word is
        // compared.
        assertEquals("algebra", MetaDocument.extractField(serialised, "mots_cles").replaceAll("<[^>]*>|\"", "").trim());

        Drive.menu("writefile", "");
        // The dialog shown on closing is answered NO, and the file is then read again by its path,
        // so the metadata can only come from the saved file.
        Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.menu("fermer", ""));
        Drive.menu("readfile", in.getPath());
        assertEquals("Circles for year 5", MetaDocument.getMetaText(Drive.doc().meta, "titre")); // its 5 a formula
        assertEquals("Zoe Park", MetaDocument.getMetaText(Drive.doc().meta, "auteur"));
        assertEquals(body, Drive.text(), "the sheet is kept apart from the text");

        Drive.menu("writefileAs", "XHTML");
        ExportXhtmlPanel xhtml = Drive.findShowing(ExportXhtmlPanel.class);
        File out = dir.resolve("m.xhtml").toFile();
        // Clicking the export panel's translated OK button opens a dialog, which is answered with
        // YES and the output file.
        Drive.answering(JOptionPane.YES_OPTION, out, () -> Drive.onEdt(Drive.button(xhtml, app2.Messages.translate("ok"))::doClick));
        assertTrue(Files.readString(out.toPath()).contains("<title>Circles for year 5</title>"));

        Drive.menu("inserer_meta", "");
        // The expected forms are the text the program writes when it inserts the sheet's fields;
        // the author's words are split into separate pieces.
        assertTrue(Drive.text().contains("[!A~005c!year][!A~005c! ]\"  <math>5</math>"), Drive.text());
        assertTrue(Drive.text().contains("[!AX!Zoe][!AX! ][!AX!Park]"), Drive.text());
    }
}
