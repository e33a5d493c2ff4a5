/*
 * Drives the running editor through its language menu and checks the File menu's text after each
 * switch. It first switches to the built-in French and English. It then writes a language file
 * into the folder the test server serves, fetches it through the menu, and confirms it by clicking
 * that page's choice button and its OK button. After that, the menus must show the file's words.
 * fileMenu reads the menu bar, buttons collects clickable button bodies from the page tree, and
 * clickOk clicks OK while answering the message that follows. Both tests end on English, so
 * AppState.languageCode is English for later tests.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.format.ConsList;
import app.format.MathElement;
import app.format.TagKeys;
import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;

/** Job 20: the built-in French and English, and a language downloaded from the server. */
class LanguageTest {

    /**
     * Returns "menu text / item text" for the first menu in the bar that holds the item for
     * command "nouveau" with argument "onglet", or null when no menu does. The frame is the window
     * ancestor of AppState.mainWindow, so that panel must already sit inside a JFrame with a menu
     * bar.
     */
    private static String fileMenu() throws Exception {
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(AppState.mainWindow);
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu m = frame.getJMenuBar().getMenu(i);
            // JMenuBar.getMenu gives null for a bar component that is not a JMenu, so those are
            // skipped.
            if (m != null && Drive.findItem(m, "nouveau", "onglet") != null)
                return m.getText() + " / " + Drive.findItem(m, "nouveau", "onglet").getText();
        }
        return null;
    }

    /** The bodies of the buttons of the page, in order: what a click on each of them hands on. */
    static void buttons(MathElement e, java.util.List<MathElement> out) {
        // An empty child slot ends this branch quietly.
        if (e == null)
            return;
        if (e.getType() == TagKeys.tagBoutonUnaire)
            out.add(e.getBody());
        // Children form a cons list, and the walk stops once the tail is not a ConsList. The
        // recursion is depth-first, so bodies come out in page order.
        for (MathElement l = e.getFirst(); l instanceof ConsList; l = ConsList.cdr(l))
            buttons(ConsList.car(l), out);
    }

    @Test
    void menusSpeakFrenchThenEnglishThenADownloadedLanguage() throws Exception {
        Drive.window();
        Drive.menu("changelangue", "fr");
        assertEquals("fr", AppState.languageCode);
        assertEquals("Fichier / Nouveau", fileMenu());
        Drive.menu("changelangue", "en");
        assertEquals("en", AppState.languageCode);
        assertEquals("File / New", fileMenu());

        // Whatever sits in the served lang folder is what the fetch command lists; this file uses
        // \r\n line ends.
        Path lang = ProgramStart.serverData.resolve("lang");
        Files.createDirectories(lang);
        Files.writeString(lang.resolve("Deutsch_epsilon_text.txt"),
                "lang=de\r\ndate_traduction=|2014-01-01\r\nfichier=Datei\r\nnouveau=Neu\r\nlangue=Deutsch\r\n");
        // OK closes any message the fetch shows, so the command does not block.
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("changelangue", "1_prendre_web"));
        java.util.List<MathElement> offered = new java.util.ArrayList<>();
        buttons(Drive.doc().currentValue, offered);
        assertTrue(Drive.text().contains("Deutsch_epsilon_text.txt"), Drive.text());
        // tick the language, then OK, as the clicks on those buttons do
        EditorCell page = Drive.doc();
        // Takes the first button on the page as the German choice; the click runs on the event
        // thread, as a real click would.
        Drive.onEdt(() -> ContactChoice.onChoiceClicked(page, null, offered.get(0)));
        clickOk(page);
        assertEquals("de", AppState.languageCode);
        assertEquals("Datei / Neu", fileMenu());

        // Going back to English here keeps the menus in English for the tests that run after this
        // one.
        Drive.menu("changelangue", "en");
        assertEquals("File / New", fileMenu());
    }

    @Test
    void aDownloadedLanguageFileWithPlainLineFeedsKeepsWholeLines() throws Exception {
        Drive.window();
        Path lang = ProgramStart.serverData.resolve("lang");
        Files.createDirectories(lang);
        // This file uses plain \n separators, unlike the first test. The File menu must still read
        // "Bestand / Nieuw", so each value has to be read up to its line end.
        Files.writeString(lang.resolve("Nederlands_epsilon_text.txt"),
                "lang=nl\ndate_traduction=|2014-01-01\nfichier=Bestand\nnouveau=Nieuw\nlangue=Nederlands\n");
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("changelangue", "1_prendre_web"));
        EditorCell page = Drive.doc();
        java.util.List<MathElement> offered = new java.util.ArrayList<>();
        buttons(page.currentValue, offered);
        // Picks only the checkbox whose label starts with "Nederlands", so other language files
        // left in the shared folder do not change which one is ticked.
        for (MathElement b : offered)
            if (ConsList.car(b) == TagKeys.tagCaseACocher
                    && MathElement.toVerbatimString(ConsList.second(ConsList.second(b))).startsWith("Nederlands"))
                Drive.onEdt(() -> ContactChoice.onChoiceClicked(page, null, b));
        clickOk(page);
        assertEquals("nl", AppState.languageCode);
        assertEquals("Bestand / Nieuw", fileMenu());

        Drive.menu("changelangue", "en");
        assertEquals("File / New", fileMenu());
    }

    /** Clicks the page's OK button and answers the message that follows. */
    private static void clickOk(EditorCell page) throws Exception {
        // Buttons are collected again at click time because ticking a choice may rebuild the page.
        // Each button whose body starts with tagOk is clicked, and the surrounding answering call
        // closes the message the OK brings up.
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(() -> {
            java.util.List<MathElement> now = new java.util.ArrayList<>();
            buttons(page.currentValue, now);
            for (MathElement b : now)
                if (ConsList.car(b) == TagKeys.tagOk)
                    ContactChoice.onChoiceClicked(page, null, b);
        }));
    }
}
