package app.editor;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.frame.Drive;

/** Job 10: File › Print builds the pages up to the print dialog (no printer here); each page paints. */
class PrintManagerTest {

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    @Test
    void printCutsTheDocumentIntoNumberedPagesThatPaint() throws Exception {
        Drive.window();
        String[] lines = new String[81];
        lines[0] = "\"so \" <math>{frac x+1 2}=3</math> \" ok \"";
        for (int i = 1; i <= 80; i++)
            lines[i] = "\"line " + i + " \"";
        Drive.openDocument(lines);
        MathElement before = Drive.doc().currentValue;

        // what the menu item runs; the dialogs are answered, the document is left as it was
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("imprimer", ""));
        assertSame(before, Drive.doc().currentValue);

        PrintManager pages = new PrintManager();
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(pages::showPrintDialog));
        assertTrue(pages.getNumberOfPages() >= 2, "pages: " + pages.getNumberOfPages());
        assertSame(before, Drive.doc().currentValue);
        for (int p = 0; p < 2; p++) {
            BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 612, 792);
            g.setColor(Color.BLACK);
            int page = p;
            Drive.onEdt(() -> pages.print(g, new PageFormat(), page));
            assertTrue(darkPixels(image, 0, 792) > 200, "page " + p + " is blank");
            // the page number, centred above the text
            assertTrue(darkPixels(image.getSubimage(250, 60, 112, 40), 0, 40) > 5, "no number on page " + p);
        }
    }

    private static int darkPixels(BufferedImage image, int from, int to) {
        int n = 0;
        for (int y = from; y < to; y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xff) < 128)
                    n++;
        return n;
    }
}
