package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import app.frame.ProgramStart;

class MathReaderTest {

    private static String read(String text) {
        return MathElement.toText(MathElement.parseMath(null, text, true, ""), 'F', false);
    }

    @Test
    void minusBetweenTermsIsASumWithANegatedTerm() throws Exception {
        ProgramStart.window();
        assertEquals(read("{plus a {moins b}}"), read("a-b"));
        assertEquals(read("{plus {moins a} {moins {croix b c}}}"), read("-a-b*c"));
        assertEquals(read("{moins x}"), read("-x"));
    }

    @Test
    void aCursorMarkGivesTheTreeAndTheCaretAndTypedShortcutsAreFound() throws Exception {
        ProgramStart.window();
        String mark = FormulaInsertion.CURSOR_MARK;
        MathElement entry = ConsList.car(MathElement.parseMathWithCursor(null, "x+" + mark, true, ""));
        assertEquals(read("{plus x {vide}}"), MathElement.toText(ConsList.car(entry), 'F', false));
        assertEquals("(1 dedans)", MathElement.toText(ConsList.second(entry), '0', false));

        // the shortcuts whose typed text ends just before the mark: "sin" typed after x
        MathElement found = MathAtom.locateCursor(new StringBuffer("xsin" + mark), 3);
        assertNotNull(found);
        for (MathElement l = found; l != null; l = ConsList.cdr(l))
            assertEquals("sin", MathElement.toText(ConsList.car(ConsList.car(l)), '0', false).substring(0, 3));
        assertEquals(TagKeys.tagSinus, ConsList.nth(ConsList.car(found), 5));
        assertEquals(null, MathAtom.locateCursor(new StringBuffer("x" + mark), 0 - 1));
    }

    @Test
    void bareOperatorsScriptsAndACaretInsideANumberAreRead() throws Exception {
        ProgramStart.window();
        String mark = FormulaInsertion.CURSOR_MARK;
        // a caret between digits keeps the number whole and stands in front of the next digit
        MathElement entry = ConsList.car(MathElement.parseMathWithCursor(null, "{+ x 3" + mark + "12}", true, ""));
        assertEquals(read("{plus x 312}"), MathElement.toText(ConsList.car(entry), 'F', false));
        assertEquals("(1 1 devant)", MathElement.toText(ConsList.second(entry), '0', false));
        // {name} alone: an infix operator between its operands, a prefix one on what follows
        assertEquals(read("{diviser a b}"), read("a{frac}b"));
        assertEquals(read("{multiplierImplicite a {sinus x}}"), read("a{sin}x"));
        assertEquals(read("{factoriel n}"), read("n{factorial}"));
        // _ and ^ give an operator its index and exponent, after its operand
        assertEquals(read("{somme {puissance k 2} {egal k 1} n}"), read("{sum _[k=1] ^n k^2}"));
    }
}
