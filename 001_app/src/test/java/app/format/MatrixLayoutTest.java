package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;

class MatrixLayoutTest {

    /** The program is shared by the tests of the run: its document is left new and empty. */
    @AfterEach
    void newDocument() throws Exception {
        Drive.command("nouveau", "");
    }

    private static String formula() throws Exception {
        String t = Drive.text();
        return t.substring(t.indexOf("<math>") + 6, t.indexOf("</math>"));
    }

    @Test
    void tableMenuInsertsAMatrixAndAddsAndDeletesRowsAndColumns() throws Exception {
        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.menu("insere", "mxaxt");
        Drive.type("1");
        assertEquals("{matrice {matLi 1 {vide}} {matLi {vide} {vide}}}", formula());
        Drive.menu("insere", "\n", "C"); // row after
        Drive.type("2");
        assertEquals("{matrice {matLi 1 {vide}} {matLi 2 {vide}} {matLi {vide} {vide}}}", formula());
        Drive.menu("insere", " ", "C"); // column to the right of the 2
        assertEquals("{matrice {matLi 1 {vide} {vide}} {matLi 2 {vide} {vide}} {matLi {vide} {vide} {vide}}}", formula());
        Drive.menu("insere", "\n", "A"); // row before, where the caret is
        assertEquals(4, formula().split("\\{matLi").length - 1, formula());
        Drive.menu("suppr", "bs", "C"); // delete that row
        Drive.menu("suppr", "bs", "A"); // and the column of the caret
        assertEquals("{matrice {matLi 1 {vide}} {matLi 2 {vide}} {matLi {vide} {vide}}}", formula());
    }

    @Test
    void mathTableTakesAColumnAndCellShiftsFromAnEmptyCellThenBecomesATextTable() throws Exception {
        Drive.command("nouveau", "");
        Drive.menu("insere", "taxblex");
        Drive.type("1");
        Drive.menu("insere", " ", "A"); // column to the left of the 1, the caret in its empty cell
        String second = " {matLi {vide} {vide} {vide} {vide} {vide}}}";
        assertEquals("{table {matLi {vide} 1 {vide} {vide} {vide}}" + second, formula());
        Drive.menu("insere", "decaledroite", "C"); // insert a cell
        assertEquals("{table {matLi {vide} {vide} 1 {vide} {vide}}" + second, formula());
        Drive.menu("suppr", "del", "C"); // delete it
        assertEquals("{table {matLi {vide} 1 {vide} {vide} {vide}}" + second, formula());
        Drive.menu("edite", "to_tableau"); // the math table becomes a text table
        assertTrue(Drive.text().contains("<math>[!!{tableau {matLi <Eps8Sec-1>"), Drive.text());
    }

    @Test
    void typingGoesIntoATextCellAndArrowKeysGoFromCellToCellThenOut() throws Exception {
        Drive.command("nouveau", "");
        Drive.menu("insere", "taxblexaux"); // a text table: its letters stay in the cell
        Drive.type("apple");
        String t = Drive.text();
        assertTrue(t.contains("{tableau {matLi <Eps8Sec-1> <Eps8Par-1> \"apple \""), t);
        assertEquals(9, t.split("<Eps8Sec-1>").length - 1, t); // the document's section and 2 rows of 4 cells
        Drive.press(java.awt.event.KeyEvent.VK_DOWN, 0); // into the cell below
        Drive.type("pear");
        t = Drive.text();
        assertTrue(t.matches("(?s).*\"apple \".*\\} \\{matLi <Eps8Sec-1> <Eps8Par-1> \"\\s*pear \".*"), t);

        Drive.command("nouveau", "");
        Drive.command("insere", "math");
        Drive.menu("insere", "mxaxt");
        Drive.type("4");
        keys(java.awt.event.KeyEvent.VK_RIGHT, 2); // past the empty cell, into the next row
        Drive.type("7");
        assertEquals("{matrice {matLi 4 {vide}} {matLi 7 {vide}}}", formula());
        keys(java.awt.event.KeyEvent.VK_LEFT, 2); // back over the 7, into the empty cell of the row above
        Drive.type("5");
        assertEquals("{matrice {matLi 4 5} {matLi 7 {vide}}}", formula());
        keys(java.awt.event.KeyEvent.VK_LEFT, 4); // over the 5 and the 4, out in front of the matrix
        Drive.type("-");
        assertEquals("{moins {matrice {matLi 4 5} {matLi 7 {vide}}}}", formula());
    }

    private static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            Drive.press(key, 0);
    }

    /** Width, and height above and below the baseline, of a formula laid out. */
    private static int[] size(String text) {
        MathElement e = MathElement.parseMath(null, text, true, "");
        MathAtom a = (MathAtom) e;
        return new int[] {a.getWidth(), a.getAscent() + a.getDescent()};
    }

    private static void grows(String small, String big, boolean wider, boolean taller) {
        int[] s = size(small), b = size(big);
        assertTrue(s[0] > 0 && s[1] > 0, small);
        if (wider)
            assertTrue(b[0] > s[0], big + " wider than " + small + ": " + b[0] + " " + s[0]);
        if (taller)
            assertTrue(b[1] > s[1], big + " taller than " + small + ": " + b[1] + " " + s[1]);
    }

    @Test
    void fractionPowerRootAndMatrixGrowWithTheirContent() throws Exception {
        ProgramStart.window();
        grows("{frac 1 2}", "{frac [x+100] 2}", true, false);
        grows("{frac 1 2}", "{frac {frac 1 2} 2}", false, true);
        grows("x^2", "x^[n+100]", true, false);
        grows("{root x}", "{root {frac 1 x}}", false, true);
        grows("{root x}", "{root x+100}", true, false);
        grows("{matrix {matLi 1 0} {matLi 0 1}}", "{matrix {matLi 1000 0} {matLi 0 1}}", true, false);
        grows("{matrix {matLi 1 0} {matLi 0 1}}", "{matrix {matLi 1 0} {matLi 0 {frac 1 2}}}", false, true);
    }
}
