package app.format;

/**
 * A word term whose text is the formatted value of its first child.
 * The text width and the vertical metrics are computed when the text
 * is ready.
 */
public final class CachedExpression extends WordTerm {

	protected CachedExpression(
		MathElement type, MathElement body, MathElement next, String label
	) {
		super(type, body, next, label);
	}

	@Override
	public void isTextReady() {
		String exprStr = toTextOrEmpty(ConsList.car(getFirst()), '0', false);
		width = TextFonts.measureWidthWithFont(exprStr, getLabel());
		// Both vertical metrics are derived from the font size.
		ascent = StyleUtil.scaleBy(getSizePercent(), 18);
		descent = StyleUtil.scaleBy(getSizePercent(), 6);
	}

}
