/*
 * Opens a live chat from the menu, types a message into the chat's input panel and sends it. It
 * then checks what the server stored and logged, and that the message appears in this window's
 * chat under a heading. A second program opened on the same chat must see it too, including two
 * messages sent one right after the other. Helpers find a component by its type, read private
 * fields by reflection, and poll a text until it matches a regular expression. The chat is always
 * closed at the end, and No answers the question asked then.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;
import gui.DocumentPanel;
import gui.dialog.ChatInputPanel;

class ChatTest {

    /**
     * A depth-first search that returns the first component of that type, c included, or null when
     * there is none.
     */
    static <T> T find(Component c, Class<T> kind) {
        if (kind.isInstance(c))
            return kind.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, kind);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Reads only fields declared on the object's own class, not inherited ones. An unknown name
     * throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Lets awaitText take a lambda that throws a checked exception, which a Supplier cannot.
     */
    interface Text {
        String get() throws Exception;
    }

    /**
     * The text once it matches what is checked, else as it is after 10 s: the timer's workers fetch the chat and set
     * its text twice, read then with its headings set apart.
     */
    static String awaitText(Text text, String checked) throws Exception {
        // The deadline is checked only between reads, so a call can last a little over 10 s.
        // String.matches must match the whole text, which is why callers wrap their patterns in
        // (?s).*.
        long end = System.currentTimeMillis() + 10000;
        String t = text.get();
        while (!t.matches(checked) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            t = text.get();
        }
        return t;
    }

    @Test
    void aChatOpensWithItsInputPanelAndAMessageTypedThereIsSent() throws Exception {
        Drive.window();
        // A pseudonym is asked for only when the program has none yet. The list gives the answer
        // to each prompt, in order.
        List<String> answers = AppState.hasPseudo() ? List.of() : List.of("Alice");
        Drive.answering(JOptionPane.OK_OPTION, null,
                () -> Drive.prompting(answers, () -> Drive.menu("webwriteas", "live_sans_con-chat")));
        EditorCell chat = Drive.doc();
        // Depth 10 is what a chat document is expected to have.
        assertEquals(10, chat.depth);
        try {
        Thread.sleep(1500); // the timer's workers keep running, and show the input panel
        ChatInputPanel panel = find(SwingUtilities.getWindowAncestor(AppState.mainWindow), ChatInputPanel.class);
        assertTrue(panel.isShowing());

        // The input editor and the send button are private fields, reached by their names.
        // Renaming either field breaks this test.
        DocumentPanel input = (DocumentPanel) field(panel, "chatView");
        // Each character is sent to keyTyped on the event thread as a KEY_TYPED event with no key
        // code, as typing would deliver it.
        for (char c : "Hello all".toCharArray())
            Drive.onEdt(() -> input.keyTyped(new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, c)));
        JButton send = (JButton) field(panel, "sendButton");
        // OK answers any dialog raised by the send, and its message is collected. An empty list
        // means no failure was reported.
        List<String> seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(send::doClick));
        assertEquals(List.of(), seen, "no failure said");
        assertTrue(!MathElement.toText(input.currentDocument.currentValue, 'F', true).contains("Hello"), "input cleared");

        // The chat's suffix without its first character names its file under live/ in the server
        // data.
        String stored = Files.readString(ProgramStart.serverData.resolve("live/" + chat.suffix.substring(1)));
        assertTrue(stored.contains("\"Hello all \""), stored);
        // The stored heading is five spaces, the full user name, then a date and time whose year
        // starts with 20.
        assertTrue(!stored.contains("d#d_d%d*d&") && stored.matches("(?s).*\"     " + java.util.regex.Pattern.quote(AppState.userName) + " 20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ?\".*"),
                "the message is headed by its sender and dated by the server: " + stored);
            // the 500 ms timer's workers go on asking whether the chat changed
            long end = System.currentTimeMillis() + 5000;
            String log = "";
            // Waits up to 5 s until the server log shows an append and, after it, a query for the
            // modification date.
            while (System.currentTimeMillis() < end && !log.matches("(?s).*appendFile_V2.*get_modified_at_V2.*")) {
                Thread.sleep(250);
                log = Files.readString(ProgramStart.serverData.resolve("server.log"));
            }
            assertTrue(log.matches("(?s).*appendFile_V2.*get_modified_at_V2.*"), log);
            // the message joins the chat under its sender's name and date, here and on the other side
            // (the heading: bold and smaller, the user's own in their colour)
            String name = java.util.regex.Pattern.quote(AppState.userName.split(" ")[0]);
            String heading = "(?s).*style=\"BL%quote:3;\"> \"\\[!BL!     \\]\\[!BL!" + name + "\\].*Hello all.*";
            String mine = awaitText(() -> Drive.text(), heading);
            assertTrue(mine.matches(heading), mine);
            // The second program is given a name for its prompts. It then opens the chat from this
            // window's default text, and its state is polled.
            SecondProgram b = SecondProgram.launch();
            try {
                b.ask("prompts", "Bob");
                b.ask("command", "readURL-new", chat.defaultText);
                String theirs = "depth=10 .*style=\"BL\"> \"     " + name + ".* 20\\d\\d-\\d\\d-\\d\\d .*Hello all.*";
                String other = awaitText(() -> b.ask("state"), theirs);
                assertTrue(other.matches(theirs), other);
                // two messages in one second: the second is fetched too
                for (String m : List.of("One", "Two")) {
                    for (char c : m.toCharArray())
                        Drive.onEdt(() -> input.keyTyped(new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                KeyEvent.VK_UNDEFINED, c)));
                    Drive.onEdt(send::doClick);
                }
                String all = "(?s).*Hello all.*One.*Two.*";
                other = awaitText(() -> b.ask("state"), all);
                assertTrue(other.matches(all), other);
                assertTrue(awaitText(() -> Drive.text(), all).matches(all), Drive.text());
            } finally {
                b.close();
            }
        } finally {
            // Closing the chat asks whether to save it, and No drops it.
            Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.command("fermer", ""));
        }
    }
}
