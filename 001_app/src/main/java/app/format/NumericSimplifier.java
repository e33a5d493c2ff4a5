/*
 * Folds numeric subexpressions of a formula tree into DecimalMath numbers and rebuilds any node it
 * cannot reduce, with its children simplified. evaluate dispatches on the operator t. Digit lists
 * go to digitsToNumber, one-operand operators to applyRule, two-operand ones to applyBinaryRule,
 * and sums or products of other arities to applyFold. simplifyRoot joins an integer digit list and
 * a fraction digit list into one decimal. The integer i, passed down as n, gates some operations:
 * reciprocal and division need at least 7, and square root needs at least 8.
 */
package app.format;

public class NumericSimplifier {
	public static MathElement evaluate(final int i, final MathElement t, final MathElement e, final MathElement f, final MathElement g, final MathElement nodeType,
			final MathElement nodeData) {
		if (e == null) {
			return TagKeys.tagErr;
		}
		if (t == TagKeys.tagMText) {
			return TagKeys.tagErr;
		}
		if (t == TagKeys.tagNat) {
			return digitsToNumber(e);
		}
		final MathElement first = ConsList.car(e);
		final MathElement second = ConsList.second(e);
		final int n = MathAtom.getOperatorArity(t);
		if (n == 1) {
			return applyRule(i, t, first, f, g, nodeType, nodeData);
		}
		if (n == 2) {
			return applyBinaryRule(i, t, first, second, nodeType, nodeData);
		}
		// Arity is tested first, so a sum or product reaches applyFold only when its arity is
		// neither 1 nor 2; arity 0 or below ends as tagErr.
		if (t == TagKeys.tagPlus || t == TagKeys.tagMultiplier) {
			return applyFold(i, t, e);
		}
		if (n > 2) {
			return MathAtom.buildNode(nodeType, nodeData, RegexSimplifier.simplifyAll(e), "");
		}
		return TagKeys.tagErr;
	}

	/**
	 * Digits are read in list order. Zeros after the last non-zero digit only
	 * raise the exponent: 1,2,0,0 gives mantissa 12 and exponent 2. A list with no
	 * non-zero digit yields zero.
	 */
	public static MathElement digitsToNumber(final MathElement digits) {
		MathElement digitList = resolveLeaves(digits);
		final int lastNonZero = lastNonZeroIndex(digitList);
		if (lastNonZero == -1) {
			return DecimalMath.zero();
		}
		long mantissa = 0L;
		long exponent = 0L;
		int index = -1;
		while (digitList != null) {
			// les zéros après le dernier chiffre non nul deviennent l'exposant
			if (++index > lastNonZero) {
				++exponent;
			} else {
				// Subtracting 48, the code of '0', turns the digit character into its value.
				// Checking after every digit keeps the long far from overflow and the int cast in
				// range. Example: 1,0,5,0 has last non-zero index 2, giving mantissa 105 and
				// exponent 1; the inner zero stays in the mantissa.
				mantissa = mantissa * 10L + Symbol.symbolName(ConsList.car(digitList)).charAt(0) - 48L;
				if (mantissa > IntTerm.MAX_OVERFLOW) {
					return TagKeys.tagErr;
				}
			}
			digitList = ConsList.cdr(digitList);
		}
		return DecimalMath.fromParts((int) mantissa, (int) exponent, 1);
	}

	/**
	 * Returns a copy, with NumberFormula items replaced by their first child.
	 */
	private static MathElement resolveLeaves(final MathElement mathElement) {
		// setCar edits the list returned by ConsList.copy, not the one passed in.
		final MathElement copy = ConsList.copy(mathElement);
		for (MathElement cell = copy; cell != null; cell = ConsList.cdr(cell)) {
			final MathElement car = ConsList.car(cell);
			if (car instanceof NumberFormula) {
				ConsList.setCar(cell, MathAtom.firstChild(car));
			}
		}
		return copy;
	}

	private static int lastNonZeroIndex(final MathElement mathElement) {
		int result = -1;
		int index = -1;
		for (MathElement cell = mathElement; cell != null; cell = ConsList.cdr(cell)) {
			++index;
			if (Symbol.symbolName(ConsList.car(cell)).charAt(0) != '0') {
				result = index;
			}
		}
		return result;
	}

	private static int firstNonZeroIndex(MathElement cdr) {
		int n = -1;
		while (cdr != null) {
			++n;
			if (Symbol.symbolName(ConsList.car(cdr)).charAt(0) != '0') {
				return n;
			}
			cdr = ConsList.cdr(cdr);
		}
		return -1;
	}

	public static MathElement simplifyRoot(final MathElement node) {
		MathElement integerPart;
		MathElement fractionPart;
		// A ConsList holds the parts as its second and third items, and any other node holds them
		// as its first two children. A part that is not a tagNat literal leaves the node
		// unchanged.
		if (node instanceof ConsList) {
			integerPart = ConsList.second(node);
			fractionPart = ConsList.third(node);
		} else {
			integerPart = MathAtom.firstChild(node);
			fractionPart = MathAtom.childAt(node, 1);
		}
		if (!isNumeric(integerPart) || !isNumeric(fractionPart)) {
			return node;
		}
		// In list form, the first item is the tagNat head that isNumeric checked, so the digits
		// start at cdr.
		MathElement numberToDigitChain;
		if (integerPart instanceof NumberFormula) {
			numberToDigitChain = digitsToNumber(integerPart.getFirst());
		} else {
			numberToDigitChain = digitsToNumber(ConsList.cdr(integerPart));
		}
		if (numberToDigitChain == TagKeys.tagErr) {
			return TagKeys.tagErr;
		}
		MathElement fractionDigits;
		if (fractionPart instanceof NumberFormula) {
			fractionDigits = resolveLeaves(fractionPart.getFirst());
		} else {
			fractionDigits = resolveLeaves(ConsList.cdr(fractionPart));
		}
		final int firstNonZeroIndex = firstNonZeroIndex(fractionDigits);
		final int lastNonZeroIndex = lastNonZeroIndex(fractionDigits);
		if (firstNonZeroIndex == -1) {
			return numberToDigitChain;
		}
		// Rescaling to exponent 0 puts the whole integer into the mantissa so fraction digits can
		// be appended. Example: integer 3 with fraction 0,5,0 reads up to index 1, giving mantissa
		// 305 and exponent -2, that is 3.05.
		final MathElement scaled = DecimalMath.setExponent(numberToDigitChain, 0);
		if (scaled == TagKeys.tagErr) {
			return TagKeys.tagErr;
		}
		int index = -1;
		int exponent = 0;
		long mantissa = ConsList.secondInt(scaled);
		while (fractionDigits != null && index < lastNonZeroIndex) {
			++index;
			mantissa = mantissa * 10L + Symbol.symbolName(ConsList.car(fractionDigits)).charAt(0) - 48L;
			--exponent;
			if (mantissa > IntTerm.MAX_OVERFLOW) {
				return TagKeys.tagErr;
			}
			fractionDigits = ConsList.cdr(fractionDigits);
		}
		return DecimalMath.fromParts((int) mantissa, exponent, 1);
	}

	private static boolean isNumeric(final MathElement mathElement) {
		if ((mathElement instanceof NumberFormula && mathElement.getType() == TagKeys.tagNat)
				|| (mathElement instanceof ConsList && ConsList.car(mathElement) == TagKeys.tagNat)) {
			return true;
		}
		return false;
	}

	private static MathElement applyRule(final int n, final MathElement operator, final MathElement operand, final MathElement f,
			final MathElement g, final MathElement nodeType, final MathElement nodeData) {
		MathElement result = TagKeys.tagErr;
		// Numeric shortcuts need empty f and g: parentheses, unary plus and a colour group keep
		// the number as it is, while minus negates it only when isSimpleAt allows.
		if (DecimalMath.isNumber(operand) && MathAtom.isEmptyOrMissing(f) && MathAtom.isEmptyOrMissing(g)) {
			if (operator == TagKeys.tagParenthese || operator == TagKeys.tagPlusUnaire
					|| MathElement.combineNodes(operator, TagKeys.tagGroupe) == TagKeys.tagCouleur) {
				result = operand;
			} else if (operator == TagKeys.tagMoins && RegexSimplifier.isSimpleAt(operand, n)) {
				result = DecimalMath.negate(operand);
			} else if (operator == TagKeys.tagInverse && n >= 7 && DecimalMath.isNumber(operand)) {
				result = DecimalMath.reciprocal(operand);
			} else if (operator == TagKeys.tagRacine && n >= 8 && DecimalMath.isNumber(operand)) {
				result = DecimalMath.sqrt(operand);
			}
		} else if (operator == TagKeys.tagMoins && operand instanceof NumberFormula && operand.getType() == TagKeys.tagMoins) {
			result = MathAtom.firstChild(operand);
		}
		if (result == TagKeys.tagErr) {
			final MathElement simplified = RegexSimplifier.simplify(operand);
			final ConsList list = new ConsList(simplified);
			NumberNode.normalizeArgs(list, f, g);
			return MathAtom.buildNode(nodeType, nodeData, list, "");
		}
		return result;
	}

	private static MathElement applyBinaryRule(final int n, final MathElement operator, final MathElement left, final MathElement right,
			final MathElement nodeType, final MathElement nodeData) {
		MathElement result = TagKeys.tagErr;
		if (DecimalMath.isNumber(left) && DecimalMath.isNumber(right)) {
			if (operator == TagKeys.tagDiviser && n >= 7) {
				result = DecimalMath.divide(left, right);
			} else if (operator == TagKeys.tagPuissance && RegexSimplifier.isSimpleAt(left, n)
					&& DecimalMath.isIntegerValue(right)
					&& (n >= 7 || n == 6 && DecimalMath.isTen(left) || DecimalMath.isNonNegative(right))) {
				// Runs only for an integer exponent and a base that isSimpleAt accepts, and then
				// at n of 7 or more, at n of 6 with a ten base, or at any n for a non-negative
				// exponent.
				result = DecimalMath.power(left, right);
			}
		} else if (operator == TagKeys.tagDiviser && n >= 7 && DecimalMath.isNumber(right) && !DecimalMath.isZero(right)) {
			// a / b devient (1/b) * a
			final MathElement inverse = RegexSimplifier.simplify(DecimalMath.reciprocal(right));
			// Only for a non-number left side; a numeric zero divisor falls through to the rebuilt
			// node.
			return Evaluator.roundTo(MathAtom.buildNode(TagKeys.tagMultiplier, null, new ConsList(inverse, left), ""), n);
		}
		if (result == TagKeys.tagErr) {
			final MathElement simplifiedLeft = RegexSimplifier.simplify(left);
			return MathAtom.buildNode(nodeType, nodeData, new ConsList(simplifiedLeft, RegexSimplifier.simplify(right)), "");
		}
		return result;
	}

	/**
	 * rest is built backwards and reversed at the end. The first simple number sets the
	 * accumulator and leaves spare1, the code-0 term, as a marker of its place; later numbers are
	 * folded in, and every other term is kept.
	 */
	private static MathElement applyFold(final int n, final MathElement operator, final MathElement terms) {
		try {
			MathElement rest = null;
			boolean first = true;
			MathElement accumulated;
			if (operator == TagKeys.tagPlus) {
				accumulated = DecimalMath.zero();
			} else {
				accumulated = DecimalMath.one();
			}
			for (MathElement cell = terms; cell != null; cell = ConsList.cdr(cell)) {
				final MathElement car = ConsList.car(cell);
				if (DecimalMath.isNumber(car) && RegexSimplifier.isSimpleAt(car, n)) {
					if (first) {
						accumulated = car;
						// marque la place du résultat numérique dans la liste
						rest = ConsList.cons(IntTerm.spare1, rest);
						first = false;
					} else if (operator == TagKeys.tagPlus) {
						accumulated = DecimalMath.add(accumulated, car);
					} else if (operator == TagKeys.tagMultiplier) {
						accumulated = DecimalMath.multiply(accumulated, car);
					} else {
						rest = ConsList.cons(car, rest);
					}
				} else {
					rest = ConsList.cons(car, rest);
				}
			}
			// rest is null only for an empty term list; a product whose numbers multiply to zero
			// collapses to zero.
			if (rest == null || (DecimalMath.isZero(accumulated) && operator == TagKeys.tagMultiplier)) {
				return DecimalMath.zero();
			}
			if (!first) {
				final int placeholderIndex = ConsList.indexOfElement(IntTerm.spare1, rest);
				if (placeholderIndex == -1) {
					return TagKeys.tagErr;
				}
				// A neutral total is dropped. A sum's total takes the marker's place, while a
				// product's total goes to the end of the backwards list, so it leads once
				// reversed. Example: the product 2, x, 3 gives (x, 6), reversed to (6, x); as a
				// sum it gives (5, x).
				if ((DecimalMath.isZero(accumulated) && operator == TagKeys.tagPlus) || (DecimalMath.isOne(accumulated) && operator == TagKeys.tagMultiplier)) {
					rest = ConsList.removeAt(rest, placeholderIndex);
				} else if (operator == TagKeys.tagPlus) {
					rest = ConsList.setAt(rest, placeholderIndex, accumulated);
				} else {
					rest = ConsList.appendNewItem(ConsList.removeAt(rest, placeholderIndex), accumulated);
				}
			}
			// An emptied list gives the neutral number, and a single survivor is returned without
			// an operator node.
			final MathElement ordered = ConsList.reverseInPlace(rest);
			if (ordered == null && operator == TagKeys.tagPlus) {
				return DecimalMath.zero();
			}
			if (ordered == null && operator == TagKeys.tagMultiplier) {
				return DecimalMath.one();
			}
			if (ConsList.length(ordered) == 1) {
				return ConsList.car(ordered);
			}
			return NumberNode.buildOperation(operator, ordered);
		} catch (Exception ex) {
			return TagKeys.tagErr;
		}
	}
}
