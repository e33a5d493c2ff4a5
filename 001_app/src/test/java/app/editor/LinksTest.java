package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

    @Test
    void linkMenuInsertsALinkThatOpensTheWebDocument() throws Exception {
        Drive.window();
        Path f = ProgramStart.home.resolve("liens.eplw");
        Files.writeString(f, "<?epsilon encrypt=0 ?>\r\n<Eps8Doc-1> <Eps8Sec-1> <Eps8Par-1> \"Voir\" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");
        Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.command("readfile", f.toString()));
        Files.createDirectories(ProgramStart.serverData.resolve("www"));
        Files.writeString(ProgramStart.serverData.resolve("www/cours.eplw"), "<?epsilon encrypt=0 ?>\r\n"
                + "<Eps8Doc-1> <Eps8Sec-1> <Eps8Par-1> \"Cours en ligne\" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n");

        Drive.menu("insere", "{linkxx {mText \"http:\"}}");
        MathElement link = findLink(Drive.doc().currentValue);
        assertTrue(link != null, Drive.text());
        // a click on a link runs the command its body holds: chargerweb <address>
        assertEquals("chargerweb", MathElement.toVerbatimString(ConsList.car(link.getBody())));

        List<String> none = Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.command("chargerweb", "http://www.docserver.example/cours.eplw"));
        assertEquals(List.of(), none);
        assertTrue(Drive.text().contains("Cours en ligne"), Drive.text());

        List<String> error = Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.command("chargerweb", "http://www.docserver.example/absent.eplw"));
        assertEquals(List.of(Messages.get("erreur")), error);
        assertTrue(!Drive.text().contains("Cours en ligne"), Drive.text());
    }

    @Test
    void helpMenuHandsTheHelpPageAddressToTheBrowser() throws Exception {
        Drive.window();
        String code = AppState.languageCode;
        try {
            List<String> messages = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("lanceUrl", "manuel"));
            assertEquals(List.of(), messages);
            AppState.languageCode = "fr";
            assertEquals("http://www.formula-help.example/fr/manuel/index.html", HelpLinks.helpUrl("manuel"));
            assertEquals("http://fr.wikipedia.org/wiki/Creative_Commons", HelpLinks.helpUrl("creative_commons"));
            AppState.languageCode = "pt";
            assertEquals("http://www.formula-help.example/en/tutoriel/index.html", HelpLinks.helpUrl("tutoriel"));
            assertEquals("", HelpLinks.helpUrl("inconnu"));
        } finally {
            AppState.languageCode = code;
        }
    }
}
