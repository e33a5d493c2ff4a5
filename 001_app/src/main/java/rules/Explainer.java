package rules;

import app.format.ConsList;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.TagKeys;
import app2.Messages;
import app2.Settings;

/**
 * The "expliquer" command: the paragraph explaining the last calculation step or drag and drop,
 * put under the paragraph of the changed formula. The step left its explanation on the new tree
 * under tagExplication: a list of entries (before after rule argument path), before and after
 * being pairs (expression highlight) (StepGenerator, ExpressionRules). The options of the
 * "Calcul" palette set how much is said: Settings.scale is the explanation level of the dynamic
 * algebra (0 none, 1 the rule, 2 the rule and the formulas before and after) and
 * Settings.snapEnabled adds the description of the gesture.
 */
public class Explainer {

	private static final String STYLE = "%quote:1;";

	private Explainer() {
	}

	/**
	 * A list of one candidate (tree cursor selection) holding the explanation paragraph, or null
	 * when there is nothing to explain. context is the tree before the step, used when the step
	 * did not keep the expression it changed. With answer or summary, the explanation is the
	 * text of the rule only; comment changes nothing.
	 */
	public static MathElement explain(MathElement root, MathElement cursor, MathElement selection, MathElement context,
			boolean answer, boolean summary, boolean comment) {
		if (root == null || Settings.scale <= 0)
			return null;
		MathElement entries = MathElement.combineNodes(root, TagKeys.tagExplication);
		if ((entries == null || entries == TagKeys.tagRien) && context != null && context != root)
			entries = MathElement.combineNodes(context, TagKeys.tagExplication);
		if (!(entries instanceof ConsList))
			return null;
		if (ConsList.car(entries) == TagKeys.tagExplication)
			entries = ConsList.cdr(entries);
		boolean brief = ExpressionRules.explicationCourte || summary || answer || Settings.scale < 2;
		MathElement path = null;
		MathElement paragraph = null;
		for (MathElement l = entries; l != null; l = ConsList.cdr(l)) {
			MathElement entry = ConsList.car(l);
			if (!(entry instanceof ConsList))
				continue;
			MathElement entryPath = ConsList.nthElement(entry, 4);
			if (entryPath instanceof ConsList)
				path = entryPath;
			paragraph = describe(paragraph, entry, context, brief);
		}
		if (paragraph == null)
			return null;
		if (path == null)
			path = pathOf(selection);
		if (path == null)
			path = pathOf(cursor);
		MathElement inserted = insertAfterParagraph(root, path, paragraph);
		if (inserted == null)
			return null;
		// the new tree has been explained: the command is not run again on it
		MathElement.insertNode(inserted, null, TagKeys.tagExplication);
		return new ConsList(new ConsList(inserted, cursor, selection));
	}

	/** The paragraph with the text of one entry added (a new paragraph when it is null). */
	private static MathElement describe(MathElement paragraph, MathElement entry, MathElement context, boolean brief) {
		MathElement rule = ConsList.third(entry);
		if (rule == null || rule == TagKeys.tagRien)
			return paragraph;
		String ruleName = MathElement.toTextOrEmpty(rule, '0', false);
		StringBuilder text = new StringBuilder(Messages.translate(ExpressionRules.textKey(rule)));
		MathElement gesture = ExpressionRules.field(rule, "geste");
		if (Settings.snapEnabled && gesture != null && !ExpressionRules.explicationCourte)
			text.append(" (").append(Messages.translate(MathElement.toTextOrEmpty(gesture, '0', false))).append(")");
		if (ruleName.equals(""))
			return paragraph;
		MathElement formulas = null;
		MathElement argument = ConsList.nthElement(entry, 3);
		if (argument == null)
			argument = ExpressionRules.field(rule, "argument");
		if (argument instanceof NumberFormula && !(argument instanceof LayoutBox))
			formulas = ConsList.appendNewItem(formulas, argument);
		if (!brief) {
			MathElement before = expressionOf(ConsList.car(entry));
			if (before == null && context != null) {
				MathElement entryPath = ConsList.nthElement(entry, 4);
				if (entryPath instanceof ConsList)
					before = formulaIn(context, entryPath);
			}
			MathElement after = expressionOf(ConsList.second(entry));
			if (before != null && after != null) {
				formulas = ConsList.appendNewItem(formulas, before);
				formulas = ConsList.appendNewItem(formulas, after);
			}
		}
		if (paragraph == null) {
			paragraph = MathElement.parseParagraph(null, encode(text.toString()) + " ", true, false, STYLE, null);
		} else {
			paragraph = MathElement.appendTextParagraph(paragraph, " ; " + encode(text.toString()) + " ", false);
		}
		if (paragraph == null)
			return null;
		int count = ConsList.length(formulas);
		int index = 0;
		for (MathElement f = formulas; f != null; f = ConsList.cdr(f), index++) {
			if (index > 0 && index == count - 1 && count >= 2)
				paragraph = MathElement.appendTextParagraph(paragraph, " \u2192 ", false);
			else if (index > 0)
				paragraph = MathElement.appendTextParagraph(paragraph, " : ", false);
			paragraph = MathElement.appendParagraphElement(paragraph, ConsList.car(f));
		}
		return paragraph;
	}

	/**
	 * The expression of a pair (expression highlight): with a highlight (tagOrange . path) on a
	 * whole tree, the formula holding the highlighted node.
	 */
	private static MathElement expressionOf(MathElement pair) {
		if (!(pair instanceof ConsList))
			return null;
		MathElement expression = ConsList.car(pair);
		if (expression == null)
			return null;
		// a step marks the node it rewrote (mark 2); the explanation shows it plain
		expression = ConsList.car(ExprBuilder.resolve(expression, TagKeys.tagRien, 2));
		MathElement highlight = ConsList.second(pair);
		if (expression instanceof LayoutBox && highlight instanceof ConsList && ConsList.car(highlight) == TagKeys.tagOrange)
			expression = formulaIn(expression, ConsList.cdr(highlight));
		if (!(expression instanceof NumberFormula) || expression instanceof LayoutBox)
			return null;
		return expression;
	}

	/** The outermost formula on the path from the root. */
	private static MathElement formulaIn(MathElement root, MathElement path) {
		MathElement node = root;
		for (MathElement p = path; p instanceof ConsList && ConsList.car(p) instanceof IntTerm && node != null; p = ConsList.cdr(p)) {
			node = MathAtom.childAt(node, ConsList.carInt(p));
			if (node instanceof NumberFormula && !(node instanceof LayoutBox))
				return node;
		}
		return null;
	}

	/** The child indices of a selection or cursor, without its leading tag or trailing flag. */
	private static MathElement pathOf(MathElement route) {
		if (!(route instanceof ConsList))
			return null;
		if (!(ConsList.car(route) instanceof IntTerm))
			route = ConsList.cdr(route);
		MathElement path = null;
		for (; route instanceof ConsList && ConsList.car(route) instanceof IntTerm; route = ConsList.cdr(route))
			path = ConsList.appendNewItem(path, ConsList.car(route));
		return path;
	}

	/** The root with the paragraph put after the paragraph the path goes through, or null. */
	private static MathElement insertAfterParagraph(MathElement root, MathElement path, MathElement paragraph) {
		MathElement node = root;
		MathElement walked = null;
		MathElement paragraphPath = null;
		for (MathElement p = path; p != null && node != null; p = ConsList.cdr(p)) {
			node = MathAtom.childAt(node, ConsList.carInt(p));
			walked = ConsList.appendNewItem(walked, ConsList.car(p));
			if (node != null && node.getType() == TagKeys.tagParagraphe)
				paragraphPath = ConsList.copy(walked);
		}
		if (paragraphPath == null)
			return null;
		MathElement containerPath = ConsList.takeFirst(paragraphPath, ConsList.length(paragraphPath) - 1);
		MathElement container = containerPath == null ? root : nodeAt(root, containerPath);
		int index = IntTerm.intValue(ConsList.lastElement(paragraphPath)) + 1;
		MathElement existing = MathAtom.childAt(container, index - 1);
		MathElement placed = MathAtom.buildNode(paragraph.getType(), existing.getBody(), paragraph.getFirst(), paragraph.getLabel());
		MathElement children = ConsList.copy(container.getFirst());
		MathElement newChildren = ConsList.concat(ConsList.takeFirst(children, index),
				ConsList.cons(placed, ConsList.tailAt(children, index)));
		return ExprBuilder.replaceAt(root, containerPath, MathAtom.withChildren(container, newChildren));
	}

	private static MathElement nodeAt(MathElement root, MathElement path) {
		MathElement node = root;
		for (MathElement p = path; p != null && node != null; p = ConsList.cdr(p))
			node = MathAtom.childAt(node, ConsList.carInt(p));
		return node;
	}

	/** Text for parseParagraph: the characters the markup reader treats specially, coded. */
	private static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '~' || c == '[' || c == ']' || c == '<')
				sb.append('~').append(String.format("%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
