/*
 * Evaluates math expression trees either to numbers or at a chosen decimal precision, removes
 * identity operands, and tests two formulas for equivalence by random sampling. The public
 * evaluators all funnel into the recursive evaluateNode, which resolves leaves from a binding
 * list, flattens and rewrites children, evaluates each child, then hands the collected operands to
 * NumberNode.evaluateOp in numeric mode or to NumericSimplifier.evaluate otherwise. roundTo and
 * simplifyTop add a RegexSimplifier pass on top of that. For equivalence, collectTermsInto gathers
 * the variables, randomSample binds them, and evaluateWith computes each side numerically for six
 * samples.
 */
package app.format;

import app2.AppState;
import app2.Settings;
import rules.ExpressionUnifier;

public class Evaluator {

	/**
	 * Negative values passed as dec or decimals select one of these modes instead of a precision.
	 * Zero and positive values act as precisions, with 6, 7 and above treated specially below.
	 */
	public static final int NUMERIC_MODE = -1;
	public static final int STRICT_SIMPLIFY_CONSTANTS = -2;
	public static final int STRICT_SIMPLIFY = -3;

	/**
	 * Tries symbolic simplification with the current Settings. A null term, which TermSimplifier
	 * returns for example when the expression contains spaces, falls back to plain evaluation at
	 * Settings.decimals. Otherwise the term is collapsed back into one expression by
	 * simplifyFully.
	 */
	public static MathElement simplifyTop(MathElement expr) {
		MathElement simplified = TermSimplifier.simplifyWith(expr, Settings.enableUndo, Settings.decimals, false);
		if (simplified == null) return roundTo(expr, Settings.decimals);
		else return TermSimplifier.simplifyFully(simplified);
	}

	/** Evaluates {@code expr} in the given mode and simplifies the result; mode 0 returns it unchanged. */
	public static MathElement roundTo(MathElement expr, int decimals) {
		if (decimals == 0) return expr;
		MathElement evaluated = evaluateTo(expr, decimals);
		if (decimals == STRICT_SIMPLIFY)
			return RegexSimplifier.simplifyWith(evaluated, false);
		else if (decimals == STRICT_SIMPLIFY_CONSTANTS)
			return RegexSimplifier.simplifyWith(evaluated, true);
		else if (decimals >= 7) {
			// Precisions of 7 or more get a second STRICT_SIMPLIFY evaluation and the non-constant
			// simplifier. For example, decimals 3 evaluates once and then uses the constants
			// variant, and so does NUMERIC_MODE.
			evaluated = evaluateTo(evaluated, STRICT_SIMPLIFY);
			return RegexSimplifier.simplifyWith(evaluated, false);
		}
		else return RegexSimplifier.simplifyWith(evaluated, true);
	}

	/**
	 * Gives the operator identity behind any wrapper: a NumberFormula is replaced by its type, and
	 * its tagSemantique entry is used when one exists. This lets differently wrapped copies of one
	 * operator compare equal with ==.
	 */
	public static MathElement stripWrapper(MathElement node) {
		if (node instanceof NumberFormula) node = node.getType();
		MathElement found = MathElement.combineNodes(node, TagKeys.tagSemantique);
		return (found == null) ? node : found;
	}

	public static boolean isZero(MathElement node) {
		return !isNonZero(node);
	}

	/**
	 * Any numeric result that is not a ConsList counts as nonzero. A ConsList counts as zero only
	 * if its magnitude is at most 1e-9, so 5e-10 counts as zero and isZero returns true for it.
	 */
	public static boolean isNonZero(MathElement node) {
		MathElement v = evaluateTo(node, NUMERIC_MODE);
		if (!(v instanceof ConsList)) return true;
		if (Math.abs(NumberNode.numberValue(v)) > 1e-9)
			return true;
		return false;
	}

	public static MathElement evaluateTo(MathElement expr, int dec) {
		return evaluateWith(null, expr, dec);
	}

	public static MathElement evaluateWith(MathElement bindings, MathElement expr, int dec) {
		// Precision 7 is raised to 8 here. The constant-fraction branch of evaluateNode calls it
		// with 7 directly, so that path skips this step.
		if (dec == 7) dec = 8;
		return evaluateNode(bindings, expr, dec, false);
	}

	/**
	 * bindings is the variable association list, or null. isGuarded asks for a near-zero numeric
	 * result to be replaced by an approximate 0. exponentTag and repeatSign start as placeholders
	 * and receive the extra operands of unary and binary operators.
	 */
	private static MathElement evaluateNode(MathElement bindings, MathElement node, int dec, boolean isGuarded) {
		MathElement type       = node.getType();
		MathElement style    = node.getBody();
		MathElement exponentTag  = MathAtom.isNoteReady();
		MathElement repeatSign = MathAtom.isNoteReady();
		// Leaf order matters: in numeric mode a variable named e becomes Euler's number before
		// bindings are consulted, so a binding for e is ignored there. Unbound variables and
		// digits return their first child. Numeric mode then tries evaluateOp with no operands,
		// and on tagErr the leaf is returned unchanged.
		if (node instanceof Sizer) {
			MathElement variable = type;
			if (dec == Evaluator.NUMERIC_MODE && variable == TagKeys.tagVar &&
					Symbol.symbolName(MathAtom.firstChild(node)).equals("e"))
				return NumberNode.euler();
			if ((bindings != null) && ((variable == TagKeys.tagVar) || (variable == TagKeys.tagVarUnification)))
				return ExpressionUnifier.resolveBinding(node, bindings);
			if (variable == TagKeys.tagChiffre || variable == TagKeys.tagVar)
				return MathAtom.firstChild(node);
			if (dec == NUMERIC_MODE) {
				MathElement result = NumberNode.evaluateOp(bindings, variable, null, exponentTag, repeatSign, variable, null);
				if (result != TagKeys.tagErr)
					return result;
			}
			return node;
		}
		// Decimal nodes are rounded to a number in numeric mode, simplified at the root for
		// STRICT_SIMPLIFY or precision 6 and up, and left as they are otherwise.
		if (type == TagKeys.tagDec)
			if (dec == NUMERIC_MODE)
				return NumberNode.roundValue(node, isGuarded);
			else if (dec == STRICT_SIMPLIFY || dec >= 6)
				 return NumericSimplifier.simplifyRoot(node);
			else return node;
		// In constant mode, a natural number or negated natural over a natural, such as -3/4, is
		// evaluated at precision 7 and then constant-simplified, bypassing the general path.
		if ((dec == STRICT_SIMPLIFY_CONSTANTS) && (type == TagKeys.tagDiviser)) {
			MathElement child1 = MathAtom.firstChild(node);
			MathElement child2 = MathAtom.childAt(node, 1);
			boolean c1Non = (child1.getType() == TagKeys.tagNat) ||
							((child1.getType() == TagKeys.tagMoins) &&
								(MathAtom.firstChild(child1).getType() == TagKeys.tagNat));
			boolean c2Non = (child2.getType() == TagKeys.tagNat);
			if (c1Non && c2Non)
				return RegexSimplifier.simplifyWith(evaluateNode(null, node, 7, false), true);
		}
		MathElement variable = stripWrapper(type);
		boolean isA = MathElement.combineNodes(variable, TagKeys.tagAssociatif) != null;
		int op = MathAtom.getOperatorArity(type);
		boolean isUni = (op == 1) || (op == 2);
		MathElement    collected = null;
		int sidePos = 0;
		int    total   = MathAtom.countOperands(node);
		// The loop walks a copy of the child list because the branches below prepend and append to
		// walk. Changing the node's own list would corrupt the tree.
		for (MathElement walk = ConsList.copy(node.getFirst()); walk != null; ) {
			MathElement item           = ConsList.car(walk);
			walk         = ConsList.cdr(walk);
			MathElement unk = MathAtom.unwrapGroup(item);
			// A negated product is evaluated as a product with a leading -1 factor.
			if ((dec > STRICT_SIMPLIFY_CONSTANTS) && (type == TagKeys.tagMoins) && (unk.getType() == TagKeys.tagMultiplier)) {
				// This rewrite applies only in numeric mode and at precisions, since both are
				// greater than STRICT_SIMPLIFY_CONSTANTS. walk is replaced outright, so the loop
				// restarts over constantFor(dec) followed by the product's factors, and any later
				// children of the minus node are dropped.
				type = TagKeys.tagMultiplier;
				variable = TagKeys.tagMultiplier;
				style = null;
				isA = true;
				isUni = false;
				repeatSign = exponentTag = MathAtom.isNoteReady();
				walk = ConsList.cons(constantFor(dec), ConsList.copy(unk.getFirst()));
				continue;
			}
			// Inside a product, a negated factor -a is replaced by constantFor(dec) and a, placed
			// ahead of the remaining items. For example, -a·b is processed as
			// constantFor(dec)·a·b.
			if ((type == TagKeys.tagMultiplier) && (unk.getType() == TagKeys.tagMoins)) {
				walk = ConsList.list3(constantFor(dec), MathAtom.firstChild(unk), walk);
				style = null;
				continue;
			}
			// Nested nodes of the same associative operator are flattened.
			if (isA && (unk instanceof NumberFormula) && stripWrapper(unk.getType()) == variable) {
				style = null;
				walk = ConsList.concat(walk, ConsList.copy(unk.getFirst()));
				continue;
			}
			// Children are guarded only under a comparison whose remaining body entries are all
			// tagEgal.
			MathElement newChild = evaluateNode(bindings, item, dec,
				(type == TagKeys.tagCompare) && allUnit(ConsList.cdr(node.getBody())));
			if (dec == STRICT_SIMPLIFY) newChild = RegexSimplifier.simplifyWith(newChild, false);
			if (dec == STRICT_SIMPLIFY_CONSTANTS)
				newChild = RegexSimplifier.simplifyWith(newChild, true);
			// The first total items, counted by countOperands, become the operand list. For arity
			// 1 or 2 operators, further non-empty, non-space items fill exponentTag first and then
			// repeatSign. sidePos also advances for skipped items.
			if ((!isUni) || (sidePos < total)) {
				collected = ConsList.appendNewItem(collected, newChild); } else if (!(MathAtom.isEmptyOrMissing(item) || MathAtom.isSpaceNode(item))) {
				if (sidePos == total) { exponentTag = newChild; } else { repeatSign = newChild; }
			}
			sidePos++;
		}
		MathElement evaluated;
		if (dec == NUMERIC_MODE)
			evaluated = NumberNode.evaluateOp(bindings, variable, collected, exponentTag, repeatSign, type, style);
		else evaluated =
				NumericSimplifier.evaluate(dec, variable, collected, exponentTag, repeatSign, type, style);
		// If evaluation fails with tagErr, the original node is returned. With guarding on, a
		// value below AppState.tinyEpsilon in magnitude becomes an approximate 0.
		if (evaluated == TagKeys.tagErr)
			return node;
		else if (!isGuarded)
			return evaluated;
		else {
			Double v = NumberNode.numberValue(evaluated);
			if (!Double.isNaN(v) && (Math.abs(v.doubleValue()) < AppState.tinyEpsilon))
				return new ConsList(TagKeys.tagApproche, new NumberNode(0.0));
			else return evaluated;
		}
	}

	private static MathElement constantFor(int dec) {
		return (dec == NUMERIC_MODE) ? new ConsList(TagKeys.tagApproche, new NumberNode(-1.0)) : DecimalMath.ten();
	}

	/**
	 * Removes identity operands. A division whose first child is zero, or whose first argument is
	 * one, becomes its first child. Any zero makes a product that zero; zeros in sums and ones in
	 * products are dropped, so 0+x becomes x. A power with a zero first argument and a nonzero
	 * base gives italicText, and an exponent of one gives the base.
	 */
	public static MathElement simplifyOperator(MathElement formula) {
		MathElement tag = formula.getType();
		if (tag == TagKeys.tagDiviser) {
			if (MatrixLayout.isZeroConstant(MathAtom.firstChild(formula)) || MatrixLayout.isOneConstant(MathAtom.firstArgument(formula)))
				return MathAtom.firstChild(formula);
		} else if (tag == TagKeys.tagPlus || tag == TagKeys.tagMultiplier) {
			boolean textChanged = false;
			MathElement current = formula.getFirst();
			MathElement nonIdentItems = null;
			while (current != null) {
				MathElement item = ConsList.car(current);
				if (MatrixLayout.isZeroConstant(item)) {
					if (tag == TagKeys.tagMultiplier) return item;
					else textChanged = true;
				} else if (MatrixLayout.isOneConstant(item) && tag == TagKeys.tagMultiplier)
					textChanged = true;
				else nonIdentItems = ConsList.appendNewItem(nonIdentItems, item);
				current = ConsList.cdr(current);
			}
			// If nothing was removed, the original formula is returned. If every item was removed,
			// a text node from the label is returned. A single survivor replaces the operator
			// entirely.
			if (!textChanged) return formula;
			else if (nonIdentItems == null)
				if (tag == TagKeys.tagPlus)
					return MatrixLayout.plainText(formula.getLabel());
				else return MatrixLayout.italicText(formula.getLabel());
			else if (ConsList.length(nonIdentItems) == 1)
				return ConsList.car(nonIdentItems);
			else return MathAtom.buildNode(tag, null, nonIdentItems, formula.getLabel());
		} else if (tag == TagKeys.tagPuissance) {
			if (MatrixLayout.isZeroConstant(MathAtom.firstArgument(formula)) &&
					!MatrixLayout.isZeroConstant(MathAtom.firstChild(formula)))
				return MatrixLayout.italicText(formula.getLabel());
			else if (MatrixLayout.isOneConstant(MathAtom.firstArgument(formula)))
				return MathAtom.firstChild(formula);
		}
		return formula;
	}

	public static MathElement collectTerms(MathElement formula) {
		return collectTermsInto(formula, null);
	}

	/**
	 * Collects variable and unification nodes depth-first. Other leaves add nothing, and a
	 * variable already matched by findCellMatching is not added twice, so acc lists each variable
	 * once in first-seen order.
	 */
	private static MathElement collectTermsInto(MathElement formula, MathElement acc) {
		MathElement tag = formula.getType();
		if (tag != TagKeys.tagVar && tag != TagKeys.tagVarUnification) {
			if (formula instanceof Sizer) return acc;
			MathElement current = formula.getFirst();
			while (current != null) {
				acc = collectTermsInto(ConsList.car(current), acc);
				current = ConsList.cdr(current);
			}
			return acc;
		}
		if (ConsList.findCellMatching(formula, acc) != null) return acc;
		return ConsList.appendNewItem(acc, formula);
	}

	/** Binds each variable of {@code items} to a random value in [-5, 5). */
	private static MathElement randomSample(MathElement items) {
		MathElement result = null;
		while (items != null) {
			// Math.random() lies in [0, 1), so ×10 − 5 gives [-5, 5). Because cons prepends, the
			// result pairs are in reverse order of items.
			ConsList rndNode = new ConsList(TagKeys.tagApproche, new NumberNode(Math.random() * 10.0 - 5.0));
			result = ConsList.cons(new ConsList(ConsList.car(items), rndNode), result);
			items = ConsList.cdr(items);
		}
		return result;
	}

	/**
	 * A sample is a mismatch when only d2 is zero or when the values differ. For |d2| below 1 or
	 * at least 100 the ratio is compared, so 250.0001 against 250 is tested as 4e-7 < epsilon;
	 * otherwise the absolute difference is compared. The result is false on any mismatch, on more
	 * than 3 samples where both are NaN or neither is numeric, or on more than 1 one-sided sample.
	 */
	public static boolean isEquivalent(MathElement formula1, MathElement formula2)   {
		if (formula1.getType() == TagKeys.tagCompare ||	formula2.getType() == TagKeys.tagCompare)
			return isEquivalentAssoc(formula1, formula2);
		MathElement vars = collectTermsInto(formula2, collectTerms(formula1));
		int unknown = 0, within = 0, errors = 0, greaterThanOne = 0;
		for (int i = 1; i <= 6; i++) {
			MathElement sample = randomSample(vars);
			MathElement nf1  = evaluateWith(sample, formula1, NUMERIC_MODE);
			MathElement nf2  = evaluateWith(sample, formula2, NUMERIC_MODE);
			if (NumberNode.isNumber(nf1) && NumberNode.isNumber(nf2)) {
				double d1    = NumberNode.numberValue(nf1);
				double d2    = NumberNode.numberValue(nf2);
				if (Double.isNaN(d1) && Double.isNaN(d2)) within++;
				else if (Double.isNaN(d1) || Double.isNaN(d2)) unknown++;
				else if (d1 == 0 && d2 == 0) errors++;
				else if (d2 == 0) greaterThanOne++;
				else if (Math.abs(d2) < 1 || Math.abs(d2) >= 100)
					 if (Math.abs((d1 / d2) - 1) < AppState.epsilon) errors++;
					 else greaterThanOne++;
				else if (Math.abs(d1 - d2) < AppState.epsilon) errors++;
				else greaterThanOne++;
			} else if ((nf1 != TagKeys.tagErr || nf2 != TagKeys.tagErr) && (NumberNode.isNumber(nf1) || NumberNode.isNumber(nf2))) {
				unknown++;
			} else within++;
		}
		if (greaterThanOne > 0 || within > 3 || unknown > 1) return false;
		return true;
	}

	private static boolean isEquivalentAssoc(MathElement formula1, MathElement formula2) {
		if ((formula1.getType() == TagKeys.tagBooleen && formula2.getType() == TagKeys.tagCompare) || 
				(formula1.getType() == TagKeys.tagCompare && formula2.getType() == TagKeys.tagBooleen))
			return true;
		// Both sides must be two-child comparisons using the same relation, or the relation's
		// tagCommuteEn counterpart.
		if (!(formula1.getType() == TagKeys.tagCompare && formula2.getType() == TagKeys.tagCompare)) return false;
		if (MathAtom.countChildren(formula1) != 2 || MathAtom.countChildren(formula2) != 2) return false;
		MathElement vs1 = ConsList.second(formula1.getBody());
		MathElement vs2 = ConsList.second(formula2.getBody());
		if (!(vs1 == vs2 || MathElement.combineNodes(vs1, TagKeys.tagCommuteEn) == vs2)) return false;
		MathElement subformula1a = MathAtom.firstChild(formula1);
		MathElement subformula1b = MathAtom.firstArgument(formula1);
		MathElement subformula2a = MathAtom.firstChild(formula2);
		MathElement subformula2b = MathAtom.firstArgument(formula2);
		MathElement vars = collectTermsInto(formula2, collectTerms(formula1));
		int c1v1 = 0, c1v2 = 0, c1gr = 0, c2v2 = 0, c2errs = 0, unknown = 0;
		for (int i = 1; i <= 6; i++) {
			MathElement sample = randomSample(vars);
			MathElement nf1a  = evaluateWith(sample, subformula1a, NUMERIC_MODE);
			MathElement nf1b  = evaluateWith(sample, subformula1b, NUMERIC_MODE);
			MathElement nf2a  = evaluateWith(sample, subformula2a, NUMERIC_MODE);
			MathElement nf2b  = evaluateWith(sample, subformula2b, NUMERIC_MODE);
			if (NumberNode.isNumber(nf1a) && NumberNode.isNumber(nf1b) &&
				NumberNode.isNumber(nf2a) && NumberNode.isNumber(nf2b)) {
				double d1a = NumberNode.numberValue(nf1a);
				double d1b = NumberNode.numberValue(nf1b);
				double d2a = NumberNode.numberValue(nf2a);
				double d2b = NumberNode.numberValue(nf2b);
				if ((Double.isNaN(d1a) || Double.isNaN(d1b)) &&
					(Double.isNaN(d2a) || Double.isNaN(d2b))) c1v1++;
				else if (Double.isNaN(d1a) || Double.isNaN(d1b) ||
					Double.isNaN(d2a) || Double.isNaN(d2b)) 
					unknown++;
				else {
					// Equivalent if the side differences match or the side ratios match.
					if (Math.abs(d1a - d2a - (d1b - d2b)) < AppState.epsilon) c1v2++;
					else c1gr++;
					// For the ratio test, the zero pattern of the two sides must agree between the
					// formulas. For example, x = 1 against 2x = 2 fails the difference test at
					// most samples (-x against -1) but passes on ratios, since 0.5 equals 0.5.
					boolean zd1a = (Math.abs(d1a) < AppState.epsilon);
					boolean zd1b = (Math.abs(d1b) < AppState.epsilon);
					boolean zd2a = (Math.abs(d2a) < AppState.epsilon);
					boolean zd2b = (Math.abs(d2b) < AppState.epsilon);
					if (zd1a && zd1b && zd2a && zd2b) c2v2++;
					else if (zd1a && !zd1b && zd2a && !zd2b) c2v2++;
					else if (!zd1a && zd1b && !zd2a && zd2b) c2v2++;
					else if (!zd1a && !zd1b && !zd2a && !zd2b) {
						if (Math.abs((d1a / d2a) - (d1b / d2b)) < AppState.epsilon) c2v2++;
						else c2errs++;
					}
					else c2errs++;
				}
			} else if ((NumberNode.isNumber(nf1a) || NumberNode.isNumber(nf1b)) &&
				(NumberNode.isNumber(nf2a) || NumberNode.isNumber(nf2b)))
				c1v1++;
			else unknown++;
		}
		// The formulas are equivalent if at least 4 samples agree on differences with at most 1
		// disagreeing, or the same holds for ratios.
		return (c1gr <= 1 && c1v2 >= 4) || (c2errs <= 1 && c2v2 >= 4);
	}

	/**
	 * Returns true only when every list entry is tagEgal, and also for an empty list.
	 */
	private static boolean allUnit(MathElement list) {
		while (list != null) {
		if (ConsList.car(list) != TagKeys.tagEgal)
			return false;
		list = ConsList.cdr(list);
		}
		return true;
	}

}
