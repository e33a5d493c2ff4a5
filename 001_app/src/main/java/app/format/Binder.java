package app.format;

import java.util.ArrayList;

/**
 * Caret bindings: a caret is a list (i0 i1 ... ik side) of child indexes from the root down to a
 * node, then a side, tagDevant (before the node), tagDerriere (after it) or tagDedans (inside an
 * empty node). One place in the tree can be written at several levels: after a word is also after
 * its last letter. These helpers move a caret between those levels (tagBas: down to the deepest
 * form, tagHaut: up to the highest form), give it one canonical form so that carets can be
 * compared, step it left, right, up and down, and stretch two selection ends to whole operands.
 * Carets are rewritten in place, so every holder of the same list sees the change.
 */
public final class Binder {

    /** Caret and column of the last vertical move, so successive moves keep their column. */
    private static BoardView stickyView = null;
    private static MathElement stickyCursor = null;
    private static int stickyX = 0;

    public static void initBindings() {
        stickyView = null;
        stickyCursor = null;
        stickyX = 0;
    }

    // ----------------------------------------------------------------
    // Carets as index arrays
    // ----------------------------------------------------------------

    /** A decoded caret: the indexes and the side. */
    private static final class Caret {
        int[] path;
        MathElement side;
        int x, y;

        Caret(int[] path, MathElement side) {
            this.path = path;
            this.side = side;
        }
    }

    private static boolean isSide(MathElement e) {
        return e == TagKeys.tagDevant || e == TagKeys.tagDerriere || e == TagKeys.tagDedans;
    }

    /** Decodes a caret list; null when it is not (indexes... side). */
    private static Caret decode(MathElement cursor) {
        if (!(cursor instanceof ConsList))
            return null;
        int n = ConsList.length(cursor);
        MathElement side = ConsList.lastElement(cursor);
        if (!isSide(side))
            return null;
        int[] path = new int[n - 1];
        MathElement l = cursor;
        for (int k = 0; k < n - 1; k++) {
            MathElement e = ConsList.car(l);
            if (!(e instanceof IntTerm))
                return null;
            path[k] = IntTerm.intValue(e);
            l = ConsList.cdr(l);
        }
        return new Caret(path, side);
    }

    private static MathElement encode(Caret c) {
        MathElement list = new ConsList(c.side);
        for (int k = c.path.length - 1; k >= 0; k--)
            list = ConsList.cons(IntTerm.createFromCode(c.path[k]), list);
        return list;
    }

    /** Rewrites the cells of cursor so that it holds c. */
    private static void store(MathElement cursor, Caret c) {
        MathElement list = encode(c);
        ConsList.setCar(cursor, ConsList.car(list));
        ConsList.setCdr(cursor, ConsList.cdr(list));
    }

    private static boolean same(Caret a, Caret b) {
        if (a.side != b.side || a.path.length != b.path.length)
            return false;
        for (int k = 0; k < a.path.length; k++)
            if (a.path[k] != b.path[k])
                return false;
        return true;
    }

    private static int[] append(int[] path, int index) {
        int[] p = new int[path.length + 1];
        System.arraycopy(path, 0, p, 0, path.length);
        p[path.length] = index;
        return p;
    }

    private static int[] prefix(int[] path, int length) {
        int[] p = new int[length];
        System.arraycopy(path, 0, p, 0, length);
        return p;
    }

    // ----------------------------------------------------------------
    // Tree access
    // ----------------------------------------------------------------

    private static MathElement children(MathElement node) {
        return node instanceof MathAtom ? node.getFirst() : null;
    }

    private static int childCount(MathElement node) {
        return ConsList.length(children(node));
    }

    /** The node at path, or null when the path leaves the tree. */
    private static MathElement nodeAt(MathElement root, int[] path, int length) {
        MathElement node = root;
        for (int k = 0; k < length && node != null; k++) {
            if (path[k] < 0 || path[k] >= childCount(node))
                return null;
            node = ConsList.nthElement(children(node), path[k]);
        }
        return node;
    }

    /**
     * A caret does not go below a node whose children are not tree nodes (a letter holds its
     * character, a digit its figure), nor into an empty node, which is entered as a whole.
     */
    private static boolean isLeaf(MathElement node, MathElement parent) {
        return !(ConsList.car(children(node)) instanceof MathAtom) || isEmpty(node, parent);
    }

    /** An empty slot of a formula (a blank that is not a space between words of a paragraph). */
    private static boolean isEmpty(MathElement node, MathElement parent) {
        return MathAtom.isEmptyNode(node) && !isParagraph(parent);
    }

    private static boolean isParagraph(MathElement node) {
        return node instanceof LayoutBox && node.getType() == TagKeys.tagParagraphe;
    }

    /**
     * Nodes whose edges are the edges of their first and last child: text boxes, words and digit
     * runs. A caret after a fraction is not at the end of its denominator, but a caret after a
     * word is after its last letter.
     */
    private static boolean isTransparent(MathElement node) {
        return node instanceof LayoutBox || node instanceof WordTerm
                || (node != null && node.getType() == TagKeys.tagNat);
    }

    /** Sequences whose consecutive children touch: before child j is after child j-1. */
    private static boolean isInline(MathElement node) {
        return isParagraph(node) || node instanceof WordTerm
                || (node != null && node.getType() == TagKeys.tagNat);
    }

    // ----------------------------------------------------------------
    // Levels of a caret
    // ----------------------------------------------------------------

    /** Moves c down to the deepest level that names the same place. */
    private static void lower(MathElement root, Caret c) {
        while (true) {
            MathElement parent = c.path.length == 0 ? null : nodeAt(root, c.path, c.path.length - 1);
            MathElement node = nodeAt(root, c.path, c.path.length);
            if (node == null || !isTransparent(node) || isLeaf(node, parent))
                return;
            int n = childCount(node);
            if (n == 0)
                return;
            if (c.side == TagKeys.tagDerriere) {
                c.path = append(c.path, n - 1);
            } else {
                c.path = append(c.path, 0);
                c.side = TagKeys.tagDevant;
            }
        }
    }

    /**
     * Moves c up while it sits on the first or last child of a word or a digit run. It stays inside
     * text boxes, so a caret at the end of a paragraph stays in that paragraph.
     */
    private static void raise(MathElement root, Caret c) {
        while (c.path.length > 0 && c.side != TagKeys.tagDedans) {
            int last = c.path[c.path.length - 1];
            int[] up = prefix(c.path, c.path.length - 1);
            MathElement parent = nodeAt(root, up, up.length);
            if (parent == null || parent instanceof LayoutBox || !isTransparent(parent))
                return;
            boolean edge = c.side == TagKeys.tagDevant ? last == 0 : last == childCount(parent) - 1;
            if (!edge)
                return;
            c.path = up;
        }
    }

    /**
     * The canonical form: the deepest one, where "before child j" of a word or paragraph is
     * written "after child j-1".
     */
    private static void canonical(MathElement root, Caret c) {
        lower(root, c);
        if (c.side != TagKeys.tagDevant)
            return;
        int[] p = c.path;
        while (p.length > 0) {
            int j = p[p.length - 1];
            int[] up = prefix(p, p.length - 1);
            MathElement parent = nodeAt(root, up, up.length);
            if (parent == null)
                return;
            if (j > 0 && isInline(parent)) {
                c.path = append(up, j - 1);
                c.side = TagKeys.tagDerriere;
                lower(root, c);
                return;
            }
            if (j != 0 || !isTransparent(parent))
                return;
            p = up;
        }
    }

    /** Rewrites cursor at the level tag names: tagBas the deepest, tagHaut the highest. */
    public static void mark(MathElement root, MathElement cursor, MathElement level) {
        Caret c = decode(cursor);
        if (c == null)
            return;
        if (level == TagKeys.tagHaut)
            raise(root, c);
        else
            lower(root, c);
        store(cursor, c);
    }

    public static void setMark(MathElement root, MathElement cursor, MathElement level) {
        mark(root, cursor, level);
    }

    public static void setAnchor(MathElement root, MathElement cursor, MathElement level) {
        mark(root, cursor, level);
    }

    public static void anchorCursor(MathElement root, MathElement cursor, MathElement level) {
        mark(root, cursor, level);
    }

    public static void bind(MathElement root, MathElement cursor, MathElement level) {
        mark(root, cursor, level);
    }

    /** Rewrites cursor at its highest level, the one of the word or slot it designates. */
    public static void bind(MathElement root, MathElement cursor) {
        mark(root, cursor, TagKeys.tagHaut);
    }

    public static void link(MathElement root, MathElement cursor) {
        bind(root, cursor);
    }

    /** Rewrites cursor in its canonical form. */
    public static void normalizeCursor(MathElement root, MathElement cursor) {
        Caret c = decode(cursor);
        if (c == null)
            return;
        canonical(root, c);
        store(cursor, c);
    }

    public static void resetNode(MathElement root, MathElement cursor) {
        normalizeCursor(root, cursor);
    }

    /** A canonical copy of cursor, cut back to the tree first (see showCursor). */
    public static MathElement normalize(MathElement root, MathElement cursor) {
        Caret c = decode(cursor);
        if (c == null)
            return cursor;
        clamp(root, c);
        canonical(root, c);
        return encode(c);
    }

    /**
     * Makes cursor designate a place that exists: a path that leaves the tree is cut at its last
     * node, the caret then standing after that node (or inside it when it is an empty slot).
     */
    public static void showCursor(MathElement root, MathElement cursor) {
        Caret c = decode(cursor);
        if (c == null)
            return;
        if (clamp(root, c))
            store(cursor, c);
    }

    private static boolean clamp(MathElement root, Caret c) {
        MathElement node = root;
        for (int k = 0; k < c.path.length; k++) {
            int n = childCount(node);
            if (c.path[k] < 0 || c.path[k] >= n) {
                if (n > 0) {
                    c.path = append(prefix(c.path, k), n - 1);
                    c.side = TagKeys.tagDerriere;
                } else {
                    c.path = prefix(c.path, k);
                    c.side = TagKeys.tagDedans;
                }
                return true;
            }
            node = ConsList.nthElement(children(node), c.path[k]);
        }
        return false;
    }

    /** Whether the two carets name the same place. */
    public static boolean samePosition(MathElement root, MathElement a, MathElement b) {
        Caret ca = decode(a), cb = decode(b);
        if (ca == null || cb == null)
            return a == b;
        canonical(root, ca);
        canonical(root, cb);
        return same(ca, cb);
    }

    /** Whether the two ends of a selection meet, leaving nothing between them. */
    public static boolean isAdjacent(MathElement root, MathElement a, MathElement b) {
        return samePosition(root, a, b);
    }

    // ----------------------------------------------------------------
    // Order of carets and selection ends
    // ----------------------------------------------------------------

    private static int sideRank(MathElement side) {
        return side == TagKeys.tagDevant ? 0 : side == TagKeys.tagDedans ? 1 : 2;
    }

    /** Document order of two carets: negative when a comes first. */
    private static int compare(Caret a, Caret b) {
        int n = Math.min(a.path.length, b.path.length);
        for (int k = 0; k < n; k++)
            if (a.path[k] != b.path[k])
                return a.path[k] - b.path[k];
        if (a.path.length == b.path.length)
            return sideRank(a.side) - sideRank(b.side);
        // The shorter caret is before or after the whole node that holds the longer one.
        if (a.path.length < b.path.length)
            return a.side == TagKeys.tagDerriere ? 1 : -1;
        return b.side == TagKeys.tagDerriere ? -1 : 1;
    }

    /**
     * Stretches the two ends of a selection to whole children of the node that holds both (and
     * the node at extra when it is a path): the first end goes before the child that holds it,
     * the last end after the child that holds it. An end that already stands beside such a child
     * is kept. Both carets are rewritten in place.
     */
    public static void linkBoth(MathElement root, MathElement a, MathElement b, MathElement extra) {
        Caret ca = decode(a), cb = decode(b);
        if (ca == null || cb == null)
            return;
        boolean swapped = compare(ca, cb) > 0;
        Caret first = swapped ? cb : ca, last = swapped ? ca : cb;
        int common = 0;
        while (common < first.path.length && common < last.path.length
                && first.path[common] == last.path[common])
            common++;
        int[] extraPath = decodePath(extra);
        if (extraPath != null) {
            int k = 0;
            while (k < common && k < extraPath.length && extraPath[k] == first.path[k])
                k++;
            common = k;
        }
        // A caret beside the common node itself, or a node that holds the other caret, is taken
        // one level up.
        if (common == first.path.length || common == last.path.length
                || (extraPath != null && common == extraPath.length))
            common = Math.max(0, common - 1);
        if (first.path.length > common + 1) {
            first.path = prefix(first.path, common + 1);
            first.side = TagKeys.tagDevant;
        }
        if (last.path.length > common + 1) {
            last.path = prefix(last.path, common + 1);
            last.side = TagKeys.tagDerriere;
        }
        if (extraPath != null && extraPath.length > common) {
            int[] extraChild = prefix(extraPath, common + 1);
            if (compare(new Caret(extraChild, TagKeys.tagDevant), first) < 0) {
                first.path = extraChild;
                first.side = TagKeys.tagDevant;
            }
            if (compare(new Caret(extraChild, TagKeys.tagDerriere), last) > 0) {
                last.path = extraChild;
                last.side = TagKeys.tagDerriere;
            }
        }
        store(a, swapped ? last : first);
        store(b, swapped ? first : last);
    }

    /** Selection between the press caret and the current one, see linkBoth; node may be a path. */
    public static void markInsertion(MathElement root, MathElement pressCursor, MathElement cursor, MathElement node) {
        linkBoth(root, pressCursor, cursor, node);
    }

    /** A path of indexes (a node, not a caret), or null. */
    private static int[] decodePath(MathElement path) {
        if (!(path instanceof ConsList))
            return null;
        int n = ConsList.length(path);
        int[] p = new int[n];
        MathElement l = path;
        for (int k = 0; k < n; k++) {
            MathElement e = ConsList.car(l);
            if (!(e instanceof IntTerm))
                return k == n - 1 && isSide(e) ? prefix(p, k) : null;
            p[k] = IntTerm.intValue(e);
            l = ConsList.cdr(l);
        }
        return p;
    }

    // ----------------------------------------------------------------
    // Moves
    // ----------------------------------------------------------------

    /**
     * All canonical caret places of the tree in document order, with their layout position when
     * the nodes are laid out (x at the caret, y at the baseline of the node).
     */
    private static ArrayList<Caret> places(MathElement root) {
        ArrayList<Caret> out = new ArrayList<Caret>();
        int size = 100;
        if (root instanceof LayoutBox && ConsList.heightOf(root.getBody()) > 0)
            size = ConsList.heightOf(root.getBody());
        collect(root, root, null, new int[0], 0, 0, size, out);
        return out;
    }

    private static void addPlace(MathElement root, MathElement node, MathElement parent, ArrayList<Caret> out,
            int[] path, MathElement side, int x, int y) {
        // Places that lower moves are not canonical; an after place is otherwise canonical, and a
        // before place needs the full test only when it does not follow a sibling in a sequence.
        if (side != TagKeys.tagDedans && isTransparent(node) && !isLeaf(node, parent) && childCount(node) > 0)
            return;
        // A row of a matrix or table is no place of its own: the caret goes from cell to cell.
        if (node.getType() == TagKeys.tagMatLi)
            return;
        Caret c = new Caret(path, side);
        if (side == TagKeys.tagDevant) {
            if (path.length > 0 && path[path.length - 1] > 0 && isInline(parent))
                return;
            Caret canon = new Caret(path, side);
            canonical(root, canon);
            if (!same(c, canon))
                return;
        }
        c.x = x;
        c.y = y;
        out.add(c);
    }

    private static void collect(MathElement root, MathElement node, MathElement parent, int[] path,
            int x, int y, int size, ArrayList<Caret> out) {
        if (node instanceof LayoutBox && ConsList.heightOf(node.getBody()) > 0)
            size = ConsList.heightOf(node.getBody());
        int width = node.getWidthAt(size);
        boolean leaf = isLeaf(node, parent);
        if (leaf && isEmpty(node, parent)) {
            addPlace(root, node, parent, out, path, TagKeys.tagDedans, x + width / 2, y);
            return;
        }
        if (path.length > 0 || !isTransparent(node))
            addPlace(root, node, parent, out, path, TagKeys.tagDevant, x, y);
        if (!leaf) {
            MathElement placements = node.getRight();
            int i = 0;
            for (MathElement l = children(node); l != null; l = ConsList.cdr(l), i++) {
                MathElement placement = ConsList.nthElement(placements, i);
                int dx = ConsList.carInt(placement), dy = ConsList.secondInt(placement);
                if (!(node instanceof LayoutBox)) {
                    dx = StyleUtil.scaleBy(size, dx);
                    dy = StyleUtil.scaleBy(size, dy);
                }
                collect(root, ConsList.car(l), node, append(path, i), x + dx, y + dy, size, out);
            }
        }
        if (path.length > 0 || !isTransparent(node))
            addPlace(root, node, parent, out, path, TagKeys.tagDerriere, x + width, y);
    }

    /** Index in places of the caret c, or of the place just before it when c is not one. */
    private static int indexOf(ArrayList<Caret> places, Caret c) {
        int before = -1;
        for (int k = 0; k < places.size(); k++) {
            int cmp = compare(places.get(k), c);
            if (cmp == 0 && same(places.get(k), c))
                return k;
            if (cmp < 0)
                before = k;
        }
        return before;
    }

    /** Steps cursor one place to the right ("droite") or to the left ("gauche"). */
    public static void moveByArg(MathElement root, MathElement cursor, String direction) {
        Caret c = decode(cursor);
        if (c == null)
            return;
        canonical(root, c);
        ArrayList<Caret> places = places(root);
        if (places.isEmpty())
            return;
        int k = indexOf(places, c);
        boolean exact = k >= 0 && same(places.get(k), c);
        int target;
        if (direction.equals("droite"))
            target = k + 1;
        else if (direction.equals("gauche"))
            target = exact ? k - 1 : k;
        else
            return;
        if (target < 0 || target >= places.size())
            return;
        store(cursor, places.get(target));
    }

    public static int tryMoveUp(MathElement root, MathElement cursor, BoardView view) {
        return moveVertically(root, cursor, view, -1);
    }

    public static int tryMoveDown(MathElement root, MathElement cursor, BoardView view) {
        return moveVertically(root, cursor, view, 1);
    }

    /**
     * Moves cursor to the nearest line above (dir -1) or below (dir 1), at the place closest to
     * the column the vertical moves started from. Returns 1 when the caret moved, 0 otherwise.
     */
    private static int moveVertically(MathElement root, MathElement cursor, BoardView view, int dir) {
        Caret c = decode(cursor);
        if (c == null)
            return 0;
        canonical(root, c);
        ArrayList<Caret> places = places(root);
        int k = indexOf(places, c);
        if (k < 0)
            return 0;
        Caret from = places.get(k);
        int size = 100;
        if (root instanceof LayoutBox && ConsList.heightOf(root.getBody()) > 0)
            size = ConsList.heightOf(root.getBody());
        // Places whose baselines differ by less than a quarter of the size are on one line.
        int tolerance = Math.max(2, size / 4);
        int goal = from.x;
        if (view == stickyView && stickyCursor != null && samePosition(root, stickyCursor, cursor))
            goal = stickyX;
        int lineY = 0;
        boolean found = false;
        // The line is looked for inside the innermost node around the caret that has one (a table's
        // next row, not the table's own places on the line it stands in), then further out.
        int depth = from.path.length;
        while (!found && --depth >= -1)
            for (Caret p : places) {
                int dy = (p.y - from.y) * dir;
                if (inside(p, from, depth) && dy > tolerance && (!found || dy < (lineY - from.y) * dir)) {
                    lineY = p.y;
                    found = true;
                }
            }
        if (!found)
            return 0;
        Caret best = null;
        for (Caret p : places) {
            if (!inside(p, from, depth) || Math.abs(p.y - lineY) > tolerance)
                continue;
            if (best == null || Math.abs(p.x - goal) < Math.abs(best.x - goal))
                best = p;
        }
        if (best == null)
            return 0;
        store(cursor, best);
        stickyView = view;
        stickyCursor = encode(best);
        stickyX = goal;
        return 1;
    }

    /** Whether p lies under the node of from's first depth steps (anywhere when depth is -1). */
    private static boolean inside(Caret p, Caret from, int depth) {
        return depth < 0 || p.path.length > depth && java.util.Arrays.equals(p.path, 0, depth, from.path, 0, depth);
    }

    // ----------------------------------------------------------------
    // Lines of a laid-out paragraph
    // ----------------------------------------------------------------

    /**
     * Whether the children i and j of a laid-out paragraph are on one line: their baselines,
     * formulas counted one gap lower as they are raised by that much, are at most two gaps apart.
     */
    public static boolean sameLine(MathElement paragraph, int i, int j) {
        MathElement placements = paragraph.getRight();
        MathElement a = ConsList.nthElement(placements, i), b = ConsList.nthElement(placements, j);
        if (a == null || b == null)
            return false;
        int size = 100;
        if (ConsList.heightOf(paragraph.getBody()) > 0)
            size = ConsList.heightOf(paragraph.getBody());
        int gap = StyleUtil.scaleBy(size, 6);
        int ya = ConsList.secondInt(a) + (ConsList.third(a) instanceof NumberFormula ? gap : 0);
        int yb = ConsList.secondInt(b) + (ConsList.third(b) instanceof NumberFormula ? gap : 0);
        return Math.abs(yb - ya) <= 2 * gap;
    }

    /** Whether row j of a block may not be printed on another page than row i: same line. */
    public static boolean canMerge(MathElement block, int i, int j) {
        return sameLine(block, i, j);
    }
}
