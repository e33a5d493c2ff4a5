package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.frame.Drive;

/** Job 16: a questionnaire built from the Questionnaire menu, saved as a questionnaire, answered, scored from the Result menu. */
class QuizTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    /** The student opens the questionnaire, clicks its answer cell, types, then Result › command. */
    private String scored(File quiz, String answer, String command) throws Exception {
        Drive.closeDocuments();
        Drive.answering(JOptionPane.NO_OPTION, quiz, () -> Drive.menu("readfile", ""));
        assertTrue(Drive.doc().authState.questionMode);
        gui.DocumentPanel page = Drive.page();
        app.editor.EditorCell doc = Drive.doc();
        Drive.onEdt(() -> { // a click where the program draws the caret in the open answer's cell
            MathElement box = doc.computeCursor(false, doc.currentValue,
                    MathElement.parseDefault("(0 2 1 0 0 0 0 dedans)", true), -doc.offsetX, -doc.offsetY);
            int x = ConsList.carInt(box) + 2, y = ConsList.secondInt(box) - 2;
            long now = System.currentTimeMillis();
            page.mousePressed(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
                    false, MouseEvent.BUTTON1));
            page.mouseReleased(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        Drive.type(answer);
        Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.menu("resultat", command));
        return Drive.text();
    }

    @Test
    void questionnaireAnswerScoredRightAndWrong() throws Exception {
        Drive.command("nouveau", "");
        Drive.menu("insere", "enxtxetxe"); // header: points and note
        Drive.press(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        Drive.menu("insere", "chxoxixUnique"); // a single-choice question, 4 points
        assertTrue(Drive.text().contains("{deuxBoutonsRadio {boutonRadio}}"), Drive.text());
        Drive.press(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        Drive.menu("insere", "rexpoxnxse"); // an open answer, 2 points
        Drive.type("2x"); // the answer expected, typed into its cell, where the caret stands
        assertTrue(Drive.text().contains("{matLi {multiplierImplicite 2 x} 2 7 1 {vide}}"), Drive.text());
        Drive.answering(JOptionPane.YES_OPTION, dir.resolve("quiz.eplw").toFile(),
                () -> Drive.menu("writefileAs", "question")); // saved as quiz.question.eplw
        File quiz = dir.resolve("quiz.question.eplw").toFile();

        // the choice left unticked scores 0 of its 4 points, the answer 2 of 2 or 0
        String right = scored(quiz, "2x", "resultat");
        assertTrue(right.contains("{rouge {diviser 2 6}}"), right);
        String wrong = scored(quiz, "3x", "corriger");
        assertTrue(wrong.contains("{rouge {diviser 0 6}}") && wrong.contains("{multiplierImplicite 3 x}"), wrong);
    }

    /** An answer line whose score is written t*1 is negated; the plain line after it keeps its own 2 points. */
    @Test
    void aNegatedScoreLineLeavesTheNextLineScoredAsWritten() throws Exception {
        Drive.command("nouveau", "");
        Drive.menu("insere", "enxtxetxe");
        Drive.press(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        Drive.menu("insere", "chxoxixUnique");
        Drive.press(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        Drive.menu("insere", "rexpoxnxse");
        Drive.type("2x");
        String line = "{matLi {multiplierImplicite 2 x} 2 7 1 {vide}}";
        assertTrue(Drive.text().contains(line), Drive.text());
        File plain = dir.resolve("two.eplw").toFile(); // the answer 3x written before it, scored t*1
        java.nio.file.Files.writeString(plain.toPath(), "<?epsilon encrypt=1 ?>\r\n"
                + Drive.text().replace(line, "{matLi {multiplierImplicite 3 x} {multiplier t 1} 7 1 {vide}} " + line));
        Drive.answering(JOptionPane.YES_OPTION, plain, () -> Drive.menu("readfile", ""));
        Drive.answering(JOptionPane.YES_OPTION, plain, () -> Drive.menu("writefileAs", "question"));

        String right = scored(dir.resolve("two.question.eplw").toFile(), "2x", "resultat");
        assertTrue(right.contains("{rouge {diviser 2 6}}"), right);
    }

    @Test
    void aChoiceQuestionTakesMoreAnswersAndItsTestAsksForAPassword() throws Exception {
        Drive.command("nouveau", "");
        Drive.menu("insere", "chxoxixCase");
        Drive.menu("insere", "\n", "C"); // Add item after, from the caret the question leaves
        Drive.type("Paris");
        Drive.menu("insere", "\n", "C");
        Drive.type("Lyon");
        Drive.menu("insere", "\n", "A"); // Add item before
        Drive.type("Nice");
        Drive.press(KeyEvent.VK_F8, KeyEvent.CTRL_DOWN_MASK); // the keys for after and before
        Drive.type("Metz");
        Drive.press(KeyEvent.VK_F8, KeyEvent.ALT_DOWN_MASK);
        Drive.type("Lens");
        String items = Drive.text().replaceAll("(?s).*?\"([A-Z][a-z]+) \"|.*", "$1 ").trim();
        assertEquals("Paris Nice Lens Metz Lyon", items, Drive.text());
        // saved as a test, the password is asked for in words
        java.util.List<String> asked = Drive.answering(JOptionPane.CANCEL_OPTION, dir.resolve("quiz.eplw").toFile(),
                () -> Drive.menu("writefileAs", "test"));
        assertEquals(java.util.List.of(app2.Messages.translate("saisie_passe_ou_vide")), asked);
        assertNotEquals("saisie_passe_ou_vide", asked.get(0));
    }
}
