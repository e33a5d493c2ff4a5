/*
 * Signs in with an account that has two contacts, one link made by each side, and checks the home
 * page's contact list. The list is ordered by name or by who is connected, and names are shown
 * surname first or first name first. A second test creates a conversation with both contacts,
 * removes one member, opens the conversation as a chat, and adds contacts from pasted e-mail
 * addresses. The server's account and contact files are rewritten before each sign-in. Clicks on
 * the page's buttons go to the handler that matches the page's kind.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.format.ConsList;
import app.format.MathElement;
import app.format.TagKeys;
import app.frame.Drive;
import app.frame.ProgramStart;

class ContactSortTest {

    /** The contacts on the home page, in their order (their buttons open a chat with "D" and the id). */
    static List<String> contacts() throws Exception {
        // The pattern captures the run of quoted strings inside the mText that comes just before
        // each button whose chat id starts with D.
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{mText ((?:\"[^\"]*\" ?)+)\\}\\} \\{nonExpress \\(webwriteas live_sans_con-chat:D").matcher(Drive.text());
        while (m.find())
            names.add(m.group(1).replaceAll("\"(.?)\" ?", "$1").trim());
        return names;
    }

    /** Alice signed in, with Bob and Carol as contacts; Dave has an account but is not her contact. */
    static void signInAlice() throws Exception {
        Drive.window();
        // accounts hold their plain ids: the stand-in computes what the program sends for them
        Files.writeString(ProgramStart.serverData.resolve("accounts.txt"),
                "id=alice\tnom=Martin\tprenom=Alice\temail=alice@example.org\n"
                + "id=bob\tnom=Durand\tprenom=Bob\temail=bob@example.org\tlast_seen=" + (System.currentTimeMillis() + 600000) + "\n"
                + "id=carol\tnom=Bernard\tprenom=Carol\temail=carol@example.org\n"
                + "id=dave\tnom=Petit\tprenom=Dave\temail=dave@example.org\n");
        // Both links have status 1. The fourth account has no link, so it has an account but is
        // not a contact.
        Files.writeString(ProgramStart.serverData.resolve("contacts.txt"),
                "from=alice\tto=bob\tstatut=1\tmodified_at=2014-01-02 10:00:00\n"
                + "from=carol\tto=alice\tstatut=1\tmodified_at=2014-01-05 10:00:00\n");
        // An empty list means signing in showed no dialog.
        assertEquals(List.of(), WorkspaceExplorerTest.connect("alice", "secret"));
        // Sorting by name first gives both tests the same starting order.
        Drive.menu("tri_contact", "parnom"); // shows the home page
        Drive.menu("rafraichir", "");
    }

    /** Clicks the page's button whose body names this (ok: the OK button), as the mouse hands it on. */
    static void click(String name) throws Exception {
        // The page is read before the click, so the handler gets the page that showed the button.
        EditorCell page = Drive.doc();
        List<MathElement> all = new ArrayList<>();
        LanguageTest.buttons(page.currentValue, all);
        // The id "ok" matches the OK tag. Any other name matches a button whose verbatim text
        // contains it. When nothing matches, the error lists every button found.
        MathElement b = all.stream().filter(x -> name.equals("ok") ? ConsList.car(x) == TagKeys.tagOk
                : MathElement.toVerbatimString(x).contains(name)).findFirst().orElseThrow(() -> new AssertionError(name + " in " + all));
        Drive.onEdt(() -> {
            // The page's kind chooses the handler: the contact choice, the home screen, or any
            // other input page.
            if (page.kind.equals("choix"))
                ContactChoice.onChoiceClicked(page, null, b);
            else if (page.kind.equals("accueil"))
                HomeScreen.handleCommand(page, null, b);
            else
                InputZone.onButton(page, null, b);
        });
    }

    @Test
    void theHomePageListsContactsInTheOrderAndNameFormChosen() throws Exception {
        signInAlice();
        // Sorted by name, the list is in surname order.
        assertEquals(List.of("Bernard Carol", "Durand Bob"), contacts());
        Drive.menu("tri_contact", "parstatut");
        // Sorted by status, the connected contact comes first, as last_seen sets it up.
        assertEquals(List.of("Durand Bob", "Bernard Carol"), contacts(), "the connected contact first");
        Drive.menu("nomprenom", "prenomnom");
        assertEquals(List.of("Bob Durand", "Carol Bernard"), contacts(), "first names first, at once");
        Drive.menu("nomprenom", "nomprenom");
        assertTrue(contacts().contains("Durand Bob"));
    }

    @Test
    void aConversationOfTwoContactsIsListedOpensAndChangesAndPastedAddressesOfAccountsAreFound() throws Exception {
        signInAlice();
        Files.deleteIfExists(ProgramStart.serverData.resolve("conversations.txt"));
        Drive.command("traitecontacts", "nouvelle_conversation");
        click("bob");
        click("carol");
        // The prompt answered here gives the conversation's title.
        assertEquals(List.of(), Drive.answering(javax.swing.JOptionPane.OK_OPTION, null,
                () -> Drive.prompting(List.of("Maths"), () -> click("ok"))), "no failure said");
        String stored = Files.readString(ProgramStart.serverData.resolve("conversations.txt"));
        // The members may be stored in either order, so both orders are accepted.
        Matcher id = Pattern.compile("id=(\\w+)\t.*titre=Maths\towner=alice\tmembers=alice,(bob,carol|carol,bob)\t").matcher(stored);
        assertTrue(id.find(), stored);
        // The new conversation is listed with a chat button made of C and its id.
        assertTrue(Drive.text().contains("live_sans_con-chat:C" + id.group(1)), "listed: " + Drive.text());
        // its members change: Carol is taken out
        click("modifier_conversation");
        click("carol");
        // Clicking the second contact again during the change takes them out of the members.
        assertEquals(List.of(), Drive.answering(javax.swing.JOptionPane.OK_OPTION, null, () -> click("ok")));
        stored = Files.readString(ProgramStart.serverData.resolve("conversations.txt"));
        assertTrue(stored.contains("members=alice,bob\t"), stored);
        // it opens as a chat
        Drive.answering(javax.swing.JOptionPane.OK_OPTION, null, () -> click("live_sans_con-chat:C" + id.group(1)));
        // A conversation opened from its button is a chat, with depth 10.
        assertEquals(10, Drive.doc().depth, Drive.text());
        Drive.answering(javax.swing.JOptionPane.NO_OPTION, null, () -> Drive.command("fermer", ""));

        // pasted addresses: Dave's has an account, Bob is already a contact, the last one has none
        Drive.menu("rafraichir", "");
        Drive.command("traitecontacts", "collercontacts");
        Drive.onEdt(() -> java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection("dave@example.org, bob@example.org; zed@example.net"), null));
        Drive.menu("copiercoller", "coller");
        // The address of an existing contact is reported and confirmed with OK. Only the address
        // whose account is not yet a contact is offered, and the address with no account is not.
        Drive.answering(javax.swing.JOptionPane.OK_OPTION, null, () -> click("ok")); // Bob's: already a contact
        assertTrue(Drive.text().contains("dave@example.org") && !Drive.text().contains("zed@"), Drive.text());
        click("dave@example.org");
        Drive.answering(javax.swing.JOptionPane.OK_OPTION, null, () -> click("ok"));
        // A link added from a pasted address starts with status 0.
        assertTrue(Files.readString(ProgramStart.serverData.resolve("contacts.txt")).contains("from=alice\tto=dave\tstatut=0"));
        // The address with no account is shown only after the account address has been dealt with.
        assertTrue(Drive.text().contains("zed@example.net") && !Drive.text().contains("dave@"), "then the address without account: " + Drive.text());
    }
}
