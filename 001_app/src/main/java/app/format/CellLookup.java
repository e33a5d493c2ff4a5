package app.format;

import java.util.HashMap;

/**
 * Paths and cells of the document tree.
 *
 * A path is a list of child indices read from a root: (2 0 5) is child 5 of child 0 of child 2.
 * The empty path (null) is the root itself and tagRien means "no path". Three kinds of endings
 * follow the indices:
 * <ul>
 * <li>nothing: the path designates a node (a selection of that node);</li>
 * <li>a range (m i j ...) listing child indices of the node reached so far: a selection of those
 * children, e.g. (0 3 (m 1 2 3)) selects letters 1 to 3 of word 3 of paragraph 0;</li>
 * <li>a side flag tagDevant / tagDerriere / tagDedans: a cursor in front of, behind or inside
 * (when it is empty) the node reached, e.g. (0 4 tagDevant) is in front of element 4 of
 * paragraph 0.</li>
 * </ul>
 * A stored selection may keep its tagExpression head; every helper here ignores that head. The
 * helpers that change a cursor do it in place, like the Binder helpers, and every other helper
 * returns new lists.
 */
public final class CellLookup {

    /** Paths written as text, such as "(0 0)", parsed once; cleared by initLookup. */
    private static HashMap<String, MathElement> parsedPaths = new HashMap<String, MathElement>();

    private CellLookup() {
    }

    /**
     * The parsed text paths hold IntTerm instances, which IntTerm.init recreates, so the cache is
     * emptied after the constants are set up.
     */
    public static void initLookup() {
        parsedPaths = new HashMap<String, MathElement>();
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Path reading                                                                             */
    /* ---------------------------------------------------------------------------------------- */

    /** A selection stored with its tagExpression head is read as its bare path. */
    private static MathElement bare(MathElement path) {
        if (path instanceof ConsList && ConsList.car(path) == TagKeys.tagExpression) {
            return ConsList.cdr(path);
        }
        return path;
    }

    private static boolean isPath(MathElement path) {
        return path == null || path instanceof ConsList;
    }

    private static boolean isFlag(MathElement e) {
        return e == TagKeys.tagDevant || e == TagKeys.tagDerriere || e == TagKeys.tagDedans;
    }

    private static int indexValue(MathElement e) {
        return e instanceof IntTerm ? ((IntTerm) e).initElements() : -1;
    }

    /** Index at position k of a path, -1 when that element is not an index. */
    private static int indexAt(MathElement path, int k) {
        return indexValue(ConsList.nthElement(path, k));
    }

    /** Number of leading child indices. */
    private static int nodeDepth(MathElement path) {
        int n = 0;
        while (path instanceof ConsList && ConsList.car(path) instanceof IntTerm) {
            n++;
            path = ConsList.cdr(path);
        }
        return n;
    }

    /** What follows the leading indices: a flag, a range, or null for a node path. */
    private static MathElement ending(MathElement path) {
        if (!(path instanceof ConsList)) {
            return null;
        }
        return ConsList.nthElement(path, nodeDepth(path));
    }

    private static boolean isCursor(MathElement path) {
        return isFlag(ending(path));
    }

    /** The leading indices only, as a new list. */
    private static MathElement nodePath(MathElement path) {
        return ConsList.takeFirst(path, nodeDepth(path));
    }

    private static int childCount(MathElement node) {
        if (node == null) {
            return 0;
        }
        MathElement kids = node.getFirst();
        return kids instanceof ConsList ? ConsList.length(kids) : 0;
    }

    /** Child i of node, or null when there is none. */
    private static MathElement childOf(MathElement node, int i) {
        if (node == null || i < 0) {
            return null;
        }
        MathElement kids = node.getFirst();
        if (!(kids instanceof ConsList)) {
            return null;
        }
        return ConsList.nthElement(kids, i);
    }

    /** Node reached by the leading indices of path, or null when an index does not exist. */
    private static MathElement walk(MathElement path, MathElement root) {
        MathElement node = root;
        while (path instanceof ConsList && ConsList.car(path) instanceof IntTerm) {
            node = childOf(node, indexValue(ConsList.car(path)));
            if (node == null) {
                return null;
            }
            path = ConsList.cdr(path);
        }
        return node;
    }

    /** Lowest and highest index of a range (m i j ...), or of a plain index. */
    private static int rangeLow(MathElement step) {
        if (step instanceof IntTerm) {
            return indexValue(step);
        }
        int low = -1;
        for (MathElement l = ConsList.cdr(step); l != null; l = ConsList.cdr(l)) {
            int index = indexValue(ConsList.car(l));
            if (index >= 0 && (low < 0 || index < low)) {
                low = index;
            }
        }
        return low;
    }

    private static int rangeHigh(MathElement step) {
        if (step instanceof IntTerm) {
            return indexValue(step);
        }
        int high = -1;
        for (MathElement l = ConsList.cdr(step); l != null; l = ConsList.cdr(l)) {
            high = Math.max(high, indexValue(ConsList.car(l)));
        }
        return high;
    }

    private static MathElement rangeOf(int low, int high) {
        if (low == high) {
            return IntTerm.createFromCode(low);
        }
        return ConsList.cons(TagKeys.tagM, ConsList.rangeOf(low, high));
    }

    /**
     * Node designated by path in root. A cursor gives the node it stands at; a range gives a copy
     * of its node holding only the listed children. A path that does not exist in root gives
     * tagErr.
     */
    public static MathElement resolve(MathElement path, MathElement root) {
        path = bare(path);
        if (!isPath(path)) {
            return TagKeys.tagErr;
        }
        MathElement node = walk(path, root);
        if (node == null) {
            return TagKeys.tagErr;
        }
        MathElement end = ending(path);
        if (end instanceof ConsList) {
            MathElement kids = null;
            for (MathElement l = ConsList.cdr(end); l != null; l = ConsList.cdr(l)) {
                MathElement child = childOf(node, indexValue(ConsList.car(l)));
                if (child == null) {
                    return TagKeys.tagErr;
                }
                kids = ConsList.appendNewItem(kids, child);
            }
            return MathAtom.buildNode(node.getType(), node.getBody(), kids, node.getLabel());
        }
        return node;
    }

    /**
     * Content of a parsed text: containers holding a single child are opened down to that child,
     * so "$x^2$" read as a section gives the formula.
     */
    public static MathElement resolve(MathElement parsed) {
        while (parsed instanceof LayoutBox && childCount(parsed) - blankParagraphs(parsed) == 1) {
            MathElement kid = childOf(parsed, 0);
            for (int i = 1; isBlankParagraph(kid); i++) kid = childOf(parsed, i);
            parsed = kid;
        }
        // nor is the blank that ends a typed paragraph: "dog" typed gives the paragraph of the word
        int n = childCount(parsed);
        if (parsed != null && parsed.getType() == TagKeys.tagParagraphe && n > 1 && childOf(parsed, n - 1).getType() == TagKeys.tagBlanc)
            parsed = MathAtom.replaceChildren(parsed, ConsList.dropLast(parsed.getFirst()));
        return parsed;
    }

    /* the empty line that ends a typed text (a paragraph of blanks) is no content */
    private static boolean isBlankParagraph(MathElement node) {
        if (node == null || node.getType() != TagKeys.tagParagraphe) return false;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            if (ConsList.car(l).getType() != TagKeys.tagBlanc) return false;
        return true;
    }

    private static int blankParagraphs(MathElement node) {
        int n = 0;
        for (MathElement l = node.getFirst(); l instanceof ConsList; l = ConsList.cdr(l))
            if (isBlankParagraph(ConsList.car(l))) n++;
        return n;
    }

    /** Path written as text, "(0 0 1)". Malformed text gives tagRien. */
    private static MathElement parsePath(String text) {
        MathElement path = parsedPaths.get(text);
        if (path != null) {
            return path;
        }
        String inner = text.trim();
        if (inner.startsWith("(") && inner.endsWith(")")) {
            inner = inner.substring(1, inner.length() - 1).trim();
        }
        if (inner.length() > 0) {
            try {
                for (String token : inner.split("\\s+")) {
                    path = ConsList.appendNewItem(path, IntTerm.createFromCode(Integer.parseInt(token)));
                }
            } catch (NumberFormatException e) {
                return TagKeys.tagRien;
            }
        }
        if (path != null) {
            parsedPaths.put(text, path);
        }
        return path;
    }

    /** Node at a path written as text, e.g. cell (0 0) of a table. */
    public static MathElement makeCellFrom(String path, MathElement root) {
        return resolve(parsePath(path), root);
    }

    /** The parent node of what path designates; tagErr for the root or a missing path. */
    public static MathElement parentNode(MathElement path, MathElement root) {
        MathElement up = parentPath(path);
        if (up == TagKeys.tagErr) {
            return TagKeys.tagErr;
        }
        return resolve(up, root);
    }

    /** Path without its last element; tagErr for the empty path or tagRien. */
    public static MathElement parentPath(MathElement path) {
        path = bare(path);
        if (!(path instanceof ConsList)) {
            return TagKeys.tagErr;
        }
        return ConsList.dropLast(path);
    }

    /** True when every index of path exists in root. */
    public static boolean matchesCell(MathElement path, MathElement root) {
        return resolve(path, root) != TagKeys.tagErr;
    }

    /**
     * Length of the longest prefix of path that exists in root, or -1 when path is not a path.
     */
    public static int indexOfPath(MathElement root, MathElement path) {
        path = bare(path);
        if (!isPath(path)) {
            return -1;
        }
        int length = 0;
        MathElement node = root;
        for (MathElement l = path; l != null && ConsList.car(l) instanceof IntTerm; l = ConsList.cdr(l)) {
            node = childOf(node, indexValue(ConsList.car(l)));
            if (node == null) {
                break;
            }
            length++;
        }
        return length;
    }

    /**
     * Node after a position: behind a cursor, or following the selected children. Null when there
     * is none.
     */
    public static MathElement resolveNext(MathElement path, MathElement root) {
        path = bare(path);
        if (!(path instanceof ConsList)) {
            return null;
        }
        int n = nodeDepth(path);
        MathElement end = ending(path);
        if (end == TagKeys.tagDedans || n == 0 && !(end instanceof ConsList)) {
            return null;
        }
        MathElement parent;
        int next;
        if (end instanceof ConsList) {
            parent = walk(path, root);
            next = rangeHigh(end) + 1;
        } else {
            parent = walk(ConsList.takeFirst(path, n - 1), root);
            next = indexAt(path, n - 1) + (end == TagKeys.tagDevant ? 0 : 1);
        }
        return childOf(parent, next);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Containers and ancestors                                                                 */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Path of the node holding the designated node as a child: the leading indices without the
     * last one. tagRien when path has no index.
     */
    public static MathElement findOperatorPath(MathElement path) {
        path = bare(path);
        if (!isPath(path)) {
            return TagKeys.tagRien;
        }
        int n = nodeDepth(path);
        if (n == 0) {
            return TagKeys.tagRien;
        }
        return ConsList.takeFirst(path, n - 1);
    }

    /**
     * Path of the node whose children a cursor or a selection runs between: the cursor's
     * container, the node inside which a tagDedans cursor stands, the node of a range. tagRien
     * when there is none.
     */
    private static MathElement elementContainer(MathElement path) {
        path = bare(path);
        if (!isPath(path)) {
            return TagKeys.tagRien;
        }
        int n = nodeDepth(path);
        MathElement end = ending(path);
        if (end == TagKeys.tagDedans || end instanceof ConsList) {
            return ConsList.takeFirst(path, n);
        }
        if (n == 0) {
            return TagKeys.tagRien;
        }
        return ConsList.takeFirst(path, n - 1);
    }

    /** Container path of a cursor, checked against root; tagRien when it does not exist. */
    public static MathElement findSpan(MathElement root, MathElement cursor) {
        MathElement container = elementContainer(cursor);
        if (container == TagKeys.tagRien || walk(container, root) == null) {
            return TagKeys.tagRien;
        }
        return container;
    }

    /**
     * Container of a cursor seen as a whole element: a cursor inside a word (or a blank, a
     * letter or a number) gives the node holding that word, so the word can be selected as one
     * element.
     */
    public static MathElement containerPath(MathElement root, MathElement cursor) {
        MathElement container = findSpan(root, cursor);
        while (container instanceof ConsList) {
            MathElement type = walk(container, root).getType();
            if (type != TagKeys.tagMot && type != TagKeys.tagBlanc && type != TagKeys.tagLettre && type != TagKeys.tagNat) {
                break;
            }
            container = ConsList.dropLast(container);
        }
        return container;
    }

    /** Node path of a cursor or selection, when it exists in root; tagRien otherwise. */
    public static MathElement enclosingCell(MathElement root, MathElement path) {
        path = bare(path);
        if (!isPath(path) || walk(path, root) == null) {
            return TagKeys.tagRien;
        }
        return nodePath(path);
    }

    private interface NodeTest {
        boolean accept(MathElement node);
    }

    /** Longest prefix of base (root included) whose node passes the test; tagRien if none. */
    private static MathElement innermost(MathElement root, MathElement base, NodeTest test) {
        if (!isPath(base)) {
            return TagKeys.tagRien;
        }
        MathElement found = TagKeys.tagRien;
        MathElement node = root;
        int depth = 0;
        MathElement l = base;
        while (node != null) {
            if (test.accept(node)) {
                found = ConsList.takeFirst(base, depth);
            }
            if (l == null || !(ConsList.car(l) instanceof IntTerm)) {
                break;
            }
            node = childOf(node, indexValue(ConsList.car(l)));
            l = ConsList.cdr(l);
            depth++;
        }
        return found;
    }

    /** Shortest prefix of base (root included) whose node passes the test; tagRien if none. */
    private static MathElement outermost(MathElement root, MathElement base, NodeTest test) {
        if (!isPath(base)) {
            return TagKeys.tagRien;
        }
        MathElement node = root;
        int depth = 0;
        MathElement l = base;
        while (node != null) {
            if (test.accept(node)) {
                return ConsList.takeFirst(base, depth);
            }
            if (l == null || !(ConsList.car(l) instanceof IntTerm)) {
                break;
            }
            node = childOf(node, indexValue(ConsList.car(l)));
            l = ConsList.cdr(l);
            depth++;
        }
        return TagKeys.tagRien;
    }

    /** True when the node's type is tag, or its type carries the property tag. */
    private static boolean isKind(MathElement node, MathElement tag) {
        MathElement type = node.getType();
        if (type == null) {
            return false;
        }
        if (type == tag) {
            return true;
        }
        MathElement value = MathElement.combineNodes(type, tag);
        return value != null && value != TagKeys.tagFaux;
    }

    /**
     * Path of the line holding a cursor or selection: the deepest layout container (section,
     * paragraph, table cell...) above the designated element. A word or a blank is an element of
     * its line, not a line: typing edits it as a child of its paragraph. tagRien when none.
     */
    public static MathElement findEnclosingCell(MathElement root, MathElement path) {
        return innermost(root, elementContainer(path), new NodeTest() {
            public boolean accept(MathElement node) {
                return node instanceof LayoutBox;
            }
        });
    }

    /** Path of the element, child of its line, that holds a cursor; tagRien when none. */
    public static MathElement parentCell(MathElement root, MathElement cursor) {
        cursor = bare(cursor);
        MathElement line = findEnclosingCell(root, cursor);
        if (line == TagKeys.tagRien) {
            return TagKeys.tagRien;
        }
        MathElement index = ConsList.nthElement(cursor, ConsList.length(line));
        if (!(index instanceof IntTerm)) {
            return TagKeys.tagRien;
        }
        return ConsList.appendNewItem(ConsList.copy(line), index);
    }

    /** Path of the node holding a selection (its last step removed); tagRien if missing. */
    public static MathElement findSelectionRoot(MathElement root, MathElement selection) {
        selection = bare(selection);
        if (!(selection instanceof ConsList)) {
            return TagKeys.tagRien;
        }
        MathElement up = ConsList.dropLast(selection);
        if (walk(up, root) == null) {
            return TagKeys.tagRien;
        }
        return up;
    }

    /** Deepest node of the given type on path, the designated node included; tagRien if none. */
    public static MathElement findAncestorOfType(MathElement root, MathElement path, final MathElement type) {
        return innermost(root, bare(path), new NodeTest() {
            public boolean accept(MathElement node) {
                return node.getType() == type;
            }
        });
    }

    public static boolean hasAncestorOfType(MathElement root, MathElement path, MathElement type) {
        return findAncestorOfType(root, path, type) != TagKeys.tagRien;
    }

    /** Deepest node on path whose type is tag or has the property tag; tagRien if none. */
    public static MathElement findAncestor(MathElement root, MathElement path, final MathElement tag) {
        return innermost(root, bare(path), new NodeTest() {
            public boolean accept(MathElement node) {
                return isKind(node, tag);
            }
        });
    }

    public static boolean hasKindAt(MathElement root, MathElement path, MathElement tag) {
        return findAncestor(root, path, tag) != TagKeys.tagRien;
    }

    /**
     * First node of the given type met in root, depth first in document order. Returns its path,
     * or null when root holds none (the path of root itself is also null).
     */
    public static MathElement findAncestor(MathElement root, MathElement type) {
        MathElement found = searchType(root, type);
        return found == TagKeys.tagRien ? null : found;
    }

    private static MathElement searchType(MathElement node, MathElement type) {
        if (node == null) {
            return TagKeys.tagRien;
        }
        if (node.getType() == type) {
            return null;
        }
        int i = 0;
        for (MathElement l = node.getFirst(); l instanceof ConsList; l = ConsList.cdr(l), i++) {
            MathElement found = searchType(ConsList.car(l), type);
            if (found != TagKeys.tagRien) {
                return ConsList.cons(IntTerm.createFromCode(i), found);
            }
        }
        return TagKeys.tagRien;
    }

    /**
     * Deepest node on path whose type gives key the value values. values may be a list of
     * accepted values, or tagTout to accept any value. tagRien if none.
     */
    public static MathElement findMatchingCell(MathElement root, MathElement path, final MathElement key,
            final MathElement values) {
        return innermost(root, bare(path), new NodeTest() {
            public boolean accept(MathElement node) {
                MathElement type = node.getType();
                if (type == null) {
                    return false;
                }
                MathElement value = MathElement.combineNodes(type, key);
                if (value == null) {
                    return false;
                }
                if (values == TagKeys.tagTout || value == values) {
                    return true;
                }
                return values instanceof ConsList && ConsList.findCell(value, values) != null;
            }
        });
    }

    public static boolean hasMatchingCell(MathElement root, MathElement path, MathElement key, MathElement values) {
        return findMatchingCell(root, path, key, values) != TagKeys.tagRien;
    }

    /** Path of the deepest table row (tagMatLi) on path; tagRien if none. */
    public static MathElement findRowCells(MathElement root, MathElement path) {
        return findAncestorOfType(root, path, TagKeys.tagMatLi);
    }

    /** Path of the deepest paragraph on path; tagRien if none. */
    public static MathElement paragraphPath(MathElement root, MathElement path) {
        return findAncestorOfType(root, path, TagKeys.tagParagraphe);
    }

    /** Path of the whole formula (outermost math node) on path; tagRien outside math. */
    public static MathElement findStyledAncestor(MathElement root, MathElement path) {
        return outermost(root, bare(path), new NodeTest() {
            public boolean accept(MathElement node) {
                return node instanceof NumberFormula;
            }
        });
    }

    /** The whole formula holding path, or the node at path when it is not in a formula. */
    public static MathElement findElement(MathElement root, MathElement path) {
        MathElement formula = findStyledAncestor(root, path);
        return resolve(formula != TagKeys.tagRien ? formula : path, root);
    }

    /**
     * Path of the relation (equation, inequality...) holding path: the deepest node of group
     * relation, else the whole formula. tagRien outside math.
     */
    public static MathElement relationRoot(MathElement root, MathElement path) {
        MathElement relation = innermost(root, bare(path), new NodeTest() {
            public boolean accept(MathElement node) {
                return node instanceof NumberFormula && node.getType() != null
                        && MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) == TagKeys.tagRelation;
            }
        });
        if (relation != TagKeys.tagRien) {
            return relation;
        }
        return findStyledAncestor(root, path);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Cursors                                                                                  */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Cursor at the left or right edge of node, relative to node. Layout containers are entered
     * down to their first or last element; an empty one gives (tagDedans).
     */
    private static MathElement edgeOf(MathElement node, boolean left) {
        if (!(node instanceof LayoutBox)) {
            return new ConsList(left ? TagKeys.tagDevant : TagKeys.tagDerriere);
        }
        int count = childCount(node);
        if (count == 0) {
            return new ConsList(TagKeys.tagDedans);
        }
        int i = left ? 0 : count - 1;
        MathElement child = childOf(node, i);
        if (child instanceof LayoutBox) {
            return ConsList.cons(IntTerm.createFromCode(i), edgeOf(child, left));
        }
        return new ConsList(IntTerm.createFromCode(i), left ? TagKeys.tagDevant : TagKeys.tagDerriere);
    }

    /** First cursor position of root: (0 0 tagDevant) for a section starting with a word. */
    public static MathElement startCursor(BoardView view, MathElement root) {
        if (root == null && view != null) {
            root = view.getRootElement();
        }
        return edgeOf(root, true);
    }

    public static MathElement endCursor(MathElement root) {
        return edgeOf(root, false);
    }

    /**
     * Cursor at the left ("gauche") or right (any other side) edge of a selection. A selected
     * layout container gives the cursor at the edge of its content, and a cursor gives the side
     * of the node it stands at.
     */
    public static MathElement cellAtSide(MathElement root, MathElement selection, String side) {
        selection = bare(selection);
        if (!isPath(selection)) {
            return TagKeys.tagRien;
        }
        boolean left = side.equals("gauche");
        int n = nodeDepth(selection);
        MathElement end = ending(selection);
        MathElement path = ConsList.takeFirst(selection, n);
        if (end instanceof Symbol && !isFlag(end)) {
            // An operator selection (owner ... kind operator) stands for its owner node.
            path = ConsList.takeFirst(selection, n - 1);
        } else if (end instanceof ConsList) {
            path = ConsList.appendNewItem(path, IntTerm.createFromCode(left ? rangeLow(end) : rangeHigh(end)));
        }
        return ConsList.concat(path, edgeOf(walk(path, root), left));
    }

    /**
     * Normalizes a cursor in place so that it stands next to an element: a cursor at the edge of
     * a layout container moves to the edge of its content, and a tagDedans cursor in a node that
     * has children moves in front of the first one.
     */
    public static void normalizeCursor(MathElement cursor, MathElement root) {
        cursor = bare(cursor);
        if (!(cursor instanceof ConsList)) {
            return;
        }
        int n = nodeDepth(cursor);
        MathElement flag = ending(cursor);
        MathElement node = walk(cursor, root);
        if (!isFlag(flag) || node == null) {
            return;
        }
        MathElement tail;
        if (flag == TagKeys.tagDedans) {
            if (childCount(node) == 0) {
                return;
            }
            MathElement first = childOf(node, 0);
            tail = first instanceof LayoutBox ? ConsList.cons(IntTerm.createFromCode(0), edgeOf(first, true))
                    : new ConsList(IntTerm.createFromCode(0), TagKeys.tagDevant);
        } else if (node instanceof LayoutBox) {
            tail = edgeOf(node, flag == TagKeys.tagDevant);
        } else {
            return;
        }
        MathElement cell = ConsList.tailAt(cursor, n);
        ConsList.setCar(cell, ConsList.car(tail));
        ConsList.setCdr(cell, ConsList.cdr(tail));
    }

    /**
     * Moves a cursor in place to the neighbouring element: its last index changes by delta and
     * its flag becomes flag. Behind element k and in front of element k + 1 are the same place.
     */
    public static void shiftCursor(MathElement cursor, int delta, MathElement flag) {
        cursor = bare(cursor);
        int n = nodeDepth(cursor);
        if (n == 0 || !isFlag(ending(cursor))) {
            return;
        }
        MathElement cell = ConsList.tailAt(cursor, n - 1);
        ConsList.setCar(cell, IntTerm.createFromCode(indexValue(ConsList.car(cell)) + delta));
        ConsList.setCar(ConsList.cdr(cell), flag);
    }

    /**
     * The elements on both sides of a cursor, as (previous next); either is null at an edge.
     * Null when the cursor is not an element cursor of root.
     */
    public static MathElement findParentCell(MathElement root, MathElement cursor) {
        cursor = bare(cursor);
        int n = nodeDepth(cursor);
        MathElement flag = ending(cursor);
        if (n == 0 || (flag != TagKeys.tagDevant && flag != TagKeys.tagDerriere)) {
            return null;
        }
        MathElement parent = walk(ConsList.takeFirst(cursor, n - 1), root);
        if (parent == null) {
            return null;
        }
        int i = indexAt(cursor, n - 1);
        if (flag == TagKeys.tagDevant) {
            return new ConsList(childOf(parent, i - 1), childOf(parent, i));
        }
        return new ConsList(childOf(parent, i), childOf(parent, i + 1));
    }

    /** True when a cursor relative to node stands exactly in front of node. */
    public static boolean sameCell(MathElement relative, MathElement node) {
        return ConsList.car(relative) == TagKeys.tagDevant;
    }

    /** True when a cursor relative to node stands at the very start of node's content. */
    private static boolean isStartWithin(MathElement node, MathElement relative) {
        MathElement head = ConsList.car(relative);
        if (isFlag(head)) {
            return head != TagKeys.tagDerriere;
        }
        if (!(head instanceof IntTerm) || indexValue(head) != 0) {
            return false;
        }
        MathElement rest = ConsList.cdr(relative);
        return rest == null || isStartWithin(childOf(node, 0), rest);
    }

    private static boolean isEndWithin(MathElement node, MathElement relative) {
        MathElement head = ConsList.car(relative);
        if (isFlag(head)) {
            return head != TagKeys.tagDevant;
        }
        if (!(head instanceof IntTerm) || indexValue(head) != childCount(node) - 1) {
            return false;
        }
        MathElement rest = ConsList.cdr(relative);
        return rest == null || isEndWithin(childOf(node, indexValue(head)), rest);
    }

    /** True when a cursor relative to node stands at the start inside node. */
    public static boolean hasMatchingKind(MathElement relative, MathElement node) {
        return !(ConsList.car(relative) == TagKeys.tagDevant) && isStartWithin(node, relative);
    }

    /** True when the cursor stands at the start of the element of node it lies in. */
    public static boolean isFirstIn(MathElement cursor, MathElement node) {
        cursor = bare(cursor);
        if (!(cursor instanceof ConsList)) {
            return false;
        }
        MathElement head = ConsList.car(cursor);
        if (!(head instanceof IntTerm)) {
            return isStartWithin(node, cursor);
        }
        MathElement rest = ConsList.cdr(cursor);
        return rest == null || isStartWithin(childOf(node, indexValue(head)), rest);
    }

    public static boolean isLastIn(MathElement cursor, MathElement node) {
        cursor = bare(cursor);
        if (!(cursor instanceof ConsList)) {
            return false;
        }
        MathElement head = ConsList.car(cursor);
        if (!(head instanceof IntTerm)) {
            return isEndWithin(node, cursor);
        }
        MathElement rest = ConsList.cdr(cursor);
        return rest == null || isEndWithin(childOf(node, indexValue(head)), rest);
    }

    /** True when the cursor stands at the start of the deepest node of type tag holding it. */
    public static boolean isAtStartOf(MathElement tag, MathElement cursor, MathElement root) {
        MathElement path = findAncestorOfType(root, cursor, tag);
        if (path == TagKeys.tagRien) {
            return false;
        }
        MathElement relative = ConsList.tailAt(bare(cursor), ConsList.length(path));
        return relative != null && isStartWithin(walk(path, root), relative);
    }

    public static boolean isAtEndOf(MathElement tag, MathElement cursor, MathElement root) {
        MathElement path = findAncestorOfType(root, cursor, tag);
        if (path == TagKeys.tagRien) {
            return false;
        }
        MathElement relative = ConsList.tailAt(bare(cursor), ConsList.length(path));
        return relative != null && isEndWithin(walk(path, root), relative);
    }

    /** True when the paragraph holding the cursor has nothing but blanks. */
    public static boolean isInEmptyParagraph(MathElement cursor, MathElement root) {
        MathElement path = paragraphPath(root, cursor);
        if (path == TagKeys.tagRien) {
            return false;
        }
        for (MathElement l = walk(path, root).getFirst(); l instanceof ConsList; l = ConsList.cdr(l)) {
            if (ConsList.car(l).getType() != TagKeys.tagBlanc) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fixes in place the side of a new cursor that stands next to a blank, the old cursor giving
     * the direction of the move: going forward (or with no old cursor) a cursor behind a blank is
     * put in front of the next element; going back a cursor in front of a blank is put behind the
     * previous element. The element typed or crossed next is thus a word, not the blank.
     */
    public static void relink(MathElement root, MathElement oldCursor, MathElement newCursor) {
        newCursor = bare(newCursor);
        MathElement pair = findParentCell(root, newCursor);
        if (pair == null) {
            return;
        }
        MathElement previous = ConsList.car(pair);
        MathElement next = ConsList.second(pair);
        MathElement flag = ending(newCursor);
        boolean backward = isPath(bare(oldCursor)) && isCursor(bare(oldCursor))
                && compareKeys(positionKey(bare(oldCursor), true), positionKey(newCursor, true)) > 0;
        if (!backward && flag == TagKeys.tagDerriere && previous != null && next != null
                && previous.getType() == TagKeys.tagBlanc && next.getType() != TagKeys.tagBlanc) {
            shiftCursor(newCursor, 1, TagKeys.tagDevant);
        } else if (backward && flag == TagKeys.tagDevant && previous != null && next != null
                && next.getType() == TagKeys.tagBlanc && previous.getType() != TagKeys.tagBlanc) {
            shiftCursor(newCursor, -1, TagKeys.tagDerriere);
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Selections                                                                               */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * A cursor as a place between the children of a container: the container path and the gap
     * number, gap g lying in front of child g. Null when path is not a cursor.
     */
    private static MathElement[] cursorGap(MathElement cursor) {
        int n = nodeDepth(cursor);
        MathElement flag = ending(cursor);
        if (flag == TagKeys.tagDedans) {
            return new MathElement[] { ConsList.takeFirst(cursor, n), IntTerm.createFromCode(0) };
        }
        if (n == 0 || (flag != TagKeys.tagDevant && flag != TagKeys.tagDerriere)) {
            return null;
        }
        int i = indexAt(cursor, n - 1) + (flag == TagKeys.tagDerriere ? 1 : 0);
        return new MathElement[] { ConsList.takeFirst(cursor, n - 1), IntTerm.createFromCode(i) };
    }

    /**
     * Selection between two ends, each a container path with a gap (gap != null) or a node path
     * (gap == null), as (container index) or (container (m from ... to)). tagRien when nothing
     * lies between them.
     */
    private static MathElement spanOfEnds(MathElement pathA, MathElement gapA, MathElement pathB, MathElement gapB) {
        int k = 0;
        int lengthA = ConsList.length(pathA);
        int lengthB = ConsList.length(pathB);
        while (k < lengthA && k < lengthB && indexAt(pathA, k) == indexAt(pathB, k)) {
            k++;
        }
        if (gapA == null && lengthA <= k) {
            return pathA == null ? TagKeys.tagRien : ConsList.copy(pathA);
        }
        if (gapB == null && lengthB <= k) {
            return pathB == null ? TagKeys.tagRien : ConsList.copy(pathB);
        }
        // Positions at level k: gap g is 2g, the inside of child i is 2i + 1.
        int a = lengthA > k ? 2 * indexAt(pathA, k) + 1 : 2 * indexValue(gapA);
        int b = lengthB > k ? 2 * indexAt(pathB, k) + 1 : 2 * indexValue(gapB);
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        int from = low % 2 == 1 ? (low - 1) / 2 : low / 2;
        int to = high % 2 == 1 ? (high - 1) / 2 : high / 2 - 1;
        if (from > to) {
            return TagKeys.tagRien;
        }
        return ConsList.appendNewItem(ConsList.takeFirst(pathA, k), rangeOf(from, to));
    }

    /** Selection of what lies between two cursors; tagRien when they meet. */
    public static MathElement spanBetween(MathElement first, MathElement second, MathElement root) {
        MathElement[] a = cursorGap(bare(first));
        MathElement[] b = cursorGap(bare(second));
        if (a == null || b == null) {
            return TagKeys.tagRien;
        }
        return spanOfEnds(a[0], a[1], b[0], b[1]);
    }

    /**
     * Selection from a cursor to a node, the node included. A node holding the cursor is selected
     * whole.
     */
    public static MathElement spanToNode(MathElement cursor, MathElement node, MathElement root) {
        MathElement[] a = cursorGap(bare(cursor));
        node = bare(node);
        if (a == null || !isPath(node)) {
            return TagKeys.tagRien;
        }
        return spanOfEnds(a[0], a[1], nodePath(node), null);
    }

    /**
     * Canonical form of a selection: no cursor flag, a one-index range as a plain index, and a
     * range covering all the children as the path of their node.
     */
    public static MathElement normalizeCell(MathElement root, MathElement selection) {
        selection = bare(selection);
        if (!isPath(selection)) {
            return selection;
        }
        MathElement path = nodePath(selection);
        MathElement end = ending(selection);
        if (end instanceof ConsList) {
            int count = ConsList.length(ConsList.cdr(end));
            MathElement node = walk(path, root);
            if (count == 1) {
                path = ConsList.appendNewItem(path, ConsList.second(end));
            } else if (node == null || count != childCount(node)) {
                path = ConsList.appendNewItem(path, ConsList.copy(end));
            }
        }
        return path;
    }

    /**
     * A selection of the operand of a one-operand minus is widened to the minus, so the sign goes
     * with the term. The tagExpression head is kept.
     */
    public static MathElement expandSelection(MathElement root, MathElement selection) {
        MathElement path = bare(selection);
        if (!(path instanceof ConsList) || ending(path) != null) {
            return selection;
        }
        MathElement up = ConsList.dropLast(path);
        MathElement parent = walk(up, root);
        if (up == null || parent == null || parent.getType() != TagKeys.tagMoins || childCount(parent) != 1) {
            return selection;
        }
        return path == selection ? up : ConsList.cons(TagKeys.tagExpression, up);
    }

    /**
     * A selection lying inside a word is widened to the whole word.
     */
    public static MathElement nextCell(MathElement root, MathElement selection) {
        MathElement path = bare(selection);
        if (!(path instanceof ConsList)) {
            return selection;
        }
        MathElement up = ending(path) instanceof ConsList ? nodePath(path) : ConsList.dropLast(path);
        MathElement word = up instanceof ConsList ? walk(up, root) : null;
        if (word == null || word.getType() != TagKeys.tagMot) {
            return selection;
        }
        return path == selection ? up : ConsList.cons(TagKeys.tagExpression, up);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Comparing paths                                                                          */
    /* ---------------------------------------------------------------------------------------- */

    /** Steps of a path as index intervals; a range gives its lowest and highest index. */
    private static int[][] intervals(MathElement path) {
        int n = nodeDepth(path);
        MathElement end = ending(path);
        int[][] steps = new int[n + (end instanceof ConsList ? 1 : 0)][];
        MathElement l = path;
        for (int i = 0; i < n; i++, l = ConsList.cdr(l)) {
            int index = indexValue(ConsList.car(l));
            steps[i] = new int[] { index, index };
        }
        if (end instanceof ConsList) {
            steps[n] = new int[] { rangeLow(end), rangeHigh(end) };
        }
        return steps;
    }

    /**
     * Relation of a to b: tagEgal, tagContient (a holds b), tagContenu (a lies in b), tagDisjoint
     * or tagChevauche (ranges that overlap). tagErr when either is not a path.
     */
    public static MathElement relation(MathElement a, MathElement b) {
        a = bare(a);
        b = bare(b);
        if (!isPath(a) || !isPath(b)) {
            return TagKeys.tagErr;
        }
        int[][] sa = intervals(a);
        int[][] sb = intervals(b);
        int k = 0;
        while (k < sa.length && k < sb.length) {
            int[] x = sa[k];
            int[] y = sb[k];
            if (x[0] != y[0] || x[1] != y[1]) {
                if (x[1] < y[0] || y[1] < x[0]) {
                    return TagKeys.tagDisjoint;
                }
                if (x[0] <= y[0] && y[1] <= x[1] && k == sa.length - 1) {
                    return TagKeys.tagContient;
                }
                if (y[0] <= x[0] && x[1] <= y[1] && k == sb.length - 1) {
                    return TagKeys.tagContenu;
                }
                return TagKeys.tagChevauche;
            }
            k++;
        }
        if (sa.length == sb.length) {
            return TagKeys.tagEgal;
        }
        return sa.length < sb.length ? TagKeys.tagContient : TagKeys.tagContenu;
    }

    /** True when a holds b, or is b. */
    public static boolean contains(MathElement a, MathElement b) {
        MathElement r = relation(a, b);
        return r == TagKeys.tagContient || r == TagKeys.tagEgal;
    }

    /**
     * Document-order key of where a path starts (start) or ends: index i counts 2i + 1, and the
     * end of the key is 0 in front of the place and Integer.MAX_VALUE behind it.
     */
    private static int[] positionKey(MathElement path, boolean start) {
        int n = nodeDepth(path);
        MathElement end = ending(path);
        int[] key = new int[n + (end instanceof ConsList ? 2 : 1)];
        MathElement l = path;
        for (int i = 0; i < n; i++, l = ConsList.cdr(l)) {
            key[i] = 2 * indexValue(ConsList.car(l)) + 1;
        }
        if (end instanceof ConsList) {
            key[n] = 2 * (start ? rangeLow(end) : rangeHigh(end)) + 1;
        }
        boolean behind = end == TagKeys.tagDerriere || !start && !isFlag(end);
        key[key.length - 1] = behind ? Integer.MAX_VALUE : 0;
        return key;
    }

    private static int compareKeys(int[] x, int[] y) {
        for (int i = 0; i < x.length && i < y.length; i++) {
            if (x[i] != y[i]) {
                return x[i] < y[i] ? -1 : 1;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /** True when a ends before b starts, in document order. */
    public static boolean isBefore(MathElement root, MathElement a, MathElement b) {
        a = bare(a);
        b = bare(b);
        if (!isPath(a) || !isPath(b)) {
            return false;
        }
        return compareKeys(positionKey(a, false), positionKey(b, true)) < 0;
    }

    /**
     * True when b starts at or after limit: a cursor, or a selection that b must follow without
     * overlapping it.
     */
    public static boolean isCompatible(MathElement pattern, MathElement limit, MathElement b) {
        limit = bare(limit);
        b = bare(b);
        if (!isPath(limit) || !isPath(b)) {
            return false;
        }
        return compareKeys(positionKey(b, true), positionKey(limit, false)) >= 0;
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Names used by the callers                                                                */
    /* ---------------------------------------------------------------------------------------- */

    // Node at a path.
    public static MathElement getCellAt(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement elementAt(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement nodeAt(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement at(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement cellOf(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement lookupCell(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement lookupCell(String path, MathElement root) { return makeCellFrom(path, root); }
    public static MathElement lookup(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement findCellIn(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement findCell(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement wrapSpan(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement pairCell(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement parentOf(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement resolveNode(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement resolvePrev(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement resolveAfter(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement copyAt(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement lookupStatus(MathElement path, MathElement root) { return resolve(path, root); }
    // QuizScoreBuilder's ChoiceHandler.
    public static MathElement resolveWith(MathElement path, MathElement root) { return resolve(path, root); }
    public static MathElement findChild(String path, MathElement root) { return makeCellFrom(path, root); }
    public static MathElement matchTree(MathElement root, MathElement path, MathElement key, MathElement values) { return findMatchingCell(root, path, key, values); }

    // Parent node and parent path.
    public static MathElement findCellOf(MathElement path, MathElement root) { return parentNode(path, root); }
    public static MathElement tailOf(MathElement path, MathElement root) { return parentNode(path, root); }
    public static MathElement liftPath(MathElement path) { return parentPath(path); }
    public static MathElement unwrapCell(MathElement path) { return parentPath(path); }
    public static MathElement previousOf(MathElement path) { return parentPath(path); }

    // Containers and ancestors.
    public static MathElement nextNode(MathElement root, MathElement path) { return findEnclosingCell(root, path); }
    public static MathElement contentOf(MathElement root, MathElement path) { return findRowCells(root, path); }
    public static MathElement resolveBetween(MathElement root, MathElement path) { return findEnclosingCell(root, path); }
    public static MathElement findRowPath(MathElement root, MathElement path) { return paragraphPath(root, path); }
    public static MathElement paragraphOf(MathElement root, MathElement path) { return paragraphPath(root, path); }
    public static MathElement selectTarget(MathElement root, MathElement path) { return paragraphPath(root, path); }
    public static boolean matchesTag(MathElement root, MathElement path, MathElement tag) { return hasKindAt(root, path, tag); }
    public static boolean isBlockedBy(MathElement root, MathElement path, MathElement tag) { return hasKindAt(root, path, tag); }
    public static MathElement findTableIn(MathElement root, MathElement type) { return findAncestor(root, type); }
    public static MathElement pairAt(MathElement root, MathElement path, MathElement key, MathElement values) { return findMatchingCell(root, path, key, values); }
    public static boolean hasPairAt(MathElement root, MathElement path, MathElement key, MathElement values) { return hasMatchingCell(root, path, key, values); }
    public static MathElement resolveId(MathElement root, MathElement path) { return findStyledAncestor(root, path); }

    // First and last cursor positions.
    public static MathElement buildChildren(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement spanOf(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement buildIndex(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement create(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement lookup(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement cellFor(BoardView view, MathElement root) { return startCursor(view, root); }
    public static MathElement indexElement(MathElement root) { return startCursor(null, root); }
    public static MathElement endCell(MathElement root) { return endCursor(root); }
    public static MathElement lastLeafOf(MathElement root) { return endCursor(root); }

    // Cursor at one side of a selection.
    public static MathElement boundary(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement cursorAt(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement cursorToSide(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement selectSide(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement adjustPath(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement spanLeft(MathElement root, MathElement selection, String side) { return cellAtSide(root, selection, side); }
    public static MathElement spanRight(MathElement root, MathElement selection) { return cellAtSide(root, selection, "droite"); }
    public static MathElement cellAtEnd(MathElement root, MathElement selection) { return cellAtSide(root, selection, "droite"); }

    // Cursor changes in place.
    public static void normalizePath(MathElement cursor, MathElement root) { normalizeCursor(cursor, root); }
    public static void attachTo(MathElement cursor, MathElement root) { normalizeCursor(cursor, root); }
    public static void clearCell(MathElement cursor, MathElement root) { normalizeCursor(cursor, root); }
    public static void shiftCell(MathElement cursor, int delta, MathElement flag) { shiftCursor(cursor, delta, flag); }
    public static void syncCursor(MathElement root, MathElement oldCursor, MathElement newCursor) { relink(root, oldCursor, newCursor); }
    public static void adjustCellPair(MathElement root, MathElement oldCursor, MathElement newCursor) { relink(root, oldCursor, newCursor); }
    // the elements of root itself on both sides of the cursor: none when it stands deeper, inside one
    public static MathElement leftCellOf(MathElement root, MathElement cursor) { return nodeDepth(bare(cursor)) == 1 ? findParentCell(root, cursor) : null; }

    // Selections between two ends.
    public static MathElement mergeCells(MathElement first, MathElement second, MathElement root) { return spanBetween(first, second, root); }
    public static MathElement joinCells(MathElement cursor, MathElement node, MathElement root) { return spanToNode(cursor, node, root); }

    // Relations between paths.
    public static MathElement access(MathElement a, MathElement b) { return relation(a, b); }
    public static MathElement kindOf(MathElement a, MathElement b) { return relation(a, b); }
    public static boolean containsPath(MathElement a, MathElement b) { return contains(a, b); }
    public static boolean containsCell(MathElement a, MathElement b) { return contains(a, b); }
    public static boolean accepts(MathElement range, MathElement b) { return contains(range, b); }
}
