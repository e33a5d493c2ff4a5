/*
 * Runs the mailing commands on a list read from a text file. The commands mark addresses as sent
 * with a leading star, remove the stars, delete starred lines, report when nothing is left, and
 * fetch new addresses from a served file. The commands are issued with the arguments the Send menu
 * items would pass. After each one, rows reads the document back as its non-blank paragraph texts,
 * and the result is compared with the expected list.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.format.ConsList;
import app.format.MathAtom;
import app.format.MathElement;
import app.frame.Drive;
import app.frame.ProgramStart;

class MailToolsTest {

    /** The document's paragraphs as text. */
    private static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        // Walks the cons list of the document's first child, trimming each paragraph and skipping
        // empty ones.
        for (MathElement r = MathAtom.firstChild(Drive.doc().currentValue).getFirst(); r != null; r = ConsList.cdr(r)) {
            String text = MathElement.toVerbatimString(ConsList.car(r)).trim();
            if (!text.isEmpty())
                rows.add(text);
        }
        return rows;
    }

    // The BCC items are built into the Send menu only in the mailing edition (AppState.autoSave),
    // so the commands are run as those items hand them on.
    @Test
    void bccToolsMarkSentAddressesUnmarkThemAndFetchNewOnes() throws Exception {
        Drive.window();
        File list = Files.createTempFile("bcc", ".txt").toFile();
        // Header lines come first. The starred line counts as already sent, and the "note:" line
        // no longer appears after the first send.
        Files.writeString(list.toPath(), "to:me@example.org\nsujet:News\nnote:dropped\na1@example.org\n*a0@example.org\na2@example.org\n");
        Drive.menu("nouveau", null);
        Drive.answering(JOptionPane.YES_OPTION, list, () -> Drive.menu("readfile", ""));

        // After a send, every address line carries exactly one leading star, including the one
        // already starred.
        Drive.command("envoyerEnBCC", "envoyerAListeEnBCC");
        assertEquals(List.of("to:me@example.org", "sujet:News", "*a1@example.org", "*a0@example.org", "*a2@example.org"), rows());

        Drive.command("envoyerEnBCC", "suppr_etoile_debut");
        assertEquals(List.of("to:me@example.org", "sujet:News", "a1@example.org", "a0@example.org", "a2@example.org"), rows());

        // Everything is marked again so that deleting starred lines leaves only the headers.
        Drive.command("envoyerEnBCC", "envoyerAListeEnBCC");
        Drive.command("envoyerEnBCC", "suppr_lignes_avec_etoile_debut");
        assertEquals(List.of("to:me@example.org", "sujet:News"), rows());

        // Nothing left to send: the program says it is done and keeps the rows.
        assertEquals(List.of("Terminé"), Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.command("envoyerEnBCC", "envoyerAListeEnBCC")));

        // The blank line in the served file adds no row; the fetched addresses follow the headers.
        Files.writeString(ProgramStart.serverData.resolve("addresses.txt"), "x1@example.org\n\nx2@example.org\n");
        Drive.command("envoyerEnBCC", "obtenir40adresses");
        assertEquals(List.of("to:me@example.org", "sujet:News", "x1@example.org", "x2@example.org"), rows());
    }
}
