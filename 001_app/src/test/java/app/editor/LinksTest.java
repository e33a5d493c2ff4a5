/*
 * Covers inserting a link from the Insert menu, its saved text surviving a save-close-open round
 * trip, and following it from a page served in read mode. It also checks the single error message
 * when the linked page does not exist, and how help addresses are built for each language.
 * findLink finds the first link in the document tree. linkText builds the text a link has in the
 * saved file. click turns a caret path into page coordinates and sends mouse events. reopened
 * saves, closes and reads the document back through the File menu. Every step runs against the
 * editor window that Drive opens and the data folder the test server serves.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.format.ConsList;
import app.format.MathElement;
import app.format.TagKeys;
import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;
import app2.Messages;

/** Job 18: insert a link, follow it, and the help pages. */
class LinksTest {

    /**
     * Depth-first search in document order: returns the first element tagged tagBoutonLien, or
     * null if there is none.
     */
    private static MathElement findLink(MathElement e) {
        if (e == null)
            return null;
        if (e.getType() == TagKeys.tagBoutonLien)
            return e;
        for (MathElement l = e.getFirst(); l instanceof ConsList; l = ConsList.cdr(l)) {
            MathElement found = findLink(ConsList.car(l));
            if (found != null)
                return found;
        }
        return null;
    }

    /** A link showing this text, as the document's file writes it. */
    private static String linkText(String text) {
        // Each character is quoted on its own, so linkText("ab") gives {boutonLien {mText "a"
        // "b"}}.
        return "{boutonLien {mText " + text.chars().mapToObj(c -> "\"" + (char) c + "\"").collect(Collectors.joining(" ")) + "}}";
    }

    /** Clicks (two: a double click) where the program draws the caret at this path, as the user does. */
    private static void click(String path, int clicks) throws Exception {
        gui.DocumentPanel page = Drive.page();
        EditorCell d = Drive.doc();
        Drive.onEdt(() -> {
            // computeCursor gives the caret box for the parsed path, with the page's scroll
            // offsets negated. The press lands 2 pixels right of the box's first coordinate and 2
            // above its second.
            MathElement box = d.computeCursor(false, d.currentValue, MathElement.parseDefault(path, true), -d.offsetX, -d.offsetY);
            int x = ConsList.carInt(box) + 2, y = ConsList.secondInt(box) - 2;
            // Each press and release pair carries click count 1, then 2, and so on, with the same
            // time stamp, so the last pair reads as a double click.
            for (int click = 1; click <= clicks; click++) {
                long now = System.currentTimeMillis();
                page.mousePressed(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y,
                        click, false, MouseEvent.BUTTON1));
                page.mouseReleased(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, now, 0, x, y, click, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The document saved as this file, closed and opened again through the File menu: its text read back. */
    private static String reopened(Path file) throws Exception {
        // Save As takes this file from the answered chooser, the close is answered Yes, and
        // readfile opens the path again.
        Drive.answering(JOptionPane.YES_OPTION, file.toFile(), () -> Drive.menu("writefileAs", ""));
        Drive.answering(JOptionPane.YES_OPTION, null, () -> Drive.menu("fermer", ""));
        Drive.menu("readfile", file.toString());
        return Drive.text();
    }

    @Test
    void linkMenuInsertsALinkThatOpensTheWebDocument() throws Exception {
        Drive.window();
        Path f = ProgramStart.home.resolve("liens.eplw");
        // A one-paragraph document with the word "Voir", opened with No answered to any question
        // the open asks.
        Files.writeString(f, "<?epsilon encrypt=0 ?>\r\n<Eps8Doc-1> <Eps8Sec-1> <Eps8Par-1> \"Voir\" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");
        Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.command("readfile", f.toString()));
        Files.createDirectories(ProgramStart.serverData.resolve("www"));
        // The course page the link later opens; its text "Cours en ligne" shows that the link was
        // followed.
        Files.writeString(ProgramStart.serverData.resolve("www/cours.eplw"), "<?epsilon encrypt=0 ?>\r\n"
                + "<Eps8Doc-1> <Eps8Sec-1> <Eps8Par-1> \"Cours en ligne\" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");

        // nothing selected: a link "http:" to fill in, the caret behind it
        Drive.press(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        Drive.menu("insere", "{linkxx {mText \"http:\"}}");
        assertTrue(Drive.text().contains(linkText("http:")), Drive.text());
        assertTrue(Drive.doc().spanValue != TagKeys.tagRien);
        String written = Drive.text(); // job 7: saved, closed and opened, the link reads back as written
        // Saved under another name, closed and opened again, the text must match what was on
        // screen before.
        assertEquals(written, reopened(ProgramStart.home.resolve("lien-vide.eplw")));

        // a paragraph's address selected becomes the link's text and address
        String address = "http://www.docserver.example/cours.eplw";
        Drive.openDocument("\"Voir " + address + " \"");
        // A double click inside the address selects it as a word, and Insert then uses it as both
        // the link's text and its address.
        click("(0 0 2 5 devant)", 2);
        Drive.menu("insere", "{linkxx {mText \"http:\"}}");
        MathElement link = findLink(Drive.doc().currentValue);
        assertTrue(link != null, Drive.text());
        assertTrue(Drive.text().contains(linkText(address)), Drive.text());
        // a click on a link runs the command its body holds: chargerweb <address>
        assertEquals("chargerweb", MathElement.toVerbatimString(ConsList.car(link.getBody())));
        assertEquals(address, MathElement.toVerbatimString(ConsList.second(link.getBody())));

        Path saved = ProgramStart.home.resolve("lien.eplw");
        written = Drive.text();
        assertEquals(written, reopened(saved));
        // the page read back, served in read mode: a click on its link opens the page linked to
        Files.writeString(ProgramStart.serverData.resolve("www/lien.eplw"), Files.readString(saved).replace("mode=write", "mode=read"));
        Drive.command("chargerweb", "http://www.docserver.example/lien.eplw");
        assertTrue(Drive.doc().authState.readMode && Drive.text().contains(linkText(address)), Drive.text());
        // Following the link must raise no message at all.
        List<String> none = Drive.answering(JOptionPane.OK_OPTION, null, () -> click("(0 0 2 0 devant)", 1));
        assertEquals(List.of(), none);
        assertTrue(Drive.text().contains("Cours en ligne"), Drive.text());

        // Loading a missing page gives exactly one translated "erreur" message, and the course
        // text no longer shows.
        List<String> error = Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.command("chargerweb", "http://www.docserver.example/absent.eplw"));
        assertEquals(List.of(Messages.get("erreur")), error);
        assertTrue(!Drive.text().contains("Cours en ligne"), Drive.text());
    }

    @Test
    void helpMenuHandsTheHelpPageAddressToTheBrowser() throws Exception {
        Drive.window();
        // The language code is saved because the test sets it; the finally block puts it back for
        // later tests.
        String code = AppState.languageCode;
        try {
            // The menu hands the manual's address to the browser and must show no message.
            List<String> messages = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("lanceUrl", "manuel"));
            assertEquals(List.of(), messages);
            AppState.languageCode = "fr";
            assertEquals("http://www.formula-help.example/fr/manuel/index.html", HelpLinks.helpUrl("manuel"));
            assertEquals("http://fr.wikipedia.org/wiki/Creative_Commons", HelpLinks.helpUrl("creative_commons"));
            // With "pt" the help address falls back to the English path, and an unknown key gives
            // an empty string.
            AppState.languageCode = "pt";
            assertEquals("http://www.formula-help.example/en/tutoriel/index.html", HelpLinks.helpUrl("tutoriel"));
            assertEquals("", HelpLinks.helpUrl("inconnu"));
        } finally {
            AppState.languageCode = code;
        }
    }
}
