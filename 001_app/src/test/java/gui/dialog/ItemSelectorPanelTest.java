/*
 * Types a relation sign into a new document so the program builds a list of candidate forms, opens
 * the popup with the autrement command, and checks that its toolbar holds one button per
 * candidate, each showing its candidate's fourth element in order. The right arrow moves the
 * candidate index while the popup shows, and clicking a button sets the index, puts that
 * candidate's first element into the document and hides the popup.
 */
package gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

import app.format.ConsList;
import app.format.MathElement;
import app.frame.Drive;
import gui.palette.ToolButton;

/** The popup of proposals: one numbered button per form, and a click takes that form. */
class ItemSelectorPanelTest {

    @Test
    void aClickInTheProposalsTakesThatForm() throws Exception {
        Drive.window();
        Drive.menu("nouveau", null);
        Drive.type("a=");
        MathElement proposals = Drive.doc().candidates;
        int count = ConsList.length(proposals);
        assertTrue(count >= 2, "typing = proposes several relations");

        // as the edit toolbar's arrow button does
        assertTrue(Drive.command("autrement", "G"));
        ItemSelectorPanel popup = Drive.findShowing(ItemSelectorPanel.class);
        assertTrue(popup != null, "the popup shows");
        Component[] buttons = Drive.findIn(popup, JToolBar.class).getComponents();
        assertEquals(count, buttons.length);
        for (int i = 0; i < count; i++) {
            MathElement shown = ((ToolButton) buttons[i]).getElement();
            // Each candidate is itself a list: element 3 is what its button shows, while its car
            // is the value the document takes once it is chosen.
            assertEquals(MathElement.toPlainString(ConsList.nthElement(ConsList.nthElement(proposals, i), 3)),
                    MathElement.toPlainString(shown), "button " + i + " shows proposal " + i);
        }
        // Before any key the first candidate is the current one.
        assertEquals(0, Drive.doc().candidateIndex);
        // the arrow keys steer the popup, not the caret
        Drive.press(java.awt.event.KeyEvent.VK_RIGHT, 0);
        assertEquals(1, Drive.doc().candidateIndex);
        assertTrue(popup.isVisible());
        int chosen = 1;
        Drive.onEdt(((ToolButton) buttons[chosen])::doClick);

        assertEquals(chosen, Drive.doc().candidateIndex);
        assertEquals(MathElement.toPlainString(ConsList.car(ConsList.nthElement(proposals, chosen))),
                MathElement.toPlainString(Drive.doc().currentValue), "the document takes the form clicked");
        assertFalse(popup.isVisible(), "the popup closes");
    }
}
