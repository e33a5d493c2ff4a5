/*
 * Reads a LaTeX file, a text file and a Western-encoded file as documents, and checks their
 * paragraphs, formulas, tables and accents. It also imports a PNG image, saves it with a document
 * and reads it back with its size and pixels unchanged. An imported file keeps no path to save to.
 * Every document is closed after each test.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.format.ConsList;
import app.format.ImageNode;
import app.format.MathElement;
import app.format.TagKeys;
import app.frame.Drive;
import app2.Messages;

/** Job 8: a LaTeX or text file read as a document; an image imported, saved with the document and read back. */
class ImportTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    /** Reads a LaTeX article of this body through File › Open; the document's text. */
    private String readLatex(String name, String body) throws Exception {
        // The body is wrapped in a minimal article preamble and end, then opened through the
        // chooser.
        File tex = dir.resolve(name).toFile();
        Files.writeString(tex.toPath(), "\\documentclass{article}\n\\begin{document}\n" + body + "\\end{document}\n");
        Drive.answering(JOptionPane.YES_OPTION, tex, () -> Drive.menu("readfile", ""));
        return Drive.text();
    }

    @Test
    void latexAndTextFilesBecomeDocuments() throws Exception {
        Drive.window();
        String text = readLatex("t.tex", "\\section{Intro}\nHello $\\frac{x+1}{2}=3$ end.\n");
        // A section becomes a paragraph with style BZ.
        assertTrue(text.contains("<Eps8Par-1 style=\"BZ\"> \"Intro \""), text);
        // An inline formula becomes a math element in prefix form between the text pieces.
        assertTrue(text.contains("\"Hello \"  <math>{egal {diviser {plus x 1} 2} 3}</math>\" end. \""), text);
        assertEquals("", Drive.doc().text, "an imported file keeps no path to save to");

        File txt = dir.resolve("t.txt").toFile();
        Files.writeString(txt.toPath(), "First line\nSecond line\n");
        Drive.answering(JOptionPane.YES_OPTION, txt, () -> Drive.menu("readfile", ""));
        text = Drive.text();
        // Each line of a text file becomes its own paragraph.
        assertTrue(text.contains("<Eps8Par-1> \"First line\" </Eps8Par-1>") && text.contains("<Eps8Par-1> \"Second line\" </Eps8Par-1>"), text);
    }

    @Test
    void aCentredTableKeepsAllItsRows() throws Exception {
        Drive.window();
        String text = readLatex("table.tex",
                "\\begin{center}\n\\begin{tabular}{cc}\na & b \\\\\nc & d \\\\\n\\end{tabular}\n\\end{center}\n");
        // Inside the kept tabular, each backslash of a row end is written as ~005c, the code of a
        // backslash.
        assertTrue(text.contains("<tabular> a & b ~005c~005c c & d ~005c~005c </tabular>"), text);
    }

    @Test
    void westernAndUnicodeTextFilesKeepTheirAccents() throws Exception {
        Drive.window();
        File latin = dir.resolve("latin.txt").toFile();
        // These ISO-8859-1 bytes are not valid UTF-8, so the program asks whether to read the file
        // as Western. Yes accepts.
        Files.writeString(latin.toPath(), "Cr\u00e8me br\u00fbl\u00e9e\n", StandardCharsets.ISO_8859_1);
        java.util.List<String> said = Drive.answering(JOptionPane.YES_OPTION, latin, () -> Drive.menu("readfile", ""));
        assertEquals(java.util.List.of(Messages.get("ouvre_occidental")), said);
        assertTrue(said.get(0).startsWith("Read the file with the Western encoding?"), said.get(0));
        assertEquals("Cr\u00e8me br\u00fbl\u00e9e", MathElement.toPlainString(Drive.doc().currentValue).trim());

        File utf8 = dir.resolve("utf8.txt").toFile();
        Files.writeString(utf8.toPath(), "Caf\u00e9\n", StandardCharsets.UTF_8);
        // No answers any question here, so the accent must come from reading the file as UTF-8.
        Drive.answering(JOptionPane.NO_OPTION, utf8, () -> Drive.menu("readfile", ""));
        assertEquals("Caf\u00e9", MathElement.toPlainString(Drive.doc().currentValue).trim());
    }

    @Test
    void importedImageIsSavedWithTheDocumentAndReadBack() throws Exception {
        Drive.window();
        Drive.answering(JOptionPane.YES_OPTION, null, () -> Drive.menu("nouveau", "onglet"));
        // A 20 by 10 image, black except one red pixel at (3, 4).
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        File png = dir.resolve("p.png").toFile();
        ImageIO.write(image, "png", png);
        Drive.answering(JOptionPane.YES_OPTION, png, () -> Drive.menu("importImage", ""));
        // Collects the document's image nodes. Exactly one must be there.
        MathElement images = MathElement.combineNodes(Drive.doc().currentValue, TagKeys.tagImage);
        assertEquals(1, ConsList.length(images), Drive.text());
        String name = ImageNode.getDisplayName(ConsList.car(images));
        assertTrue(Drive.text().contains("<math>{image " + name + "}</math>"), Drive.text());

        File doc = dir.resolve("img.eplw").toFile();
        Drive.answering(JOptionPane.YES_OPTION, doc, () -> Drive.menu("writefileAs", ""));
        assertTrue(Files.readString(doc.toPath()).contains(ImageNode.imageStartMarker + name), Files.readString(doc.toPath()));
        // The image is saved as its own .eplw file, in a folder named after the document with an
        // underscore added.
        assertTrue(dir.resolve("img_.eplw").resolve(name + ".eplw").toFile().isFile());

        Drive.answering(JOptionPane.YES_OPTION, null, () -> Drive.menu("fermer", ""));
        Drive.menu("readfile", doc.getPath());
        images = MathElement.combineNodes(Drive.doc().currentValue, TagKeys.tagImage);
        assertNotNull(images, Drive.text());
        MathElement read = ConsList.car(images);
        // After reading back, the image is found, not marked missing.
        assertFalse(ImageNode.isMissing(read));
        assertEquals(20, ImageNode.getWidth(read));
        // The mask drops the alpha byte, so only the red colour is compared.
        assertEquals(0xff0000, ImageNode.getImage(read).getRGB(3, 4) & 0xffffff);
    }
}
