/*
 * Drives the sign-in dialog and the licence key panel through the menu and commands, filling their
 * fields and pressing Cancel or Enter on the event thread, and collects every message the program
 * shows meanwhile through Drive.answering, which answers each with OK. The server's users.txt is
 * written first with one account whose name and password are scrambled, so a sign-in with that
 * password can succeed. The checks read what AppState keeps: the pending folder, the connection
 * state and the forceReload flag, which is set while a panel is open.
 */
package gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;
import app2.Messages;

/** Enter in the sign-in and licence key panels submits once; Cancel sends nothing and keeps what was there. */
class LoginAndKeyPanelsTest {

    /**
     * getDeclaredField does not search superclasses, so the field must be declared in the object's
     * exact class.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void enterSignsInOnceAndCancelKeepsTheAccount() throws Exception {
        Drive.window();
        // Each users.txt line is the scrambled hex-letter name, the scrambled password and the
        // plain name, separated by spaces.
        Files.writeString(ProgramStart.serverData.resolve("users.txt"),
                MathElement.scrambleText(MathElement.encodeHexLetters("carol")) + " "
                        + MathElement.scrambleText(MathElement.encodeHexLetters("pass")) + " carol\n");
        LoginDialog login = (LoginDialog) field(Drive.window(), "connectDialog");
        JTextField password = (JTextField) field(login, "passwordField");

        // Cancel: nothing is sent, the typed name is not taken, the page comes back
        boolean connected = AppState.isConnected();
        Drive.menu("choix_connexion", "http://publishing-site.example/");
        String kept = AppState.pendingDir;
        assertTrue(login.isVisible() && AppState.forceReload);
        JButton cancel = (JButton) field(login, "cancelButton");
        List<String> said = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(() -> {
            login.loginField.setText("carol");
            password.setText("pass");
            cancel.doClick();
        }));
        assertEquals(List.of(), said);
        assertFalse(login.isVisible() || AppState.forceReload);
        assertEquals(kept + connected, AppState.pendingDir + AppState.isConnected());
        assertEquals("", new String(((javax.swing.JPasswordField) password).getPassword()), "the password is not kept");

        // Enter in the password field signs in once: a second submit would go with the emptied password and fail
        Drive.menu("choix_connexion", "http://publishing-site.example/");
        said = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(() -> {
            // The typed name differs from the stored one only in the case of its first letter, and
            // the check below expects the stored lower-case form.
            login.loginField.setText("Carol");
            password.setText("pass");
            Drive.key(password, KeyEvent.VK_ENTER, '\n');
        }));
        assertEquals(List.of(), said);
        assertTrue(AppState.isConnected());
        assertEquals("carol", AppState.pendingDir);
        assertFalse(login.isVisible());
    }

    @Test
    void enterInTheKeyPanelSendsTheKeyOnce() throws Exception {
        Drive.window();
        Drive.command("affiche_install_cle", "");
        InstallKeyPanel panel = Drive.findShowing(InstallKeyPanel.class);
        JTextField key = (JTextField) field(panel, "cleField");
        // The typed key goes to the server, and its refusal is the only message answered.
        List<String> said = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(() -> {
            key.setText("ABCD-1234");
            Drive.key(key, KeyEvent.VK_ENTER, '\n');
        }));
        // the stand-in refuses the key: one refusal, not a second one for the emptied key
        assertEquals(List.of(Messages.get("cle_erronnee")), said);
        assertFalse(panel.isVisible() || AppState.forceReload);
    }
}
