/*
 * Builds and keeps the table of formula operators. registerSymbols passes each operator
 * description to createOperator, which checks the parsed record and fills in default 1D and 2D
 * placements. It then files the record's read forms, LaTeX commands, EPS8 tag and examples into
 * the static lists below. initialize must run registerSymbols, then convertValues (which
 * translates the heads of the 2D entries), then applyFormats (which swaps 2D symbols named by
 * affi2DsymLocal). Lookups, tag helpers and the two table builders later read this shared state.
 * isAllowed and checkNesting decide whether a formula cell goes beyond the current access level.
 */
package app.format;

import app2.AppState;
import app2.Messages;

/**
 * All state is static, so every caller shares the lists below and each createOperator call adds to
 * them. Nothing in this class empties them, so running registration again inserts every read form
 * and example a second time.
 */
public final class NumberFormats extends MathElement {
    /**
     * Starts as the literal "." and is replaced by applyFormats with the translated text for the
     * key decimalSeparator. The dec and dec1DU operators name that key in their affi2DsymLocal
     * field, so code that reads this field before applyFormats runs still sees the dot.
     */
    public static MathElement decimalSeparator = Symbol.ofLiteral(".");

    /**
     * The names of the declared operators.
     */
    public static MathElement localEntries = null;

    /**
     * The 1D read forms of the operators, each paired with its operator name, longest first.
     */
    public static MathElement fallbackEntries = null;

    /**
     * The LaTeX read forms of the operators, each paired with its operator name, longest first.
     */
    public static MathElement entries = null;

    /**
     * The LaTeX commands of the operators, each paired with its operator name, longest first.
     */
    public static MathElement commandNodes = null;

    /**
     * Pairs of an operator's EPS8 tag and its operator name.
     */
    public static MathElement defaultEntries = null;

    /**
     * The 2D read forms of the operators, sorted by their fourth element, highest first.
     */
    public static MathElement sortedEntries = null;

    /**
     * The examples of the operators, each with its operator name and its example number.
     */
    public static MathElement entries2 = null;

    /**
     * Returns the text of the value stored under key on node. toTextOrEmpty stands in when the
     * field is missing, so a missing field never causes a null here.
     */
    private static String fieldText(MathElement node, MathElement key) {
        return MathElement.toTextOrEmpty(MathElement.combineNodes(node, key), '0', false);
    }

    /**
     * Joins the prefix, infix and postfix 2D symbols of node with no separator, always in that
     * order. plus declares only infixe2D +, so only the infix part adds its + text. The result
     * reflects any replacement applyFormats has made to these fields.
     */
    public static String fieldsText(MathElement node) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fieldText(node, TagKeys.tagPrefixe2D));
        buffer.append(fieldText(node, TagKeys.tagInfixe2D));
        buffer.append(fieldText(node, TagKeys.tagPostfixe2D));
        return buffer.toString();
    }

    /**
     * Inserts each read form of items into list, paired with owner, keeping the list ordered by
     * key length. Returns the new head, which callers must store because insertSorted can place a
     * pair in front. items may be a list of forms, a single form or null.
     */
    private static MathElement addEntries(MathElement list, MathElement items, MathElement owner) {
        // When items is a list, such as commandeLatex (frac dfrac tfrac), every element is
        // inserted and none is tested against "#".
        if (items instanceof ConsList) {
            for (; items != null; items = ConsList.cdr(items)) {
                list = insertSorted(list, ConsList.car(items), owner);
            }
            return list;
        }
        // A single value is stored unless it is null or its text is "#". racineLatex2's
        // commandeLatex is #, so it adds nothing to commandNodes.
        if (items != null && !MathElement.toTextOrEmpty(items, '0', false).equals("#")) {
            list = insertSorted(list, items, owner);
        }
        return list;
    }

    // Inserts the pair (key, value) so that the list stays ordered by decreasing key length.
    private static MathElement insertSorted(MathElement list, MathElement key, MathElement value) {
        ConsList pair = new ConsList(key, value);
        // An empty list becomes a one-element list holding the new pair.
        if (list == null) {
            return new ConsList(pair);
        }
        int length = MathElement.toTextOrEmpty(key, '0', false).length();
        // A key at least as long as the current head goes first, so among equal lengths the newest
        // pair leads. This is the one case where the returned head differs from the list passed
        // in.
        if (length >= MathElement.toTextOrEmpty(ConsList.firstOfFirst(list), '0', false).length()) {
            return ConsList.cons(pair, list);
        }
        MathElement previous = list;
        MathElement current = ConsList.cdr(list);
        int found = 0;
        // Walks forward to the first key no longer than the new one. When none exists, previous
        // ends on the last cell and current on null, so the pair is appended. With keys abc and a
        // and the new key ab, the walk stops at a and gives abc, ab, a.
        while (current != null && found == 0) {
            if (length >= MathElement.toTextOrEmpty(ConsList.firstOfFirst(current), '0', false).length()) {
                found = 1;
            } else {
                previous = current;
                current = ConsList.cdr(current);
            }
        }
        // Splices in place after previous, so every other reference to the same list also sees the
        // new pair.
        ConsList.setCdr(previous, ConsList.cons(pair, current));
        return list;
    }

    /**
     * Reads the exemple and noEx fields through the operator's name and appends one entry per
     * example to entries2. An operator without an exemple field adds nothing.
     */
    private static void registerEntries(MathElement node) {
        MathElement examples = MathElement.combineNodes(node, TagKeys.tagExemple);
        if (examples == null) {
            return;
        }
        // A single example is wrapped in a one-element list so the loop handles both shapes. sinus
        // gives ('{sin x}' '{sin ^2 x}') with noEx 31, producing two entries that share that name
        // and 31. plus gives only 'x+5' with noEx 2.
        if (!(examples instanceof ConsList)) {
            examples = new ConsList(examples);
        }
        MathElement noExample = MathElement.combineNodes(node, TagKeys.tagNoEx);
        // Each example gets a new triple, but the name and noExample objects are shared by all of
        // them. noEx is read once, before the loop.
        while (examples != null) {
            entries2 = ConsList.appendNewItem(entries2,
                    new ConsList(ConsList.car(examples), node, noExample));
            examples = ConsList.cdr(examples);
        }
    }

    /**
     * Builds the LaTeX command shown for an operator in buildLatexTable. It uses the operator's
     * own commandeLatex; failing that, it scans commandNodes for an owner whose pseudoDe field is
     * this exact name object and takes that owner's commandeLatex. racine has no command, but
     * racineLatex has pseudoDe racine and commandeLatex sqrt, so it supplies sqrt.
     */
    private static String getLatexRef(MathElement node) {
        MathElement reference = MathElement.combineNodes(node, TagKeys.tagCommandeLatex);
        if (reference == null) {
            // The scan stops at the first match, so when several pseudo operators point at one
            // name, the owner met first in commandNodes order wins. lset and rset both point at
            // ensemble, which has no command; rset was inserted later with an equally short key,
            // sits ahead of lset, and so supplies the command.
            for (MathElement command = commandNodes; command != null && reference == null;
                    command = ConsList.cdr(command)) {
                MathElement entry = ConsList.second(ConsList.car(command));
                if (MathElement.combineNodes(entry, TagKeys.tagPseudoDe) == node) {
                    reference = MathElement.combineNodes(entry, TagKeys.tagCommandeLatex);
                }
            }
        }
        // With no command anywhere, a single space is returned instead of null.
        if (reference == null) {
            return " ";
        }
        // For a list such as diviser's (frac dfrac tfrac), only the first element is used, giving
        // frac.
        if (reference instanceof ConsList) {
            reference = ConsList.car(reference);
        }
        // The prefix literal holds two backslash characters, so sqrt comes out as two backslashes
        // followed by sqrt. registerPairs, by contrast, prefixes its LaTeX heads with one
        // backslash.
        return new StringBuilder("\\\\").append(MathElement.toText(reference, '0', false)).toString();
    }

    /**
     * Lists the heads of an operator's own lu2D forms, translated and separated by two spaces,
     * with characters from Symbol.ESCAPE_CHARS escaped by a backslash. buildLatexTable shows the
     * result in its commands column. The backslashed LaTeX heads that registerPairs adds are not
     * part of the lu2D field, so they never appear here. A missing lu2D gives the empty string.
     */
    private static String getEscapedNames(MathElement node) {
        MathElement names = MathElement.combineNodes(node, TagKeys.tagLu2D);
        StringBuffer buffer = new StringBuffer();
        if (names == null) {
            return "";
        }
        // lu2D comes in three shapes: a lone symbol such as #, a single form whose first element
        // is not a list, or a list of forms. These two wraps bring the first two shapes to the
        // third. # becomes ((#)), and ouvrante's ('(' '(' parenthese 5) becomes a list holding
        // that one form.
        if (!(names instanceof ConsList)) {
            names = new ConsList(names);
        }
        if (!(ConsList.car(names) instanceof ConsList)) {
            names = new ConsList(names);
        }
        while (names != null) {
            MathElement group = ConsList.car(names);
            if (group instanceof ConsList) {
                // Only the form's first element, its head or list of heads, is read here; the
                // insertion text and the order are ignored. A lone head is wrapped so that sin and
                // (ln lxnx) loop the same way.
                MathElement item = ConsList.car(group);
                if (item != null && !(item instanceof ConsList)) {
                    item = new ConsList(item);
                }
                while (item != null) {
                    String s = MathElement.toText(ConsList.car(item), '0', false);
                    // A # head is looked up as a single space.
                    if (s.equals("#")) {
                        s = " ";
                    }
                    // lookupValue returns the translated head once convertValues has run, and the
                    // head itself when no sortedEntries entry carries it.
                    String escaped = lookupValue(s);
                    // A head is kept only if its text is not already a substring of the buffer and
                    // has fewer than two x characters. For ln's heads (ln lxnx) only ln survives,
                    // because the second has two x. A later head s would also be dropped after
                    // sin, being a substring of it.
                    if (buffer.indexOf(escaped) < 0 && StringUtil.countChar('x', escaped) < 2) {
                        buffer.append(escaped);
                        buffer.append("  ");
                    }
                    item = ConsList.cdr(item);
                }
            } else {
                // A form that is not a list is reported on standard output and skipped; the
                // remaining forms are still processed.
                System.out.println(new StringBuilder("lesCommandesSTR, n'est pas une liste : ").append(group).toString());
            }
            names = ConsList.cdr(names);
        }
        // Escapes from the end backwards, so each inserted backslash only shifts characters
        // already visited and no index is examined twice.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Symbol.ESCAPE_CHARS.indexOf(buffer.charAt(i)) >= 0) {
                buffer.insert(i, '\\');
            }
        }
        return buffer.toString();
    }

    /**
     * Chooses entries of entries2 for the tables. Any kind other than autres keeps the first
     * example of each operator; autres keeps the second and later ones. For puissance's examples
     * followed by indice's, com keeps x^3 and x_k, while autres keeps 2^[-n], x^[n^2], x_[k+1] and
     * x_[k]^[3]. The returned list is new, but the entries in it are the same objects as in
     * entries2.
     */
    private static MathElement selectOperators(String kind) {
        boolean prio = kind.equals("prio");
        boolean others = kind.equals("autres");
        MathElement current = entries2;
        MathElement kept = null;
        MathElement previousName = null;
        // Walks entries2 in stored order; an empty entries2 yields whatever sortIfNeeded gives for
        // a null list.
        while (current != null) {
            MathElement entry = ConsList.car(current);
            MathElement name = ConsList.second(entry);
            // Names are compared by reference. The first entry always counts as new because
            // previousName starts as null, so autres never returns it.
            if ((!others && name != previousName) || (others && name == previousName)) {
                MathElement order;
                if (prio) {
                    order = MathElement.combineNodes(name, TagKeys.tagPriorite);
                } else {
                    order = MathElement.combineNodes(name, TagKeys.tagNoEx);
                }
                // Overwrites index two of the shared entry: with the priorite value for prio, and
                // with the noEx value otherwise. A prio call therefore leaves priorities in
                // entries2 until a later call of another kind rewrites the entries it keeps.
                ConsList.setAt(entry, 2, order);
                // Consing reverses the walk order before the sort.
                kept = ConsList.cons(entry, kept);
            }
            previousName = name;
            current = ConsList.cdr(current);
        }
        // The order is decided by ConsList.sortIfNeeded, using the tagInfEntierDansListe key and
        // IntTerm.spare3. For prio, the sorted list is then reversed in place, so it runs the
        // opposite way to the other kinds.
        MathElement result = ConsList.sortIfNeeded(TagKeys.tagInfEntierDansListe, IntTerm.spare3, kept);
        if (prio) {
            result = ConsList.reverseInPlace(result);
        }
        return result;
    }

    /**
     * Renders the examples chosen by selectOperators(kind) as tagged markup, each inside <math>
     * tags and followed by a quoted run of five spaces. For com and prio, each example gets its
     * own paragraph tag inside one section tag; any other kind puts all examples in one paragraph.
     * A new buffer is returned on each call.
     */
    public static StringBuffer buildTaggedOutput(String kind, String first, String second, String third) {
        boolean prio = kind.equals("prio");
        // grouped is 1 exactly for com and prio, so the layout test below is true for the same two
        // kinds.
        int grouped = (kind.equals("com") || prio) ? 1 : 0;
        String openOuter;
        String closeOuter;
        String openItem;
        String closeItem;
        first = new StringBuilder(String.valueOf(first)).append("=").toString();
        second = new StringBuilder(String.valueOf(second)).append("=").toString();
        third = new StringBuilder(String.valueOf(third)).append("=").toString();
        MathElement nodes = selectOperators(kind);
        StringBuffer buffer = new StringBuffer();
        // Both tag names come from the baliseEPS8 field. When tagParagraphe and tagSection are the
        // paragraphe and section operators registered below, the tags are Eps8Par-1 and Eps8Sec-1.
        // A grouped item then reads <Eps8Par-1> <math>x+5</math>, followed by the quoted spaces
        // and </Eps8Par-1>.
        String outerTag = MathElement.toTextOrEmpty(MathElement.combineNodes(TagKeys.tagParagraphe, TagKeys.tagBaliseEPS8), '0', false);
        if (prio || grouped != 0) {
            String sectionTag = MathElement.toTextOrEmpty(MathElement.combineNodes(TagKeys.tagSection, TagKeys.tagBaliseEPS8), '0', false);
            openOuter = new StringBuilder("<").append(sectionTag).append("> ").toString();
            closeOuter = new StringBuilder("</").append(sectionTag).append("> ").toString();
            openItem = new StringBuilder("<").append(outerTag).append("> ").toString();
            closeItem = new StringBuilder("</").append(outerTag).append("> ").toString();
        } else {
            openOuter = new StringBuilder("<").append(outerTag).append("> ").toString();
            closeOuter = new StringBuilder("</").append(outerTag).append("> ").toString();
            // In the flat layout, items get a single space on each side instead of tags.
            openItem = " ";
            closeItem = " ";
        }
        // The outer tag is written even when no entry is selected, giving an empty section or
        // paragraph.
        buffer.append(openOuter);
        while (nodes != null) {
            buffer.append(openItem);
            // The first element of each selected entry is its example text.
            MathElement entry = ConsList.car(ConsList.car(nodes));
            buffer.append(new StringBuilder("<math>").append(MathElement.toTextOrEmpty(entry, '0', false)).append("</math> \"     \"").toString());
            buffer.append(closeItem);
            nodes = ConsList.cdr(nodes);
        }
        buffer.append(closeOuter);
        return buffer;
    }

    /**
     * Builds a three-column table node: a header row of the translated words operateur and
     * commandes plus the word Latex, then one row per operator chosen by selectOperators("com").
     * node is passed to every parse and wrap call. Calling it also rewrites index two of the
     * chosen entries2 entries to their noEx values.
     */
    public static MathElement buildLatexTable(MathElement node) {
        MathElement none = null;
        MathElement commands = selectOperators("com");
        MathElement operatorHeader = WordTerm.wordFromLetters(Messages.translate("operateur"), "");
        MathElement commandsHeader = WordTerm.wordFromLetters(Messages.translate("commandes"), "");
        MathElement latexHeader = WordTerm.wordFromLetters("Latex", "");
        ConsList header = new ConsList(operatorHeader, commandsHeader, latexHeader);
        // Rows are consed onto the front, so the header starts at the back. The final reverse puts
        // it first, with the operator rows after it in selectOperators order.
        MathElement rows = ConsList.cons(MathAtom.buildNode(TagKeys.tagMatLi, null, header, ""), none);
        // One row per operator: its example, its 2D read forms and its LaTeX command.
        for (; commands != null; commands = ConsList.cdr(commands)) {
            MathElement entry = ConsList.car(commands);
            // The example text is parsed as a formula, while the other two cells are parsed as
            // paragraphs of plain text.
            MathElement exampleCell = LayoutBox.wrapTopNode(MathElement.parseMath(null,
                    MathElement.toTextOrEmpty(ConsList.car(entry), '0', false), true, ""), node, false);
            // The second element of the entry is the operator name. getEscapedNames and
            // getLatexRef both read the operator's fields through it.
            MathElement operator = ConsList.second(entry);
            MathElement commandsCell = LayoutBox.wrapTopNode(MathElement.parseParagraph(null,
                    getEscapedNames(operator), true, false, "", node), node, false);
            MathElement latexCell = LayoutBox.wrapTopNode(MathElement.parseParagraph(null,
                    getLatexRef(operator), true, false, "", node), node, false);
            ConsList row = new ConsList(exampleCell, commandsCell, latexCell);
            rows = ConsList.cons(MathAtom.buildNode(TagKeys.tagMatLi, null, row, ""), rows);
        }
        return MathAtom.buildNode(TagKeys.tagTable, null, ConsList.reverseInPlace(rows), "");
    }

    /**
     * Prepends (tag, name) to defaultEntries when the operator has a baliseEPS8 tag. Operators
     * without one, such as plus, are skipped.
     */
    private static void addPending(MathElement key, MathElement value) {
        if (key != null) {
            defaultEntries = ConsList.cons(new ConsList(key, value), defaultEntries);
        }
    }

    /**
     * Expands one lu2D form into sortedEntries entries, one per head. The owner is the operator's
     * pseudoDe target when it has one, so the forms of diviserB and diviserC are filed under
     * diviser. The LaTeX commands are read from the operator itself before that switch and become
     * extra heads.
     */
    private static void registerPairs(MathElement pairs, MathElement node) {
        MathElement latexCommand = MathElement.combineNodes(node, TagKeys.tagCommandeLatex);
        MathElement pseudo = MathElement.combineNodes(node, TagKeys.tagPseudoDe);
        if (pseudo != null) {
            node = pseudo;
        }
        MathElement heads = ConsList.car(pairs);
        MathElement tails = ConsList.cdr(pairs);
        if (!(heads instanceof ConsList)) {
            heads = new ConsList(heads);
        }
        // Each command becomes a head made of one backslash plus its text. Heads are prepended, so
        // the commands come before the form's own heads, in reverse command order. croix, with
        // commandeLatex times and heads (* croixx), gets \times, *, croixx, all sharing the tail
        // ('*¦' croix 5). An operator with several forms gets its commands once per form.
        if (latexCommand != null) {
            if (!(latexCommand instanceof ConsList)) {
                latexCommand = new ConsList(latexCommand);
            }
            while (latexCommand != null) {
                heads = ConsList.cons(Symbol.ofLiteral(new StringBuilder("\\").append(MathElement.toTextOrEmpty(ConsList.car(latexCommand), '0', false)).toString()),
                        heads);
                latexCommand = ConsList.cdr(latexCommand);
            }
        }
        // Null heads are skipped. They occur when createOperator derives a form for an operator
        // without lu2D, which leaves the backslashed commands as the only heads.
        while (heads != null) {
            MathElement head = ConsList.car(heads);
            if (head != null) {
                // Each head gets its own cell in front of the tail it shares with the form's other
                // heads.
                insertSortedEntry(ConsList.cons(head, tails), node);
            }
            heads = ConsList.cdr(heads);
        }
    }

    /**
     * Turns one (head, insertion, third element, order[, extra]) pair into a sortedEntries entry
     * and inserts it so that orders never increase along the list. With existing orders 7, 5, 5,
     * 3, a new 5 goes before the first 5, a new 4 between the last 5 and the 3, and a new 1 at the
     * end.
     */
    private static void insertSortedEntry(MathElement pair, MathElement node) {
        MathElement key = ConsList.car(pair);
        // The fifth form element, such as expression or mere, is read before the entry is cut down
        // to four elements.
        MathElement extra = ConsList.nthElement(pair, 4);
        MathElement name = ConsList.second(pair);
        String text = Symbol.symbolName(name);
        // When the second element is a symbol whose name starts with &, it is replaced by the
        // value stored under tagContenu of that symbol, which is where addRecord stores values.
        // Without such a value, the & symbol is kept.
        if (text != null && text.charAt(0) == '&') {
            MathElement content = MathElement.combineNodes(name, TagKeys.tagContenu);
            if (content != null) {
                ConsList.setAt(pair, 1, content);
            }
        }
        // Index four gets the head again and index five the owner. lookupValue matches on index
        // four and convertValues translates from it, so both rely on this layout.
        MathElement entry = ConsList.takeFirst(pair, 4);
        ConsList.setAt(entry, 4, key);
        ConsList.setAt(entry, 5, node);
        if (extra != null) {
            ConsList.setAt(entry, 6, extra);
        }
        // The first entry starts the list on its own.
        if (sortedEntries == null) {
            sortedEntries = new ConsList(entry);
            return;
        }
        int order = IntTerm.intValue(ConsList.nthElement(entry, 3));
        // An order at least equal to the head's goes in front, so the newest of equal orders
        // leads.
        if (order >= IntTerm.intValue(ConsList.nthElement(ConsList.car(sortedEntries), 3))) {
            sortedEntries = ConsList.cons(entry, sortedEntries);
            return;
        }
        MathElement previous = sortedEntries;
        MathElement current = ConsList.cdr(sortedEntries);
        int found = 0;
        // The same walk as insertSorted, comparing integer orders instead of key lengths.
        while (current != null && found == 0) {
            if (order >= IntTerm.intValue(ConsList.nthElement(ConsList.car(current), 3))) {
                found = 1;
            } else {
                previous = current;
                current = ConsList.cdr(current);
            }
        }
        ConsList.setCdr(previous, ConsList.cons(entry, current));
    }

    public static void addRecord(String name, String value) {
        // Stores value as a literal symbol under tagContenu of the symbol Symbol.of gives for
        // name.
        insertNode(Symbol.of(name), Symbol.ofLiteral(value), TagKeys.tagContenu);
    }

    // The row templates of registerSymbols are stored like any record: the text under tagContenu
    // of the name symbol, where QuizScoreBuilder reads them back.
    public static void createTemplate(String name, String value) {
        addRecord(name, value);
    }

    /**
     * Parses one operator description in brace-and-bracket syntax, checks it, completes its
     * placement fields and files it into every list. The record must be a MapTerm with nom (an
     * identifier), sorte, arite and priorite; each missing piece throws NumberingException before
     * anything is stored. The placement checks further down can still throw after the name has
     * entered localEntries.
     */
    public static void createOperator(String text) throws NumberingException {
        MathElement op = MathElement.parseWithContext(null, text, true, "", null);
        // The parse must give a MapTerm; the description text is repeated in the exception
        // message.
        if (!(op instanceof MapTerm)) {
            throw new NumberingException(new StringBuilder("creerOperateur, n'est pas un objetSIM : ").append(text).toString());
        }
        MathElement name = MathElement.combineNodes(op, TagKeys.tagNom);
        if (name == null) {
            throw new NumberingException(new StringBuilder("creerOperateur, champ nom absent : ").append(text).toString());
        }
        // A nom that is present but not an identifier is rejected, and the message shows the name
        // rather than the whole text.
        if (!MathElement.isIdentifier(name)) {
            throw new NumberingException(new StringBuilder("creerOperateur, le nom n'est pas un identifiant : ")
                    .append(MathElement.toText(name, '0', false)).toString());
        }
        MathElement sort = MathElement.combineNodes(op, TagKeys.tagSorte);
        if (sort == null) {
            throw new NumberingException(new StringBuilder("creerOperateur, champ sorte absent : ").append(text).toString());
        }
        if (MathElement.combineNodes(op, TagKeys.tagArite) == null) {
            throw new NumberingException(new StringBuilder("creerOperateur, champ arite absent : ").append(text).toString());
        }
        if (MathElement.combineNodes(op, TagKeys.tagPriorite) == null) {
            throw new NumberingException(new StringBuilder("creerOperateur, champ priorite absent : ").append(text).toString());
        }
        // Links the name symbol to its record and marks it under tagSorteDe. The later steps read
        // operator fields through the name, as registerEntries, selectOperators and getLatexRef
        // do.
        name.setLeft(op);
        insertNode(name, TagKeys.tagOperateur, TagKeys.tagSorteDe);
        localEntries = ConsList.appendNewItem(localEntries, name);
        MathElement position2D = MathElement.combineNodes(op, TagKeys.tagPositionnement2D);
        // An explicit rien means no 2D placement. Any other explicit value is kept as written, as
        // with etoile1DU's prefixe2D.
        if (position2D == TagKeys.tagRien) {
            position2D = null;
        } else if (position2D == null) {
            if (MathElement.combineNodes(op, TagKeys.tagPrefixe2D) != null) {
                if (MathElement.combineNodes(op, TagKeys.tagPostfixe2D) != null) {
                    position2D = TagKeys.tagEncadrant2D;
                } else {
                    position2D = TagKeys.tagPrefixe2D;
                }
            } else if (MathElement.combineNodes(op, TagKeys.tagInfixe2D) != null) {
                position2D = TagKeys.tagInfixe2D;
            } else if (MathElement.combineNodes(op, TagKeys.tagPostfixe2D) != null) {
                position2D = TagKeys.tagPostfixe2D;
            } else if (MathElement.combineNodes(op, TagKeys.tagHautfixe2D) != null) {
                position2D = TagKeys.tagHautfixe2D;
            } else if (MathElement.combineNodes(op, TagKeys.tagBasfixe2D) != null) {
                position2D = TagKeys.tagBasfixe2D;
            } else if (sort == TagKeys.tagMath) {
                throw new NumberingException(new StringBuilder("creerOperateur, pas de positionnement2D pour : ").append(name).toString());
            } else {
                position2D = null;
            }
        }
        // The resolved value, null included, is written back under the same key.
        insertNode(op, position2D, TagKeys.tagPositionnement2D);
        MathElement position1D = MathElement.combineNodes(op, TagKeys.tagPositionnement1D);
        if (position1D == TagKeys.tagRien) {
            position1D = null;
        } else if (position1D == null) {
            if (MathElement.combineNodes(op, TagKeys.tagPrefixe1D) != null) {
                position1D = TagKeys.tagPrefixe1D;
            } else if (MathElement.combineNodes(op, TagKeys.tagInfixe1D) != null) {
                position1D = TagKeys.tagInfixe1D;
            } else if (MathElement.combineNodes(op, TagKeys.tagPostfixe1D) != null) {
                position1D = TagKeys.tagPostfixe1D;
            } else if (sort == TagKeys.tagMath) {
                throw new NumberingException(new StringBuilder("creerOperateur, pas de positionnement1D pour : ").append(name).toString());
            } else {
                position1D = null;
            }
        }
        insertNode(op, position1D, TagKeys.tagPositionnement1D);
        // Each of the three read-form kinds goes into its own length-ordered list, keyed by the
        // form text with the name as value. etoile adds star to fallbackEntries and * to entries;
        // slash adds / to fallbackEntries only.
        fallbackEntries = addEntries(fallbackEntries, MathElement.combineNodes(op, TagKeys.tagLu1D), name);
        entries = addEntries(entries, MathElement.combineNodes(op, TagKeys.tagLuLatex), name);
        // Commands are filed under the operator's own name even when it has a pseudoDe, which is
        // what lets getLatexRef find them through that field.
        commandNodes = addEntries(commandNodes, MathElement.combineNodes(op, TagKeys.tagCommandeLatex), name);
        MathElement forms = MathElement.combineNodes(op, TagKeys.tagLu2D);
        // The pseudoDe target supplies the lu1D text for a derived form; registerPairs separately
        // files the forms under the same target.
        MathElement pseudo = MathElement.combineNodes(op, TagKeys.tagPseudoDe);
        if (pseudo == null) {
            pseudo = op;
        }
        // A lone symbol such as # or card, or a missing lu2D, also lands here. That value becomes
        // the single head of the derived form, and a missing one leaves only the backslashed LaTeX
        // heads.
        if (!(forms instanceof ConsList)) {
            // Without an explicit 2D form, one is derived from the 1D read form.
            MathElement lu1 = MathElement.combineNodes(pseudo, TagKeys.tagLu1D);
            String insertion;
            // The insertion is the lu1D text in braces followed by FormulaInsertion.CURSOR_MARK,
            // or the bare text when sansAccolade is present on the operator itself. card gets
            // {card} plus the mark. racineLatex has no sansAccolade and takes lu1D root from
            // racine, so it gets {root} plus the mark.
            if (MathElement.combineNodes(op, TagKeys.tagSansAccolade) == null) {
                insertion = new StringBuilder("{").append(MathElement.toText(lu1, '0', false)).append("}").append(FormulaInsertion.CURSOR_MARK).toString();
            } else {
                insertion = MathElement.toText(lu1, '0', false);
            }
            // The derived form is (heads, insertion, lu1D value, spare5), so its order element is
            // spare5 rather than a number from the description.
            forms = new ConsList(new ConsList(forms, Symbol.ofLiteral(insertion), lu1, spare5));
        } else if (ConsList.nthElement(forms, 3) instanceof IntTerm) {
            forms = new ConsList(forms);
        }
        while (forms != null) {
            registerPairs(ConsList.car(forms), name);
            forms = ConsList.cdr(forms);
        }
        finishOperator(op);
        // Files the operator under its baliseEPS8 tag, then records its examples; both read
        // through the name, which already points at the record.
        addPending(MathElement.combineNodes(op, TagKeys.tagBaliseEPS8), name);
        registerEntries(name);
    }

    private static void finishOperator(MathElement op) {
    }

    /**
     * Runs the setup steps in the order they depend on each other: convertValues rewrites the
     * entries registerSymbols creates, and applyFormats walks the localEntries it fills.
     */
    public static void initialize(String text) throws NumberingException {
        registerSymbols();
        convertValues();
        applyFormats();
    }

    /** To register all Math symbols 
    */
    public static void registerSymbols() throws NumberingException { 
	// Each call below can throw NumberingException, which stops registration at that operator and
	// leaves earlier operators in the lists. marqueDebut has sorte quelconque and no placement
	// fields, so it gets null placements instead of an error, because only sort math makes a
	// missing placement fatal.
	createOperator("{[nom marqueDebut] [sorte quelconque] [arite 1] [priorite 0]}");

	// lettre, mot and blanc are sorte texte, so they need no placement fields. Their arite values
	// of 0 and 101 are stored as given; createOperator checks only that arite is present.
	createOperator("{[nom lettre] [sorte texte] [arite 0] [priorite 30] [sansAccolade vrai] [type_resultat texte]}");
	createOperator("{[nom mot] [sorte texte] [arite 101] [priorite 30] [sansGap vrai] [sansAccolade vrai] [droite Droite-Naire-Invisible] [gauche Gauche-Naire-Invisible] [associatif vrai] [type_argument textuel] [type_resultat texte]}");
	createOperator("{[nom blanc] [sorte texte] [arite 101] [priorite 30]  [sansGap vrai] [sansAccolade vrai] [droite Droite-Naire-Invisible] [gauche Gauche-Naire-Invisible] [associatif vrai] [type_argument textuel] [type_resultat texte]}");

	// Les operateurs suivant ne sont pas strictement mathematiques et sont utilises dans la conception des enonces
	createOperator("{[nom paragraphe] [sorte mixte] [arite 101] [priorite 0] [groupe paragraphe] [droite Droite-Infixe] [gauche Gauche-Infixe] [orientation vertical] [baliseEPS8 Eps8Par-1] [associatif vrai] [type_argument mixte] [type_resultat mixte]}");
	// Its baliseEPS8 feeds addPending, so findPendingEntry maps Eps8Sec-1 back to section.
	// openSecondaryTag builds <Eps8Sec-1> from the same field when tagSection names this operator.
	createOperator("{[nom section] [sorte mixte] [arite 101] [priorite 0][groupe section] [droite Droite-Infixe] [associatif vrai] [gauche Gauche-Infixe] [orientation vertical] [baliseEPS8 Eps8Sec-1] [type_argument mixte] [type_resultat mixte]}");
	createOperator("{[nom document] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Doc-1] [type_argument mixte] [type_resultat mixte]}");
	// The three tabular operators carry no droite or gauche fields. createOperator requires only
	// nom, sorte, arite and priorite, so these omissions are accepted.
	createOperator("{[nom tabular] [sorte mixte] [arite 101] [priorite 0] [groupe tabular] [baliseEPS8 Eps8Tab-1]}");
	createOperator("{[nom tabularLine] [sorte mixte] [arite 101] [priorite 0] [groupe tabular] [baliseEPS8 Eps8TabLine-1]}");
	createOperator("{[nom tabularCel] [sorte mixte] [arite 101] [priorite 0] [groupe tabular] [baliseEPS8 Eps8TabCel-1]}");
	// The titre and separation fields are stored with the record and not read by this class.
	createOperator("{[nom sujet] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Sujet-1] [type_argument mixte] [type_resultat mixte] [titre 'sujet'] [separation separation]}");
	createOperator("{[nom auteur] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Auteur-1] [type_argument mixte] [type_resultat mixte] [titre 'auteur'] [separation separation2]}");
	createOperator("{[nom corps] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Corps-1] [type_argument mixte] [type_resultat mixte]}");
	// The champs list, naming sujet, auteur and corps, is stored with the record; nothing in this
	// class reads it.
	createOperator("{[nom message] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Message-1] [type_argument mixte] [type_resultat mixte] [champs (auteur sujet corps)]}");
	createOperator("{[nom forumItem] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8ForumItem-1] [type_argument mixte] [type_resultat mixte] [champs (auteur corps)]}");
	createOperator("{[nom forum] [sorte mixte] [arite 101] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [orientation vertical] [baliseEPS8 Eps8Forum-1] [type_argument mixte] [type_resultat mixte]}");

	// math has sorte mixte, so its missing placement fields are allowed. Its baliseEPS8 is the
	// plain word math, which addPending files like any other tag.
	createOperator("{[nom math] [sorte mixte] [arite 1] [priorite 0][droite Droite-Stop] [gauche Gauche-Stop] [baliseEPS8 math] [type_argument math] [type_resultat math]}");
	// Explicit rien for both placements makes createOperator store null placements, while lu1D
	// still adds the name text to fallbackEntries. With no lu2D and no commandeLatex, the derived
	// form has no heads, so nothing reaches sortedEntries.
	createOperator("{[nom expMathEtInfo] [sorte math] [arite 2] [priorite 26] [lu1D expMathEtInfo] [prefixe1D expMathEtInfo] [bloc vrai] [positionnement1D rien] [positionnement2D rien]}");
	createOperator("{[nom nonExpress] [sorte math] [arite 1] [priorite 26] [lu1D nonExpress] [prefixe1D nonExpress] [bloc vrai] [positionnement1D rien] [positionnement2D rien]}");

	// parenthese has no positionnement2D, so createOperator derives encadrant2D from its prefixe2D
	// and postfixe2D. Its lu2D lists two forms, with orders 3 and 5, which go into sortedEntries
	// at those places.
	createOperator("{[nom parenthese] [sorte math] [arite 1] [priorite 0] [groupe parenthese] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [positionnement1D rien] [prefixe2D ouvrante] [postfixe2D fermante] [lu2D (('(' '(\u00a6)' parenthese 3) (pxaxrx '(\u00a6)' parenthese 5))] [baliseMathML mfenced] [prefixeMathML '('] [postfixeMathML ')'] [lineaireHTML vrai] [baliseMsEquation d] [type_argument quelconque] [type_resultat idem] [equivalentDnD vrai] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post]}");
	createOperator("{[nom accolade] [sorte math] [arite 1] [priorite 0] [positionnement1D rien] [positionnement2D rien]}");
	createOperator("{[nom crochet] [sorte math] [arite 1] [priorite 0] [positionnement1D rien] [positionnement2D rien]}");

	createOperator("{[nom crochetOuvrant] [sorte math] [arite 1] [priorite 0] [positionnement1D rien] [positionnement2D rien]}");
	createOperator("{[nom crochetFermant] [sorte math] [arite 1] [priorite 0] [positionnement1D rien] [positionnement2D rien]}");
	// ouvrante's lu2D is a single form whose fourth element, 5, is an IntTerm, so createOperator
	// wraps it. fermante puts its form inside an extra pair of parentheses, so it is read as a
	// list of one form.
	createOperator("{[nom ouvrante] [sorte math] [arite 1] [priorite 2] [groupe parenthese] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [inacheve vrai] [positionnement1D rien] [prefixe2D ouvrante] [lu2D ('(' '(' parenthese 5)] [droite Droite-Unaire] [gauche Gauche-Unaire] [baliseMathML mfenced] [prefixeMathML '('] [baliseMsEquation d] [postfixeMsEquation rien][type_argument quelconque] [type_resultat idem]}");
	createOperator("{[nom fermante] [sorte math] [arite 1] [priorite 2] [groupe parenthese] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [inacheve vrai] [positionnement1D rien] [postfixe2D fermante] [lu2D ((')' ')' parenthese 5))] [droite Droite-Unaire-Post] [gauche Gauche-Unaire-Post] [baliseMathML mfenced] [postfixeMathML ')'] [baliseMsEquation d] [prefixeMsEquation rien][type_argument quelconque] [type_resultat idem]}");

	// mText has explicit rien for 2D and derives prefixe1D from its prefixe1D field. Its derived
	// 2D form would be {mText} plus the cursor mark, but with no heads and no command it adds no
	// entry.
	createOperator("{[nom mText] [sorte math] [arite 101] [priorite 26] [bloc vrai] [lu1D mText] [prefixe1D mText] [positionnement2D rien] [sansIndice vrai] [sansExposant vrai] [sansGap vrai] [droite Droite-Bloc-Naire-Invisible] [gauche Gauche-Bloc-Naire-Invisible] [lineaireHTML vrai] [associatif vrai] [type_argument textuel] [type_resultat texte]}");
	createOperator("{[nom image] [sorte math] [arite 0] [priorite 30] [bloc vrai][positionnement2D rien][prefixe1D image]}");

	createOperator("{[nom indiceOperateur] [sorte math] [arite 1] [priorite 27] [prefixe1D indiceOper] [positionnement2D rien][temporaire vrai]}");
	createOperator("{[nom exposantOperateur] [sorte math] [arite 1] [priorite 27] [prefixe1D exposantOper] [positionnement2D rien][temporaire vrai]}");
	createOperator("{[nom indExpoOperateur] [sorte math] [arite 2] [priorite 27] [prefixe1D indExpoOper] [positionnement2D rien][temporaire vrai]}");
	// csv derives infixe2D and infixe1D placements from its symbol fields. It has no lu1D, lu2D or
	// command, so its derived form adds no sortedEntries entry.
	createOperator("{[nom csv] [sorte math] [arite 101] [priorite 0][infixe2D ¶] [infixe1D csv][temporaire vrai]}");

	createOperator("{[nom curseur] [sorte math] [arite 1] [priorite 26] [prefixe1D curseur] [remontable vrai] [positionnement1D rien] [positionnement2D rien] [temporaire vrai]}");

	// select and selectOperateur share groupe select; that field is stored only, and each gets
	// prefixe1D placement from its own prefixe1D.
	createOperator("{[nom select] [sorte math] [arite 1] [priorite 26] [groupe select] [lu1D select] [prefixe1D select] [remontable vrai] [positionnement2D rien]}");
	createOperator("{[nom selectOper] [sorte math] [arite 1] [priorite 26] [groupe select] [lu1D selectOper] [prefixe1D selectOper] [remontable vrai] [positionnement2D rien]}");

	createOperator("{[nom var] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [type_resultat var] [positionnement1D rien] [positionnement2D rien] [lineaireHTML vrai]}");

	// chiffres 0 a 9 et naturel et decimal
	createOperator("{[nom chiffre] [sorte math] [arite 0] [priorite 30] [positionnement1D rien] [positionnement2D rien] [lineaireHTML vrai] [sansAccolade vrai] [type_resultat numerique]}");
	createOperator("{[nom nat] [sorte math] [arite 101] [priorite 30] [sansAccolade vrai] [positionnement1D rien] [positionnement2D rien] [lineaireHTML vrai] [droite Droite-Naire-Invisible] [gauche Gauche-Naire-Invisible] [type_resultat numerique] [equivalentDnD vrai] [sansGap vrai]}");
	// dec and dec1DU name decimalSeparator in affi2DsymLocal. applyFormats replaces their infixe2D
	// . with the translation of that key and also reassigns the decimalSeparator field.
	createOperator("{[nom dec] [sorte math] [arite 2] [priorite 28] [operEquivUser dec1DU] [infixe2D .] [lu1D dec] [infixe1D dec] [lineaireHTML vrai] [affi2DsymLocal decimalSeparator] [sansIndice vrai] [sansExposant vrai] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [sansGap vrai] [type_argument naturel] [type_resultat numerique] [equivalentDnD vrai]}");

	createOperator("{[nom dec1DU] [sorte math] [arite 2] [priorite 28] [affi2DsymLocal decimalSeparator] [operEquivSysteme dec] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [positionnement1D rien] [infixe2D .]}");

	// plus derives infixe2D placement and puts lu1D + into fallbackEntries. Its one lu2D form
	// yields entries for + and plusxx at order 5, and its example x+5 is recorded with noEx 2.
	createOperator("{[nom plus] [sorte math] [arite 102] [priorite 22] [sansAccolade vrai] [remontable vrai] [lu2D (((+ plusxx) '+\u00a6' plus 5))] [lu1D +] [infixe2D +] [infixe1D +] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique] [equivalentDnD vrai] [exemple 'x+5'] [noEx 2]}");
	createOperator("{[nom moins] [sorte math] [arite 1] [priorite 23] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D (((- moinsxx) '-\u00a6' moins 5))] [lu1D -] [prefixe2D -] [prefixe1D -] [lineaireHTML vrai] [droite Droite-Unaire] [gauche Gauche-Unaire] [type_argument numerique] [type_resultat numerique] [equivalentDnD vrai] [exemple '-x'] [noEx 3]}");
	createOperator("{[nom plusUnaire] [sorte math] [arite 1] [priorite 23] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D (((+ plusxx) '+\u00a6' plus 5))] [prefixe2D +] [prefixe1D +] [lineaireHTML vrai] [droite Droite-Unaire] [gauche Gauche-Unaire] [type_argument numerique] [type_resultat numerique] [equivalentDnD vrai]}");
	createOperator("{[nom plus0aire] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [sansGapAvant vrai] [sansGapApres vrai] [lu2D (((+ plusxx) '+\u00a6' plus 5))] [prefixe2D +] [prefixe1D +] [lineaireHTML vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special]}");
	// etoile's prefixe2D * gives it prefixe2D placement. luLatex * puts (*, etoile) into entries,
	// which findEntry("*") returns.
	createOperator("{[nom etoile] [sorte math] [arite 0] [priorite 30] [operEquivUser etoile1DU][sansGapAvant vrai] [sansGapApres vrai] [lu2D ((* '{star}\u00a6' etoile 3))] [prefixe2D *] [lu1D star] [prefixe1D star] [luLatex *] [prefixeMathML *] [lineaireHTML vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special] [niv-exe 1]}");
	// etoile1DU keeps its explicit prefixe2D placement. Its lu1D * goes to fallbackEntries, where
	// croix, registered later with the same key, will sit ahead of it.
	createOperator("{[nom etoile1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D *] [prefixe1D *] [positionnement2D prefixe2D] [operEquivSysteme etoile]}");


	createOperator("{[nom moins0aire] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [sansGapAvant vrai] [sansGapApres vrai] [lu2D (((- moinsxx) '-\u00a6' moins 5))] [prefixe2D -] [prefixe1D -] [lineaireHTML vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special]}");
	// backSlash's lu2D is a lone symbol, so createOperator derives its form. With sansAccolade
	// present, the insertion is the bare lu1D text without braces or cursor mark.
	createOperator("{[nom backSlash] [sorte math] [arite 0] [priorite 30] [lu2D \\\\] [prefixe2D \\\\] [lu1D \\\\] [prefixe1D \\\\] [sansAccolade vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special] [niv-exe 1]}");
	// bullet's lu2D # is a lone symbol, so its derived form has the head #, plus the head \bullet
	// from commandeLatex. getEscapedNames shows # by looking up a single space. Its example
	// {bullet} is stored with noEx 198, a value several operators below share.
	createOperator("{[nom bullet] [sorte math] [arite 0] [priorite 30] [operEquivUser bullet1DU] [lu2D #] [prefixe2D •] [lu1D bullet] [prefixe1D bullet] [commandeLatex bullet] [prefixeMathML •] [lineaireHTML vrai] [prefixeMsEquation •] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{bullet}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom bullet1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ∙] [prefixe1D ∙] [positionnement2D prefixe2D] [operEquivSysteme bullet]}");
	createOperator("{[nom qqchose] [sorte math] [arite 0] [priorite 30] [lu2D #] [prefixe2D *] [lu1D this] [prefixe1D this] [prefixeMathML ¤] [lineaireHTML vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special]}");

	// pm, mp and the circled operators give lu2D #. Their sortedEntries heads are therefore # plus
	// one backslashed command per commandeLatex element; oplus, for instance, adds \oplus and
	// \bigoplus.
	createOperator("{[nom pm] [sorte math] [arite 102] [priorite 22] [remontable vrai] [lu2D #] [lu1D pm] [infixe2D ±] [infixe1D pm] [commandeLatex pm] [texteLatex pm] [infixeMathML ±] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{pm a b}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom mp] [sorte math] [arite 102] [priorite 22] [remontable vrai] [lu2D #] [lu1D mp] [infixe2D ∓] [infixe1D mp] [commandeLatex mp] [texteLatex mp] [infixeMathML ∓] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{mp a b}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom oplus] [sorte math] [arite 102] [priorite 22] [remontable vrai] [lu2D #] [lu1D oplus] [infixe2D ⊕] [infixe1D oplus] [commandeLatex (oplus bigoplus)] [texteLatex oplus] [infixeMathML ⊕] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{oplus a b}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom ominus] [sorte math] [arite 102] [priorite 23] [remontable vrai] [lu2D #] [lu1D ominus] [infixe2D ⊖] [infixe1D ominus] [commandeLatex ominus] [texteLatex ominus] [infixeMathML ⊖] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{ominus a b}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom otimes] [sorte math] [arite 102] [priorite 25] [remontable vrai] [lu2D #] [lu1D otimes] [infixe2D ⊗] [infixe1D otimes] [commandeLatex (otimes bigotimes)] [texteLatex otimes] [infixeMathML ⊗] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{otimes a b}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom odot] [sorte math] [arite 102] [priorite 25] [remontable vrai] [lu2D #] [lu1D odot] [infixe2D ⊙] [infixe1D odot] [commandeLatex (odot bigodot)] [texteLatex odot] [infixeMathML ⊙] [lineaireHTML vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{odot a b}'] [noEx 198] [niv-exe 1]}");

	// sinus has two examples, so registerEntries adds two entries with noEx 31.
	// selectOperators("com") keeps {sin x}, and autres keeps {sin ^2 x}. Each of its two lu2D
	// forms also receives the head \sin from commandeLatex.
	createOperator("{[nom sinus] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D sin] [prefixe1D sin] [commandeLatex sin] [texteLatex sin] [lineaireHTML vrai] [lu2D ((sin '{sin}\u00a6' trigo 5) (sxixn '{sin}\u00a6' trigo 5))] [prefixe2D sin] [procheDe (cosinus arcSinus)] [type_argument numerique] [type_resultat numerique][droite Droite-Sinus] [gauche Gauche-Sinus] [exemple ('{sin x}' '{sin ^2 x}')] [noEx 31] [niv-exe 1]}");
	createOperator("{[nom cosinus] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D cos] [prefixe1D cos] [commandeLatex cos] [texteLatex cos] [lineaireHTML vrai] [lu2D ((cos '{cos}\u00a6' trigo 5) (cxoxs '{cos}\u00a6' trigo 5))] [prefixe2D cos] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (sinus arcCosinus)] [type_argument numerique] [type_resultat numerique][exemple '{cos x}'] [noEx 32] [niv-exe 1]}");
	createOperator("{[nom tangente] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu2D ((tan '{tan}\u00a6' trigo 5)(txaxn '{tan}\u00a6' trigo 5))] [lu1D tan] [prefixe2D tan] [prefixe1D tan] [commandeLatex tan] [texteLatex tan] [lineaireHTML vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (cotangente arcTangente)] [type_argument numerique] [type_resultat numerique][exemple '{tan x}'] [noEx 33] [niv-exe 1]}");
	createOperator("{[nom cotangente] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu2D ((cot '{cot}\u00a6' trigo 5)(cxoxt '{cot}\u00a6' trigo 5))] [lu1D cot] [prefixe2D cot] [prefixe1D cot] [commandeLatex cot] [texteLatex cot] [lineaireHTML vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (tangente)] [type_argument numerique] [type_resultat numerique][exemple '{cot x}'] [noEx 34] [niv-exe 1]}");
	createOperator("{[nom arcSinus] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D arcsin] [prefixe2D arcsin] [prefixe1D arcsin] [commandeLatex arcsin] [texteLatex arcsin] [lineaireHTML vrai] [lu2D (((arcs axrxcxs) '{arcsin}\u00a6' trigo 5))] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (sinus arcCosinus)] [type_argument numerique] [type_resultat numerique][exemple '{arcsin x}'] [noEx 35] [niv-exe 1]}");
	createOperator("{[nom arcCosinus] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D arccos] [prefixe2D arccos] [prefixe1D arccos] [commandeLatex arccos] [texteLatex arccos] [lineaireHTML vrai] [lu2D ((arcc '{arccos}\u00a6' trigo 5)(axrxcxc '{arccos}\u00a6' trigo 5))] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (cosinus arcSinus)] [type_argument numerique] [type_resultat numerique][exemple '{arccos x}'] [noEx 36] [niv-exe 1]}");
	createOperator("{[nom arcTangente] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D arctan] [prefixe2D arctan] [prefixe1D arctan] [commandeLatex arctan] [texteLatex arctan] [lineaireHTML vrai] [lu2D ((arct '{arctan}\u00a6' trigo 5)(axrxcxt '{arctan}\u00a6' trigo 5))] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe tangente] [type_argument numerique] [type_resultat numerique][exemple '{arctan x}'] [noEx 37] [niv-exe 1]}");
	// ln's single form has the heads ln and lxnx, plus \ln from its command. getEscapedNames lists
	// only ln, because lxnx contains two x.
	createOperator("{[nom ln] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu2D (((ln lxnx) '{ln}\u00a6' ln 5))] [lu1D ln] [prefixe2D ln] [prefixe1D ln] [commandeLatex ln] [texteLatex ln] [lineaireHTML vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (log exponentielle)] [type_argument numerique] [type_resultat numerique][exemple '{ln x}'] [noEx 40] [niv-exe 1]}");
	createOperator("{[nom log] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu2D (((log lxoxg) '{log}\u00a6' log 5))] [lu1D log] [prefixe2D log] [prefixe1D log] [commandeLatex log] [texteLatex log] [lineaireHTML vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe ln] [type_argument numerique] [type_resultat numerique][exemple ('{log x}' '{log _2 x}')] [noEx 41] [niv-exe 1]}");
	createOperator("{[nom exponentielle] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu2D (((exp exxxp) '{exp}\u00a6' exp 5)) ] [lu1D exp] [prefixe2D exp] [prefixe1D exp] [commandeLatex exp] [texteLatex exp] [lineaireHTML vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe ln] [type_argument numerique] [type_resultat numerique][exemple ('{exp x}' '{exp x^2}' 'e^[x^2]')] [noEx 42] [niv-exe 1]}");

	createOperator("{[nom sinush] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D sinh] [prefixe2D sinh] [prefixe1D sinh] [commandeLatex sinh] [texteLatex sinh] [lineaireHTML vrai] [lu2D #] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (cosinush argsinush)] [type_argument numerique] [type_resultat numerique][exemple '{sinh x}'] [noEx 44] [niv-exe 1]}");
	createOperator("{[nom cosinush] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D cosh] [prefixe2D cosh] [prefixe1D cosh] [commandeLatex cosh] [texteLatex cosh] [lineaireHTML vrai] [lu2D #] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (sinush argcosinush)] [type_argument numerique] [type_resultat numerique][exemple '{cosh x}'] [noEx 45] [niv-exe 1]}");
	createOperator("{[nom tangenteh] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D tanh] [prefixe2D tanh] [prefixe1D tanh] [commandeLatex tanh] [texteLatex tanh] [lineaireHTML vrai] [lu2D #] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (sinush argtangenteh)] [type_argument numerique] [type_resultat numerique][exemple '{tanh x}'] [noEx 46] [niv-exe 1]}");
	createOperator("{[nom cotangenteh] [sorte math] [arite 1] [priorite 24] [texte vrai] [unaireOuvert vrai] [remontable vrai] [lu1D coth] [prefixe2D coth] [prefixe1D coth] [commandeLatex coth] [texteLatex coth] [lineaireHTML vrai] [lu2D #] [droite Droite-Sinus] [gauche Gauche-Sinus] [procheDe (sinush argtangenteh)] [type_argument numerique] [type_resultat numerique][exemple '{coth x}'] [noEx 46] [niv-exe 1]}");

	// multiplier gives explicit infixe1D and infixe2D placements without declaring the symbols,
	// and has no lu1D or lu2D. Its derived form has no heads, so it adds nothing to sortedEntries.
	createOperator("{[nom multiplier] [sorte math] [arite 102] [priorite 25] [sansAccolade vrai] [positionnement1D infixe1D] [lineaireHTML vrai] [positionnement2D infixe2D] [remontable vrai] [associatif vrai] [commutatif vrai][droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat idem] [equivalentDnD vrai]}");
	// croix names multiplier through instanceDe, which this class does not read. Its lu1D * is
	// inserted after etoile1DU's and so sits ahead of it in fallbackEntries.
	createOperator("{[nom croix] [sorte math] [arite 102] [priorite 25] [instanceDe multiplier] [sansAccolade vrai] [remontable vrai] [lu2D (((* croixx) '*\u00a6' croix 5))] [lu1D *] [infixe2D *] [infixe1D *] [commandeLatex times] [texteLatex ×] [infixeMathML ×] [lineaireHTML vrai] [associatif vrai] [commutatif vrai][droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat idem][exemple '5*6'] [noEx 4]}");
	// point's form ends in expression, which insertSortedEntry keeps at index six of each entry it
	// creates.
	createOperator("{[nom point] [sorte math] [arite 102] [priorite 25] [instanceDe multiplier] [sansAccolade vrai] [remontable vrai] [lu2D (((. poxixnt) '.\u00a6' point 5 expression))] [lu1D .] [infixe2D .] [infixe1D .] [commandeLatex cdot] [texteLatex ·] [infixeMathML ·] [lineaireHTML vrai] [associatif vrai] [commutatif vrai][droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat idem][exemple 'x.y'] [noEx 4]}");

	createOperator("{[nom multiplierImplicite] [sorte math] [arite 102] [priorite 25] [instanceDe multiplier] [positionnement1D infixe1D] [positionnement2D infixe2D] [remontable vrai] [associatif vrai] [commutatif vrai] [type_argument numerique] [type_resultat idem][exemple ()]}");

	createOperator("{[nom produitVectoriel] [sorte math] [arite 2] [priorite 26] [operEquivUser produitVectoriel1DU][lu2D ((vprod '{vectorProduct}\u00a6' vectorProduct 6)(vxprxd '{vectorProduct}\u00a6' vectorProduct 5)) ] [infixe2D ∧] [lu1D vectorProduct] [infixe1D vectorProduct] [infixeMathML ∧] [droite Droite-Infixe] [gauche Gauche-Infixe] [lineaireHTML vrai] [type_argument vecteur] [type_resultat vecteur][exemple '{vectorProduct {vector u} {vector v}}'] [noEx 24] [niv-exe 1]}");
	createOperator("{[nom produitVectoriel1DU] [sorte math] [arite 2] [priorite 26] [operEquivSysteme produitVectoriel] [sansAccolade vrai] [lu1D ∧] [infixe1D ∧] [positionnement2D infixe2D] [niv-exe 1]}");

	// diviser's three commandeLatex values become the heads \frac, \dfrac and \tfrac in each of
	// its three lu2D forms; getLatexRef shows only frac, the first. Each form ends in mere, stored
	// at index six of its entries.
	createOperator("{[nom diviser] [sorte math] [arite 2] [priorite 26] [semantique diviser] [sansIndice vrai] [sansExposant vrai] [operEquivUser slash] [lu2D ( ((/ fxrxaxc) '{frac}\u00a6' fracNonBloc 5 mere) ((/ fxrxaxc) '{frac \u00a6 ?}' fracBlocNum2 3 mere) ((/ fxrxaxc) '{frac \u00a6 ?}' fracBlocNum 3 mere))] [mathAuto 1][lu1D frac] [infixe2D frac] [infixe1D frac] [bloc vrai] [bloc_sans_bord vrai][commandeLatex (frac dfrac tfrac)] [prefixSpecialLatex vrai] [baliseMathML mfrac] [prefixeMsEquation '<m:f><m:num>'] [infixeMsEquation '</m:num><m:den>'] [postfixeMsEquation '</m:den></m:f>'] [orientation vertical] [droite Droite-Diviser] [gauche Gauche-Diviser] [type_argument numerique] [type_resultat numerique] [equivalentDnD vrai] [exemple ('{frac x 2}' '{frac x^2-1 x+{frac 1 x}}')] [noEx 6]}");
	// diviserB names diviser in pseudoDe, so registerPairs files its order-6 form under diviser.
	// Its lu1D fracb still goes to fallbackEntries under diviserB itself.
	createOperator("{[nom diviserB] [sorte math] [arite 2] [priorite 24] [pseudoDe diviser] [positionnement1D infixe1D] [positionnement2D infixe2D] [lu1D fracb] [lu2D ((/ fxrxaxc) '{fracb}\u00a6' fracDeProduit 6 mere)]}");

	createOperator("{[nom diviserC] [sorte math] [arite 2] [priorite 21] [pseudoDe diviser] [positionnement1D infixe1D] [positionnement2D infixe2D] [lu1D fracc] [lu2D ((/ fxrxaxc) '{fracc}\u00a6' fracDeSomme 7 mere)]}");

	// slash's first lu2D form has order 1, so in sortedEntries it sits behind every order-5 form,
	// including its own second form.
	createOperator("{[nom slash] [sorte math] [arite 2] [priorite 25] [semantique diviser] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [operEquivSysteme diviser] [sansGapAvant vrai] [lu2D ((/ '/\u00a6' fracNonBloc 1) (sxlaxh '/\u00a6' fracNonBloc 5))] [lu1D /] [infixe2D /] [infixe1D /] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '2/3'] [noEx 7]}");

	// deuxpoints' luLatex : is stored in entries, and its commandeLatex colon becomes the head
	// \colon in both of its forms.
	createOperator("{[nom deuxpoints] [sorte math] [arite 2] [priorite 25] [semantique diviser] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D ((: : div1 1) (x2xpxt : div1 1))] [lu1D :] [infixe2D :] [infixe1D :] [lineaireHTML vrai] [commandeLatex colon] [luLatex :] [texteLatex :] [infixeMsEquation ' :'] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '2:3'] [noEx 8]}");

	createOperator("{[nom div] [sorte math] [arite 2] [priorite 25] [operEquivUser div1DU] [semantique diviser] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D (((: dxixv) '{div}\u00a6' div3 1))] [infixe2D ÷] [infixe1D div] [lu1D div] [commandeLatex div] [texteLatex ÷] [infixeMathML ÷] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat numerique][exemple '{div 2 3}'] [noEx 9]}");
	createOperator("{[nom div1DU] [sorte math] [arite 2] [priorite 25] [infixe1D ÷] [positionnement2D infixe2D] [sansAccolade vrai] [operEquivSysteme div]}");

	createOperator("{[nom inverse] [sorte math] [arite 1] [priorite 25] [positionnement1D prefixe1D] [positionnement2D prefixe2D]}");

	// puissance's three forms all end in expression, which insertSortedEntry keeps at index six.
	// The third form's head is a one-element list; registerPairs treats it like the others.
	createOperator("{[nom puissance] [sorte math] [arite 2] [priorite 27] [groupe indice] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [lu2D (((^ pxoxw) '^\u00a6' exposant 3 expression) ((^ pxoxw) '^[\u00a6]' exposantSeul 4 expression) ((²) '^[2]\u00a6' exposantSeul 4 expression))] [lu1D ^] [infixe2D ^] [infixe1D ^] [baliseMathML msup] [arguments_blocs (1)] [bloc_sans_bord vrai] [prefixeMsEquation '<m:sSup><m:e>'] [infixeMsEquation '</m:e><m:sup>'] [postfixeMsEquation '</m:sup></m:sSup>'] [droite Droite-Puissance] [gauche Gauche-Puissance] [type_argument (numerique entier)] [type_resultat numerique] [equivalentDnD vrai] [exemple ('x^3' '2^[-n]' 'x^[n^2]')] [noEx 10]}");
	createOperator("{[nom indice] [sorte math] [arite 2] [priorite 27] [groupe indice] [sansAccolade vrai] [sansIndice vrai] [sansExposant vrai] [lu2D (((_ sxuxb) '_\u00a6' indice 3 expression) ((_ sxuxb) '_[\u00a6]' indiceSeul 4 expression))] [lu1D _] [infixe2D _] [infixe1D _] [baliseMathML msub] [arguments_blocs (1)] [bloc_sans_bord vrai] [prefixeMsEquation '<m:sSub><m:e>'] [infixeMsEquation '</m:e><m:sub>'] [postfixeMsEquation '</m:sub></m:sSub>'] [droite Droite-Puissance] [gauche Gauche-Puissance] [type_argument (numerique entier)] [type_resultat idem] [equivalentDnD vrai] [exemple ('x_k' 'x_[k+1]' 'x_[k]^[3]')] [noEx 11] [niv-exe 1]}");
	createOperator("{[nom indiceExposant] [sorte math] [arite 1] [priorite 27] [groupe indice] [positionnement2D postfixe2D] [lu1D indiceExposant] [postfixe1D indiceExposant] [baliseMathML msubsup] [bloc_sans_bord vrai] [droite Droite-IndiceExposant] [gauche Gauche-IndiceExposant] [type_argument (numerique entier)] [type_resultat idem] [niv-exe 1]}");
        
	createOperator("{[nom racine] [sorte math] [arite 1] [priorite 26] [lu2D (((command_root sqrt rxoxoxt) '{root}\u00a6' racNonBloc 5 expression) ((command_root sqrt rxoxoxt) '{root \u00a6}' racBloc 3 expression) ((command_root sqrt rxoxoxt) '{root ^\u00a6}' racExpo 4 expression) )] [prefixe2D rac] [lu1D root] [prefixe1D root] [bloc vrai] [prefixeMsEquation '<m:rad><m:deg>'] [infixeMsEquation '</m:deg><m:e>'] [postfixeMsEquation '</m:e></m:rad>'] [sansIndice vrai] [proposeIndiceExpo vrai] [operEquivUser racine1DU] [droite Droite-Racine] [gauche Gauche-Racine][type_argument reel] [type_resultat numerique][exemple ('{root x}' '{root ^3 x}' '{root {frac x+1 [1-{root x}]}}')] [noEx 12]}");
	createOperator("{[nom racine1DU] [sorte math] [arite 1] [priorite 26] [lu1D √] [prefixe1D √] [positionnement2D prefixe2D] [sansAccolade vrai] [operEquivSysteme racine]}");
	// racineLatex has no lu2D, so createOperator derives a form from racine's lu1D root, giving
	// {root} plus the cursor mark. Its only head is \sqrt, filed under racine. This record is also
	// where getLatexRef finds sqrt for racine.
	createOperator("{[nom racineLatex] [sorte math] [arite 1] [priorite 26] [pseudoDe racine] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex sqrt] [texteLatex √] [prefixSpecialLatex vrai]}");
	// racineLatex2's commandeLatex is #. addEntries skips it for commandNodes, but registerPairs
	// still turns it into a head made of a backslash and #.
	createOperator("{[nom racineLatex2] [sorte math] [arite 2] [priorite 26] [pseudoDe racine] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex #] [prefixSpecialLatex vrai]}");

	// factoriel's luLatex ! makes findEntry("!") return it. factoriel1DU, below, puts its lu1D !
	// into fallbackEntries, which is a separate list.
	createOperator("{[nom factoriel] [sorte math] [arite 1] [priorite 29] [operEquivUser factoriel1DU] [lu2D ((! '{factorial}\u00a6' facto 5)(fxaxcxt '{factorial}\u00a6' facto 5))] [postfixe2D !] [lu1D factorial] [postfixe1D factorial] [postfixeMathML !] [lineaireHTML vrai] [postfixeMsEquation '!'] [luLatex !] [sansIndice vrai] [sansExposant vrai] [droite Droite-Unaire-Post] [gauche Gauche-Unaire-Post] [type_argument naturel] [type_resultat numerique][exemple '{factorial n}'] [noEx 13] [niv-exe 1]}");
	createOperator("{[nom factoriel1DU] [sorte math] [arite 1] [priorite 29] [lu1D !] [postfixe1D !] [positionnement2D postfixe2D] [sansAccolade vrai] [operEquivSysteme factoriel] [niv-exe 1]}");
	createOperator("{[nom prime] [sorte math] [arite 1] [priorite 29] [operEquivUser prime1DU] [lu2D (('\\'' '{prime}\u00a6' prime 5))] [postfixe2D '\\''] [lu1D prime] [postfixe1D prime] [commandeLatex prime] [luLatex '\\''] [postfixeMathML '\\''] [lineaireHTML vrai] [postfixeMsEquation '\\''] [sansIndice vrai] [sansExposant vrai] [droite Droite-Unaire-Post] [gauche Gauche-Unaire-Post] [type_argument reel] [type_resultat numerique][exemple '{prime f}'] [noEx 50] [niv-exe 1]}");
	createOperator("{[nom prime1DU] [sorte math] [arite 1] [priorite 29] [lu1D '\\''] [postfixe1D '\\''] [positionnement2D postfixe2D] [sansAccolade vrai] [operEquivSysteme prime] [niv-exe 1]}");

	// The integral operators carry n, groupe and procheDe fields, which this class does not read.
	// Each has a 1DU twin that names it in operEquivSysteme and derives prefixe2D from its own
	// explicit placement.
	createOperator("{[nom integrale] [n 1] [sorte math] [arite 1] [priorite 21] [unaireOuvert vrai] [remontable vrai] [operEquivUser integrale1DU] [lu2D (((command_itg ixtxg) '{integral _\u00a6 ^?}' integral 7 expression) ((command_itg ixtxg) '{integral}\u00a6' integral 6 expression)) ][lu1D integral] [prefixe2D ∫] [prefixe1D integral] [policeSigma vrai] [commandeLatex int] [texteLatex ∫] [prefixeMathML ∫] [avecMO vrai] [avecMrowArg vrai] [baliseMsEquation nary] [proposeIndiceExpo vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [groupe integrale] [procheDe integraleDouble] [type_argument reel] [type_resultat numerique][exemple ('{integral f}' '{integral _1 ^[+{infinity}] {frac {diff x} x^2}}')] [noEx 53] [niv-exe 1]}");
	createOperator("{[nom integrale1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∫] [prefixe1D ∫] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme integrale] [niv-exe 1]}");

	createOperator("{[nom integraleDouble] [n 2] [sorte math] [arite 1] [priorite 21] [lu2D (((command_itg ixtxgxd) '{doubleIntegral}\u00a6' doubleIntegral 4 expression) (ixtxgxd '{doubleIntegral _\u00a6 ^?}' doubleIntegral 5 expression)) ][lu1D doubleIntegral] [prefixe1D doubleIntegral] [prefixe2D ∬] [policeSigma vrai] [commandeLatex iint] [texteLatex ∬] [prefixeMathML ∬] [avecMO vrai] [avecMrowArg vrai] [unaireOuvert vrai] [remontable vrai] [operEquivUser integraleDouble1DU] [baliseMsEquation nary] [prefixeMsEquation ∬] [proposeIndiceExpo vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [groupe integrale] [procheDe integraleTriple] [type_argument reel] [type_resultat numerique][exemple '{doubleIntegral f}'] [noEx 54] [niv-exe 1]}");
	createOperator("{[nom integraleDouble1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∬] [prefixe1D ∬] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme integraleDouble] [niv-exe 1]}");

	createOperator("{[nom integraleTriple] [n 3] [sorte math] [arite 1] [priorite 21] [lu2D ((command_itg '{tripleIntegral}\u00a6' tripleIntegral 3 expression) (ixtxgxt '{tripleIntegral _\u00a6 ^?}' tripleIntegral 5 expression) (ixtxgxt '{tripleIntegral}\u00a6' tripleIntegral 4 expression)) ][lu1D tripleIntegral] [prefixe1D tripleIntegral] [prefixe2D ∭] [policeSigma vrai] [commandeLatex iiint] [texteLatex ∭] [prefixeMathML ∭] [avecMO vrai] [avecMrowArg vrai] [unaireOuvert vrai] [remontable vrai] [operEquivUser integraleTriple1DU] [baliseMsEquation nary] [prefixeMsEquation ∭] [proposeIndiceExpo vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [groupe integrale] [procheDe integraleCirculaire] [type_argument reel] [type_resultat numerique][exemple '{tripleIntegral f}'] [noEx 55] [niv-exe 1]}");
	createOperator("{[nom integraleTriple1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∭] [prefixe1D ∭] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme integraleTriple] [niv-exe 1]}");

	createOperator("{[nom integraleCirculaire] [n 0] [sorte math] [arite 1] [priorite 21] [lu2D ((command_itg '{circularIntegral}\u00a6' circularIntegral 2 expression) (ixtxgxc '{circularIntegral _?}\u00a6' circularIntegral 5 expression) (ixtxgxc '{circularIntegral}\u00a6' circularIntegral 4 expression)) ][lu1D circularIntegral] [prefixe1D circularIntegral] [prefixe2D ∮] [policeSigma vrai] [commandeLatex oint] [texteLatex ∮] [prefixeMathML ∮] [avecMO vrai] [avecMrowArg vrai] [unaireOuvert vrai] [remontable vrai] [operEquivUser integraleCirculaire1DU] [baliseMsEquation nary] [prefixeMsEquation ∮] [proposeIndiceExpo vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [groupe integrale] [procheDe integrale] [type_argument reel] [type_resultat numerique] [exemple '{circularIntegral f}'] [noEx 56] [niv-exe 1]}");
	createOperator("{[nom integraleCirculaire1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∮] [prefixe1D ∮] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme integraleCirculaire] [niv-exe 1]}");


	createOperator("{[nom diff] [sorte math] [arite 1] [priorite 29] [operEquivUser diff1DU] [sansIndice vrai] [lu1D diff] [prefixe2D d] [prefixe1D diff] [prefixeMathML d] [espaceMathMLavant vrai] [lu2D (dd '{diff}\u00a6' diff 5)] [sansGapApres vrai] [commandeLatex mathrm] [droite Droite-Sinus] [gauche Gauche-Sinus] [type_argument numerique] [type_resultat numerique][exemple '{diff x}'] [noEx 51] [niv-exe 1]}");
	createOperator("{[nom diff1DU] [sorte math] [arite 1] [priorite 29] [sansAccolade vrai] [prefixe1D d] [fonction vrai] [positionnement2D prefixe2D] [operEquivSysteme diff] [niv-exe 1]}");

	createOperator("{[nom partiel] [sorte math] [arite 1] [priorite 29] [operEquivUser partiel1DU] [sansIndice vrai] [lu1D partial] [prefixe2D ∂] [prefixe1D partial] [commandeLatex partial] [texteLatex ∂] [prefixeMathML ∂] [lu2D (dd '{partial}\u00a6' partial 5)] [sansGapApres vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [type_argument numerique] [type_resultat numerique][exemple ('{partial x}' '{frac {partial f} {partial x}}')] [noEx 52] [niv-exe 1]}");
	createOperator("{[nom partiel1DU] [sorte math] [arite 1] [priorite 29] [sansAccolade vrai] [lu1D ∂] [prefixe1D ∂] [positionnement2D prefixe2D] [operEquivSysteme partiel] [niv-exe 1]}");

	// somme's two forms have orders 5 and 3. Each also gets the head \sum, so the same command
	// head appears at two orders in sortedEntries.
	createOperator("{[nom somme] [sorte math] [arite 1] [priorite 21] [operEquivUser somme1DU] [lu2D (((command_sum sxuxm) '{sum _\u00a6 ^? ?}' sommeNonBloc 5 expression) ((command_sum sxuxm) '{sum}\u00a6' sommeNonBloc 3 expression)) ] [lu1D sum] [prefixe1D sum] [prefixe2D ∑] [policeSigma vrai] [groupe grandOperateur] [commandeLatex sum] [texteLatex ∑] [prefixeMathML ∑] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ∑] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe produit] [type_argument reel] [type_resultat numerique][exemple ('{sum x_k}' '{sum _[k=1] ^[n] k^2}={frac [n(n+1)(2n+1)] [6]}')] [noEx 61] [niv-exe 1]}");
	createOperator("{[nom somme1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∑] [prefixe1D ∑] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme somme] [niv-exe 1]}");

	createOperator("{[nom produit] [sorte math] [arite 1] [priorite 21] [operEquivUser produit1DU] [lu2D (((command_prod pxrxoxd) '{product}\u00a6' produitNonBloc 4 expression) (pxrxoxd '{product _? ^?}\u00a6' produitNonBloc 5 expression))] [lu1D product] [prefixe1D product] [prefixe2D ∏] [policeSigma vrai] [groupe grandOperateur] [commandeLatex prod] [texteLatex ∏] [prefixeMathML ∏] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ∏] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe (coproduit somme)] [type_argument reel] [type_resultat numerique][exemple '{product x_i}'] [noEx 62] [niv-exe 1]}");
	createOperator("{[nom produit1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∏] [prefixe1D ∏] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme produit] [niv-exe 1]}");

	createOperator("{[nom coproduit] [sorte math] [arite 1] [priorite 21] [operEquivUser coproduit1DU] [lu2D (((command_prod pxrxoxd) '{coproduct}\u00a6' coproduitNonBloc 2 expression) (pxrxoxd '{coproduct _? ^?}\u00a6' coproduitNonBloc 3 expression))] [lu1D coproduct] [prefixe1D coproduct] [prefixe2D ∐] [policeSigma vrai] [groupe grandOperateur] [commandeLatex coprod] [texteLatex ∐] [prefixeMathML ∐] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ∐] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe (produit somme)] [type_argument reel] [type_resultat numerique][exemple '{coproduct x_i}'] [noEx 63] [niv-exe 1]}");
	createOperator("{[nom coproduit1DU] [sorte math] [arite 1] [priorite 21] [lu1D ∐] [prefixe1D ∐] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme coproduit] [niv-exe 1]}");

	createOperator("{[nom limite] [sorte math] [arite 1] [priorite 21] [operEquivUser limite1DU] [lu2D (((lim lxixm) '{limit _\u00a6}' lim 5 expression) ((lim lxixm) '{limit}\u00a6' lim 4 expression)) ] [prefixe2D lim] [lu1D limit] [prefixe1D limit] [commandeLatex lim] [texteLatex lim] [prefixeMathML lim] [avecMrowArg vrai] [underOver vrai] [espaceMathMLapres vrai] [baliseMsEquation limLow] [procheDe (sup min limite)][unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [sansExposant vrai] [indiceExposantCentre vrai] [type_argument reel] [type_resultat numerique][exemple ('{limit f}' '{limit _{right x [+{infinity}]} {frac 1 x}}')] [noEx 241] [niv-exe 1]}");
	// limite1DU names operator_limit in affi2DsymLocal. applyFormats therefore replaces its
	// prefixe2D limit with the translation of that key.
	createOperator("{[nom limite1DU] [sorte math] [arite 1] [priorite 21] [affi2DsymLocal operator_limit] [operEquivSysteme limite] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [prefixe1D limit] [prefixe2D limit] [positionnement2D prefixe2D] [niv-exe 1]}");

	createOperator("{[nom sup] [sorte math] [arite 1] [priorite 21] [lu2D (((sup sxuxp) '{sup _\u00a6}' sup 5 expression) ((sup sxuxp) '{sup}\u00a6' sup 4 expression)) ] [prefixe2D sup] [lu1D sup] [prefixe1D sup] [commandeLatex sup] [texteLatex sup] [prefixeMathML sup] [avecMrowArg vrai] [underOver vrai] [espaceMathMLapres vrai] [baliseMsEquation limLow] [procheDe (inf max limite)][unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [type_argument reel] [type_resultat numerique][exemple '{sup x_i}'] [noEx 242] [niv-exe 1]}");
	createOperator("{[nom inf] [sorte math] [arite 1] [priorite 21] [lu2D (((inf ixnxf) '{inf _\u00a6}' inf 5 expression) ((inf ixnxf) '{inf}\u00a6' inf 4 expression)) ] [prefixe2D inf] [lu1D inf] [prefixe1D inf] [commandeLatex inf] [texteLatex inf] [prefixeMathML inf] [avecMrowArg vrai] [underOver vrai] [espaceMathMLapres vrai] [baliseMsEquation limLow] [procheDe (sup min limite)][unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [type_argument reel] [type_resultat numerique][exemple '{inf y_k}'] [noEx 243] [niv-exe 1]}");
	createOperator("{[nom min] [sorte math] [arite 1] [priorite 21] [lu2D (((min mxixn) '{min _\u00a6}' min 5 expression) ((min mxixn) '{min}\u00a6' min 4 expression))] [prefixe2D min] [lu1D min] [prefixe1D min] [commandeLatex min] [texteLatex min] [prefixeMathML min] [avecMrowArg vrai] [underOver vrai] [espaceMathMLapres vrai] [baliseMsEquation limLow] [procheDe (inf max limite)][unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [type_argument reel] [type_resultat numerique][exemple ('{min x_i}' '{min _[i<5] [x_i^2]}')] [noEx 244] [niv-exe 1]}");
	createOperator("{[nom max] [sorte math] [arite 1] [priorite 21] [lu2D (((max mxaxx) '{max _\u00a6}' max 5 expression) ((max mxaxx) '{max}\u00a6' max 4 expression)) ] [prefixe2D max] [lu1D max] [prefixe1D max] [commandeLatex max] [texteLatex max] [prefixeMathML max] [avecMrowArg vrai] [underOver vrai] [espaceMathMLapres vrai] [baliseMsEquation limLow] [procheDe (sup min limite)][unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [type_argument reel] [type_resultat numerique][exemple ('{max x_i}' '{max _[i<5] {frac [x_i] 2}}')] [noEx 245] [niv-exe 1]}");

	createOperator("{[nom grandUnion] [sorte math] [arite 1] [priorite 16] [operEquivUser grandUnion1DU] [lu2D (((command_union uxnxion) '{bigUnion}\u00a6' gunionNonBloc 4) ((command_union uxnxion) '{bigUnion  _?}\u00a6' gunionNonBloc 5 expression))] [lu1D bigUnion] [prefixe1D bigUnion] [prefixe2D  ⋃] [groupe grandOperateur] [commandeLatex bigcup] [texteLatex ⋃] [prefixeMathML ⋃] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ⋃] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe grandInter] [type_argument ensemble] [type_resultat ensemble][exemple ('{bigUnion P_i}' '{bigUnion _[i=1] ^[n] P_i}')] [noEx 222] [niv-exe 1]}");
	createOperator("{[nom grandUnion1DU] [sorte math] [arite 1] [priorite 16] [lu1D ⋃] [prefixe1D ⋃] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme grandUnion] [niv-exe 1]}");

	createOperator("{[nom grandInter] [sorte math] [arite 1] [priorite 16] [operEquivUser grandInter1DU] [lu2D (((command_inter ixnxtxexr) '{bigIntersect}\u00a6' ginterNonBloc 4)((command_inter ixnxtxexr) '{bigIntersect  _?}\u00a6' ginterNonBloc 5 expression)) ] [lu1D bigIntersect] [prefixe1D bigIntersect] [prefixe2D ⋂] [groupe grandOperateur] [commandeLatex bigcap] [texteLatex ⋂] [prefixeMathML ⋂] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ⋂] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe grandUnion] [type_argument ensemble] [type_resultat ensemble][exemple ('{bigIntersect P_i}' '{bigIntersect _[i=1] ^[n] P_i}')] [noEx 223] [niv-exe 1]}");
	createOperator("{[nom grandInter1DU] [sorte math] [arite 1] [priorite 16] [lu1D ⋂] [prefixe1D ⋂] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme grandInter] [niv-exe 1]}");

	createOperator("{[nom grandEt] [sorte math] [arite 1] [priorite 9] [operEquivUser grandEt1DU] [lu2D (((lxaxnyd) '{bigAnd}\u00a6' getNonBloc 1 expression) ((lxaxnyd) '{bigAnd  _?}\u00a6' getNonBloc 2 expression)) ] [lu1D bigAnd] [prefixe1D bigAnd] [prefixe2D ⋀] [groupe grandOperateur] [commandeLatex bigwedge] [texteLatex ⋀] [prefixeMathML ⋀] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ⋀] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe grandOu] [type_argument booleen] [type_resultat booleen][exemple '{bigAnd q_i}'] [noEx 133] [niv-exe 1]}");
	createOperator("{[nom grandEt1DU] [sorte math] [arite 1] [priorite 9] [lu1D ⋀] [prefixe1D ⋀] [positionnement2D prefixe2D] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme grandEt] [niv-exe 1]}");

	createOperator("{[nom grandOu] [sorte math] [arite 1] [priorite 9] [operEquivUser grandOu1DU] [lu2D (((lxoyrx) '{bigOr}\u00a6' gouNonBloc 1 expression) ((lxoyrx) '{bigOr  _?}\u00a6' gouNonBloc 2 expression))] [lu1D bigOr] [prefixe1D bigOr] [prefixe2D ⋁] [groupe grandOperateur] [commandeLatex bigvee] [texteLatex ⋁] [prefixeMathML ⋁] [avecMrowArg vrai] [underOver vrai] [baliseMsEquation nary] [prefixeMsEquation ⋁] [unaireOuvert vrai] [remontable vrai] [droite Droite-Sinus] [gauche Gauche-Sinus] [proposeIndiceExpo vrai] [indiceExposantCentre vrai] [procheDe grandEt] [type_argument booleen] [type_resultat booleen][exemple '{bigOr q_i}'] [noEx 134] [niv-exe 1]}");
	// grandOu1DU's prefixe2D # counts as present, so its derived 2D placement is prefixe2D. With
	// no lu2D and no command, it adds nothing to sortedEntries.
	createOperator("{[nom grandOu1DU] [sorte math] [arite 1] [priorite 9] [lu1D ⋁] [prefixe1D ⋁] [prefixe2D #] [unaireOuvert vrai] [remontable vrai] [operEquivSysteme grandOu] [niv-exe 1]}");

	createOperator("{[nom xxx] [sorte math] [arite 1] [priorite 26] [lu2D ((xxx '{xxx \u00a6}' xxxBloc 3))] [prefixe2D xxx] [lu1D xxx] [prefixe1D xxx] [bloc vrai] [sansIndice vrai] [sansExposant vrai] [mathMLenImage vrai] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument quelconque] [type_resultat idem]}");

	// Value Absolue
	createOperator("{[nom abs] [sorte math] [arite 1] [priorite 26] [operEquivUser abs1DU] [lu2D (((| abs axbxs) '{abs}\u00a6' absNonBloc 8 expression) ((| abs axbxs) '{abs \u00a6}' absBloc 7 expression)) ] [prefixe2D #] [lu1D abs] [prefixe1D abs] [bloc vrai] [groupe abs] [commandeLatex abs] [encadrantLatex gaucheDroite] [prefixeMathML |] [postfixeMathML |] [baliseMsEquation d] [prefixeMsEquation |] [postfixeMsEquation |][sansIndice vrai] [sansExposant vrai] [procheDe norme] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument reel] [type_resultat numerique][exemple ('{abs x}' '{abs 1-{abs x-1}}')] [noEx 21] [niv-exe 1]}");
	// abs1DU declares both prefixe1D and postfixe1D |, but the derivation order gives it
	// prefixe1D. Its explicit encadrant2D is kept as written.
	createOperator("{[nom abs1DU] [sorte math] [arite 1] [priorite 26] [sansAccolade vrai] [prefixe1D |] [postfixe1D |] [positionnement2D encadrant2D] [operEquivSysteme abs]}");

	// floor declares commandeLatex (floor) itself, so getLatexRef uses that and never looks at
	// lfloor or rfloor.
	createOperator("{[nom floor] [sorte math] [arite 1] [priorite 26] [operEquivUser floor1DU] [lu2D (((floor) '{floor}\u00a6' floorNonBloc 8 expression) ((floor) '{floor \u00a6}' floorBloc 7 expression)) ] [lu1D floor] [prefixe1D floor] [bloc vrai] [prefixe2D crochetOuvrant] [postfixe2D crochetFermant][groupe floor] [commandeLatex (floor)] [encadrantLatex gaucheDroite] [mathMLenImage vrai] [baliseMsEquation d] [prefixeMsEquation |] [postfixeMsEquation |][sansIndice vrai] [sansExposant vrai] [procheDe norme] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument reel] [type_resultat numerique][exemple ('{floor x}')] [noEx 21] [niv-exe 1]}");
	createOperator("{[nom floor1DU] [sorte math] [arite 1] [priorite 26] [sansAccolade vrai] [prefixe1D |] [postfixe1D |] [positionnement2D encadrant2D] [operEquivSysteme floor] [niv-exe 1]}");
	// lfloor and rfloor point at floor through pseudoDe. Their commands land in commandNodes under
	// their own names, and since they have no lu2D, each derives a form from floor's lu1D as
	// {floor} plus the cursor mark.
	createOperator("{[nom lfloor] [sorte math] [arite 1] [priorite 26] [pseudoDe floor] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex lfloor] [encadrantLatex gauche] [niv-exe 1]}");
	createOperator("{[nom rfloor] [sorte math] [arite 1] [priorite 26] [pseudoDe floor] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex rfloor] [encadrantLatex droite] [devant lfloor] [niv-exe 1]}");

	createOperator("{[nom ceil] [sorte math] [arite 1] [priorite 26] [operEquivUser ceil1DU] [lu2D (((ceil) '{ceil}\u00a6' ceilNonBloc 8 expression) ((ceil) '{ceil \u00a6}' ceilBloc 7 expression)) ] [lu1D ceil] [prefixe1D ceil] [bloc vrai] [prefixe2D crochetOuvrant] [postfixe2D crochetFermant][groupe floor] [commandeLatex (lceil ceil)] [encadrantLatex gaucheDroite] [mathMLenImage vrai] [baliseMsEquation d] [prefixeMsEquation |] [postfixeMsEquation |][sansIndice vrai] [sansExposant vrai] [procheDe norme] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument reel] [type_resultat numerique][exemple ('{ceil x}')] [noEx 21] [niv-exe 1]}");
	createOperator("{[nom ceil1DU] [sorte math] [arite 1] [priorite 26] [sansAccolade vrai] [prefixe1D |] [postfixe1D |] [positionnement2D encadrant2D] [operEquivSysteme ceil] [niv-exe 1]}");
	createOperator("{[nom lceil] [sorte math] [arite 1] [priorite 26] [pseudoDe ceil] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex lceil] [encadrantLatex gauche] [niv-exe 1]}");
	createOperator("{[nom rceil] [sorte math] [arite 1] [priorite 26] [pseudoDe ceil] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex rceil] [encadrantLatex droite] [devant lceil] [niv-exe 1]}");


	createOperator("{[nom norme] [sorte math] [arite 1] [priorite 26] [operEquivUser norme1DU] [lu2D (((| command_norm nxoxrxm) '{norm}\u00a6' normNonBloc 6 expression) ((| command_norm nxoxrxm) '{norm \u00a6}' normBloc 5 expression)) ] [prefixe2D #] [lu1D norm] [prefixe1D norm] [bloc vrai] [groupe abs] [commandeLatex norm] [encadrantLatex gaucheDroite] [prefixeMathML ‖] [postfixeMathML ‖] [baliseMsEquation d] [prefixeMsEquation ‖] [postfixeMsEquation ‖][sansIndice vrai] [sansExposant vrai] [procheDe abs] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument reel] [type_resultat numerique][exemple ('{norm u}' '{norm {vector AB}}')] [noEx 22] [niv-exe 1]}");
	createOperator("{[nom norme1DU] [sorte math] [arite 1] [priorite 26] [sansAccolade vrai] [prefixe1D ‖] [postfixe1D ‖] [positionnement2D encadrant2D] [operEquivSysteme norme] [niv-exe 1]}");

	createOperator("{[nom vecteur] [sorte math] [arite 1] [priorite 26] [operEquivUser vecteur1DU] [lu2D (((command_vect -> vxexcxt) '{vector \u00a6}' vecteurBloc 6 expression) ((command_vect -> vxexcxt) '{vector}\u00a6' vecteurNonBloc 5 expression))] [prefixe2D #] [lu1D vector] [prefixe1D vector] [bloc vrai] [commandeLatex vec] [sansIndice vrai] [sansExposant vrai] [procheDe mesureAlg] [baliseMsEquation acc] [prefixeMsEquation \u20d7] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument points] [type_resultat vecteur][exemple '{vector AB}'] [noEx 23] [niv-exe 1]}");
	createOperator("{[nom vecteur1DU] [sorte math] [arite 1] [priorite 26] [affi2DsymLocal operator_vector] [prefixe1D vector] [prefixe2D vector] [positionnement2D prefixe2D] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [fonction vrai] [operEquivSysteme vecteur] [niv-exe 1]}");
	createOperator("{[nom mesureAlg] [sorte math] [arite 1] [priorite 26] [operEquivUser mesureAlg1DU] [lu2D (((command_over mxexsx) '{over \u00a6}' surligneBloc 5 expression) ((command_over mxexsx) '{over}\u00a6' surligneNonBloc 3 expression))] [prefixe2D #] [lu1D over] [prefixe1D over] [bloc vrai] [commandeLatex overline] [texteLatex ¯] [baliseMsEquation acc] [prefixeMsEquation \u0305] [sansIndice vrai] [sansExposant vrai] [procheDe angle] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument points] [type_resultat numerique][exemple '{over AB}'] [noEx 24] [niv-exe 1]}");
	createOperator("{[nom mesureAlg1DU] [sorte math] [arite 1] [priorite 26] [affi2DsymLocal operator_measure] [prefixe1D measure] [prefixe2D measure] [positionnement2D prefixe2D] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [fonction vrai] [operEquivSysteme mesureAlg] [niv-exe 1]}");

	createOperator("{[nom angle] [sorte math] [arite 1] [priorite 26] [operEquivUser angle1DU] [lu2D (((command_angle axnxgxl) '{angle \u00a6}' angleBloc 5) ((command_angle axnxgxl) '{angle}\u00a6' angleNonBloc 3))] [prefixe2D #] [lu1D angle] [prefixe1D angle] [bloc vrai] [commandeLatex widehat] [sansIndice vrai] [sansExposant vrai] [procheDe vecteur] [baliseMsEquation acc] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument points] [type_resultat angle][exemple '{angle ABC}'] [noEx 25] [niv-exe 1]}");
	createOperator("{[nom angle1DU] [sorte math] [arite 1] [priorite 26] [affi2DsymLocal operator_angle] [prefixe1D angle] [prefixe2D angle] [positionnement2D prefixe2D] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [fonction vrai] [operEquivSysteme angle] [niv-exe 1]}");

	createOperator("{[nom compare] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [positionnement1D infixe1D] [positionnement2D infixe2D] [lineaireHTML vrai] [groupe relation] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai]}");
	// egal, tilda and approche all use noEx 101. selectOperators compares operator names, not
	// noEx, so each still keeps its own first example.
	createOperator("{[nom egal] [sorte math] [arite 102] [priorite 14] [instanceDe compare] [sansAccolade vrai] [procheDe (different tilda approche)] [lu1D =] [infixe2D =] [infixe1D =] [infixeMathML =] [lineaireHTML vrai] [lu2D (((= =xx) '=\u00a6' egal 5))] [mathAuto 1] [groupe relation] [commutatif vrai] [commute_en egal] [negationRelation different] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x=2'] [noEx 101]}");
	createOperator("{[nom tilda] [sorte math] [arite 102] [priorite 14] [operEquivUser tilda1DU] [instanceDe compare] [sansAccolade vrai] [procheDe (egal)] [lu1D =!=] [infixe2D =!=] [infixe1D =!=] [commandeLatex sim] [texteLatex ∼] [infixeMathML ∼] [lineaireHTML vrai] [lu2D ((= '=!=\u00a6' egal 3) (tilda '=!=\u00a6' egal 5))] [groupe relation] [commutatif vrai] [commute_en tilda] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen][exemple 'x=!=2'] [noEx 101]}");

	createOperator("{[nom tilda1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ∼] [infixe1D ∼] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme tilda]}");
	createOperator("{[nom approche] [sorte math] [arite 102] [priorite 14] [operEquivUser approche1DU] [instanceDe compare] [sansAccolade vrai] [procheDe (egal)] [lu1D =:=] [infixe2D =:=] [infixe1D =:=] [commandeLatex (simeq approx)] [texteLatex ≈] [infixeMathML ≈] [lineaireHTML vrai] [lu2D ((= '=:=\u00a6' egal 2) (tilda '=:=\u00a6' egal 4))] [groupe relation] [commutatif vrai] [commute_en approche] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen][exemple 'x=:=2'] [noEx 101]}");

	createOperator("{[nom approche1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ≈] [infixe1D ≈] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme approche]}");

	// different's commands neq and ne are prepended in turn, giving \ne, \neq ahead of each form's
	// own heads in all three of its forms.
	createOperator("{[nom different] [sorte math] [arite 102] [priorite 14] [operEquivUser different1DU] [instanceDe compare] [sansAccolade vrai] [lu2D ((= '<>\u00a6' different 4) (<> '<>\u00a6' different 5) (dxixf '<>\u00a6' different 5))] [lu1D <>] [infixe2D <>] [infixe1D <>] [commandeLatex (neq ne)] [texteLatex ≠] [infixeMathML ≠] [lineaireHTML vrai] [commutatif vrai] [procheDe egal] [groupe relation] [commute_en different] [negationRelation egal] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x<>2'] [noEx 102]}");

	createOperator("{[nom different1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ≠] [infixe1D ≠] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme different]}");

	createOperator("{[nom equiv] [sorte math] [arite 102] [priorite 14] [operEquivUser equiv1DU] [instanceDe compare] [sansAccolade vrai] [lu2D ((= '===\u00a6' === 4) (equiv '===\u00a6' equiv 5))] [lu1D ===] [positionnement2D infixe2D] [infixe1D ===] [commandeLatex equiv] [texteLatex ≡] [infixeMathML ≡] [lineaireHTML vrai] [commutatif vrai] [procheDe egal] [groupe relation] [commute_en equiv] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [exemple 'x === y'] [noEx 102] [niv-exe 1]}");

	createOperator("{[nom equiv1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ≡] [infixe1D ≡] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme equiv] [niv-exe 1]}");

	// infixeMathML uses &lt; here and &gt; for superieur because a bare < or > would be read as
	// markup in MathML.
	createOperator("{[nom inferieur] [sorte math] [arite 102] [priorite 14] [instanceDe compare] [sansAccolade vrai] [lu1D <] [infixe2D <] [infixe1D <] [infixeMathML &lt;] [lineaireHTML vrai] [lu2D (((< <xx) '<\u00a6' inferieur 5))] [procheDe (inferieurEgal superieur egal)] [groupe relation] [commute_en superieur] [negationRelation superieurEgal] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x<2'] [noEx 103]}");
	// superieur's single form is a list of one form, adding the heads > and >xx at order 5.
	// getEscapedNames lists only >, since >xx contains two x.
	createOperator("{[nom superieur] [sorte math] [arite 102] [priorite 14] [instanceDe compare] [sansAccolade vrai] [lu1D >] [infixe2D >] [infixe1D >] [infixeMathML &gt;] [lineaireHTML vrai] [lu2D (((> >xx) '>\u00a6' superieur 5))] [procheDe (superieurEgal inferieur egal)] [groupe relation] [commute_en inferieur] [negationRelation inferieurEgal] [commute_norme_en inferieur] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x>2'] [noEx 105]}");

	createOperator("{[nom inferieurEgal] [sorte math] [arite 102] [priorite 14] [operEquivUser inferieurEgal1DU] [instanceDe compare] [sansAccolade vrai] [lu2D (((<= ixnxfxe) '<=\u00a6' infEgal 5) (< '<=\u00a6' infEgal 3))] [lu1D <=] [infixe2D <=] [infixe1D <=] [commandeLatex (le leq leqslant)] [texteLatex ≤] [infixeMathML ≤] [lineaireHTML vrai] [procheDe inferieur] [groupe relation] [commute_en superieurEgal] [negationRelation superieur] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x<=2'] [noEx 104]}");

	createOperator("{[nom inferieurEgal1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ≤] [infixe1D ≤] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme inferieurEgal]}");

	createOperator("{[nom superieurEgal] [sorte math] [arite 102] [priorite 14] [operEquivUser superieurEgal1DU] [instanceDe compare] [sansAccolade vrai] [lu2D (((>= sxuxpxe) '>=\u00a6' supEgal 5) (> '>=\u00a6' supEgal 3))] [lu1D >=] [infixe2D >=] [infixe1D >=] [commandeLatex (ge geq geqslant)] [texteLatex ≥] [infixeMathML ≥] [lineaireHTML vrai] [procheDe superieur] [groupe relation] [commute_en inferieurEgal] [negationRelation inferieur] [commute_norme_en inferieurEgal] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument numerique] [type_resultat booleen] [equivalentDnD vrai] [exemple 'x>=2'] [noEx 106]}");

	createOperator("{[nom superieurEgal1DU] [sorte math] [arite 102] [priorite 14] [sansAccolade vrai] [lu1D ≥] [infixe1D ≥] [positionnement2D infixe2D] [groupe relation] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme superieurEgal]}");

	createOperator("{[nom implique] [sorte math] [arite 2] [priorite 8] [operEquivUser implique1DU] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [procheDe (impliquePar equivalent droite)] [lu1D implicate] [infixe2D ⇒] [infixe1D implicate] [commandeLatex (Rightarrow Longrightarrow)] [texteLatex ⇒] [infixeMathML ⇒] [lineaireHTML vrai]  [lu2D ((=> '{implicate}\u00a6' egal 5)(ixmxp '{implicate}\u00a6' egal 5 ))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument booleen] [type_resultat booleen][exemple ('{implicate p q}' '{implicate x<4 x^2<16}')] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom implique1DU] [sorte math] [arite 2] [priorite 8] [sansAccolade vrai] [infixe1D =>] [positionnement2D infixe2D] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme implique] [niv-exe 1]}");

	createOperator("{[nom impliquePar] [sorte math] [arite 2] [priorite 8] [operEquivUser impliquePar1DU] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [procheDe (implique equivalent gauche)] [lu1D implicated] [infixe2D ⇐] [infixe1D implicated] [commandeLatex (Leftarrow Longleftarrow)] [texteLatex ⇐] [infixeMathML ⇐] [lineaireHTML vrai] [lu2D ((<= '{implicated}\u00a6' egal 3) (ixmypxd '{implicated}\u00a6' egal 4))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument booleen] [type_resultat booleen][exemple ('{implicated p q}')] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom impliquePar1DU] [sorte math] [arite 2] [priorite 8] [sansAccolade vrai] [infixe1D <=] [positionnement2D infixe2D] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme impliquePar] [niv-exe 1]}");

	createOperator("{[nom equivalent] [sorte math] [arite 2] [priorite 8] [operEquivUser equivalent1DU] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [procheDe (implique gaucheDroite)] [lu1D equivalent] [infixe2D ⟺] [infixe1D equivalent] [commandeLatex (iif Longleftrightarrow)] [texteLatex ⇔] [infixeMathML ⇔] [lineaireHTML vrai] [lu2D ((<=> '{equivalent}\u00a6' egal 5)(exqxixv '{equivalent}\u00a6' egal 5))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument booleen] [type_resultat booleen][exemple ('{equivalent p q}' '{equivalent 4x=2 x={frac 1 2}}')] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom equivalent1DU] [sorte math] [arite 2] [priorite 8] [sansAccolade vrai] [infixe1D <=>] [positionnement2D infixe2D] [groupe raisonnement] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme equivalent] [niv-exe 1]}");

	// droite's three commands go into commandNodes at positions set by their lengths:
	// longrightarrow ahead of rightarrow, and to well behind both.
	createOperator("{[nom droite] [sorte math] [arite 2] [priorite 13] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivUser droite1DU] [blanc vrai] [procheDe (gauche gaucheDroite implique)] [lu1D right] [infixe2D →] [infixe1D right] [commandeLatex (to rightarrow longrightarrow)] [texteLatex →] [infixeMathML →] [lineaireHTML vrai] [lu2D (((-> xrxr) '{right}\u00a6' egal 7))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat special][exemple '{right x 1}'] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom droite1DU] [sorte math] [arite 2] [priorite 13] [sansAccolade vrai] [lu1D →] [infixe1D →] [positionnement2D infixe2D] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme droite] [niv-exe 1]}");

	createOperator("{[nom droiteEquiv] [sorte math] [arite 2] [priorite 13] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivUser droiteEquiv1DU] [blanc vrai] [procheDe (droite gauche gaucheDroite implique)] [lu1D equivRight] [infixe2D ⇝] [infixe1D equivRight] [commandeLatex (rightsquigarrow)] [texteLatex ⇝] [infixeMathML ⇝] [lineaireHTML vrai] [lu2D (((-> xrxr) '{equivRight}\u00a6' egal 2))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat special][exemple '{equivRight x 1}'] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom droiteEquiv1DU] [sorte math] [arite 2] [priorite 13] [sansAccolade vrai] [lu1D ⇝] [infixe1D ⇝] [positionnement2D infixe2D] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme droiteEquiv] [niv-exe 1]}");

	createOperator("{[nom droitebar] [sorte math] [arite 2] [priorite 13] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivUser droitebar1DU] [blanc vrai] [procheDe (droite)] [lu1D rightbar] [infixe2D ↦] [infixe1D rightbar] [commandeLatex (mapsto longmapsto)] [texteLatex ↦] [infixeMathML ↦] [lineaireHTML vrai] [lu2D (((-> fxoncx) '{rightbar}\u00a6' egal 3))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat special][exemple '{rightbar x x^2+1}'] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom droitebar1DU] [sorte math] [arite 2] [priorite 13] [sansAccolade vrai] [lu1D ↦] [infixe1D ↦] [positionnement2D infixe2D] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme droitebar] [niv-exe 1]}");

	createOperator("{[nom gauche] [sorte math] [arite 2] [priorite 13] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivUser gauche1DU] [blanc vrai] [procheDe (droite gaucheDroite impliquePar)] [lu1D left] [infixe2D ←] [infixe1D left] [commandeLatex lefttarrow] [texteLatex ←] [infixeMathML ←] [lineaireHTML vrai] [lu2D (((<- xlxl) '{left}\u00a6' egal 5))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat special][exemple '{left a b}'] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom gauche1DU] [sorte math] [arite 2] [priorite 13] [sansAccolade vrai] [lu1D ←] [infixe1D ←] [positionnement2D infixe2D] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme gauche] [niv-exe 1]}");

	createOperator("{[nom gaucheDroite] [sorte math] [arite 2] [priorite 13] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivUser gaucheDroite1DU] [blanc vrai] [procheDe (droite equivalent)] [lu1D leftRight] [infixe2D ↔] [infixe1D leftRight] [commandeLatex leftrightarrow] [texteLatex ↔] [infixeMathML ↔] [lineaireHTML vrai] [lu2D (((<-> xlxyr) '{leftRight}\u00a6' egal 5))] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat special][exemple '{leftRight x y}'] [noEx 107] [niv-exe 1]}");
	createOperator("{[nom gaucheDroite1DU] [sorte math] [arite 2] [priorite 13] [sansAccolade vrai] [lu1D ↔] [infixe1D ↔] [positionnement2D infixe2D] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [operEquivSysteme gaucheDroite] [niv-exe 1]}");

	createOperator("{[nom monte] [sorte math] [arite 0] [priorite 30] [operEquivUser monte1DU] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [procheDe (descend)] [lu1D upright] [prefixe1D upright] [prefixe2D ↗] [commandeLatex nearrow] [texteLatex ↗] [prefixeMathML ↗] [lineaireHTML vrai] [lu2D ((command_asc '{upright}\u00a6' monte 5))] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{upright}'] [noEx 108] [niv-exe 1]}");
	createOperator("{[nom monte1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ↗] [prefixe1D ↗] [positionnement2D prefixe2D] [operEquivSysteme monte] [niv-exe 1]}");

	createOperator("{[nom descend] [sorte math] [arite 0] [priorite 30] [operEquivUser descend1DU] [groupe fleche] [sansIndice vrai] [sansExposant vrai] [procheDe (monte)] [lu1D downright] [prefixe1D downright] [prefixe2D ↘] [commandeLatex searrow] [texteLatex ↘] [prefixeMathML ↘] [lineaireHTML vrai] [lu2D ((command_desc '{downright}\u00a6' descend 5))] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{downright}'] [noEx 108] [niv-exe 1]}");
	createOperator("{[nom descend1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ↘] [prefixe1D ↘] [positionnement2D prefixe2D] [operEquivSysteme descend] [niv-exe 1]}");

	createOperator("{[nom barreVert] [sorte math] [arite 0] [priorite 30] [operEquivUser barreVert1DU] [groupe barreVert] [sansIndice vrai] [sansExposant vrai] [procheDe (doubleBarreVert)] [lu1D bar] [prefixe1D bar] [positionnement2D prefixe2D] [commandeLatex mid] [texteLatex |] [prefixeMathML |] [lineaireHTML vrai] [lu2D ((| '{bar}\u00a6' bar 3))] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{bar}'] [noEx 109] [niv-exe 1]}");
	createOperator("{[nom barreVert1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [prefixe1D |] [positionnement2D prefixe2D] [operEquivSysteme barreVert] [niv-exe 1]}");
	createOperator("{[nom barreVertLarge] [sorte math] [arite 0] [priorite 30] [operEquivUser barreVertLarge1DU] [sansIndice vrai] [sansExposant vrai] [procheDe (barreVert)] [prefixe2D ❙] [lu1D barLarge] [prefixe1D barLarge] [prefixeMathML ❙] [lineaireHTML vrai] [lu2D ((| '{barLarge}\u00a6' barLarge 1))] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{barLarge}'] [noEx 109] [niv-exe 1]}");
	createOperator("{[nom barreVertLarge1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [prefixe1D |] [positionnement2D prefixe2D] [operEquivSysteme barreVertLarge] [niv-exe 1]}");
	createOperator("{[nom doubleBarreVert] [sorte math] [arite 0] [priorite 30] [operEquivUser doubleBarreVert1DU] [groupe barreVert] [sansIndice vrai] [sansExposant vrai] [procheDe (barreVert)] [lu1D doublebar] [prefixe1D doublebar] [positionnement2D prefixe2D] [commandeLatex parallel] [texteLatex ║] [prefixeMathML ║] [lineaireHTML vrai] [lu2D ((| '{doublebar}\u00a6' bar 5))] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat special][exemple '{doublebar}'] [noEx 109] [niv-exe 1]}");
	createOperator("{[nom doubleBarreVert1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ║] [prefixe1D ║] [positionnement2D prefixe2D] [operEquivSysteme doubleBarreVert] [niv-exe 1]}");

	// VALEUR BOOLEENNE
	createOperator("{[nom vrai] [sorte math] [arite 0] [priorite 30] [operEquivUser vrai1DU] [lu2D (((command_true vraxix) '{true}\u00a6' vrai 4))] [lu1D true] [prefixe2D true] [prefixe1D true] [lineaireHTML vrai] [affi2DsymLocal operator_true] [prefixeMathML prefixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat booleen][exemple '{true}'] [noEx 110]}");
	// vrai1DU keeps its explicit prefixe2D and rien placements. applyFormats then replaces its
	// prefixe2D true with the translation of operator_true.
	createOperator("{[nom vrai1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [prefixe2D true] [positionnement2D prefixe2D] [positionnement1D rien] [affi2DsymLocal operator_true] [prendre2Dpour1Duser vrai] [operEquivSysteme vrai]}");

	createOperator("{[nom faux] [sorte math] [arite 0] [priorite 30] [operEquivUser faux1DU] [lu2D (((command_false faxux) '{false}\u00a6' faux 4))] [lu1D false] [prefixe2D false] [prefixe1D false] [affi2DsymLocal operator_false] [prefixeMathML prefixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat booleen][exemple '{false}'] [noEx 111]}");
	createOperator("{[nom faux1DU] [sorte math] [arite 0] [priorite 30] [affi2DsymLocal operator_false] [sansAccolade faux] [prefixe2D false] [positionnement2D prefixe2D] [positionnement1D rien] [prendre2Dpour1Duser vrai] [operEquivSysteme faux]}");

	// etAccolade declares an explicit prefixe2D placement and derives prefixe1D from its prefixe1D
	// and. Its two examples share noEx 120.
	createOperator("{[nom etAccolade] [sorte math] [arite 101] [priorite 11] [bloc vrai] [operEquivUser etNat1DU] [lu2D (  (('{' axnxd) '{and}\u00a6' etNonBloc 5 expression)) ] [lu1D and] [prefixe1D and] [positionnement2D prefixe2D] [associatif vrai] [commutatif vrai] [prefixeMathML '{'] [baliseMsEquation d] [prefixeMsEquation '{'] [postfixeMsEquation rien][semantique etNat] [equivalentDnD vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [gereEntree vrai] [procheDe (etNat)] [type_argument booleen] [type_resultat booleen][exemple ('{and x=1 y=3}' '{and x=y+1 2x-y=3z x+y+z=4}')] [noEx 120]}");

	// etAccolade2's form, with order 6, is filed under etAccolade and sits ahead of etAccolade's
	// own order-5 form in sortedEntries.
	createOperator("{[nom etAccolade2] [sorte math] [arite 102] [priorite 11] [pseudoDe etAccolade] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [lu1D and2] [lu2D ( (('{' axnxd) '{and2}\u00a6' etNonBloc2 6 expression) )]}");

	// etNat's infixe2D and is replaced by applyFormats with the translation of operator_and, and
	// its two examples are recorded with noEx 121.
	createOperator("{[nom etNat] [sorte math] [arite 102] [priorite 11] [operEquivUser etNat1DU] [lu2D (((command_and andnatxx) '{natAnd}\u00a6' etNat 5)) ] [affi2DsymLocal operator_and] [infixe2D and] [lu1D natAnd] [infixe1D natAnd] [infixeMathML infixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [remontable vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (etLogique etAccolade ouNat)] [type_argument booleen] [type_resultat booleen][exemple ('{natAnd x=1 y<=3}'    '{equivalent {not (p{natAnd}q)} {natOr {not p} {not q}}}')] [noEx 121]}");
	createOperator("{[nom etNat1DU] [sorte math] [arite 102] [priorite 11] [affi2DsymLocal operator_and] [operEquivSysteme etNat] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [infixe1D and] [infixe2D and] [positionnement2D infixe2D]}");

	createOperator("{[nom ouNat] [sorte math] [arite 102] [priorite 10] [operEquivUser ouNat1DU] [lu2D ((command_or '{natOr}\u00a6' ouNat 5) (yoxrx '{natOr}\u00a6' ouNat 5))] [affi2DsymLocal operator_or] [infixe2D or] [lu1D natOr] [infixe1D natOr] [infixeMathML infixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [remontable vrai] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (ouLogique etNat)] [type_argument booleen] [type_resultat booleen][exemple '{natOr x<-2 x>2}'] [noEx 122]}");
	createOperator("{[nom ouNat1DU] [sorte math] [arite 102] [priorite 10] [affi2DsymLocal operator_or] [operEquivSysteme ouNat] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [infixe1D or] [infixe2D or] [positionnement2D infixe2D]}");

	createOperator("{[nom ouReponse] [sorte math] [arite 102] [priorite 3] [lu2D ((oxuxrxep '{∺}\u00a6' ouReponse 5))] [infixe2D ∺] [lu1D ∺] [infixe1D ∺] [associatif vrai] [commutatif vrai] [droite Droite-Infixe] [gauche Gauche-Infixe]}");

	// matLi has rien for 2D, no lu2D and no command, so it adds nothing to sortedEntries. Its lu1D
	// matLi goes to fallbackEntries.
	createOperator("{[nom matLi] [sorte math] [arite 101] [priorite 26] [bloc vrai] [operEquivUser matLi1DU] [lu1D matLi] [prefixe1D matLi] [positionnement2D rien] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [groupe matLi] [type_argument quelconque] [type_resultat numerique]}");
	createOperator("{[nom matLi1DU] [sorte math] [arite 101] [priorite 26] [prefixe1D '( '] [infixe1D ' '] [postfixe1D ' )'] [positionnement2D encadrant2D] [groupe matLi] [sansAccolade vrai] [operEquivSysteme matLi]}");

	// matrice's seven lu2D forms have orders from 10 down to 4, each inserted separately. Its
	// nbBarres and profondeurSaisie fields are stored and not read here.
	createOperator("{[nom matrice] [sorte math] [arite 101] [priorite 26] [bloc vrai] [operEquivUser matrice1DU] [lu2D ( ((command_mat '[' mxaxt) '{matrix {matLi \u00a6 ?} {matLi ? ?}}' matrice 9 expression)  ((command_mat '[' mxaxt) '{matrix {matLi 0\u00a6 0} {matLi 0 0}}' matrice 8 expression)  ((command_mat '[' mxaxt) '{matrix {matLi 1\u00a6 0} {matLi 0 1}}' matrice 7 expression)  ((command_mat mxaxt) '{matrix {matLi \u00a6 ? ?} {matLi ? ? ?} {matLi ? ? ?}}' matrice 6 expression)  ((command_mat mxaxt) '{matrix {matLi 0\u00a6 0 0} {matLi 0 0 0} {matLi 0 0 0}}' matrice 5 expression)  ((command_mat mxaxt) '{matrix {matLi 1\u00a6 0 0} {matLi 0 1 0} {matLi 0 0 1}}' matrice 4 expression)  ('[' '{matrix {matLi \u00a6}}' matrice 10 expression)) ] [groupe matrice] [lu1D matrix] [prefixe1D matrix] [positionnement2D rien] [procheDe (matricePar table00)] [prefixeMathML '['] [postfixeMathML ']'] [prefixeMsEquation '['] [postfixeMsEquation ']'] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 0] [nbBarresHz 0] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat numerique][exemple ('{matrix {matLi 1 0} {matLi 0 1}}' '{matrix {matLi x x^2 x^3} {matLi y y^2 y^3} {matLi z z^2 z^3}}')] [noEx 310] [niv-exe 1]}");
	createOperator("{[nom matrice1DU] [sorte math] [arite 101] [priorite 26] [prefixe1D '| '] [infixe1D '  '] [postfixe1D ' |'] [positionnement2D encadrant2D] [groupe matrice] [sansAccolade vrai] [operEquivSysteme matrice] [niv-exe 1]}");

	createOperator("{[nom matricePar] [sorte math] [arite 101] [priorite 26] [bloc vrai] [operEquivUser matrice1DU] [lu2D ( (('(' mxaxtPar) '{matrixPar {matLi \u00a6} {matLi ?}}' matricePar 2 expression) (('(' mxaxtPar) '{matrixPar {matLi \u00a6 ?} {matLi ? ?}}' matricePar 1 expression) ) ] [groupe matrice] [lu1D matrixPar] [prefixe1D matrixPar] [positionnement2D rien] [procheDe (matrice matriceAcco)] [prefixeMathML '('] [postfixeMathML ')'] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 0] [nbBarresHz 0] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat numerique][exemple ('{matrixPar {matLi n} {matLi p}}')] [noEx 309] [niv-exe 1]}");

	createOperator("{[nom matriceAcco] [sorte math] [arite 101] [priorite 26] [bloc vrai] [operEquivUser matrice1DU] [lu2D ( (('{' mxaxtAcco) '{matrixAcco {matLi \u00a6 ?} {matLi ? ?}}' matricePar 1 expression) ) ] [groupe matrice] [lu1D matrixAcco] [prefixe1D matrixAcco] [positionnement2D rien] [procheDe (matrice determinant)] [prefixeMathML '{'] [postfixeMathML '}'] [prefixeMsEquation '{'] [postfixeMsEquation '}'] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 0] [nbBarresHz 0] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat numerique] [exemple ('{matrixAcco {matLi a b} {matLi c d}}')] [noEx 311] [niv-exe 1]}");
	createOperator("{[nom determinant] [sorte math] [arite 101] [priorite 26] [bloc vrai] [operEquivUser matrice1DU] [lu2D ( (('|' dextexr) '{determinant {matLi \u00a6 ?} {matLi ? ?}}' matricePar 1 expression) ) ] [groupe matrice] [lu1D determinant] [prefixe1D determinant] [positionnement2D rien] [procheDe (matrice)] [prefixeMathML '|'] [postfixeMathML '|'] [prefixeMsEquation '|'] [postfixeMsEquation '|'] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 0] [nbBarresHz 0] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat numerique] [exemple ('{determinant {matLi a b} {matLi c d}}')] [noEx 312] [niv-exe 1]}");

	// The tableauAssocie field pairs each table with a tableau operator; this class stores it and
	// does not read it.
	createOperator("{[nom table00] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableau00] [lu2D ( ((command_table taxblex) '{table00 {matLi \u00a6 ?} {matLi ? ?}}' table 1 expression) ) ] [groupe table] [lu1D table00] [prefixe1D table00] [positionnement2D rien] [procheDe (tableCadre)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [sansBord vrai] [gereEntree vrai] [gereEspace vrai] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableCadre] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableauCadre] [lu2D ( ((command_table taxblex) '{tableCadre {matLi \u00a6 ?} {matLi ? ?}}' table 1 expression) ) ] [groupe table] [lu1D tableCadre] [prefixe1D tableCadre] [positionnement2D rien] [procheDe (table0)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [gereEntree vrai] [gereEspace vrai] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table0] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableau0] [lu2D ( ((command_table taxblex) '{table0 {matLi \u00a6 ? ?} {matLi ? ? ?}}' table 4 expression) ) ] [groupe table] [lu1D table0] [prefixe1D table0] [positionnement2D rien] [procheDe (table1)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 1000][gereEntree vrai] [gereEspace vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table1] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableau1] [lu2D ( ((command_table taxblex) '{table1 {matLi \u00a6 ? ? ?} {matLi ? ? ? ?}}' table 3 expression) ) ] [groupe table] [lu1D table1] [prefixe1D table1] [positionnement2D rien] [procheDe (table2)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 1] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table2] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableau2] [lu2D ( ((command_table taxblex) '{table2 {matLi \u00a6 ? ? ? ?} {matLi ? ? ? ? ?}}' table 2 expression) ) ] [groupe table] [lu1D table2] [prefixe1D table2] [positionnement2D rien] [procheDe (table)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 2] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");

	// Each element of table's exemple list becomes one entries2 entry, all with noEx 320.
	createOperator("{[nom table] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser table1DU] [tableauAssocie tableau] [lu2D ( ((command_table taxblex) '{table {matLi \u00a6 ? ? ?} {matLi ? ? ? ?} }' table 5 expression) ) ] [groupe table] [lu1D table] [prefixe1D table] [positionnement2D rien] [procheDe (table00 matrice)] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 1000] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special] [exemple ('{table {matLi [x+1] [2y]} {matLi [u-1] [v]} }''{table {matLi [a] [+] [+] [-] [-]} {matLi [b] [+] [-] [+] [-]} {matLi [ab] [+] [-] [-] [+]}}' '{table1 [{matLi [x] [-{infinity}] [@] [-1] [@] [1] [@] [+{infinity}]}] [{matLi [{prime f}(x)] [@] [-] [0] [+] [0] [-] [@]}] [{matLi [f(x)] [+{infinity}] [{downright}] [-{root [2]}] [{upright}] [{root [2]}] [{downright}] [-{infinity}]}]}')] [noEx 320]}");
	createOperator("{[nom table1DU] [sorte math] [arite 101] [priorite 3] [prefixe1D '| '] [infixe1D '  '] [postfixe1D ' |'] [positionnement2D encadrant2D] [groupe table] [sansAccolade vrai] [operEquivSysteme table]}");

	createOperator("{[nom tableau00] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table00] [lu2D ( ((command_tableau taxblexaux) '{tableau00 {matLi \u00a6 ?} {matLi ? ?}}' tableau 1 expression) ) ] [groupe tableau] [lu1D tableau00] [prefixe1D tableau00] [positionnement2D rien] [procheDe (tableauCadre)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [sansBord vrai] [gereEntree vrai] [gereEspace vrai] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableauCadre] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee tableCadre] [lu2D ( ((command_tableau taxblexaux) '{tableauCadre {matLi \u00a6 ?} {matLi ? ?}}' tableau 1 expression) ) ] [groupe tableau] [lu1D tableauCadre] [prefixe1D tableauCadre] [positionnement2D rien] [procheDe (tableau0)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [gereEntree vrai] [gereEspace vrai] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableau0] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table0] [lu2D ( ((command_tableau taxblexaux) '{tableau0 {matLi \u00a6 ? ?} {matLi ? ? ?}}' tableau 4 expression) ) ] [groupe tableau] [lu1D tableau0] [prefixe1D tableau0] [positionnement2D rien] [procheDe (tableau1)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 1000][gereEntree vrai] [gereEspace vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableau0p] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table0] [lu2D ( ((command_tableau taxblexaux) '{tableau0 {matLi \u00a6 ? ?} {matLi ? ? ?}}' tableau 4 expression) ) ] [groupe tableau] [lu1D tableau0] [prefixe1D tableau0] [positionnement2D rien] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 1000] [pointille vrai] [gereEntree vrai] [gereEspace vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableau1] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table1] [lu2D ( ((command_tableau taxblexaux) '{tableau1 {matLi \u00a6 ? ? ?} {matLi ? ? ? ?}}' tableau 3 expression) ) ] [groupe tableau] [lu1D tableau1] [prefixe1D tableau1] [positionnement2D rien] [procheDe (tableau2)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 1] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tableau2] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table2] [lu2D ( ((command_tableau taxblexaux) '{tableau2 {matLi \u00a6 ? ? ? ?} {matLi ? ? ? ? ?}}' tableau 2 expression) ) ] [groupe tableau] [lu1D tableau2] [prefixe1D tableau2] [positionnement2D rien] [procheDe (tableau)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 2] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special]}");
	// tableau's example embeds the same <Eps8Sec-1> and <Eps8Par-1> tags that buildTaggedOutput
	// emits, inside a <math> element.
	createOperator("{[nom tableau] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableau1DU] [tableMathAssociee table] [lu2D ( ((l5taxblexaux) '{tableau {matLi \u00a6 ? } {matLi ? ?} }' tableau 5 expression)((command_tableau taxblexaux) '{tableau {matLi \u00a6 ? ? ?} {matLi ? ? ? ?} }' tableau 5 expression) ) ] [groupe tableau] [lu1D tableau] [prefixe1D tableau] [positionnement2D rien] [procheDe (tableau00)] [pseudoMath vrai] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [gereEspace vrai] [nbBarresVert 1000] [nbBarresHz 1000] [blanc vrai] [decaleCaseVide vrai] [type_argument quelconque] [type_resultat special] [exemple ('<math>{tableau {matLi <Eps8Sec-1> <Eps8Par-1> \"one two \" </Eps8Par-1> </Eps8Sec-1> <Eps8Sec-1> <Eps8Par-1> \"three four \" </Eps8Par-1> </Eps8Sec-1>} {matLi <Eps8Sec-1> <Eps8Par-1> \"five \" </Eps8Par-1> </Eps8Sec-1> <Eps8Sec-1> <Eps8Par-1> \"six \" </Eps8Par-1> </Eps8Sec-1>}}</math>')] [noEx 330]}");

	createOperator("{[nom tableau1DU] [sorte math] [arite 101] [priorite 3] [prefixe1D '| '] [infixe1D '  '] [postfixe1D ' |'] [positionnement2D encadrant2D] [groupe tableau] [sansAccolade vrai] [operEquivSysteme tableau]}");

	createOperator("{[nom pi] [sorte math] [arite 0] [priorite 30] [operEquivUser pi1DU] [lu2D ((pi '{pi}\u00a6' pi 5)(pxix '{pi}\u00a6' pi 5))] [lu1D pi] [prefixe2D π] [prefixe1D pi] [commandeLatex pi] [texteLatex π] [prefixeMathML π] [lineaireHTML vrai] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat numerique][exemple '{pi}'] [noEx 15] [niv-exe 1]}");
	createOperator("{[nom pi1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D π] [prefixe1D π] [positionnement2D prefixe2D] [operEquivSysteme pi] [niv-exe 1]}");
	// piB and pi1DU both declare lu1D π. piB is inserted later, so a search of fallbackEntries for
	// π meets piB first. With sansAccolade set, its derived insertion is the bare text pi, but
	// having no heads it adds no sortedEntries entry.
	createOperator("{[nom piB] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D π] [prefixe1D π] [positionnement2D prefixe2D] [pseudoDe pi] [niv-exe 1]}");

	createOperator("{[nom ellipse] [sorte math] [arite 0] [priorite 30] [operEquivUser ellipse1DU] [lu2D ((command_elli '{ellipse}\u00a6' ellipse 5))] [lu1D ellipse] [prefixe2D ...] [prefixe1D ellipse] [commandeLatex (ldots cdots)] [texteLatex ...] [prefixeMathML ⋯] [lineaireHTML vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat numerique][exemple '{ellipse}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom ellipse1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ...] [prefixe1D ...] [positionnement2D prefixe2D] [operEquivSysteme ellipse] [niv-exe 1]}");
	createOperator("{[nom infini] [sorte math] [arite 0] [priorite 30] [operEquivUser infini1DU] [lu2D ((inf '{infinity}\u00a6' infinity 5) (ixnxfxy '{infinity}\u00a6' infinity 5))] [lu1D infinity] [prefixe2D ∞] [prefixe1D infinity] [prefixeMathML ∞] [lineaireHTML vrai] [commandeLatex infty] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat numerique][exemple '{infinity}'] [noEx 198] [niv-exe 1]}");
	createOperator("{[nom infini1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ∞] [prefixe1D ∞] [positionnement2D prefixe2D] [operEquivSysteme infini] [niv-exe 1]}");
	createOperator("{[nom vide] [sorte math] [arite 0] [priorite 30] [operEquivUser vide1DU] [lu2D ((command_empty '{empty}\u00a6' vide 5)(vxixd '{empty}\u00a6' vide 5))] [lu1D empty] [prefixe2D  ∅] [prefixe1D empty] [commandeLatex (empty emptyset)] [texteLatex ∅] [prefixeMathML ∅] [lineaireHTML vrai] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{empty}'] [noEx 199] [niv-exe 1]}");
	createOperator("{[nom vide1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ∅] [prefixe1D ∅] [positionnement2D prefixe2D] [operEquivSysteme vide] [niv-exe 1]}");

	createOperator("{[nom triangle] [sorte math] [arite 0] [priorite 30] [lu2D #] [lu1D triangle] [prefixe2D ∆] [prefixe1D triangle] [commandeLatex triangle] [texteLatex ∆] [prefixeMathML ∆] [lineaireHTML vrai] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat numerique] [niv-exe 1]}");

	createOperator("{[nom nabla] [sorte math] [arite 0] [priorite 30] [lu2D #] [lu1D nabla] [prefixe2D ∇] [prefixe1D nabla] [commandeLatex nabla] [texteLatex ∇] [prefixeMathML ∇] [lineaireHTML vrai] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat numerique] [niv-exe 1]}");

	createOperator("{[nom naturels] [sorte math] [arite 0] [priorite 30] [operEquivUser naturels1DU] [lu2D ((nxaxt '{natural}\u00a6' natural 5)) ] [lu1D natural] [prefixe2D \u2115] [prefixe1D natural] [commandeLatex N] [texteLatex ℕ] [prefixeMathML ℕ] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{natural}'] [noEx 205]}");
	createOperator("{[nom naturels1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ℕ] [prefixe1D ℕ] [positionnement2D prefixe2D] [operEquivSysteme naturels]}");
	// naturelsYCART points at naturels and has no lu2D. Its derived form, built from naturels'
	// lu1D natural as {natural} plus the cursor mark, carries the single head \NN and is filed
	// under naturels.
	createOperator("{[nom naturelsYCART] [sorte math] [arite 0] [priorite 30] [pseudoDe naturels][positionnement1D prefixe1D] [positionnement2D prefixe2D][commandeLatex NN] [texteLatex ℕ]}");

	createOperator("{[nom entiers] [sorte math] [arite 0] [priorite 30] [operEquivUser entiers1DU] [lu2D ((ixnxtxe '{integer}\u00a6' integer 5))] [lu1D integer] [prefixe2D \u2124] [prefixe1D integer] [commandeLatex Z] [texteLatex ℤ] [prefixeMathML ℤ] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{integer}'] [noEx 206]}");
	createOperator("{[nom entiers1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ℤ] [prefixe1D ℤ] [positionnement2D prefixe2D] [operEquivSysteme entiers]}");
	createOperator("{[nom entiersYCART] [sorte math] [arite 0] [priorite 30] [pseudoDe entiers][positionnement1D prefixe1D] [positionnement2D prefixe2D][commandeLatex ZZ] [texteLatex ℤ]}");

	createOperator("{[nom rationnels] [sorte math] [arite 0] [priorite 30] [operEquivUser rationnels1DU] [lu2D ((rxaxt '{rational}\u00a6' rational 5))] [lu1D rational] [prefixe2D ℚ] [prefixe1D rational] [commandeLatex Q] [texteLatex ℚ] [prefixeMathML ℚ] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{rational}'] [noEx 207]}");
	createOperator("{[nom rationnels1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ℚ] [prefixe1D ℚ] [positionnement2D prefixe2D] [operEquivSysteme rationnels]}");
	createOperator("{[nom rationnelsYCART] [sorte math] [arite 0] [priorite 30] [pseudoDe rationnels][positionnement1D prefixe1D] [positionnement2D prefixe2D][commandeLatex QQ] [texteLatex ℚ]}");

	createOperator("{[nom reels] [sorte math] [arite 0] [priorite 30] [operEquivUser reels1DU] [lu2D ((rxexaxl '{real}\u00a6' real 5))] [lu1D real] [prefixe2D ℝ] [prefixe1D real] [commandeLatex R] [texteLatex ℝ] [prefixeMathML ℝ] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{real}'] [noEx 208]}");
	createOperator("{[nom reels1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ℝ] [prefixe1D ℝ] [positionnement2D prefixe2D] [operEquivSysteme reels]}");
	createOperator("{[nom reelsYCART] [sorte math] [arite 0] [priorite 30] [pseudoDe reels][positionnement1D prefixe1D] [positionnement2D prefixe2D][commandeLatex RR] [texteLatex ℝ]}");

	createOperator("{[nom complexes] [sorte math] [arite 0] [priorite 30] [operEquivUser complexes1DU] [lu2D ((cxpxl '{complex}\u00a6' complex 5))] [lu1D complex] [prefixe2D ℂ] [prefixe1D complex] [commandeLatex C] [texteLatex ℂ] [prefixeMathML ℂ] [sansGapAvant vrai] [sansGapApres vrai] [droite Droite-0aire] [gauche Gauche-0aire] [type_resultat ensemble][exemple '{complex}'] [noEx 209]}");
	createOperator("{[nom complexes1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D ℂ] [prefixe1D ℂ] [positionnement2D prefixe2D] [operEquivSysteme complexes]}");
	createOperator("{[nom complexes1YCART] [sorte math] [arite 0] [priorite 30] [pseudoDe complexes][positionnement1D prefixe1D] [positionnement2D prefixe2D][commandeLatex CC] [texteLatex ℂ]}");

	// forall's prefixe2D and prefixe1D give prefix placements in both dimensions. Its examples
	// share noEx 210 with exists, whose first example selectOperators keeps separately.
	createOperator("{[nom forall] [sorte math] [arite 1] [priorite 5] [groupe existe] [sansIndice vrai] [sansExposant vrai] [operEquivUser forall1DU] [lu2D (((command_forall fxoxrxa) '{forall}\u00a6' forall 5))] [lu1D forall] [prefixe2D \u2200] [prefixe1D forall] [commandeLatex forall] [texteLatex ∀] [prefixeMathML ∀] [lineaireHTML vrai] [procheDe (exist1)][droite Droite-Sinus] [gauche Gauche-Sinus]  [type_resultat booleen][exemple ('{forall x},p' '{forall {member n {natural}}},n>=0')] [noEx 210] [niv-exe 1]}");
	createOperator("{[nom forall1DU] [sorte math] [arite 1] [priorite 5] [operEquivSysteme forall] [groupe existe] [lu1D ∀] [prefixe1D ∀] [positionnement2D prefixe2D] [niv-exe 1]}");

	createOperator("{[nom exists] [sorte math] [arite 1] [priorite 5] [groupe existe] [sansIndice vrai] [sansExposant vrai] [operEquivUser exists1DU] [lu2D (((command_exists exxxi) '{exists}\u00a6' existe 5))] [lu1D exists] [prefixe2D \u2203] [prefixe1D exists] [commandeLatex exists] [texteLatex ∃] [prefixeMathML ∃] [lineaireHTML vrai] [procheDe (forall)][droite Droite-Sinus] [gauche Gauche-Sinus]  [type_resultat booleen][exemple ('{exists x},p' '{exists {member n {natural}}}, n>1000')] [noEx 210] [niv-exe 1]}");

	createOperator("{[nom exists1DU] [sorte math] [arite 1] [priorite 5] [operEquivSysteme exists][groupe existe] [lu1D ∃] [prefixe1D ∃] [positionnement2D prefixe2D] [niv-exe 1]}");

	// exist's lu2D and prefixe1D are both #. The 1D one still counts as present and gives
	// prefixe1D placement, and its derived form, {exists} plus the cursor mark with head #, is
	// filed under exists.
	createOperator("{[nom exist] [sorte math] [arite 1] [priorite 5] [pseudoDe exists] [groupe existe] [sansIndice vrai] [sansExposant vrai] [lu2D #] [lu1D exist] [prefixe2D ∃] [prefixe1D #] [niv-exe 1]}");

	createOperator("{[nom notexists] [sorte math] [arite 1] [priorite 5] [groupe existe] [sansIndice vrai] [sansExposant vrai] [operEquivUser notexists1DU] [lu2D ((command_exists '{notexist1}\u00a6' existepas 3) (notexxxi '{notexist1}\u00a6' existepas 5))] [lu1D notexist1] [prefixe2D \u2204] [prefixe1D notexist1] [prefixeMathML \u2204] [lineaireHTML vrai] [procheDe (exists)][droite Droite-Sinus] [gauche Gauche-Sinus] [type_resultat booleen][exemple '{notexist1 x p}'] [noEx 212] [niv-exe 1]}");
	createOperator("{[nom notexists1DU] [sorte math] [arite 1] [priorite 5] [operEquivSysteme notexists] [groupe existe] [lu1D ∄] [prefixe1D ∄] [positionnement2D prefixe2D] [niv-exe 1]}");

	createOperator("{[nom notexist] [sorte math] [arite 1] [priorite 5] [pseudoDe notexists] [groupe existe] [sansIndice vrai] [sansExposant vrai] [lu2D #] [lu1D notexist] [prefixe2D ∃] [prefixe1D #]} ");

	createOperator("{[nom pointVirgule] [sorte math] [arite 102] [priorite 1] [sansAccolade vrai] [associatif vrai] [lu2D ;] [lu1D ;] [infixe1D ;] [infixe2D ;] [lineaireHTML vrai] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [infixeMsEquation ' ;'] [procheDe virgule] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat idem]}");
	createOperator("{[nom virgule] [sorte math] [arite 102] [priorite 4] [sansAccolade vrai] [associatif vrai] [lu2D ((, ',\u00a6' virgule 5 expression))] [lu1D ,] [infixe1D ,] [infixe2D ,] [lineaireHTML vrai] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [infixeMsEquation ' , '] [procheDe pointVirgule] [droite Droite-Infixe] [gauche Gauche-Infixe] [type_argument quelconque] [type_resultat idem]}");

	// ensemble derives encadrant2D from its prefixe2D and postfixe2D. Its two forms have orders 2
	// and 1, and it has no command of its own, so getLatexRef falls back to lset and rset.
	createOperator("{[nom ensemble] [sorte math] [arite 1] [priorite 19] [bloc vrai] [operEquivUser ensemble1DU] [groupe listeABords] [sansIndice vrai] [sansExposant vrai] [lu1D set] [prefixe1D set] [lu2D ( (('{' sxext) '{set \u00a6}' set 2 expression) (('{' sxext) '{set}\u00a6' set 1 expression))] [prefixe2D accoladeOuvrante] [postfixe2D accoladeFermante] [encadrantLatex vrai] [baliseMathML mfenced] [prefixeMathML '{'] [infixeMathML ';'] [postfixeMathML '}'] [lineaireHTML vrai] [baliseMsEquation d] [prefixeMsEquation '{'] [postfixeMsEquation '}'] [procheDe parenthese] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [type_argument numerique] [type_resultat ensemble][exemple '{set 2 4 8}'] [noEx 200] [niv-exe 1]}");
	createOperator("{[nom ensemble1DU] [sorte math] [arite 101] [priorite 19] [sansAccolade vrai] [prefixe1D '{'] [infixe1D ';'] [postfixe1D '}'] [positionnement2D encadrant2D] [operEquivSysteme ensemble] [niv-exe 1]}");
	createOperator("{[nom lset] [sorte math] [arite 1] [priorite 19] [pseudoDe ensemble] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex '{'] [encadrantLatex gauche] [niv-exe 1]}");
	// rset is inserted after lset with an equally long command key, so it precedes lset in
	// commandNodes and is the one getLatexRef finds for ensemble.
	createOperator("{[nom rset] [sorte math] [arite 1] [priorite 19] [pseudoDe ensemble] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex '}'] [encadrantLatex droite] [devant lset] [niv-exe 1]}");
	createOperator("{[nom nuple] [sorte math] [arite 1] [priorite 26] [bloc vrai] [groupe listeABords] [sansIndice vrai] [sansExposant vrai] [lu1D nuple] [infixe1D nuple] [lu2D #] [prefixe2D angleOuvrant] [postfixe2D angleFermant][baliseMathML mfenced] [prefixeMathML '('] [postfixeMathML ')'] [lineaireHTML vrai] [procheDe ensemble] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [type_argument numerique] [type_resultat numerique] [niv-exe 1]}");

	createOperator("{[nom intervalFF] [sorte math] [arite 1] [priorite 19] [bloc vrai] [operEquivUser intervalFF1DU] [groupe intervalle] [sansIndice vrai] [sansExposant vrai] [lu1D CCinterval] [infixe1D CCinterval] [lu2D ((('[' ixtxv) '{CCinterval [\u00a6;?]}' CCinterval 5 expression))] [prefixe2D crochetOuvrant] [postfixe2D crochetFermant][baliseMathML mfenced] [prefixeMathML '['][postfixeMathML ']'] [lineaireHTML vrai] [baliseMsEquation d] [prefixeMsEquation '['] [postfixeMsEquation ']'] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [procheDe (intervalOF intervalOO intervalFO)] [type_argument numerique] [type_resultat ensemble][exemple '{CCinterval 2 4}'] [noEx 201] [niv-exe 1]}");
	createOperator("{[nom intervalFF1DU] [sorte math] [arite 1] [priorite 19] [sansAccolade vrai] [prefixe1D '['] [postfixe1D ']'] [positionnement2D encadrant2D] [operEquivSysteme intervalFF] [niv-exe 1]}");
	createOperator("{[nom intervalOO] [sorte math] [arite 1] [priorite 19] [bloc vrai] [operEquivUser intervalOO1DU] [groupe intervalle] [sansIndice vrai] [sansExposant vrai] [lu1D OOinterval] [infixe1D OOinterval] [lu2D (((']' ixtxv) '{OOinterval [\u00a6;?]}' OOinterval 5 expression))] [prefixe2D crochetFermant] [postfixe2D crochetOuvrant][baliseMathML mfenced] [prefixeMathML ']'] [postfixeMathML '['] [lineaireHTML vrai] [baliseMsEquation d] [prefixeMsEquation ']'] [postfixeMsEquation '['] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [procheDe (intervalFF intervalOF intervalFO)] [type_argument numerique] [type_resultat ensemble][exemple '{OOinterval [-{infinity}] 0}'] [noEx 202] [niv-exe 1]}");

	createOperator("{[nom intervalOO1DU] [sorte math] [arite 1] [priorite 19] [sansAccolade vrai] [prefixe1D ']'] [postfixe1D '['] [positionnement2D encadrant2D] [operEquivSysteme intervalOO] [niv-exe 1]}");
	createOperator("{[nom intervalOF] [sorte math] [arite 1] [priorite 19] [bloc vrai] [operEquivUser intervalOF1DU] [groupe intervalle] [sansIndice vrai] [sansExposant vrai] [lu1D OCinterval] [infixe1D OCinterval] [lu2D (((']' ixtxv) '{OCinterval [\u00a6;?]}' OCinterval 4 expression))] [prefixe2D crochetFermant] [postfixe2D crochetFermant][baliseMathML mfenced] [prefixeMathML ']'] [postfixeMathML ']'] [lineaireHTML vrai] [baliseMsEquation d] [prefixeMsEquation ']'] [postfixeMsEquation ']'] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [procheDe (intervalFF intervalOO intervalFO)] [type_argument numerique] [type_resultat ensemble][exemple '{OCinterval 2 4}'] [noEx 203] [niv-exe 1]}");
	createOperator("{[nom intervalOF1DU] [sorte math] [arite 1] [priorite 19] [sansAccolade vrai] [prefixe1D ']'] [postfixe1D ']'] [positionnement2D encadrant2D] [operEquivSysteme intervalOF] [niv-exe 1]}");

	createOperator("{[nom intervalFO] [sorte math] [arite 1] [priorite 19] [bloc vrai] [operEquivUser intervalFO1DU] [groupe intervalle] [sansIndice vrai] [sansExposant vrai] [lu1D COinterval] [infixe1D COinterval] [lu2D ((('[' ixtxv) '{COinterval [\u00a6;?]}' COinterval 4 expression))] [prefixe2D crochetOuvrant] [postfixe2D crochetOuvrant][baliseMathML mfenced] [prefixeMathML '['] [postfixeMathML '['] [lineaireHTML vrai] [baliseMsEquation d] [prefixeMsEquation '['] [postfixeMsEquation '['] [droite Droite-Naire-Bloc] [gauche Gauche-Naire-Bloc] [procheDe (intervalFF intervalOF intervalOO)] [type_argument numerique] [type_resultat ensemble][exemple '{COinterval 2 [+{infinity}]}'] [noEx 204] [niv-exe 1]}");
	createOperator("{[nom intervalFO1DU] [sorte math] [arite 1] [priorite 19] [sansAccolade vrai] [prefixe1D '['] [postfixe1D '['] [positionnement2D encadrant2D] [operEquivSysteme intervalFO] [niv-exe 1]}");

	// union's command cup becomes the head \cup, ahead of its own heads, in its single form of
	// order 5.
	createOperator("{[nom union] [sorte math] [arite 102] [priorite 17] [operEquivUser union1DU] [lu2D (((command_union uxnxion) '{union}\u00a6' union 5))] [remontable vrai] [associatif vrai] [commutatif vrai] [infixe2D \u222a] [lu1D union] [infixe1D union] [commandeLatex cup] [texteLatex ∪] [infixeMathML ∪] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe inter] [type_argument ensemble] [type_resultat ensemble][exemple '{union A B}'] [noEx 220] [niv-exe 1]}"); 
	createOperator("{[nom union1DU] [sorte math] [arite 102] [priorite 17] [operEquivSysteme union] [sansAccolade vrai] [lu1D ∪] [infixe1D ∪] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom inter] [sorte math] [arite 102] [priorite 18] [operEquivUser inter1DU] [lu2D (((command_inter ixnxtxexr) '{intersect}\u00a6' inter 5)) ] [remontable vrai] [associatif vrai] [commutatif vrai] [infixe2D \u2229] [lu1D intersect] [infixe1D intersect] [commandeLatex cap] [texteLatex ∩] [infixeMathML ∩] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe union] [type_argument ensemble] [type_resultat ensemble][exemple '{intersect A B}'] [noEx 221] [niv-exe 1]}");
	createOperator("{[nom inter1DU] [sorte math] [arite 102] [priorite 18] [operEquivSysteme inter] [sansAccolade vrai] [lu1D ∩] [infixe1D ∩] [positionnement2D infixe2D] [niv-exe 1]}");
	// setminus's only lu2D form has order 0, placing it behind every form with a positive order in
	// sortedEntries.
	createOperator("{[nom setminus] [sorte math] [arite 2] [priorite 18] [operEquivUser inter1DU] [lu2D ((/ '{backslash}\u00a6' backslash 0))] [remontable vrai] [infixe2D \\\\] [lu1D backslash] [infixe1D backslash] [commandeLatex (setminus smallsetminus)] [texteLatex \\\\] [infixeMathML \\\\] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe union] [type_argument ensemble] [type_resultat ensemble][exemple '{backslash A B}'] [noEx 221] [niv-exe 1]}");
	// card's lu2D is the lone symbol card, so its derived form has the heads \card and card, with
	// insertion {card} plus the cursor mark.
	createOperator("{[nom card] [sorte math] [arite 1] [priorite 12] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D card] [prefixe2D card] [lu1D card] [prefixe1D card] [commandeLatex card] [lineaireHTML vrai] [prefixeMathML prefixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-Unaire] [gauche Gauche-Unaire] [type_argument ensemble] [type_resultat numerique] [niv-exe 1]}");

	createOperator("{[nom nonNat] [sorte math] [arite 1] [priorite 12] [operEquivUser nonNat1DU] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D ((command_not '{not}\u00a6' nonNat 5)) ] [affi2DsymLocal operator_not] [prefixe2D not] [lu1D not] [prefixe1D not] [lineaireHTML vrai] [commandeLatex not] [prefixeMathML prefixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-Unaire] [gauche Gauche-Unaire] [procheDe (nonLogique)] [type_argument booleen] [type_resultat booleen][exemple '{not p}'] [noEx 110]}");
	createOperator("{[nom nonNat1DU] [sorte math] [arite 1] [priorite 12] [affi2DsymLocal operator_not] [operEquivSysteme nonNat] [prendre2Dpour1Duser vrai] [sansAccolade vrai] [prefixe1D not] [prefixe2D not] [positionnement2D prefixe2D]}");

	createOperator("{[nom nonLogique] [sorte math] [arite 1] [priorite 12] [operEquivUser nonLogique1DU] [sansIndice vrai] [sansExposant vrai] [remontable vrai] [lu2D ((not '{logicNot}\u00a6' nonLogique 4) (nxoxt '{logicNot}\u00a6' nonLogique 3)) ] [prefixe2D \u00ac] [lu1D logicNot] [prefixe1D logicNot] [commandeLatex lnot] [texteLatex ¬] [prefixeMathML ¬] [lineaireHTML vrai] [droite Droite-Unaire] [gauche Gauche-Unaire] [procheDe (nonNat)] [type_argument booleen] [type_resultat booleen][exemple '{logicNot p}'] [noEx 130] [niv-exe 1]}");
	createOperator("{[nom nonLogique1DU] [sorte math] [arite 1] [priorite 12] [operEquivSysteme nonLogique] [sansAccolade vrai] [lu1D ¬] [prefixe1D ¬] [positionnement2D prefixe2D] [niv-exe 1]}");

	createOperator("{[nom etLogique] [sorte math] [arite 102] [priorite 11] [operEquivUser etLogique1DU] [lu2D (((command_and lxaxnyd) '{logicAnd}\u00a6' logicAnd 2)) ] [remontable vrai] [associatif vrai] [commutatif vrai] [infixe2D \u2227] [lu1D logicAnd] [infixe1D logicAnd] [commandeLatex (land wedge)] [texteLatex ∧] [infixeMathML ∧] [lineaireHTML vrai] [semantique etNat] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (ouLogique ouNat)] [type_argument booleen] [type_resultat booleen][exemple ('{logicAnd p q}' '{equivalent {logicNot (p{logicAnd}q)} {logicOr {logicNot p} {logicNot q}}}')] [noEx 131] [niv-exe 1]}");
	createOperator("{[nom etLogique1DU] [sorte math] [arite 102] [priorite 11] [operEquivSysteme etLogique] [sansAccolade vrai] [lu1D ∧] [infixe1D ∧] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom ouLogique] [sorte math] [arite 102] [priorite 10] [operEquivUser ouLogique1DU] [lu2D (((command_or lxoyrx) '{logicOr}\u00a6' logicOr 2)) ] [remontable vrai] [associatif vrai] [commutatif vrai] [infixe2D \u2228] [lu1D logicOr] [infixe1D logicOr] [commandeLatex (lor vee)] [texteLatex ∨] [infixeMathML ∨] [lineaireHTML vrai] [semantique ouNat] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (etLogique etNat)] [type_argument booleen] [type_resultat booleen][exemple '{logicOr p q}'] [noEx 132] [niv-exe 1]}");
	createOperator("{[nom ouLogique1DU] [sorte math] [arite 102] [priorite 10] [operEquivSysteme ouLogique] [sansAccolade vrai] [lu1D ∨] [infixe1D ∨] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom quand] [sorte math] [arite 2] [priorite 7] [operEquivUser quand1DU] [sansIndice vrai] [sansExposant vrai] [lu2D ((command_when '{when}\u00a6' when 5)(wxhxexn '{when}\u00a6' when 5)) ] [affi2DsymLocal operator_when] [infixe2D when] [lu1D when] [infixe1D when] [lineaireHTML vrai] [groupe avec] [infixeMathML infixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (avec)] [type_argument booleen] [type_resultat booleen][exemple ('{when y=x x>=1}')] [noEx 213] [niv-exe 1]}");
	createOperator("{[nom quand1DU] [sorte math] [arite 2] [priorite 7] [operEquivSysteme quand] [affi2DsymLocal operator_when] [sansAccolade vrai] [infixe1D when] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom avec] [sorte math] [arite 2] [priorite 7] [operEquivUser avec1DU] [sansIndice vrai] [sansExposant vrai] [lu2D ((command_with '{with}\u00a6' with 5)(wxixtxh '{with}\u00a6' with 5)) ] [affi2DsymLocal operator_with] [infixe2D with] [lu1D with] [infixe1D with] [lineaireHTML vrai] [groupe avec] [infixeMathML infixe2D] [espaceMathMLavant vrai] [espaceMathMLapres vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (quand)] [type_argument booleen] [type_resultat booleen][exemple ('{with {frac x  x-1} x<>1')] [noEx 213] [niv-exe 1]}");
	createOperator("{[nom avec1DU] [sorte math] [arite 2] [priorite 7] [operEquivSysteme avec] [affi2DsymLocal operator_with] [sansAccolade vrai] [infixe1D with] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom appartient] [sorte math] [arite 2] [priorite 14] [operEquivUser appartient1DU] [sansIndice vrai] [sansExposant vrai] [lu2D ((command_mem '{member}\u00a6' member 5)(mxexm '{member}\u00a6' member 5)) ] [infixe2D \u2208] [lu1D member] [infixe1D member] [commandeLatex in] [texteLatex ∈] [infixeMathML ∈] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (appartientPas inclus)] [groupe inclus] [type_argument booleen] [type_resultat booleen][exemple ('{member x {rational}}' '{member x {union A B}}')] [noEx 213] [niv-exe 1]}");
	createOperator("{[nom appartient1DU] [sorte math] [arite 2] [priorite 14] [operEquivSysteme appartient] [sansAccolade vrai] [lu1D ∈] [infixe1D ∈] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom appartientPas] [sorte math] [arite 2] [priorite 14] [operEquivUser appartientPas1DU] [sansIndice vrai] [sansExposant vrai] [lu2D (((command_mem nmxxemx) '{notMember}\u00a6' notMember 3))] [infixe2D \u2209] [lu1D notMember] [infixe1D notMember] [commandeLatex notin] [texteLatex ∉] [infixeMathML ∉] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (appartient nonInclus)] [groupe inclus] [type_argument booleen] [type_resultat booleen][exemple ('{notMember x {integer}}' '{notMember x {intersect A B}}')] [noEx 214] [niv-exe 1]}");
	createOperator("{[nom appartientPas1DU] [sorte math] [arite 2] [priorite 14] [operEquivSysteme appartientPas] [sansAccolade vrai] [lu1D ∉] [infixe1D ∉] [positionnement2D infixe2D] [niv-exe 1]}");

	createOperator("{[nom inclus] [sorte math] [arite 2] [priorite 14] [operEquivUser inclus1DU] [sansIndice vrai] [sansExposant vrai] [lu2D ((command_inc '{include}\u00a6' include 5)(ixnxc '{include}\u00a6' include 5)) ] [infixe2D \u2282] [lu1D include] [infixe1D include] [commandeLatex subset] [texteLatex ⊂] [infixeMathML ⊂] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (appartient nonInclus)] [groupe inclus] [type_argument booleen] [type_resultat booleen][exemple '{include {integer} {rational}}'] [noEx 215] [niv-exe 1]}");
	createOperator("{[nom inclus1DU] [sorte math] [arite 2] [priorite 14] [operEquivSysteme inclus] [sansAccolade vrai] [lu1D ⊂] [infixe1D ⊂] [positionnement2D infixe2D] [niv-exe 1]}");
	createOperator("{[nom nonInclus] [sorte math] [arite 2] [priorite 14] [operEquivUser nonInclus1DU] [sansIndice vrai] [sansExposant vrai] [lu2D ((command_inc '{notInclude}\u00a6' notInclude 3)(ixnxc '{notInclude}\u00a6' notInclude 3)(notixnxc '{notInclude}\u00a6' notInclude 5)) ] [infixe2D \u2284] [lu1D notInclude] [infixe1D notInclude] [infixeMathML \u2284] [lineaireHTML vrai] [droite Droite-Infixe] [gauche Gauche-Infixe] [procheDe (inclus appartientPas)] [groupe inclus] [type_argument booleen] [type_resultat booleen][exemple '{notInclude {real} {rational}}'] [noEx 216] [niv-exe 1]}");
	createOperator("{[nom nonInclus1DU] [sorte math] [arite 2] [priorite 14] [operEquivSysteme nonInclus] [sansAccolade vrai] [lu1D ⊄] [infixe1D ⊄] [positionnement2D infixe2D] [niv-exe 1]}");


	createOperator("{[nom mathcal] [sorte math] [arite 1] [priorite 26] [positionnement1D prefixe1D] [positionnement2D prefixe2D] [commandeLatex mathcal] [prefixSpecialLatex vrai] [niv-exe 1]}");

	// entete's single form carries a long template as its insertion text, with order 1.
	// createOperator stores it like any other insertion.
	createOperator("{[nom entete] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D ( (enxtxetxe '{header {matLi {tablefixeSSstop {matLi {cacher noteMaxi:120} {cacher nbDecimales:150}} {matLi ? ?} {matLi 20\u00a6 1}   }} {matLi {cacher {tablefixeSSstop {matLi {cacher nom:120} {cacher classe:120}} {matLi ? ?} {matLi {mText \" \"} {mText \" \"}}    }}} {matLi {cacher {tablefixeSSstop {matLi {cacher nom:120} {cacher classe:120} {cacher correcteur:120} {cacher points:120} {cacher note:120}} {matLi ? ? ? ? ?} {matLi {mText \" \"} {mText \" \"} {mText \"epsilon\"} {mText \" \"} {mText \" \"}} }}} }' entete 1) ) ] [pseudoMath vrai] [groupe table] [reponse info] [entete vrai] [lu1D header] [prefixe1D header] [positionnement2D rien] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [droite Droite-Colonne] [gauche Gauche-Colonne] [sansEntree vrai] [orientation vertical] [profondeurSaisie 4] [type_argument quelconque] [type_resultat special] [reserve_auteur vrai] [posAvecTextes ((0 0) (1 0) (2 0))][noArgAnnotation 3] }");
	createOperator("{[nom brouillon] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D ( (broxuxillxon '{draft {matLi ?}}' brouillon 1) ) ] [pseudoMath vrai] [groupe table] [reponse info] [lu1D draft] [prefixe1D draft] [positionnement2D rien] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [droite Droite-Colonne] [gauche Gauche-Colonne] [sansEntree vrai] [orientation vertical] [profondeurSaisie 4] [type_argument quelconque] [type_resultat special] [reserve_auteur vrai] [noArgAnnotation 1] }");
	createOperator("{[nom reponse] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D ( (rexpoxnxse '{answer {matLi {table00SSstop {matLi ?}}} {matLi {table1SSstop {matLi {cacher attendu:150} {cacher score:120} {cacher nivComparaison:150} {cacher ignoreCasse:120} {cacher substituables:180}} {matLi ? ? ? ? ?} {matLi \u00a6 2 7 1 ?} }} {matLi {cacher {tablefixeSSstop {matLi {cacher fourni:200} {cacher attendu:200} {cacher statut:120} {cacher correcteur:120} {cacher score:120} {cacher commentaire:150}} {matLi ? ? ? ? ? ?} {matLi ? ? ? {mText \"epsilon\"} ? {mText \" \"}} }}} }' reponse 1) ) ] [pseudoMath vrai] [groupe table] [reponse reponse] [lu1D answer] [prefixe1D answer] [positionnement2D rien] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [droite Droite-Colonne] [gauche Gauche-Colonne] [sansEntree vrai] [orientation vertical] [profondeurSaisie 4] [type_argument quelconque] [type_resultat special] [reserve_auteur vrai] [posAvecTextes ((1 0) (2 0))] [lignesDyn ((0 0) (1 0) (2 0) (3 0))][etatsLignesDyn-defaut ((rien 1 0 0 0 0))][premEtatDyn-defaut 0][etatsLignesDyn-write ((plus 1 0 0 0 0) (moins 1 1 1 1 0))][premEtatDyn-write 1][etatsLignesDyn-question ((plus 1 0 0 0 0) (moins 0 0 1 1 0))][premEtatDyn-question 0][etatsLignesDyn-result ((plus 1 0 0 0 1) (moins 0 0 1 1 1))][premEtatDyn-result 1][noArgAnnotation 4] [cheminScoreTuteur (0 0 0 6 0 0 0 0)] }");
	createOperator("{[nom choix] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D ( (chxoxix '{choice {matLi {tablefixeSSstop {matLi ?}}} {matLi {tablefixeSSstop {matLi {cacher scoreMax:120} {cacher scoreMin:120} {cacher coefIncorrect:380}} {matLi ? ? ?} {matLi 4 0 2} }} {matLi {cacher {tablefixeSSstop {matLi {cacher score:120}} {matLi ?} {matLi ?} }}} }' qcm 1) ) ] [pseudoMath vrai] [groupe table] [reponse reponse] [lu1D choice] [prefixe1D choice] [positionnement2D rien] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [droite Droite-Colonne] [gauche Gauche-Colonne] [sansEntree vrai] [orientation vertical] [profondeurSaisie 4] [type_argument quelconque] [type_resultat special] [reserve_auteur vrai] [posAvecTextes ((1 0) (2 0))] [lignesDyn ((choixRadio))][etatsLignesDyn-defaut ((rien 0 0 0))][premEtatDyn-defaut 0][etatsLignesDyn-write ((plus 0 0 0) (moins 1 1 0))][premEtatDyn-write 1][etatsLignesDyn-question ((plus 0 0 0) (moins 1 0 1))][premEtatDyn-question 0][etatsLignesDyn-result ((plus 0 0 0) (moins 1 0 1))][premEtatDyn-result 1][noArgAnnotation 3] }");
	createOperator("{[nom table00SS] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [groupe table] [lu1D table00SS] [prefixe1D table00SS] [positionnement2D rien] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [sansBord vrai] [sansSelectionOperateur vrai] [sansDecalage vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table00SSstop] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [groupe table] [lu1D table00SSstop] [prefixe1D table00SSstop] [positionnement2D rien] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [sansBord vrai] [sansSelectionOperateur vrai] [sansDecalage vrai] [sansExit vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table1SSstop] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D #] [groupe table] [lu1D table1SSstop] [prefixe1D table1SSstop] [positionnement2D rien] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [nbBarresVert 1000] [nbBarresHz 1000] [lignesFixes 1]  [colonnesFixes 1000] [sansSelectionOperateur vrai] [sansDecalage vrai] [sansExit vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom tablefixeSSstop] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D #] [groupe table] [lu1D tablefixeSSstop] [prefixe1D tablefixeSSstop] [positionnement2D rien] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [nbBarresVert 1000] [nbBarresHz 1000] [lignesFixes 1000]  [colonnesFixes 1000] [sansSelectionOperateur vrai] [sansDecalage vrai] [sansExit vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom table00fixeSSstop] [sorte math] [arite 101] [priorite 3] [bloc vrai] [operEquivUser tableZZ1DU] [lu2D #] [groupe table] [lu1D table00fixeSSstop] [prefixe1D table00fixeSSstop] [positionnement2D rien] [droite Droite-Colonne] [gauche Gauche-Colonne] [orientation vertical] [profondeurSaisie 2] [gereEntree vrai] [nbBarresVert 0] [nbBarresHz 0] [lignesFixes 1000]  [colonnesFixes 1000] [sansBord vrai] [sansSelectionOperateur vrai] [sansDecalage vrai] [sansExit vrai] [blanc vrai] [type_argument quelconque] [type_resultat special]}");
	// tableZZ1DU keeps its explicit encadrant2D placement and derives prefixe1D from its prefixe1D
	// field.
	createOperator("{[nom tableZZ1DU] [sorte math] [arite 101] [priorite 3] [prefixe1D ' '] [infixe1D ' '] [postfixe1D ' '] [positionnement2D encadrant2D] [groupe table] [sansAccolade vrai] [operEquivSysteme table00SS]}");
	createOperator("{[nom cacher] [sorte math] [arite 1] [priorite 3] [bloc vrai] [lu1D hide] [prefixe1D hide] [positionnement2D rien] [type_argument quelconque] [type_resultat special]}");
	createOperator("{[nom boutonPlus] [sorte math] [arite 0] [priorite 30] [groupe bouton] [sansIndice vrai] [sansExposant vrai] [positionnement1D prefixe1D] [positionnement2D prefixe2D]}");
	createOperator("{[nom boutonMoins] [sorte math] [arite 0] [priorite 30] [groupe bouton] [sansIndice vrai] [sansExposant vrai] [positionnement1D prefixe1D] [positionnement2D prefixe2D]}");
	createOperator("{[nom caseACocher] [sorte math] [arite 0] [priorite 30] [operEquivUser caseACocher1DU] [groupe caseACocher] [sansIndice vrai] [sansExposant vrai] [lu1D cellBtn] [prefixe1D cellBtn] [positionnement2D prefixe2D] [prefixeMathML \u2610]}");
	createOperator("{[nom caseACocher1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D \u2610] [prefixe1D \u2610] [positionnement2D prefixe2D] [operEquivSysteme caseACocher]}");
	createOperator("{[nom caseCochee] [sorte math] [arite 0] [priorite 30] [operEquivUser caseCochee1DU] [groupe caseACocher] [sansIndice vrai] [sansExposant vrai] [lu1D cellBtnChecked] [prefixe1D cellBtnChecked] [positionnement2D prefixe2D] [prefixeMathML \u2612]}");
	createOperator("{[nom caseCochee1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D \u2612] [prefixe1D \u2612] [positionnement2D prefixe2D] [operEquivSysteme caseCochee]}");
	createOperator("{[nom boutonRadio] [sorte math] [arite 0] [priorite 30] [operEquivUser boutonRadio1DU] [groupe boutonRadio] [sansIndice vrai] [sansExposant vrai] [lu1D radioBtn] [prefixe1D radioBtn] [positionnement2D prefixe2D] [prefixeMathML \u25cb] [espaceMathMLavant vrai]}");
	createOperator("{[nom boutonRadio1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D \u25cb] [prefixe1D \u25cb] [positionnement2D prefixe2D] [operEquivSysteme boutonRadio]}");
	createOperator("{[nom boutonRadioCoche] [sorte math] [arite 0] [priorite 30] [operEquivUser boutonRadioCoche1DU] [groupe boutonRadio] [sansIndice vrai] [sansExposant vrai] [lu1D radioBtnChecked] [prefixe1D radioBtnChecked] [positionnement2D prefixe2D] [prefixeMathML \u25ce] [espaceMathMLavant vrai]}");
	createOperator("{[nom boutonRadioCoche1DU] [sorte math] [arite 0] [priorite 30] [sansAccolade vrai] [lu1D \u25ce] [prefixe1D \u25ce] [positionnement2D prefixe2D] [operEquivSysteme boutonRadioCoche]}");
	// deuxBoutonsRadio's lu2D is a list holding one form with the head radio at order 5.
	createOperator("{[nom deuxBoutonsRadio] [sorte math] [arite 101] [priorite 30] [operEquivUser deuxBoutonsRadio1DU] [lu2D ( (radio '{twoRadioBtn {radioBtn} {true} {radioBtnChecked} {false}}' radio 5) ) ] [sansIndice vrai] [sansExposant vrai] [sansSelectionOperateur vrai] [lu1D twoRadioBtn] [prefixe1D twoRadioBtn] [positionnement2D prefixe2D][mathMLenImage vrai]}");
	// deuxBoutonsRadio1DU's lu1D is #, which addEntries skips, so fallbackEntries gets nothing
	// from it.
	createOperator("{[nom deuxBoutonsRadio1DU] [sorte math] [arite 101] [priorite 30] [sansAccolade vrai] [lu1D #] [infixe1D ' '] [positionnement2D infixe2D] [operEquivSysteme deuxBoutonsRadio]}");
	createOperator("{[nom rouge] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D red] [prefixe1D red] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai][commandeLatex rougeSpecial]}");
	createOperator("{[nom orange] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D orange] [prefixe1D orange] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai]}");
	createOperator("{[nom bleu] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D blue] [prefixe1D blue] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai]}");
	createOperator("{[nom vert] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D green] [prefixe1D green] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai]}");
	createOperator("{[nom noir] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D black] [prefixe1D black] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai]}");
	createOperator("{[nom operateurRouge] [sorte math] [arite 1] [priorite 26] [groupe couleur] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [lu1D red] [prefixe1D red] [positionnement2D prefixe2D][droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post] [lineaireHTML vrai]}");
	// boutonUnaire's lu2D is a list holding one form, so it is not wrapped, and its head btn goes
	// in at order 5.
	createOperator("{[nom boutonUnaire] [sorte math] [arite 1] [priorite 3] [groupe boutonTexte] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [pseudoMath vrai] [expMathEtInfo vrai] [droite Droite-Racine] [gauche Gauche-Racine][lu2D ((btn '{unaryButton}\u00a6' boutonUnaire 5))][lu1D unaryButton] [prefixe1D unaryButton] [positionnement2D prefixe2D]}");
	createOperator("{[nom boutonLien] [sorte math] [arite 1] [priorite 3] [groupe boutonTexte] [sansIndice vrai] [sansExposant vrai] [bloc vrai] [pseudoMath vrai] [expMathEtInfo vrai] [droite Droite-Bouton] [gauche Gauche-Bouton][lu1D link] [prefixe1D link] [positionnement2D rien]}");
	createOperator("{[nom bad] [sorte math] [arite 0] [priorite 30] [groupe ok] [sansIndice vrai] [sansExposant vrai] [lu1D bad] [prefixe1D bad] [positionnement2D prefixe2D] [mathMLenImage vrai] [espaceMathMLavant vrai] [espaceMathMLapres vrai]}");
	createOperator("{[nom ok] [sorte math] [arite 0] [priorite 30] [groupe ok] [sansIndice vrai] [sansExposant vrai] [lu1D ok] [prefixe1D ok] [positionnement2D prefixe2D] [mathMLenImage vrai] [espaceMathMLavant vrai] [espaceMathMLapres vrai]}");
	// varUnification's prefixe2D # counts as present, so its derived 2D placement is prefixe2D.
	createOperator("{[nom varUnification] [sorte math] [arite 1] [priorite 29] [lu2D ( ((var vxaxr) '{matchVar \u00a6}' matchVar 5) ) ] [prefixe2D #] [lu1D matchVar] [prefixe1D matchVar] [bloc vrai] [prefixeMsEquation '<m:borderBox><m:e>'] [postfixeMsEquation '</m:e></m:borderBox>'] [sansIndice vrai] [sansExposant vrai] [droite Droite-Unaire-Pre-Post] [gauche Gauche-Unaire-Pre-Post][type_argument reel] [type_resultat numerique] [niv-exe 1]}");

	// modeles de lignes, enregistres sous un nom
	createTemplate("ligneVF",
			"{matLi {table00SS {matLi {twoRadioBtn {radioBtn} {true} {radioBtn} {false}}} {matLi {cacher ?}} } {tablefixeSSstop {matLi <Eps8Sec-1> <Eps8Par-1> \"@1\u00a6\" </Eps8Par-1> </Eps8Sec-1>} {matLi <Eps8Sec-1> <Eps8Par-1 style=\"quote:1;\"> \"@2\" </Eps8Par-1> </Eps8Sec-1>} } } ");
	// Each template is stored by addRecord as a literal under tagContenu of its name. The @1 and
	// @2 markers stay as written.
	createTemplate("ligneAnnotation",
			"{matLi {tablefixeSSstop {matLi <Eps8Sec-1> <Eps8Par-1 style=\"quote:4;\"> \"@1\" </Eps8Par-1> </Eps8Sec-1>} } } ");
	createTemplate("ligneExplication",
			"{matLi {tablefixeSSstop {matLi <Eps8Sec-1> <Eps8Par-1 style=\"quote:1;\"> \"@1\" </Eps8Par-1> </Eps8Sec-1>} } } ");
	createTemplate("ligneSaisie",
			"{matLi {table00fixeSSstop {matLi <Eps8Sec-1> <Eps8Par-1> \"@1\" </Eps8Par-1> </Eps8Sec-1>} } } ");
    }

  /**
   * Maps a 2D head to the first element of the first sortedEntries entry whose index-four text
   * equals key, scanning from the highest order down. With no match, key comes back unchanged.
   * Before convertValues the first element is the head itself; afterwards it is its translation.
   */
  private static String lookupValue(String key)
  {
    MathElement trie = sortedEntries;
    while(trie != null) {
      MathElement entry = ConsList.car(trie);
      // The comparison uses exact text equality, so a head shared by several operators resolves to
      // the highest-ordered of them.
      if (MathElement.toTextOrEmpty(ConsList.nthElement(entry, 4), '0', false).equals(key))
        return MathElement.toTextOrEmpty(ConsList.car(entry), '0', false);

      trie = ConsList.cdr(trie);
    }
    return key;
  }

  /**
   * Replaces the first element of every sortedEntries entry with the translated text of its
   * index-four head. Index four is never changed, so a second run translates the original heads
   * again rather than translating translations.
   */
  public static void convertValues()
  {
    MathElement t = sortedEntries;
    while(t != null) {
      MathElement item = ConsList.car(t);
      // Messages.translate receives the head's text, and the result is stored as a literal symbol.
      ConsList.setCar(item, Symbol.ofLiteral(Messages.translate(MathElement.toText(ConsList.nthElement(item, 4), '0', false))));
      t = ConsList.cdr(t);
    } 
  }

  /**
   * For each registered name with an affi2DsymLocal key, translates that key and writes the result
   * over whichever of prefixe2D, infixe2D and postfixe2D the operator declares. vrai declares
   * prefixe2D true and affi2DsymLocal operator_true, so its prefixe2D becomes the translation of
   * operator_true.
   */
  public static void applyFormats()
  {
    MathElement cur = localEntries;

    while (cur != null) {
      MathElement item = ConsList.car(cur);
      MathElement type = MathElement.combineNodes(item, TagKeys.tagAffi2DsymLocal);
      String s = MathElement.toText(type, '0', false);
      if (type != null) {
        MathElement c = Symbol.ofLiteral(Messages.translate(s));
        // The key decimalSeparator also updates the static field, so later readers see the
        // translated separator.
        if (s.equals("decimalSeparator")) {
          decimalSeparator = c;
        }
        // Only fields already present are replaced. etNat1DU has only infixe2D and the key, so it
        // gets a new infix and no prefix or postfix is added.
        if (MathElement.combineNodes(item, TagKeys.tagPrefixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagPrefixe2D);
        }
        if (MathElement.combineNodes(item, TagKeys.tagInfixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagInfixe2D);
        }
        if (MathElement.combineNodes(item, TagKeys.tagPostfixe2D) != null) {
          MathElement.insertNode(item, c, TagKeys.tagPostfixe2D);
        }
      }
      cur = ConsList.cdr(cur);
    }
  }

  /**
   * Opening tag of the document operator, built by openTag. With tagDocument naming that operator,
   * it reads <Eps8Doc-1>.
   */
  public static String openPrimaryTag() {
    return openTag(TagKeys.tagDocument);
  }

  public static String openSecondaryTag() {
    return openTag(TagKeys.tagSection);
  }

  public static String openTertiaryTag() {
    return openTag(TagKeys.tagParagraphe);
  }

  public static String openTabularTag() {
    // tabular is found by name through Symbol.of rather than through a TagKeys constant. Its
    // registered tag gives <Eps8Tab-1>.
    return openTag(Symbol.of("tabular"));
  }

  /**
   * Wraps the baliseEPS8 text of tag in angle brackets with no spaces, unlike buildTaggedOutput,
   * which adds a trailing space.
   */
  private static String openTag(MathElement tag) {
    String v;
    v = MathElement.toText(MathElement.combineNodes(tag, TagKeys.tagBaliseEPS8), '0', false);
    return "<" + v + ">"; 
  }

  public static String closePrimaryTag() {
    return closeTag(TagKeys.tagDocument);
  }

  public static String closeSecondaryTag() {
    return closeTag(TagKeys.tagSection);
  }

  public static String closeTertiaryTag() {
    return closeTag(TagKeys.tagParagraphe);
  }

  public static String closeTabularTag() {
    return closeTag(Symbol.of("tabular"));
  }

  /**
   * Same as openTag with a slash after the opening bracket, e.g. </Eps8Par-1> for the paragraph
   * operator.
   */
  private static String closeTag(MathElement tag) {
    String v;
    v = MathElement.toText(MathElement.combineNodes(tag, TagKeys.tagBaliseEPS8), '0', false);
    return "</" + v + ">";
  }

  /**
   * Finds the operator registered under an EPS8 tag text. findPendingEntry("Eps8Forum-1") returns
   * forum, and because defaultEntries is built by prepending, a tag used twice resolves to the
   * later operator.
   */
  public static MathElement findPendingEntry(String key)
  {
    return findEntryIn(defaultEntries, key);
  }

  /**
   * Finds the operator for a LaTeX read form; findEntry("!") returns factoriel, which declares
   * luLatex !.
   */
  public static MathElement findEntry(String key)
  {
    return findEntryIn(entries, key);
  }

  /**
   * Linear search by the exact text of each pair's key. Returns the pair's second element, or null
   * when nothing matches. key must not be null, since key.equals is called on it.
   */
  public static MathElement findEntryIn(MathElement t, String key)
  {
    MathElement trie = t;
    while(trie != null) {

      MathElement entry = ConsList.car(trie);
      // The first match wins, so list order decides between duplicate keys. In the length-ordered
      // lists, the most recently inserted of equal-length keys comes first.
      if (key.equals(MathElement.toText(ConsList.car(entry), '0', false)))
        return ConsList.second(entry);

      trie = ConsList.cdr(trie);
    }

    return null;
  }

  /**
   * Decides whether the cell named by logicId, or by containerId when logicId is tagRien, may be
   * used at the current access level. Public mode, an element that is not a NumberFormula, and a
   * logicId equal to its resolved id all allow it. Otherwise checkNesting must find no node above
   * AppState.accessLevel.
   */
  public static boolean isAllowed(MathElement room, MathElement containerId, MathElement logicId)
  {
    if (AppState.publicMode)
      return true;

    MathElement elt = CellLookup.findElement(room, logicId != TagKeys.tagRien ? logicId : containerId);
    // Anything that is not a NumberFormula is allowed, including a null result from findElement,
    // since instanceof is false for null.
    if (!(elt instanceof NumberFormula))
      return true;

    // The identity test is skipped for tagRien. A logicId equal to its resolved id is allowed
    // without walking the formula.
    if ((logicId != TagKeys.tagRien) && (MathElement.areEqual(logicId, CellLookup.resolveId(room, logicId)))) {
      return true;
    }

    // checkNesting results of 1 and 10000 both deny access; only 0 allows it.
    return checkNesting(elt, AppState.accessLevel, false) == 0;
  }

  // Returns 0 if no node exceeds maxLevel, 1 if one does, 10000 if one does below a nesting marker.
  public static int checkNesting(MathElement a, int maxLevel, boolean seen)
  {
    int count = 0;
    boolean flag1 = false;
    boolean flag2 = false;

    // A Sizer node counts as within the level, and its children are not visited.
    if ((a instanceof Sizer)) {
      return 0;
    }

    MathElement type = a.getType();
    // The value compareNodesAt returns for the node's type, tagNivExe and 0 is compared with
    // maxLevel. With maxLevel 0, a value of 1 gives 1, or 10000 when seen is already true. A node
    // over the level is not descended into.
    if (MathElement.compareNodesAt(type, TagKeys.tagNivExe, 0) > maxLevel) {
      if (seen)
        return 10000;

      return 1;
    }

    // seen is changed only for the children. The marker node's own level test above has already
    // run with the incoming value, so a marker that is itself over the level returns 1.
    if (type == TagKeys.tagNestingMarker) {
      seen = true;
    }

    MathElement t = a.getFirst();
    int i = 0;
    // Every child is checked even after one goes over the level, because a later child may still
    // return 10000, which takes precedence.
    while(t != null) {
      int src1Op = checkNesting(ConsList.car(t), maxLevel, seen);
      if (src1Op == 1)
        flag1 = true;
      else if (src1Op > 1) {
        flag2 = true;
      }
      t = ConsList.cdr(t);
      i++;
    }

    // With one child returning 1 and another returning 10000, the result is 10000. count stays 0,
    // so a node with no offending child returns 0.
    if (flag2)
      return 10000;

    if (flag1) {
      return 1;
    }

    return count;
  }
}
