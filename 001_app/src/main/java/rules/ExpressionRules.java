package rules;

import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.Evaluator;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.MatrixLayout;
import app.format.NumberFormula;
import app.format.NumberNode;
import app.format.Symbol;
import app.format.TagKeys;
import app2.AppState;
import app2.Messages;
import app2.Settings;

/**
 * The drag-and-drop algebra ("algèbre dynamique"): a term of a formula is dragged and dropped at
 * a cursor of the same formula, and the rules of RuleLoader's catalogue that this gesture
 * performs give the proposals of the popup: moving a term inside a sum or a product
 * (commutativite), carrying a term or a factor to the other member of an equation or inequation
 * (soustraire_membres, diviser_membres, ...), distributing a factor over a sum (developpement),
 * taking a term into or out of parentheses (associativite_entree/sortie), putting a common factor
 * in front of a sum (mise_en_facteur).
 * <p>
 * Every proposal is (tree cursor selection label weight): the new tree, no cursor, the rewritten
 * node selected, the translated text of the rule and the rule's niveau. The tree carries under
 * tagExplication the list of explanation entries (before after rule argument path) that
 * Explainer turns into a paragraph; before and after are pairs (expression highlight).
 * DistributionRules builds its candidates as steps (tree targetPath tagRien x4 level notes tagFin),
 * which are turned into proposals the same way.
 */
public class ExpressionRules {

	/**
	 * Short explanations: set by the step-by-step calculation, whose explanation is only the name
	 * of the calculation, and cleared by a drag and drop, whose explanation also describes the
	 * gesture.
	 */
	public static boolean explicationCourte = false;

	private static final int MARK_TARGET = 6;
	private static final int MARK_OTHER = 7;
	private static final int MARK_MOVED = 2;

	private ExpressionRules() {
	}

	//******************************************************************************rule catalogue

	/** The rule of that name in RuleLoader's catalogue, or null. */
	static MathElement rule(String name) {
		MathElement symbol = Symbol.of(name);
		for (MathElement l = RuleLoader.rules; l != null; l = ConsList.cdr(l)) {
			if (ConsList.car(l) == symbol)
				return symbol;
		}
		return null;
	}

	static MathElement field(MathElement rule, String key) {
		if (rule == null)
			return null;
		return MathElement.combineNodes(rule, Symbol.of(key));
	}

	static boolean isTrue(MathElement rule, String key) {
		return field(rule, key) == TagKeys.tagVrai;
	}

	static int levelOf(MathElement rule) {
		if (rule == null)
			return RuleLoader.defaultLevel;
		return MathElement.compareNodesAt(rule, TagKeys.tagNiveau, RuleLoader.defaultLevel);
	}

	/** The language key of the text of a rule: its texte field, else its name. */
	static String textKey(MathElement rule) {
		MathElement text = field(rule, "texte");
		if (text == null)
			text = rule;
		return MathElement.toTextOrEmpty(text, '0', false);
	}

	//******************************************************************************paths and nodes

	private static MathElement indices(MathElement path) {
		MathElement result = null;
		for (; path instanceof ConsList && ConsList.car(path) instanceof IntTerm; path = ConsList.cdr(path))
			result = ConsList.appendNewItem(result, ConsList.car(path));
		return result;
	}

	private static MathElement nodeAt(MathElement root, MathElement path) {
		MathElement node = root;
		for (MathElement p = indices(path); p != null && node != null; p = ConsList.cdr(p))
			node = MathAtom.childAt(node, ConsList.carInt(p));
		return node;
	}

	private static MathElement parentOf(MathElement path) {
		return ConsList.takeFirst(path, ConsList.length(path) - 1);
	}

	private static int lastIndex(MathElement path) {
		return IntTerm.intValue(ConsList.lastElement(path));
	}

	private static MathElement child(MathElement path, int index) {
		return ConsList.appendNewItem(ConsList.copy(path), IntTerm.createFromCode(index));
	}

	private static boolean samePath(MathElement a, MathElement b) {
		if (ConsList.length(a) != ConsList.length(b))
			return false;
		for (; a != null; a = ConsList.cdr(a), b = ConsList.cdr(b)) {
			if (ConsList.carInt(a) != ConsList.carInt(b))
				return false;
		}
		return true;
	}

	/** Whether prefix leads to path or to one of its ancestors (or is path). */
	private static boolean startsWith(MathElement path, MathElement prefix) {
		if (ConsList.length(prefix) > ConsList.length(path))
			return false;
		for (; prefix != null; prefix = ConsList.cdr(prefix), path = ConsList.cdr(path)) {
			if (ConsList.carInt(prefix) != ConsList.carInt(path))
				return false;
		}
		return true;
	}

	private static boolean isFlag(MathElement flag) {
		return flag == TagKeys.tagDevant || flag == TagKeys.tagDerriere || flag == TagKeys.tagDedans;
	}

	//******************************************************************************operators

	private static boolean isProductType(MathElement type) {
		return type == TagKeys.tagMultiplier || type == TagKeys.tagMultiplierImplicite || type == TagKeys.tagCroix
				|| type == TagKeys.tagPoint || MathElement.combineNodes(type, TagKeys.tagInstanceDe) == TagKeys.tagMultiplier;
	}

	private static boolean isProduct(MathElement node) {
		return node != null && isProductType(node.getType()) && MathAtom.countChildren(node) >= 2;
	}

	private static boolean isSum(MathElement node) {
		return node != null && node.getType() == TagKeys.tagPlus && MathAtom.countChildren(node) >= 2;
	}

	private static boolean sameFamily(MathElement a, MathElement b) {
		return isSum(a) && isSum(b) || isProduct(a) && isProduct(b);
	}

	private static boolean isRelation(MathElement node) {
		return node != null && MathAtom.countChildren(node) == 2
				&& MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) == TagKeys.tagRelation;
	}

	/** A relation whose sides can be exchanged without changing it, such as = or ≠. */
	private static boolean isSymmetric(MathElement type) {
		return MathElement.combineNodes(type, TagKeys.tagCommutatif) != null;
	}

	private static boolean isNary(MathElement node) {
		return node instanceof MathAtom && MathAtom.getOperatorArity(node.getType()) > 100;
	}

	private static MathElement unparen(MathElement node) {
		while (node != null && node.getType() == TagKeys.tagParenthese && MathAtom.countChildren(node) == 1)
			node = MathAtom.firstChild(node);
		return node;
	}

	/** The path of unparen(node at path). */
	private static MathElement unparenPath(MathElement root, MathElement path) {
		MathElement node = nodeAt(root, path);
		while (node != null && node.getType() == TagKeys.tagParenthese && MathAtom.countChildren(node) == 1) {
			path = child(path, 0);
			node = MathAtom.firstChild(node);
		}
		return path;
	}

	private static int priority(MathElement type) {
		return MathElement.compareNodesAt(type, TagKeys.tagPriorite, 30);
	}

	/** The node as an operand of type, in parentheses when it binds less tightly. */
	private static MathElement operand(MathElement node, MathElement type) {
		if (node instanceof MathAtom && MathAtom.countChildren(node) > 1 && node.getType() != TagKeys.tagParenthese
				&& priority(node.getType()) <= priority(type) && node.getType() != type)
			return DelimiterLayout.wrapStack(node);
		if (node != null && node.getType() == TagKeys.tagMoins && type == TagKeys.tagPuissance)
			return DelimiterLayout.wrapStack(node);
		return node;
	}

	private static MathElement binary(MathElement type, MathElement left, MathElement right, String label) {
		if (type == TagKeys.tagDiviser)
			return MathAtom.buildNode(type, null, new ConsList(left, right), label);
		return MathAtom.buildNode(type, null, new ConsList(operand(left, type), operand(right, type)), label);
	}

	/** Whether the option "réduire après action" applies to the new expression of the rule. */
	private static boolean reduces(String ruleName) {
		return Settings.antialias && !isTrue(rule(ruleName), "sansReduction");
	}

	private static MathElement reduce(MathElement node) {
		try {
			MathElement reduced = Evaluator.simplifyTop(node);
			return reduced == null || reduced == TagKeys.tagErr ? node : reduced;
		} catch (RuntimeException e) {
			return node;
		}
	}

	private static boolean isZero(MathElement node) {
		return MatrixLayout.isZeroConstant(node);
	}

	/** The sign of a node that evaluates to a number: 1, -1, or 0 for zero or unknown. */
	private static int signOf(MathElement node) {
		try {
			MathElement value = Evaluator.evaluateTo(node, Evaluator.NUMERIC_MODE);
			if (!NumberNode.isNumber(value))
				return 0;
			double v = NumberNode.numberValue(value);
			if (Math.abs(v) < AppState.epsilon)
				return 0;
			return v > 0 ? 1 : -1;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	//******************************************************************************tree edits

	/** The children of node with the child at index removed. */
	private static MathElement withoutChild(MathElement node, int index) {
		MathElement children = ConsList.copy(node.getFirst());
		return ConsList.concat(ConsList.takeFirst(children, index), ConsList.tailAt(children, index + 1));
	}

	private static MathElement withChildAt(MathElement node, int index, MathElement inserted) {
		MathElement children = ConsList.copy(node.getFirst());
		MathElement items = inserted != null && node.getType() == inserted.getType() && isNary(inserted)
				&& node.getType() != TagKeys.tagMoins ? ConsList.copy(inserted.getFirst()) : new ConsList(inserted);
		MathElement after = ConsList.tailAt(children, index);
		return MathAtom.withChildren(node, ConsList.concat(ConsList.takeFirst(children, index), ConsList.concat(items, after)));
	}

	/**
	 * The root without the node at path. In a sum or a product that keeps two operands or more it
	 * is dropped; when one operand is left, the operator gives way to it; elsewhere (a member of
	 * a relation, an operand of a quotient) neutral takes its place: 0 for a term, 1 for a factor.
	 */
	private static MathElement removeNode(MathElement root, MathElement path, MathElement neutral) {
		if (path == null)
			return neutral;
		MathElement parentPath = parentOf(path);
		MathElement parent = nodeAt(root, parentPath);
		int index = lastIndex(path);
		if (isNary(parent) && MathElement.combineNodes(parent.getType(), TagKeys.tagAssociatif) != null) {
			int count = MathAtom.countChildren(parent);
			if (count > 2)
				return ExprBuilder.replaceAt(root, parentPath, MathAtom.withChildren(parent, withoutChild(parent, index)));
			if (count == 2)
				return ExprBuilder.replaceAt(root, parentPath, MathAtom.childAt(parent, 1 - index));
		}
		return ExprBuilder.replaceAt(root, path, neutral);
	}

	/** (tree path): removes the node at removed, and follows the node at kept through it. */
	private static MathElement removeKeeping(MathElement root, MathElement removed, MathElement kept, MathElement neutral) {
		MathElement marked = ExprBuilder.wrap(kept, root, MARK_OTHER);
		MathElement markedRemoved = removed;
		// the mark node sits on the path of kept, one level below it
		if (startsWith(removed, kept) && !samePath(removed, kept)) {
			MathElement head = ConsList.takeFirst(removed, ConsList.length(kept));
			markedRemoved = ConsList.concat(child(head, 0), ConsList.copy(ConsList.tailAt(removed, ConsList.length(kept))));
		}
		MathElement tree = removeNode(marked, markedRemoved, neutral);
		return ExprBuilder.resolve(tree, kept, MARK_OTHER);
	}

	private static MathElement zeroLike(MathElement node) {
		return MatrixLayout.plainTextOf(node);
	}

	private static MathElement oneLike(MathElement node) {
		return MatrixLayout.italicTextOf(node);
	}

	//******************************************************************************proposals

	/** The formula node holding path: the outermost formula met from the root. */
	private static MathElement formulaPath(MathElement root, MathElement path) {
		MathElement node = root;
		MathElement walked = null;
		if (node instanceof NumberFormula && !(node instanceof app.format.LayoutBox))
			return null;
		for (MathElement p = indices(path); p != null && node != null; p = ConsList.cdr(p)) {
			node = MathAtom.childAt(node, ConsList.carInt(p));
			walked = ConsList.appendNewItem(walked, ConsList.car(p));
			if (node instanceof NumberFormula && !(node instanceof app.format.LayoutBox))
				return walked;
		}
		return null;
	}

	/**
	 * The proposal for a rewritten tree: (tree cursor selection label weight), with the
	 * explanation entry (before after rule argument path) attached to the tree.
	 */
	private static MathElement proposal(MathElement before, MathElement tree, MathElement changed, String ruleName,
			int weight) {
		MathElement rule = rule(ruleName);
		MathElement ruleSymbol = rule != null ? rule : Symbol.of(ruleName);
		MathElement formula = formulaPath(tree, changed);
		MathElement beforeNode = formula == null ? nodeAt(before, changed) : nodeAt(before, formula);
		MathElement afterNode = formula == null ? nodeAt(tree, changed) : nodeAt(tree, formula);
		MathElement highlight = formula == null ? TagKeys.tagRien
				: ConsList.cons(TagKeys.tagOrange, ConsList.tailAt(changed, ConsList.length(formula)));
		MathElement entry = new ConsList(new ConsList(beforeNode, TagKeys.tagRien), new ConsList(afterNode, highlight),
				ruleSymbol, field(rule, "argument"), changed);
		MathElement.insertNode(tree, new ConsList(entry), TagKeys.tagExplication);
		MathElement label = MatrixLayout.textRun(Messages.translate(textKey(ruleSymbol)), "");
		MathElement selection = changed == null ? TagKeys.tagRien : changed;
		return new ConsList(tree, TagKeys.tagRien, selection, label, IntTerm.createFromCode(weight));
	}

	private static MathElement proposal(MathElement before, MathElement tree, MathElement changed, String ruleName) {
		MathElement rule = rule(ruleName);
		// a refusal rule describes a gesture that is not allowed: no proposal
		if (rule != null && isTrue(rule, "refus")) {
			AppState.selectionText = Messages.translate(ruleName);
			return null;
		}
		if (tree == before)
			return null;
		return proposal(before, tree, changed, ruleName, levelOf(rule));
	}

	/** DistributionRules' steps (tree targetPath tagRien x4 level notes tagFin) as proposals. */
	private static MathElement fromSteps(MathElement before, MathElement steps, MathElement result) {
		for (MathElement l = steps; l != null; l = ConsList.cdr(l)) {
			MathElement step = ConsList.car(l);
			MathElement tree = ConsList.car(step);
			if (!(tree instanceof MathAtom))
				continue;
			MathElement resolved = ExprBuilder.resolve(tree, ConsList.second(step), MARK_MOVED);
			tree = ConsList.car(resolved);
			MathElement changed = indices(ConsList.second(resolved));
			MathElement level = ConsList.nthElement(step, 6);
			MathElement notes = ConsList.nthElement(step, 7);
			MathElement entries = ConsList.car(notes) == TagKeys.tagExplication ? ConsList.cdr(notes) : notes;
			MathElement last = ConsList.lastElement(entries);
			MathElement ruleSymbol = ConsList.third(last);
			if (ruleSymbol == null)
				ruleSymbol = TagKeys.tagDeveloppement;
			MathElement formula = formulaPath(tree, changed);
			MathElement beforeNode = formula == null ? nodeAt(before, changed) : nodeAt(before, formula);
			MathElement afterNode = formula == null ? nodeAt(tree, changed) : nodeAt(tree, formula);
			MathElement highlight = formula == null ? TagKeys.tagRien
					: ConsList.cons(TagKeys.tagOrange, ConsList.tailAt(changed, ConsList.length(formula)));
			MathElement entry = new ConsList(new ConsList(beforeNode, TagKeys.tagRien), new ConsList(afterNode, highlight),
					ruleSymbol, field(rule(MathElement.toTextOrEmpty(ruleSymbol, '0', false)), "argument"), changed);
			MathElement.insertNode(tree, new ConsList(entry), TagKeys.tagExplication);
			MathElement label = MatrixLayout.textRun(Messages.translate(textKey(ruleSymbol)), "");
			int weight = level instanceof IntTerm ? IntTerm.intValue(level) : levelOf(ruleSymbol);
			result = ConsList.appendNewItem(result, new ConsList(tree, TagKeys.tagRien,
					changed == null ? TagKeys.tagRien : changed, label, IntTerm.createFromCode(weight)));
		}
		return result;
	}

	private static MathElement add(MathElement list, MathElement proposal) {
		return proposal == null ? list : ConsList.appendNewItem(list, proposal);
	}

	//******************************************************************************entry points

	/**
	 * The proposals for dropping the selection at the cursor, or null when the gesture performs
	 * no rule. node is the dragged expression; null when an operator was selected, whose drop
	 * distributes it over the operand where it falls. The root may hold the dragged selection
	 * wrapped in mark 2 (MouseEditor.computeDrop).
	 */
	public static MathElement simplifierCas(MathElement root, MathElement selection, MathElement cursor, MathElement node) {
		explicationCourte = false;
		if (root == null || !(selection instanceof ConsList) || !(cursor instanceof ConsList))
			return null;
		MathElement tree = ConsList.car(ExprBuilder.resolve(root, selection, MARK_MOVED));
		MathElement sel = indices(selection);
		MathElement cur = indices(cursor);
		MathElement flag = ConsList.lastElement(cursor);
		if (!isFlag(flag))
			flag = TagKeys.tagDedans;
		if (sel == null || cur == null || nodeAt(tree, sel) == null || nodeAt(tree, cur) == null)
			return null;
		MathElement result;
		try {
			if (node == null) {
				result = operatorDrop(tree, sel, cur);
			} else {
				result = null;
				result = add(result, commute(tree, sel, cur, flag));
				result = ConsList.concat(result, acrossRelation(tree, sel, cur, flag));
				result = ConsList.concat(result, distribute(tree, sel, cur, flag));
				result = add(result, enterParentheses(tree, sel, cur, flag));
				result = add(result, leaveParentheses(tree, sel, cur, flag));
				result = add(result, factorOut(tree, sel, cur, flag));
			}
		} catch (RuntimeException e) {
			app.format.StringUtil.log("simplifierCas : " + e);
			return null;
		}
		return result;
	}

	/**
	 * The target with the factor deposited on each of its operands with the operator, in front
	 * (tagDevant) or behind (tagDerriere): a·(b+c) gives a·b+a·c, (b+c)÷a gives b÷a+c÷a, (ab)^n
	 * gives a^n·b^n. Null when the operator does not distribute over the target, unless force,
	 * which deposits anyway (the error variants of drill exercises). reduce simplifies each new
	 * operand.
	 */
	public static MathElement deposeSansArgument(MathElement factor, MathElement operator, MathElement target,
			MathElement side, boolean reduce, boolean force) {
		if (factor == null || target == null)
			return null;
		MathElement inner = unparen(target);
		MathElement type = inner.getType();
		boolean distributes = isSum(inner) && (isProductType(operator) || operator == TagKeys.tagDiviser)
				|| (isProduct(inner) || type == TagKeys.tagDiviser) && operator == TagKeys.tagPuissance;
		if (!force && !distributes)
			return null;
		if (!(inner instanceof MathAtom) || MathAtom.countChildren(inner) < 1)
			return null;
		MathElement children = null;
		for (MathElement l = inner.getFirst(); l != null; l = ConsList.cdr(l)) {
			MathElement term = depose(factor, operator, ConsList.car(l), side);
			children = ConsList.appendNewItem(children, reduce ? reduce(term) : term);
		}
		return MathAtom.withChildren(inner, children);
	}

	/** One operand with the factor deposited on it. */
	private static MathElement depose(MathElement factor, MathElement operator, MathElement term, MathElement side) {
		boolean negative = term.getType() == TagKeys.tagMoins && operator != TagKeys.tagPlus;
		MathElement base = negative ? MathAtom.firstChild(term) : term;
		MathElement result;
		if (operator == TagKeys.tagPuissance) {
			result = binary(operator, base, factor, base.getLabel());
			negative = false;
			if (term.getType() == TagKeys.tagMoins)
				result = binary(operator, term, factor, base.getLabel());
		} else if (base.getType() == operator && isNary(base)) {
			int index = side == TagKeys.tagDerriere ? MathAtom.countChildren(base) : 0;
			result = withChildAt(base, index, operand(factor, operator));
		} else if (side == TagKeys.tagDerriere) {
			result = binary(operator, base, factor, base.getLabel());
		} else {
			result = binary(operator, factor, base, base.getLabel());
		}
		return negative ? DelimiterLayout.normalize(result) : result;
	}

	/**
	 * One step in the format of DistributionRules (tree targetPath tagRien x4 level notes): the
	 * factor leaves its place (the indices of placement) and enters the target with the operator,
	 * on the side given by placement's flag: as one more operand when the target is that operator
	 * (a+(b+c) gives (a+b+c)), else joined to its nearest operand (a+(b·c) with × gives (a·b·c),
	 * with + over a product, (a+b)·c). The rewritten node is marked 2. Null when the paths do not
	 * lead to nodes.
	 */
	public static MathElement construireDepose(MathElement root, MathElement path, MathElement factor, MathElement operator,
			MathElement placement, MathElement targetPath, MathElement level, MathElement ruleName, MathElement sourcePath,
			MathElement explanation) {
		if (root == null || factor == null || !(targetPath instanceof ConsList) || !(ConsList.car(targetPath) instanceof IntTerm))
			return null;
		MathElement target = indices(targetPath);
		if (nodeAt(root, target) == null)
			return null;
		MathElement side = ConsList.lastElement(placement);
		if (side != TagKeys.tagDerriere)
			side = TagKeys.tagDevant;
		MathElement tree = root;
		MathElement innerPath = unparenPath(root, target);
		MathElement source = indices(placement);
		if (source != null && nodeAt(root, source) != null && !startsWith(innerPath, source) && !startsWith(source, innerPath)) {
			MathElement kept = removeKeeping(root, source, innerPath, isProductType(operator) ? oneLike(factor) : zeroLike(factor));
			tree = ConsList.car(kept);
			innerPath = indices(ConsList.second(kept));
		}
		MathElement inner = nodeAt(tree, innerPath);
		if (inner == null)
			return null;
		MathElement entered;
		int count = MathAtom.countChildren(inner);
		if (inner.getType() == operator && isNary(inner)) {
			entered = withChildAt(inner, side == TagKeys.tagDerriere ? count : 0, operand(factor, operator));
		} else if (isNary(inner) && count > 0) {
			int index = side == TagKeys.tagDerriere ? count - 1 : 0;
			MathElement nearest = MathAtom.childAt(inner, index);
			MathElement joined = depose(factor, operator, nearest, side);
			entered = MathAtom.withChildren(inner, ConsList.concat(ConsList.takeFirst(ConsList.copy(inner.getFirst()), index),
					ConsList.cons(joined, ConsList.tailAt(ConsList.copy(inner.getFirst()), index + 1))));
		} else {
			entered = depose(factor, operator, inner, side);
		}
		tree = ExprBuilder.replaceAt(tree, innerPath, entered);
		MathElement marked = ExprBuilder.buildMultiple(innerPath, tree, MARK_MOVED);
		MathElement step = new ConsList(marked, innerPath, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagRien, level);
		MathElement notes = explanation == null ? new ConsList(TagKeys.tagExplication) : ConsList.copy(explanation);
		notes = ConsList.appendNewItem(notes, new ConsList((MathElement) null,
				new ConsList(marked, ConsList.cons(TagKeys.tagOrange, innerPath)), ruleName, (MathElement) null, sourcePath));
		return ConsList.appendNewItem(step, notes);
	}

	//******************************************************************************gestures

	/** A term moved among the operands of a commutative operator, or a side of a relation swapped. */
	private static MathElement commute(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		if (flag == TagKeys.tagDedans || ConsList.length(cur) != ConsList.length(sel))
			return null;
		MathElement parentPath = parentOf(sel);
		if (!samePath(parentPath, parentOf(cur)))
			return null;
		MathElement parent = nodeAt(tree, parentPath);
		int from = lastIndex(sel);
		int to = lastIndex(cur) + (flag == TagKeys.tagDerriere ? 1 : 0);
		if (to == from || to == from + 1)
			return null;
		if (isRelation(parent)) {
			MathElement type = parent.getType();
			if (!isSymmetric(type)) {
				MathElement swapped = MathElement.combineNodes(type, Symbol.of("commute_en"));
				if (swapped == null)
					return null;
				type = swapped;
			}
			MathElement newParent = MathAtom.buildNode(type, parent.getBody(),
					new ConsList(MathAtom.childAt(parent, 1), MathAtom.childAt(parent, 0)), parent.getLabel());
			return proposal(tree, ExprBuilder.replaceAt(tree, parentPath, newParent), parentPath, "commutativite");
		}
		if (!isNary(parent) || MathElement.combineNodes(parent.getType(), TagKeys.tagCommutatif) == null)
			return null;
		MathElement moved = MathAtom.childAt(parent, from);
		MathElement rest = MathAtom.withChildren(parent, withoutChild(parent, from));
		int index = to > from ? to - 1 : to;
		MathElement newParent = withChildAt(rest, index, moved);
		return proposal(tree, ExprBuilder.replaceAt(tree, parentPath, newParent), child(parentPath, index), "commutativite");
	}

	/**
	 * A term or a factor carried to the other member of a relation: a term changes its sign, a
	 * factor divides the other member, a divisor multiplies it; with an inequation, a negative
	 * factor turns the relation round.
	 */
	private static MathElement acrossRelation(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		// the relation holding the selection, and the member it is in
		MathElement relationPath = null;
		boolean found = false;
		for (int depth = ConsList.length(sel) - 1; depth >= 0 && !found; depth--) {
			relationPath = ConsList.takeFirst(sel, depth);
			found = isRelation(nodeAt(tree, relationPath));
		}
		if (!found)
			return null;
		MathElement relation = nodeAt(tree, relationPath);
		int depth = ConsList.length(relationPath);
		int side = ConsList.intAt(sel, depth);
		MathElement memberPath = child(relationPath, side);
		MathElement otherPath = child(relationPath, 1 - side);
		if (!startsWith(cur, otherPath))
			return null;
		MathElement member = nodeAt(tree, memberPath);
		MathElement moved = nodeAt(tree, sel);
		MathElement result = null;
		boolean whole = samePath(sel, memberPath);
		boolean direct = samePath(parentOf(sel), memberPath);
		if (whole || direct && isSum(member)) {
			// additive: the term leaves with its sign changed
			MathElement kept = removeKeeping(tree, sel, otherPath, zeroLike(moved));
			MathElement t1 = ConsList.car(kept);
			MathElement newOther = indices(ConsList.second(kept));
			MathElement other = nodeAt(t1, newOther);
			MathElement negated = DelimiterLayout.normalize(moved);
			MathElement received;
			if (isZero(other)) {
				received = negated;
			} else if (isSum(other)) {
				int index = MathAtom.countChildren(other);
				if (samePath(parentOf(cur), otherPath) && flag != TagKeys.tagDedans)
					index = lastIndex(cur) + (flag == TagKeys.tagDerriere ? 1 : 0);
				received = withChildAt(other, index, negated);
			} else if (samePath(cur, otherPath) && flag == TagKeys.tagDevant) {
				received = MathAtom.buildNode(TagKeys.tagPlus, null, new ConsList(negated, other), other.getLabel());
			} else {
				received = MathAtom.buildNode(TagKeys.tagPlus, null, new ConsList(other, negated), other.getLabel());
			}
			String name = moved.getType() == TagKeys.tagMoins ? "ajouter_membres" : "soustraire_membres";
			if (reduces(name))
				received = reduce(received);
			MathElement t2 = ExprBuilder.replaceAt(t1, newOther, received);
			result = add(result, proposal(tree, t2, newOther, name));
		} else if (direct && isProduct(member)) {
			// a factor divides the other member
			int sign = signOf(moved);
			if (isZero(moved))
				return null;
			boolean symmetric = isSymmetric(relation.getType());
			if (!symmetric && sign == 0)
				return null;
			MathElement kept = removeKeeping(tree, sel, otherPath, oneLike(moved));
			MathElement t1 = ConsList.car(kept);
			MathElement newOther = indices(ConsList.second(kept));
			MathElement other = nodeAt(t1, newOther);
			String name = "diviser_membres";
			if (!symmetric)
				name = sign > 0 ? "diviser_membres_positif" : "diviser_membres_negatif";
			MathElement quotient = binary(TagKeys.tagDiviser, other, moved, other.getLabel());
			MathElement t2 = ExprBuilder.replaceAt(t1, newOther, reduces(name) ? reduce(quotient) : quotient);
			if (!symmetric) {
				if (sign < 0)
					t2 = turnRelation(t2, relationPath);
			}
			result = add(result, proposal(tree, t2, newOther, name));
		} else if (direct && member.getType() == TagKeys.tagDiviser && lastIndex(sel) == 1) {
			// a divisor multiplies the other member
			int sign = signOf(moved);
			boolean symmetric = isSymmetric(relation.getType());
			if (!symmetric && sign == 0)
				return null;
			MathElement t1 = ExprBuilder.replaceAt(tree, memberPath, MathAtom.firstChild(member));
			MathElement other = nodeAt(t1, otherPath);
			String name = "multiplier_membres";
			if (!symmetric)
				name = sign > 0 ? "multiplier_membres_positif" : "multiplier_membres_negatif";
			MathElement product = binary(TagKeys.tagMultiplier, other, moved, other.getLabel());
			MathElement t2 = ExprBuilder.replaceAt(t1, otherPath, reduces(name) ? reduce(product) : product);
			if (!symmetric) {
				if (sign < 0)
					t2 = turnRelation(t2, relationPath);
			}
			result = add(result, proposal(tree, t2, otherPath, name));
		}
		return result;
	}

	/** The relation at path turned round (< becomes >), its members kept in place. */
	private static MathElement turnRelation(MathElement tree, MathElement path) {
		MathElement relation = nodeAt(tree, path);
		MathElement turned = MathElement.combineNodes(relation.getType(), Symbol.of("commute_en"));
		if (turned == null)
			return tree;
		return ExprBuilder.replaceAt(tree, path, MathAtom.buildNode(turned, relation.getBody(), relation.getFirst(), relation.getLabel()));
	}

	/**
	 * A factor dropped inside a sum it multiplies (developpement), a divisor dropped inside the
	 * sum it divides, an exponent dropped inside the product, quotient or sum it raises.
	 */
	private static MathElement distribute(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		MathElement parentPath = parentOf(sel);
		MathElement parent = nodeAt(tree, parentPath);
		if (!(parent instanceof MathAtom) || sel == null)
			return null;
		int from = lastIndex(sel);
		MathElement operator;
		if (isProduct(parent))
			operator = TagKeys.tagMultiplier;
		else if (parent.getType() == TagKeys.tagDiviser && from == 1)
			operator = TagKeys.tagDiviser;
		else if (parent.getType() == TagKeys.tagPuissance && from == 1)
			operator = TagKeys.tagPuissance;
		else
			return null;
		// the sibling the cursor is in
		if (!startsWith(cur, parentPath) || ConsList.length(cur) <= ConsList.length(parentPath) + 1)
			return null;
		int into = ConsList.intAt(cur, ConsList.length(parentPath));
		if (into == from)
			return null;
		if (operator != TagKeys.tagMultiplier && into != 0)
			return null;
		MathElement factor = nodeAt(tree, sel);
		return distributeInto(tree, parentPath, sel, child(parentPath, into), operator, factor);
	}

	/** Shared by the drop of a factor and the drop of an operator. */
	private static MathElement distributeInto(MathElement tree, MathElement parentPath, MathElement factorPath,
			MathElement targetPath, MathElement operator, MathElement factor) {
		MathElement parent = nodeAt(tree, parentPath);
		MathElement target = unparen(nodeAt(tree, targetPath));
		if (target == null)
			return null;
		boolean applies = operator == TagKeys.tagPuissance
				? isSum(target) || isProduct(target) || target.getType() == TagKeys.tagDiviser || target.getType() == TagKeys.tagPuissance
				: isSum(target);
		if (!applies)
			return null;
		MathElement work = tree;
		MathElement path = parentPath;
		MathElement innerTargetPath = unparenPath(tree, targetPath);
		if (operator == TagKeys.tagMultiplier && MathAtom.countChildren(parent) > 2) {
			// the other factors stay: only the sum is rewritten
			MathElement kept = removeKeeping(tree, factorPath, targetPath, oneLike(factor));
			work = ConsList.car(kept);
			// the sum keeps its parentheses among the other factors
			path = unparenPath(work, indices(ConsList.second(kept)));
		}
		MathElement depth = IntTerm.createFromCode(levelOf(rule("developpement")) - 1);
		MathElement steps;
		if (AppState.isDrill()) {
			steps = DistributionRules.buildPowerRule(work, path, factorPath, innerTargetPath, target, operator, factor, null);
		} else {
			steps = DistributionRules.buildDistribution(null, work, path, target, operator, factor, depth, null);
		}
		return fromSteps(tree, steps, null);
	}

	/** The operator at sel is distributed over the operand the cursor is in. */
	private static MathElement operatorDrop(MathElement tree, MathElement sel, MathElement cur) {
		MathElement op = nodeAt(tree, sel);
		if (!(op instanceof MathAtom) || !startsWith(cur, sel) || ConsList.length(cur) <= ConsList.length(sel))
			return null;
		int into = ConsList.intAt(cur, ConsList.length(sel));
		MathElement operator;
		int factorIndex;
		if (isProduct(op) && MathAtom.countChildren(op) == 2) {
			operator = TagKeys.tagMultiplier;
			factorIndex = 1 - into;
		} else if (op.getType() == TagKeys.tagDiviser && into == 0) {
			operator = TagKeys.tagDiviser;
			factorIndex = 1;
		} else if (op.getType() == TagKeys.tagPuissance && into == 0) {
			operator = TagKeys.tagPuissance;
			factorIndex = 1;
		} else {
			return null;
		}
		MathElement factorPath = child(sel, factorIndex);
		return distributeInto(tree, sel, factorPath, child(sel, into), operator, nodeAt(tree, factorPath));
	}

	/** A term (or factor) dropped inside the parentheses of a sibling of the same operator. */
	private static MathElement enterParentheses(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		MathElement parentPath = parentOf(sel);
		MathElement parent = nodeAt(tree, parentPath);
		if (!isSum(parent) && !isProduct(parent) || flag == TagKeys.tagDedans)
			return null;
		if (!startsWith(cur, parentPath) || ConsList.length(cur) < ConsList.length(parentPath) + 3)
			return null;
		int into = ConsList.intAt(cur, ConsList.length(parentPath));
		if (into == lastIndex(sel))
			return null;
		MathElement siblingPath = child(parentPath, into);
		MathElement sibling = nodeAt(tree, siblingPath);
		boolean opposite = false;
		MathElement groupPath = siblingPath;
		if (sibling.getType() == TagKeys.tagMoins && isSum(parent)) {
			opposite = true;
			groupPath = child(siblingPath, 0);
		}
		if (nodeAt(tree, groupPath).getType() != TagKeys.tagParenthese)
			return null;
		MathElement innerPath = child(groupPath, 0);
		MathElement inner = nodeAt(tree, innerPath);
		if (!samePath(parentOf(cur), innerPath))
			return null;
		MathElement moved = nodeAt(tree, sel);
		if (!sameFamily(parent, inner)) {
			// a term does not enter a product, nor a factor a sum
			return isSum(parent) ? proposal(tree, tree, null, "pas_entree_add_produit") : null;
		}
		int index = lastIndex(cur) + (flag == TagKeys.tagDerriere ? 1 : 0);
		MathElement kept = removeKeeping(tree, sel, innerPath, isSum(parent) ? zeroLike(moved) : oneLike(moved));
		MathElement t1 = ConsList.car(kept);
		MathElement newInner = indices(ConsList.second(kept));
		MathElement entering = opposite ? DelimiterLayout.normalize(moved) : moved;
		MathElement t2 = ExprBuilder.replaceAt(t1, newInner, withChildAt(nodeAt(t1, newInner), index, entering));
		return proposal(tree, t2, newInner, opposite ? "oppose_addition_entree" : "associativite_entree");
	}

	/** A term (or factor) taken out of parentheses into the enclosing operator of the same kind. */
	private static MathElement leaveParentheses(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		MathElement innerPath = parentOf(sel);
		MathElement inner = nodeAt(tree, innerPath);
		if (!isSum(inner) && !isProduct(inner) || flag == TagKeys.tagDedans || ConsList.length(innerPath) < 2)
			return null;
		MathElement groupPath = parentOf(innerPath);
		if (nodeAt(tree, groupPath).getType() != TagKeys.tagParenthese)
			return null;
		MathElement siblingPath = groupPath;
		boolean opposite = false;
		MathElement up = nodeAt(tree, parentOf(groupPath));
		if (up != null && up.getType() == TagKeys.tagMoins && ConsList.length(groupPath) >= 2) {
			opposite = true;
			siblingPath = parentOf(groupPath);
		}
		MathElement outerPath = parentOf(siblingPath);
		MathElement outer = nodeAt(tree, outerPath);
		if (!samePath(parentOf(cur), outerPath) || startsWith(cur, siblingPath) && !samePath(cur, siblingPath))
			return null;
		MathElement moved = nodeAt(tree, sel);
		if (!sameFamily(outer, inner) || opposite && !isSum(outer)) {
			if (isProduct(outer) && isSum(inner))
				return proposal(tree, tree, null, "pas_sortie_add_produit");
			return null;
		}
		// the place among the outer operands, found again once the term has left
		MathElement target = child(outerPath, lastIndex(cur));
		MathElement kept = removeKeeping(tree, sel, target, isSum(inner) ? zeroLike(moved) : oneLike(moved));
		MathElement t1 = ConsList.car(kept);
		MathElement newTarget = indices(ConsList.second(kept));
		MathElement newOuterPath = parentOf(newTarget);
		int index = lastIndex(newTarget) + (flag == TagKeys.tagDerriere ? 1 : 0);
		MathElement leaving = opposite ? DelimiterLayout.normalize(moved) : moved;
		MathElement t2 = ExprBuilder.replaceAt(t1, newOuterPath, withChildAt(nodeAt(t1, newOuterPath), index, leaving));
		return proposal(tree, t2, child(newOuterPath, index), opposite ? "oppose_addition_sortie" : "associativite_sortie");
	}

	/**
	 * A factor common to every term of a sum, dropped in front of (or behind) the sum, is put in
	 * factor: ab+ac gives a(b+c).
	 */
	private static MathElement factorOut(MathElement tree, MathElement sel, MathElement cur, MathElement flag) {
		if (flag == TagKeys.tagDedans)
			return null;
		MathElement moved = nodeAt(tree, sel);
		// the sum: parent of the term holding the factor, or of the selection itself
		MathElement termPath = isProduct(nodeAt(tree, parentOf(sel))) ? parentOf(sel) : sel;
		MathElement sumPath = parentOf(termPath);
		MathElement sum = nodeAt(tree, sumPath);
		if (!isSum(sum) || termPath == null)
			return null;
		boolean front = false;
		int count = MathAtom.countChildren(sum);
		if (samePath(cur, sumPath) || samePath(cur, child(sumPath, 0)) && flag == TagKeys.tagDevant
				|| samePath(cur, child(sumPath, count - 1)) && flag == TagKeys.tagDerriere)
			front = flag == TagKeys.tagDevant;
		else
			return null;
		MathElement quotients = null;
		for (MathElement l = sum.getFirst(); l != null; l = ConsList.cdr(l)) {
			MathElement q = withoutFactor(ConsList.car(l), moved);
			if (q == null)
				return null;
			if (reduces("mise_en_facteur"))
				q = reduce(q);
			quotients = ConsList.appendNewItem(quotients, q);
		}
		MathElement rest = DelimiterLayout.wrapStack(MathAtom.withChildren(sum, quotients));
		MathElement product = front ? MathAtom.buildNode(TagKeys.tagMultiplier, null, new ConsList(operand(moved, TagKeys.tagMultiplier), rest), sum.getLabel())
				: MathAtom.buildNode(TagKeys.tagMultiplier, null, new ConsList(rest, operand(moved, TagKeys.tagMultiplier)), sum.getLabel());
		return proposal(tree, ExprBuilder.replaceAt(tree, sumPath, product), sumPath, "mise_en_facteur");
	}

	/** The term divided by the factor it holds (1 for the factor itself), or null. */
	private static MathElement withoutFactor(MathElement term, MathElement factor) {
		if (MathAtom.equalsWithFlag(unparen(term), unparen(factor)))
			return oneLike(term);
		if (term.getType() == TagKeys.tagMoins) {
			MathElement inner = withoutFactor(MathAtom.firstChild(term), factor);
			return inner == null ? null : DelimiterLayout.normalize(inner);
		}
		if (isProduct(term)) {
			int index = 0;
			for (MathElement l = term.getFirst(); l != null; l = ConsList.cdr(l), index++) {
				if (MathAtom.equalsWithFlag(unparen(ConsList.car(l)), unparen(factor))) {
					MathElement others = withoutChild(term, index);
					return ConsList.cdr(others) == null ? ConsList.car(others) : MathAtom.withChildren(term, others);
				}
			}
		}
		return null;
	}
}
