package app.format;

import app2.Messages;

public final class NumberFormats extends MathElement {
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

    private static String fieldText(MathElement node, MathElement key) {
        // Gives an empty string for a missing field, so fieldsText concatenates only the fields
        // present.
        return MathElement.toTextOrEmpty(MathElement.combineNodes(node, key), '0', false);
    }

    public static String fieldsText(MathElement node) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fieldText(node, TagKeys.tagPrefixe2D));
        buffer.append(fieldText(node, TagKeys.tagInfixe2D));
        buffer.append(fieldText(node, TagKeys.tagPostfixe2D));
        return buffer.toString();
    }

    private static MathElement addEntries(MathElement list, MathElement items, MathElement owner) {
        if (items instanceof ConsList) {
            for (; items != null; items = ConsList.cdr(items)) {
                list = insertSorted(list, ConsList.car(items), owner);
            }
            return list;
        }
        // A lone item whose text is "#" is not registered; inside a list, "#" items are inserted
        // like any other.
        if (items != null && !MathElement.toTextOrEmpty(items, '0', false).equals("#")) {
            list = insertSorted(list, items, owner);
        }
        return list;
    }

    // Inserts the pair (key, value) so that the list stays ordered by decreasing key length.
    private static MathElement insertSorted(MathElement list, MathElement key, MathElement value) {
        ConsList pair = new ConsList(key, value);
        if (list == null) {
            return new ConsList(pair);
        }
        int length = MathElement.toTextOrEmpty(key, '0', false).length();
        // Uses >= so a key as long as the head goes in front of it: among keys of equal length the
        // one inserted last comes first. For example, with "<=" in the list, "<" goes after it,
        // but "!=" goes before it.
        if (length >= MathElement.toTextOrEmpty(ConsList.firstOfFirst(list), '0', false).length()) {
            return ConsList.cons(pair, list);
        }
        MathElement previous = list;
        MathElement current = ConsList.cdr(list);
        int found = 0;
        while (current != null && found == 0) {
            if (length >= MathElement.toTextOrEmpty(ConsList.firstOfFirst(current), '0', false).length()) {
                found = 1;
            } else {
                previous = current;
                current = ConsList.cdr(current);
            }
        }
        // Splices the pair into the list in place, at the end when no shorter key was found; the
        // head is unchanged, so the original list is returned.
        ConsList.setCdr(previous, ConsList.cons(pair, current));
        return list;
    }

    private static void registerEntries(MathElement node) {
        MathElement examples = MathElement.combineNodes(node, TagKeys.tagExemple);
        if (examples == null) {
            return;
        }
        // A single example is wrapped so that the loop handles one example and many alike.
        if (!(examples instanceof ConsList)) {
            examples = new ConsList(examples);
        }
        MathElement noExample = MathElement.combineNodes(node, TagKeys.tagNoEx);
        while (examples != null) {
            entries2 = ConsList.appendNewItem(entries2,
                    new ConsList(ConsList.car(examples), node, noExample));
            examples = ConsList.cdr(examples);
        }
    }

    private static String getLatexRef(MathElement node) {
        MathElement reference = MathElement.combineNodes(node, TagKeys.tagCommandeLatex);
        if (reference == null) {
            // Without its own LaTeX command, the node takes the command of an operator whose
            // tagPseudoDe field points to it, the first one found in commandNodes.
            for (MathElement command = commandNodes; command != null && reference == null;
                    command = ConsList.cdr(command)) {
                MathElement entry = ConsList.second(ConsList.car(command));
                if (MathElement.combineNodes(entry, TagKeys.tagPseudoDe) == node) {
                    reference = MathElement.combineNodes(entry, TagKeys.tagCommandeLatex);
                }
            }
        }
        if (reference == null) {
            return " ";
        }
        // Only the first command of a list is used. The result starts with two backslash
        // characters; " " is returned when no command is found.
        if (reference instanceof ConsList) {
            reference = ConsList.car(reference);
        }
        return new StringBuilder("\\\\").append(MathElement.toText(reference, '0', false)).toString();
    }

    private static String getEscapedNames(MathElement node) {
        MathElement names = MathElement.combineNodes(node, TagKeys.tagLu2D);
        StringBuffer buffer = new StringBuffer();
        if (names == null) {
            return "";
        }
        if (!(names instanceof ConsList)) {
            names = new ConsList(names);
        }
        // Normalises the read forms to a list of groups: a single value or a flat list becomes one
        // group.
        if (!(ConsList.car(names) instanceof ConsList)) {
            names = new ConsList(names);
        }
        while (names != null) {
            MathElement group = ConsList.car(names);
            if (group instanceof ConsList) {
                MathElement item = ConsList.car(group);
                if (item != null && !(item instanceof ConsList)) {
                    item = new ConsList(item);
                }
                while (item != null) {
                    String s = MathElement.toText(ConsList.car(item), '0', false);
                    // A "#" entry is looked up as a single space.
                    if (s.equals("#")) {
                        s = " ";
                    }
                    String escaped = lookupValue(s);
                    // Skips a value already contained anywhere in the buffer, including as part of
                    // a longer value, and any value with two or more 'x' characters.
                    if (buffer.indexOf(escaped) < 0 && StringUtil.countChar('x', escaped) < 2) {
                        buffer.append(escaped);
                        buffer.append("  ");
                    }
                    item = ConsList.cdr(item);
                }
            } else {
                System.out.println(new StringBuilder("lesCommandesSTR, n'est pas une liste : ").append(group).toString());
            }
            names = ConsList.cdr(names);
        }
        // Walks the buffer backwards so that each inserted backslash shifts only characters
        // already checked; a forward walk would revisit the escape character it had just guarded.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Symbol.ESCAPE_CHARS.indexOf(buffer.charAt(i)) >= 0) {
                buffer.insert(i, '\\');
            }
        }
        return buffer.toString();
    }

    private static MathElement selectOperators(String kind) {
        boolean prio = kind.equals("prio");
        boolean others = kind.equals("autres");
        MathElement current = entries2;
        MathElement kept = null;
        MathElement previousName = null;
        while (current != null) {
            MathElement entry = ConsList.car(current);
            MathElement name = ConsList.second(entry);
            // entries2 holds one triple per example, and the examples of an operator are appended
            // one after another. So every kind except "autres" keeps the first example of each
            // operator, and "autres" keeps the others. Names are compared by reference.
            if ((!others && name != previousName) || (others && name == previousName)) {
                MathElement order;
                if (prio) {
                    order = MathElement.combineNodes(name, TagKeys.tagPriorite);
                } else {
                    order = MathElement.combineNodes(name, TagKeys.tagNoEx);
                }
                // Overwrites the third slot of the shared entries2 triple with the priority or the
                // no-example value, so the change stays in entries2 after the call.
                ConsList.setAt(entry, 2, order);
                kept = ConsList.cons(entry, kept);
            }
            previousName = name;
            current = ConsList.cdr(current);
        }
        // kept was built by prepending and is reversed, so it is sorted here; "prio" then reverses
        // the sorted list.
        MathElement result = ConsList.sortIfNeeded(TagKeys.tagInfEntierDansListe, IntTerm.spare3, kept);
        if (prio) {
            result = ConsList.reverseInPlace(result);
        }
        return result;
    }

    public static StringBuffer buildTaggedOutput(String kind, String first, String second, String third) {
        boolean prio = kind.equals("prio");
        int grouped = (kind.equals("com") || prio) ? 1 : 0;
        String openOuter;
        String closeOuter;
        String openItem;
        String closeItem;
        new StringBuilder(String.valueOf(first)).append("=").toString();
        new StringBuilder(String.valueOf(second)).append("=").toString();
        new StringBuilder(String.valueOf(third)).append("=").toString();
        MathElement nodes = selectOperators(kind);
        StringBuffer buffer = new StringBuffer();
        String outerTag = MathElement.toTextOrEmpty(MathElement.combineNodes(TagKeys.tagParagraphe, TagKeys.tagBaliseEPS8), '0', false);
        // "com" and "prio" wrap the list in a section and each example in a paragraph; other kinds
        // use one paragraph and separate the examples with spaces.
        if (prio || grouped != 0) {
            String sectionTag = MathElement.toTextOrEmpty(MathElement.combineNodes(TagKeys.tagSection, TagKeys.tagBaliseEPS8), '0', false);
            openOuter = new StringBuilder("<").append(sectionTag).append("> ").toString();
            closeOuter = new StringBuilder("</").append(sectionTag).append("> ").toString();
            openItem = new StringBuilder("<").append(outerTag).append("> ").toString();
            closeItem = new StringBuilder("</").append(outerTag).append("> ").toString();
        } else {
            openOuter = new StringBuilder("<").append(outerTag).append("> ").toString();
            closeOuter = new StringBuilder("</").append(outerTag).append("> ").toString();
            openItem = " ";
            closeItem = " ";
        }
        buffer.append(openOuter);
        while (nodes != null) {
            buffer.append(openItem);
            // Outputs the example, the first element of each selected triple.
            MathElement entry = ConsList.car(ConsList.car(nodes));
            buffer.append(new StringBuilder("<math>").append(MathElement.toTextOrEmpty(entry, '0', false)).append("</math> \"     \"").toString());
            buffer.append(closeItem);
            nodes = ConsList.cdr(nodes);
        }
        buffer.append(closeOuter);
        return buffer;
    }

    public static MathElement buildLatexTable(MathElement node) {
        MathElement none = null;
        MathElement commands = selectOperators("com");
        MathElement operatorHeader = TextCell.of(Messages.getString("operateur"), "");
        MathElement commandsHeader = TextCell.of(Messages.getString("commandes"), "");
        MathElement latexHeader = TextCell.of("Latex", "");
        ConsList header = new ConsList(operatorHeader, commandsHeader, latexHeader);
        // The header row is pushed first and the data rows are prepended, so after the final
        // reversal the header is first and the rows keep the order of selectOperators.
        MathElement rows = ConsList.cons(TreeNode.create(TagKeys.tagRow, null, header, ""), none);
        // One row per operator: its example, its 2D read forms and its LaTeX command.
        for (; commands != null; commands = ConsList.cdr(commands)) {
            MathElement entry = ConsList.car(commands);
            MathElement exampleCell = Boxes.box(MathElement.parse(null,
                    MathElement.toTextOrEmpty(ConsList.car(entry), '0', false), true, ""), node, false);
            MathElement operator = ConsList.second(entry);
            MathElement commandsCell = Boxes.box(MathElement.parseInContext(null,
                    getEscapedNames(operator), true, false, "", node), node, false);
            MathElement latexCell = Boxes.box(MathElement.parseInContext(null,
                    getLatexRef(operator), true, false, "", node), node, false);
            ConsList row = new ConsList(exampleCell, commandsCell, latexCell);
            rows = ConsList.cons(TreeNode.create(TagKeys.tagRow, null, row, ""), rows);
        }
        return TreeNode.create(TagKeys.tagTable, null, ConsList.reverseInPlace(rows), "");
    }

    private static void addPending(MathElement key, MathElement value) {
        if (key != null) {
            // A null tag is skipped; pairs are prepended, so the latest operator comes first.
            defaultEntries = ConsList.cons(new ConsList(key, value), defaultEntries);
        }
    }

    private static void registerPairs(MathElement pairs, MathElement node) {
        MathElement latexCommand = MathElement.combineNodes(node, TagKeys.tagCommandeLatex);
        MathElement pseudo = MathElement.combineNodes(node, TagKeys.tagPseudoDe);
        // Entries of an operator declared with tagPseudoDe are registered under the operator it
        // points to.
        if (pseudo != null) {
            node = pseudo;
        }
        MathElement heads = ConsList.car(pairs);
        MathElement tails = ConsList.cdr(pairs);
        if (!(heads instanceof ConsList)) {
            heads = new ConsList(heads);
        }
        if (latexCommand != null) {
            if (!(latexCommand instanceof ConsList)) {
                latexCommand = new ConsList(latexCommand);
            }
            while (latexCommand != null) {
                // Each LaTeX command is added as an extra head with a single leading backslash, so
                // the commands are registered like read forms.
                heads = ConsList.cons(Symbol.ofLiteral(new StringBuilder("\\").append(MathElement.toTextOrEmpty(ConsList.car(latexCommand), '0', false)).toString()),
                        heads);
                latexCommand = ConsList.cdr(latexCommand);
            }
        }
        while (heads != null) {
            MathElement head = ConsList.car(heads);
            if (head != null) {
                // Every head gets its own list but shares the same tails.
                insertSortedEntry(ConsList.cons(head, tails), node);
            }
            heads = ConsList.cdr(heads);
        }
    }

    private static void insertSortedEntry(MathElement pair, MathElement node) {
        MathElement key = ConsList.car(pair);
        // Read before takeFirst below, which keeps only the first four elements; the value is
        // copied back at position 6 afterwards.
        MathElement extra = ConsList.nthElement(pair, 4);
        MathElement name = ConsList.second(pair);
        String text = Symbol.symbolName(name);
        // A name whose symbol text starts with '&' is replaced by its content, when it has one,
        // before the entry is stored.
        if (text != null && text.charAt(0) == '&') {
            MathElement content = MathElement.combineNodes(name, TagKeys.tagContenu);
            if (content != null) {
                ConsList.setAt(pair, 1, content);
            }
        }
        MathElement entry = ConsList.takeFirst(pair, 4);
        ConsList.setAt(entry, 4, key);
        ConsList.setAt(entry, 5, node);
        if (extra != null) {
            ConsList.setAt(entry, 6, extra);
        }
        if (sortedEntries == null) {
            sortedEntries = new ConsList(entry);
            return;
        }
        int order = IntTerm.intValue(ConsList.nthElement(entry, 3));
        // Keeps sortedEntries ordered by element 3, highest first; an entry whose value equals an
        // existing one goes before it, as in insertSorted.
        if (order >= IntTerm.intValue(ConsList.nthElement(ConsList.car(sortedEntries), 3))) {
            sortedEntries = ConsList.cons(entry, sortedEntries);
            return;
        }
        MathElement previous = sortedEntries;
        MathElement current = ConsList.cdr(sortedEntries);
        int found = 0;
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
        insertNode(Symbol.of(name), Symbol.ofLiteral(value), TagKeys.tagContenu);
    }

    public static void createOperator(String text) throws NumberingException {
        MathElement op = MathElement.parseWithContext(null, text, true, "", null);
        // Each required field is checked in turn: name, an identifier name, sort, arity and
        // priority. The first one that fails throws, before any registry is changed.
        if (!(op instanceof MapTerm)) {
            throw new NumberingException(new StringBuilder("creerOperateur, n'est pas un objetSIM : ").append(text).toString());
        }
        MathElement name = MathElement.combineNodes(op, TagKeys.tagNom);
        if (name == null) {
            throw new NumberingException(new StringBuilder("creerOperateur, champ nom absent : ").append(text).toString());
        }
        if (!MathElement.isNumericNode(name)) {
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
        // Links the name to its definition; the name is the key in every list filled below.
        name.setLeft(op);
        insertNode(name, TagKeys.tagOperateur, TagKeys.tagSorteDe);
        localEntries = ConsList.appendNewItem(localEntries, name);
        MathElement position2D = MathElement.combineNodes(op, TagKeys.tagPositionnement2D);
        // An explicit tagRien means no 2D placement. A missing one is inferred: prefix and postfix
        // together give encadrant, otherwise the first of prefix, infix, postfix, hautfixe and
        // basfixe that is present. Only an operator of sort tagMath must end with a placement.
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
        insertNode(op, position2D, TagKeys.tagPositionnement2D);
        MathElement position1D = MathElement.combineNodes(op, TagKeys.tagPositionnement1D);
        // Same inference for the 1D placement: prefix, then infix, then postfix.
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
        fallbackEntries = addEntries(fallbackEntries, MathElement.combineNodes(op, TagKeys.tagLu1D), name);
        entries = addEntries(entries, MathElement.combineNodes(op, TagKeys.tagLuLatex), name);
        commandNodes = addEntries(commandNodes, MathElement.combineNodes(op, TagKeys.tagCommandeLatex), name);
        MathElement forms = MathElement.combineNodes(op, TagKeys.tagLu2D);
        MathElement pseudo = MathElement.combineNodes(op, TagKeys.tagPseudoDe);
        if (pseudo == null) {
            pseudo = op;
        }
        // Without a list of 2D forms, one form is derived from the 1D read form of the pseudo
        // target, or of the operator itself. Any single value found is kept as the form's first
        // element.
        if (!(forms instanceof ConsList)) {
            // Without an explicit 2D form, one is derived from the 1D read form.
            MathElement lu1 = MathElement.combineNodes(pseudo, TagKeys.tagLu1D);
            String insertion;
            if (MathElement.combineNodes(op, TagKeys.tagSansAccolade) == null) {
                // The read form is wrapped in braces and followed by the cursor mark unless
                // tagSansAccolade is present.
                insertion = new StringBuilder("{").append(MathElement.toText(lu1, '0', false)).append("}").append(FormulaInsertion.CURSOR_MARK).toString();
            } else {
                insertion = MathElement.toText(lu1, '0', false);
            }
            forms = new ConsList(new ConsList(forms, Symbol.ofLiteral(insertion), lu1, spare5));
        } else if (ConsList.nthElement(forms, 3) instanceof IntTerm) {
            forms = new ConsList(forms);
        }
        while (forms != null) {
            registerPairs(ConsList.car(forms), name);
            forms = ConsList.cdr(forms);
        }
        finishOperator(op);
        addPending(MathElement.combineNodes(op, TagKeys.tagBaliseEPS8), name);
        registerEntries(name);
    }

    private static void finishOperator(MathElement op) {
    }

    public static void initialize(String text) throws NumberingException {
        registerSymbols();
        convertValues();
        applyFormats();
    }
}
