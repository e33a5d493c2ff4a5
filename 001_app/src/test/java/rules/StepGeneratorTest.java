/*
 * Checks calculations of selected formulas. Each test opens the window, puts a formula into a
 * document, selects it and calculates it. It then searches the whole document text for the
 * expected result written as a term. calculate opens a new document for each call, so several
 * calls in one test do not mix their results.
 */
package rules;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app2.Messages;

/** Job 12: a formula selected with Shift+Home is calculated by the Calcul menu or Ctrl+=, one explained step. */
class StepGeneratorTest {

    /** Opens a document of this formula, selects it from its end and calculates it exactly. */
    private static String calculate(String formula) throws Exception {
        return calculate(formula, "1");
    }

    /** The same, with the Calcul menu item of this mode ("-1": approximately). */
    private static String calculate(String formula, String mode) throws Exception {
        Drive.openDocument("<math>" + formula + "</math>");
        // Right moves the caret past the formula and Shift+Home then extends the selection back to
        // its start, so the whole formula is selected.
        Drive.press(KeyEvent.VK_RIGHT, 0);
        Drive.press(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
        Drive.menu("calculer", mode);
        return Drive.text();
    }

    @Test
    void typedDecimalsAddExactlyWithCtrlEqualsAndTheStepIsExplained() throws Exception {
        Drive.window();
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.type("0.1+0.2");
        // Typed decimals become exact dec terms, not floating-point numbers.
        assertTrue(Drive.text().contains("<math>{plus {dec 0 1} {dec 0 2}}</math>"), Drive.text());
        Drive.press(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
        Drive.press(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
        // 0.1+0.2 comes out exactly as 3/10, not as the binary-float 0.30000000000000004.
        assertTrue(Drive.text().contains("<math>{diviser 3 10}</math>"), Drive.text());
        // Next to the result, the calculation writes an explaining text led by the translated
        // calcul_num label.
        assertTrue(Drive.text().contains("\"" + Messages.translate("calcul_num") + " \""), Drive.text());
    }

    @Test
    void arithmeticIsSimplified() throws Exception {
        Drive.window();
        // Products come before sums: 3+4*2 gives 3+8=11, and 2+3*4 gives 2+12=14.
        assertTrue(calculate("3+4*2").contains("<math>11</math>"), Drive.text());
        assertTrue(calculate("2+3*4").contains("<math>14</math>"), Drive.text());
        assertTrue(calculate("2/4").contains("<math>{diviser 1 2}</math>"), Drive.text());
    }

    @Test
    void aQuadraticEquationGetsTheDiscriminantStepsAndItsRootsCalculate() throws Exception {
        Drive.window();
        String steps = calculate("x^2-5x+6=0");
        // The equation occurs at most once in the steps; the check also passes if it does not
        // occur at all, because both indexes are then -1.
        assertTrue(steps.indexOf("{egal {plus {puissance x") == steps.lastIndexOf("{egal {plus {puissance x"), steps);
        assertTrue(steps.contains("<math>{etAccolade {egal a 1} {egal b {moins 5}} {egal c 6}}</math>"), steps);
        // the discriminant of a=1, b=-5, c=6 is 1: the roots (-b-root)/2a and (-b+root)/2a
        assertTrue(calculate("(-5)^2-4*1*6").contains("<math>1</math>"), Drive.text());
        // (5-1)/2 = 2 and (5+1)/2 = 3, the two roots of x^2-5x+6.
        assertTrue(calculate("{frac [5-{root 1}] [2]}").contains("<math>2</math>"), Drive.text());
        assertTrue(calculate("{frac [5+{root 1}] [2]}").contains("<math>3</math>"), Drive.text());
    }

    @Test
    void aTinyQuotientIsCalculatedAsAFractionTimesAPowerOfTen() throws Exception {
        Drive.window();
        // 0.000000003/7 is (3/7)×10^-9; only the fraction and the start of the power are checked,
        // not the exponent.
        assertTrue(calculate("0.000000003/7").contains("<math>{croix {diviser 3 7} {puissance 10 "), Drive.text());
    }

    @Test
    void anEvenRootOfANegativeNumberStaysARootWhenApproximated() throws Exception {
        Drive.window();
        // A fourth root of -16 has no real value, so in approximate mode ("-1") it is left as a
        // root of minus 16.
        assertTrue(calculate("{root ^4 [-16]}", "-1").contains("<math>{racine {moins 16}"), Drive.text());
    }
}
