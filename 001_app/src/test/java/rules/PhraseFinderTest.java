package rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.editor.CommandProcessor;
import app.format.ConsList;
import app.format.MathElement;
import app.frame.Drive;
import app2.Messages;
import gui.DocumentPanel;
import gui.ScrollableView;
import gui.dialog.SearchReplacePanel;

/** Job 11: the search bar counts, finds and replaces a typed word; a formula pattern is found and replaced. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the second test takes the bar as the first left it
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

    /** Ticks the bar's option whose label has this key (its check box stands in front of it). */
    private static void tick(SearchReplacePanel bar, String key) throws Exception {
        java.awt.Component[] all = bar.getComponents();
        for (int i = 1; i < all.length; i++)
            if (all[i] instanceof javax.swing.JLabel && Messages.translate(key).equals(((javax.swing.JLabel) all[i]).getText()))
                Drive.onEdt(((javax.swing.JCheckBox) all[i - 1])::doClick);
    }

    private static void retype(DocumentPanel field, int erase, String text) throws Exception {
        for (char c : ("\b".repeat(erase) + text).toCharArray())
            Drive.onEdt(() -> field.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
    }

    @Test
    void caseAccentsAndWholeWordOptionsAndAReplaceInsideAWord() throws Exception {
        Drive.window();
        Drive.openDocument("\"The Cat met a cat; catalog CAT. Un caf~e9, une CAFE.\"");
        if (Drive.findShowing(SearchReplacePanel.class) == null)
            Drive.menu("rechercher", "");
        SearchReplacePanel bar = Drive.findShowing(SearchReplacePanel.class);
        DocumentPanel field = bar.searchField.getCanvas();
        retype(field, 3, "cafe");
        assertEquals(List.of(Messages.count("occurrences", 2)), click(bar, "compter")); // accents and case ignored
        tick(bar, "accents");
        assertEquals(List.of(Messages.count("occurrence", 1)), click(bar, "compter")); // CAFE
        tick(bar, "casse");
        assertTrue(click(bar, "compter").get(0).startsWith(Messages.count("occurrence", 0)));
        tick(bar, "accents");
        retype(field, 4, "cat");
        assertEquals(List.of(Messages.count("occurrences", 2)), click(bar, "compter")); // cat; and catalog
        tick(bar, "motentier");
        assertEquals(List.of(Messages.count("occurrence", 1)), click(bar, "compter"));
        tick(bar, "motentier");
        tick(bar, "casse");
        assertEquals(List.of(Messages.count("occurrences", 4)), click(bar, "compter"));

        // with Case, "cat" in "cat;" and in "catalog" becomes "dog", the rest of the word kept
        tick(bar, "casse");
        DocumentPanel with = Drive.findIn(Drive.button(bar, Messages.translate("remplacer")).getParent(), ScrollableView.class).getCanvas();
        retype(with, 3, "dog");
        click(bar, "remplacertout");
        assertTrue(Drive.text().contains("The Cat met a dog; dogalog CAT."), Drive.text());
    }
}
