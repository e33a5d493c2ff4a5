/*
 * Opens, saves as, saves, closes and reopens .eplw documents through the File menu. It checks that
 * each file's path is kept on its document and follows the recent and favourite file lists, also
 * on disk. Closing asks first when there are unsaved edits, and the tab then shows a mark. Opening
 * a file that is already open is refused. A text table with formulas in its cells must read back
 * exactly as it was saved. Every document is closed after each test, and each test gets a fresh
 * temporary folder.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.format.MathElement;
import app.frame.Drive;
import app2.AppState;
import app2.Messages;
import rules.FileStore;

/** Job 7: new, open, save as, close .eplw documents through the File menu; recent and favourite files. */
class DocumentFilesTest {

    /**
     * A saved document with a header line and two paragraphs, the second holding an infix formula.
     * When read, the formula shows in prefix form: {egal {diviser {plus x 1} 2} 3}.
     */
    static final String DOC = "<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>"
            + " <Eps8Par-1> \"Hello world \" </Eps8Par-1>\r\n"
            + "<Eps8Par-1> \"so \" <math>{frac x+1 2}=3</math> \" ok \" </Eps8Par-1>\r\n</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n";

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    @Test
    void openSaveAsCloseReopenWithRecentAndFavouriteFiles() throws Exception {
        Drive.window();
        File in = dir.resolve("in.eplw").toFile();
        Files.writeString(in.toPath(), DOC);
        // Yes answers the dialogs, and the file chooser returns this file.
        Drive.answering(JOptionPane.YES_OPTION, in, () -> Drive.menu("readfile", ""));
        String text = Drive.text();
        assertTrue(text.contains("\"Hello world \"") && text.contains("<math>{egal {diviser {plus x 1} 2} 3}</math>"), text);
        // A document's text field holds the path it was read from.
        assertEquals(in.getPath(), Drive.doc().text);

        File out = dir.resolve("out.eplw").toFile();
        Drive.answering(JOptionPane.YES_OPTION, out, () -> Drive.menu("writefileAs", ""));
        String saved = Files.readString(out.toPath());
        assertTrue(saved.startsWith("<?epsilon encrypt=1 ?>") && saved.contains("{egal {diviser {plus x 1} 2} 3}"), saved);
        // After save as, the document takes the new path.
        assertEquals(out.getPath(), Drive.doc().text);

        // both files are recent; the one made favourite leaves the recent list for the favourites
        Drive.menu("ajout_favoris", "file");
        assertTrue(FileStore.containsEntry(out.getPath(), AppState.favoriteFilesTree));
        assertFalse(FileStore.containsEntry(out.getPath(), AppState.recentFilesData));
        assertTrue(FileStore.containsEntry(in.getPath(), AppState.recentFilesData));
        // The recent list is also kept as a document on disk, named by the name label, the
        // separator and the list's name. It must match the list in memory in 'F' text form.
        MathElement recentOnDisk = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.recentFilesName);
        assertEquals(MathElement.toText(AppState.recentFilesData, 'F', true), MathElement.toText(recentOnDisk, 'F', true));

        // Yes is given in case closing asks a question.
        Drive.answering(JOptionPane.YES_OPTION, null, () -> Drive.menu("fermer", ""));
        assertFalse(Drive.text().contains("Hello"), Drive.text());
        Drive.answering(JOptionPane.YES_OPTION, null, () -> Drive.menu("nouveau", "onglet"));
        // A new tab has an empty path.
        assertEquals("", Drive.doc().text);

        // the favourites menu opens the saved file as it was
        Drive.menu("readfile", out.getPath());
        assertEquals(text, Drive.text());
        assertEquals(out.getPath(), Drive.doc().text);

        // a recent file that is gone is reported and leaves the list
        assertTrue(in.delete());
        // A missing file is reported in a single dialog, which starts with the translated "does
        // not exist" message.
        List<String> said = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("readfile", in.getPath()));
        assertEquals(1, said.size());
        assertTrue(said.get(0).startsWith(Messages.translate("fic_existe_pas")), said.get(0));
        assertFalse(FileStore.containsEntry(in.getPath(), AppState.recentFilesData));
        // A document is still there after the failed open.
        assertNotNull(Drive.doc());
    }

    @Test
    void closingAsksBeforeLosingEditsAndAnOpenFileIsBroughtForward() throws Exception {
        Drive.window();
        File in = dir.resolve("fruit.eplw").toFile();
        Files.writeString(in.toPath(), DOC);
        Drive.answering(JOptionPane.YES_OPTION, in, () -> Drive.menu("readfile", ""));
        // Tab labels start with a space, and unsaved edits add "* " after it.
        assertEquals(" fruit.eplw", tab("fruit.eplw"), "a file just opened has no unsaved mark");
        int open = EditorCell.activeContainer.count();
        // Opening the same file again shows only the "already open" message and adds no tab.
        List<String> said = Drive.answering(JOptionPane.OK_OPTION, in, () -> Drive.menu("readfile", ""));
        assertEquals(List.of(Messages.get("fic_deja_ouvert")), said);
        assertEquals(open, EditorCell.activeContainer.count());

        // unsaved edits: the tab is marked, and Close asks (Cancel keeps the document)
        Drive.type("pears");
        assertEquals(" * fruit.eplw", tab("fruit.eplw"));
        // Cancel answers the close question, so the document stays open with its edits.
        said = Drive.answering(JOptionPane.CANCEL_OPTION, null, () -> Drive.menu("fermer", ""));
        assertEquals(1, said.size());
        assertTrue(said.get(0).startsWith(Messages.translate("enrg_auparavant")), said.get(0));
        assertTrue(Drive.text().contains("pears"), Drive.text());

        // saved: no mark, and Close no longer asks
        Drive.menu("writefile", "");
        assertTrue(Files.readString(in.toPath()).contains("pears"));
        assertEquals(" fruit.eplw", tab("fruit.eplw"));
        // No dialog at all once the document is saved.
        assertEquals(List.of(), Drive.answering(JOptionPane.CANCEL_OPTION, null, () -> Drive.menu("fermer", "")));
        assertFalse(Drive.text().contains("pears"), Drive.text());
    }

    /** Jobs 7 and 15: a formula typed into a text-table cell no longer ends the table when the file is read back. */
    @Test
    void aTextTableWithFormulasInItsCellsReadsBackAsSaved() throws Exception {
        Drive.window();
        Drive.type("Prices ");
        Drive.menu("insere", "taxblexaux");
        Drive.type("apple 2");
        // Down moves to the next table row. Ctrl+End then leaves the table, so the Enter that
        // follows starts a paragraph after it.
        Drive.press(java.awt.event.KeyEvent.VK_DOWN, 0);
        Drive.type("pear x+1");
        Drive.press(java.awt.event.KeyEvent.VK_END, java.awt.event.InputEvent.CTRL_DOWN_MASK);
        Drive.press(java.awt.event.KeyEvent.VK_ENTER, 0);
        Drive.type(" Total below");
        String text = Drive.text();
        // The pattern requires the cells' formulas, the end of the table, and then the text typed
        // after it.
        assertTrue(text.matches("(?s).*\"apple \"  <math>2</math>.*<math>\\{plus x 1\\}</math>.*\\}\\}\\]</math>.*Total below.*"), text);
        File out = dir.resolve("table.eplw").toFile();
        Drive.answering(JOptionPane.YES_OPTION, out, () -> Drive.menu("writefileAs", ""));
        // No answers any save question, since the file was just written.
        Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.menu("fermer", ""));
        Drive.menu("readfile", out.getPath());
        assertEquals(text, Drive.text());
    }

    /** The label of the document tab whose title ends with name, as the 2-s timer redraws the tabs. */
    private static String tab(String name) throws Exception {
        StringBuilder label = new StringBuilder();
        app.frame.MainWindow window = Drive.window();
        // The tab bar is read on the event thread. Only conversation tabs are checked, through
        // their first label.
        Drive.onEdt(() -> {
            window.selectEverything();
            for (java.awt.Component c : Drive.findShowing(gui.dialog.TabBar.class).getComponents()) {
                javax.swing.JLabel l = c instanceof gui.dialog.ConversationTab ? Drive.findIn(c, javax.swing.JLabel.class) : null;
                if (l != null && l.getText().endsWith(name))
                    label.append(l.getText());
            }
        });
        return label.toString();
    }
}
