/*
 * Signs in, publishes a document to the web space, then works the explorer on that space, all
 * through the one shared program window that Drive starts and reuses. connect seeds the accounts
 * file in ProgramStart.serverData before each sign-in, so that file decides which names and
 * passwords the sign-in panel accepts. Dialog answers go in through Drive.prompting and
 * Drive.answering, which must wrap the menu call that raises them, and the messages shown are what
 * the assertions check. Each step needs the state left by the one before: signed in before saving,
 * and saved before listing, reopening or deleting.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.remote.ServerApi;
import gui.dialog.LinkPanel;
import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;
import app2.Messages;

class WorkspaceExplorerTest {

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * so a field inherited from a superclass is not found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Connection menu, then the sign-in panel filled and confirmed; returns what was said. */
    static List<String> connect(String user, String password) throws Exception {
        // Each line holds an account name and the shared password in the two encoded forms, then
        // the plain name; the file is rewritten on every call, so each sign-in reads the same two
        // accounts.
        String sent = "";
        for (String name : List.of("alice", "bob"))
            sent += MathElement.scrambleText(MathElement.encodeHexLetters(name)) + " "
                    + MathElement.scrambleText(MathElement.encodeHexLetters("secret")) + " " + name + "\n";
        Files.writeString(ProgramStart.serverData.resolve("users.txt"), sent);
        Drive.menu("choix_connexion", "http://publishing-site.example/");
        Object login = field(Drive.window(), "connectDialog");
        // The text fields are set on the event thread; the reflective reads are wrapped because
        // the block handed to Drive.onEdt is not allowed to throw checked exceptions.
        Drive.onEdt(() -> {
            try {
                ((JTextField) field(login, "loginField")).setText(user);
                ((JTextField) field(login, "passwordField")).setText(password);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JButton ok = (JButton) field(login, "okButton");
        // The click goes through answering with OK, so any message box it raises is dismissed and
        // its text returned; an empty list means the sign-in raised no message.
        return Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(ok::doClick));
    }

    @Test
    void aDocumentSavedToTheWebIsListedByTheExplorerAndOpensAgain() throws Exception {
        Drive.window();
        boolean before = AppState.isConnected();
        // A wrong password gives exactly one translated error and leaves the connected state as it
        // was; the capitalised name still matches an account stored in lower case, as the saved
        // path below shows.
        assertEquals(List.of(Messages.translate("erreur")), connect("Alice", "wrong"));
        assertEquals(before, AppState.isConnected());
        assertEquals(List.of(), connect("Alice", "secret"));
        assertTrue(AppState.isConnected());

        Drive.menu("nouveau", null);
        Drive.type("Saved on the web");
        List<String> said = new ArrayList<>();
        // The two queued answers fill the save prompts in order, title first and then file name.
        Drive.prompting(List.of("My title", "webdoc"),
                () -> said.addAll(Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("webwriteas", "eplw"))));
        assertEquals(List.of(Messages.translate("fichier_bien_enreg") + " alice/webdoc.eplw"), said);
        String url = "http://publishing-site.example/alice/webdoc.eplw";
        // the link panel shows the published address; the space read at sign-in gave the index its place and type
        LinkPanel link = (LinkPanel) field(Drive.window(), "replacePanel");
        assertTrue(link.isVisible());
        assertEquals(url, link.linkField.getText());
        Drive.command("cachePanneauLien", "");
        assertFalse(link.isVisible());
        // The space descriptor read at sign-in is where the index gets its place and its type.
        assertTrue(ServerApi.fetch("http://publishing-site.example/alice/_epsilon").contains("|type=perso|"));
        assertTrue(ServerApi.fetch("http://publishing-site.example/alice/index.html").contains("webdoc"));
        // saving again under the same name asks before overwriting
        List<String> asked = new ArrayList<>();
        Drive.prompting(List.of("My title", "webdoc"),
                () -> asked.addAll(Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.menu("webwriteas", "eplw"))));
        // With NO as the answer, saving again under the same name raises only the overwrite
        // question.
        assertEquals(1, asked.size(), asked.toString());
        assertTrue(asked.get(0).contains(Messages.translate("enrg_fichier_existant")), asked.toString());

        Drive.menu("explorateur", "");
        assertEquals("explorateur", Drive.doc().kind);
        Drive.prompting(List.of("chap1"), () -> Drive.menu("explorateur", "nouveau_repertoire"));
        String page = Drive.text();
        // The explorer page lists the file as a load button for its address and the new folder as
        // an explorer button, and it never shows the space descriptor.
        assertTrue(page.contains("(chargerweb " + url + " blancBouton)"), page);
        assertTrue(page.contains("(explorateur chap1/ blancBouton)"), page);
        assertFalse(page.contains("_epsilon"), page);
        // sharing the space with another account, then listing the shares
        List<String> shares = new ArrayList<>();
        Drive.prompting(List.of("Bob"), () -> shares.addAll(Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.menu("explorateur", "partager_read_avec"))));
        // Sharing raises a single message, which ends with the account it was shared with and the
        // read right.
        assertTrue(shares.size() == 1 && shares.get(0).endsWith("bob read"), shares.toString());

        // the file's button in the explorer hands this command on
        Drive.command("chargerweb", url);
        assertEquals("document", Drive.doc().kind);
        assertTrue(Drive.text().contains("\"Saved on the web \""), Drive.text());

        // deleting from the explorer: a name not there is reported, the file goes
        Drive.menu("explorateur", "");
        List<String> deleted = new ArrayList<>();
        for (String name : List.of("nothere.eplw", "webdoc.eplw"))
            Drive.prompting(List.of(name), () -> deleted.addAll(Drive.answering(JOptionPane.YES_OPTION, null,
                    () -> Drive.menu("explorateur", "supprimer_fichier"))));
        assertTrue(deleted.get(1).startsWith(Messages.translate("fic_existe_pas")), deleted.toString());
        // YES answers every confirmation; over both names the test expects three messages in all,
        // and the second reports the name that is not there.
        assertEquals(3, deleted.size(), deleted.toString());
        assertFalse(Drive.text().contains(url), Drive.text());
    }

    @Test
    void helpHomeShowsTheHomePageOnItsOwnSheetAndKeepsTheDocument() throws Exception {
        Drive.window();
        Drive.menu("nouveau", null);
        Drive.type("My own text");
        Drive.menu("message_accueil", "");
        // The home page opens on its own sheet, and closing that sheet brings back the document
        // with its typed text.
        assertEquals("accueil", Drive.doc().kind);
        String title = Messages.optional("Standard_message_initial_1");
        assertTrue(Drive.text().contains("\"[!!" + title + "]\""), Drive.text());
        Drive.menu("fermer", "");
        assertEquals("document", Drive.doc().kind);
        assertTrue(Drive.text().contains("My own text"), Drive.text());
    }
}
