package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;

class ContactSortTest {

    /** The contacts on the home page, in their order (their buttons open a chat with "D" and the id). */
    static List<String> contacts() throws Exception {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{mText ((?:\"[^\"]*\" ?)+)\\}\\} \\{nonExpress \\(webwriteas live_sans_con-chat:D").matcher(Drive.text());
        while (m.find())
            names.add(m.group(1).replaceAll("\"(.?)\" ?", "$1").trim());
        return names;
    }

    @Test
    void theHomePageListsContactsInTheOrderAndNameFormChosen() throws Exception {
        Drive.window();
        // accounts hold their plain ids: the stand-in computes what the program sends for them
        Files.writeString(ProgramStart.serverData.resolve("accounts.txt"),
                "id=alice\tnom=Martin\tprenom=Alice\temail=alice@example.org\n"
                + "id=bob\tnom=Durand\tprenom=Bob\temail=bob@example.org\tlast_seen=" + (System.currentTimeMillis() + 600000) + "\n"
                + "id=carol\tnom=Bernard\tprenom=Carol\temail=carol@example.org\n");
        Files.writeString(ProgramStart.serverData.resolve("contacts.txt"),
                "from=alice\tto=bob\tstatut=1\tmodified_at=2014-01-02 10:00:00\n"
                + "from=carol\tto=alice\tstatut=1\tmodified_at=2014-01-05 10:00:00\n");
        assertEquals(List.of(), WorkspaceExplorerTest.connect("alice", "secret"));
        Drive.menu("tri_contact", "parnom"); // shows the home page
        Drive.menu("rafraichir", "");
        assertEquals(List.of("Bernard Carol", "Durand Bob"), contacts());
        Drive.menu("tri_contact", "parstatut");
        assertEquals(List.of("Durand Bob", "Bernard Carol"), contacts(), "the connected contact first");
        Drive.menu("nomprenom", "prenomnom");
        assertEquals(List.of("Bob Durand", "Carol Bernard"), contacts(), "first names first, at once");
        Drive.menu("nomprenom", "nomprenom");
        assertTrue(contacts().contains("Durand Bob"));
    }
}
