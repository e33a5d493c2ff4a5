package app.format;

/**
 * Rebuilds a tree with one node replaced, keeping track of the cursor. The old tree is never
 * changed: the nodes on the path are copied with their new child lists and everything else is
 * shared, so the old tree stays valid for the undo history and for the other proposals built from
 * it.
 * <p>
 * A path is a list of child indices from the root; null designates the root itself. A cursor is a
 * path ended by a side flag: tagDevant (in front of the node), tagDerriere (behind it) or
 * tagDedans (inside an empty node). A selection path may end with a range instead of an index,
 * whose second element and last element are the first and last selected children.
 * <p>
 * A proposal is a list (tree cursor selection label weight ...) whose cursor and selection are
 * relative to its tree; tagRien stands for no cursor or no selection, and a null selection
 * designates the whole tree. The editing code hands around either one proposal or a list of them,
 * and the methods taking proposals keep that shape.
 * <p>
 * A node put into a paragraph, a section, a word or a blank whose type is the same as that
 * container's gives its children instead of itself: a paragraph typed inside a paragraph becomes
 * the words it holds, a word pasted inside a word becomes its letters. Routes into such a node are
 * shifted to its first child's new index.
 * <p>
 * Cursor marks. withCursor wraps a node in a one-child node whose type is the side flag (the
 * parser marks the token before a cursor mark with tagFin, which reads as tagDerriere).
 * replaceWithCursor puts the new node in place, finds the mark, removes it and returns the
 * cursor; findWrapper and rebuild(cursor, tree) do the same steps one by one. Numbered marks (wrap
 * and resolve) follow a node through an edit in the same way; they are tagMarqueDebut nodes whose
 * body is the number.
 */
public final class ExprBuilder {

    private static final int CURSOR = -1;

    private ExprBuilder() {
    }

    // ------------------------------------------------------------------------------ paths

    private static MathElement child(MathElement node, int index) {
        if (!(node instanceof MathAtom) || index < 0) {
            return null;
        }
        MathElement children = node.getFirst();
        if (!(children instanceof ConsList)) {
            return null;
        }
        return ConsList.nthElement(children, index);
    }

    // The leading child indices of a path or cursor, without its flag or range. tagRien gives
    // null.
    private static MathElement indicesOf(MathElement path) {
        MathElement result = null;
        // A selection as stored keeps its tagExpression (or tagOperateur) head, which is no index.
        if (path instanceof ConsList && (ConsList.car(path) == TagKeys.tagExpression || ConsList.car(path) == TagKeys.tagOperateur))
            path = ConsList.cdr(path);
        for (; path instanceof ConsList && ConsList.car(path) instanceof IntTerm; path = ConsList.cdr(path)) {
            result = ConsList.appendNewItem(result, ConsList.car(path));
        }
        return result;
    }

    private static MathElement nodeAt(MathElement root, MathElement path) {
        for (MathElement p = indicesOf(path); p != null && root != null; p = ConsList.cdr(p)) {
            root = child(root, ConsList.carInt(p));
        }
        return root;
    }

    private static MathElement parentOf(MathElement indices) {
        return ConsList.takeFirst(indices, ConsList.length(indices) - 1);
    }

    private static int lastIndex(MathElement indices) {
        return IntTerm.intValue(ConsList.lastElement(indices));
    }

    // Reads the indices of a path written as text, such as "(0 0)".
    private static MathElement pathOf(String text) {
        MathElement path = null;
        int value = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (Character.isDigit(c)) {
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            } else if (value >= 0) {
                path = ConsList.appendNewItem(path, IntTerm.createFromCode(value));
                value = -1;
            }
        }
        return path;
    }

    // ------------------------------------------------------------------------------ replacing

    private static boolean merges(MathElement parent, MathElement node) {
        if (!(parent instanceof MathAtom) || !(node instanceof MathAtom)) {
            return false;
        }
        MathElement type = parent.getType();
        return node.getType() == type && (type == TagKeys.tagParagraphe || type == TagKeys.tagSection
                || type == TagKeys.tagMot || type == TagKeys.tagBlanc);
    }

    // The parent rebuilt with node at index, in place of the child there or, with insert, in front
    // of it. An index past the end appends.
    private static MathElement placeChild(MathElement parent, int index, MathElement node, boolean insert) {
        MathElement children = ConsList.copy(parent.getFirst());
        MathElement placed = merges(parent, node) ? ConsList.copy(node.getFirst()) : new ConsList(node);
        MathElement after = ConsList.tailAt(children, insert ? index : index + 1);
        MathElement newChildren = ConsList.concat(ConsList.takeFirst(children, index), ConsList.concat(placed, after));
        return MathAtom.withChildren(parent, newChildren);
    }

    // A route into a node placed at index, made relative to the parent. The route is copied, as
    // callers shift cursors in place.
    private static MathElement shiftRoute(MathElement route, int index, boolean merged) {
        if (route == TagKeys.tagRien || route != null && !(route instanceof ConsList)) {
            return route;
        }
        if (route != null && (ConsList.car(route) == TagKeys.tagExpression || ConsList.car(route) == TagKeys.tagOperateur)) {
            return ConsList.cons(ConsList.car(route), shiftRoute(ConsList.cdr(route), index, merged));
        }
        if (merged && ConsList.car(route) instanceof IntTerm) {
            return ConsList.cons(IntTerm.createFromCode(index + ConsList.carInt(route)), ConsList.copy(ConsList.cdr(route)));
        }
        return ConsList.cons(IntTerm.createFromCode(index), ConsList.copy(route));
    }

    private static MathElement placeProposal(MathElement parent, int index, MathElement proposal, boolean insert) {
        MathElement tree = ConsList.car(proposal);
        boolean merged = merges(parent, tree);
        MathElement result = ConsList.copy(proposal);
        ConsList.setCar(result, placeChild(parent, index, tree, insert));
        int length = ConsList.length(result);
        // Slot 1 is the cursor and slot 2 the selection; the label, weight and what follows stay.
        if (length > 1) {
            ConsList.setAt(result, 1, shiftRoute(ConsList.second(result), index, merged));
        }
        if (length > 2) {
            ConsList.setAt(result, 2, shiftRoute(ConsList.third(result), index, merged));
        }
        return result;
    }

    private static MathElement placeProposals(MathElement parent, int index, MathElement proposals, boolean insert) {
        if (proposals == null) {
            return null;
        }
        // One proposal starts with its tree; a list of proposals starts with a proposal.
        if (!(ConsList.car(proposals) instanceof ConsList)) {
            return placeProposal(parent, index, proposals, insert);
        }
        MathElement result = null;
        for (; proposals != null; proposals = ConsList.cdr(proposals)) {
            if (ConsList.car(proposals) != null) {
                result = ConsList.appendNewItem(result, placeProposal(parent, index, ConsList.car(proposals), insert));
            }
        }
        return result;
    }

    /**
     * The parent with its child at index replaced. The replacement is a node, or one proposal or a
     * list of proposals for that child, which come back as proposals for the parent, their cursor
     * and selection prefixed with index. Null proposals give null.
     */
    public static MathElement replaceChild(MathElement parent, int index, MathElement replacement) {
        if (replacement == null) {
            return null;
        }
        if (replacement instanceof ConsList) {
            return placeProposals(parent, index, replacement, false);
        }
        return placeChild(parent, index, replacement, false);
    }

    /**
     * The root with the node at path replaced, each node on the path rebuilt. The replacement is a
     * node, or proposals for the node at path, which come back as proposals for the root. A null
     * path replaces the root itself; a trailing flag or range in the path is ignored.
     */
    public static MathElement replaceAt(MathElement root, MathElement path, MathElement replacement) {
        MathElement indices = indicesOf(path);
        if (indices == null) {
            return replacement;
        }
        int index = ConsList.carInt(indices);
        MathElement inner = replaceAt(child(root, index), ConsList.cdr(indices), replacement);
        return replaceChild(root, index, inner);
    }

    /** replaceAt with the path written as text, such as "(0 0)". */
    public static MathElement replaceCellText(MathElement root, String path, MathElement replacement) {
        return replaceAt(root, pathOf(path), replacement);
    }

    /**
     * Inserts the tree of each proposal into the container in front of the child at index, with
     * its cursor and selection prefixed with index.
     */
    public static MathElement insertSuggestions(MathElement container, int index, MathElement proposals) {
        return placeProposals(container, index, proposals, true);
    }

    // ------------------------------------------------------------------------------ cursor marks

    private static boolean isFlag(MathElement flag) {
        return flag != null && (flag == TagKeys.tagDevant || flag == TagKeys.tagDerriere || flag == TagKeys.tagDedans
                || flag == TagKeys.tagFin);
    }

    private static boolean isMark(MathElement node, int kind) {
        if (!(node instanceof MathAtom) || ConsList.length(node.getFirst()) != 1) {
            return false;
        }
        if (kind == CURSOR) {
            return isFlag(node.getType());
        }
        return node.getType() == TagKeys.tagMarqueDebut && node.getBody() instanceof IntTerm
                && IntTerm.intValue(node.getBody()) == kind;
    }

    // The path to the first mark of that kind in node, depth first: null for node itself, tagRien
    // when there is none.
    private static MathElement findMark(MathElement node, int kind) {
        if (!(node instanceof MathAtom)) {
            return TagKeys.tagRien;
        }
        if (isMark(node, kind)) {
            return null;
        }
        MathElement children = node.getFirst();
        if (!(children instanceof ConsList)) {
            return TagKeys.tagRien;
        }
        int index = 0;
        for (; children != null; children = ConsList.cdr(children)) {
            MathElement found = findMark(ConsList.car(children), kind);
            if (found != TagKeys.tagRien) {
                return ConsList.cons(IntTerm.createFromCode(index), found);
            }
            index++;
        }
        return TagKeys.tagRien;
    }

    private static MathElement unmark(MathElement root, MathElement path) {
        return replaceAt(root, path, ConsList.car(nodeAt(root, path).getFirst()));
    }

    /**
     * The node wrapped in a cursor mark for the given side, so that replaceWithCursor puts the
     * cursor there. A flag that is not a side leaves the node as it is.
     */
    public static MathElement withCursor(MathElement flag, MathElement node) {
        if (!isFlag(flag) || node == null) {
            return node;
        }
        return MathAtom.buildNode(flag, null, new ConsList(node), node.getLabel());
    }

    /** The cursor to the first cursor mark in the tree, or tagRien; the mark stays. */
    public static MathElement findWrapper(MathElement tree) {
        MathElement path = findMark(tree, CURSOR);
        if (path == TagKeys.tagRien) {
            return path;
        }
        MathElement flag = nodeAt(tree, path).getType();
        if (flag == TagKeys.tagFin) {
            flag = TagKeys.tagDerriere;
        }
        return ConsList.appendNewItem(ConsList.copy(path), flag);
    }

    /** findWrapper, giving fallback when the tree holds no cursor mark. */
    public static MathElement extractOperator(MathElement tree, MathElement fallback) {
        MathElement cursor = findWrapper(tree);
        if (cursor == TagKeys.tagRien) {
            return fallback;
        }
        return cursor;
    }

    /** The tree without the cursor mark the cursor leads to; unchanged when there is none. */
    public static MathElement rebuild(MathElement cursor, MathElement tree) {
        if (cursor == TagKeys.tagRien || !isMark(nodeAt(tree, cursor), CURSOR)) {
            return tree;
        }
        return unmark(tree, cursor);
    }

    /** The tree with a cursor mark at the cursor, so that the cursor follows later edits. */
    public static MathElement applyOperator(MathElement cursor, MathElement tree) {
        if (!(cursor instanceof ConsList)) {
            return tree;
        }
        MathElement node = nodeAt(tree, cursor);
        MathElement flag = ConsList.lastElement(cursor);
        if (node == null || !isFlag(flag)) {
            return tree;
        }
        return replaceAt(tree, cursor, withCursor(flag, node));
    }

    /** The tree with the node at path wrapped in a mark numbered kind. */
    public static MathElement wrap(MathElement path, MathElement tree, int kind) {
        if (path == TagKeys.tagRien) {
            return tree;
        }
        MathElement node = nodeAt(tree, path);
        if (node == null) {
            return tree;
        }
        return replaceAt(tree, path, MathAtom.buildNode(TagKeys.tagMarqueDebut, IntTerm.createFromCode(kind), new ConsList(node), node.getLabel()));
    }

    /**
     * (tree path): the tree without its first mark numbered kind and the path of the node it held;
     * (tree fallback) when there is no such mark.
     */
    public static MathElement resolve(MathElement tree, MathElement fallback, int kind) {
        MathElement path = findMark(tree, kind);
        if (path == TagKeys.tagRien) {
            return new ConsList(tree, fallback);
        }
        return new ConsList(unmark(tree, path), path);
    }

    // (tree position): the cursor marks under the node at under are removed, the first one giving
    // the cursor when useMark; otherwise position is kept. Without clearMarks only that one goes.
    private static MathElement settle(MathElement tree, MathElement under, MathElement position, boolean useMark,
            boolean clearMarks) {
        MathElement cursor = TagKeys.tagRien;
        MathElement found = findWrapper(nodeAt(tree, under));
        while (found != TagKeys.tagRien) {
            MathElement full = ConsList.concatCopies(under, found);
            if (cursor == TagKeys.tagRien && useMark) {
                cursor = full;
            }
            tree = rebuild(full, tree);
            found = clearMarks ? findWrapper(nodeAt(tree, under)) : TagKeys.tagRien;
        }
        if (cursor == TagKeys.tagRien) {
            cursor = position;
        }
        return new ConsList(tree, cursor);
    }

    /**
     * (tree position): the root with node put at path. With useMark, a cursor mark in node gives
     * the position as a cursor; without one, the position is the path of node, to select it.
     * clearMarks removes every cursor mark node holds, not only the one used.
     */
    public static MathElement replaceWithCursor(MathElement root, MathElement path, MathElement node, boolean useMark,
            boolean clearMarks) {
        MathElement indices = indicesOf(path);
        MathElement range = path instanceof ConsList ? ConsList.lastElement(path) : null;
        if (range instanceof ConsList && ConsList.car(range) == TagKeys.tagM) {
            // A range (m first ... last): node takes the place of those children only, and the
            // children it gives are selected.
            MathElement parent = nodeAt(root, indices);
            int first = ConsList.secondInt(range), count = merges(parent, node) ? MathAtom.countChildren(node) : 1;
            MathElement children = ConsList.concat(ConsList.takeFirst(parent.getFirst(), first + 1),
                    ConsList.tailAt(parent.getFirst(), lastIndex(range) + 1));
            MathElement placed = new ConsList(TagKeys.tagM);
            for (int i = first; i < first + count; i++)
                placed = ConsList.appendNewItem(placed, IntTerm.createFromCode(i));
            return settle(replaceAt(root, indices, placeChild(MathAtom.withChildren(parent, children), first, node, false)),
                    indices, ConsList.appendNewItem(ConsList.copy(indices), count == 1 ? IntTerm.createFromCode(first) : placed),
                    useMark, clearMarks);
        }
        MathElement tree = replaceAt(root, indices, node);
        // The parent is searched, as node may have been merged into it.
        MathElement under = indices == null ? null : parentOf(indices);
        return settle(tree, under, indices, useMark, clearMarks);
    }

    public static MathElement replaceWithCursor(MathElement root, MathElement path, MathElement node, boolean useMark) {
        return replaceWithCursor(root, path, node, useMark, true);
    }

    /**
     * (tree position): node put at keys. A cursor in front of or behind a node inserts it as a
     * sibling there; a selection path, or a cursor inside an empty node, replaces that node. Null
     * when a cursor on the root leaves no place for a sibling.
     */
    public static MathElement pasteTree(MathElement root, MathElement keys, MathElement node, boolean useMark) {
        MathElement flag = keys instanceof ConsList ? ConsList.lastElement(keys) : null;
        if (!isFlag(flag) || flag == TagKeys.tagDedans) {
            return replaceWithCursor(root, keys, node, useMark);
        }
        MathElement indices = indicesOf(keys);
        if (indices == null) {
            return null;
        }
        MathElement parentPath = parentOf(indices);
        MathElement parent = nodeAt(root, parentPath);
        if (parent == null) {
            return null;
        }
        int index = lastIndex(indices);
        if (flag != TagKeys.tagDevant) {
            index++;
        }
        MathElement tree = replaceAt(root, parentPath, placeChild(parent, index, node, true));
        return settle(tree, parentPath, ConsList.appendNewItem(ConsList.copy(parentPath), IntTerm.createFromCode(index)), useMark, true);
    }

    /**
     * The paste of node at the cursor as a list of one proposal, the cursor behind the pasted node
     * unless node holds a cursor mark. Null label and weight give tagColler and choiceDefault. Null
     * when the cursor has no place for it: a sibling only goes into an n-ary operator or a text
     * container, and only an empty node can be replaced from inside.
     */
    public static MathElement pasteWithTarget(MathElement root, MathElement cursor, MathElement node, MathElement label,
            MathElement weight, boolean useMark) {
        MathElement flag = cursor instanceof ConsList ? ConsList.lastElement(cursor) : null;
        if (!isFlag(flag)) {
            return null;
        }
        if (flag == TagKeys.tagDedans) {
            if (!MathAtom.isEmptyNode(nodeAt(root, cursor))) {
                return null;
            }
        } else {
            MathElement indices = indicesOf(cursor);
            MathElement parent = indices == null ? null : nodeAt(root, parentOf(indices));
            if (parent == null || MathAtom.getOperatorArity(parent.getType()) < 101) {
                return null;
            }
        }
        MathElement placed = pasteTree(root, cursor, node, useMark);
        if (placed == null) {
            return null;
        }
        MathElement position = ConsList.second(placed);
        if (!isFlag(ConsList.lastElement(position))) {
            position = ConsList.appendNewItem(ConsList.copy(position), TagKeys.tagDerriere);
        }
        if (label == null) {
            label = TagKeys.tagColler;
        }
        if (weight == null) {
            weight = IntTerm.choiceDefault;
        }
        return new ConsList(new ConsList(ConsList.car(placed), position, TagKeys.tagRien, label, weight));
    }

    // ------------------------------------------------------------------------------ removing

    /**
     * The node with count children removed where path leads (the last index of path is the first
     * removed child), and insert put in their place unless it is null or tagRien. With markCursor
     * the inserted node, else the child before the removed ones, else the one after them, gets a
     * cursor mark.
     */
    public static MathElement removeOperand(MathElement node, MathElement path, MathElement insert, boolean markCursor,
            int count) {
        MathElement indices = indicesOf(path);
        if (indices == null) {
            return node;
        }
        MathElement parentPath = parentOf(indices);
        MathElement parent = nodeAt(node, parentPath);
        if (parent == null) {
            return node;
        }
        int index = lastIndex(indices);
        MathElement children = ConsList.copy(parent.getFirst());
        MathElement before = ConsList.takeFirst(children, index);
        MathElement after = ConsList.copy(ConsList.tailAt(children, index + count));
        if (insert != null && insert != TagKeys.tagRien) {
            after = ConsList.cons(markCursor ? withCursor(TagKeys.tagDerriere, insert) : insert, after);
        } else if (markCursor && before != null) {
            int last = ConsList.length(before) - 1;
            ConsList.setAt(before, last, withCursor(TagKeys.tagDerriere, ConsList.nthElement(before, last)));
        } else if (markCursor && after != null) {
            ConsList.setCar(after, withCursor(TagKeys.tagDevant, ConsList.car(after)));
        }
        return replaceAt(node, parentPath, MathAtom.withChildren(parent, ConsList.concat(before, after)));
    }

    /**
     * Deletes the selection at path from the tree and gives (tree cursor tagRien), the cursor
     * (tagRien without keepCursor) next to the place of the deleted nodes. An n-ary operator or a
     * text container loses them; elsewhere, or when nothing would be left, an empty node (a blank
     * in a paragraph) takes their place. A null path empties the whole tree.
     */
    public static MathElement deleteSelection(MathElement tree, MathElement path, boolean keepCursor) {
        MathElement indices = indicesOf(path);
        MathElement range = path instanceof ConsList ? ConsList.lastElement(path) : null;
        MathElement parentPath;
        int from;
        int to;
        if (range instanceof ConsList) {
            parentPath = indices;
            from = ConsList.secondInt(range);
            to = IntTerm.intValue(ConsList.lastElement(range));
        } else if (indices != null) {
            parentPath = parentOf(indices);
            from = lastIndex(indices);
            to = from;
        } else {
            MathElement empty = MathAtom.emptyElement(tree.getLabel());
            return new ConsList(empty, keepCursor ? new ConsList(TagKeys.tagDedans) : TagKeys.tagRien, TagKeys.tagRien);
        }
        MathElement parent = nodeAt(tree, parentPath);
        if (parent == null) {
            return null;
        }
        MathElement children = ConsList.copy(parent.getFirst());
        MathElement before = ConsList.takeFirst(children, from);
        MathElement after = ConsList.copy(ConsList.tailAt(children, to + 1));
        MathElement cursor;
        if (MathAtom.getOperatorArity(parent.getType()) >= 101 && (before != null || after != null)) {
            if (from > 0) {
                cursor = new ConsList(IntTerm.createFromCode(from - 1), TagKeys.tagDerriere);
            } else {
                cursor = new ConsList(IntTerm.createFromCode(0), TagKeys.tagDevant);
            }
        } else if (parent.getType() == TagKeys.tagParagraphe) {
            after = ConsList.cons(WordTerm.ofRepeated(1, parent.getLabel()), after);
            cursor = new ConsList(IntTerm.createFromCode(from), TagKeys.tagDevant);
        } else {
            after = ConsList.cons(MathAtom.emptyElement(parent.getLabel()), after);
            cursor = new ConsList(IntTerm.createFromCode(from), TagKeys.tagDedans);
        }
        MathElement newTree = replaceAt(tree, parentPath, MathAtom.withChildren(parent, ConsList.concat(before, after)));
        if (!keepCursor) {
            cursor = TagKeys.tagRien;
        } else {
            cursor = ConsList.concatCopies(parentPath, cursor);
        }
        return new ConsList(newTree, cursor, TagKeys.tagRien);
    }

    /**
     * The tree with the node at path merged into its parent when both are the same associative
     * operator, as a dropped sum inside a sum. With deep, the node's own children of that operator
     * are merged too.
     */
    public static MathElement combine(MathElement tree, MathElement path, boolean deep) {
        MathElement indices = indicesOf(path);
        if (indices == null) {
            return tree;
        }
        MathElement parentPath = parentOf(indices);
        MathElement parent = nodeAt(tree, parentPath);
        int index = lastIndex(indices);
        MathElement node = child(parent, index);
        if (node == null || node.getType() != parent.getType()
                || MathElement.combineNodes(node.getType(), TagKeys.tagAssociatif) == null) {
            return tree;
        }
        MathElement inner = null;
        for (MathElement c = node.getFirst(); c != null; c = ConsList.cdr(c)) {
            MathElement item = ConsList.car(c);
            if (deep && item instanceof MathAtom && item.getType() == node.getType()) {
                inner = ConsList.concat(inner, ConsList.copy(item.getFirst()));
            } else {
                inner = ConsList.appendNewItem(inner, item);
            }
        }
        MathElement children = ConsList.copy(parent.getFirst());
        MathElement newChildren = ConsList.concat(ConsList.takeFirst(children, index), ConsList.concat(inner, ConsList.tailAt(children, index + 1)));
        return replaceAt(tree, parentPath, MathAtom.withChildren(parent, newChildren));
    }

    // ------------------------------------------------------------------------------ names used by the callers

    public static MathElement build(MathElement flag, MathElement node) { return withCursor(flag, node); }
    public static MathElement createWithTag(MathElement flag, MathElement node) { return withCursor(flag, node); }
    public static MathElement markCursor(MathElement flag, MathElement node) { return withCursor(flag, node); }

    public static MathElement build(MathElement root, MathElement path, MathElement proposals) { return replaceAt(root, path, proposals); }
    public static MathElement replaceInSuggestionsAt(MathElement root, MathElement path, MathElement proposals) { return replaceAt(root, path, proposals); }
    public static MathElement replaceAtPath(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement replaceSubtree(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement replaceCell(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement rebuild(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement placeNodes(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement buildSubterm(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement combineFactors(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }
    public static MathElement buildNodeWith(MathElement root, MathElement path, MathElement node) { return replaceAt(root, path, node); }

    public static MathElement replaceChildAt(MathElement parent, int index, MathElement node) { return replaceChild(parent, index, node); }
    public static MathElement replaceChildCopy(MathElement parent, int index, MathElement node) { return replaceChild(parent, index, node); }
    public static MathElement withChildAt(MathElement parent, int index, MathElement node) { return replaceChild(parent, index, node); }
    public static MathElement insertAtColumn(MathElement parent, int index, MathElement node) { return replaceChild(parent, index, node); }
    public static MathElement coefficientNode(MathElement parent, int index, MathElement node) { return replaceChild(parent, index, node); }
    public static MathElement rebuildChild(MathElement parent, int index, MathElement proposals) { return replaceChild(parent, index, proposals); }
    public static MathElement replaceInSuggestions(MathElement parent, int index, MathElement proposals) { return replaceChild(parent, index, proposals); }
    public static MathElement replaceInSuggestion(MathElement parent, int index, MathElement proposal) { return replaceChild(parent, index, proposal); }
    public static MathElement insertEntryAt(MathElement parent, int index, MathElement proposal) { return insertSuggestions(parent, index, proposal); }

    public static MathElement replaceSubtree(MathElement root, MathElement path, MathElement node, boolean useMark) { return replaceWithCursor(root, path, node, useMark); }
    public static MathElement replaceSelection(MathElement root, MathElement path, MathElement node, boolean useMark) { return replaceWithCursor(root, path, node, useMark); }
    public static MathElement buildQuotient(MathElement root, MathElement path, MathElement node, boolean useMark) { return replaceWithCursor(root, path, node, useMark); }
    public static MathElement buildSteps(MathElement root, MathElement path, MathElement node, boolean useMark) { return replaceWithCursor(root, path, node, useMark); }
    public static MathElement replaceWithCursorMoved(MathElement root, MathElement path, MathElement node, boolean useMark,
            boolean clearMarks) { return replaceWithCursor(root, path, node, useMark, clearMarks); }

    public static MathElement buildMultiple(MathElement path, MathElement tree, int kind) { return wrap(path, tree, kind); }
}
