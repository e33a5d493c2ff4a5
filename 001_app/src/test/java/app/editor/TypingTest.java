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

        // a click on the right half of the x (at the page's scroll) puts the caret behind it, and drops the selection
        int x = 7 - Drive.doc().offsetX;
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, x, 30);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, x, 30);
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

    @Test
    void aClickOnABlankPlacesTheCaretAndADragAcrossBlanksSelects() throws Exception {
        Drive.command("nouveau", "");
        // right of the empty paragraph of a new document, on a space between two words, on an empty line
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 100, 30);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 100, 30);
        Drive.type("alpha beta gamma\n\nomega");
        assertTrue(Drive.text().contains("\"alpha beta gamma \""), Drive.text());
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 60, 20);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 60, 20);
        Drive.type("Z");
        assertTrue(Drive.text().contains("\"alpha Zbeta gamma \""), Drive.text());
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 200, 40);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 200, 40);
        Drive.type("Y");
        assertTrue(app.format.MathElement.toPlainString(Drive.doc().currentValue).matches("(?s)alpha Zbeta gamma \\s*Y \\s*omega.*"),
                app.format.MathElement.toPlainString(Drive.doc().currentValue));
        // a drag from a word across the blanks and lines below it selects
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 20, 20);
        for (int x = 30; x <= 150; x += 10)
            mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, x, 20 + x / 5);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 150, 50);
        assertTrue(Drive.doc().selection != app.format.TagKeys.tagRien, "the drag selects");
    }

    @Test
    void typingOverSelectedWordsOrParagraphsReplacesThemInsideAParagraph() throws Exception {
        int s = java.awt.event.KeyEvent.SHIFT_DOWN_MASK, c = java.awt.event.KeyEvent.CTRL_DOWN_MASK;
        int home = java.awt.event.KeyEvent.VK_HOME, end = java.awt.event.KeyEvent.VK_END, right = java.awt.event.KeyEvent.VK_RIGHT;
        // "alpha beta", the first two paragraphs, all three, the closing blank behind a formula
        int[][] keys = {{home, c, right, s, right, s, right, s}, {home, c, java.awt.event.KeyEvent.VK_DOWN, s},
                {end, c, java.awt.event.KeyEvent.VK_UP, s, java.awt.event.KeyEvent.VK_UP, s}, {end, 0, java.awt.event.KeyEvent.VK_LEFT, s}};
        String[] texts = {"<Eps8Sec-1> <Eps8Par-1> \"x \" </Eps8Par-1> <Eps8Par-1> \"gamma \"",
                "<Eps8Sec-1> <Eps8Par-1> \"xdelta \" </Eps8Par-1>", "<Eps8Sec-1> <Eps8Par-1> \"x \" </Eps8Par-1> <Eps8Par-1> \" \" </Eps8Par-1> </Eps8Sec-1>",
                "{multiplierImplicite r x}}</math>\" \" </Eps8Par-1>"};
        Drive.command("nouveau", ""); // the program started outside openDocument's dialog answering
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                Drive.openDocument("\"alpha beta \"", "\"gamma \"", "\"delta \"");
            } else {
                Drive.command("nouveau", "");
                Drive.type("Sum of squares ");
                Drive.command("insere", "math");
                Drive.type("p^2+q^2=r");
            }
            for (int k = 0; k < keys[i].length; k += 2)
                Drive.press(keys[i][k], keys[i][k + 1]);
            Drive.type("x");
            assertTrue(Drive.text().replaceAll("\\s+", " ").contains(texts[i]), Drive.text());
            assertEquals(i < 3 ? "(0 0 0 0 derriere)" : "(0 0 6 1 derriere)", app.format.MathElement.toText(Drive.doc().spanValue, '0', false));
        }
    }

    /** A press, drag or release of the left button on the page. */
    private static void mouse(int id, int x, int y) throws Exception {
        gui.DocumentPanel page = Drive.page();
        java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(page, id, System.currentTimeMillis(),
                id == java.awt.event.MouseEvent.MOUSE_RELEASED ? 0 : java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y,
                1, false, java.awt.event.MouseEvent.BUTTON1);
        Drive.onEdt(() -> {
            if (id == java.awt.event.MouseEvent.MOUSE_PRESSED)
                page.mousePressed(e);
            else if (id == java.awt.event.MouseEvent.MOUSE_RELEASED)
                page.mouseReleased(e);
            else
                page.mouseDragged(e);
        });
    }

    /** The document emptied, a formula inserted, and these keys typed into it. */
    private static void typeNewFormula(String keys) throws Exception {
        Drive.command("selectall", "");
        Drive.type("\b");
        Drive.command("insere", "math");
        Drive.type(keys);
    }
}
