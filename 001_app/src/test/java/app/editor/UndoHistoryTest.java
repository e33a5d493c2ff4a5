package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.frame.Drive;

class UndoHistoryTest {

    /** The program is shared by the tests of the run: its document is left new and empty. */
    @AfterEach
    void newDocument() throws Exception {
        Drive.command("nouveau", "");
    }

    @Test
    void editMenuUndoesAndRedoesEachTypedStep() throws Exception {
        Drive.command("nouveau", "");
        Drive.type("ab");
        String ab = Drive.text();
        Drive.type("c");
        String abc = Drive.text();

        Drive.menu("undoredo", "undo_logique");
        assertEquals(ab, Drive.text());
        Drive.menu("undoredo", "redo_logique");
        assertEquals(abc, Drive.text());
        Drive.command("undoredo", "undo_chrono");
        assertEquals(ab, Drive.text());
    }
}
