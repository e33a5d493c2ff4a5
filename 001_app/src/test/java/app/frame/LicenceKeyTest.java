/*
 * Tests the licence key panel: press opens it by command, fills its two text fields and clicks a
 * button, while Drive.answering replies OK to any message dialog and records its text. keyFiles is
 * taken before and after to check that no key file appears under the program's folders. Each OK
 * must show exactly the one refusal message, and Cancel none. The identifier is stored lowercased
 * in AppState.pendingDir, and AppState.recentDir must stay as it was.
 */
package app.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app2.AppState;
import app2.Messages;
import gui.dialog.InstallKeyPanel;

/** Job 26: the licence key panel; the stand-in refuses every key, and nothing gets installed. */
class LicenceKeyTest {

    /**
     * Sums, over both folder trees walked in full, the files ending in .key or whose path holds
     * keycopy.
     */
    private static long keyFiles() throws Exception {
        long n = 0;
        for (Path root : new Path[] {ProgramStart.home, Path.of(AppState.suffix)})
            try (Stream<Path> s = Files.walk(root)) {
                n += s.filter(p -> p.toString().endsWith(".key") || p.toString().contains("keycopy")).count();
            }
        return n;
    }

    private static void press(InstallKeyPanel panel, String identifier, String key, String button) throws Exception {
        Drive.command("affiche_install_cle", "");
        assertTrue(panel.isShowing() && AppState.forceReload);
        // Every child's bounds must fit inside the panel's own size, so nothing is cut off.
        for (java.awt.Component c : panel.getComponents())
            assertTrue(new java.awt.Rectangle(panel.getSize()).contains(c.getBounds()), "the panel shows its " + c);
        JTextField[] fields = new JTextField[2];
        // Holds two fields; a third JTextField in the panel would throw
        // ArrayIndexOutOfBoundsException here.
        int i = 0;
        for (java.awt.Component c : panel.getComponents())
            if (c instanceof JTextField)
                fields[i++] = (JTextField) c;
        // the key field comes first, then the identifier
        SwingUtilities.invokeLater(() -> {
            fields[0].setText(key);
            fields[1].setText(identifier);
            for (java.awt.Component c : panel.getComponents())
                if (c instanceof AbstractButton && ((AbstractButton) c).getText().equalsIgnoreCase(button))
                    ((AbstractButton) c).doClick();
        });
        // Leaves time for the click, any message and the watcher's reply before the closed panel
        // is checked.
        Thread.sleep(1500);
        assertFalse(panel.isVisible() || AppState.forceReload, "the panel closes and frees the page");
    }

    @Test
    void aRefusedKeyIsShownAndNothingIsInstalled() throws Exception {
        Drive.window();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(AppState.mainWindow);
        InstallKeyPanel panel = Drive.findIn(frame.getLayeredPane(), InstallKeyPanel.class);
        long before = keyFiles();
        String limit = AppState.recentDir;

        List<String> seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> press(panel, "Prof@Ecole.FR", "ABCD-1234-EFGH", "ok"));
        assertEquals(List.of(Messages.get("cle_erronnee")), seen);
        assertEquals("prof@ecole.fr", AppState.pendingDir);

        seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> press(panel, "prof@ecole.fr", "", "ok"));
        assertEquals(List.of(Messages.get("cle_erronnee")), seen, "an empty key is refused too");

        // The Cancel button is found by its translated label, compared ignoring case.
        seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> press(panel, "autre", "WXYZ", Messages.get("Annuler")));
        assertEquals(List.of(), seen, "Cancel sends nothing");
        assertEquals("prof@ecole.fr", AppState.pendingDir);

        assertEquals(before, keyFiles());
        assertEquals(limit, AppState.recentDir);
        assertTrue(Drive.command("selectall", ""), "the page takes commands again");
    }
}
