/*
 * Builds arithmetic formula nodes and computes the layout of formula nodes: their width, ascent
 * and descent, and where each child and drawn symbol sits. isTextReady is the layout entry point.
 * A matrix-row node goes to isChoiceReady. Brace and box types first get shared column widths from
 * layoutRows and are then stacked by layoutBracketed. Any other node is placed left to right, with
 * an operator symbol between operands. Placed children go into subscript as (x, y, element) lists;
 * operator symbols, brackets and rules go into superscript, and frames and buttons go into
 * decorations. The static builders flatten nested operators of the same kind, strip a leading
 * minus to track the sign, and shortcut zero and one constants through isZeroConstant and
 * isOneConstant.
 */
package app.format;

import app2.AppState;

public class MatrixLayout extends NumberFormula {

    /**
     * Hands all four parts straight to NumberFormula; the static builders below make their nodes
     * through MathAtom.buildNode instead of calling this constructor.
     */
    protected MatrixLayout(MathElement type, MathElement body, MathElement first, String label) {
        super(type, body, first, label);
    }

    /**
     * Builds a matrix-row node whose child list has count entries of the given cell, labelled with
     * the cell's label; a count of zero or less leaves the child list null.
     */
    public static MathElement rowOf(int count, MathElement cell) {
        MathElement row = null;

        for(int i = 0; i < count; ++i) {
            row = ConsList.appendNewItem(row, cell);
        }

        return MathAtom.buildNode(TagKeys.tagMatLi, (MathElement)null, row, cell.getLabel());
    }

    /**
     * Turns each cell of a row into a section node holding a paragraph. If every cell is already a
     * section, the row is returned unchanged. Text cells are printed back to text and parsed as a
     * paragraph. Any other cell becomes a paragraph of the cell followed by a shared placeholder.
     * An empty cell with further arguments becomes a tagDevant wrapper around the placeholder
     * instead.
     */
    protected static MathElement expandBrackets(MathElement row) {
        // Set to 1 as soon as any child is not a section; only then does the row need rebuilding.
        int hasContent = 0;

        for(MathElement item = row.getFirst(); item != null; item = ConsList.cdr(item)) {
            if(ConsList.car(item).getType() != TagKeys.tagSection) {
                hasContent = 1;
            }
        }

        if(hasContent == 0) {
            return row;
        } else {
            // One placeholder is made per row and reused in every non-text cell of that row.
            MathElement placeholder = WordTerm.ofRepeated(1, row.getLabel());
            MathElement cells = ConsList.copy(row.getFirst());

            for(MathElement item = cells; item != null; item = ConsList.cdr(item)) {
                MathElement cell = ConsList.car(item);
                MathElement paragraph;
                MathElement cellType = cell.getType();
                if(cellType == TagKeys.tagMText) {
                    StringBuffer text = new StringBuffer(MathElement.toText(cell, '0', false));

                    // double every backslash before the text is parsed again
                    for(int i = text.length() - 1; i >= 0; --i) {
                        // The scan runs from the end, so inserting at i never shifts a character
                        // that is still to be visited. For example, the text a\b becomes a\\b, and
                        // the inserted backslash at i is never checked again.
                        if(text.charAt(i) == '\\') {
                            text.insert(i, "\\");
                        }
                    }

                    text.append(" ");
                    // The text always ends in a space by the time it reaches parseParagraph.
                    paragraph = MathElement.parseParagraph((BoardView)null, text.toString(), true, true, row.getLabel(), (MathElement)null);
                } else if(cellType == TagKeys.tagSection) {
                    // A null paragraph makes the setCar at the end of the loop skip this item, so
                    // existing sections are kept as they are.
                    paragraph = null;
                } else {
                    // Non-zero only for an empty node that has an item at index 2 after it; such a
                    // cell keeps none of its own content.
                    int hasArguments = MathAtom.isEmptyNode(cell) && ConsList.nthElement(cell.getNext(), 2) != null?1:0;
                    MathElement content;
                    if(hasArguments != 0) {
                        content = new ConsList(ExprBuilder.createWithTag(TagKeys.tagDevant, placeholder));
                    } else {
                        content = new ConsList(placeholder);
                        // A non-empty cell is put before the placeholder; an empty one leaves the
                        // paragraph with just the placeholder.
                        if(!MathAtom.isEmptyNode(cell)) {
                            content = ConsList.cons(cell, content);
                        }
                    }

                    paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, (MathElement)null, content, row.getLabel());
                }

                if(paragraph != null) {
                    // The new section takes the paragraph's body as its own and holds the
                    // paragraph as its single child.
                    ConsList.setCar(item, MathAtom.buildNode(TagKeys.tagSection, paragraph.getBody(), new ConsList(paragraph), row.getLabel()));
                }
            }

            // The rebuilt row keeps the original row's label but holds the list whose cars were
            // replaced above.
            return MathAtom.buildNode(TagKeys.tagMatLi, (MathElement)null, cells, row.getLabel());
        }
    }

    /**
     * True when the element type's tagGroupe entry is tagBarreVert; padToMax stretches only these
     * elements.
     */
    protected static boolean isSpacer(MathElement element) {
        return MathElement.combineNodes(element.getType(), TagKeys.tagGroupe) == TagKeys.tagBarreVert;
    }

    /**
     * Two passes over a list of elements. The first pass finds the largest ascent and descent;
     * both start at 0, so negative values never win. The second pass runs only if the list holds a
     * spacer, and rebuilds each spacer with buildSized and a size list of that largest ascent and
     * descent, so every spacer spans the tallest item.
     */
    protected static void padToMax(MathElement items) {
        int maxAscent = 0;
        int maxDescent = 0;
        int hasSpacer = 0;

        MathElement element;
        for(MathElement item = items; item != null; item = ConsList.cdr(item)) {
            element = ConsList.car(item);
            maxAscent = Math.max(maxAscent, element.getAscent());
            maxDescent = Math.max(maxDescent, element.getDescent());
            if(isSpacer(element)) {
                hasSpacer = 1;
            }
        }

        if(hasSpacer != 0) {
            // The parameter itself is used as the cursor here; the first pass has already read
            // every element.
            while(items != null) {
                element = ConsList.car(items);
                if(isSpacer(element)) {
                    ConsList.setCar(items, MathAtom.buildSized(element.getType(), new ConsList(maxAscent, maxDescent), element.getFirst(), element.getLabel()));
                }

                items = ConsList.cdr(items);
            }
        }

    }

    /**
     * Gives every row of a table the same column widths. Cells under an operator are first wrapped
     * in sections. Short rows are then padded to the widest row. Next the widest cell per column
     * is found, and each row is rebuilt with that width list as its body and laid out. The caller,
     * isTextReady, then stacks the rows with layoutBracketed.
     */
    protected static void layoutRows(MathElement table, MathElement rows) {
        if(MathAtom.isUnderOperator(table)) {
            for(MathElement row = rows; row != null; row = ConsList.cdr(row)) {
                ConsList.setCar(row, expandBrackets(ConsList.car(row)));
            }
        }

        int columns = 0;
        int ragged = 0;

        for(MathElement row = rows; row != null; row = ConsList.cdr(row)) {
            // columns ends as the largest cell count. ragged is set once a row differs from the
            // largest count seen so far: counts 3, 2, 3 give columns 3 and ragged 1.
            int count = MathAtom.countChildren(ConsList.car(row));
            if(columns > 0 && count != columns) {
                ragged = 1;
            }

            if(count > columns) {
                columns = count;
            }
        }

        // pad short rows up to the widest row
        if(ragged != 0) {
            for(MathElement row = rows; row != null; row = ConsList.cdr(row)) {
                MathElement rowNode = ConsList.car(row);
                MathElement rowCells = rowNode.getFirst();
                int count = ConsList.length(rowCells);
                if(count < columns) {
                    // The filler takes its label from the row's last cell.
                    String label = ConsList.lastElement(rowCells).getLabel();
                    MathElement filler;
                    if(!isUnderOperator(table)) {
                        filler = MathAtom.emptyBrace(label);
                    } else {
                        // Under an operator the filler is a section built by
                        // LayoutBox.makeSection, so it matches the cells that expandBrackets
                        // produced. Otherwise it is an empty brace.
                        filler = LayoutBox.makeSection(new ConsList(IntTerm.createFromCode(50), IntTerm.createFromCode(65)), label);
                    }

                    MathElement padded = ConsList.copy(rowCells);

                    // The same filler element is appended once per missing column; a row of 2
                    // cells in a 3-column table gets one filler.
                    for(int i = 0; i < columns - count; ++i) {
                        padded = ConsList.appendNewItem(padded, filler);
                    }

                    // The padded row keeps its type and body but gets the longer child list, so
                    // the width loop below can read columns cells from every row.
                    ConsList.setCar(row, MathAtom.buildNode(rowNode.getType(), rowNode.getBody(), padded, label));
                }
            }
        }

        MathElement widths = null;

        for(int i = 0; i < columns; ++i) {
            // Starts the width list with one IntTerm.spare1 entry per column; each entry is then
            // raised to the widest cell seen in that column.
            widths = ConsList.cons(IntTerm.spare1, widths);
        }

        // widest cell of each column
        for(MathElement row = rows; row != null; row = ConsList.cdr(row)) {
            MathElement widthItem = widths;
            MathElement cellItem = ConsList.car(row).getFirst();

            // Reads exactly columns cells per row. The padding above ensures every row has that
            // many whenever the counts differed.
            for(int i = 0; i < columns; ++i) {
                int current = ConsList.carInt(widthItem);
                MathElement cell = ConsList.car(cellItem);
                int cellWidth = cell.getWidth();
                if(cell instanceof LayoutBox) {
                    // For a box cell, the second integer of its body is a scale; 0 falls back to
                    // 65. The cell width goes through scaleBy with factor 10000/scale and then has
                    // 8 added. For scale 50 the factor is 200; for scale 0 it is 10000/65 = 153 in
                    // integer division.
                    int scale = ConsList.secondInt(cell.getBody());
                    if(scale == 0) {
                        scale = 65;
                    }

                    cellWidth = StyleUtil.scaleBy(10000 / scale, cellWidth) + 8;
                }

                // Each entry is replaced by a new IntTerm holding the running maximum.
                ConsList.setCar(widthItem, IntTerm.createFromCode(Math.max(current, cellWidth)));
                widthItem = ConsList.cdr(widthItem);
                cellItem = ConsList.cdr(cellItem);
            }
        }

        if(MathElement.combineNodes(table, TagKeys.tagSeparateur) != null) {
            // Marks the width list with tagSeparateur in front. isChoiceReady checks for this
            // marker, skips it, and then places cells at the column's left edge without centring.
            widths = ConsList.cons(TagKeys.tagSeparateur, widths);
        }

        for(MathElement row = rows; row != null; row = ConsList.cdr(row)) {
            MathElement rowNode = ConsList.car(row);
            // Every row gets the same width list as its body. isTextReady then sends the tagMatLi
            // row to isChoiceReady, which reads those widths. The cast relies on buildNode
            // returning a MathAtom.
            MathElement laidOut = MathAtom.buildNode(rowNode.getType(), widths, rowNode.getFirst(), rowNode.getLabel());
            ((MathAtom)laidOut).isTextReady();
            ConsList.setCar(row, laidOut);
        }

    }

    /**
     * Lays a matrix row out horizontally from the column widths in its body. Each cell starts at
     * its column's left edge plus a centring offset, and the row advances by the column width plus
     * a scaled gap. With gap 16 and widths 40 and 30, the columns start at 0 and 56 and the row is
     * 86 wide. A cell 20 wide in the first column gets offset 10.
     */
    private void isChoiceReady() {
        MathElement cellItem = this.getFirst();
        MathElement widthItem = this.getBody();
        // The tagSeparateur marker is present only when layoutRows added it for a separated table.
        boolean separated = ConsList.car(widthItem) == TagKeys.tagSeparateur;
        if(separated) {
            widthItem = ConsList.cdr(widthItem);
        }

        int gap = StyleUtil.scaleBy(this.getSizePercent(), 16);
        // Width starts at minus one gap, because each loop step adds the gap before placing a
        // cell, so the first cell lands at x = 0.
        this.width = -gap;
        this.ascent = 0;
        this.descent = 0;
        this.subscript = (MathElement)null;
        // A row draws no operator symbols, so superscript is cleared and stays null.
        this.superscript = (MathElement)null;

        while(cellItem != null) {
            MathElement cell = ConsList.car(cellItem);
            this.width += gap;
            // Assumes the width list is at least as long as the cell list. layoutRows makes both
            // the same length.
            int columnWidth = ConsList.carInt(widthItem);
            int cellWidth = cell.getWidth();
            int cellAscent = cell.getAscent();
            int cellDescent = cell.getDescent();
            // Box cells have their width and descent scaled by 10000/scale, with the same default
            // of 65 as in layoutRows; their ascent is used unscaled.
            if(cell instanceof LayoutBox) {
                int scale = ConsList.secondInt(cell.getBody());
                if(scale == 0) {
                    scale = 65;
                }

                int factor = 10000 / scale;
                cellWidth = StyleUtil.scaleBy(factor, cellWidth);
                cellDescent = StyleUtil.scaleBy(factor, cellDescent);
            }

            // cells are centred in their column unless the row is separated or the cell is a box
            int offset;
            if(!separated && !(cell instanceof LayoutBox)) {
                offset = (columnWidth - cellWidth) / 2;
            } else {
                offset = 0;
            }

            // The x offset is relative to the row's origin; the y entry is always IntTerm.spare1.
            MathElement placed = new ConsList(this.createFromCode(this.width + offset), IntTerm.spare1, cell);
            this.subscript = ConsList.appendNewItem(this.subscript, placed);
            // The row advances by the column width, not the cell width, so cells in the same
            // column of different rows line up.
            this.width += columnWidth;
            this.ascent = Math.max(this.ascent, cellAscent);
            this.descent = Math.max(this.descent, cellDescent);
            widthItem = ConsList.cdr(widthItem);
            cellItem = ConsList.cdr(cellItem);
        }

    }

    /**
     * Stacks the visible children vertically and then draws a frame around them, chosen by node
     * type. A brace type gets a left brace only. A limit-operator type gets an opening and closing
     * delimiter picked from the first character of its MathML prefix. A script-operator table gets
     * border rules, row rules, column rules and an optional button. Superscript and decorations
     * are set or appended here but never reset first.
     */
    private void layoutBracketed() {
        int contentWidth = 0;
        int bracketFactor = 0;
        int edgeSpace = 0;
        int gap = StyleUtil.scaleBy(this.getSizePercent(), 4);
        MathElement type = this.getType();
        MathElement item = this.getFirst();
        boolean innerRules = false;
        // The two choice types get tight row spacing, and in a table they get no inner rules.
        boolean choice = type == TagKeys.tagSeparateur || type == TagKeys.tagChoix;
        boolean brace = type == TagKeys.tagEtAccolade;
        boolean delimited = MathAtom.isLimitOperator(type);
        boolean table = MathAtom.isScriptOperator(type);
        boolean bordered = MathElement.combineNodes(type, TagKeys.tagSansBord) == null;
        boolean dotted = MathElement.combineNodes(type, Symbol.of("pointille")) != null;
        // These are counts: the first verticalRules column boundaries and the first
        // horizontalRules row boundaries get visible rules, and later ones get invisible rules.
        int verticalRules = MathElement.compareNodes(type, TagKeys.tagNbBarresVert);
        int horizontalRules = MathElement.compareNodes(type, TagKeys.tagNbBarresHz);
        int rowGap;
        // rowGap is the space between rows and edgeSpace the space above the first row and below
        // the last. A brace uses 2 and 0, choice types 2 and 1, and all other types 8 and 4,
        // before scaling.
        if(brace) {
            rowGap = StyleUtil.scaleBy(this.getSizePercent(), 2);
        } else if(choice) {
            rowGap = StyleUtil.scaleBy(this.getSizePercent(), 2);
            edgeSpace = rowGap / 2;
        } else {
            rowGap = StyleUtil.scaleBy(this.getSizePercent(), 8);
            edgeSpace = rowGap / 2;
        }

        MathElement rowRuleSize = null;
        MathElement openDelimiter = null;
        MathElement closeDelimiter = null;
        if(brace) {
            bracketFactor = 12;
        } else if(delimited) {
            // If the prefix prints as an empty string, charAt(0) throws
            // StringIndexOutOfBoundsException. Any character other than the four tested leaves
            // bracketFactor 0 and both delimiters null.
            char opening = MathElement.toText(MathElement.combineNodes(type, TagKeys.tagPrefixeMathML), '0', false).charAt(0);
            if(opening == '[') {
                bracketFactor = 6;
                openDelimiter = TagKeys.tagCrochetOuvrant;
                closeDelimiter = TagKeys.tagCrochetFermant;
            } else if(opening == '{') {
                bracketFactor = 12;
                openDelimiter = TagKeys.tagAccoladeOuvrante;
                closeDelimiter = TagKeys.tagAccoladeFermante;
            } else if(opening == '(') {
                bracketFactor = 12;
                openDelimiter = TagKeys.tagOuvrante;
                closeDelimiter = TagKeys.tagFermante;
            } else if(opening == '|') {
                bracketFactor = 3;
                openDelimiter = TagKeys.tagBarreVert;
                closeDelimiter = TagKeys.tagBarreVert;
            }
        } else {
            bracketFactor = 3;
        }

        int bracketWidth = StyleUtil.scaleBy(this.getSizePercent(), bracketFactor);

        // hidden rows take no room
        int height = edgeSpace;
        while(item != null) {
            MathElement cell = ConsList.car(item);
            item = ConsList.cdr(item);
            // A Sizer child is always visible; any other child is hidden when its first child has
            // type tagCacher.
            if(!(cell instanceof Sizer) && MathAtom.firstChild(cell).getType() == TagKeys.tagCacher) {
                continue;
            }

            contentWidth = Math.max(contentWidth, cell.getWidth());
            height = height + cell.getAscent() + cell.getDescent() + (item != null?rowGap:edgeSpace);
        }

        // Content starts after a gap, the bracket width and another gap.
        int cellX = gap + bracketWidth + gap;
        this.width = cellX + contentWidth + gap;
        // One more gap on the right, except for tables and round parentheses.
        if(!table && closeDelimiter != TagKeys.tagFermante) {
            this.width += gap;
        }

        // The height is split around the baseline with the odd unit going to the ascent: 47 gives
        // ascent 24 and descent 23.
        this.ascent = (height + 1) / 2;
        this.descent = height / 2;
        // One size list (bracket width, ascent, descent) is shared by every bracket, border and
        // column rule.
        MathElement ruleSize = new ConsList(bracketWidth, this.ascent, this.descent);
        MathElement ruleX = this.createFromCode(gap);
        MathElement rightX = this.createFromCode(this.width);
        MathElement columnRules = null;
        MathElement rowRules = null;
        MathElement leftBorder = null;
        MathElement rightBorder = null;
        MathElement topBorder = null;
        MathElement bottomBorder = null;
        if(brace) {
            this.superscript = new ConsList(new ConsList(ruleX, IntTerm.spare1, TagKeys.tagAccoladeOuvrante, ruleSize));
        } else if(delimited) {
            // The closing delimiter sits at the width reached so far. The bracket width and gap
            // are added to the total only afterwards.
            this.superscript = new ConsList(new ConsList(ruleX, IntTerm.spare1, openDelimiter, ruleSize), new ConsList(this.createFromCode(this.width), IntTerm.spare1, closeDelimiter, ruleSize));
        } else if(table) {
            innerRules = !choice;
            // The border is invisible when the type has a tagSansBord entry, but it is still
            // placed, so the spacing stays the same.
            MathElement border = bordered?TagKeys.tagBarreVert:TagKeys.tagBarreVertInvisible;
            leftBorder = new ConsList(ruleX, IntTerm.spare1, border, ruleSize);
            rightBorder = new ConsList(rightX, IntTerm.spare1, border, ruleSize);
            // Horizontal rules start from the middle of the bracket, extend across the content,
            // and are half a bracket width high and deep.
            ruleX = this.createFromCode(gap + bracketWidth / 2);
            rowRuleSize = new ConsList(contentWidth + 2 * gap + bracketWidth - 1, bracketWidth / 2, bracketWidth / 2);
            MathElement horizontal = bordered?TagKeys.tagBarreHz:TagKeys.tagBarreHzInvisible;
            // The top and bottom borders sit one unit above the top edge and at descent - 1.
            topBorder = new ConsList(ruleX, this.createFromCode(-this.ascent - 1), horizontal, rowRuleSize);
            bottomBorder = new ConsList(ruleX, this.createFromCode(this.descent - 1), horizontal, rowRuleSize);
        }

        if(!brace) {
            // Room for the right-hand bracket; a brace has none.
            this.width += bracketWidth + gap;
        }

        MathElement rowItem = this.getFirst();
        int rowIndex = 0;
        // The same walk as the height loop, so the placed rows fill exactly the height computed
        // above.
        int y = -this.ascent + edgeSpace;

        while(rowItem != null) {
            MathElement cell = ConsList.car(rowItem);
            rowItem = ConsList.cdr(rowItem);
            ++rowIndex;
            boolean visible = cell instanceof Sizer || MathAtom.firstChild(cell).getType() != TagKeys.tagCacher;
            if(visible) {
                int baseline = y + cell.getAscent();
                MathElement placed = new ConsList(this.createFromCode(cellX), this.createFromCode(baseline), cell);
                this.subscript = ConsList.appendNewItem(this.subscript, placed);
                y = baseline + (cell.getDescent() + (rowItem != null?rowGap:edgeSpace));
            } else {
                // A hidden child still gets a null entry, so the nth subscript entry stays aligned
                // with the nth child.
                this.subscript = ConsList.appendNewItem(this.subscript, (MathElement)null);
            }

            // A rule follows each visible row that has a later child. Its y is y - edgeSpace,
            // which is the middle of the rowGap just added, since edgeSpace is half of rowGap for
            // every type that reaches here.
            if(visible && innerRules && rowItem != null) {
                MathElement rule;
                // With horizontalRules 1, only the rule under the first row is drawn, solid or
                // dotted; the later rules are invisible.
                if(rowIndex <= horizontalRules) {
                    if(dotted) {
                        rule = TagKeys.tagBarreHzPointille;
                    } else {
                        rule = TagKeys.tagBarreHz;
                    }
                } else {
                    rule = TagKeys.tagBarreHzInvisible;
                }

                MathElement placedRule = new ConsList(ruleX, this.createFromCode(y - edgeSpace), rule, rowRuleSize);
                rowRules = ConsList.appendNewItem(rowRules, placedRule);
            }
        }

        if(table && this.getBody() != null) {
            // The third body entry picks the button. tagPlus and tagMoins map to their button
            // tags, and tagRien means no button.
            MathElement button = ConsList.third(this.getBody());
            int buttonSize = StyleUtil.scaleBy(this.getSizePercent(), 10);
            if(button == TagKeys.tagPlus) {
                button = TagKeys.tagBoutonPlus;
            } else if(button == TagKeys.tagMoins) {
                button = TagKeys.tagBoutonMoins;
            }

            if(button != TagKeys.tagRien) {
                // The button box is two units wide per unit of height. It is placed below the
                // content, and the descent grows by its height.
                MathElement buttonBox = new ConsList(IntTerm.createFromCode(2 * buttonSize), IntTerm.createFromCode(buttonSize), IntTerm.createFromCode(buttonSize));
                MathElement placedButton = new ConsList(this.createFromCode(buttonSize), this.createFromCode(this.descent), button, buttonBox);
                this.decorations = ConsList.appendNewItem(this.decorations, placedButton);
                this.descent += buttonSize;
            }
        }

        // column separators follow the column widths of the first row
        if(innerRules) {
            // Column positions come from the width list that layoutRows stored on the first row.
            MathElement widthItem = MathAtom.firstChild(this).getBody();
            int column = 0;
            int columnGap = StyleUtil.scaleBy(this.getSizePercent(), 16);
            int x = 0;

            while(widthItem != null) {
                // x sums column gap plus width for each column, and no rule follows the last
                // column. With gap 16 and widths 40 and 30, a single rule is placed at 56.
                x = x + columnGap + ConsList.carInt(widthItem);
                widthItem = ConsList.cdr(widthItem);
                MathElement rule;
                if(++column <= verticalRules) {
                    rule = TagKeys.tagBarreVert;
                } else {
                    rule = TagKeys.tagBarreVertInvisible;
                }

                if(widthItem != null) {
                    MathElement placedRule = new ConsList(this.createFromCode(x), IntTerm.spare1, rule, ruleSize);
                    columnRules = ConsList.appendNewItem(columnRules, placedRule);
                }
            }
        }

        if(table) {
            // For tables the superscript is replaced in this order: left border, column rules,
            // right border, top border, row rules, bottom border.
            this.superscript = ConsList.concat(ConsList.appendNewItem(ConsList.cons(leftBorder, columnRules), rightBorder), ConsList.appendNewItem(ConsList.cons(topBorder, rowRules), bottomBorder));
        }

    }

    /**
     * Builds a two-child tagPlus node; the label comes from StyleUtil.removeItalic on the left
     * operand.
     */
    public static MathElement add(MathElement left, MathElement right) {
        return MathAtom.buildNode(TagKeys.tagPlus, (MathElement)null, new ConsList(left, right), StyleUtil.removeItalic(left));
    }

    /**
     * Builds a two-child tagMultiplier node with a null body, labelled like add.
     */
    public static MathElement multiply(MathElement left, MathElement right) {
        return MathAtom.buildNode(TagKeys.tagMultiplier, (MathElement)null, new ConsList(left, right), StyleUtil.removeItalic(left));
    }

    /**
     * Goes to combine with reordering on; sumRaw below turns it off.
     */
    public static MathElement sumNormalized(MathElement left, MathElement right) {
        return combine(left, right, true);
    }

    public static MathElement sumRaw(MathElement left, MathElement right) {
        return combine(left, right, false);
    }

    /**
     * Builds a product through multiplyTerms after constant shortcuts. A zero on either side is
     * returned as it is, and a one returns the other side. Zeros are tested before ones, so
     * combining 1 and 0 gives 0. With reorder set, an all-compound right operand is moved in front
     * of a left one that is not.
     */
    public static MathElement combine(MathElement left, MathElement right, boolean reorder) {
        if(isZeroConstant(left)) {
            return left;
        } else if(isZeroConstant(right)) {
            return right;
        } else if(isOneConstant(left)) {
            return right;
        } else if(isOneConstant(right)) {
            return left;
        } else {
            if(reorder && MathAtom.isAllCompound(right) && !MathAtom.isAllCompound(left)) {
                MathElement swap = left;
                left = right;
                right = swap;
            }

            return multiplyTerms(left, right);
        }
    }

    /**
     * Builds left to the power right. A zero exponent on a non-zero base gives italicText of the
     * base's label, and an exponent of one gives the base itself. Zero to the power zero stays a
     * power node.
     */
    public static MathElement product(MathElement base, MathElement exponent) {
        String label = StyleUtil.removeItalic(base);
        return isZeroConstant(exponent) && !isZeroConstant(base)?italicText(label):(isOneConstant(exponent)?base:MathAtom.buildNode(TagKeys.tagPuissance, (MathElement)null, new ConsList(base, exponent), label));
    }

    public static MathElement powerOf(MathElement base, MathElement exponent, int mode, boolean simplify) {
        // Power expansion runs with simplification unless AppState.isDrill() is true; simplifyTop
        // is applied afterwards only on request.
        MathElement result = expandPower(product(base, exponent), mode, !AppState.isDrill());
        if(simplify) {
            result = Evaluator.simplifyTop(result);
        }

        return result;
    }

    /**
     * With simplify off this is just product. With it on, the power is expanded in mode 1 and
     * simplified. expandPower calls back here, so nested powers are expanded while simplify stays
     * on.
     */
    public static MathElement productNormalized(MathElement base, MathElement exponent, boolean simplify) {
        MathElement result = product(base, exponent);
        if(simplify) {
            result = Evaluator.simplifyTop(expandPower(result, 1, true));
        }

        return result;
    }

    /**
     * A power of a power joins the exponents with multiplyFractions, or with addTerms in mode 3. A power
     * of a product or quotient is handed to expandTerms. Any other power is returned as is.
     */
    private static MathElement expandPower(MathElement power, int mode, boolean simplify) {
        if(power.getType() != TagKeys.tagPuissance) {
            return power;
        } else {
            // A grouping around the base is removed before its type is tested.
            MathElement base = MathAtom.unwrapGroup(MathAtom.firstChild(power));
            MathElement exponent = MathAtom.firstArgument(power);
            if(base.getType() == TagKeys.tagPuissance) {
                MathElement innerBase = MathAtom.unwrapGroup(MathAtom.firstChild(base));
                MathElement combined;
                // (a^2)^3 becomes a^(2·3) through multiplyFractions, or a^(2+3) through addTerms
                // in mode 3.
                if(mode != 3) {
                    combined = multiplyFractions(MathAtom.firstArgument(base), exponent);
                } else {
                    combined = addTerms(MathAtom.firstArgument(base), exponent);
                }

                if(simplify) {
                    combined = Evaluator.simplifyTop(combined);
                }

                // The joined exponent is applied to the inner base through productNormalized. With
                // simplify off that call only builds the power, so expansion stops here.
                return productNormalized(innerBase, combined, simplify);
            } else if(base.getType() != TagKeys.tagMultiplier && base.getType() != TagKeys.tagDiviser) {
                return power;
            } else {
                // The base here is always a product or quotient, so expandTerms never returns null
                // on this path.
                MathElement expanded = expandTerms(exponent, base, mode, simplify);
                return expanded;
            }
        }
    }

    /**
     * Raises the factors of a product or quotient to the exponent and keeps the operator node.
     * Modes up to 2 raise every factor, mode 3 only the first, mode 4 only the last, and higher
     * modes none. Example: (a·b·c)^n in mode 4 gives a·b·c^n. Any other node type gives null.
     */
    private static MathElement expandTerms(MathElement exponent, MathElement terms, int mode, boolean simplify) {
        if(terms.getType() == TagKeys.tagMultiplier || terms.getType() == TagKeys.tagDiviser) {
            MathElement item = terms.getFirst();

            MathElement term;
            MathElement expanded;
            for(expanded = null; item != null; expanded = ConsList.appendNewItem(expanded, term)) {
                term = ConsList.car(item);
                item = ConsList.cdr(item);
                // mode 3 raises only the first term, mode 4 only the last
                if(mode <= 2 || mode == 3 && expanded == null || mode == 4 && item == null) {
                    term = product(term, exponent);
                    if(!AppState.isDrill()) {
                        // A raised factor that is itself a power is expanded again in mode 1,
                        // except in drill mode.
                        term = expandPower(term, 1, simplify);
                    }

                    if(simplify) {
                        term = Evaluator.simplifyTop(term);
                    }
                }
            }

            return MathAtom.withChildren(terms, expanded);
        } else {
            return null;
        }
    }

    /**
     * The integer exponent is turned into a node by fromInt before product applies its zero and
     * one shortcuts.
     */
    public static MathElement multiplyByConstant(MathElement base, int exponent) {
        return product(base, fromInt(exponent));
    }

    /**
     * Gathers the factors that are neither null nor one into a new list; empty or all-one input
     * gives null. A zero factor is returned by itself instead of a list. combineSums tells the two
     * cases apart with instanceof NumberFormula and isZeroConstant.
     */
    private static MathElement collectTerms(MathElement factors) {
        MathElement kept = null;

        while(factors != null) {
            MathElement factor = ConsList.car(factors);
            if(factor != null && !isOneConstant(factor)) {
                if(isZeroConstant(factor)) {
                    return factor;
                }

                kept = ConsList.appendNewItem(kept, factor);
            }

            factors = ConsList.cdr(factors);
        }

        return kept;
    }

    /**
     * Cancels matching factors between a numerator and a denominator and rebuilds the quotient.
     * Factors are compared after simplifyAndNormalize, and each denominator factor cancels at most
     * one numerator factor. Example: (a·b)/(b·c) gives a/c, and (2·x)/x gives 2 because the
     * denominator empties.
     */
    private static MathElement combineSums(MathElement numerator, MathElement denominator) {
        MathElement numeratorFactors;
        if(numerator.getType() == TagKeys.tagMultiplier) {
            numeratorFactors = numerator.getFirst();
        } else {
            numeratorFactors = new ConsList(numerator);
        }

        MathElement denominatorFactors;
        if(denominator.getType() == TagKeys.tagMultiplier) {
            denominatorFactors = denominator.getFirst();
        } else {
            denominatorFactors = new ConsList(denominator);
        }

        // cancel factors that appear on both sides
        for(MathElement denominatorItem = denominatorFactors; denominatorItem != null; denominatorItem = ConsList.cdr(denominatorItem)) {
            // Each denominator factor is normalized once, while numerator factors are normalized
            // again on every comparison.
            MathElement normalized = RegexSimplifier.simplifyAndNormalize(ConsList.car(denominatorItem), false, true, 3);

            for(MathElement numeratorItem = numeratorFactors; numeratorItem != null; numeratorItem = ConsList.cdr(numeratorItem)) {
                MathElement factor = ConsList.car(numeratorItem);
                if(factor != null && MathElement.areEqual(RegexSimplifier.simplifyAndNormalize(factor, false, true, 3), normalized)) {
                    ConsList.setCar(numeratorItem, (MathElement)null);
                    ConsList.setCar(denominatorItem, (MathElement)null);
                    // Setting the cursor to null ends the inner loop, so one denominator factor
                    // never cancels two numerator factors.
                    numeratorItem = null;
                }
            }
        }

        MathElement remainingNumerator = collectTerms(numeratorFactors);
        MathElement remainingDenominator = collectTerms(denominatorFactors);
        if(remainingNumerator instanceof NumberFormula && isZeroConstant(remainingNumerator)) {
            return remainingNumerator;
        } else if(remainingDenominator instanceof NumberFormula && isZeroConstant(remainingDenominator)) {
            // A zero left in the denominator gives the original numerator over the original
            // denominator instead of the cancelled form.
            return MathAtom.buildNode(TagKeys.tagDiviser, (MathElement)null, new ConsList(numerator, denominator), numerator.getLabel());
        } else {
            MathElement top;
            if(remainingNumerator == null) {
                // If the numerator cancelled away entirely, italicText of its label is used in its
                // place.
                top = italicText(numerator.getLabel());
            } else if(ConsList.length(remainingNumerator) == 1) {
                top = ConsList.car(remainingNumerator);
            } else {
                top = MathAtom.buildNode(TagKeys.tagMultiplier, (MathElement)null, remainingNumerator, numerator.getLabel());
            }

            if(remainingDenominator == null) {
                return top;
            } else {
                MathElement bottom;
                if(ConsList.length(remainingDenominator) == 1) {
                    bottom = ConsList.car(remainingDenominator);
                } else {
                    bottom = MathAtom.buildNode(TagKeys.tagMultiplier, (MathElement)null, remainingDenominator, denominator.getLabel());
                }

                return MathAtom.buildNode(TagKeys.tagDiviser, (MathElement)null, new ConsList(top, bottom), top.getLabel());
            }
        }
    }

    /**
     * Each negated operand flips the sign, so two negations cancel. When exactly one side was
     * negated, the result goes through wrapInMinus.
     */
    public static MathElement combineFractions(MathElement operator, MathElement left, MathElement right, boolean cancel) {
        // The sign is tracked by hand: each side that is a tagMoins node flips positive and is
        // replaced by its first child.
        boolean positive = true;
        MathElement leftNumerator;
        MathElement leftDenominator;
        if(left.getType() == TagKeys.tagMoins) {
            positive = !positive;
            left = MathAtom.firstChild(left);
        }

        if(right.getType() == TagKeys.tagMoins) {
            positive = !positive;
            right = MathAtom.firstChild(right);
        }

        // A quotient operand splits into its first child and first argument; any other operand is
        // paired with italicText("") as its denominator.
        if(left.getType() == TagKeys.tagDiviser) {
            leftNumerator = MathAtom.firstChild(left);
            leftDenominator = MathAtom.firstArgument(left);
        } else {
            leftNumerator = left;
            leftDenominator = italicText("");
        }

        MathElement rightNumerator;
        MathElement rightDenominator;
        if(right.getType() == TagKeys.tagDiviser) {
            rightNumerator = MathAtom.firstChild(right);
            rightDenominator = MathAtom.firstArgument(right);
        } else {
            rightNumerator = right;
            rightDenominator = italicText("");
        }

        MathElement result;
        if(cancel) {
            // With cancelling, a product multiplies numerators and denominators, (a/b)·(c/d) =
            // (a·c)/(b·d). Any other operator cross-multiplies to (a·d)/(b·c). combineSums then
            // removes the common factors.
            if(operator == TagKeys.tagMultiplier) {
                result = combineSums(multiplyTerms(leftNumerator, rightNumerator), multiplyTerms(leftDenominator, rightDenominator));
            } else {
                result = combineSums(multiplyTerms(leftNumerator, rightDenominator), multiplyTerms(leftDenominator, rightNumerator));
            }
        } else {
            MathElement numerator;
            MathElement denominator;
            if(operator == TagKeys.tagMultiplier) {
                // Without cancelling, sumRaw still applies combine's zero and one shortcuts to
                // each side.
                numerator = sumRaw(leftNumerator, rightNumerator);
                denominator = sumRaw(leftDenominator, rightDenominator);
            } else {
                numerator = sumRaw(leftNumerator, rightDenominator);
                denominator = sumRaw(leftDenominator, rightNumerator);
            }

            // A zero numerator or a one denominator makes the numerator the whole result.
            if(isZeroConstant(numerator)) {
                result = numerator;
            } else if(isOneConstant(denominator)) {
                result = numerator;
            } else {
                result = MathAtom.buildNode(TagKeys.tagDiviser, (MathElement)null, new ConsList(numerator, denominator), left.getLabel());
            }
        }

        if(!positive) {
            result = DelimiterLayout.wrapInMinus(result);
        }

        return result;
    }

    /**
     * expandPower uses this to multiply the exponents of a power of a power.
     */
    public static MathElement multiplyFractions(MathElement left, MathElement right) {
        return combineFractions(TagKeys.tagMultiplier, left, right, false);
    }

    public static MathElement divideFractions(MathElement left, MathElement right) {
        return combineFractions(TagKeys.tagDiviser, left, right, false);
    }

    public static MathElement addTerms(MathElement left, MathElement right) {
        return combineBinary(TagKeys.tagPlus, left, right);
    }

    /**
     * Strips one leading minus from each side. (-a)·(-b) gives a·b, and (-a)·b gives
     * wrapInMinus(a·b). A minus nested deeper inside an operand is left alone.
     */
    public static MathElement multiplyTerms(MathElement left, MathElement right) {
        boolean positive = true;
        if(left.getType() == TagKeys.tagMoins) {
            positive = !positive;
            left = MathAtom.firstChild(left);
        }

        if(right.getType() == TagKeys.tagMoins) {
            positive = !positive;
            right = MathAtom.firstChild(right);
        }

        MathElement result = combineBinary(TagKeys.tagMultiplier, left, right);
        if(!positive) {
            result = DelimiterLayout.wrapInMinus(result);
        }

        return result;
    }

    /**
     * Flattens operands that already use the operator: (a+b)+c gives one node with three children.
     * For a product, the body holds one operator entry per child; isTextReady reads it in step
     * with the children. An operand that is not a product adds a single null entry, so the body
     * and child lists stay the same length. Other operators get a null body.
     */
    public static MathElement combineBinary(MathElement operator, MathElement left, MathElement right) {
        MathElement leftItems;
        MathElement leftBody;
        if(left.getType() == operator) {
            leftItems = ConsList.copy(left.getFirst());
            leftBody = left.getBody();
        } else {
            leftItems = new ConsList(left);
            leftBody = new ConsList((MathElement)null);
        }

        MathElement rightItems;
        MathElement rightBody;
        if(right.getType() == operator) {
            rightItems = ConsList.copy(right.getFirst());
            rightBody = right.getBody();
        } else {
            rightItems = new ConsList(right);
            rightBody = new ConsList((MathElement)null);
        }

        MathElement items = ConsList.concat(leftItems, rightItems);
        MathElement result;
        if(operator == TagKeys.tagMultiplier) {
            result = ConsList.concatCopies(leftBody, rightBody);
        } else {
            result = null;
        }

        result = MathAtom.buildNode(operator, result, items, left.getLabel());
        return result;
    }

    /**
     * Builds a tagDiviser node of left over right, with the same minus stripping and sign rule as
     * multiplyTerms.
     */
    public static MathElement subtract(MathElement left, MathElement right) {
        boolean positive = true;
        if(left.getType() == TagKeys.tagMoins) {
            positive = !positive;
            left = MathAtom.firstChild(left);
        }

        if(right.getType() == TagKeys.tagMoins) {
            positive = !positive;
            right = MathAtom.firstChild(right);
        }

        MathElement result = MathAtom.buildNode(TagKeys.tagDiviser, (MathElement)null, new ConsList(left, right), left.getLabel());
        if(!positive) {
            result = DelimiterLayout.wrapInMinus(result);
        }

        return result;
    }

    public static MathElement textRow(String text, String label) {
        MathElement letters = null;

        for(int i = 0; i < text.length(); ++i) {
            // Each character becomes its own Sizer.ofTagged element; cons builds the list
            // backwards, and reverseInPlace restores the text order.
            MathElement letter = Sizer.ofTagged(text.substring(i, i + 1), label);
            letters = ConsList.cons(letter, letters);
        }

        letters = ConsList.reverseInPlace(letters);
        // The row is a product node with a null body; an empty string leaves its child list null.
        MathElement row = MathAtom.buildNode(TagKeys.tagMultiplier, (MathElement)null, letters, label);
        return row;
    }

    public void isTextReady() {
        int index = 0;
        MathElement type = this.getType();
        // Brace and box types go to the else branch, which stacks rows vertically; matrix rows go
        // to isChoiceReady.
        if(type != TagKeys.tagEtAccolade && !MathAtom.isBoxOperator(type)) {
            if(type == TagKeys.tagMatLi) {
                this.isChoiceReady();
                return;
            }

            MathElement operator = type;
            MathElement item = this.getFirst();
            MathElement operatorItem = null;
            if(type == TagKeys.tagMultiplier || type == TagKeys.tagCompare) {
                // For products and comparisons, operatorItem walks the body in step with the
                // children, so each operand after the first finds the operator that goes before
                // it.
                operatorItem = this.getBody();
            }

            this.width = 0;
            this.ascent = 0;
            this.descent = 0;
            this.superscript = (MathElement)null;
            int raise = 0;
            if(type == TagKeys.tagMText) {
                // Text children are all placed at y = raise. At the end the ascent drops and the
                // descent grows by the same amount: a child of ascent 10 and descent 3 with raise
                // 6 gives ascent 4 and descent 9.
                raise = StyleUtil.scaleBy(this.getSizePercent(), 6);
            }

            while(item != null) {
                MathElement child = ConsList.car(item);
                int symbolWidth = 0;
                int symbolAscent = 0;
                int symbolDescent = 0;
                int padding = 0;
                // an operator symbol goes before every operand but the first
                if(index != 0) {
                    // A plus in front of a negated operand adds an entry with no symbol and zero
                    // width, so the operand's own minus stands in for the plus.
                    if(type == TagKeys.tagPlus && MathAtom.skipChain(child).getType() == TagKeys.tagMoins) {
                        MathElement placed = new ConsList(this.createFromCode(this.getWidth()), IntTerm.spare1, (MathElement)null);
                        this.superscript = ConsList.appendNewItem(this.getUpper(), placed);
                    } else if(type == TagKeys.tagMultiplier && ConsList.car(operatorItem) == null) {
                        symbolWidth = StyleUtil.scaleBy(this.getSizePercent(), 2);
                        MathElement placed = new ConsList(this.createFromCode(this.getWidth()), IntTerm.spare1, (MathElement)null);
                        this.superscript = ConsList.appendNewItem(this.getUpper(), placed);
                    } else if(type != TagKeys.tagPlus && type != TagKeys.tagMultiplier) {
                        if(type == TagKeys.tagCompare) {
                            // Comparison symbols are 13 wide with 8 padding on each side. Tilde
                            // and approximation are 4/3 as wide, so 13 becomes 52/3 = 17 in
                            // integer division.
                            padding = StyleUtil.scaleBy(this.getSizePercent(), 8);
                            operator = ConsList.car(operatorItem);
                            symbolWidth = StyleUtil.scaleBy(this.getSizePercent(), 13);
                            if(operator == TagKeys.tagTilda || operator == TagKeys.tagApproche) {
                                symbolWidth = 4 * symbolWidth / 3;
                            }

                            symbolAscent = StyleUtil.scaleBy(this.getSizePercent(), 6);
                            symbolDescent = symbolAscent;
                            MathElement symbolSize = new ConsList(symbolWidth, symbolAscent, symbolDescent);
                            MathElement placed = new ConsList(this.createFromCode(this.getWidth() + padding), IntTerm.spare1, operator, symbolSize);
                            this.superscript = ConsList.appendNewItem(this.getUpper(), placed);
                        } else if(type != TagKeys.tagNat && type != TagKeys.tagMText && type != TagKeys.tagDeuxBoutonsRadio) {
                            String operatorText = getUnderText(this);
                            padding = StyleUtil.scaleBy(this.getSizePercent(), 8);
                            if(operatorText.length() > 0) {
                                symbolWidth = TextFonts.measureWidth(operatorText, this.getLabel());
                                symbolAscent = StyleUtil.scaleBy(this.getSizePercent(), 12);
                                symbolDescent = StyleUtil.scaleBy(this.getSizePercent(), 12);
                                if(type == TagKeys.tagEtLogique || type == TagKeys.tagOuLogique) {
                                    // Logical and and or symbols are cut to 70 percent of their
                                    // measured width and of their ascent: a width of 20 becomes
                                    // 14.
                                    symbolWidth = symbolWidth * 70 / 100;
                                    symbolAscent = symbolAscent * 70 / 100;
                                }

                                MathElement symbolSize = new ConsList(symbolWidth, symbolAscent, symbolDescent);
                                MathElement placed = new ConsList(this.createFromCode(this.getWidth() + padding), IntTerm.spare1, operator, symbolSize);
                                this.superscript = ConsList.appendNewItem(this.superscript, placed);
                            }
                        }
                    } else {
                        // Plus is 13 wide and 6 high; an explicit product is 9 wide and 4 high.
                        // tagPoint halves both, giving 2 high and 9/2 = 4 wide before scaling.
                        padding = StyleUtil.scaleBy(this.getSizePercent(), 4);
                        int heightFactor;
                        if(type == TagKeys.tagPlus) {
                            heightFactor = 6;
                            symbolWidth = StyleUtil.scaleBy(this.getSizePercent(), 13);
                        } else {
                            operator = ConsList.car(operatorItem);
                            heightFactor = 4;
                            symbolWidth = StyleUtil.scaleBy(this.getSizePercent(), 9);
                            if(operator == TagKeys.tagPoint) {
                                heightFactor /= 2;
                                symbolWidth /= 2;
                            }
                        }

                        symbolAscent = StyleUtil.scaleBy(this.getSizePercent(), heightFactor);
                        symbolDescent = StyleUtil.scaleBy(this.getSizePercent(), heightFactor);
                        MathElement symbolSize = new ConsList(symbolWidth, symbolAscent, symbolDescent);
                        MathElement placed = new ConsList(this.createFromCode(this.getWidth() + padding), IntTerm.spare1, operator, symbolSize);
                        this.superscript = ConsList.appendNewItem(this.getUpper(), placed);
                    }
                }

                MathElement group = MathElement.combineNodes(child.getType(), TagKeys.tagGroupe);
                // Radio buttons and check boxes get padding even when no symbol goes before them,
                // and this resets any padding set for the symbol.
                boolean checkable = group == TagKeys.tagBoutonRadio || group == TagKeys.tagCaseACocher;
                if(checkable) {
                    padding = StyleUtil.scaleBy(this.getSizePercent(), 8);
                }

                // The first operand gets no leading space unless it is checkable, in which case
                // the padding is added after the child is placed.
                if(!checkable || index > 0) {
                    this.width += padding + symbolWidth + padding;
                }

                MathElement placedChild = new ConsList(this.createFromCode(this.width), this.createFromCode(raise), child);
                this.subscript = ConsList.appendNewItem(this.subscript, placedChild);
                // A frame decoration is drawn around a checkable child plus its padding. For a
                // radio button it also covers the width and height of the element that follows.
                if(checkable) {
                    int boxAscent = child.getAscent();
                    int boxDescent = child.getDescent();
                    int followingWidth = 0;
                    // a radio button's frame also covers the element after it
                    if(group == TagKeys.tagBoutonRadio) {
                        MathElement following = ConsList.second(item);
                        if(following != null) {
                            boxAscent = Math.max(boxAscent, following.getAscent());
                            boxDescent = Math.max(boxDescent, following.getDescent());
                            followingWidth = following.getWidth();
                        }
                    }

                    this.ascent = Math.max(this.ascent, boxAscent);
                    this.descent = Math.max(this.descent, boxDescent);
                    MathElement boxSize = new ConsList(child.getWidth() + padding + followingWidth, boxAscent, boxDescent);
                    MathElement placedBox = new ConsList(this.createFromCode(this.width), IntTerm.spare1, child.getType(), boxSize);
                    this.decorations = ConsList.appendNewItem(this.decorations, placedBox);
                    this.width += padding;
                }

                this.width += child.getWidth();
                // The node's height includes the tallest operator symbol as well as the tallest
                // child.
                this.ascent = Math.max(symbolAscent, Math.max(this.ascent, child.getAscent()));
                this.descent = Math.max(symbolDescent, Math.max(this.descent, child.getDescent()));
                ++index;
                item = ConsList.cdr(item);
                operatorItem = ConsList.cdr(operatorItem);
            }

            if(type == TagKeys.tagMText) {
                this.ascent -= raise;
                this.descent += raise;
            }

        } else {
            // rows of a matrix or table share one width per column
            if(ConsList.car(this.getFirst()) != null && ConsList.car(this.getFirst()).getType() == TagKeys.tagMatLi) {
                layoutRows(this, this.getFirst());
            }
            this.layoutBracketed();
        }
    }

    public static MathElement textRun(String text, String label) {
        if(text.equals("")) {
            // An empty string becomes one space, so the node always has at least one letter child.
            text = " ";
        }

        int length = text.length();
        MathElement letters = null;

        for(int i = 0; i < length; ++i) {
            MathElement letter = WordTerm.letterOf(text.substring(i, i + 1), label);
            letters = ConsList.appendNewItem(letters, letter);
        }

        return MathAtom.buildNode(TagKeys.tagMText, (MathElement)null, letters, label);
    }

    public static MathElement wrapMathNumber(int number, String label) {
        StringBuilder builder = new StringBuilder("<math>");
        // Wraps the decimal form of the number in math tags and parses it, e.g. 12 becomes
        // <math>12</math>.
        String source = builder.append(number).append("</math>").toString();
        return MathElement.parseMath((BoardView)null, source, false, label);
    }

    public static MathElement plainTextOf(MathElement element) {
        // A null element gives an empty text; otherwise the text comes from
        // StyleUtil.removeItalic.
        String text = "";
        if(element != null) {
            text = StyleUtil.removeItalic(element);
        }

        return plainText(text);
    }

    public static MathElement plainText(String text) {
        // plainText, italicText, boldText and romanText build the same single-child tagNat node,
        // labelled with the text; they differ only in the Sizer factory used for the child.
        return MathAtom.buildNode(TagKeys.tagNat, (MathElement)null, new ConsList(Sizer.ofDigitZero(text)), text);
    }

    public static MathElement italicTextOf(MathElement element) {
        String text = "";
        if(element != null) {
            text = StyleUtil.removeItalic(element);
        }

        return italicText(text);
    }

    public static MathElement italicText(String text) {
        return MathAtom.buildNode(TagKeys.tagNat, (MathElement)null, new ConsList(Sizer.ofDigitOne(text)), text);
    }

    public static MathElement boldTextOf(MathElement element) {
        String text = "";
        if(element != null) {
            text = StyleUtil.removeItalic(element);
        }

        return boldText(text);
    }

    public static MathElement boldText(String text) {
        return MathAtom.buildNode(TagKeys.tagNat, (MathElement)null, new ConsList(Sizer.ofDigitTwo(text)), text);
    }

    public static MathElement romanText(String text) {
        return MathAtom.buildNode(TagKeys.tagNat, (MathElement)null, new ConsList(Sizer.tokenOf(text)), text);
    }

    public static MathElement negatedTextOf(MathElement element) {
        String text = "";
        if(element != null) {
            text = StyleUtil.removeItalic(element);
        }

        // The result is tokenOf, which wraps italicText in wrapInMinus.
        return tokenOf(text);
    }

    public static MathElement tokenOf(String text) {
        return DelimiterLayout.wrapInMinus(italicText(text));
    }

    public static boolean isZeroConstant(MathElement element) {
        // True only for a tagNat node with exactly one child whose first child is Symbol.ZERO. The
        // three tests below are the same except for the symbol they compare with.
        return element.getType() == TagKeys.tagNat && MathAtom.countChildren(element) == 1?MathAtom.firstChild(ConsList.car(element.getFirst())) == Symbol.ZERO:false;
    }

    public static boolean isOneConstant(MathElement element) {
        return element.getType() == TagKeys.tagNat && MathAtom.countChildren(element) == 1?MathAtom.firstChild(ConsList.car(element.getFirst())) == Symbol.ONE:false;
    }

    public static boolean isIdentityConstant(MathElement element) {
        return element.getType() == TagKeys.tagNat && MathAtom.countChildren(element) == 1?MathAtom.firstChild(ConsList.car(element.getFirst())) == Symbol.TWO:false;
    }

    public static boolean isEmptyConstant(MathElement element) {
        return element.getType() == TagKeys.tagNat && MathAtom.countChildren(element) == 1?MathAtom.firstChild(ConsList.car(element.getFirst())) == Symbol.THREE:false;
    }

    public static boolean isNegatedOne(MathElement element) {
        // One enclosing parenthesis node is looked through before testing for a minus around the
        // constant one.
        if(element.getType() == TagKeys.tagParenthese) {
            element = MathAtom.firstChild(element);
        }

        return element.getType() == TagKeys.tagMoins && isOneConstant(MathAtom.firstChild(element));
    }

    public static boolean isNegation(MathElement element) {
        if(element.getType() == TagKeys.tagParenthese) {
            element = MathAtom.firstChild(element);
        }

        return element.getType() == TagKeys.tagMoins;
    }

    /**
     * Returns the largest child count among children that are not hidden, meaning their first
     * child's type is not tagCacher; a node without children gives 0.
     */
    public static int maxArity(MathElement element) {
        MathElement item = element.getFirst();
        int arity = 0;

        while(item != null) {
            MathElement child = ConsList.car(item);
            if(MathAtom.firstChild(child).getType() != TagKeys.tagCacher) {
                arity = Math.max(arity, MathAtom.countChildren(child));
            }

            item = ConsList.cdr(item);
        }

        return arity;
    }

    /**
     * Only comparison nodes change. Each operator in the body whose tagInstanceDe entry is
     * tagCompare is replaced by its tagCommuteEn entry, and the rest are kept. The new body list
     * goes back on the node through withBody.
     */
    public static MathElement normalizeProduct(MathElement element) {
        if(element.getType() != TagKeys.tagCompare) {
            return element;
        } else {
            MathElement item = element.getBody();
            MathElement body = null;

            while(item != null) {
                MathElement operator = ConsList.car(item);
                if(MathElement.combineNodes(operator, TagKeys.tagInstanceDe) == TagKeys.tagCompare) {
                    operator = MathElement.combineNodes(operator, TagKeys.tagCommuteEn);
                }

                body = ConsList.appendNewItem(body, operator);
                item = ConsList.cdr(item);
            }

            body = MathAtom.withBody(element, body);
            return body;
        }
    }

    public static boolean isSquareRootPair(MathElement element) {
        // True for a two-child comparison whose second body entry is tagEgal; that entry is the
        // operator placed before the second child.
        return MathAtom.countChildren(element) == 2 && element.getType() == TagKeys.tagCompare?ConsList.second(element.getBody()) == TagKeys.tagEgal:false;
    }

    public static boolean isBinaryProduct(MathElement element) {
        // Any two-child comparison qualifies, whatever its operator.
        return MathAtom.countChildren(element) == 2 && element.getType() == TagKeys.tagCompare;
    }
}
