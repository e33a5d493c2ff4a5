package app.format;

/**
 * Aligns a cursor in place, so that it names the element an edit acts on. A cursor is a list of
 * child indices ending in tagDevant, tagDerriere or tagDedans; behind element k and in front of
 * element k + 1 are the same place.
 */
public final class PathAligner {

    private PathAligner() {
    }

    /** A cursor at the edge of a layout container goes to the edge of its content. */
    public static void normalize(MathElement root, MathElement path) {
        CellLookup.normalizeCursor(path, root);
    }

    /**
     * Normalizes the cursor, then brings a last index left out of range by an edit back on the
     * nearest element (after the last one: behind it; before the first: in front of it). With
     * TagKeys.alignAlgebre, a cursor in front of the first letter or behind the last letter of a
     * word stands in front of or behind the word itself, so that the edit acts on the operator
     * around the word.
     */
    public static void align(MathElement root, MathElement path, MathElement mode) {
        normalize(root, path);
        if (!(path instanceof ConsList)) {
            return;
        }
        int n = 0;
        MathElement parent = null;
        MathElement node = root;
        for (MathElement p = path; p instanceof ConsList && ConsList.car(p) instanceof IntTerm; p = ConsList.cdr(p)) {
            if (node == null) {
                return;
            }
            parent = node;
            node = MathAtom.childAt(node, ConsList.carInt(p));
            n++;
        }
        if (n == 0) {
            return;
        }
        MathElement cell = ConsList.tailAt(path, n - 1);
        MathElement flag = ConsList.second(cell);
        if (flag != TagKeys.tagDevant && flag != TagKeys.tagDerriere) {
            return;
        }
        int count = MathAtom.countChildren(parent);
        if (count == 0) {
            return;
        }
        int index = ConsList.carInt(cell);
        if (index >= count) {
            index = count - 1;
            flag = TagKeys.tagDerriere;
        } else if (index < 0) {
            index = 0;
            flag = TagKeys.tagDevant;
        }
        ConsList.setCar(cell, IntTerm.createFromCode(index));
        ConsList.setCar(ConsList.cdr(cell), flag);
        if (mode == TagKeys.alignAlgebre && n >= 2 && parent instanceof WordTerm
                && (index == 0 && flag == TagKeys.tagDevant || index == count - 1 && flag == TagKeys.tagDerriere)) {
            ConsList.setCdr(ConsList.tailAt(path, n - 2), new ConsList(flag));
        }
    }
}
