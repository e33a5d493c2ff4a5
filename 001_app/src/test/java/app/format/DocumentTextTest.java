/*
 * Parses the text forms of documents, typed formulas, lists and maps, and writes them back through
 * MathElement.toText, which is the core of the round trip. With 'F' and true the written text must
 * match the input exactly, line breaks included. A malformed list gives null and its text is
 * printed to standard output, which one test captures. Each test opens the program window first,
 * and formulas are then written out as MathML and as a word-processor equation.
 */
package app.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import app.frame.ProgramStart;
import rules.MathMLWriter;

/** The core model: the text forms of documents, formulas, lists and maps, read and written back. */
class DocumentTextTest {

    @Test
    void documentTextReadAndWrittenBackUnchanged() throws Exception {
        ProgramStart.window();
        String text = "<Eps8Doc-1> <Eps8Sec-1> <Eps8Par-1 style=\"BZ\"> \"Title \" </Eps8Par-1>\r\n"
                + "<Eps8Par-1> \"so \"  <math>{egal {diviser {plus x 1} 2} 3}</math>\" ok \" </Eps8Par-1>\r\n"
                + "</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n";
        MathElement tree = MathElement.parseDefault(text, true);
        assertEquals(TagKeys.tagDocument, tree.getType());
        assertEquals(TagKeys.tagSection, MathAtom.firstChild(tree).getType());
        // Writing with 'F' and true reproduces even the CRLF line ends and the spacing of the
        // source text.
        assertEquals(text, MathElement.toText(tree, 'F', true));
    }

    @Test
    void typedMathReadThroughTheOperatorTable() throws Exception {
        ProgramStart.window();
        // "2x+3=7" reads as an implicit product, added to 3, set equal to 7; the braced form
        // "{frac x+1 2}" gives the same tree as x+1 over 2.
        assertEquals(" <math>{egal {plus {multiplierImplicite 2 x} 3} 7}</math>",
                MathElement.toText(MathElement.parseMath(null, "2x+3=7", true, ""), 'F', true));
        assertEquals(" <math>{diviser {plus x 1} 2}</math>",
                MathElement.toText(MathElement.parseMath(null, "{frac x+1 2}", true, ""), 'F', true));
    }

    @Test
    void listsAndMapsReadFromTheirTextAndBackAndMalformedTextReported() throws Exception {
        ProgramStart.window();
        String list = "(a (b 12) () c)";
        assertEquals(list, MathElement.toText(MathElement.parseDefault(list, false), 'F', true));
        String map = "{[version 2.3] [login ()] [niveau_calcul 7] [pseudo vrai]}";
        MathElement options = MathElement.parseDefault(map, false);
        assertEquals(map, MathElement.toText(options, 'F', true));
        // Looking up a key in the map returns the text of its value.
        assertEquals("7", MathElement.describeNodes(options, Symbol.ofLiteral("niveau_calcul")));

        // Standard output is swapped so the parse error report can be checked, and the finally
        // block puts it back even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            assertNull(MathElement.parseDefault("(a (b", false));
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("(a (b"), said.toString());
    }

    @Test
    void fractionWrittenAsMathMlAndAsWordEquation() throws Exception {
        ProgramStart.window();
        MathElement fraction = MathElement.parseMath(null, "{frac x+1 2}", true, "");
        StringBuffer mathMl = new StringBuffer();
        MathMlHtmlExporter.toMathMl(fraction, mathMl);
        // Spaces are stripped before matching, so the check covers only the MathML element
        // structure.
        assertTrue(mathMl.toString().replace(" ", "").matches("<mrow><mfrac><mrow><mi>x</mi>.*<mo>\\+</mo>.*<mn>1</mn></mrow><mn>2</mn></mfrac></mrow>"),
                mathMl.toString());
        StringBuffer omml = new StringBuffer();
        MathMLWriter.appendEquation(fraction, omml);
        assertEquals("<m:f><m:num><i>x</i> + 1</m:num><m:den>2</m:den></m:f>", omml.toString());
    }
}
