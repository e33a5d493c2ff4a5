/*
 * Sends the current document by mail through the Send panel and checks what the server stored in
 * its mail folder, then checks that Cancel undoes the font and display choices the panel's radio
 * buttons apply at once. Fields of the panel are reached by reflection and filled on the event
 * thread, and the messages the program shows are collected by Drive.answering, which answers each
 * with OK. Stored mails are counted before and after each send, so mails left by earlier tests in
 * the same folder do not upset the checks.
 */
package gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;
import app2.Messages;

class MailDialogTest {

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns each stored mail's text sorted by file path; the test takes the last entry as the
     * mail just sent, and an absent folder counts as no mail.
     */
    private static List<String> mails() throws Exception {
        Path dir = ProgramStart.serverData.resolve("mail");
        if (!Files.isDirectory(dir))
            return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    // Files.readString throws a checked IOException, which a stream lambda cannot
                    // pass on, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    /** Opens the Send panel from the menu, fills it as a user does and presses Send. */
    private static List<String> send(String to, String subject) throws Exception {
        Drive.menu("affichePanneauCourrier", "");
        // The panel is reached through the window's searchDialog field after the menu has shown
        // it.
        MailDialog dialog = (MailDialog) field(Drive.window(), "searchDialog");
        assertTrue(dialog.isVisible());
        Drive.onEdt(() -> {
            try {
                ((JTextField) field(dialog, "addressField")).setText("me@example.org");
                ((JTextField) field(dialog, "toField")).setText(to);
                dialog.subjectField.setText(subject);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JButton send = (JButton) field(dialog, "sendButton");
        // Send is clicked inside answering, so the confirmation or error it raises is answered
        // with OK and returned as the list the test compares.
        return Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(send::doClick));
    }

    @Test
    void aMailSentFromTheSendPanelIsStoredByTheServer() throws Exception {
        Drive.window();
        Drive.menu("nouveau", null);
        Drive.type("Mail body x+1");
        int before = mails().size();

        List<String> said = send("bob@example.org", "Results");
        assertEquals(List.of(Messages.translate("courrier_envoye")), said);
        List<String> stored = mails();
        assertEquals(before + 1, stored.size());
        String mail = stored.get(stored.size() - 1);
        // The server writes each part under a "== name ==" header with its value on the next line,
        // which these checks match.
        assertTrue(mail.contains("== destinataire ==\nbob@example.org\n"), mail);
        assertTrue(mail.contains("== sujet ==\nResults\n"), mail);
        assertTrue(mail.contains("me@example.org"), mail);
        String html = mail.substring(mail.indexOf("== message_h =="));
        // The HTML part must render x+1 as an oMath element with x in italics.
        assertTrue(html.contains("Mail body") && html.contains("<m:oMath><i>x</i> + 1</m:oMath>"), mail);

        // No recipient: the server refuses, the program warns and nothing is stored.
        said = send("", "Results");
        assertEquals(List.of(Messages.translate("erreur_courrier")), said);
        // No new file: the count stays at before + 1 from the first send.
        assertEquals(before + 1, mails().size());
    }

    /** Cancel puts back the font and formula display the radio buttons changed, and sends nothing. */
    @Test
    void cancelKeepsTheFontAndDisplayChoices() throws Exception {
        Drive.window();
        String font = app2.AppState.fontFamily;
        int level = app2.AppState.displayLevel;
        boolean summary = app2.AppState.liveAvailable;
        int before = mails().size();
        Drive.menu("affichePanneauCourrier", "");
        MailDialog dialog = (MailDialog) field(Drive.window(), "searchDialog");
        javax.swing.AbstractButton arial = (javax.swing.AbstractButton) field(dialog, "arialButton");
        javax.swing.AbstractButton web = (javax.swing.AbstractButton) field(dialog, "affiWebButton");
        assertTrue(dialog.isVisible() && !arial.isSelected() && !web.isSelected());
        Drive.onEdt(() -> {
            arial.doClick();
            web.doClick();
        });
        // Clicking the two radios sets fontFamily to arial and displayLevel to 0, read together as
        // arial0, before any Cancel.
        assertEquals("arial0", app2.AppState.fontFamily + app2.AppState.displayLevel, "the radios write at once");
        JButton cancel = (JButton) field(dialog, "cancelButton");
        assertEquals(List.of(), Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(cancel::doClick)));
        assertTrue(!dialog.isVisible() && !app2.AppState.forceReload, "Cancel closes the panel and frees the page");
        // The three settings are joined into one string, so one assertion compares all of them
        // with their values from before the panel opened.
        assertEquals(font + level + summary,
                app2.AppState.fontFamily + app2.AppState.displayLevel + app2.AppState.liveAvailable);
        assertEquals(before, mails().size());
        // opened again, the panel shows the kept choices
        Drive.menu("affichePanneauCourrier", "");
        assertTrue(dialog.isVisible() && !arial.isSelected() && !web.isSelected());
        Drive.onEdt(cancel::doClick);
    }
}
