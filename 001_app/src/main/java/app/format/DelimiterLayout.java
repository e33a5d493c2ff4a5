/*
 * Builds and lays out formula nodes that surround or accompany a single operand: brackets, bars
 * and braces, unary signs, angle and vector marks, roots, buttons, and operators with limits.
 * Static helpers rewrite expression trees by negating, inverting or colouring terms, and build
 * button and link nodes. isTextReady picks a layout by node type and sets width, ascent and
 * descent. It also fills two lists: superscript holds drawn symbols as (x, y, tag, (size, ascent,
 * descent)), and subscript holds placed children as (x, y, node). Operator layouts hand off to
 * layoutOverUnder or isChoiceReady, which may place the operand themselves through addPart instead
 * of the last step of isTextReady.
 */
package app.format;

import app2.AppState;

public final class DelimiterLayout extends NumberFormula {

	/**
	 * As the first character of a bracketed operand, a letter in letterSetBefore makes
	 * needsSpaceBefore add a gap after the opening bracket. letterSetAfter plays the same role for
	 * the last character in needsSpaceAfter. Letters outside these sets get no gap.
	 */
	private static String letterSetBefore = "BDEFHIKLMNPRTUVWXYZfgjpy", letterSetAfter="EFHIJKMNTUVWXYZbdflt";
	/**
	 * Non-letter characters that suppress the gap: openingDelimiters is checked against an
	 * operand's first character and closingDelimiters against its last. An operand that itself
	 * starts with ( sits tight against the outer bracket, while one starting with 3 gets a gap.
	 */
	private static String openingDelimiters = "(<", closingDelimiters=")>";

	protected DelimiterLayout(MathElement type, MathElement type1, MathElement x, String label) {
		super(type, type1, x, label);
	}

	protected static MathElement create(MathElement x, MathElement tag, MathElement y, String label) {
		// Shrinking happens only when AppState.showProfile is set and y holds at least two
		// elements; then the elements from index 1 on are shrunk and index 0 keeps its full size.
		if (AppState.showProfile)
			if (ConsList.cdr(y) != null) shrinkChildren(y, 1, label);
		return new DelimiterLayout(x, tag, y, label);
	}

	/** Shrinks the non-empty children of a node, starting at the given index. */
	protected static void shrinkChildren(MathElement type, int from, String label) {
		// The shrink amount comes from the label's size percent and is applied to each non-empty
		// child from index from up to the end; empty or missing children keep their place
		// untouched.
		int defaultWidth = StyleUtil.sizePercentOf(label);
		int len = ConsList.length(type);
		for (int i = from; i < len ; i++) {
			MathElement node = ConsList.nthElement(type, i);
			if (!MathAtom.isEmptyOrMissing(node))
				ConsList.setAt(type, i, shrink(node, defaultWidth));
		}
	}

	/** Reduces the size of a single node by 70% of the given value. */
	private static MathElement shrink(MathElement type, int defaultWidth) {
		// Empty nodes come back unchanged, so direct callers need not filter them first.
		if (MathAtom.isEmptyOrMissing(type)) return type;
		// The third flag gets the negated 70% share, truncated by integer division: a default
		// width of 100 gives -70 and 15 gives -10. The other two flags are passed as -1.
		return StyleUtil.applyFlagsToNode(type, -1, -1, - ((defaultWidth * 70)/100));
	}

	/** Wraps a node in a unary minus. */
	public static MathElement wrapInMinus(MathElement node) {
		// The minus node takes its style label from the operand with italics removed and holds the
		// operand as its only child.
		return MathAtom.buildNode(TagKeys.tagMoins, null, new ConsList(node), StyleUtil.removeItalic(node));
	}

	/** Normalizes a node: 0 maps to itself, minus nodes unwrap, others wrap. */
	public static MathElement normalize(MathElement type) {
		// Negation without double signs: zero stays as it is, -x becomes x by taking the first
		// child, and any other x becomes -x via wrapInMinus.
		if (MatrixLayout.isZeroConstant(type)) return type;
		if (type.getType() == TagKeys.tagMoins) return MathAtom.firstChild(type);
		return wrapInMinus(type);
	}

	/** Normalizes children: for '+' applies {@link #normalize} to all operands, otherwise normalizes self. */
	public static MathElement normalizeChildren(MathElement a) {
		// A sum is negated term by term rather than wrapped, so a + (-b) becomes (-a) + b. Any
		// other node goes through normalize as a whole.
		if (a.getType() != TagKeys.tagPlus) return normalize(a);
		MathElement p = a.getFirst(), result = null;
		while (p != null) {
			// appendNewItem keeps the operands in their original order; the rebuilt list then
			// replaces the sum's children.
			result = ConsList.appendNewItem(result, normalize(ConsList.car(p)));
			p = ConsList.cdr(p);
		}
		return MathAtom.replaceChildren(a, result);
	}

	/** Wraps a node as the denominator of a division node. */
	public static MathElement wrapWithLabel(MathElement type) {
		// The new division has two children: first a node made by MatrixLayout.italicText from
		// StyleUtil.removeItalic(type), then the operand itself, which moveNext later reads as the
		// second child b.
		return MathAtom.buildNode(TagKeys.tagDiviser, null,
			new ConsList(MatrixLayout.italicText(StyleUtil.removeItalic(type)), type), type.getLabel());
	}

	/**
	 * Inverts a term: a division a/b becomes b/a, or b when a is one;
	 * any other term except one is wrapped via {@link #wrapWithLabel}.
	 * A leading minus is kept.
	 */
	public static MathElement moveNext(MathElement type) {
		// sign records a leading minus, so the inversion works on the inner term and the minus is
		// restored at the end: -(2/3) becomes -(3/2).
		int sign = 1;
		if (type.getType() == TagKeys.tagMoins) {
			sign = -1;
			type = MathAtom.firstChild(type);
		}
		if (type.getType() == TagKeys.tagDiviser) {
			MathElement body = type.getFirst(), a = ConsList.car(body), b = ConsList.second(body);
			// For a division a/b where a is the constant one, the result is just b. Otherwise the
			// two children are swapped into a new division labelled from the original.
			if (MatrixLayout.isOneConstant(a)) type = b;
			else type = MathAtom.buildNode(TagKeys.tagDiviser, null,
					new ConsList(b, a), StyleUtil.removeItalic(type));
		}
		else if (!MatrixLayout.isOneConstant(type)) type = wrapWithLabel(type);
		if (sign == -1) type = wrapInMinus(type);
		return type;
	}

	/**
	 * Returns the inverted term when the term, without a leading minus, is a division,
	 * or {@code null} otherwise.
	 */
	public static MathElement findNext(MathElement type) {
		MathElement temp;
		// The minus is stripped only for the type test, and the original node goes to moveNext so
		// the sign survives. A null result marks a term that is not a division.
		if (type.getType() == TagKeys.tagMoins) temp = MathAtom.firstChild(type);
		else temp = type;
		if (temp.getType() == TagKeys.tagDiviser) return moveNext(type);
		return null;
	}

	/** Turns a power with a negated exponent {@code base^{-exp}} into {@code base^exp}; {@code null} otherwise. */
	public static MathElement unwrapPair(MathElement a) {
		// Only a power whose firstArgument is a minus node matches. The first child is kept, and
		// the minus node's inner child replaces the minus; any other shape returns null.
		if (a.getType() == TagKeys.tagPuissance) {
			MathElement type = MathAtom.firstArgument(a);
			if (type.getType() == TagKeys.tagMoins)
				return MathAtom.replaceChildren(a, new ConsList(MathAtom.firstChild(a), MathAtom.firstChild(type)));
		}
		return null;
	}

	/**
	 * Checks whether a {@code Sizer} node's text starts with a lowercase letter.
	 * Returns {@code false} for any other node.
	 */
	private static boolean checkLowercase(MathElement type, boolean strict) {
		if (type instanceof Sizer) {
			// In strict mode, a first character outside a to z is rejected before the Unicode
			// lowercase test. Accented or Greek lowercase letters therefore count only when strict
			// is false.
			String label = MathElement.toText(type, '0', false);
			char key = label.charAt(0);
			if (strict && (key < 'a' || key > 'z')) return false;
			return Character.isLowerCase(label.charAt(0));
		}
		return false;
	}

	/** Checks whether a node starts with a lowercase letter. */
	public static boolean startsLowercase(MathElement type) { return checkLowercase(type, false); }
	/** Checks whether a node starts with an ASCII lowercase letter. */
	public static boolean startsLowercaseStrict(MathElement type) { return checkLowercase(type, true); }

	/** Returns the first rendered character of a node, recursing into leftmost child if needed. */
	public static String firstChar(MathElement type) {
		// Non-leaf nodes first use the text of their tagPrefixe2D property; when that text is
		// empty, the search descends into the first child. Sizer and CachedExpression leaves
		// return their whole plain string, and needsSpaceBefore reads only its first character.
		if (!(type instanceof Sizer) && !(type instanceof CachedExpression)) {
			String temp = MathElement.toVerbatimString(MathElement.combineNodes(type, TagKeys.tagPrefixe2D));
			if (!temp.equals("")) return temp.substring(0, 1);
			return firstChar(firstChild(type));
		}
		return MathElement.toPlainString(type);
	}

	/** Returns the last rendered character of a node, recursing into rightmost child if needed. */
	public static String lastChar(MathElement type) {
		// Mirrors firstChar, using the tagPostfixe2D text and the last child at index
		// countChildren - 1, and returns the final character of a non-empty text. For leaves the
		// whole plain string is returned.
		if (!(type instanceof Sizer) && !(type instanceof CachedExpression)) {
			String temp = MathElement.toVerbatimString(MathElement.combineNodes(type, TagKeys.tagPostfixe2D));
			if (!temp.equals("")) return temp.substring(temp.length() - 1, temp.length());
			return lastChar(childAt(type, countChildren(type) - 1));
		}
		return MathElement.toPlainString(type);
	}

	/**
	 * Determines whether a node needs a space before it,
	 * based on the surrounding delimiter and first character.
	 */
	private static boolean needsSpaceBefore(MathElement previous, MathElement a) {
		// previous is the bracket tag of the node being laid out. A closing-only node has nothing
		// before the operand, so it gets no gap, while tags other than opening, closing or
		// parenthesis always get one. After an opening bracket, an operand starting with f gets a
		// gap, and so does one starting with 3; one starting with a or ( does not.
		if (previous == TagKeys.tagFermante) return false;
		if (previous == TagKeys.tagOuvrante || previous == TagKeys.tagParenthese) {
			char first = firstChar(a).charAt(0);
			if (Character.isLetter(first))
				if (letterSetBefore.indexOf(first) >= 0) return true;
				else return false;
			else if (openingDelimiters.indexOf(first) == -1) return true;
			return false;
		}
		return true;
	}

	/**
	 * Determines whether a node needs a space after it,
	 * based on the surrounding delimiter and last character.
	 */
	private static boolean needsSpaceAfter(MathElement currentTag, MathElement a) {
		// Mirror of needsSpaceBefore: an opening-only node has no bracket after the operand, so it
		// gets no gap. With a closing bracket, the operand's last character decides: t gets a gap,
		// while a or ) does not.
		if (currentTag == TagKeys.tagOuvrante) return false;
		if (currentTag == TagKeys.tagFermante || currentTag == TagKeys.tagParenthese) {
			char last = lastChar(a).charAt(0);
			if (Character.isLetter(last))
				if (letterSetAfter.indexOf(last) >= 0) return true;
				else return false;
			else if (closingDelimiters.indexOf(last) == -1) return true;
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a node is a parenthesis group, or an operand holding
	 * a parenthesis group as tall as its tallest children.
	 */
	public static boolean containsWideChild(MathElement type) {
		// A parenthesis group counts at once; otherwise only atomic operands are searched. The
		// first pass takes the largest ascent (maxEnd) and descent (maxStart) among the children.
		// The second looks for a parenthesis group that reaches exactly both of them.
		if (MathElement.combineNodes(type.getType(), TagKeys.tagGroupe) == TagKeys.tagParenthese) return true;
		if (!MathAtom.isAtomicOperand(type)) return false;
		int maxStart = 0, maxEnd = 0;
		MathElement children = type.getFirst();
		while (children != null) {
			MathElement child = ConsList.car(children);
			maxEnd = Math.max(maxEnd, child.getAscent());
			maxStart = Math.max(maxStart, child.getDescent());
			children = ConsList.cdr(children);
		}
		children = type.getFirst();
		while (children != null) {
			if (fitsWithin(ConsList.car(children), maxEnd, maxStart)) return true;
			children = ConsList.cdr(children);
		}
		return false;
	}

	/** Checks whether a node or one of its descendants is a parenthesis group with exactly the given extents. */
	public static boolean fitsWithin(MathElement type, int width, int height) {
		// width is compared with ascent and height with descent. Sizer leaves never match, and a
		// subtree lower or shallower than the target is skipped without visiting its children.
		// Otherwise the search goes depth first and stops at the first match.
		if (type instanceof Sizer) return false;
		if (type.getAscent() < width || type.getDescent() < height) return false;
		if (MathElement.combineNodes(type.getType(), TagKeys.tagGroupe) == TagKeys.tagParenthese && width == type.getAscent() && height == type.getDescent()) return true;
		MathElement children = type.getFirst();
		while (children != null) {
			if (fitsWithin(ConsList.car(children), width, height)) return true;
			children = ConsList.cdr(children);
		}
		return false;
	}

	/** Places the operand at the current width and widens the layout to hold it. */
	private void addPart(MathElement type) {
		// The first child is placed at y spare1 and at x equal to the current width. Postfix
		// placement appends it after earlier entries, while any other type conses it at the front.
		// The box then grows by its width and to its height.
		MathElement a = ConsList.car(getFirst());
		// A width of -1 counts as 0, so the operand can be placed first, at x = 0.
		if (width == -1) width = 0;
		if (type == TagKeys.tagPostfixe2D)
			subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode(width), spare1, a));
		else subscript = ConsList.cons(new ConsList(createFromCode(width), spare1, a),	subscript);
		width += a.getWidth();
		ascent = Math.max(ascent, a.getAscent());
		descent = Math.max(descent, a.getDescent());
	}

	/** Lays out an operator symbol with its operand and optional limits, such as an integral. */
	private void isChoiceReady() {
		MathElement originalType = getType(), type = MathAtom.getBaseNode(originalType);
		subscript = superscript = null;
		// maxWidth is the gap before the symbol and tagIndice the gap after it, 2 scaled units
		// each; tagFermante, 4 units, follows a prefix operand.
		int maxWidth = StyleUtil.scaleBy(getSizePercent(), 2), tagIndice = maxWidth,
				tagFermante = StyleUtil.scaleBy(getSizePercent(), 4);
		// tagSansGapAvant or tagIndiceExposant removes the gap before the symbol, and
		// tagSansGapApres removes the one after it.
		if (combineNodes(originalType, TagKeys.tagSansGapAvant) != null || originalType == TagKeys.tagIndiceExposant) maxWidth = 0;
		if (combineNodes(originalType, TagKeys.tagSansGapApres) != null) tagIndice = 0;
		int start = maxWidth, limitOffset = 0, lowerBack = 0, upperWidth = 0, lowerWidth = 0;
		String label;
		if (type == TagKeys.tagPostfixe2D) label = getDoubleText(this);
		else label = getFontNodeOver(this);
		// For a postfix operator the operand comes first, so it is placed at the start of the row
		// via addPart and the symbol's start moves past it.
		if (type == TagKeys.tagPostfixe2D) {
			addPart(type);
			start += width;
		}
		int i1, j0, startSize;
		// integral sign
		if (combineNodes(originalType, TagKeys.tagGroupe) == TagKeys.tagIntegrale) {
			// series, the tagN count kept at least 1, widens the symbol. The sign reaches 8 scaled
			// units beyond the operand on both sides. Its width is the 12-unit sign plus two
			// quarter margins, and each extra count adds signWidth - j1: with signWidth 12 and a
			// count of 3, 12 + 6 + 2 * 9 = 36.
			int series = Math.max(IntTerm.countOf(combineNodes(originalType, TagKeys.tagN)), 1);
			int i2 = StyleUtil.scaleBy(getSizePercent(), 8);
			MathElement item = MathAtom.firstChild(this);
			i1 = item.getAscent() + i2;
			j0 = item.getDescent() + i2;
			int signWidth = StyleUtil.scaleBy(getSizePercent(), 12);
			int j1 = signWidth / 4;
			startSize = signWidth + 2 * j1;
			if (series > 1) startSize += (series - 1) * (signWidth - j1);
			limitOffset = tagIndice;
			// Limits start tagIndice past the symbol. lowerBack pulls the lower limit back by four
			// times that, so it begins 3 * tagIndice before the symbol's end while the upper one
			// begins tagIndice after it.
			lowerBack = -4 * limitOffset;
		}
		else {
			// Other operators use their text's measured width and a fixed 12-unit ascent and
			// descent.
			startSize = TextFonts.measureWidth(label, getLabel());
			i1 = StyleUtil.scaleBy(getSizePercent(), 12);
			j0 = StyleUtil.scaleBy(getSizePercent(), 12);
		}
		// From here width spans any postfix operand, the gap before, the symbol and the gap after;
		// the limits are placed from this point.
		width = width + maxWidth + startSize + tagIndice;
		ascent = Math.max(ascent, i1);
		descent = Math.max(descent, j0);
		// The second child is the lower limit a1 and the third is the upper limit b1.
		MathElement a1 = ConsList.second(getFirst());
		boolean flag = !(MathAtom.isEmptyOrMissing(a1));
		MathElement b1 = ConsList.third(getFirst());
		boolean flag1 = !(MathAtom.isEmptyOrMissing(b1));
		if (flag || flag1) {
			int startSize_1 = 0;
			if (combineNodes(originalType, TagKeys.tagGroupe) == TagKeys.tagIntegrale)
				startSize_1 = StyleUtil.scaleBy(getSizePercent(), 8);
			int i3 = j0 + startSize_1;
			// i3 is the symbol's depth, plus 8 scaled units for an integral. lowerY, the larger of
			// j4 and i3 - size4, is where the limit's top sits below the baseline, and its
			// baseline is lowerY plus a1's ascent. The entry is appended when either limit exists,
			// but its width and depth count only when a1 is non-empty.
			int j4 = Math.min(i3 - (i1 + j0) / 4, StyleUtil.scaleBy(getSizePercent(), TextFonts.mathSize / 8)) + startSize_1;
			int size4 = a1.getAscent() + a1.getDescent();
			int lowerY = Math.max(j4, i3 - size4);
			subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode(width + limitOffset + lowerBack), createFromCode(lowerY + a1.getAscent()), a1));
			if (flag) {
				lowerWidth = limitOffset + lowerBack + a1.getWidth() + tagIndice;
				descent = Math.max(descent, lowerY + size4);
			}
			if (flag1) {
				int endSize_1 = 0;
				if (combineNodes(originalType, TagKeys.tagGroupe) == TagKeys.tagIntegrale) endSize_1 = StyleUtil.scaleBy(getSizePercent(), 4);
				// j3 sits just above the symbol's top, 4 scaled units higher for an integral.
				// upperY is the top of the upper limit: the higher of j3 and an offset capped at
				// mathSize/8 scaled units, lifted by the limit's full height.
				int j3 = -i1 - endSize_1;
				// upperY is negative. ascent grows to -upperY so the upper limit fits on that
				// side.
				int upperY = Math.min(j3, Math.min(j3 + (i1 + j0) / 4,
						-StyleUtil.scaleBy(getSizePercent(), TextFonts.mathSize / 8)) - (b1.getAscent() + b1.getDescent()));
				subscript = ConsList.appendNewItem(subscript,
						new ConsList(createFromCode(width + limitOffset), createFromCode(upperY + b1.getAscent()), b1));
				upperWidth = limitOffset + b1.getWidth() + tagIndice;
				ascent = Math.max(ascent, -upperY);
			}
		}
		// The symbol record holds its width and extents and is drawn at x start, y 0; superscript
		// holds only this record.
		ConsList p = new ConsList(startSize, i1, j0);
		superscript = new ConsList(new ConsList(createFromCode(start), createFromCode(0), originalType, p));
		// The wider of the two limits extends the box beyond the symbol.
		width = width + Math.max(lowerWidth, upperWidth);
		// Non-postfix operators get the leading gap again at the end; binary operators, and
		// integrals without limits, get one more.
		if (!(type == TagKeys.tagPostfixe2D)) width += maxWidth;
		if (MathAtom.isBinaryOperator(originalType) || (combineNodes(originalType, TagKeys.tagGroupe) == TagKeys.tagIntegrale &&
				!(flag || flag1))) width += maxWidth;
		// A prefix operator's operand follows the symbol via addPart, and then the tagFermante gap
		// closes the box.
		if (type == TagKeys.tagPrefixe2D) {
			addPart(type);
			width += tagFermante;
		}
	}

	/** Lays out an operator with its limits centred below and above it. */
	private void layoutOverUnder() {
		MathElement type = getType();
		subscript = superscript = null;
		// startSize is the side margin and topText the gap between the symbol and its limits. i2
		// and j2, the symbol's ascent and descent, are 1.2 and 1.1 times a 12-unit height.
		int startSize = StyleUtil.scaleBy(getSizePercent(), 8), topText = StyleUtil.scaleBy(getSizePercent(), 2);
		MathElement a1 = ConsList.second(getFirst());
		boolean flag = !(MathAtom.isEmptyOrMissing(a1));
		MathElement b1 = ConsList.third(getFirst());
		boolean flag1 = !(MathAtom.isEmptyOrMissing(b1));
		boolean flag2 = combineNodes(type, TagKeys.tagGroupe) == TagKeys.tagGrandOperateur;
		String label = getFontNodeOver(this);
		int i2 = 12 * StyleUtil.scaleBy(getSizePercent(), 12) / 10,
				j2 = 11 * StyleUtil.scaleBy(getSizePercent(), 12) / 10, size;
		// A non-empty symbol text is measured, and a tagGrandOperateur group scales its ascent and
		// width by 130%. With no text, the symbol is two thirds of its height wide.
		if (label.length() > 0) {
			size = TextFonts.measureWidth(label, getLabel());
			if (flag2) {
				i2 = i2 * 130 / 100; size = size * 130 / 100;
			}
		}
		else size = 2 * (i2 + j2) / 3;
		// Example: a symbol 20 wide with limits 30 and 10 wide and margin 8 gives width 8 + 30 + 8
		// = 46. The symbol then sits at x 13 and the lower limit at x 8.
		width = size;
		if (flag) width = Math.max(width, a1.getWidth());
		if (flag1) width = Math.max(width, b1.getWidth());
		width = startSize + width + startSize;
		ascent = i2 + topText;
		descent = j2 + topText;
		if (flag || flag1) {
			// The lower entry is appended whenever any limit exists. Its baseline lies j2 +
			// topText plus its ascent below the axis, and descent grows to cover it.
			subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode((width -
			        a1.getWidth()) / 2), createFromCode(j2 + a1.getAscent() + topText), a1));
			descent = j2 + a1.getAscent() + a1.getDescent() + topText;
		}
		if (flag1) {
			// The upper limit's baseline sits topText plus the limit's descent above the symbol's
			// top, and ascent grows to hold the limit's full height.
			subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode((width -
			        b1.getWidth()) / 2), createFromCode(-i2 - b1.getDescent() - topText), b1));
			ascent = i2 + b1.getAscent() + b1.getDescent() + topText;
		}
		ConsList q = new ConsList(size, i2, j2);
		superscript = new ConsList(new ConsList(createFromCode((width - size) / 2), spare1, type, q));
		// The operand follows the centred block via addPart, then one more margin closes the box.
		addPart(TagKeys.tagPrefixe2D);
		width += startSize;
	}

	/**
	 * Wraps a in a tagRouge colour node carrying a's label; wrapSecond and wrapThird do the same
	 * with tagVert and tagBleu.
	 */
	public static MathElement wrapFirst(MathElement a) {
		return MathAtom.buildColor(TagKeys.tagRouge, null,
				new ConsList(a), a.getLabel());
	}

	public static MathElement wrapSecond(MathElement a) {
		return MathAtom.buildColor(TagKeys.tagVert, null,
				new ConsList(a), a.getLabel());
	}

	public static MathElement wrapThird(MathElement a) {
		return MathAtom.buildColor(TagKeys.tagBleu, null,
				new ConsList(a), a.getLabel());
	}

	/**
	 * Puts a inside a parenthesis node with a's label, which isTextReady then lays out with
	 * brackets.
	 */
	public static MathElement wrapStack(MathElement a) {
		return MathAtom.buildNode(TagKeys.tagParenthese, null,
			new ConsList(a), a.getLabel());
	}

	public static MathElement wrapScaled(MathElement arg, MathElement a, 
			String name, int whichFormat) {
		// Image nodes are first wrapped in a tagImage node named name. The result becomes the only
		// child of a tagBoutonUnaire node whose property is a, with flags -1, 1 and whichFormat
		// applied.
		if (arg instanceof ImageNode)
			arg = MathAtom.buildNode(TagKeys.tagImage, null, new ConsList(arg), name);
		return StyleUtil.applyFlagsToNode(MathAtom.buildNode(TagKeys.tagBoutonUnaire,
			a, new ConsList(arg), name), -1, 1, whichFormat);
	}

	public static MathElement wrapText(String arg, MathElement a, 
			String name, int whichFormat) {
		// Same as wrapScaled, but the child is a text run built from arg with style name.
		return StyleUtil.applyFlagsToNode(MathAtom.buildNode(TagKeys.tagBoutonUnaire,
			a, new ConsList(MatrixLayout.textRun(arg, name)), name), -1, 1, whichFormat);
	}

	public static MathElement fromLabel(String label, String val) {
		MathElement a = MatrixLayout.textRun(label, "");
		// The link node's property list pairs the symbol chargerweb with Symbol.ofOrNull(val). Its
		// only child is a text run of label with an empty style.
		ConsList p = new ConsList(Symbol.of("chargerweb"),Symbol.ofOrNull(val));
		return MathAtom.buildNode(TagKeys.tagBoutonLien, p, new ConsList(a), "");
	}

	@Override
	public void isTextReady() {
		// The layout is chosen by type tests in nesting order: colour, tagTransparent and
		// tagEnveloppe nodes first, then unary signs, bars, vector marks, angles, brackets, roots
		// and buttons. Centred-limit operators go to layoutOverUnder and the rest to
		// isChoiceReady. i holds the operand's x and stays spare1 unless a branch sets it.
		MathElement type = getType();
		MathElement a = MathElement.combineNodes(type, TagKeys.tagGroupe);
		MathElement b = ConsList.car(getFirst());
		MathElement i = spare1;
		superscript = subscript = null;
		int startSize, endSize, size;
		if ((a != TagKeys.tagCouleur && type != TagKeys.tagTransparent) && type != TagKeys.tagEnveloppe) {
			if (type != TagKeys.tagMoins && type != TagKeys.tagPlusUnaire) {
				if (a != TagKeys.tagAbs && a != TagKeys.tagListeABords) {
					if (!(type == TagKeys.tagVecteur
							|| type == TagKeys.tagMesureAlg)) {
						if (type == TagKeys.tagAngle) {
							// Angle mark: startSize bounds the mark's height and startSize_1 is
							// the side margin. endSize lifts the mark above the operand, unless
							// the operand starts with a lowercase letter.
							startSize = StyleUtil.scaleBy(getSizePercent(), 8);
							int startSize_1 = StyleUtil.scaleBy(getSizePercent(), 4);
							endSize = StyleUtil.scaleBy(getSizePercent(), 2);
							if (startsLowercase(b)) endSize = 0;
							size = b.getWidth();
							// The mark's height is one sixth of the operand's width, kept between
							// startSize and twice that: startSize 8 and width 60 give max(8,
							// min(16, 10)) = 10.
							int topText = Math.max(startSize,
									Math.min(startSize * 2, size / 6));
							ascent = b.getAscent() + topText;
							descent = b.getDescent();
							ConsList q = new ConsList(size, topText, 0);
							superscript = ConsList.appendNewItem(superscript,
									new ConsList(createFromCode(startSize_1),
											createFromCode(-b.getAscent() - endSize),
											type, q));
							width = startSize_1 + size + startSize_1;
							i = createFromCode(startSize_1);
						}
						else {
							if (a == TagKeys.tagParenthese
									|| a == TagKeys.tagIntervalle || a == TagKeys.tagFloor) {
								// An atomic operand gets text-sized brackets and no padding.
								// Otherwise parentheses get 4 units of padding above and below,
								// and intervals and floors get 2 units with a wider 4-unit gap.
								boolean flag = isAtomicNode(b);
								int defaultWidth = StyleUtil.scaleBy(getSizePercent(), 2);
								startSize = 0;
								if (!flag) {
									if (a == TagKeys.tagParenthese
											&& containsWideChild(b)) {
										startSize = 4;
									} else if (a == TagKeys.tagIntervalle || a == TagKeys.tagFloor) {
										startSize = 2;
										defaultWidth = StyleUtil.scaleBy(getSizePercent(),	4);
									} else startSize = 4;

								}
								// endSize is the padding, and the bracket record's ascent and
								// descent include it.
								endSize = StyleUtil.scaleBy(getSizePercent(),	startSize);
								ascent = b.getAscent() + endSize;
								descent = b.getDescent() + endSize;
								if (flag) {
									if (a == TagKeys.tagIntervalle	|| a == TagKeys.tagFloor) {
										// Atomic operands use the measured width of a [ or (
										// character.
										size = TextFonts.measureWidth("[",	getLabel());
									} else size = TextFonts.measureWidth("(", getLabel());
								} else {
									if (a == TagKeys.tagIntervalle
											|| a == TagKeys.tagFloor) {
										startSize = 6;
									} else startSize = 12;
									// Stretched brackets are 6 or 12 scaled units wide, narrowed
									// to about a sixth of the height: with height 30 and size 12,
									// 72 > 30, so size becomes 32 / 6 = 5.
									size = StyleUtil.scaleBy(getSizePercent(),	startSize);
									if (6 * size > ascent + descent)
										size = (ascent + descent + 2) / 6;
								}
								ConsList p = new ConsList(size, ascent, descent);
								width = 0;
								// A closing-only node skips the opening bracket. Otherwise the
								// tagPrefixe2D bracket sits at the origin, followed by a gap, and
								// a second gap when needsSpaceBefore allows; the operand starts
								// there.
								if (type != TagKeys.tagFermante) {
									superscript = ConsList.appendNewItem(
											superscript,
											new ConsList(
													spare1, spare1,
													MathElement
															.combineNodes(
																	getType(),
																	TagKeys.tagPrefixe2D),
													p));
									width = size + defaultWidth;
									if (needsSpaceBefore(type, b))
										width += defaultWidth;
									i = createFromCode(width);
								}
								width = width + b.getWidth() + defaultWidth;
								// An opening-only node stops after the operand's trailing gap.
								// Otherwise an optional extra gap, the tagPostfixe2D bracket and a
								// final gap follow.
								if (type != TagKeys.tagOuvrante) {
									if (needsSpaceAfter(type, b))
										width += defaultWidth;
									superscript = ConsList
											.appendNewItem(
													superscript,
													new ConsList(
															createFromCode(width),
															spare1,
															MathElement
																	.combineNodes(
																			getType(),
																			TagKeys.tagPostfixe2D),
															p));
									width = width + size + defaultWidth;
								}
							} else {
								if (type == TagKeys.tagRacine) {
									// Root: 4 units of padding go over the operand, and
									// TextFonts.scaleSize sets the sign's width from the full
									// height. width covers the sign, the operand and four gaps.
									int j1 = 0, half, defaultWidth = StyleUtil
											.scaleBy(getSizePercent(), 4);
									endSize = defaultWidth;
									ascent = b.getAscent() + endSize;
									descent = b.getDescent();
									half = ascent + descent;
									j1 = half / 2;
									size = TextFonts.scaleSize(ascent + descent);
									defaultWidth = StyleUtil.scaleBy(
											getSizePercent(), 4);
									width = defaultWidth + size + defaultWidth
											+ b.getWidth() + defaultWidth
											+ defaultWidth;
									// An index wider than three quarters of the sign shifts
									// everything right by the excess b0. An index taller than j1
									// grows ascent by the excess.
									int a0 = 3 * size / 4, b0;
									// The third child is the optional index; when it is null,
									// every shift stays zero. Example: a sign 20 wide gives a0 =
									// 15, so an index 18 wide gives b0 = 3.
									MathElement q = ConsList
											.third(getFirst());
									int indexEnd, indexSize, endSize_1;
									b0 = startSize = indexEnd = indexSize = endSize_1 = 0;
									if (q != null) {
										startSize = q.getWidth();
										indexEnd = q.getAscent();
										indexSize = q.getDescent();
										b0 = Math.max(0, startSize - a0);
										endSize_1 = Math.max(0, indexEnd + indexSize - j1);
									}
									ConsList p = new ConsList(
											size,
											ascent,
											descent);
									// The radical is drawn at b0 + defaultWidth - 1. The overbar
									// (tagTopRacine) starts right after the sign, spans the
									// operand plus two gaps, and sits endSize / 2 below the top.
									superscript = ConsList
											.appendNewItem(
													superscript,
													new ConsList(
															createFromCode(b0
																	+ defaultWidth
																	- 1),
															spare1,
															TagKeys.tagRacine,
															p));
									p = new ConsList(b.getWidth() + 2
											* defaultWidth, endSize / 2,
											endSize / 2);
									superscript = ConsList
											.appendNewItem(
													superscript,
													new ConsList(
															createFromCode(b0
																	+ defaultWidth
																	+ size),
															createFromCode(-ascent
																	+ endSize
																	/ 2),
															TagKeys.tagTopRacine,
															p));
									// The shifts computed above are applied only now, after the
									// glyph records are built.
									width += b0;
									ascent += endSize_1;
									if (q != null) {
										int j = 0;
										// An index narrower than a0 is centred in that space, and
										// a wider one starts at 0. fromRight sets its baseline
										// from the updated ascent and j1.
										if (b0 == 0) j = (a0 - startSize) / 2;
										int fromRight = endSize_1 / 2
														- ascent
														+ j1 / 2
														- (indexEnd + indexSize) / 2
														+ indexEnd;
										subscript = new ConsList(
												new ConsList(
														createFromCode(j),
														createFromCode(fromRight),
														q, TagKeys.tagHaut,
														TagKeys.tagGauche));
										// The second child gets an entry at the same x, tagged
										// tagBas and tagGauche, consed ahead of the index entry.
										q = ConsList
												.second(getFirst());
										subscript = ConsList
												.cons(new ConsList(
														createFromCode(j),
														spare1, q,
														TagKeys.tagBas,
														TagKeys.tagGauche),
														subscript);
									}
									// The operand starts after the shift, the sign and one gap on
									// each side of it.
									i = createFromCode(defaultWidth
											+ b0 + size + defaultWidth);
								} else {
									// Frame for unification variables, buttons and links, with
									// 4-unit gaps. A tagBoutonUnaire whose nthElement(getBody(),
									// 3) is not spare1 also gets padding tagFermante on every
									// side.
									if (type == TagKeys.tagVarUnification || type == TagKeys.tagBoutonUnaire || type == TagKeys.tagBoutonLien) {
										int defaultWidth = StyleUtil.scaleBy(getSizePercent(), 4);
										int tagFermante = 0;
										if (type == TagKeys.tagBoutonUnaire) {
											MathElement s = ConsList.nthElement(getBody(), 3);
											if (s != spare1) tagFermante = defaultWidth;
										}
										ascent = b.getAscent() + tagFermante;
										descent = b.getDescent() + tagFermante;
										width = 2 * defaultWidth + b.getWidth() + 2 * tagFermante;
										// The frame record covers the box before the outer gaps
										// and is drawn at x defaultWidth, with the operand inside
										// it.
										ConsList p = new ConsList(width, ascent, descent);
										width += 2 * defaultWidth;
										superscript = ConsList.appendNewItem(superscript,
														new ConsList(createFromCode(defaultWidth),	spare1,	type, p));
										i = createFromCode(2 * defaultWidth + tagFermante);

									} 
									else if (combineNodes(type, TagKeys.tagIndiceExposantCentre) != null) {
										layoutOverUnder();
										return;
									} 
									else {
										isChoiceReady();
										return;
									}

								}
							}
						}
					} else {
						// Vector or tagMesureAlg mark: placed like the angle mark, but with a
						// fixed height startSize split into equal record extents. It is raised by
						// endSize unless the operand starts lowercase.
						startSize = StyleUtil.scaleBy(getSizePercent(), 8);
						int startSize_1 = StyleUtil.scaleBy(getSizePercent(), 4);
						endSize = StyleUtil.scaleBy(getSizePercent(), 4);
						if (startsLowercase(b)) endSize = 0;
						ascent = b.getAscent() + startSize;
						descent = b.getDescent();
						size = b.getWidth();
						int p = startSize / 2;
						ConsList q = new ConsList(size, p, p);
						superscript = ConsList.appendNewItem(superscript,
								new ConsList(
										createFromCode(startSize_1),
										createFromCode(-endSize - b.getAscent() - p),
										type, q));
						width = startSize_1 + size + startSize_1;
						i = createFromCode(startSize_1);
					}
				} else {
					// Bars or braces get 4 units of padding only when the operand's nestingDepth
					// is positive. tagEnsemble draws braces and tagNuple angle brackets, min(12,
					// height / 3) wide. Other types draw their own tag on both sides at 3 scaled
					// units, tripled for tagNorme.
					startSize = 0;
					int startSize_1 = nestingDepth(b);
					if (startSize_1 > 0)
						startSize = StyleUtil.scaleBy(getSizePercent(), 4);
					int defaultWidth = StyleUtil.scaleBy(getSizePercent(), 4);
					ascent = b.getAscent() + startSize;
					descent = b.getDescent() + startSize;
					size = Math.min(12, (ascent + descent) / 3);
				  
					MathElement i2 = type, j2 = type;
					if (getType() == TagKeys.tagEnsemble) {
						i2 = TagKeys.tagAccoladeOuvrante;
						j2 = TagKeys.tagAccoladeFermante;
					} else if (getType() == TagKeys.tagNuple) {
						i2 = TagKeys.tagAngleOuvrant;
						j2 = TagKeys.tagAngleFermant;
					} else {
						size = StyleUtil.scaleBy(getSizePercent(), 3);
						if (type == TagKeys.tagNorme) size *= 3;
					}
					ConsList p = new ConsList(size, ascent, descent);
					superscript = ConsList.appendNewItem(superscript,
							new ConsList(createFromCode(defaultWidth),
									spare1, i2, p));
					width = defaultWidth + size + defaultWidth;
					// For tagNorme the operand starts two thirds into the tripled symbol rather
					// than after it: at 9 units wide, it begins at 6 plus the gaps.
					i = createFromCode(type == TagKeys.tagNorme ? defaultWidth
							+ 2 * size / 3 + defaultWidth : width);
					width = width + b.getWidth() + defaultWidth;
					superscript = ConsList.appendNewItem(superscript,
							new ConsList(createFromCode(width),
									spare1,	j2, p));
					width = width + size + defaultWidth;
				}
			} else {
				// Unary minus or plus: the sign is 11 or 13 scaled units wide, after half a gap
				// and before a full gap. Its record has fixed 6-unit extents, and the box keeps
				// the operand's height.
				int defaultWidth = StyleUtil.scaleBy(getSizePercent(), 4);
				endSize = defaultWidth / 2;
				if (type == TagKeys.tagMoins)
					size = StyleUtil.scaleBy(getSizePercent(), 11);
				else size = StyleUtil.scaleBy(getSizePercent(), 13);
				width = endSize + size + defaultWidth + b.getWidth();
				ascent = b.getAscent();
				descent = b.getDescent();
				int startSize_1 = StyleUtil.scaleBy(getSizePercent(), 6);
				int endSize_1 = StyleUtil.scaleBy(getSizePercent(), 6);
				ConsList p = new ConsList(size, startSize_1, endSize_1);
				superscript = new ConsList(new ConsList(createFromCode(endSize),
						spare1, type, p));
				i = createFromCode(endSize + size + defaultWidth);

			}
		} else {
			// Colour, transparent and envelope nodes take the operand's box unchanged and record
			// one entry spanning it.
			ascent = b.getAscent();
			descent = b.getDescent();
			width = b.getWidth();
			ConsList p = new ConsList(width, ascent, descent);
			superscript = new ConsList(new ConsList(spare1, spare1, type, p));

		}

		// Every branch that reaches here places the operand b first in subscript, at x i and y
		// spare1.
		subscript = ConsList.cons(new ConsList(i, spare1, b), subscript);
	}
}
