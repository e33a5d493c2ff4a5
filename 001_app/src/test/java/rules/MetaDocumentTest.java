package rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.EditorCell;
import app.format.LayoutBox;
import app.format.MathElement;
import app.frame.Drive;

/** Job 17: the metadata sheet of a document (Edition › edit and insert the metadata). */
class MetaDocumentTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    @Test
    void sheetSetSavedReadBackAndInserted() throws Exception {
        Drive.window();
        File in = dir.resolve("m.eplw").toFile();
        Files.writeString(in.toPath(), "<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>"
                + " <Eps8Par-1> \"Body text \" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");
        Drive.answering(JOptionPane.YES_OPTION, in, () -> Drive.menu("readfile", ""));

        Drive.menu("editer_meta", "meta-doc");
        EditorCell sheet = Drive.doc();
        assertEquals("meta-doc", sheet.kind);
        MathElement table = MetaDocument.stripMetaKeepAll(sheet.currentValue);
        assertEquals("", MetaDocument.getMetaText(table, "titre"));
        // what typing into the Title and Keywords cells gives
        MathElement filled = MetaDocument.setMetaText(MetaDocument.setMetaText(table, "titre", "My notes"), "mots_cles", "algebra");
        Drive.onEdt(() -> sheet.currentValue = MetaDocument.wrapWithMeta(filled, LayoutBox.makeSection(sheet.currentValue.getBody(), "")));
        Drive.menu("fermer", "");
        assertEquals("document", Drive.doc().kind);
        assertEquals("My notes", MetaDocument.getMetaText(Drive.doc().meta, "titre"));
        String serialised = MetaDocument.serializeMeta(Drive.doc().meta);
        assertTrue(serialised.contains("titre--Wq8_9Ky--") && serialised.contains("mots_cles--Wq8_9Ky--"), serialised);
        assertEquals("algebra", MetaDocument.extractField(serialised, "mots_cles").replaceAll("<[^>]*>|\"", "").trim());

        Drive.menu("writefile", "");
        Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.menu("fermer", ""));
        Drive.menu("readfile", in.getPath());
        assertEquals("My notes", MetaDocument.getMetaText(Drive.doc().meta, "titre"));
        assertTrue(!Drive.text().contains("My notes"), "the sheet is kept apart from the text");

        Drive.menu("inserer_meta", "");
        assertTrue(Drive.text().contains("[!A~005c!My][!A~005c! ][!A~005c!notes]"), Drive.text());
    }
}
