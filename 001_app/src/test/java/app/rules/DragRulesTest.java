/*
 * Drives a formula on the page with mouse events and commands through Drive, then checks which
 * rewrite proposals the popup offers and what the document text becomes once one of them is
 * clicked. Dragging a selected term onto another part of a formula, pointing at an operator, and
 * selecting a number by shift-arrow, double click or drag each lead to a popup of ToolButtons
 * whose order the tests index into. Events go to the page on the event thread, with pauses between
 * presses so two presses are not read as a double click.
 */
package app.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.format.MathElement;
import app.frame.Drive;
import app2.Messages;
import gui.DocumentPanel;
import gui.dialog.ItemSelectorPanel;
import gui.palette.ToolButton;

class DragRulesTest {

    /** The mouse on the page: pressed, dragged, released or moved at (x, y). */
    private static void mouse(int id, int x, int y) throws Exception {
        DocumentPanel page = Drive.page();
        // Press and drag carry the button-1 down mask, while release and move carry no modifiers,
        // and a move reports NOBUTTON instead of BUTTON1; the event is dispatched straight to the
        // page rather than posted to the queue.
        Drive.onEdt(() -> page.dispatchEvent(new MouseEvent(page, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                x, y, 1, false, id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
    }

    private static void drag(int fromX, int toX) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, fromX, 20);
        // The midpoint step gives the page a position between the two ends, so a drag from 2 to 18
        // passes through x = 10 before reaching 18.
        mouse(MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2, 20);
        mouse(MouseEvent.MOUSE_DRAGGED, toX, 20);
        mouse(MouseEvent.MOUSE_RELEASED, toX, 20);
        Thread.sleep(600); // no double click with the next press
    }

    /** The proposals the popup shows, in order. */
    private static List<ToolButton> proposals() {
        ItemSelectorPanel popup = Drive.findShowing(ItemSelectorPanel.class);
        assertNotNull(popup, "the popup of proposals shows");
        List<ToolButton> found = new ArrayList<>();
        collect(popup, found);
        return found;
    }

    /**
     * A depth-first walk, so ToolButtons are added in component order, which is the order the
     * tests pick proposals by index.
     */
    private static void collect(java.awt.Component c, List<ToolButton> found) {
        if (c instanceof ToolButton)
            found.add((ToolButton) c);
        else if (c instanceof java.awt.Container)
            for (java.awt.Component child : ((java.awt.Container) c).getComponents())
                collect(child, found);
    }

    /** A proposal shows its rule's text, not the rule's name. */
    private static void showsRule(ToolButton proposal, String rule) {
        StringBuilder shown = new StringBuilder(); // the letters of its text run
        // Every double-quoted run in the proposal's plain-string form is taken and joined, so runs
        // "ab" and "cd" give abcd, which is then compared with the translated rule name.
        java.util.regex.Matcher letter = java.util.regex.Pattern.compile("\"([^\"]*)\"")
                .matcher(MathElement.toPlainString(proposal.getElement()));
        while (letter.find())
            shown.append(letter.group(1));
        assertEquals(Messages.translate(rule), shown.toString());
        // Fails if the translation came back as the rule key itself, so an untranslated key cannot
        // pass as the shown text.
        assertNotEquals(rule, shown.toString());
    }

    @Test
    void aDraggedOntoTheSumOffersItsDevelopmentAndTheOtherProposals() throws Exception {
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("a(b+c"); // the parenthesis closes itself
        drag(2, 18); // selects a
        drag(8, 30); // a dropped on b

        String developed = "<math>{plus {multiplier a b} {multiplier a c}}</math>";
        assertTrue(Drive.text().contains(developed), Drive.text());
        List<ToolButton> items = proposals();
        assertEquals(3, items.size()); // development, a copied into the sum, unchanged
        showsRule(items.get(0), "developpement");
        ToolButton unchanged = items.get(2);
        // The third proposal puts back the formula as typed: a implicitly multiplied by the
        // parenthesised sum.
        Drive.onEdt(unchanged::doClick);
        assertTrue(Drive.text().contains("<math>{multiplierImplicite a {parenthese {plus b c}}}</math>"), Drive.text());

        // the alternative forms open the popup again
        assertTrue(Drive.command("autrement", ""));
        // The first proposal of the reopened popup is the development again, so clicking it
        // restores the developed text checked earlier.
        ToolButton first = proposals().get(0);
        Drive.onEdt(first::doClick);
        assertTrue(Drive.text().contains(developed), Drive.text());
    }

    @Test
    void theOperatorUnderThePointerChangesForItsNeighbours() throws Exception {
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("a,b");
        // The pointer moves right two pixels at a time, up to x = 38, until the selection text
        // names an operator; the assertion after the loop fails if none was reached.
        for (int x = 0; x < 40 && !Drive.doc().selection.toString().contains("operateur"); x += 2)
            mouse(MouseEvent.MOUSE_MOVED, x, 20);
        assertTrue(Drive.doc().selection.toString().contains("operateur"), "the comma is pointed");
        assertTrue(Drive.command("edite", "changer_operateur"));
        assertTrue(Drive.command("autrement", ""));
        assertEquals(2, proposals().size()); // comma and semicolon
        // Index 1 of the two operator proposals is the semicolon, which gives the pointVirgule
        // form.
        Drive.onEdt(proposals().get(1)::doClick);
        assertTrue(Drive.text().contains("<math>{pointVirgule a b}</math>"), Drive.text());

        // a relation's sign offers its neighbours: = gives different, ~ and approx, < gives <=, > and = and theirs
        for (String relation : new String[] {"a=b", "a<b"}) {
            Drive.command("nouveau", "");
            Drive.command("insere", "math");
            Drive.type(relation);
            for (int x = 0; x < 40 && !Drive.doc().selection.toString().contains("operateur"); x += 2)
                mouse(MouseEvent.MOUSE_MOVED, x, 20);
            assertTrue(Drive.command("edite", "changer_operateur"));
            assertTrue(Drive.command("autrement", ""));
            // The = sign yields 4 proposals and < yields 8; the loop ends with the popup of the
            // last relation, a<b, still open.
            assertEquals(relation.equals("a=b") ? 4 : 8, proposals().size());
        }
        // So index 3 is taken from the a<b popup, and the text that follows shows it as the egal
        // form.
        Drive.onEdt(proposals().get(3)::doClick);
        assertTrue(Drive.text().contains("<math>{egal a b}</math>"), Drive.text());
    }

    private static void click(int x) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, 20);
        mouse(MouseEvent.MOUSE_RELEASED, x, 20);
    }

    @Test
    void aNumberIsTakenWholeAndCarriedAcrossTheEquals() throws Exception {
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("2x+3=11");
        // toText with '0' writes the selection's structure, so selecting only the digit would give
        // a different text than the whole number element.
        String three = "(expression 0 0 0 0 1)"; // the number 3, not its digit
        Thread.sleep(600); // no double click with an earlier press
        // The same number is selected three ways, by shift-left after a click behind it, by a
        // double click and by a drag, and each must give the same selection; clicks at x = 78
        // between the ways move the pointer away from it, and the pauses keep the next press from
        // joining an earlier one.
        click(56); // behind 3
        Drive.press(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
        assertEquals(three, MathElement.toText(Drive.doc().selection, '0', false));
        click(78);
        Thread.sleep(600);
        click(45);
        click(45); // a double click
        assertEquals(three, MathElement.toText(Drive.doc().selection, '0', false));
        Thread.sleep(600);
        click(78);
        Thread.sleep(600);
        drag(40, 60);
        assertEquals(three, MathElement.toText(Drive.doc().selection, '0', false));
        // Dropping the number on 11 makes subtracting from both members the first proposal, and
        // the document already shows 2x = 8, that is 11 - 3.
        drag(45, 70); // dropped on 11
        showsRule(proposals().get(0), "soustraire_membres");
        assertTrue(Drive.text().contains("<math>{egal {multiplierImplicite 2 x} 8}</math>"), Drive.text());
    }
}
