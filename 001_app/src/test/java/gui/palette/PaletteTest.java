package gui.palette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.frame.Drive;

class PaletteTest {

    /** The program is shared by the tests of the run: its document is left new and empty. */
    @AfterEach
    void newDocument() throws Exception {
        Drive.command("nouveau", "");
    }

    /** The palette button that hands this symbol on. */
    private static ToolButton button(Component c, String symbol) {
        if (c instanceof ToolButton && symbol.equals(((ToolButton) c).label))
            return (ToolButton) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                ToolButton found = button(child, symbol);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Empties the document, types a in a formula, clicks the button and reads the formula back. */
    private static String afterA(String symbol) throws Exception {
        Drive.command("selectall", "");
        Drive.type("\b");
        Drive.command("insere", "math");
        Drive.type("a");
        ToolButton b = button(Drive.menuBar().getTopLevelAncestor(), symbol);
        assertNotNull(b, symbol);
        Drive.onEdt(b::doClick);
        String t = Drive.text();
        return t.substring(t.indexOf("<math>") + 6, t.indexOf("</math>"));
    }

    @Test
    void paletteButtonsHandTheirOperatorsFunctionsAndTemplatesToTheFormula() throws Exception {
        Drive.command("nouveau", "");
        // an infix operator takes the formula as its left operand, a prefix one follows it
        assertEquals("{plus a {vide}}", afterA("plusxx"));
        assertEquals("{multiplierImplicite a {racine {vide}}}", afterA("rxoxoxt"));
        assertEquals("{multiplierImplicite a {sinus {vide}}}", afterA("sxixn"));
        assertEquals("{factoriel a}", afterA("fxaxcxt"));
        // a template: a sum with its index and bound after its operand, a 2x2 matrix
        // (the index and bound are written with their smaller size label, [!..!{vide}])
        assertEquals("{multiplierImplicite a {somme {vide} {vide} {vide}}}",
                afterA("sxuxm").replaceAll("\\[![A-Z]*!(\\{vide\\})\\]", "$1"));
        assertEquals("{multiplierImplicite a {matrice {matLi {vide} {vide}} {matLi {vide} {vide}}}}", afterA("mxaxt"));
        // a system of two equations (its n-ary arity 102 reads as two slots)
        assertEquals("{multiplierImplicite a {etAccolade2 {vide} {vide}}}", afterA("axnxd"));

        // what is typed next goes into the slot the button left the caret in
        afterA("rxoxoxt");
        Drive.type("2");
        assertEquals(true, Drive.text().contains("<math>{multiplierImplicite a {racine 2}}</math>"), Drive.text());
    }

    /** The symbols a letter palette's buttons hand on, in order. */
    private static String symbols(Container letters) {
        StringBuilder s = new StringBuilder();
        for (Component c : letters.getComponents())
            s.append(((ToolButton) c).label);
        return s.toString();
    }

    @Test
    void greekLettersComeBackAsTheyWereWhenUpperCaseIsTurnedOff() throws Exception {
        gui.palette.panels.SymbolPanel panel = Drive.findIn(Drive.menuBar().getTopLevelAncestor(), gui.palette.panels.SymbolPanel.class);
        Container letters = Drive.findIn(panel, javax.swing.JToolBar.class);
        javax.swing.AbstractButton greek = Drive.button(panel, "\u03b1\u03b2"), shift = Drive.button(panel, "\u21e7");
        Drive.onEdt(greek::doClick);
        String lower = symbols(letters);
        assertEquals(true, lower.startsWith("\u03b1\u03b2\u03b3") && lower.contains("\u03c1\u03c2\u03c3"), lower);
        Drive.onEdt(shift::doClick);
        Drive.onEdt(shift::doClick);
        assertEquals(lower, symbols(letters), "final sigma and sigma both stay");
        Drive.onEdt(greek::doClick);
    }
}
