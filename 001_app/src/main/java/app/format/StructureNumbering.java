package app.format;

import app2.AppState;

/**
 * Structure numbering and paragraph-label processing.
 *
 * Handles chapter/paragraph label expansion, numbering-tree
 * detection, flat-to-structured wrapping, structural comparison,
 * path tracking in numbered trees, and user-name prefix application.
 */
public class StructureNumbering
{
    /**
     * Expands the labels of the items of a paragraph structure.
     * @return the expanded structure, or {@code null} if a nested expansion failed
     */
    public static MathElement withParagraphs(MathElement element, MathElement all) { return expandNumbering(element, all); }

    public static MathElement expandNumbering(MathElement element, MathElement all)
    {
        MathElement exceptions = null;
        MathElement p = null;

        if (element.getType() != TagKeys.tagParagraphe)
        {
            // A single failed child expansion aborts the whole expansion with null.
            for (MathElement part = element.getFirst(); part != null; part = ConsList.cdr(part))
                if ( (p = expandNumbering((MathElement) ConsList.car(part), all)) == null)
                    return null;
                else
                    exceptions = ConsList.appendNewItem(exceptions, p);
            return MathAtom.withChildren(element, exceptions);
        }

        // First child of this paragraph: a nested structure or the item itself
        MathElement parentStructure = MathAtom.firstChild(element);

        if (MathAtom.isUnderOperator(parentStructure))
        {
            // Nested structure: expand it and follow it with a blank word
            p = expandNumbering(parentStructure, all);
            if (p == null)
                return null;
            // The expanded structure is followed by a one-item blank word with the same label, the
            // "structure + blank" shape accepted by isSimpleNumbering.
            parentStructure = new ConsList(p, WordTerm.ofRepeated(1, p.getLabel()));
        }
        else
        {
            // The label is a number
            int idvalue = TextFonts.getIdValue(element);
            p = findNodeOfKind(all, idvalue);
            // When the number is absent from all, a fresh paragraph is built so that the item
            // still gets content.
            if (p == null)
                p = LayoutBox.makeParagraph(new ConsList(600, 65), "");
            // The stored content is copied in reverse order.
            parentStructure = ConsList.copy(p.getFirst());
        }

        return MathAtom.withChildren(element, parentStructure);
    }

    /**
     * Expands the labels of the items of a paragraph structure.
     * @param nm number of the item whose label is left as it is
     * @param received list of item numbers whose labels are left as they are
     */
    public static MathElement expandNumberingAt(MathElement element, MathElement all, int nm, MathElement received)
    {
        MathElement exceptions = null;
        MathElement p = null;

        if (element.getType() != TagKeys.tagParagraphe)
        {
            for (MathElement part = element.getFirst(); part != null; part = ConsList.cdr(part))
            {
                MathElement expanded = expandNumberingAt((MathElement) ConsList.car(part),
                                                     all, nm, received);
                if (expanded == null)
                    return null;
                else
                    exceptions = ConsList.appendNewItem(exceptions, expanded);
            }
            return MathAtom.withChildren(element, exceptions);
        }

        MathElement child = MathAtom.firstChild(element);
        if (MathAtom.isUnderOperator(child))
        {
            MathElement expanded = expandNumberingAt(child, all, nm, received);
            if (expanded == null)
                return null;
            p = new ConsList(expanded, WordTerm.ofRepeated(1, expanded.getLabel()));
        }
        else
        {
            // number of this item
            int id = TextFonts.getIdValue(element);
            // Item nm and the items listed in received keep their own content. Only the other
            // items take their stored content from all.
            if (id != nm
                    && ConsList.findCell(IntTerm.createFromCode(id), received) == null)
            { // this item has not been modified
                MathElement found = findNodeOfKind(all, id);
                if (found != null)
                    p = ConsList.copy(found.getFirst());
            }
        }

        // An excluded or unmatched item comes back as the same object, whereas expandNumbering
        // always substitutes content.
        if (p == null)
            return element;
        else
            return MathAtom.withChildren(element, p);
    }

    /**
     * Searches {@code paraLien} for the term corresponding to the kind {@code paraNmor}.
     *
     * @param paraLien list
     * @param paraNmor number of a paragraph
     */
    private static MathElement findNodeOfKind(MathElement paraLien, int paraNmor)
    {
        MathElement tNmor = IntTerm.createFromCode(paraNmor);
        while (paraLien != null)
        {
            // This compares by reference, so a match relies on the key term being the same object
            // as the one stored in the list. Each entry is a list of the number term followed by
            // the value, and the first match wins.
            if ( ConsList.firstOfFirst(paraLien) == tNmor)
                return ConsList.second((MathElement) ConsList.car(paraLien));
            else
                paraLien = ConsList.cdr(paraLien);
        }
        return null;
    }

    /**
     * Counts the leaf items that have no number.
     */
    public static int countNumberedItems(MathElement element)
    {
        if (element.getType() != TagKeys.tagParagraphe)
        {
            int n = 0;
            for (MathElement part = element.getFirst(); part != null; part = ConsList.cdr(part))
                n += countNumberedItems((MathElement) ConsList.car(part));
            return n;
        }
        MathElement p = MathAtom.firstChild(element);
        if (MathAtom.isUnderOperator(p))
            return countNumberedItems(p);
        else
            return TextFonts.getIdValue(element) == 0 ? 1 : 0;
    }

    /**
     * Replaces the content of every leaf item by a blank word carrying its label.
     */
    public static MathElement withSequentialNumbers(MathElement element)
    {
        MathElement p = null, q;
        if (element.getType() != TagKeys.tagParagraphe)
        {
            for (MathElement part = element.getFirst(); part != null; part = ConsList.cdr(part))
                if ( (q = (withSequentialNumbers((MathElement) ConsList.car(part)))) == null)
                    return null;
                else
                    p = ConsList.appendNewItem(p, q);
            return MathAtom.withChildren(element, p);
        }

        q = MathAtom.firstChild(element);
        if (MathAtom.isUnderOperator(q))
        {
            if ( (p = (withSequentialNumbers(q))) == null)
                return null;
            else
                q = p;
            p = new ConsList(q, WordTerm.ofRepeated(1, q.getLabel()));
        }
        else
            p = new ConsList(WordTerm.ofRepeated(1, q.getLabel()));
        return MathAtom.withChildren(element, p);
    }

    /**
     * Returns the list of the paragraph numbers of {@code element}.
     */
    public static MathElement numberParagraphs(MathElement element)
    {
        if (element.getType() != TagKeys.tagParagraphe)
        {
            MathElement result = null;
            // The numbers are concatenated in child order, so the list follows document order.
            for (MathElement part = element.getFirst(); part != null; part = ConsList.cdr(part))
                result = ConsList.concat(result, numberParagraphs((MathElement) ConsList.car(part)));
            return result;
        }
        else
        {
            MathElement p = MathAtom.firstChild(element);
            if (MathAtom.isUnderOperator(p))
                return numberParagraphs(p);
            else
            {
                int i = TextFonts.getIdValue(element);
                // An id of 0 is still put in the list; only a console message marks it.
                if (i == 0)
                    System.out.println("lesNumerosParagraphesDeStructure : pas de numero");
                return new ConsList(i);
            }
        }
    }

    /**
     * Wraps the numbers of paragraphs whose structure is "flat".
     */
    public static MathElement wrapFlatNumbering(MathElement paragraphList)
    {
        MathElement p, firstChild;
        if (isSimpleNumbering(paragraphList))
            return paragraphList;

        p = flattenStructure(paragraphList);
        // Either the input comes back unchanged, or a list of paragraphs comes back. The list is
        // wrapped in a section that takes its body and label from the first paragraph.
        if (p instanceof MathAtom)
            return p;
        else
        {
            firstChild = (MathElement) ConsList.car(p);
            return MathAtom.buildNode(TagKeys.tagSection,
                                  firstChild.getBody(), p, firstChild.getLabel());
        }
    }

    /**
     * Auxiliary method for {@code wrapFlatNumbering}.
     */
    private static MathElement flattenStructure(MathElement paragraph)
    {
        MathElement result, p, q;

        // Only operator nodes, tagMatLi nodes and LayoutBoxes with a columns property are
        // descended. isSimpleNumbering uses the same test, and the two must stay in step.
        if ( (MathAtom.isUnderOperator(paragraph))
                || (paragraph.getType() == TagKeys.tagMatLi)
                || ((paragraph instanceof LayoutBox)
                    && (null != MathElement.combineNodes(paragraph, TagKeys.tagColumns))))
        {
            // Not a paragraph: only its children need to be processed.
            if (paragraph.getType() != TagKeys.tagParagraphe)
            {
                result = null;
                for (p = paragraph.getFirst(); p != null; p = ConsList.cdr(p))
                {
                    q = flattenStructure((MathElement) ConsList.car(p));
                    // A paragraph that was split returns a list, so its pieces are spliced in as
                    // siblings instead of nested.
                    if (q instanceof ConsList)
                        result = ConsList.concat(result, q);
                    else
                        result = ConsList.appendNewItem(result, q);
                }
                return MathAtom.withChildren(paragraph, result);
            }

            // Look for a nested structure among the items
            for (p = paragraph.getFirst(), result = null;
                    p != null; p = ConsList.cdr(p))
            {
                if (MathAtom.isUnderOperator((MathElement) ConsList.car(p)))
                    result = paragraph;
            }
            if (result == null)
                return paragraph;

            // Initializations.
            result = null;
            q = null;
            p = paragraph.getFirst();
            // This single blank word is shared by every paragraph created below.
            MathElement vb = WordTerm.ofRepeated(1, "");

            // Traverse the list of items of {@code paragraph}
            while (p != null)
            { // item of {@code paragraph} currently being processed
                MathElement itemStart = (MathElement) ConsList.car(p);
                // Runs of plain items are collected in q and emitted as one paragraph before each
                // nested item. Each nested item becomes its own paragraph of the flattened
                // structure plus vb. For example, [a, b, S, blank, c] gives [para(a, b), para(S',
                // vb), para(c)].
                if (MathAtom.isUnderOperator(itemStart))
                {
                    if (q != null)
                    { // Create a paragraph containing the previous plain items (if necessary)
                        result = ConsList.appendNewItem(result, MathAtom.withChildren(paragraph, q));
                        q = null;
                    }
                    // Recursive case (this item has children)
                    MathElement c = flattenStructure(itemStart);
                    // Create the new paragraph holding the flattened structure and a blank word
                    result = ConsList.appendNewItem(result,
                                                  MathAtom.withChildren(paragraph, new ConsList(c, vb)));
                    // Skip a blank that follows it.
                    p = ConsList.cdr(p);
                    // The blank after a nested item is dropped because the new paragraph already
                    // ends with vb.
                    if (p != null
                            && ((MathElement) ConsList.car(p)).getType() == TagKeys.tagBlanc)
                        p = ConsList.cdr(p);
                }
                else
                { // Nothing to flatten
                    q = ConsList.appendNewItem(q, itemStart);
                    p = ConsList.cdr(p);
                }
            }
            if (q != null)
            { // Create a paragraph containing the remaining plain items (if necessary)
                result = ConsList.appendNewItem(result, MathAtom.withChildren(paragraph, q));
            }
            return result;
        }
        else
            return paragraph;
    }

    /**
     * Auxiliary method for {@code wrapFlatNumbering}.
     * Returns {@code true} if no nested structure of {@code paragraph} needs flattening and
     * returns {@code false} otherwise.
     */
    public static boolean isSimpleNumbering(MathElement paragraph)
    {
        if ( (MathAtom.isUnderOperator(paragraph))
                || (paragraph.getType() == TagKeys.tagMatLi)
                || ((paragraph instanceof LayoutBox)
                    && (null != MathElement.combineNodes(paragraph, TagKeys.tagColumns))))
        {
            // Not a paragraph: only its children need to be processed.
            if (paragraph.getType() != TagKeys.tagParagraphe)
            {
                for (MathElement p = paragraph.getFirst(); p != null; p = ConsList.cdr(p))
                    if (! isSimpleNumbering((MathElement) ConsList.car(p)))
                        return false;
            }
            else
            {
                // A paragraph is simple when no item is nested, or when only its first item is
                // nested and at most a blank follows it. [S] and [S, blank] pass; [S, x] and [a,
                // S] fail.
                int k = 0, n;
                for (MathElement p = paragraph.getFirst(); p != null; p = ConsList.cdr(p), k++)
                {
                    MathElement itemStart = (MathElement) ConsList.car(p);
                    if (MathAtom.isUnderOperator(itemStart))
                    { // Nested structure detected
                        if (k > 0)
                            return false; // EXIT
                        else
                        { // We should have {@code structure + blank}
                            // k is 0 here, so p is the first cell and n is the whole item count.
                            n = ConsList.length(p);
                            if (n > 2
                                    || (n == 2
                                        && ConsList.second(p).getType() != TagKeys.tagBlanc))
                                return false; // EXIT

                            else if (! isSimpleNumbering(itemStart))
                                return false; // EXIT
                            else
                                return true;  // EXIT
                        }
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Locates the paragraph whose number is {@code n} and returns the list of indices
     * of children from {@code paragraph}, or {@code TagKeys.tagRien} if it is not found.
     */
    public static MathElement pathOf(MathElement paragraph, int n) { return locateNumber(paragraph, n); }

    public static MathElement locateNumber(MathElement paragraph, int n)
    {
        MathElement res;

        if (paragraph.getType() != TagKeys.tagParagraphe)
        {
            int k = 0;
            for (MathElement p = paragraph.getFirst(); p != null; p = ConsList.cdr(p), k++)
                if ( (res = (locateNumber((MathElement) ConsList.car(p), n))) != TagKeys.tagRien)
                    return ConsList.cons(IntTerm.createFromCode(k), res);

            return TagKeys.tagRien;
        }

        MathElement child = MathAtom.firstChild(paragraph);
        if (MathAtom.isUnderOperator(child))
        {
            if ( (res = (locateNumber(child, n))) != TagKeys.tagRien)
                return ConsList.cons(IntTerm.spare1, res);
            else
                return TagKeys.tagRien;
        }
        else
        { // this paragraph has a number-type label
            int l = TextFonts.getIdValue(paragraph);
            if (l != 0 && l == n)
                return null; // found here: empty path
            else
                return TagKeys.tagRien;
        }
    }

    /**
     * A chat file is its document followed by the messages sent since, which the server appends
     * after the document's end (LiveActions.sendDocument, appendFile). The parser stops at that
     * end and leaves them in {@code rest} from {@code index} on: they are read here and join the
     * document's section, in the order they were sent. Content that is not a document, or a
     * message that cannot be read, leaves the document as it is.
     */
    public static MathElement withMessages(BoardView ed, MathElement document, StringBuffer rest, int[] index, String style, MathElement size)
    {
        if (document == null || document.getType() != TagKeys.tagDocument
                || MathAtom.firstChild(document) == null || MathAtom.firstChild(document).getType() != TagKeys.tagSection)
            return document;
        MathElement section = MathAtom.firstChild(document), messages = null, message;
        try
        {
            while ((message = MathElement.readElement(ed, rest, index, true, style, size)) != null)
                messages = ConsList.appendNewItem(messages, message);
        }
        catch (NumberingException e)
        {
            StringUtil.log("withMessages " + e.getMessage());
        }
        if (messages == null)
            return document;
        section = MathAtom.withChildren(section, ConsList.concatCopies(section.getFirst(), messages));
        return MathAtom.withChildren(document, ConsList.cons(section, ConsList.cdr(document.getFirst())));
    }

    /**
     * Applies the numbering prefix {@code pt} to {@code document}.
     */
    public static MathElement applyNumberPrefix(MathElement document, String pt)
    {
        MathElement paragraphs, cellule, firstItem;
        String names;
        String prefix = "";
        int status;

        if (document.getType() != TagKeys.tagDocument)
            return document;

        // The names get a trailing comma so that every name ends in a comma. "ab, cd" becomes "ab,
        // cd," and yields "ab" and "cd". An empty pt gives "," and so one empty name, which is
        // skipped.
        names = pt.trim();
        if (names.equals("") || names.charAt(names.length()-1) != ',')
            names = names + ",";

        // Process each paragraph of this document
        paragraphs = MathAtom.firstChild(document);
        MathElement n = null;
        for (MathElement part = paragraphs.getFirst();
                part != null; part = ConsList.cdr(part))
        {
            cellule = (MathElement) ConsList.car(part);
            // Only cells with more than two children whose first child is a blank are examined.
            if (MathAtom.countChildren(cellule) > 2)
            { // items = {blank, ...}
                firstItem = MathAtom.firstChild(cellule);
                if (firstItem.getType() == TagKeys.tagBlanc)
                {
                    String stemp = FormulaInsertion.toText(cellule, 'V').trim();
                    status = 0;
                    String remaining = names;
                    if (! (stemp.equals("")))
                    {
                        // The user name is tried first and gives status 3; a name from the list
                        // gives status 1.
                        if (!AppState.userName.equals("") &&
                                stemp.startsWith(AppState.userName))
                        {
                            status = 3;
                            prefix = AppState.userName;
                        }
                        else while (status == 0 && ! (remaining.equals("")))
                                { // possible status : 0, 1
                                    int comma = remaining.indexOf(",");
                                    if (comma < 0)
                                        remaining = "";
                                    else
                                    { // extract the first name
                                        prefix = remaining.substring(0, comma);
                                        remaining = remaining.substring(comma+1).trim();
                                        if (! prefix.equals("")
                                                && stemp.startsWith(prefix))
                                            status = 1;
                                        // else compare_another_name
                                    }
                                }
                    }
                    // A prefix counts only if the text left after it has date-time format;
                    // otherwise the status falls back to 0.
                    if (status > 0)
                    { // we remove the prefix from the text
                        stemp = stemp.substring(prefix.length()).trim();
                        if (! TimeUtil.isDateTimeFormat(stemp))
                            status = 0;
                    }
                    if (status > 0)
                    { // prefix detected, the label gets the status
                        cellule = MathAtom.combineNodes(cellule,
                                                   TextFonts.shiftColorLevel(cellule.getLabel(), status));
                    }
                    // This does not depend on status. stemp is the stripped text whenever a prefix
                    // matched, even if the status was reset.
                    if (! (stemp.length() >= 50) && TimeUtil.endsWithDateTime(stemp))
                        cellule = StyleUtil.growSlightly(cellule);
                }
            }
            // Every cell is kept in its original order, changed or not.
            n = ConsList.appendNewItem(n, cellule);
        }
        paragraphs = MathAtom.withChildren(paragraphs, n);
        // The rebuilt document has the paragraph list as its only child.
        return MathAtom.withChildren(document, new ConsList(paragraphs));
    }

    /**
     * Returns true if p and q are structurally equal
     * (same shape, levels and item numbers, regardless of content).
     * @param p first operand of the test
     * @param q second operand of the test
     */
    public static boolean sameStructure(MathElement p, MathElement q)
    {
        if (p.getType() != q.getType())
            return false;
        // For operator nodes the column widths must also match.
        if (MathAtom.isUnderOperator(p)
                && ! MathElement.areEqual(LayoutBox.parseColWidth(p),
                                       LayoutBox.parseColWidth(q)))
            return false;

        if (p.getType() != TagKeys.tagParagraphe)
        {
            MathElement pp = p.getFirst();
            MathElement qq = q.getFirst();
            for (;pp != null && qq != null; pp = ConsList.cdr(pp), qq = ConsList.cdr(qq))
            {
                if (! sameStructure((MathElement) ConsList.car(pp),
                           (MathElement) ConsList.car(qq)))
                    return false;
            }
            // Both child lists must end together, so differing lengths are unequal.
            return pp == null && qq == null;
        }

        // item with number
        if (TextFonts.getLevel(p) != TextFonts.getLevel(q))
            return false;
        MathElement pc = MathAtom.firstChild(p);
        MathElement qc = MathAtom.firstChild(q);
        // Content is ignored. Two leaves compare only their ids; if either side is nested, the
        // first children are compared.
        if (! MathAtom.isUnderOperator(pc) && ! MathAtom.isUnderOperator(qc))
            return TextFonts.getIdValue(p) == TextFonts.getIdValue(q);
        return sameStructure(pc, qc);
    }

    /**
     * Returns the number of leaves of the underlying tree of p (excluding labels).
     * @param p a MathElement
     */
    public static int countLeaves(MathElement p)
    {
        MathElement q;
        int k = 0;

        if (p.getType() != TagKeys.tagParagraphe)
        {
            for (q = p.getFirst(); q != null; q = ConsList.cdr(q))
                k += countLeaves((MathElement) ConsList.car(q));
        }
        else
        {
            q = MathAtom.firstChild(p);
            if (MathAtom.isUnderOperator(q))
                k = countLeaves(q);
            else
                k = 1;
        }

        return k;
    }

    /**
     * Resets the paragraph ids in the structure of {@code q} when needed.
     *
     * @return a new MathElement with default ids in its paragraphs
     * (recursively);
     *         or {@code q}, unchanged.
     * @param q a MathElement
     */
    /** A live document made single again: its paragraphs lose their live ids. */
    public static MathElement stripLive(MathElement q) { return simplifyNumbering(q); }

    public static MathElement simplifyNumbering(MathElement q)
    {
        if (needsSimplification(q))
            return unwrapSimplified(q);
        else
            return q;
    }

    /**
     * Auxiliary method for {@code simplifyNumbering}.
     */
    private static MathElement unwrapSimplified(MathElement q)
    {
        MathElement newChildren = null, p;
        if (q instanceof LayoutBox
                || MathAtom.isUnderOperator(q) || (q.getType() == TagKeys.tagMatLi))
        {
            // The id is reset before the children are rebuilt.
            if (q.getType() == TagKeys.tagParagraphe)
                q = TextFonts.withDefaultId(q);

            for (p = q.getFirst(); p != null; p = ConsList.cdr(p))
                newChildren = ConsList.appendNewItem(newChildren,
                                                   unwrapSimplified((MathElement) ConsList.car(p)));
            return MathAtom.withChildren(q, newChildren);
        }
        else
            return q;
    }

    /**
     * Auxiliary method for {@code simplifyNumbering}.
     */
    private static boolean needsSimplification(MathElement q)
    {
        if (q instanceof LayoutBox
                || MathAtom.isUnderOperator(q) || (q.getType() == TagKeys.tagMatLi))
        {
            if (q.getType() == TagKeys.tagParagraphe
                    && TextFonts.getIdValue(q) != 0)
                return true;

            for (MathElement p = q.getFirst(); p != null; p = ConsList.cdr(p))
                if ( needsSimplification((MathElement) ConsList.car(p)))
                    return true;
            return false;
        }
        else
            return false;
    }
}
