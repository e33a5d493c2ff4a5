/*
 * Checks printing: the Print menu runs up to the print dialog and leaves the document tree
 * unchanged. PrintManager splits a document into pages, each of which must draw its text and a
 * centred page number. Pages are drawn into a 612 by 792 white image with a default PageFormat,
 * and drawing is measured by counting dark pixels. The second test counts bands of dark rows to
 * check that all 90 lines print when a second section starts lower down. Documents are closed
 * after each test.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.frame.Drive;

/** Job 10: File › Print builds the pages up to the print dialog (no printer here); each page paints. */
class PrintManagerTest {

    @AfterEach
    void closeDocuments() throws Exception {
        // Closing every document after each test means the next one starts from an empty window.
        Drive.closeDocuments();
    }

    @Test
    void printCutsTheDocumentIntoNumberedPagesThatPaint() throws Exception {
        Drive.window();
        // One line holding a fraction formula plus 80 text lines, so the document needs at least
        // two pages.
        String[] lines = new String[81];
        lines[0] = "\"so \" <math>{frac x+1 2}=3</math> \" ok \"";
        for (int i = 1; i <= 80; i++)
            lines[i] = "\"line " + i + " \"";
        Drive.openDocument(lines);
        MathElement before = Drive.doc().currentValue;

        // what the menu item runs; the dialogs are answered, the document is left as it was
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("imprimer", ""));
        // Identity check: printing must leave the very same tree in place, not a copy.
        assertSame(before, Drive.doc().currentValue);

        PrintManager pages = new PrintManager();
        // Runs the dialog on the event thread, with OK answering any dialog it shows.
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(pages::showPrintDialog));
        assertTrue(pages.getNumberOfPages() >= 2, "pages: " + pages.getNumberOfPages());
        assertSame(before, Drive.doc().currentValue);
        for (int p = 0; p < 2; p++) {
            BufferedImage image = printed(pages, p);
            assertTrue(darkPixels(image, 0, 792) > 200, "page " + p + " is blank");
            // the page number, centred above the text
            assertTrue(darkPixels(image.getSubimage(250, 60, 112, 40), 0, 40) > 5, "no number on page " + p);
        }
    }

    @Test
    void aSectionStartingLowerDownLosesNoLineAtThePageBottom() throws Exception {
        Drive.window();
        StringBuilder doc = new StringBuilder("<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>");
        for (int i = 1; i <= 90; i++)
            doc.append(i == 11 ? "</Eps8Sec-1>\r\n<Eps8Sec-1>" : "").append(" <Eps8Par-1> \"line ").append(i).append(" \" </Eps8Par-1>\r\n");
        File file = Files.createTempFile("sections", ".eplw").toFile();
        Files.writeString(file.toPath(), doc.append("</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n"));
        Drive.answering(JOptionPane.YES_OPTION, file, () -> Drive.menu("readfile", ""));

        PrintManager pages = new PrintManager();
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(pages::showPrintDialog));
        // each page shows its number and its lines, one band of dark rows each
        int rows = 0;
        for (int p = 0; p < pages.getNumberOfPages(); p++) {
            BufferedImage image = printed(pages, p);
            // A row starts a band when it has a dark pixel and the row above has none, or it is
            // the first row.
            for (int y = 0; y < 792; y++)
                if (darkPixels(image, y, y + 1) > 0 && (y == 0 || darkPixels(image, y - 1, y) == 0))
                    rows++;
            // One band on each page is the page number, so it is taken off and only text lines are
            // counted.
            rows--;
        }
        assertEquals(90, rows, "lines printed on " + pages.getNumberOfPages() + " pages");
    }

    /** A page as PrintManager prints it on a white US letter sheet. */
    private static BufferedImage printed(PrintManager pages, int page) throws Exception {
        // 612 by 792 is the size in points of the default PageFormat's US letter sheet, drawn at
        // one pixel per point.
        BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 612, 792);
        g.setColor(Color.BLACK);
        // Drawn on the event thread into this image's graphics.
        Drive.onEdt(() -> pages.print(g, new PageFormat(), page));
        return image;
    }

    /**
     * Counts pixels in rows from (inclusive) to to (exclusive) whose low byte, the blue channel,
     * is below 128. On black drawing over white this counts the dark pixels.
     */
    private static int darkPixels(BufferedImage image, int from, int to) {
        int n = 0;
        for (int y = from; y < to; y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xff) < 128)
                    n++;
        return n;
    }
}
