package app.format;

import app2.Settings;

/**
 * Symbolic simplifier for expression terms. Handles constant folding,
 * like-term merging, fraction combining, and minus propagation.
 *
 * <p>A simplified term is a list (coefficient, base, exponent) with an
 * optional fourth sign marker.</p>
 */
public class TermSimplifier {


	/**
	 * Top-level simplification of a {@link MathElement} expression node
	 * using the current settings.
	 *
	 * @param expr the expression node to simplify
	 * @param undoVisible passed through as the last flag of
	 *        {@link #simplifyWith(MathElement, boolean, int, boolean)}
	 * @return the simplified term, or {@code null} if it cannot be simplified
	 */
	public static MathElement simplify(MathElement expr, boolean undoVisible) {
		// Settings.enableUndo is passed as flag1 and Settings.decimals as the rounding precision;
		// both are read at call time.
		return simplifyWith(expr, Settings.enableUndo, Settings.decimals, undoVisible);
	}

	/**
	 * Returns {@code null} if the expression contains spaces. Otherwise
	 * {@link #simplifyRecursive(MathElement, boolean, int, boolean)} is
	 * applied; if the resulting coefficient is the zero constant, a plain
	 * term built from the expression is returned instead.
	 */
	public static MathElement simplifyWith(
		MathElement expr, boolean flag1, int decimals, boolean flag2
	) {
		// Any space node rejects the whole expression; callers treat null as not simplifiable and
		// fall back, as simplifyTop and simplifyChildren do.
		if (MathAtom.countSpaces(expr, 2) > 0) return null;
		MathElement simplified =
			simplifyRecursive(expr, flag1, decimals, flag2);
		if (simplified == null) return null;
		MathElement first = ConsList.car(simplified);
		// A zero coefficient makes the term carry the plain text of the expression instead of its
		// simplified parts.
		if (MatrixLayout.isZeroConstant(first))
			return new ConsList(
				MatrixLayout.plainTextOf(expr),
				MathAtom.emptyNode(),
				MatrixLayout.plainTextOf(expr)
			);
		return simplified;
	}

	/**
	 * Recursive core of the symbolic simplifier.
	 *
	 * <p>Inspects the tag (operator) of the given node and dispatches to
	 * the appropriate simplification branch:</p>
	 *
	 * <ul>
	 *   <li>Compound nodes — the rounded node becomes the coefficient.</li>
	 *   <li>Exponent nodes with non-trivial exponent — builds a new
	 *       exponent term.</li>
	 *   <li>Division — merges simplified numerator and denominator via
	 *       {@link #mergeSums(MathElement, MathElement, boolean, int, boolean)}.</li>
	 *   <li>Multiplication — collects constant factors and like-base
	 *       powers, producing a flat product list.</li>
	 *   <li>Minus — simplifies the operand and normalizes its coefficient.</li>
	 *   <li>Default — the node itself becomes the base.</li>
	 * </ul>
	 *
	 * @param expr the expression node to simplify
	 * @param strictAllowed whether strict mode is permitted
	 * @param decimals rounding precision for constants
	 * @param allowFraction whether fractions are allowed
	 * @return the simplified expression term
	 */
	private static MathElement simplifyRecursive(
		MathElement expr, boolean strictAllowed,
		int decimals, boolean allowFraction
	) {
		// Groups are unwrapped first so a parenthesised node dispatches on its inner operator tag.
		MathElement simpleExpr = MathAtom.unwrapGroup(expr);
		if (MathAtom.isAllCompound(simpleExpr))
			return new ConsList(Evaluator.roundTo(simpleExpr, decimals), MathAtom.emptyNode(), MatrixLayout.plainTextOf(simpleExpr));
		MathElement simpleArg1 =
			MathAtom.unwrapGroup(MathAtom.firstChild(simpleExpr));
		MathElement simpleArg2 =
			MathAtom.unwrapGroup(MathAtom.firstArgument(simpleExpr));
		// Only a power with a composite exponent is split into base and exponent; a power with a
		// simple exponent falls through to the last branch and becomes a base as a whole.
		if (simpleExpr.getType() == TagKeys.tagPuissance && MathAtom.isCompositeTerm(simpleArg2)) {
			MathElement result = new ConsList(MatrixLayout.italicTextOf(simpleExpr), simpleArg1, simpleArg2);
			// A negated exponent is flagged with tagMoins as the fourth element, which
			// combineTerms and reduceOrder check.
			if (simpleArg2.getType() == TagKeys.tagMoins) result = ConsList.appendNewItem(result, TagKeys.tagMoins);
			return result;
		} else if (simpleExpr.getType() == TagKeys.tagDiviser) {
			// Both sides are simplified with strictAllowed false, whatever the caller passed.
			MathElement simpleLeft = simplifyRecursive(simpleArg1, false, decimals, allowFraction);
			MathElement simpleRight = simplifyRecursive(simpleArg2, false, decimals, allowFraction);
			return mergeSums(simpleLeft, simpleRight, strictAllowed, decimals, allowFraction);
		} else if (simpleExpr.getType() == TagKeys.tagMultiplier) {
			MathElement operandList = MathAtom.copyWithChildren(TagKeys.tagMultiplier, simpleExpr.getFirst());
			MathElement constantFactors = null, combinedPower = null;
			MathElement commonBase = null, commonExp = null;
			boolean isNegative = false;
			// Each factor is simplified on its own; its coefficient, base and exponent are
			// gathered into separate lists.
			for (; operandList != null; operandList = ConsList.cdr(operandList)) {
				MathElement simplifiedFactor = simplifyRecursive(MathAtom.unwrapGroup(ConsList.car(operandList)), strictAllowed, decimals, allowFraction);
				MathElement simpleCoeff = ConsList.car(simplifiedFactor);
				// Coefficients equal to one add nothing; when every factor is skipped,
				// constantFactors stays null and the coefficient falls back to the italic text of
				// the node.
				if (!MatrixLayout.isOneConstant(simpleCoeff))
					constantFactors = ConsList.appendNewItem(constantFactors, simpleCoeff);
				MathElement factorBase = ConsList.second(simplifiedFactor);
				MathElement factorExp = ConsList.third(simplifiedFactor);
				if (!MathAtom.isEmptyOrMissing(factorBase)) {
					MathElement combinedExp = MatrixLayout.product(factorBase, factorExp);
					// A factor whose base-exponent product is the constant one contributes no
					// power.
					if (!MatrixLayout.isOneConstant(combinedExp)) {
						combinedPower = ConsList.appendNewItem(combinedPower, combinedExp);
						// These keep the latest power only; they are read solely when exactly one
						// power was collected, so they then belong to that factor.
						commonBase = factorBase;
						commonExp = factorExp;
					}
				}
				MathElement thirdCoeff = ConsList.nthElement(simplifiedFactor, 3);
				isNegative = isNegative || thirdCoeff != null;
			}
			// No constant factors gives the italic text of the node, one gives that factor itself,
			// and several are wrapped in a new product node.
			MathElement naturalNums = constantFactors == null ? MatrixLayout.italicTextOf(simpleExpr)
			: (ConsList.length(constantFactors) == 1 ? ConsList.car(constantFactors)	: MathAtom.buildNode(TagKeys.tagMultiplier, null, constantFactors, StyleUtil.removeItalic(simpleExpr)));
			MathElement handle = Evaluator.roundTo(naturalNums, decimals);
			MathElement factoredForm;
			// A zero coefficient or no remaining power reduces the term to a constant with no
			// base.
			if (MatrixLayout.isZeroConstant(handle) || combinedPower == null)
				factoredForm = new ConsList(handle, MathAtom.emptyNode(), MatrixLayout.plainTextOf(simpleExpr));
			else if (ConsList.length(combinedPower) == 1)
				factoredForm = new ConsList(handle, commonBase, commonExp);
			else {
				// Several powers stay together as a product node used as the base, with the italic
				// text of the node as exponent.
				factoredForm = MathAtom.buildNode(TagKeys.tagMultiplier, null, combinedPower, StyleUtil.removeItalic(simpleExpr));
				factoredForm = new ConsList(handle, factoredForm, MatrixLayout.italicTextOf(simpleExpr));
			}
			if (isNegative) factoredForm = ConsList.appendNewItem(factoredForm, TagKeys.tagMoins);
			return factoredForm;
		} else if (simpleExpr.getType() == TagKeys.tagMoins) {
			MathElement simplifiedNested = simplifyRecursive(MathAtom.firstChild(simpleExpr), strictAllowed, decimals, allowFraction);
			// Only the coefficient is normalized; the base, exponent and any sign marker of the
			// operand are kept.
			MathElement invertedNums = DelimiterLayout.normalize(ConsList.car(simplifiedNested));
			return ConsList.cons(invertedNums, ConsList.cdr(simplifiedNested));
		} else return new ConsList(MatrixLayout.italicTextOf(simpleExpr), simpleExpr, MatrixLayout.italicTextOf(simpleExpr));
	}

	/**
	 * Fully reduces a simplified expression term by collapsing the
	 * coefficient, base and exponent into a single expression.
	 *
	 * <p>If the base is empty or the exponent is zero, the coefficient
	 * alone is returned. Otherwise the coefficient is combined with
	 * {@code base^exponent}; a negative exponent without sign marker
	 * subtracts instead of adding, and a negated coefficient wraps the
	 * result as a group.</p>
	 *
	 * @param expr the expression term to fully simplify
	 * @return the fully reduced expression term
	 */
	public static MathElement simplifyFully(MathElement expr)   {
		return reduceOrder(expr, Settings.enableUndo);
	}

	public static MathElement reduceOrder(MathElement expr, boolean flag) {
		MathElement exprA = ConsList.car(expr);
		MathElement exprB = ConsList.second(expr);
		MathElement exprC = ConsList.third(expr);
		MathElement exprD = ConsList.nthElement(expr, 3);
		// An empty base or a zero exponent leaves only the coefficient, so (3, x, 0) returns 3.
		if (MathAtom.isEmptyOrMissing(exprB) || MatrixLayout.isZeroConstant(exprC))
			return exprA;
		boolean isPositive = true;
		boolean invertFactor = false;
		// A negated coefficient is unwrapped here and the whole result is regrouped at the end.
		if (exprA.getType() == TagKeys.tagMoins) {
			isPositive = false;
			exprA = MathAtom.firstChild(exprA);
		}
		// A tagMoins exponent is stripped and the power subtracted only when there is no fourth
		// sign marker; with a marker the exponent keeps its minus.
		if (exprC.getType() == TagKeys.tagMoins && exprD == null) {
			invertFactor = true;
			exprC = MathAtom.firstChild(exprC);
		}
		MathElement adjustment;
		// An exponent of one uses the bare base rather than base^1, so (c, x, 1) gives multiplyFractions(c,
		// x).
		if (MatrixLayout.isOneConstant(exprC))
			adjustment = exprB;
		else
			adjustment = MathAtom.buildNode(TagKeys.tagPuissance, null, new ConsList(exprB, exprC), StyleUtil.removeItalic(exprA));
		MathElement compound;
		if (invertFactor)
			compound = MatrixLayout.divideFractions(exprA, adjustment);
		else compound = MatrixLayout.multiplyFractions(exprA, adjustment);
		if (!isPositive) compound = DelimiterLayout.wrapInMinus(compound);
		return compound;
	}

	/**
	 * Determines whether two simplified operand terms can be combined
	 * for like-term merging or power multiplication.
	 *
	 * <p>Always returns {@code true} when undo is enabled. Otherwise,
	 * checks that both exponents have the same type and that both
	 * operands carry the same sign marker, which must be absent or
	 * {@code tagMoins}.</p>
	 *
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @return {@code true} if the two operands can be combined
	 */
	private static boolean combineTerms(MathElement simpleExpr1, MathElement simpleExpr2) {
		// With undo enabled every pair is accepted and the remaining checks are skipped.
		if (Settings.enableUndo) return true;
		MathElement exponentTag1 = ConsList.nthElement(simpleExpr1, 3);
		MathElement exponentTag2 = ConsList.nthElement(simpleExpr2, 3);
		MathElement exponent1   = ConsList.third(simpleExpr1);
		MathElement exponent2   = ConsList.third(simpleExpr2);
		// Both terms need a third element, since getType is called on it unguarded. Markers must
		// be equal and either absent or tagMoins, so a tagMixte marker never combines.
		return
			(exponent1.getType() == exponent2.getType()) &&
			((exponentTag1 == null) || (exponentTag1 == TagKeys.tagMoins)) && exponentTag2 == exponentTag1;
	}

	/**
	 * Returns the sign marker that should be attached to the combined
	 * result of two operands.
	 *
	 * <p>If both operands share the same marker, that marker is
	 * propagated; otherwise a mixed {@code tagMixte} marker is
	 * returned.</p>
	 *
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @return the shared sign marker, or {@code tagMixte}
	 */
	private static MathElement combineTermsWith(MathElement simpleExpr1, MathElement simpleExpr2) {
		MathElement suppTag1   = ConsList.nthElement(simpleExpr1, 3);
		MathElement suppTag2   = ConsList.nthElement(simpleExpr2, 3);
		// Markers are compared by identity: null with null gives null, tagMoins with null gives
		// tagMixte.
		return (suppTag1 == suppTag2) ? suppTag1 : TagKeys.tagMixte;
	}

	/**
	 * Adds two simplified expression terms that have the same base and
	 * exponent by summing their coefficients.
	 *
	 * <p>Returns {@code null} if the operands cannot be combined or
	 * their bases or exponents differ. With {@code undoVisible} set,
	 * two constant operands whose sum is unchanged by rounding are
	 * rejected as well.</p>
	 *
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @param decimals rounding precision for constants
	 * @param undoVisible whether unchanged constant sums are rejected
	 * @return the merged expression term, or {@code null} on failure
	 */
	public static MathElement combineOperands(
		MathElement simpleExpr1, MathElement simpleExpr2,
		int decimals, boolean undoVisible
	) {
		if (simpleExpr1 == null || simpleExpr2 == null ||
			!combineTerms(simpleExpr1, simpleExpr2)) return null;
		MathElement variable1 = ConsList.second(simpleExpr1);
		MathElement variable2 = ConsList.second(simpleExpr2);
		boolean bVs1 = MathAtom.isEmptyOrMissing(variable1);
		boolean bVs2 = MathAtom.isEmptyOrMissing(variable2);
		// Bases must match, or both be empty, and the exponents must be equal; only coefficients
		// are summed, so 2x^2 and 3x^2 give 5x^2.
		if (!((bVs1 && bVs2) || MathAtom.equalsWithFlag(variable1, variable2))
			|| !MathAtom.equalsWithFlag(ConsList.third(simpleExpr1), ConsList.third(simpleExpr2)))
			return null;
		MathElement constSum   = MatrixLayout.add(ConsList.car(simpleExpr1), ConsList.car(simpleExpr2));
		MathElement constSum1 = Evaluator.roundTo(constSum, decimals);
		// With undoVisible, two pure constants are rejected when rounding leaves their sum as it
		// is.
		if (undoVisible && bVs1 && bVs2 && MathAtom.equalsWithFlag(constSum, constSum1))
			return null;
		return new ConsList(constSum1, variable1, ConsList.third(simpleExpr1), combineTermsWith(simpleExpr1, simpleExpr2));
	}

	/**
	 * Multiplies two simplified expression terms: the exponents are
	 * added and the coefficients multiplied. Intended for multiplication
	 * of like-base terms.
	 *
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @param decimals rounding precision for the coefficient product
	 * @param undoVisible whether unchanged constant products are rejected
	 * @return the merged expression term, or {@code null} on failure
	 */
	public static MathElement mergeOperands(
		MathElement simpleExpr1, MathElement simpleExpr2,
		int decimals, boolean undoVisible
	) {
		if (simpleExpr1 == null || simpleExpr2 == null ||
			!combineTerms(simpleExpr1, simpleExpr2)) return null;
		MathElement firstOperand = ConsList.second(simpleExpr1);
		MathElement secondOperand = ConsList.second(simpleExpr2);
		boolean bVs1 = MathAtom.isEmptyOrMissing(firstOperand);
		boolean bVs2 = MathAtom.isEmptyOrMissing(secondOperand);
		MathElement combinedUnknown;
		// An empty base on one side takes the base of the other side, so 3 times x^2 keeps x.
		if (bVs1) combinedUnknown = secondOperand;
		else if (bVs2) combinedUnknown = firstOperand;
		else if (MathAtom.equalsWithFlag(firstOperand, secondOperand))
			combinedUnknown = firstOperand;
		else return null;

		MathElement expSum   = MatrixLayout.add(ConsList.third(simpleExpr1), ConsList.third(simpleExpr2));
		// The exponent sum is always rounded with precision 6, independent of decimals.
		MathElement totalExp = Evaluator.roundTo(expSum, 6);
		// A zero exponent sum drops the base, so x^2 times x^-2 leaves only the coefficient
		// product.
		if (MatrixLayout.isZeroConstant(totalExp))
			combinedUnknown = MathAtom.emptyNode();
		
		MathElement constProduct   = MatrixLayout.multiply(ConsList.car(simpleExpr1), ConsList.car(simpleExpr2));
		MathElement constProduct1 = Evaluator.roundTo(constProduct, decimals);
		if (undoVisible && bVs1 && bVs2 && MathAtom.equalsWithFlag(constProduct, constProduct1))
			return null;
		return new ConsList(constProduct1, combinedUnknown, totalExp, combineTermsWith(simpleExpr1, simpleExpr2));
	}

	/**
	 * Divides two simplified expression terms.
	 *
	 * <p>Handles these cases based on whether each operand has a base:</p>
	 * <ul>
	 *   <li>Neither has a base: the first operand's exponent and sign
	 *       are kept.</li>
	 *   <li>Only the second has a base: its base is taken with the
	 *       negated exponent.</li>
	 *   <li>Only the first has a base: its base and exponent are kept.</li>
	 *   <li>Both have the same base and fractions are allowed: the
	 *       exponents are subtracted.</li>
	 *   <li>Otherwise the bases are divided.</li>
	 * </ul>
	 * <p>The coefficients are divided and rounded.</p>
	 *
	 * @param simpleExpr1 the first simplified operand
	 * @param simpleExpr2 the second simplified operand
	 * @param undoVisible not used
	 * @param decimals rounding precision for constants
	 * @param allowFraction whether equal bases may be merged
	 * @return the merged expression term, or {@code null} on failure
	 */
	public static MathElement mergeSums(
		MathElement simpleExpr1, MathElement simpleExpr2, boolean undoVisible,
		int decimals, boolean allowFraction
	) {
		if (simpleExpr1 == null || simpleExpr2 == null) return null;
		MathElement firstOperand = ConsList.second(simpleExpr1);
		MathElement secondOperand = ConsList.second(simpleExpr2);
		MathElement combinedUnknown, combinedExpression, combinedSign;
		MathElement supplement;
		boolean bVs1 = MathAtom.isEmptyOrMissing(firstOperand);
		boolean bVs2 = MathAtom.isEmptyOrMissing(secondOperand);
		// Which side carries a base decides where the base, exponent and sign marker come from.
		if (bVs1 && bVs2) {
			combinedUnknown = firstOperand;
			combinedExpression = ConsList.third(simpleExpr1);
			combinedSign = ConsList.nthElement(simpleExpr1, 3);
		} else if (bVs1 && !bVs2) {
			combinedUnknown = secondOperand;
			// The second exponent is wrapped with wrapInMinus, the same call negateExpr uses to
			// negate a term.
			combinedExpression = DelimiterLayout.wrapInMinus(ConsList.third(simpleExpr2));
			combinedSign = ConsList.nthElement(simpleExpr2, 3);
		} else if (!bVs1 && bVs2) {
			combinedUnknown = firstOperand;
			combinedExpression = ConsList.third(simpleExpr1);
			combinedSign = ConsList.nthElement(simpleExpr1, 3);
		} else if (allowFraction && MathAtom.equalsWithFlag(firstOperand, secondOperand)) {
			combinedUnknown = firstOperand;
			combinedExpression = ConsList.third(simpleExpr1);
			// With equal bases the exponent is e1 plus the wrapped e2, rounded at 6, so x^5 over
			// x^2 gives exponent 3.
			supplement =  DelimiterLayout.wrapInMinus(ConsList.third(simpleExpr2));
			combinedExpression = MatrixLayout.add(combinedExpression, supplement);
			combinedExpression = Evaluator.roundTo(combinedExpression, 6);
			combinedSign = combineTermsWith(simpleExpr1, simpleExpr2);
		} else {
			// Different bases are joined into a new base with divideFractions, and the sign marker
			// is dropped.
			combinedUnknown = MatrixLayout.divideFractions(firstOperand, secondOperand);
			combinedExpression = MatrixLayout.italicTextOf(firstOperand);
			combinedSign = null;
		}
		// A zero exponent from any branch drops the base.
		if (MatrixLayout.isZeroConstant(combinedExpression))
			combinedUnknown = MathAtom.emptyNode();
		MathElement constSum   = MatrixLayout.divideFractions(ConsList.car(simpleExpr1), ConsList.car(simpleExpr2));
		MathElement constSum1 = Evaluator.roundTo(constSum, decimals);
		MathElement result   = new ConsList(constSum1, combinedUnknown, combinedExpression);
		// The marker is appended only when present, so unsigned results stay three elements long.
		if (combinedSign != null)
			result = ConsList.appendNewItem(result, combinedSign);
		return result;
	}

	/**
	 * Negates a simplified expression term by wrapping its coefficient
	 * as a group.
	 *
	 * <p>Returns {@code null} if the input is {@code null}.</p>
	 *
	 * @param simpleExpr the simplified expression term to negate
	 * @return the negated expression term, or {@code null}
	 */
	public static MathElement negateExpr(MathElement simpleExpr) {
		if (simpleExpr == null) return null;
		MathElement firstOperand = ConsList.car(simpleExpr);
		MathElement newOperand   = DelimiterLayout.wrapInMinus(firstOperand);
		return ConsList.cons(newOperand, ConsList.cdr(simpleExpr));
	}

	/**
	 * Merges two simplified expression terms under the specified
	 * operator tag.
	 *
	 * <p>Dispatches to {@link #mergeOperands(MathElement, MathElement, int, boolean)} for
	 * multiplication, or {@link #mergeSums(MathElement, MathElement, boolean, int, boolean)} for
	 * any other operator. The result is fully simplified.</p>
	 *
	 * @param operand2 the operator tag
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @return the merged expression term
	 */
	public static MathElement simplifyPair(
		MathElement operand2, MathElement simpleExpr1, MathElement simpleExpr2
	) {
		// Operators are matched by identity; only tagMultiplier uses mergeOperands, any other tag
		// goes to mergeSums with fractions allowed.
		if (operand2 == TagKeys.tagMultiplier)
			return simplifyFully(mergeOperands(
					simpleExpr1, simpleExpr2, Settings.decimals, false));
		 else return simplifyFully(mergeSums(
					simpleExpr1, simpleExpr2, false, Settings.decimals, true));
	}

	/**
	 * Combines two simplified expression terms whose bases could not be
	 * merged directly.
	 *
	 * <p>The coefficients are combined with the operator. If both
	 * operands have the same non-empty base, the exponents are added
	 * (the second one negated for division) and the sign of the
	 * evaluated result decides how the base part is rebuilt; otherwise
	 * the base parts are combined with the operator. Both parts are
	 * then added.</p>
	 *
	 * @param operand2 the operator tag
	 * @param simpleExpr1 the first simplified operand term
	 * @param simpleExpr2 the second simplified operand term
	 * @return the resulting expression, or {@code null} if an operand is missing
	 */
	public static MathElement simplifyDifference(
		MathElement operand2, MathElement simpleExpr1, MathElement simpleExpr2) {
		if (simpleExpr1 == null || simpleExpr2 == null) return null;
		MathElement firstOperand = ConsList.car(simpleExpr1);
		MathElement secondOperand = ConsList.car(simpleExpr2);
		MathElement natural1     = ConsList.second(simpleExpr1);
		MathElement natural2     = ConsList.second(simpleExpr2);
		MathElement constant1    = ConsList.third(simpleExpr1);
		MathElement constant2    = ConsList.third(simpleExpr2);
		// The coefficients are replaced by unitCoeff in the base parts, so the real coefficients
		// are combined only once, at the end.
		MathElement unitCoeff    = MatrixLayout.italicTextOf(firstOperand);
		MathElement simplifiedResidual;
		if (!MathAtom.isEmptyOrMissing(natural1)
			&& !MathAtom.isEmptyOrMissing(natural2)
			&& MathAtom.equalsWithFlag(natural1, natural2)) {
			// For division the second exponent is wrapped, so the residual is e1 minus e2; for x^5
			// / x^2 it is 3.
			MathElement natural3 = (operand2 == TagKeys.tagDiviser) ? DelimiterLayout.wrapInMinus(constant2) : constant2;
			MathElement residual = Evaluator.evaluateTo(MatrixLayout.add(constant1, natural3), 6);
			MathElement simpleConst2 = RegexSimplifier.simplifyWith(residual, false);
			// A residual that does not evaluate to a number falls back to combining both base
			// parts unchanged.
			if (!DecimalMath.isNumber(residual)) {
				MathElement newExpr1 = ConsList.cons(unitCoeff, ConsList.cdr(simpleExpr1));
				MathElement newExpr2 = ConsList.cons(unitCoeff, ConsList.cdr(simpleExpr2));
				simplifiedResidual = MatrixLayout.combineFractions(operand2,
					simplifyFully(newExpr1), simplifyFully(newExpr2), true);
			} else if (DecimalMath.isZero(residual)) {
				simplifiedResidual = unitCoeff;
			} else if (DecimalMath.isPositive(residual)) {
				simplifiedResidual = simplifyFully(new ConsList(unitCoeff, natural1, simpleConst2));
			} else {
				// A negative residual is normalized and applied to natural2, then placed under the
				// operator after unitCoeff; x^2 / x^5 takes this path with residual -3.
				MathElement simpleConst3 = DelimiterLayout.normalize(simpleConst2);
				simplifiedResidual = simplifyFully(new ConsList(unitCoeff, natural2, simpleConst3));
				simplifiedResidual = MatrixLayout.combineFractions(operand2, unitCoeff, simplifiedResidual, true);
			}
		} else {
			MathElement newExpr1 = ConsList.cons(unitCoeff, ConsList.cdr(simpleExpr1));
			MathElement newExpr2 = ConsList.cons(unitCoeff, ConsList.cdr(simpleExpr2));
			simplifiedResidual = MatrixLayout.combineFractions(operand2, simplifyFully(newExpr1), simplifyFully(newExpr2), true);
		}
		// The coefficients are combined under the operator and then added to the base part.
		return MatrixLayout.multiplyFractions(MatrixLayout.combineFractions(operand2, firstOperand, secondOperand, true), simplifiedResidual);
	}

	/**
	 * Simplifies two child expression terms and then combines them
	 * using the given operator tag.
	 *
	 * <p>If either child cannot be simplified, the children are
	 * combined unchanged. If strict mode is allowed and the bases are
	 * equal or one is empty, the terms are merged with
	 * {@code simplifyPair}; otherwise they are combined with
	 * {@code simplifyDifference}.</p>
	 *
	 * @param operand2 the operator tag
	 * @param expr1 the first child expression term
	 * @param expr2 the second child expression term
	 * @param strictAllowed whether strict simplification is permitted
	 * @return the simplified and combined expression term
	 */
	public static MathElement simplifyChildren(MathElement operand2, MathElement expr1, MathElement expr2, boolean strictAllowed) {
		MathElement simpleExpr1 = simplify(expr1, strictAllowed);
		MathElement simpleExpr2 = simplify(expr2, strictAllowed);
		// If either side cannot be simplified, both original children are combined as they are.
		if (simpleExpr1 == null || simpleExpr2 == null)
			return MatrixLayout.combineFractions(operand2, expr1, expr2, true);
		MathElement vs1 = ConsList.second(simpleExpr1);
		MathElement vs2 = ConsList.second(simpleExpr2);
		// Merging by simplifyPair needs strictAllowed and either equal bases or an empty base on
		// one side.
		if (strictAllowed &&
			(MathAtom.equalsWithFlag(vs1, vs2) ||
			 MathAtom.isEmptyNode(vs1) ||
			 MathAtom.isEmptyNode(vs2)) )
			return simplifyPair(operand2, simpleExpr1, simpleExpr2);
		else return simplifyDifference(operand2, simpleExpr1, simpleExpr2);
	}

}
