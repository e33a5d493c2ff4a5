package app.format;

import app2.AppState;

/**
 * Tagged node of the document tree: a type (the operator symbol, whose properties are read with
 * combineNodes), a body, a list of children and a label (the style). Subclasses lay the node out
 * in isTextReady; the metrics are computed on first use.
 *
 * <p>Layout fields: width (-1 until laid out), ascent the part above the
 * baseline, descent the part below it, superscript the drawn symbols (x y tag (w a d) ...),
 * subscript the placed children (x y child) and decorations the extra entries.
 *
 * <p>The static helpers build, copy, test, write and read nodes. Text form of a formula (1D):
 * {name arg arg ...} for an operator, digits for a number, a letter for a variable, ? for an
 * empty box, [!label! ...] for a change of label and [...] for a plain group.
 */
public abstract class MathAtom extends MathElement {

    protected MathElement type;
    protected MathElement body;
    protected MathElement children;
    protected String label;

    /* layout */
    protected int width = -1;
    protected int ascent = 0;
    protected int descent = 0;
    protected MathElement superscript = null;
    protected MathElement subscript = null;
    protected MathElement decorations = null;
    /* font size in %, read from the label */
    protected int sizePercent;

    /* set when the text mode or the selection changed since the last redraw */
    public static boolean textModeChanged = false;
    public static boolean selectionChanged = false;

    /* mark separating paragraphs in a plain text */
    public static final char paragraphChar = '\u00b6';

    protected MathAtom(MathElement type, MathElement body, MathElement children, String label) {
        this.type = type;
        this.body = body;
        this.children = children;
        this.label = (label == null) ? "" : label;
        this.sizePercent = StyleUtil.sizePercentOf(this.label);
        // The image property: the ImageNodes below the node, which the document writer saves with it.
        MathElement images = imagesBelow(children);
        if (images != null) MathElement.insertNode(this, images, TagKeys.tagImage);
        // The question marks: a question (a type with answers, a header) or a node above one.
        if (MathElement.combineNodes(type, TagKeys.tagReponse) != null || anyChildHas(children, TagKeys.tagAvecReponse))
            MathElement.insertNode(this, TagKeys.tagVrai, TagKeys.tagAvecReponse);
        if (MathElement.combineNodes(type, TagKeys.tagEntete) != null || anyChildHas(children, TagKeys.tagAvecEntete))
            MathElement.insertNode(this, TagKeys.tagVrai, TagKeys.tagAvecEntete);
    }

    private static boolean anyChildHas(MathElement children, MathElement key) {
        for (MathElement l = children; l instanceof ConsList; l = ConsList.cdr(l))
            if (ConsList.car(l) instanceof MathAtom && MathElement.combineNodes(ConsList.car(l), key) != null) return true;
        return false;
    }

    /* the ImageNodes among the children and in their image properties, each once */
    private static MathElement imagesBelow(MathElement children) {
        MathElement res = null;
        for (MathElement l = children; l instanceof ConsList; l = ConsList.cdr(l)) {
            MathElement child = ConsList.car(l);
            MathElement found = child instanceof ImageNode ? new ConsList(child)
                    : child instanceof MathAtom ? MathElement.combineNodes(child, TagKeys.tagImage) : null;
            for (; found != null; found = ConsList.cdr(found))
                if (ConsList.findCell(ConsList.car(found), res) == null) res = ConsList.appendNewItem(res, ConsList.car(found));
        }
        return res;
    }

    //******************************************************************************accessors
    @Override
    public MathElement getType() { return type; }

    @Override
    public MathElement getBody() { return body; }

    /** the body, under its other name */
    @Override
    public MathElement getNext() { return body; }

    @Override
    public MathElement getFirst() { return children; }

    /* the node's own properties (a MapTerm), read and written through MathElement.combineNodes/insertNode */
    protected MathElement properties = null;

    @Override
    public MathElement getLeft() { return properties; }

    @Override
    public void setLeft(MathElement map) { properties = map; }

    @Override
    public String getLabel() { return label; }

    @Override
    public int getSizePercent() { return sizePercent; }

    /** Lays the node out: sets width, ascent, descent and the placement lists. */
    public abstract void isTextReady();

    /* set while isTextReady runs, so that a getter called by the layout itself does not start it again */
    private boolean layingOut = false;

    /* the layout is computed on first use */
    private void ensureLayout() {
        if (width >= 0 || layingOut) return;
        layingOut = true;
        try {
            isTextReady();
        } finally {
            layingOut = false;
        }
    }

    /**
     * Puts the layout of the node and of all below it back as built, so that they are laid out
     * again on next use (after a font change).
     */
    public static void forgetLayout(MathElement node) {
        for (MathElement l = node; l instanceof ConsList; l = ConsList.cdr(l))
            forgetLayout(ConsList.car(l));
        if (node instanceof MathAtom) {
            MathAtom atom = (MathAtom) node;
            atom.width = -1;
            atom.ascent = atom.descent = 0;
            atom.superscript = atom.subscript = atom.decorations = null;
            forgetLayout(node.getFirst());
        }
    }

    @Override
    public int getWidth() { ensureLayout(); return width; }

    @Override
    public int getAscent() { ensureLayout(); return ascent; }

    @Override
    public int getDescent() { ensureLayout(); return descent; }

    @Override
    public MathElement getUpper() { ensureLayout(); return superscript; }

    @Override
    public MathElement getRight() { ensureLayout(); return subscript; }

    @Override
    public MathElement getLower() { ensureLayout(); return decorations; }

    /* a layout box is already in screen units; any other node is scaled by the size in % */
    private int scaled(int size, int value) {
        if (this instanceof LayoutBox) return value;
        return StyleUtil.scaleBy(size, value);
    }

    @Override
    public int getWidthAt(int size) { return scaled(size, getWidth()); }

    @Override
    public int getAscentAt(int size) { return scaled(size, getAscent()); }

    @Override
    public int getDescentAt(int size) { return scaled(size, getDescent()); }

    //******************************************************************************building
    /** Creates the node of the subclass that lays out this type. */
    public static MathElement buildNode(MathElement type, MathElement body, MathElement children, String label) {
        MathElement sort = MathElement.combineNodes(type, TagKeys.tagSorte);
        if (sort == TagKeys.tagMixte)
            return new LayoutBox(type, body, children, label);
        if (sort == TagKeys.tagTexte) {
            if (type == TagKeys.tagLettre) return new CachedExpression(type, body, children, label);
            return new LineBox(type, body, children, label);
        }
        if (MathElement.combineNodes(type, TagKeys.tagArite) == null && children != null) {
            // a type that is not an operator: a container of boxes stays a box
            for (MathElement c = children; c != null; c = ConsList.cdr(c))
                if (ConsList.car(c) instanceof LayoutBox) return new LayoutBox(type, body, children, label);
            return new MatrixLayout(type, body, children, label);
        }
        int arity = getOperatorArity(type);
        if (arity == 0)
            return Sizer.create(type, body, children, label);
        if (type == TagKeys.tagDiviser || type == TagKeys.tagPuissance || type == TagKeys.tagIndice
                || (arity == 2 && MathElement.combineNodes(type, TagKeys.tagPositionnement2D) == TagKeys.tagInfixe2D))
            return PairLayout.create(type, body, children, label);
        if (arity > 100 || isBoxOperator(type) || type == TagKeys.tagEtAccolade || type == TagKeys.tagMatLi)
            return new MatrixLayout(type, body, children, label);
        return DelimiterLayout.create(type, body, children, label);
    }

    /* The label is taken as a CharSequence so that this factory does not hide the protected
       create(type, body, children, String) of PairLayout, DelimiterLayout and Sizer. */
    public static MathElement create(MathElement type, MathElement body, MathElement children, CharSequence label) {
        return buildNode(type, body, children, label.toString());
    }

    public static MathElement createNode(MathElement type, MathElement body, MathElement children, String label) {
        return buildNode(type, body, children, label);
    }

    public static MathElement buildColor(MathElement color, MathElement body, MathElement children, String label) {
        return buildNode(color, body, children, label);
    }

    public static MathElement buildSized(MathElement type, MathElement size, MathElement children, String label) {
        return buildNode(type, size, children, label);
    }

    public static MathElement buildWrapper(MathElement type, MathElement body, MathElement children, String label) {
        return buildNode(type, body, children, label);
    }

    public static MathElement buildStructured(MathElement type, MathElement header, MathElement children, String label) {
        return buildNode(type, header, children, label);
    }

    /** A suggested operator together with its annotation. */
    public static MathElement buildAnnotated(MathElement expr, MathElement cursor, MathElement operator, MathElement note) {
        return new ConsList(operator, note);
    }

    /** Copy of the node with other children. */
    public static MathElement withChildren(MathElement node, MathElement children) {
        return buildNode(node.getType(), node.getBody(), children, node.getLabel());
    }

    public static MathElement replaceChildren(MathElement node, MathElement children) { return withChildren(node, children); }

    public static MathElement rebuildWith(MathElement node, MathElement children) { return withChildren(node, children); }

    public static MathElement setChildren(MathElement node, MathElement children) { return withChildren(node, children); }

    public static MathElement withContent(MathElement node, MathElement children) { return withChildren(node, children); }

    public static MathElement withChild(MathElement node, MathElement children) { return withChildren(node, children); }

    public static MathElement rebuildNode(MathElement node, MathElement children) { return withChildren(node, children); }

    /** The same node built again, so that it is laid out afresh. */
    public static MathElement rebuildNode(MathElement node) { return withChildren(node, node.getFirst()); }

    /** Copy of the node with another body. */
    public static MathElement withBody(MathElement node, MathElement body) {
        return buildNode(node.getType(), body, node.getFirst(), node.getLabel());
    }

    public static MathElement withHeader(MathElement node, MathElement header) { return withBody(node, header); }

    public static MathElement withAttribute(MathElement node, MathElement attributes) { return withBody(node, attributes); }

    /** Copy of the node with another label. */
    public static MathElement withLabel(MathElement node, String label) {
        return buildNode(node.getType(), node.getBody(), node.getFirst(), label);
    }

    public static MathElement combineNodes(MathElement node, String label) { return withLabel(node, label); }

    public static MathElement withStyle(MathElement node, String label) { return withLabel(node, label); }

    public static MathElement appendStyle(MathElement node, String label) { return withLabel(node, label); }

    /** Deep copy of a node; lists are copied, symbols and numbers shared. */
    public static MathElement cloneNode(MathElement node) {
        if (node instanceof ConsList) {
            MathElement res = null;
            for (MathElement l = node; l != null; l = ConsList.cdr(l))
                res = ConsList.cons(cloneNode(ConsList.car(l)), res);
            return ConsList.reverseInPlace(res);
        }
        if (!(node instanceof MathAtom)) return node;
        return buildNode(node.getType(), ConsList.deepCopy(node.getBody()), cloneNode(node.getFirst()), node.getLabel());
    }

    /** Copy of a node or of a list of arguments, so that the original is not changed. */
    public static MathElement copyArguments(MathElement args) {
        if (args instanceof MathAtom) return withChildren(args, ConsList.copy(args.getFirst()));
        return ConsList.copy(args);
    }

    /** The children with those of the given operator spliced in, e.g. a*(b*c) gives (a b c). */
    public static MathElement copyWithChildren(MathElement operator, MathElement children) {
        MathElement res = null;
        for (; children != null; children = ConsList.cdr(children)) {
            MathElement child = ConsList.car(children);
            if (child != null && child.getType() == operator)
                for (MathElement l = copyWithChildren(operator, child.getFirst()); l != null; l = ConsList.cdr(l))
                    res = ConsList.cons(ConsList.car(l), res);
            else res = ConsList.cons(child, res);
        }
        return ConsList.reverseInPlace(res);
    }

    /** The node with the children of the second node (or the list) in place of its own. */
    public static MathElement joinWith(MathElement node, MathElement other) {
        MathElement more = (other instanceof MathAtom) ? other.getFirst() : other;
        return withChildren(node, ConsList.copy(more));
    }

    /** Puts the index and the exponent after the arity operands of the list. */
    public static void setOperands(MathElement type, int arity, MathElement index, MathElement exponent, MathElement operands) {
        if (operands == null || arity > 100) return;
        if (index != null || exponent != null) ConsList.setAt(operands, arity, index);
        if (exponent != null) ConsList.setAt(operands, arity + 1, exponent);
    }

    //******************************************************************************empty nodes
    /**
     * An empty box of a formula, the slot that typing fills: a childless tagVide node, a formula
     * of its own, so that it stands for math in a paragraph and is written {vide} in 1D.
     */
    public static MathElement emptyBrace(String label) { return buildNode(TagKeys.tagVide, null, null, label); }

    public static MathElement emptyElement(String label) { return emptyBrace(label); }

    /** An empty word: a blank holding one blank letter. */
    public static MathElement emptyWord(String label) { return WordTerm.ofRepeated(1, label); }

    public static MathElement fenceBrace(String label) { return emptyBrace(label); }

    public static MathElement placeholder() { return emptyBrace(""); }

    public static MathElement emptyPlaceholder() { return emptyBrace(""); }

    /**
     * The empty symbol: a variable without letters, the base of a constant monomial (a constant
     * is coefficient × empty symbol ^ 0), which isEmptyNode recognises.
     */
    public static MathElement emptyNode() { return buildNode(TagKeys.tagVar, null, null, ""); }

    /** No node: the missing index or exponent. */
    public static MathElement isNoteReady() { return null; }

    /** An empty box waiting for a question mark. */
    public static MathElement previousQuery(MathElement node) {
        return buildNode(TagKeys.tagQuestion, null, null, node == null ? "" : node.getLabel());
    }

    /** The preview of a proposal: the node itself, framed. */
    public static MathElement previewOf(MathElement node) {
        return buildNode(TagKeys.tagCadre, null, new ConsList(node), node == null ? "" : node.getLabel());
    }

    //******************************************************************************children
    public static MathElement firstChild(MathElement node) {
        return node == null ? null : ConsList.car(node.getFirst());
    }

    public static MathElement secondChild(MathElement node) {
        return node == null ? null : ConsList.nthElement(node.getFirst(), 1);
    }

    /** The argument after the base: exponent of a power, denominator of a fraction. */
    public static MathElement firstArgument(MathElement node) { return secondChild(node); }

    public static MathElement childAt(MathElement node, int index) {
        return node == null ? null : ConsList.nthElement(node.getFirst(), index);
    }

    /** The child designated by an index of a path. */
    public static MathElement childFor(MathElement node, MathElement index) {
        return node == null ? null : ConsList.elementAtIndexOf(node.getFirst(), index);
    }

    public static MathElement childAtTerm(MathElement node, MathElement index) { return childFor(node, index); }

    public static MathElement findMatchingChild(MathElement node, MathElement index) { return childFor(node, index); }

    public static int countChildren(MathElement node) {
        return node == null ? 0 : ConsList.length(node.getFirst());
    }

    /** The only child of a node that has one, else the node. */
    public static MathElement singleChild(MathElement node) {
        if (node instanceof MathAtom && countChildren(node) == 1) return firstChild(node);
        return node;
    }

    /** The first child of a document, its content. */
    public static MathElement content(MathElement node) { return firstChild(node); }

    /** The leftmost node of the tree, which carries the style of its start. */
    public static MathElement unwrapFirst(MathElement node) {
        while (node instanceof MathAtom && firstChild(node) instanceof MathAtom)
            node = firstChild(node);
        return node;
    }

    public static MathElement styleCarrier(MathElement node) { return unwrapFirst(node); }

    public static MathElement normalizeNode(MathElement node) { return unwrapFirst(node); }

    public static MathElement root(MathElement node) { return unwrapFirst(node); }

    public static MathElement getLeftmostBase(MathElement node) { return unwrapFirst(node); }

    /** The content of a parenthesis group, through any number of groups. */
    public static MathElement unwrapGroup(MathElement node) {
        while (node != null && countChildren(node) == 1
                && MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) == TagKeys.tagParenthese)
            node = firstChild(node);
        return node;
    }

    /** The node under its colour, cursor and selection wrappers. */
    public static MathElement skipChain(MathElement node) {
        while (node instanceof MathAtom && countChildren(node) == 1
                && (MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) == TagKeys.tagCouleur
                    || MathElement.combineNodes(node.getType(), TagKeys.tagTemporaire) != null
                    || node.getType() == TagKeys.tagSelect || node.getType() == TagKeys.tagSelectOper))
            node = firstChild(node);
        return node;
    }

    /** A box holding a single element is replaced by that element. */
    public static MathElement simplifyNode(MathElement node) {
        while (node instanceof LayoutBox && countChildren(node) == 1)
            node = firstChild(node);
        return node;
    }

    /** The tree without its temporary nodes (cursor marks and the like). */
    public static MathElement flattenAll(MathElement node) {
        if (!(node instanceof MathAtom)) return node;
        if (MathElement.combineNodes(node.getType(), TagKeys.tagTemporaire) != null && countChildren(node) == 1)
            return flattenAll(firstChild(node));
        MathElement res = null;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            res = ConsList.cons(flattenAll(ConsList.car(l)), res);
        return withChildren(node, ConsList.reverseInPlace(res));
    }

    public static MathElement simplifyText(MathElement node) {
        return node == null ? emptyBrace("") : flattenAll(node);
    }

    public static MathElement adaptForSecondary(MathElement node) { return flattenAll(node); }

    /** The tree without the nodes of the given type; with deep, also below the first one. */
    public static MathElement stripTag(MathElement node, MathElement tag, boolean deep) {
        if (!(node instanceof MathAtom)) return node;
        if (node.getType() == tag)
            return countChildren(node) == 1 ? (deep ? stripTag(firstChild(node), tag, deep) : firstChild(node)) : node;
        MathElement res = null;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            res = ConsList.cons(stripTag(ConsList.car(l), tag, deep), res);
        return withChildren(node, ConsList.reverseInPlace(res));
    }

    /** Whether the tree holds a node of the given type. */
    public static boolean containsTag(MathElement tag, MathElement node) {
        if (!(node instanceof MathAtom)) return false;
        if (node.getType() == tag) return true;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            if (containsTag(tag, ConsList.car(l))) return true;
        return false;
    }

    /** The first node of the tree whose type is the tag or has it as property; deep also searches below. */
    public static MathElement childWithTag(MathElement node, MathElement tag, boolean deep) {
        if (!(node instanceof MathAtom)) return null;
        if (node.getType() == tag || MathElement.combineNodes(node.getType(), tag) != null) return node;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l)) {
            MathElement child = ConsList.car(l);
            if (child instanceof MathAtom && (child.getType() == tag || MathElement.combineNodes(child.getType(), tag) != null))
                return child;
            if (deep || child instanceof LayoutBox) {
                MathElement found = childWithTag(child, tag, deep);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The child at the given index of a node or a list; the variable is missing (null) if absent. */
    public static MathElement childOrVariable(MathElement node, int index) {
        if (index < 0) return null;
        if (node instanceof MathAtom) return childAt(node, index);
        return ConsList.nthElement(node, index);
    }

    /** Puts back into the tree the indices of a path that no longer lead to a node. */
    public static void repairPath(MathElement node, MathElement path) {
        for (MathElement l = path; l instanceof ConsList && node != null; l = ConsList.cdr(l)) {
            MathElement step = ConsList.car(l);
            if (!(step instanceof IntTerm)) return;
            int count = countChildren(node);
            if (count == 0) {
                ConsList.terminateWith(l, TagKeys.tagDerriere);
                return;
            }
            int index = IntTerm.intValue(step);
            if (index >= count) {
                ConsList.setCar(l, IntTerm.createFromCode(count - 1));
                index = count - 1;
            } else if (index < 0) {
                ConsList.setCar(l, IntTerm.createFromCode(0));
                index = 0;
            }
            node = childAt(node, index);
        }
    }

    //******************************************************************************operators
    /* the type of a node, or the argument if it is itself a type */
    private static MathElement typeOf(MathElement x) {
        return (x instanceof MathAtom) ? x.getType() : x;
    }

    private static MathElement groupOf(MathElement x) {
        return MathElement.combineNodes(typeOf(x), TagKeys.tagGroupe);
    }

    /** Arity of the operator of a node or of a type: 101 and 102 are n-ary. */
    public static int getOperatorArity(MathElement x) {
        return MathElement.compareNodes(typeOf(x), TagKeys.tagArite);
    }

    /** Number of operands, without the index and exponent that may follow them. */
    public static int countOperands(MathElement node) {
        int arity = getOperatorArity(node), count = countChildren(node);
        if (arity > 100) return count;
        return Math.min(arity, count);
    }

    /** The index following the operands. */
    public static MathElement subscriptOf(MathElement node) {
        return childAt(node, getOperatorArity(node));
    }

    /** The exponent following the index. */
    public static MathElement superscriptOf(MathElement node) {
        return childAt(node, getOperatorArity(node) + 1);
    }

    public static MathElement getLeftOperand(MathElement node) { return subscriptOf(node); }

    public static MathElement getRightOperand(MathElement node) { return superscriptOf(node); }

    /** Whether the position is an operand of the operator. */
    public static boolean acceptsAt(MathElement type, int index) {
        int arity = getOperatorArity(type);
        return index >= 0 && (arity > 100 || index < arity);
    }

    /** 2D placement of the operator: prefixe2D, infixe2D, postfixe2D... */
    public static MathElement getBaseNode(MathElement type) {
        return MathElement.combineNodes(type, TagKeys.tagPositionnement2D);
    }

    public static MathElement familyOf(MathElement type) { return groupOf(type); }

    public static MathElement classOf(MathElement type) { return groupOf(type); }

    /** Whether the type of the node carries the property. */
    public static boolean sameType(MathElement key, MathElement node) {
        return node != null && MathElement.combineNodes(typeOf(node), key) != null;
    }

    /** The operator of a node that has operands, or null for a leaf. */
    public static MathElement leadingOperator(MathElement node) {
        if (node instanceof NumberFormula && countChildren(node) > 0 && !isAtomicNode(node)) return node.getType();
        return null;
    }

    /** The operator type of a parsed suggestion. */
    public static MathElement asSuggestionTag(MathElement node) {
        return node == null ? null : node.getType();
    }

    /** Whether braces around an argument are needed to keep its operator apart from its neighbours. */
    public static boolean keepsBraces(MathElement type, int index, MathElement before, MathElement innerOp, MathElement afterOp) {
        if (innerOp == null) return false;
        int inner = MathElement.compareNodes(innerOp, TagKeys.tagPriorite);
        if (inner <= MathElement.compareNodes(type, TagKeys.tagPriorite)) return true;
        if (afterOp != null && MathElement.compareNodes(afterOp, TagKeys.tagPriorite) > inner) return true;
        return before != null && inner < MathElement.compareNodes(before.getType(), TagKeys.tagPriorite);
    }

    /** Whether the operator is usable at the current access level. */
    public static boolean isTerminal(MathElement type) {
        return MathElement.compareNodesAt(typeOf(type), TagKeys.tagNivExe, 0) <= AppState.accessLevel;
    }

    /** Whether the command names an operator reserved to the upper levels. */
    public static boolean isPremiumCommand(String command) {
        MathElement op = resolveOperator(command);
        return op != null && MathElement.compareNodesAt(op, TagKeys.tagNivExe, 0) > 0;
    }

    //******************************************************************************predicates
    /** An empty box (see emptyBrace), or a blank whose letters are all blank. */
    public static boolean isEmptyNode(MathElement node) {
        if (node != null && node.getType() == TagKeys.tagVide) return true;
        if (node != null && node.getType() == TagKeys.tagVar && node.getFirst() == null) return true;
        if (node == null || node.getType() != TagKeys.tagBlanc) return false;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            if (!(ConsList.car(l) instanceof MathAtom) || !WordTerm.isBlank(ConsList.car(l))) return false;
        return true;
    }

    public static boolean isEmptyBrace(MathElement node) { return isEmptyNode(node); }

    public static boolean isPlaceholder(MathElement node) { return isEmptyNode(node); }

    public static boolean isEmptyOrMissing(MathElement node) { return node == null || isEmptyNode(node); }

    public static boolean isVoid(MathElement node) { return isEmptyOrMissing(node); }

    public static boolean isVacant(MathElement node) { return isEmptyOrMissing(node); }

    public static boolean isNotEmpty(MathElement node) { return node != null; }

    /** A text table (its cells are sections). */
    public static boolean isUnderOperator(MathElement x) {
        return x != null && groupOf(x) == TagKeys.tagTableau;
    }

    /** A table or a matrix, made of rows of cells. */
    public static boolean isFractionLike(MathElement x) {
        MathElement group = groupOf(x);
        return x != null && (group == TagKeys.tagTable || group == TagKeys.tagMatrice);
    }

    /** A matrix, a math table or a text table: rows and columns are added to each alike. */
    public static boolean isMatrix(MathElement x) { return isFractionLike(x) || isUnderOperator(x); }

    /** A matrix, drawn between delimiters. */
    public static boolean isLimitOperator(MathElement x) { return x != null && groupOf(x) == TagKeys.tagMatrice; }

    /** A math table. */
    public static boolean isScriptOperator(MathElement x) { return x != null && groupOf(x) == TagKeys.tagTable; }

    /** An operator laid out as a box of rows: matrix, table, text table or choice. */
    public static boolean isBoxOperator(MathElement x) {
        if (x == null) return false;
        MathElement group = groupOf(x);
        return group == TagKeys.tagMatrice || group == TagKeys.tagTable || group == TagKeys.tagTableau
                || typeOf(x) == TagKeys.tagChoix;
    }

    /** A button. */
    public static boolean isDelimiterOperator(MathElement x) {
        if (x == null) return false;
        MathElement t = typeOf(x);
        return t == TagKeys.tagBoutonUnaire || t == TagKeys.tagBoutonLien || t == TagKeys.tagBouton
                || groupOf(x) == TagKeys.tagBoutonTexte;
    }

    public static boolean isBoxed(MathElement x) {
        return x instanceof NumberFormula && (isBoxOperator(x) || isDelimiterOperator(x));
    }

    public static boolean isProtected(MathElement x) { return isBoxed(x); }

    public static boolean isFramed(MathElement x) {
        return x != null && (typeOf(x) == TagKeys.tagCadre || groupOf(x) == TagKeys.tagCadre);
    }

    /** An operator written between its operands. */
    public static boolean isBinaryOperator(MathElement x) {
        return x != null && MathElement.combineNodes(typeOf(x), TagKeys.tagPositionnement2D) == TagKeys.tagInfixe2D;
    }

    /** A chain whose operands are laid out side by side. */
    public static boolean isAtomicOperand(MathElement node) {
        return node instanceof NumberFormula && isBinaryOperator(node);
    }

    /** A leaf: symbol, letter, number. */
    public static boolean isAtomicNode(MathElement node) {
        return (node instanceof NumberFormula && getOperatorArity(node) == 0) || node instanceof CachedExpression
                || (node != null && node.getType() == TagKeys.tagNat);
    }

    public static boolean isSpaceNode(MathElement node) {
        if (node == null) return false;
        return node.getType() == TagKeys.tagSpace || firstChild(node) == TagKeys.tagSpace;
    }

    public static boolean isSpaceChar(char c) { return c == ' ' || c == '\u00a0'; }

    /** A word of text. */
    public static boolean isPlainNode(MathElement node) { return node instanceof WordTerm; }

    /** A node without style of its own. */
    public static boolean isBare(MathElement node) {
        return node != null && StyleUtil.baseStyle(node.getLabel()).equals("");
    }

    public static boolean isAsciiText(MathElement node) {
        String s = MathElement.toPlainString(node);
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 127) return false;
        return true;
    }

    private static boolean isNumberLiteral(MathElement node) {
        MathElement t = node == null ? null : node.getType();
        return t == TagKeys.tagNat || t == TagKeys.tagChiffre || t == TagKeys.tagDec
                || t == TagKeys.tagDecimal || t == TagKeys.tagRationnel;
    }

    /** A number, possibly negated: a constant exponent. */
    public static boolean isCompositeTerm(MathElement node) {
        node = unwrapGroup(node);
        if (node != null && node.getType() == TagKeys.tagMoins) node = unwrapGroup(firstChild(node));
        return isNumberLiteral(node);
    }

    /** An expression without variables, which evaluates to a number. */
    public static boolean isAllCompound(MathElement node) {
        if (node == null) return false;
        if (!(node instanceof MathAtom)) return true;
        MathElement t = node.getType();
        if (t == TagKeys.tagVar || t == TagKeys.tagVarUnification || node instanceof WordTerm
                || node instanceof LayoutBox || isEmptyNode(node))
            return false;
        if (isNumberLiteral(node)) return true;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            if (!isAllCompound(ConsList.car(l))) return false;
        return true;
    }

    /** Equality of two expressions by their text. */
    public static boolean equalsWithFlag(MathElement a, MathElement b) {
        return MathElement.areEqual(a, b);
    }

    /** Equality of two expressions by their file text, case and labels included. */
    public static boolean equalsStrict(MathElement a, MathElement b) {
        if (a == null || b == null) return a == b;
        return MathElement.toText(a, 'F', false).equals(MathElement.toText(b, 'F', false));
    }

    /** Number of nodes of the tree. */
    public static int complexity(MathElement node) {
        if (!(node instanceof MathAtom)) return node == null ? 0 : 1;
        int n = 1;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            n += complexity(ConsList.car(l));
        return n;
    }

    /** Number of blanks in the tree, counting stops at max. */
    public static int countSpaces(MathElement node, int max) {
        if (!(node instanceof MathAtom)) return 0;
        int n = (node.getType() == TagKeys.tagBlanc) ? 1 : 0;
        for (MathElement l = node.getFirst(); l != null && n < max; l = ConsList.cdr(l))
            n += countSpaces(ConsList.car(l), max - n);
        return Math.min(n, max);
    }

    /** Number of empty boxes in the tree. */
    public static int countAllOccurrences(MathElement node) {
        if (!(node instanceof MathAtom)) return 0;
        if (isEmptyNode(node)) return 1;
        int n = 0;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            n += countAllOccurrences(ConsList.car(l));
        return n;
    }

    /** Depth of the bordered groups nested in the node. */
    public static int nestingDepth(MathElement node) {
        if (!(node instanceof MathAtom)) return 0;
        int depth = 0;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l))
            depth = Math.max(depth, nestingDepth(ConsList.car(l)));
        MathElement group = groupOf(node);
        if (group == TagKeys.tagAbs || group == TagKeys.tagListeABords || group == TagKeys.tagParenthese)
            depth++;
        return depth;
    }

    /** Whether all the children are words of the node's own style, so the text is measured as one. */
    public static boolean allSameText(MathElement node) {
        if (!(node instanceof WordTerm)) return false;
        for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l)) {
            MathElement child = ConsList.car(l);
            if (child instanceof MathAtom) {
                if (!(child instanceof WordTerm) || !child.getLabel().equals(node.getLabel())) return false;
                if (countChildren(child) > 0 && firstChild(child) instanceof MathAtom && !allSameText(child)) return false;
            }
        }
        return true;
    }

    //******************************************************************************properties
    /** Text of a property of a type, or null if the type lacks it. */
    public static String stringProperty(MathElement type, MathElement key) {
        MathElement value = MathElement.combineNodes(type, key);
        return value == null ? null : MathElement.toVerbatimString(value);
    }

    private static String property2D(MathElement node, MathElement key) {
        MathElement value = MathElement.combineNodes(typeOf(node), key);
        return value == null ? "" : MathElement.toVerbatimString(value);
    }

    /** Text drawn before the operand. */
    public static String getFontNodeOver(MathElement node) { return property2D(node, TagKeys.tagPrefixe2D); }

    /** Text drawn after the operand. */
    public static String getDoubleText(MathElement node) { return property2D(node, TagKeys.tagPostfixe2D); }

    /** Text drawn between the operands. */
    public static String getUnderText(MathElement node) { return property2D(node, TagKeys.tagInfixe2D); }

    //******************************************************************************logs and init
    public static void trace(String where, MathElement node) {
        System.out.println(where + " " + MathElement.toText(node, 'F', false));
    }

    public static void traceStep(String where, MathElement node) { trace(where, node); }

    /** Resets the shared state of the nodes. */
    public static void isFormulaReady() {
        textModeChanged = false;
        selectionChanged = false;
    }

    //******************************************************************************writing
    public static void appendNode(MathElement atom, MathElement previous, MathElement cursor, String mark,
            char mode, boolean forFile, StringBuffer sb) {
        appendMath(atom, previous, cursor, mark, mode, forFile, true, sb);
    }

    public static void writeWithCursor(MathElement atom, MathElement previous, MathElement cursor, String mark,
            char mode, boolean forFile, boolean braces, StringBuffer sb) {
        appendMath(atom, previous, cursor, mark, mode, forFile, braces, sb);
    }

    /**
     * Writes a node. The cursor is a path of child indices ending with tagDevant, tagDedans or
     * tagDerriere (tagRien for none); the mark is written at that place. A box is written as its
     * Eps8 markup in mode 'F' and as plain lines otherwise; a word as its letters; a formula in 1D.
     */
    public static void appendMath(MathElement atom, MathElement previous, MathElement cursor, String mark,
            char mode, boolean forFile, boolean braces, StringBuffer sb) {
        if (atom == null) {
            sb.append("?");
            return;
        }
        if (!(atom instanceof MathAtom)) {
            atom.appendContent(mode, forFile, sb);
            return;
        }
        // Mode 'X' (XHTML): a formula is written as MathML markup.
        if (mode == 'X' && !(atom instanceof LayoutBox) && !(atom instanceof WordTerm)) {
            MathMlHtmlExporter.toMathMl(atom, sb);
            return;
        }
        MathElement step = (cursor instanceof ConsList) ? ConsList.car(cursor) : null;
        // A text typed at the cursor is written there, followed by the cursor mark.
        if (step == TagKeys.tagDevant || step == TagKeys.tagDedans || step == TagKeys.tagDerriere)
            mark = cursorText(mark);
        if (step == TagKeys.tagDevant) sb.append(mark);
        // An empty slot holding the cursor is written as what is typed into it.
        if (step == TagKeys.tagDedans && isEmptyNode(atom)) {
            sb.append(mark);
            return;
        }
        if (atom instanceof LayoutBox) appendBox(atom, cursor, mark, mode, forFile, sb);
        else if (atom instanceof WordTerm) appendWord(atom, sb);
        else append1D(atom, previous, cursor, mark, mode, forFile, braces, sb);
        if (step == TagKeys.tagDedans) sb.append(mark);
        if (step == TagKeys.tagDerriere) sb.append(mark);
    }

    /* the text written at the cursor: the mark itself, or a typed text followed by the mark */
    private static String cursorText(String mark) {
        if (mark.length() == 0 || mark.indexOf(FormulaInsertion.CURSOR_MARK) >= 0) return mark;
        return mark + FormulaInsertion.CURSOR_MARK;
    }

    /* cursor of the child at index i, or tagRien */
    private static MathElement childCursor(MathElement cursor, int i) {
        if (cursor instanceof ConsList && ConsList.car(cursor) instanceof IntTerm
                && IntTerm.intValue(ConsList.car(cursor)) == i)
            return ConsList.cdr(cursor);
        return TagKeys.tagRien;
    }

    private static String letterText(MathElement letter) {
        MathElement c = firstChild(letter);
        if (c == null || c == TagKeys.tagSpace) return " ";
        return MathElement.toVerbatimString(c);
    }

    private static void appendWord(MathElement word, StringBuffer sb) {
        if (word.getType() == TagKeys.tagLettre) {
            sb.append(letterText(word));
            return;
        }
        for (MathElement l = word.getFirst(); l != null; l = ConsList.cdr(l)) {
            MathElement c = ConsList.car(l);
            if (c instanceof MathAtom && c.getType() == TagKeys.tagLettre) sb.append(letterText(c));
            else if (c instanceof WordTerm) appendWord(c, sb);
            else if (c != null) sb.append(MathElement.toVerbatimString(c));
        }
    }

    private static void appendBox(MathElement box, MathElement cursor, String mark, char mode, boolean forFile, StringBuffer sb) {
        boolean markup = (mode == 'F');
        boolean paragraph = box.getType() == TagKeys.tagParagraphe;
        String tag = stringProperty(box.getType(), TagKeys.tagBaliseEPS8);
        if (tag == null) tag = MathElement.toVerbatimString(box.getType());
        if (markup) {
            sb.append('<').append(tag);
            if (!box.getLabel().equals("")) sb.append(" style=\"").append(box.getLabel()).append('"');
            sb.append("> ");
        }
        boolean open = false;
        int i = 0;
        for (MathElement l = box.getFirst(); l != null; l = ConsList.cdr(l), i++) {
            MathElement child = ConsList.car(l);
            MathElement sub = childCursor(cursor, i);
            if (paragraph && markup && child instanceof WordTerm) {
                if (!open) sb.append('"');
                open = true;
                boolean styled = !child.getLabel().equals(box.getLabel());
                if (styled) sb.append("[!").append(child.getLabel()).append('!');
                appendMath(child, box, sub, mark, mode, forFile, true, sb);
                if (styled) sb.append(']');
                continue;
            }
            if (open) sb.append("\" ");
            open = false;
            if (child instanceof NumberFormula && sub == TagKeys.tagRien)
                MathElement.appendTo(child, box, TagKeys.tagRien, "", mode, forFile, sb);
            else
                appendMath(child, box, sub, mark, mode, forFile, true, sb);
        }
        if (open) sb.append("\" ");
        if (markup) sb.append("</").append(tag).append(">\r\n");
        else if (paragraph || MathElement.combineNodes(box.getType(), TagKeys.tagOrientation) == TagKeys.tagVertical && !(ConsList.car(box.getFirst()) instanceof LayoutBox))
            sb.append('\n');
    }

    /* name of the operator in the 1D text: its nom in a file, its read form otherwise */
    private static String operatorName(MathElement type, char mode) {
        if (mode != 'F') {
            MathElement read = MathElement.combineNodes(type, TagKeys.tagLu1D);
            if (read instanceof ConsList) read = ConsList.car(read);
            String s = MathElement.toTextOrEmpty(read, '0', false);
            if (!s.equals("") && !s.equals("#") && s.indexOf(' ') < 0 && s.indexOf('}') < 0) return s;
        }
        return MathElement.toVerbatimString(type);
    }

    private static void append1D(MathElement node, MathElement previous, MathElement cursor, String mark,
            char mode, boolean forFile, boolean braces, StringBuffer sb) {
        boolean labelled = forFile && mode == 'F' && previous != null && !(previous instanceof LayoutBox)
                && !node.getLabel().equals(previous.getLabel());
        if (labelled) sb.append("[!").append(node.getLabel()).append('!');
        MathElement type = node.getType();
        MathElement first = firstChild(node);
        if ((type == TagKeys.tagVar || type == TagKeys.tagChiffre) && countChildren(node) == 1 && !(first instanceof MathAtom)) {
            String s = MathElement.toVerbatimString(first);
            if (s.length() == 1 && Character.isLetterOrDigit(s.charAt(0))) sb.append(s);
            else sb.append('{').append(operatorName(type, mode)).append(' ').append(s).append('}');
        } else if (type == TagKeys.tagNat && countChildren(node) > 0) {
            int i = 0;
            for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l), i++) {
                MathElement digit = ConsList.car(l);
                // a cursor on a digit puts the mark on its side
                MathElement side = childCursor(cursor, i);
                side = (side instanceof ConsList) ? ConsList.car(side) : null;
                if (side == TagKeys.tagDevant) sb.append(cursorText(mark));
                sb.append(MathElement.toVerbatimString(digit instanceof MathAtom ? firstChild(digit) : digit));
                if (side == TagKeys.tagDerriere) sb.append(cursorText(mark));
            }
        } else if (type == TagKeys.tagDec && mode != 'F' && countChildren(node) == 2) {
            // a decimal is typed and read as its digits around the decimal separator
            appendMath(firstChild(node), node, childCursor(cursor, 0), mark, mode, forFile, braces, sb);
            sb.append(MathElement.toVerbatimString(NumberFormats.decimalSeparator));
            appendMath(secondChild(node), node, childCursor(cursor, 1), mark, mode, forFile, braces, sb);
        } else if (mode != 'F' && writtenPriority(node) < Integer.MAX_VALUE) {
            // 1D text: operands around the infix form the operator table declares, or after its prefix form
            int p = writtenPriority(node), i = 0;
            boolean chain = type == TagKeys.tagMultiplier || type == TagKeys.tagCompare;
            boolean prefix = countChildren(node) == 1;
            if (prefix) sb.append(sign1D(type, TagKeys.tagPrefixe1D));
            for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l), i++) {
                MathElement child = ConsList.car(l);
                MathElement op = chain ? ConsList.nthElement(node.getBody(), i) : type;
                String sign = sign1D(op, TagKeys.tagInfixe1D);
                // two digit runs side by side stay apart
                if ("".equals(sign) && child.getType() == TagKeys.tagNat && sb.length() > 0 && Character.isDigit(sb.charAt(sb.length() - 1))) sign = " ";
                if (i > 0 && !(op == TagKeys.tagPlus && child.getType() == TagKeys.tagMoins)) sb.append(sign);
                boolean group = writtenPriority(child) < p || (i > 0 && writtenPriority(child) == p);
                if (group) sb.append('[');
                appendMath(child, node, childCursor(cursor, i), mark, mode, forFile, braces, sb);
                if (group) sb.append(']');
            }
        } else if ((type == TagKeys.tagMultiplier || type == TagKeys.tagCompare) && node.getBody() != null
                && countChildren(node) > 1) {
            appendChain(node, countChildren(node) - 1, cursor, mark, mode, forFile, braces, sb);
        } else if (mode != 'F' && type == TagKeys.tagParenthese && countChildren(node) == 1) {
            // 1D text: a bracket group between its signs, as typed, deleted and read back
            sb.append('(');
            appendMath(first, node, childCursor(cursor, 0), mark, mode, forFile, braces, sb);
            sb.append(')');
        } else {
            sb.append('{').append(operatorName(type, mode));
            int i = 0;
            for (MathElement l = node.getFirst(); l != null; l = ConsList.cdr(l), i++) {
                MathElement child = ConsList.car(l);
                sb.append(' ');
                boolean group = mode != 'F' && writtenPriority(child) < Integer.MAX_VALUE;
                if (group) sb.append('[');
                if (child instanceof WordTerm) {
                    sb.append('"');
                    appendMath(child, node, childCursor(cursor, i), mark, mode, forFile, braces, sb);
                    sb.append('"');
                } else
                    appendMath(child, node, childCursor(cursor, i), mark, mode, forFile, braces, sb);
                if (group) sb.append(']');
            }
            sb.append('}');
        }
        if (labelled) sb.append(']');
    }

    /* the symbol of op's prefix or infix form in 1D text: "" for juxtaposition, null when it has none */
    private static String sign1D(MathElement op, MathElement placement) {
        if (op == null || op == TagKeys.tagMultiplierImplicite) return "";
        if (MathElement.combineNodes(op, TagKeys.tagPositionnement1D) != placement) return null;
        String s = MathElement.toTextOrEmpty(MathElement.combineNodes(op, placement), '0', false);
        return (s.length() == 0 || s.equals("#") || Character.isLetterOrDigit(s.charAt(0)) || s.indexOf('{') >= 0
                || s.indexOf(' ') >= 0) ? null : s;
    }

    /*
     * The priority of a node written in 1D text with its infix or prefix symbols (the reader reads
     * them back by priority), MAX_VALUE for a node written whole, in braces or as a leaf.
     */
    private static int writtenPriority(MathElement node) {
        if (!(node instanceof MathAtom) || node instanceof LayoutBox || node instanceof WordTerm) return Integer.MAX_VALUE;
        MathElement type = node.getType();
        int n = countChildren(node);
        MathElement op = type;
        if ((type == TagKeys.tagMultiplier || type == TagKeys.tagCompare) && node.getBody() != null && n > 1) {
            for (MathElement l = ConsList.cdr(node.getBody()); l != null; l = ConsList.cdr(l))
                if (sign1D(ConsList.car(l), TagKeys.tagInfixe1D) == null) return Integer.MAX_VALUE;
            op = ConsList.second(node.getBody()) == null ? TagKeys.tagMultiplierImplicite : ConsList.second(node.getBody());
        } else if (!(n == 1 && sign1D(type, TagKeys.tagPrefixe1D) != null && getOperatorArity(type) == 1)
                && !(n > 1 && sign1D(type, TagKeys.tagInfixe1D) != null && (getOperatorArity(type) > 100 || getOperatorArity(type) == n)))
            return Integer.MAX_VALUE;
        return MathElement.compareNodes(op, TagKeys.tagPriorite);
    }

    /*
     * Writes the operands 0..k of a product or comparison with the signs of its body: a run of
     * the same sign as one node of that operator ({croix 3 4}), the operands before the run as
     * its first operand, so that reading gives back the same chain.
     */
    private static void appendChain(MathElement node, int k, MathElement cursor, String mark,
            char mode, boolean forFile, boolean braces, StringBuffer sb) {
        MathElement sign = ConsList.nthElement(node.getBody(), k);
        int j = k;
        while (j > 1 && ConsList.nthElement(node.getBody(), j - 1) == sign) j--;
        sb.append('{').append(operatorName(sign == null ? TagKeys.tagMultiplierImplicite : sign, mode));
        if (j > 1) {
            sb.append(' ');
            appendChain(node, j - 1, cursor, mark, mode, forFile, braces, sb);
        }
        for (int i = (j > 1 ? j : 0); i <= k; i++) {
            MathElement child = childAt(node, i);
            sb.append(' ');
            if (child instanceof WordTerm) sb.append('"');
            appendMath(child, node, childCursor(cursor, i), mark, mode, forFile, braces, sb);
            if (child instanceof WordTerm) sb.append('"');
        }
        sb.append('}');
    }

    //******************************************************************************reading
    /** The operator named by a nom or by a 1D read form, or null. */
    private static MathElement resolveOperator(String name) {
        if (name.length() == 0) return null;
        boolean identifier = true;
        for (int i = 0; i < name.length(); i++)
            if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_' && name.charAt(i) != '-')
                identifier = false;
        if (identifier) {
            MathElement sym = Symbol.ofLiteral(name);
            if (MathElement.combineNodes(sym, TagKeys.tagArite) != null) return sym;
        }
        for (MathElement l = NumberFormats.fallbackEntries; l != null; l = ConsList.cdr(l)) {
            MathElement entry = ConsList.car(l);
            if (MathElement.toTextOrEmpty(ConsList.car(entry), '0', false).equals(name)) return ConsList.second(entry);
        }
        return null;
    }

    /* an operator whose 1D read form starts at i, with the given placement; its key length in len[0] */
    private static MathElement matchOperator(StringBuffer sb, int i, MathElement placement, int[] len) {
        for (MathElement l = NumberFormats.fallbackEntries; l != null; l = ConsList.cdr(l)) {
            MathElement entry = ConsList.car(l);
            String key = MathElement.toTextOrEmpty(ConsList.car(entry), '0', false);
            if (key.length() == 0 || Character.isLetterOrDigit(key.charAt(0)) || key.charAt(0) == '{')
                continue;
            if (!startsWithAt(key, sb, i)) continue;
            MathElement op = ConsList.second(entry);
            if (MathElement.combineNodes(op, TagKeys.tagPositionnement1D) != placement) continue;
            len[0] = key.length();
            return op;
        }
        return null;
    }

    private static boolean startsWithAt(String key, StringBuffer sb, int i) {
        if (i < 0 || i + key.length() > sb.length()) return false;
        for (int k = 0; k < key.length(); k++)
            if (sb.charAt(i + k) != key.charAt(k)) return false;
        return true;
    }

    private static boolean atClosing(StringBuffer sb, int i) {
        if (i >= sb.length()) return true;
        char c = sb.charAt(i);
        return c == '}' || c == ']' || c == ')' || c == '"' || startsWithAt("</", sb, i);
    }

    private static void skipBlanks(StringBuffer sb, int[] ix) {
        while (ix[0] < sb.length() && isSpaceChar(sb.charAt(ix[0]))) ix[0]++;
    }

    /* a cursor mark as ExprBuilder reads it: a one-child node whose type is the side flag */
    private static MathElement withCursorMark(MathElement flag, MathElement node) {
        return ExprBuilder.withCursor(flag, node);
    }

    /**
     * Reads a formula in 1D text from index ix[0] and moves the index past it. A cursor mark
     * wraps the element it follows (or precedes) in a node whose type is the side, tagDerriere
     * (tagDevant), as ExprBuilder.withCursor does; alone, it is tagDedans an empty box. Returns the default
     * element, or an empty box, if nothing could be read.
     */
    public static MathElement parseWithCursor(BoardView board, StringBuffer sb, int[] ix, boolean modifiable,
            String label, boolean top, MathElement defaultElement, char mode) throws NumberingException {
        if (label == null) label = "";
        skipBlanks(sb, ix);
        MathElement res = parseInfix(board, sb, ix, modifiable, label, 0, !top);
        if (top) {
            skipBlanks(sb, ix);
            if (ix[0] < sb.length() && !startsWithAt("</", sb, ix[0]))
                throw new NumberingException("lecture 1D : texte inattendu apres '"
                        + sb.substring(Math.max(ix[0] - 15, 0), ix[0]) + "' : '"
                        + sb.substring(ix[0], Math.min(ix[0] + 15, sb.length())) + "'");
        }
        if (res == null) res = (defaultElement != null) ? defaultElement : emptyBrace(label);
        return res;
    }

    private static MathElement parseInfix(BoardView board, StringBuffer sb, int[] ix, boolean modifiable, String label,
            int minPriority, boolean stopAtSpace) throws NumberingException {
        MathElement left = parseUnary(board, sb, ix, modifiable, label, stopAtSpace);
        if (left == null) return null;
        int[] len = new int[1];
        // a product or comparison built by this loop takes the next operands of the chain
        boolean chained = false;
        while (true) {
            int save = ix[0];
            if (!stopAtSpace) skipBlanks(sb, ix);
            if (atClosing(sb, ix[0]) || isSpaceChar(sb.charAt(ix[0]))) {
                ix[0] = save;
                break;
            }
            MathElement op = matchOperator(sb, ix[0], TagKeys.tagInfixe1D, len);
            // moins is declared prefix only: a-b is the sum of a and the negated b, so the sign is
            // left in place to be read as the prefix of the next term.
            if (op == null && matchOperator(sb, ix[0], TagKeys.tagPrefixe1D, len) == TagKeys.tagMoins) {
                op = TagKeys.tagPlus;
                len[0] = 0;
            }
            // a bare {name} of an infix operator stands between its operands ({frac} in a{frac}b);
            // of a postfix one, after its operand ({factorial})
            MathElement bare = (op == null) ? bareOperator(sb, ix[0], len) : null;
            MathElement place = (bare == null) ? null : MathElement.combineNodes(bare, TagKeys.tagPositionnement1D);
            if (place == TagKeys.tagInfixe1D) op = bare;
            else if (place == TagKeys.tagPostfixe1D) {
                if (MathElement.compareNodes(bare, TagKeys.tagPriorite) < minPriority) {
                    ix[0] = save;
                    break;
                }
                ix[0] += len[0];
                left = buildNode(bare, null, new ConsList(left), label);
                if (startsWithAt(FormulaInsertion.CURSOR_MARK, sb, ix[0])) {
                    ix[0] += FormulaInsertion.CURSOR_MARK.length();
                    left = withCursorMark(TagKeys.tagDerriere, left);
                }
                continue;
            }
            if (op == null) {
                if (stopAtSpace) {
                    ix[0] = save;
                    break;
                }
                op = TagKeys.tagMultiplierImplicite; // juxtaposition
                len[0] = 0;
            }
            int priority = MathElement.compareNodes(op, TagKeys.tagPriorite);
            if (priority < minPriority) {
                ix[0] = save;
                break;
            }
            ix[0] += len[0];
            MathElement right = parseInfix(board, sb, ix, modifiable, label, priority + 1, stopAtSpace);
            if (right == null) {
                if (len[0] == 0) {
                    ix[0] = save;
                    break;
                }
                right = emptyBrace(label);
            }
            if (getOperatorArity(op) > 100 && left.getType() == op && left instanceof MathAtom)
                left = withChildren(left, ConsList.appendNewItem(ConsList.copy(left.getFirst()), right));
            else if (semanticType(op) != null && left.getType() == semanticType(op) && left instanceof MathAtom && chained)
                left = buildNode(left.getType(), ConsList.appendNewItem(ConsList.copy(left.getBody()), signOf(op)),
                        ConsList.appendNewItem(ConsList.copy(left.getFirst()), right), label);
            else left = operatorNode(pseudoOf(op), new ConsList(left, right), label);
            chained = true;
        }
        return left;
    }

    private static MathElement parseUnary(BoardView board, StringBuffer sb, int[] ix, boolean modifiable, String label,
            boolean stopAtSpace) throws NumberingException {
        if (!stopAtSpace) skipBlanks(sb, ix);
        if (atClosing(sb, ix[0])) return null;
        int[] len = new int[1];
        MathElement op = matchOperator(sb, ix[0], TagKeys.tagPrefixe1D, len);
        if (op != null && getOperatorArity(op) == 1) {
            ix[0] += len[0];
            MathElement operand = parseInfix(board, sb, ix, modifiable, label,
                    MathElement.compareNodes(op, TagKeys.tagPriorite), stopAtSpace);
            if (operand == null) operand = emptyBrace(label);
            return buildNode(op, null, new ConsList(operand), label);
        }
        // a bare {name} of a prefix operator applies to the operand that follows ({sin}x); one of
        // an infix or postfix operator has an empty left operand
        MathElement bare = bareOperator(sb, ix[0], len);
        if (bare != null) {
            MathElement place = MathElement.combineNodes(bare, TagKeys.tagPositionnement1D);
            if (place == TagKeys.tagInfixe1D || place == TagKeys.tagPostfixe1D) return emptyBrace(label);
            ix[0] += len[0];
            MathElement operand = parseInfix(board, sb, ix, modifiable, label,
                    MathElement.compareNodes(bare, TagKeys.tagPriorite), stopAtSpace);
            MathElement args = new ConsList(operand == null ? emptyBrace(label) : operand);
            for (int i = 1; i < getOperatorArity(bare) % 100; i++) args = ConsList.appendNewItem(args, emptyBrace(label));
            return operatorNode(bare, args, label);
        }
        return parsePrimary(board, sb, ix, modifiable, label);
    }

    /* an operator with operands written bare, {name} alone, at i; its text length in len[0] */
    private static MathElement bareOperator(StringBuffer sb, int i, int[] len) {
        if (i >= sb.length() || sb.charAt(i) != '{') return null;
        int end = sb.indexOf("}", i);
        if (end < 0) return null;
        String name = sb.substring(i + 1, end);
        for (int k = 0; k < name.length(); k++)
            if (isSpaceChar(name.charAt(k)) || name.charAt(k) == '{') return null;
        MathElement op = resolveOperator(name);
        if (op == null || getOperatorArity(op) < 1) return null;
        len[0] = end + 1 - i;
        return op;
    }

    private static MathElement parsePrimary(BoardView board, StringBuffer sb, int[] ix, boolean modifiable, String label)
            throws NumberingException {
        String mark = FormulaInsertion.CURSOR_MARK;
        if (startsWithAt(mark, sb, ix[0])) {
            ix[0] += mark.length();
            MathElement next = atClosing(sb, ix[0]) || isSpaceChar(sb.charAt(ix[0])) ? null
                    : parsePrimary(board, sb, ix, modifiable, label);
            if (next == null) return withCursorMark(TagKeys.tagDedans, emptyBrace(label));
            return withCursorMark(TagKeys.tagDevant, next);
        }
        MathElement res = parseAtom(board, sb, ix, modifiable, label);
        if (res != null && startsWithAt(mark, sb, ix[0])) {
            ix[0] += mark.length();
            res = withCursorMark(TagKeys.tagDerriere, res);
        }
        return res;
    }

    private static MathElement parseAtom(BoardView board, StringBuffer sb, int[] ix, boolean modifiable, String label)
            throws NumberingException {
        int length = sb.length();
        char c = sb.charAt(ix[0]);
        if (c == '{') {
            ix[0]++;
            int start = ix[0];
            while (ix[0] < length && !isSpaceChar(sb.charAt(ix[0])) && sb.charAt(ix[0]) != '}') ix[0]++;
            String name = sb.substring(start, ix[0]);
            MathElement op = resolveOperator(name);
            if (op == null) op = Symbol.ofLiteral(name);
            MathElement args = null;
            boolean raw = (op == TagKeys.tagVar || op == TagKeys.tagChiffre || op == TagKeys.tagImage);
            // _x and ^y give the operator its index and exponent ({sum _[k=1] ^n k}): they follow
            // its operands
            MathElement index = null, exponent = null;
            int arity = getOperatorArity(op);
            while (true) {
                skipBlanks(sb, ix);
                if (ix[0] >= length) break;
                if (sb.charAt(ix[0]) == '}') {
                    ix[0]++;
                    break;
                }
                char script = sb.charAt(ix[0]);
                if (!raw && (script == '_' || script == '^') && arity > 0 && arity < 100) {
                    ix[0]++;
                    MathElement s = parseInfix(board, sb, ix, modifiable, label, 0, true);
                    if (s == null) s = emptyBrace(label);
                    if (script == '_') index = s;
                    else exponent = s;
                    continue;
                }
                MathElement arg;
                if (raw) {
                    int s = ix[0];
                    while (ix[0] < length && !isSpaceChar(sb.charAt(ix[0])) && sb.charAt(ix[0]) != '}') ix[0]++;
                    arg = Symbol.ofLiteral(sb.substring(s, ix[0]));
                    // {image name}: the document's image of that name
                    if (op == TagKeys.tagImage && board != null) arg = ImageNode.named(board, sb.substring(s, ix[0]));
                } else if (op == TagKeys.tagNonExpress) {
                    arg = readElement(board, sb, ix, modifiable, label, null); // the list the writer puts there
                } else if (sb.charAt(ix[0]) == '"' && "textuel".equals(stringProperty(op, TagKeys.tagTypeArgument))) {
                    // a quoted text of a textual operator ({mText "h" "t"}): its letters
                    args = ConsList.concat(args, parseAtom(board, sb, ix, modifiable, label).getFirst());
                    continue;
                } else if (sb.charAt(ix[0]) == '"') {
                    // a quoted word operand of any other operator: the word itself
                    arg = parsePrimary(board, sb, ix, modifiable, label);
                } else {
                    arg = parseInfix(board, sb, ix, modifiable, label, 0, true);
                    if (arg == null) {
                        if (ix[0] < length && sb.charAt(ix[0]) != '}') ix[0]++; // stray closing sign
                        continue;
                    }
                }
                args = ConsList.appendNewItem(args, arg);
            }
            if (index != null || exponent != null) {
                while (ConsList.length(args) < arity) args = ConsList.appendNewItem(args, emptyBrace(label));
                args = ConsList.appendNewItem(args, index == null ? emptyBrace(label) : index);
                if (exponent != null) args = ConsList.appendNewItem(args, exponent);
            }
            // {expMathEtInfo x {nonExpress info}}: x with its info as body, as MathElement.appendTo writes it
            if (op == TagKeys.tagExpMathEtInfo && ConsList.length(args) == 2)
                return withBody(ConsList.car(args), firstChild(ConsList.second(args)));
            return operatorNode(op, args, label);
        }
        if (c == '[') {
            ix[0]++;
            String inner = label;
            if (ix[0] < length && sb.charAt(ix[0]) == '!') {
                int end = sb.indexOf("!", ix[0] + 1);
                if (end < 0) end = length;
                inner = sb.substring(ix[0] + 1, end);
                ix[0] = Math.min(end + 1, length);
            }
            MathElement res = parseInfix(board, sb, ix, modifiable, inner, 0, false);
            skipBlanks(sb, ix);
            if (ix[0] < length && sb.charAt(ix[0]) == ']') ix[0]++;
            return res == null ? emptyBrace(inner) : res;
        }
        if (c == '(') {
            ix[0]++;
            MathElement res = parseInfix(board, sb, ix, modifiable, label, 0, false);
            skipBlanks(sb, ix);
            if (ix[0] < length && sb.charAt(ix[0]) == ')') ix[0]++;
            return buildNode(TagKeys.tagParenthese, null, new ConsList(res == null ? emptyBrace(label) : res), label);
        }
        if (c == '"') {
            int end = sb.indexOf("\"", ix[0] + 1);
            if (end < 0) end = length;
            String text = sb.substring(ix[0] + 1, end);
            ix[0] = Math.min(end + 1, length);
            return MatrixLayout.textRun(text, label);
        }
        if (c == '<')
            return LayoutBox.parseMarkup(board, sb, ix, modifiable, label, false, null);
        if (c == '?') {
            ix[0]++;
            return emptyBrace(label);
        }
        if (Character.isDigit(c)) {
            MathElement digits = null;
            String mark = FormulaInsertion.CURSOR_MARK;
            boolean marked = false;
            while (ix[0] < length && Character.isDigit(sb.charAt(ix[0]))) {
                MathElement digit = buildNode(TagKeys.tagChiffre, null,
                        new ConsList(Symbol.ofLiteral(sb.substring(ix[0], ix[0] + 1))), label);
                // a cursor mark between two digits stands in front of the second one
                if (marked) digit = withCursorMark(TagKeys.tagDevant, digit);
                digits = ConsList.appendNewItem(digits, digit);
                ix[0]++;
                marked = startsWithAt(mark, sb, ix[0]) && ix[0] + mark.length() < length
                        && Character.isDigit(sb.charAt(ix[0] + mark.length()));
                if (marked) ix[0] += mark.length();
            }
            // digits, the decimal separator, then digits (or the caret): a decimal, {dec 0 25}
            String sep = MathElement.toVerbatimString(NumberFormats.decimalSeparator);
            if (startsWithAt(sep, sb, ix[0]) && ix[0] + sep.length() < length
                    && (Character.isDigit(sb.charAt(ix[0] + sep.length())) || startsWithAt(mark, sb, ix[0] + sep.length()))) {
                ix[0] += sep.length();
                return buildNode(TagKeys.tagDec, null, new ConsList(buildNode(TagKeys.tagNat, null, digits, label),
                        parsePrimary(board, sb, ix, modifiable, label)), label);
            }
            return buildNode(TagKeys.tagNat, null, digits, label);
        }
        if (Character.isLetter(c)) {
            int start = ix[0];
            while (ix[0] < length && Character.isLetter(sb.charAt(ix[0]))) ix[0]++;
            String word = sb.substring(start, ix[0]);
            if (word.length() > 1) {
                MathElement op = resolveOperator(word);
                if (op != null && getOperatorArity(op) == 0) return buildNode(op, null, null, label);
            }
            MathElement vars = null;
            for (int i = 0; i < word.length(); i++)
                vars = ConsList.appendNewItem(vars, buildNode(TagKeys.tagVar, null,
                        new ConsList(Symbol.ofLiteral(word.substring(i, i + 1))), label));
            if (ConsList.cdr(vars) == null) return ConsList.car(vars);
            return operatorNode(TagKeys.tagMultiplierImplicite, vars, label);
        }
        int[] len = new int[1];
        MathElement op = matchOperator(sb, ix[0], TagKeys.tagPrefixe1D, len);
        if (op != null && getOperatorArity(op) == 0) {
            ix[0] += len[0];
            return buildNode(op, null, null, label);
        }
        ix[0]++;
        return buildNode(TagKeys.tagVar, null, new ConsList(Symbol.ofLiteral(String.valueOf(c))), label);
    }

    /* the operator a pseudo-operator stands for (diviserC, read with its own priority, makes a diviser) */
    private static MathElement pseudoOf(MathElement op) {
        MathElement of = MathElement.combineNodes(op, TagKeys.tagPseudoDe);
        return of == null ? op : of;
    }

    /**
     * The type of the nodes an operator makes: croix, point and juxtaposition make products, the
     * relations comparisons (their instanceDe); null for the other operators, which are their own type.
     */
    public static MathElement semanticType(MathElement op) {
        MathElement of = MathElement.combineNodes(op, TagKeys.tagInstanceDe);
        return (of == TagKeys.tagMultiplier || of == TagKeys.tagCompare) ? of : null;
    }

    /* the sign a product or comparison body holds before an operand: null for juxtaposition */
    private static MathElement signOf(MathElement op) {
        return op == TagKeys.tagMultiplierImplicite ? null : op;
    }

    /**
     * A node of operator op on the operands args. Products and comparisons are nodes of their
     * semantic type whose body lists the sign drawn before each operand (the first entry is null),
     * as MatrixLayout lays them out and the simplifiers read them: 3*4 is a multiplier of body
     * (null croix), a=b a compare of body (null egal).
     */
    public static MathElement operatorNode(MathElement op, MathElement args, String label) {
        MathElement sem = semanticType(op);
        if (sem == null) return buildNode(op, null, args, label);
        MathElement body = null;
        for (MathElement l = args; l != null; l = ConsList.cdr(l))
            body = ConsList.appendNewItem(body, body == null ? null : signOf(op));
        return buildNode(sem, body, args, label);
    }

    /** Reads a formula in 1D text; null if it cannot be read. */
    public static MathElement parseText(BoardView board, String text, boolean modifiable, String label) {
        StringBuffer sb = new StringBuffer(text);
        normalizeBuffer(sb);
        if (sb.length() == 0) return null;
        try {
            return parseWithCursor(board, sb, new int[1], modifiable, label, true, null, '1');
        } catch (NumberingException e) {
            System.out.println("parseText " + e.getMessage());
            return null;
        }
    }

    /**
     * The typing shortcuts (NumberFormats.sortedEntries, the lu2D forms) whose typed text ends at
     * position in the text, heaviest first; null when none does. Each entry is (typed text,
     * replacement, name, weight, key, operator[, extra]).
     */
    public static MathElement locateCursor(StringBuffer sb, int position) {
        if (position < 0 || position >= sb.length()) return null;
        MathElement res = null;
        for (MathElement l = NumberFormats.sortedEntries; l != null; l = ConsList.cdr(l)) {
            MathElement entry = ConsList.car(l);
            String key = MathElement.toTextOrEmpty(ConsList.car(entry), '0', false);
            if (key.length() == 0 || key.equals("#") || key.indexOf(FormulaInsertion.CURSOR_MARK) >= 0) continue;
            if (startsWithAt(key, sb, position + 1 - key.length()))
                res = ConsList.appendNewItem(res, entry);
        }
        return res;
    }

    /**
     * The shortcuts ending at position, as locateCursor. The caller cuts the matched text out of
     * the same buffer by its length, so the match must be exact there.
     */
    public static MathElement locateCursorDeep(StringBuffer sb, int position, boolean allSuggestions, int shift,
            boolean before, boolean spaceAllowed) {
        return locateCursor(sb, position);
    }

    /** Single spaces between the tokens, none at the ends. */
    public static void normalizeBuffer(StringBuffer sb) {
        for (int i = sb.length() - 1; i >= 0; i--)
            if (isSpaceChar(sb.charAt(i)) && (i == sb.length() - 1 || i == 0 || isSpaceChar(sb.charAt(i + 1))))
                sb.deleteCharAt(i);
        if (sb.length() > 0 && isSpaceChar(sb.charAt(0))) sb.deleteCharAt(0);
    }

    /**
     * Reads the token starting at ix[0] and moves the index past it: tagParenthese for a bracket,
     * the operator for a read form, else the symbol of the character. Null at the end.
     */
    public static MathElement tokenAt(StringBuffer sb, int[] ix, boolean operators) {
        if (ix[0] < 0 || ix[0] >= sb.length()) return null;
        char c = sb.charAt(ix[0]);
        if ("()[]{}".indexOf(c) >= 0) {
            ix[0]++;
            return TagKeys.tagParenthese;
        }
        if (operators) {
            int[] len = new int[1];
            for (MathElement l = NumberFormats.fallbackEntries; l != null; l = ConsList.cdr(l)) {
                MathElement entry = ConsList.car(l);
                String key = MathElement.toTextOrEmpty(ConsList.car(entry), '0', false);
                if (key.length() > 0 && startsWithAt(key, sb, ix[0])) {
                    len[0] = key.length();
                    ix[0] += len[0];
                    return ConsList.second(entry);
                }
            }
        }
        ix[0]++;
        return Symbol.ofLiteral(String.valueOf(c));
    }

    /** The token ending at ix[0] (included); the index moves back to its first character. */
    public static MathElement tokenBefore(StringBuffer sb, int[] ix, boolean operators) {
        if (ix[0] < 0 || ix[0] >= sb.length()) return null;
        int end = ix[0] + 1;
        for (int start = Math.max(0, end - 32); start < end; start++) {
            int[] probe = new int[] {start};
            MathElement token = tokenAt(sb, probe, operators);
            if (probe[0] == end && (start == end - 1 || token != null)) {
                ix[0] = start;
                return token;
            }
        }
        return null;
    }

    /**
     * Reads a formula block of a document, from its opening tag to its closing tag; the index
     * moves past the closing tag.
     */
    public static MathElement parseBlock(BoardView board, StringBuffer buffer, int[] index, boolean strict,
            String style, boolean compute, MathElement env) {
        int[] tag = new int[3];
        LayoutBox.readTag(buffer, index[0], tag);
        String name = buffer.substring(index[0] + 1, tag[1]);
        String closing = "</" + name + ">";
        int end = buffer.indexOf(closing, tag[0]);
        // A block opened inside this one (in the text of a table cell) takes the next closing tag.
        for (int open = nextOpening(buffer, name, tag[0]); end >= 0 && open >= 0 && open < end;
                open = nextOpening(buffer, name, open + 1))
            end = buffer.indexOf(closing, end + 1);
        if (end < 0) end = buffer.length();
        StringBuffer content = new StringBuffer(buffer.substring(tag[0] + 1, end));
        index[0] = Math.min(end + closing.length(), buffer.length());
        MathElement res;
        try {
            res = parseWithCursor(board, content, new int[1], strict, style, true, null, '1');
        } catch (NumberingException e) {
            System.out.println("parseBlock " + e.getMessage());
            res = emptyBrace(style);
        }
        return res;
    }

    /* the next opening tag of the name at or after from, with or without attributes; -1 if none */
    private static int nextOpening(StringBuffer buffer, String name, int from) {
        int plain = buffer.indexOf("<" + name + ">", from), styled = buffer.indexOf("<" + name + " ", from);
        return plain < 0 ? styled : styled < 0 ? plain : Math.min(plain, styled);
    }

    /** Reads a "!label!" after an opening '[' and moves past it; "" for a plain group. */
    public static String readUntilQuote(StringBuffer buffer, int[] index) {
        if (index[0] >= buffer.length() || buffer.charAt(index[0]) != '!') return "";
        int end = buffer.indexOf("!", index[0] + 1);
        if (end < 0) end = buffer.length() - 1;
        String res = buffer.substring(index[0], end + 1);
        index[0] = end + 1;
        return res;
    }

    /**
     * Reads one element of a quoted text: 'B' a run of blanks, 'M' a word. The label is the top
     * of toClose ("!label!"); a ']' closes the current label and gives null.
     */
    public static MathElement parseElement(char kind, StringBuffer buffer, int[] index, boolean strict, MathElement[] toClose) {
        int length = buffer.length();
        String label = MathElement.toVerbatimString(ConsList.car(toClose[0]));
        if (label.length() >= 2 && label.charAt(0) == '!' && label.endsWith("!"))
            label = label.substring(1, label.length() - 1);
        else if (label.equals("()")) label = "";
        if (kind == 'B') {
            int n = 0;
            while (index[0] < length && buffer.charAt(index[0]) == ' ') {
                n++;
                index[0]++;
            }
            return WordTerm.ofRepeated(n, label);
        }
        if (buffer.charAt(index[0]) == ']') {
            index[0]++;
            if (ConsList.cdr(toClose[0]) != null) toClose[0] = ConsList.cdr(toClose[0]);
            return null;
        }
        int start = index[0];
        String mark = FormulaInsertion.CURSOR_MARK;
        while (index[0] < length) {
            char c = buffer.charAt(index[0]);
            if (c == ' ' || c == '"' || c == '[' || c == ']' || startsWithAt(mark, buffer, index[0])) break;
            if (c == '<' && index[0] > start) break;
            index[0]++;
        }
        if (index[0] == start) index[0]++;
        return WordTerm.wordFromLetters(buffer.substring(start, index[0]), label);
    }
}
