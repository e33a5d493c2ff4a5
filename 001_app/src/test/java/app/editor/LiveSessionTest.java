/*
 * Runs a live session between this program and a second program started by SecondProgram, with
 * both using the same served data folder. This program opens a lesson file, makes it a live page
 * and holds the hand. The second program joins as a reader and is refused the hand. This program
 * then releases the hand, the second takes it and types, and the refresh timer's workers bring
 * that text back here. lesson writes the source file, and run issues a command while answering its
 * prompts and messages. The finally block closes the second program and this document, which
 * leaves the session.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;
import app2.Messages;

class LiveSessionTest {

    /** A document file holding one paragraph of text. */
    static Path lesson(String text) throws Exception {
        // A temporary write-mode document with the cursor at the start and nothing selected.
        Path f = Files.createTempFile("lecon", ".eplw");
        Files.writeString(f, "<?epsilon encrypt=1 ?>\n<Eps8Doc-1 version=1 mode=write curseur=\"(0 0 0 devant)\" "
                + "selection=\"rien\"> <Eps8Sec-1> <Eps8Par-1> \"" + text + "\" </Eps8Par-1>\n</Eps8Sec-1>\n</Eps8Doc-1>\n");
        return f;
    }

    /** Runs a command as the user does, answering its prompts with texts and closing its messages. */
    static List<String> run(String action, String argument, String... texts) throws Exception {
        // Prompts are answered with the texts in order; messages are closed with OK and returned.
        return Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.prompting(List.of(texts), () -> Drive.command(action, argument)));
    }

    @Test
    void aSessionOpenedHereIsJoinedByASecondProgramAndTheHandPassesBetweenThem() throws Exception {
        Drive.window();
        run("readfile", lesson("Bonjour la classe").toString());
        // Without a pseudo, the first prompt asks for a name, then comes the page title.
        List<String> answers = AppState.hasPseudo() ? List.of("Cours du jour") : List.of("Alice", "Cours du jour");
        List<String> seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.prompting(
                answers, () -> Drive.menu("webwriteas", "live_sans_con-live")));
        EditorCell a = Drive.doc();
        // The single message shown is the translated "url_presse_papier" text.
        assertEquals(List.of(Messages.translate("url_presse_papier")), seen);
        assertEquals(2, a.depth);
        assertTrue(a.locked, "the creator holds the hand");
        String url = a.defaultText;
        assertTrue(url.endsWith(a.suffix) && url.contains("/live/"), url);
        // The served page lives under live/ with the suffix's file name, which is the suffix
        // without its leading slash.
        String page = Files.readString(ProgramStart.serverData.resolve("live/" + a.suffix.substring(1)));
        assertTrue(page.contains("Title=\"Cours du jour\"") && page.contains("Bonjour la classe"), page);
        // The pseudo is changed so the second program's later refusal must quote the new name.
        run("webwriteas", "modifier_pseudo", "Alice M.");

        SecondProgram b = SecondProgram.launch();
        try {
            // Queues the answer to the name prompt the second program will show when it joins.
            b.ask("prompts", "Bob");
            b.ask("command", "readURL-new", url);
            String joined = b.ask("state");
            assertTrue(joined.startsWith("depth=2 locked=false") && joined.contains("Bonjour la classe"), joined);
            String readers = Files.readString(ProgramStart.serverData.resolve("readers.txt"));
            // The session id is the suffix without its slash and ".eplw", so "/f1.eplw" gives
            // "f1".
            String id = a.suffix.substring(1, a.suffix.length() - ".eplw".length());
            // One reader line for each program that has the page open.
            assertEquals(2, readers.lines().filter(l -> l.startsWith("doc=" + id + "\t")).count(), readers);

            String refused = b.ask("command", "traite_live", "prendre_main_live");
            assertTrue(refused.contains(Messages.translateWithArg("x_a_la__main", "Alice M.")), refused);
            assertTrue(b.ask("state").startsWith("depth=2 locked=false"));

            // Releasing the hand turns this program back into an unlocked reader at depth 1.
            run("traite_live", "laisser_main_live_demande");
            assertFalse(a.locked);
            assertEquals(1, a.depth, "a reader again");
            b.ask("command", "traite_live", "prendre_main_live");
            assertTrue(b.ask("state").startsWith("depth=2 locked=true"));
            b.ask("type", "Salut ");

            // the 500 ms timer's workers send Bob's page, and bring it to Alice's
            long end = System.currentTimeMillis() + 20000;
            while (!Drive.text().contains("Salut Bonjour") && System.currentTimeMillis() < end)
                Thread.sleep(250);
            assertTrue(Drive.text().contains("Salut Bonjour la classe"), Drive.text());
            assertTrue(b.ask("state").startsWith("depth=2 locked=true"), "Bob keeps the hand while he writes");
            // The returned messages are joined into one string so the name can be searched for.
            refused = run("traite_live", "prendre_main_live").toString();
            assertTrue(refused.contains(Messages.translateWithArg("x_a_la__main", "Bob")), refused);
        } finally {
            b.close();
            Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.command("fermer", "")); // leaves the session
        }
    }
}
