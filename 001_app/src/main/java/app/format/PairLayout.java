/*
 * Lays out a node with two operands a and b. Division stacks them around a bar, powers and
 * subscripts raise or lower b beside a, and any other type draws an operator text between them.
 * isTextReady sets width, ascent and descent, records the bar or operator in superscript, and
 * places both operands in subscript by x and y codes. When AppState.showProfile is on, create
 * first shrinks the children of powers and subscripts.
 */
package app.format;

import app2.AppState;

/** 2d layout of fractions, powers, subscripts and infix operators. */
public final class PairLayout extends NumberFormula {

	protected PairLayout(MathElement type, MathElement type1, MathElement x, String label) {
		super(type, type1, x, label);
	}

	protected static MathElement create(MathElement x, MathElement tag, MathElement y, String label) {
		// Only powers and subscripts are shrunk, from index 1 on, so the base keeps its size.
		if ((x == TagKeys.tagPuissance || x == TagKeys.tagIndice) && AppState.showProfile
				&& (x == TagKeys.tagPuissance || x == TagKeys.tagIndice))
			DelimiterLayout.shrinkChildren(y, 1, label);
		return new PairLayout(x, tag, y, label);
	}

	@Override
	public void isTextReady() {
		MathElement a = ConsList.car(getFirst()), b = ConsList.second(getFirst());
		// i2 and j2 position a, and k2 and l2 position b; an unset coordinate stays spare1.
		MathElement i2 = spare1, j2 = spare1, k2 = spare1, l2 = spare1,
				immediateChildOfSum;
		int defaultWidth;
		immediateChildOfSum = MathElement.combineNodes(getType(), TagKeys.tagGroupe);
		if (getType() == TagKeys.tagDiviser) {
			// defaultWidth and k are the gaps above and below the axis, from twice the size as a
			// float plus one. ascent stacks that gap on the numerator's height, and descent does
			// the same for the denominator.
			defaultWidth = 2 * (int) TextFonts.sizeToFloat(getSizePercent()) + 1;
			int k = defaultWidth;
			int endSize = StyleUtil.scaleBy(getSizePercent(), 4);
			// Example: widths 30 and 10 with endSize 4 give width 46, with the numerator at x 8
			// and the denominator at x 18. The bar starts at endSize and is 2 * endSize shorter
			// than the box.
			width = Math.max(a.getWidth(), b.getWidth()) + 4 * endSize;
			ascent = defaultWidth + a.getAscent() + a.getDescent();
			descent = k + b.getAscent() + b.getDescent();
			// Each operand is offset by half the difference between getWidth() and its own width.
			int i3 = (getWidth() - a.getWidth()) / 2, j3 = (getWidth() - b
					.getWidth()) / 2;
			ConsList p = new ConsList(width -  2 * endSize, defaultWidth + 1, k + 1);
			superscript = new ConsList(new ConsList(createFromCode(endSize), spare1,
					TagKeys.tagDiviser, p));
			i2 = createFromCode(i3);
			// The numerator's bottom sits defaultWidth above the axis, and the denominator's top
			// sits k below it.
			j2 = createFromCode(-defaultWidth - a.getDescent());
			k2 = createFromCode(j3);
			l2 = createFromCode(k + b.getAscent());
		} else if (getType() == TagKeys.tagPuissance) {
			// The exponent is raised to 30% of the base's end. If the raised exponent stays inside
			// the base, the base's end is kept. A base end of 20 with an exponent of 10 gives i =
			// 6, 16 < 20, so ascent stays 20.
			int size, i = 30 * a.getAscent() / 100;
			size = b.getAscent() + b.getDescent();
			if (i + size < a.getAscent()) {
				ascent = a.getAscent();
				l2 = createFromCode(- ascent + b.getAscent());
			} else {
				ascent = i + size;
				l2 = createFromCode(-i - b.getDescent());
			}
			// A 2-unit gap separates the base from the exponent, which starts at a's width plus
			// that gap.
			size = StyleUtil.scaleBy(getSizePercent(), 2);
			width = a.getWidth() + size + b.getWidth();
			descent = a.getDescent();
			k2 = createFromCode(a.getWidth() + size);
		} else if (getType() == TagKeys.tagIndice) {
			// Subscript mirrors the power, with 30% of the base's ascent setting the drop. Ascent
			// 20, descent 5 and subscript height 10 give i = 6; 16 is not below 5, so descent
			// becomes 16 and the baseline drops 6 plus the subscript's ascent.
			int size, i = 30 * a.getAscent() / 100;
			size = b.getAscent() + b.getDescent();
			if (i + size < a.getDescent()) {
				descent = a.getDescent();
				l2 = createFromCode(descent - b.getDescent());
			} else {
				descent = i + size;
				l2 = createFromCode(i + b.getAscent());
			}
			size = StyleUtil.scaleBy(getSizePercent(), 2);
			width = a.getWidth() + size + b.getWidth();
			ascent = a.getAscent();
			k2 = createFromCode(a.getWidth() + size);
		} else {
			// tagFleche, tagRaisonnement and tagAvec groups get 8-unit gaps and others 4.
			// tagSansGapAvant and tagSansGapApres zero the gap before or after the operator text.
			if (immediateChildOfSum == TagKeys.tagFleche
					|| immediateChildOfSum == TagKeys.tagRaisonnement
					|| immediateChildOfSum == TagKeys.tagAvec)
				defaultWidth = StyleUtil.scaleBy(getSizePercent(), 8);
			else defaultWidth = StyleUtil.scaleBy(getSizePercent(), 4);
			int size = defaultWidth;
			if (combineNodes(getType(), TagKeys.tagSansGapAvant) != null)
				size = 0;
			if (combineNodes(getType(), TagKeys.tagSansGapApres) != null)
				defaultWidth = 0;
			String label = getUnderText(this);
			int i = TextFonts.measureWidth(label, getLabel()), j0, endSize;
			
			endSize = StyleUtil.scaleBy(getSizePercent(), 12);
			j0 = StyleUtil.scaleBy(getSizePercent(), 12);
			width = a.getWidth() + size + i + defaultWidth
					+ b.getWidth();
			// The box reaches at least 12 scaled units above and below the axis, the operator
			// record's fixed extents.
			ascent = Math.max(Math.max(endSize, a.getAscent()), b.getAscent());
			descent = Math.max(j0, Math.max(a.getDescent(), b.getDescent()));
			ConsList p = new ConsList(i, endSize, j0);
			superscript = new ConsList(new ConsList(createFromCode(a.getWidth()
					+ size), spare1, getType(), p));
			k2 = createFromCode(a.getWidth() + size + i + defaultWidth);
		}
		// a is always first in subscript and b second.
		subscript = new ConsList(new ConsList(i2, j2, a), new ConsList(k2,
				l2, b));
	}
}
