package app.format;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.frame.Drive;

/** Job 16: a questionnaire built from the Questionnaire menu, answered, scored from the Result menu. */
class QuizTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeDocuments() throws Exception {
        Drive.closeDocuments();
    }

    /** Opens the questionnaire with the student's answer to the open question, then Result › command. */
    private String scored(String quiz, String answer, String command) throws Exception {
        File f = dir.resolve(answer.replace(" ", "") + ".eplw").toFile();
        Files.writeString(f.toPath(), quiz.replace("{table00SSstop {matLi {vide}}}",
                "{table00SSstop {matLi {multiplierImplicite " + answer + "}}}"));
        Drive.answering(JOptionPane.NO_OPTION, f, () -> Drive.menu("readfile", ""));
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
        File saved = dir.resolve("quiz.eplw").toFile();
        Drive.answering(JOptionPane.YES_OPTION, saved, () -> Drive.menu("writefileAs", ""));
        // the tutor's key: the choice is true
        String quiz = Files.readString(saved.toPath()).replace("{matLi {cacher {vide}}}", "{matLi {cacher {vrai}}}");

        String right = scored(quiz, "2 x", "resultat");
        assertTrue(right.contains("{rouge {diviser 6 6}} {rouge {diviser 20 20}}"), right);
        String wrong = scored(quiz, "3 x", "corriger");
        assertTrue(wrong.contains("{rouge {diviser 4 6}}"), wrong);
    }
}
