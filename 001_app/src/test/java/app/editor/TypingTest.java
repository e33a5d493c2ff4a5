package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.frame.Drive;

class TypingTest {

    /** The program is shared by the tests of the run: its document is left new and empty. */
    @AfterEach
    void newDocument() throws Exception {
        Drive.command("nouveau", "");
    }

    @Test
    void typedTextAndMathGoIntoTheDocumentAndEditAtTheCaret() throws Exception {
        Drive.command("nouveau", "");
        Drive.type("Hello ");
        assertTrue(Drive.text().contains("\"Hello  \""), Drive.text());

        Drive.command("insere", "math");
        Drive.type("x+12");
        assertTrue(Drive.text().contains("<math>{plus x 12}</math>"), Drive.text());

        // backspaces at the caret: the 2, the 1 (leaving an empty slot), then the slot and its sign
        Drive.type("\b");
        assertTrue(Drive.text().contains("<math>{plus x 1}</math>"), Drive.text());
        Drive.type("\b");
        assertTrue(Drive.text().contains("<math>{plus x {vide}}</math>"), Drive.text());
        Drive.type("\b");
        assertTrue(Drive.text().contains("<math>x</math>"), Drive.text());

        // the whole document selected and deleted leaves an empty paragraph
        Drive.command("selectall", "");
        Drive.type("\b");
        assertEquals("\" \"", Drive.text().replaceAll("</?Eps8[A-Za-z]*-1>", "").trim());
    }

    @Test
    void arrowKeysAndTheMouseMoveTheCaretAndShiftArrowSelects() throws Exception {
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("x+12");
        // two steps left: behind the 1, then in front of it
        Drive.press(java.awt.event.KeyEvent.VK_LEFT, 0);
        assertTrue(app.format.MathElement.toText(Drive.doc().spanValue, '0', false).endsWith(" 1 0 derriere)"));
        Drive.press(java.awt.event.KeyEvent.VK_LEFT, 0);
        assertTrue(app.format.MathElement.toText(Drive.doc().spanValue, '0', false).endsWith(" 1 0 devant)"));

        Drive.press(java.awt.event.KeyEvent.VK_END, 0);
        Drive.press(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.SHIFT_DOWN_MASK);
        assertTrue(Drive.doc().selection != app.format.TagKeys.tagRien, "shift+left selects");

        // a click on the left edge of the formula puts the caret on the x, and drops the selection
        gui.DocumentPanel page = Drive.page();
        Drive.onEdt(() -> {
            long now = System.currentTimeMillis();
            page.mousePressed(new java.awt.event.MouseEvent(page, java.awt.event.MouseEvent.MOUSE_PRESSED, now,
                    java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 0, 30, 1, false, java.awt.event.MouseEvent.BUTTON1));
            page.mouseReleased(new java.awt.event.MouseEvent(page, java.awt.event.MouseEvent.MOUSE_RELEASED, now, 0, 0,
                    30, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
        assertEquals(app.format.TagKeys.tagRien, Drive.doc().selection);
        String caret = app.format.MathElement.toText(Drive.doc().spanValue, '0', false);
        assertTrue(caret.startsWith("(0 0 0 0 "), caret);
        Drive.type("y");
        assertTrue(Drive.text().contains("<math>{plus {multiplierImplicite x y} 12}</math>"), Drive.text());
        // typed signs and words read as the operator table says
        typeNewFormula("x+1/");
        assertTrue(Drive.text().contains("<math>{diviser {plus x 1} {vide}}</math>"), Drive.text());
        Drive.command("selectall", "");
        Drive.type("\bsin");
        assertTrue(Drive.text().contains("<math>{sinus {vide}}</math>"), Drive.text());
        // a typed ')' closes the group the caret is in, and typing goes on after it
        typeNewFormula("a(b+c)+1");
        assertTrue(Drive.text().contains("<math>{plus {multiplierImplicite a {parenthese {plus b c}}} 1}</math>"), Drive.text());
        // a backspace in front of an operand takes the sign before it
        typeNewFormula("x+12");
        Drive.press(java.awt.event.KeyEvent.VK_LEFT, 0);
        Drive.press(java.awt.event.KeyEvent.VK_LEFT, 0);
        Drive.type("\b");
        assertTrue(Drive.text().contains("<math>{multiplierImplicite x 12}</math>"), Drive.text());
    }

    /** The document emptied, a formula inserted, and these keys typed into it. */
    private static void typeNewFormula(String keys) throws Exception {
        Drive.command("selectall", "");
        Drive.type("\b");
        Drive.command("insere", "math");
        Drive.type(keys);
    }
}
