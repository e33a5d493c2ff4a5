package rules;

import app.format.BoardView;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.TagKeys;

/**
 * What the Ctrl key does when it is pressed and released alone ("CtrlSeul"): the selection
 * widens to the expression that holds it, so that repeated presses select a factor, its term,
 * the member, the whole formula, ready to be dragged. With a cursor and no selection, the
 * expression next to the cursor is selected. The selection never leaves the formula.
 */
public class CtrlActions {

	private CtrlActions() {
	}

	/** A list of one candidate (root cursor selection), or null when nothing can be selected. */
	public static MathElement apply(BoardView doc, MathElement root, MathElement cursor, MathElement selection) {
		if (root == null)
			return null;
		MathElement selected = indices(selection);
		MathElement widened;
		if (selected != null) {
			widened = parentPath(selected);
			// parentheses are selected with their content
			while (widened != null && nodeAt(root, widened) != null && MathAtom.countChildren(nodeAt(root, widened)) == 1
					&& !isFormulaTop(root, widened))
				widened = parentPath(widened);
		} else {
			widened = indices(cursor);
		}
		if (widened == null || !insideFormula(root, widened))
			return null;
		return new ConsList(new ConsList(root, TagKeys.tagRien, widened));
	}

	private static MathElement indices(MathElement route) {
		if (!(route instanceof ConsList))
			return null;
		if (ConsList.car(route) == TagKeys.tagExpression || ConsList.car(route) == TagKeys.tagOperateur)
			route = ConsList.cdr(route);
		MathElement path = null;
		for (; route instanceof ConsList && ConsList.car(route) instanceof IntTerm; route = ConsList.cdr(route))
			path = ConsList.appendNewItem(path, ConsList.car(route));
		return path;
	}

	private static MathElement parentPath(MathElement path) {
		return ConsList.takeFirst(path, ConsList.length(path) - 1);
	}

	private static MathElement nodeAt(MathElement root, MathElement path) {
		MathElement node = root;
		for (MathElement p = path; p != null && node != null; p = ConsList.cdr(p))
			node = MathAtom.childAt(node, ConsList.carInt(p));
		return node;
	}

	private static boolean isFormula(MathElement node) {
		return node instanceof NumberFormula && !(node instanceof LayoutBox);
	}

	/** Whether the path leads to a formula node, or into one. */
	private static boolean insideFormula(MathElement root, MathElement path) {
		MathElement node = root;
		for (MathElement p = path; p != null && node != null; p = ConsList.cdr(p)) {
			node = MathAtom.childAt(node, ConsList.carInt(p));
			if (isFormula(node))
				return true;
		}
		return false;
	}

	/** Whether the node at path is a formula whose parent is not one (a formula of a paragraph). */
	private static boolean isFormulaTop(MathElement root, MathElement path) {
		return isFormula(nodeAt(root, path)) && !insideFormula(root, parentPath(path));
	}
}
