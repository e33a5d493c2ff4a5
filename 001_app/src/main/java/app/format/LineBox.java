package app.format;

import app2.AppState;

/**
 * Line box represents a horizontal line of text.
 * It stacks horizontally its child boxes (words and formulas).
 */
public final class LineBox extends WordTerm
{
    protected LineBox(MathElement field1, MathElement field2,
                        MathElement field3, String theLabel)
    {
        super(field1, field2, field3, theLabel);
    }

    @Override
    public void isTextReady()
    {
        MathElement q = getFirst();
        int i = 0;
        width = 0;
        ascent = 0;
        descent = 0;
        superscript = null;
        subscript = null;
        for ( ; q != null; q = ConsList.cdr(q), i++)
        {
            MathElement termOfStructure = (MathElement) ConsList.car(q);

            if (i > 0)
            {
                MathElement w = new ConsList(createFromCode(getWidth()),
                                              spare1, null);
                superscript = ConsList.appendNewItem(getUpper(), w);
            }

            // Each child is stored with the running width before its own width is added, that is,
            // its offset. Widths of 10 and 20 give offsets 0 and 10 and a total of 30.
            MathElement w = new ConsList(createFromCode(width),
                                          spare1, termOfStructure);
            subscript = ConsList.appendNewItem(subscript, w);

            width += termOfStructure.getWidth();
            // Descent and height take the largest value among the children.
            ascent = Math.max(ascent, termOfStructure.getAscent());
            descent = Math.max(descent, termOfStructure.getDescent());
        }

        // When both conditions hold, the summed starts are replaced by the measured width of the
        // line's text, using its label.
        if (AppState.canDrop && allSameText(this))
        { // recompute the width from the text of the line
            width = TextFonts.measureWidthWithFont(
                              toTextOrEmpty(this, '0', false), getLabel());
        }
    }

}
