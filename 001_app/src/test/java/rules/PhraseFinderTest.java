package rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.editor.CommandProcessor;
import app.format.ConsList;
import app.format.MathElement;
import app.frame.Drive;
import app2.Messages;
import gui.DocumentPanel;
import gui.ScrollableView;
import gui.dialog.SearchReplacePanel;

/** Job 11: the search bar counts, finds and replaces a typed word; a formula pattern is found and replaced. */
class PhraseFinderTest {

    private static List<String> click(SearchReplacePanel bar, String key) throws Exception {
        return Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.onEdt(Drive.button(bar, Messages.translate(key))::doClick));
    }

    /** The bar's command with these search and replace formulas, as its buttons hand them on. */
    private static void search(String op, String pattern, String replacement) throws Exception {
        MathElement cells = new ConsList(MathElement.parseMath(null, pattern, true, ""),
                MathElement.parseMath(null, replacement, true, ""), null);
        DocumentPanel page = Drive.page();
        Drive.onEdt(() -> {
            CommandProcessor p = new CommandProcessor(page.currentDocument, "rechercher", op, "", 0, 0, false, cells);
            if (p.process())
                page.processAction(p);
        });
    }

    @Test
    void aWordIsCountedAndFoundAndAFormulaPatternReplaced() throws Exception {
        Drive.window();
        Drive.openDocument("\"a cat and a cat \" <math>x+1</math> \" and \" <math>y+1</math>");
        Drive.menu("rechercher", "");
        SearchReplacePanel bar = Drive.findShowing(SearchReplacePanel.class);
        DocumentPanel field = bar.searchField.getCanvas();
        for (char c : "cat".toCharArray())
            Drive.onEdt(() -> field.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
        assertEquals(List.of(Messages.count("occurrences", 2)), click(bar, "compter"));
        click(bar, "chercher");
        assertEquals("(expression 0 0 2)", MathElement.toText(Drive.doc().selection, '0', false));
        // the word typed in the replace field takes the found word's place
        DocumentPanel with = Drive.findIn(Drive.button(bar, Messages.translate("remplacer")).getParent(), ScrollableView.class).getCanvas();
        for (char c : "dog".toCharArray())
            Drive.onEdt(() -> with.keyTyped(new KeyEvent(with, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
        click(bar, "remplacer");
        assertTrue(Drive.text().contains("\"a dog and a cat \""), Drive.text());

        // {matchVar a}+1 finds x+1, then y+1 (not the x+1 already selected), and each becomes ?+2
        String pattern = "<math>{plus {matchVar a} 1}</math>", replacement = "<math>{plus {matchVar a} 2}</math>";
        for (String op : new String[] {"F:", "R:", "F:", "R:"})
            search(op, pattern, replacement);
        assertTrue(Drive.text().contains("<math>{plus x 2}</math>\" and \"  <math>{plus y 2}</math>"), Drive.text());
    }
}
