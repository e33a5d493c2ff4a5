/*
 * Computes what delete and backspace do in a tree of sections, paragraphs, words, formulas and
 * tables, and also runs named editing commands such as colours, frames, paragraph formats, table
 * conversions, encoding and metadata insertion. handleDeletion is the entry point for erasing. A
 * selection goes to deleteFromPosition and deleteAtLevel. A cursor inside a text cell edits that
 * cell's word list. Any other cursor position goes through deleteInTree, which walks the cursor
 * path down to a paragraph, a word or a structured element. Structured elements go to
 * deleteWithContext, which removes table rows, columns or cells, dissolves an operator, or writes
 * the formula out with a cursor mark, cuts one token or bracket group, and reparses the text into
 * ranked proposals. Results are rebuilt trees paired with a new cursor path, and many paths return
 * null when nothing can be erased.
 */
package app.format;

import app2.AppState;
import app2.Messages;
import app2.Settings;
import rules.MetaDocument;

/**
 * Holds only static methods; the two bracket strings below are the only state, and both scanners
 * read them.
 */
public final class DeletionHelper {
    /** Delimiteurs ouvrants et fermants pris en compte dans le balayage du texte d'algebre */
    protected static String openBrackets = "{[(";
    /**
     * Only membership is tested, through indexOf, so the order of characters does not pair
     * brackets by kind. The scanners treat any opening character as one level deeper and any
     * closing character as one level shallower, whatever its kind.
     */
    protected static String closeBrackets = ")]}";

    /**
     * Traitement des touches d'effacement (del / backspace).
     * Renvoie la liste des resultats proposes, ou null si rien n'est efface.
     */
    public static MathElement handleDeletion(BoardView ctx, MathElement xx, MathElement resultNode, MathElement containerPath, String rawCmd, boolean del, boolean pageUp) {
        // Si une edition textuelle est en cours, la finaliser d'abord
        if (ctx.hasPendingEdit()) {
            ctx.commitEdit();
        }
        // tagRien is the "no path" value and is compared by reference. A containerPath other than
        // tagRien means a selection exists, and the selection takes priority over the cursor path
        // in resultNode.
        if (containerPath != TagKeys.tagRien) {
            // suppression d'une selection
            if (ConsList.length(containerPath) < 2) {
                // With fewer than two steps in the selection path, the content is not cut piece by
                // piece; it is replaced by an empty subsection built from xx's body and label. In
                // mode 5 the old tree is first passed to recordEdit.
                if (ctx.getMode() == 5) {
                    ctx.recordEdit(xx);
                }
                MathElement sousch = LayoutBox.makeSubsection(xx.getBody(), xx.getLabel());
                // Result is three items: the new subsection, CellLookup.buildChildren of it, and
                // tagRien in the third slot.
                return new ConsList(sousch, CellLookup.buildChildren(ctx, sousch), TagKeys.tagRien);
            }
            // del is passed as false here, so in deleteFromPosition a multi-cell range inside a
            // matrix row is emptied rather than refused.
            return deleteFromPosition(ctx, xx, containerPath, false);
        }
        // ctx.getText() supplies the kind string tested below. Only kinds starting with meta- and
        // the exact kind traduction are singled out.
        String kindStr = ctx.getText();
        // un element 'meta' (titre, auteur...) ou une traduction n'est pas efface avec les modificateurs
        if (!kindStr.startsWith("meta-") && !kindStr.equals("traduction") || !del && !pageUp) {
            // With pageUp, a cursor at the right depth inside a grid is handed to
            // FormulaInsertion.insertNewlineAt with code 'D' instead of being erased.
            if (pageUp) {
                MathElement tablePath = resultNode;
                if (tablePath == TagKeys.tagRien) {
                    tablePath = containerPath;
                }
                // The grid check matches tagGrille against tagGrille. When it fails, the method
                // continues with ordinary deletion below.
                if (tablePath != TagKeys.tagRien && CellLookup.hasMatchingCell(xx, tablePath, TagKeys.tagGrille, TagKeys.tagGrille)) {
                    MathElement gridPath = CellLookup.findMatchingCell(xx, tablePath, TagKeys.tagGrille, TagKeys.tagGrille);
                    MathElement boxPath = CellLookup.findRowCells(xx, tablePath);
                    int boxDepth = ConsList.length(boxPath);
                    int gridDepth = ConsList.length(gridPath);
                    // The strict bounds admit exactly one depth: boxDepth must equal gridDepth +
                    // 5. For example, a grid path of length 2 needs a row path of length 7;
                    // lengths 6 and 8 fall through to ordinary deletion.
                    if (boxDepth > gridDepth + 4 && boxDepth < gridDepth + 6) {
                        return FormulaInsertion.insertNewlineAt(ctx, xx, tablePath, gridPath, boxPath, 'D', del, pageUp);
                    }
                }
            }
            if (resultNode != TagKeys.tagRien) {
                // resultNode goes through PathAligner.normalize before any of the lookups below
                // read it.
                PathAligner.normalize(xx, resultNode);
                // The direction comes only from the raw command: the exact string del erases
                // forward, and any other rawCmd erases backward. The del flag is a separate
                // modifier and is not the direction.
                boolean forward = rawCmd.equals("del");
                // Text cells are handled here entirely and never reach deleteInTree.
                if (CellLookup.hasAncestorOfType(xx, resultNode, TagKeys.tagTexte)) {
                    // effacement dans une cellule de texte
                    MathElement textPath = CellLookup.findAncestorOfType(xx, resultNode, TagKeys.tagTexte);
                    MathElement textCell = CellLookup.getCellAt(textPath, xx);
                    // innerPath is the part of the cursor path below the text cell. Its first item
                    // is the word index and its last item is the side flag, before or after that
                    // word.
                    MathElement innerPath = ConsList.tailAt(resultNode, ConsList.length(textPath));
                    MathElement flag = ConsList.lastElement(innerPath);
                    int count = MathAtom.countChildren(textCell);
                    int index = ConsList.carInt(innerPath);
                    MathElement newCell;
                    MathElement newPath;
                    // A cell holding only one blank word, and not inside a grid row, collapses to
                    // an empty element with the cursor inside it, whichever direction was pressed.
                    if (count == 1 && WordTerm.isBlankWord(MathAtom.firstChild(textCell)) && !CellLookup.hasMatchingCell(xx, resultNode, TagKeys.tagGrille, TagKeys.tagLigneGrille)) {
                        newCell = MathAtom.emptyElement(textCell.getLabel());
                        newPath = new ConsList(TagKeys.DrapeauDedans);
                    } else {
                        // There is nothing to erase at the outer edges: backspace before word 0,
                        // or del after the last word. For example, with count 3, del at index 2
                        // with DrapeauDerriere returns null.
                        if (!forward && index == 0 && flag == TagKeys.DrapeauDevant || forward && index == count - 1 && flag == TagKeys.DrapeauDerriere) {
                            return null;
                        }
                        // A single non-blank word is not erased to nothing. The cell becomes one
                        // space, with the cursor before word 0.
                        if (count == 1) {
                            newCell = newTextCell(textCell.getLabel());
                            newPath = new ConsList(IntTerm.zero, TagKeys.DrapeauDevant);
                        } else {
                            // deleteInAlgebra returns a pair: the new cell and the cursor path
                            // inside it. The two are split into newCell and newPath.
                            MathElement algebra = deleteInAlgebra(textCell, innerPath, forward);
                            newCell = ConsList.car(algebra);
                            newPath = ConsList.second(algebra);
                        }
                    }
                    // The new cell is put back at textPath. The returned cursor is textPath
                    // followed by the inner path inside the new cell.
                    return new ConsList(ExprBuilder.replaceAtPath(xx, textPath, newCell), ConsList.appendPath(textPath, newPath));
                }
                MathElement rootPath = TagKeys.tagRien;
                // With del or pageUp, the deletion is limited to the enclosing row cells found by
                // findRowCells. If no row encloses the cursor, the key does nothing.
                if (pageUp || del) {
                    rootPath = CellLookup.findRowCells(xx, resultNode);
                    if (rootPath == TagKeys.tagRien) {
                        return null;
                    }
                }
                // Without modifiers, the scope is the enclosing cell. The length of its path tells
                // deleteInTree how many levels to descend before erasing.
                if (rootPath == TagKeys.tagRien) {
                    rootPath = CellLookup.findEnclosingCell(xx, resultNode);
                }
                if (rootPath == TagKeys.tagRien) {
                    return null;
                }
                // forward, not the del flag, becomes deleteInTree's del parameter. del and pageUp
                // are passed on as columnMode and rowMode.
                return deleteInTree(ctx, ConsList.length(rootPath), xx, resultNode, forward, del, pageUp);
            }
            return null;
        }
        return null;
    }

    /**
     * Cherche vers l'avant, hors des groupes de delimiteurs, le premier caractere
     * de 'chaines' a partir de la position 'posStart' (incluse).
     * @return la position trouvee, -1 si absent
     */
    protected static int findNextOutside(String chaines, StringBuffer sb, int posStart) {
        // Scans forward one character at a time while tracking a nesting level. A character of
        // chaines counts only at level 0, and it is tested before the bracket checks, so a closing
        // bracket listed in chaines is found at level 0. Example: for ')' in "a(b)c)" from 0, the
        // '(' at 1 raises the level, the ')' at 3 brings it back to 0, and the result is 5.
        int nextPos = -1;
        int length = sb.length();
        String c;
        int levels = 0;
        // levels drops to -1 in two cases: after a match, or when an unmatched closing bracket is
        // met at level 0. In the second case the loop ends with -1.
        while (posStart < length && levels >= 0) {
            c = sb.substring(posStart, posStart + 1);
            if (levels == 0 && chaines.indexOf(c) >= 0) {
                nextPos = posStart;
                levels = -1;
            } else if (openBrackets.indexOf(c) >= 0) {
                levels++;
            } else if (closeBrackets.indexOf(c) >= 0) {
                levels--;
            }
            posStart++;
        }
        return nextPos;
    }

    /**
     * Cherche vers l'arriere, hors des groupes de delimiteurs, le premier caractere
     * de 'chaines' a partir de la position 'posStart' (incluse).
     * @return la position trouvee, -1 si absent
     */
    protected static int findPreviousOutside(String chaines, StringBuffer sb, int posStart) {
        // Mirror of findNextOutside, run backward: a closing bracket raises the level and an
        // opening one lowers it. Example: for '(' in "((a)b)" from index 4, the ')' at 3 raises
        // the level, the '(' at 1 lowers it back to 0, and index 0 is returned as the partner of
        // the ')' at 5.
        String c;
        int levels = 0;
        int result = -1;
        while (posStart >= 0 && levels >= 0) {
            c = sb.substring(posStart, posStart + 1);
            if (levels == 0 && chaines.indexOf(c) >= 0) {
                result = posStart;
                levels = -1;
            } else if (openBrackets.indexOf(c) >= 0) {
                levels--;
            } else if (closeBrackets.indexOf(c) >= 0) {
                levels++;
            }
            posStart--;
        }
        return result;
    }

    /**
     * Supprime la parenthese situee en 'currentChar' ; en mode 2, supprime aussi
     * la parenthese qui lui correspond.
     * @return true si la suppression a eu lieu
     */
    private static boolean deleteParenthesisGroup(int mode, StringBuffer dx, int currentChar) {
        // Mode 1 removes only the bracket at currentChar. Mode 2 removes it together with its
        // partner. Higher modes report false, which ends the retry loop in deleteWithContext.
        int newPos, mpg1;
        if (mode > 2) {
            return false;
        }
        if (mode == 1) {
            // supprimer seulement cette parenthese
            dx.delete(currentChar, currentChar + 1);
            return true;
        }
        char c = dx.charAt(currentChar);
        if (c == '(') {
            // chercher la ")" correspondante et la supprimer
            newPos = findNextOutside(")", dx, currentChar + 1);
            if (newPos < 0) {
                return false;
            }
            // The partner ')' lies after currentChar, so it is deleted first. Deleting the '('
            // first would shift newPos one place to the left.
            dx.delete(newPos, newPos + 1);
            dx.delete(currentChar, currentChar + 1);
        } else if (c == ')') {
            // chercher la "(" correspondante en arriere et la supprimer
            mpg1 = currentChar;
            // The backward search starts just before the ')' itself, so the ')' does not count as
            // a nesting level.
            currentChar = findPreviousOutside("(", dx, currentChar - 1);
            if (currentChar < 0) {
                return false;
            }
            // mpg1 is the later index here, so it is deleted before currentChar, for the same
            // index-shift reason.
            dx.delete(mpg1, mpg1 + 1);
            dx.delete(currentChar, currentChar + 1);
        }
        return true;
    }

    /**
     * Supprime le caractere ou le groupe de delimiteurs situe en 'currentChar'.
     * @return true si la suppression a eu lieu
     */
    private static boolean deleteBracketGroup(int mode, StringBuffer dx, int currentChar) {
        // Parentheses are passed to deleteParenthesisGroup, which accepts modes 1 and 2. Every
        // other character is handled only in mode 1.
        int mof3;
        char c = dx.charAt(currentChar);
        if (c == '(' || c == ')') {
            return deleteParenthesisGroup(mode, dx, currentChar);
        }
        if (mode > 1) {
            return false;
        }
        if (c == '{') {
            // supprimer tout le groupe entre accolades
            mof3 = findNextOutside("}", dx, currentChar + 1);
            if (mof3 < 0) {
                return false;
            }
            // A brace group is removed whole, braces included. For example, in "x{ab}y" with
            // currentChar 1, the '}' is found at 4, delete(1, 5) runs, and "xy" remains.
            dx.delete(currentChar, mof3 + 1);
        } else if (c == '}') {
            mof3 = currentChar;
            currentChar = findPreviousOutside("{", dx, currentChar - 1);
            if (currentChar < 0) {
                return false;
            }
            dx.delete(currentChar, mof3 + 1);
        } else if (c == ']') {
            // From a ']' the scan looks forward for the next '[' or '}' outside nested groups.
            // Text is cut only when at least one character lies strictly between the two; a
            // not-found result of -1 also fails this test.
            mof3 = findNextOutside("[}", dx, currentChar + 1);
            if (mof3 > currentChar + 1) {
                // supprimer ce qui separe les deux crochets puis replacer le curseur
                dx.delete(currentChar + 1, mof3);
                // The cursor is then relocated by finding two FormulaInsertion marker sequences in
                // the buffer. If either sequence is missing, the deletion is reported as failed.
                mof3 = dx.indexOf(FormulaInsertion.CURSOR_BRACKET_QUERY);
                if (mof3 < 0) {
                    return false;
                }
                // Three characters after the first character of the first marker are cut. Then
                // three characters of the second marker are cut at its start, and CURSOR_MARK_CHAR
                // is inserted one place in.
                dx.delete(mof3 + 1, mof3 + 4);
                mof3 = dx.indexOf(FormulaInsertion.BRACKET_CURSOR_BRACKET);
                if (mof3 < 0) {
                    return false;
                }
                dx.delete(mof3, mof3 + 3);
                dx.insert(mof3 + 1, FormulaInsertion.CURSOR_MARK_CHAR);
            }
        } else if (c == '[') {
            // '[' mirrors the ']' case: it scans backward for ']' or '{', and the mof3 >= 0 test
            // rules out the not-found result.
            mof3 = findPreviousOutside("]{", dx, currentChar - 1);
            if (mof3 >= 0 && mof3 < currentChar - 1) {
                // supprimer ce qui separe les deux crochets puis replacer le curseur
                dx.delete(mof3 + 1, currentChar);
                mof3 = dx.indexOf(FormulaInsertion.BRACKET_QUERY_BRACKET_CURSOR);
                if (mof3 < 0) {
                    return false;
                }
                dx.delete(mof3 + 1, mof3 + 4);
                mof3 = dx.indexOf(FormulaInsertion.CLOSE_BRACKET_CURSOR_BRACKET);
                if (mof3 < 0) {
                    return false;
                }
                dx.delete(mof3 + 1, mof3 + 4);
                // Here the cursor character goes at the start of the second marker, not one place
                // in as in the ']' case.
                dx.insert(mof3, FormulaInsertion.CURSOR_MARK_CHAR);
            }
        } else {
            // caractere ordinaire : le supprimer
            dx.delete(currentChar, currentChar + 1);
        }
        return true;
    }

    /**
     * Supprime le symbole ou le groupe de delimiteurs qui suit le curseur dans 'dx'.
     * @param mode 1 ou 2 selon l'etendue de l'effacement
     */
    private static boolean deleteAfterCursor(int mode, StringBuffer dx, int currentChar) {
        // Positions are those of the text written by deleteWithContext, with currentChar being
        // where the cursor mark starts. When currentChar is at or beyond the last index, there is
        // nothing after it to delete.
        int ip1;
        MathElement ot;
        if (currentChar >= dx.length() - 1) {
            return false;
        }
        ip1 = currentChar + 1;
        // ix is a one-element array so MathAtom.tokenAt can hand back a position. After the call,
        // ix[0] is used as the exclusive end of the token deletion.
        int[] ix = new int[1];
        ix[0] = ip1;
        ot = MathAtom.tokenAt(dx, ix, true);
        // A recognised token other than a parenthesis is removed whole, and only in mode 1. A null
        // token or a parenthesis goes on to bracket handling at ip1.
        if (ot != null && ot != TagKeys.tagParenthese) {
            // symbole : le supprimer
            if (mode > 1) {
                return false;
            }
            dx.delete(ip1, ix[0]);
            return true;
        }
        return deleteBracketGroup(mode, dx, ip1);
    }

    /**
     * Supprime le symbole ou le groupe de delimiteurs qui precede le curseur dans 'dx'.
     * @param mode 1 ou 2 selon l'etendue de l'effacement
     */
    private static boolean deleteBeforeCursor(int mode, StringBuffer dx, int posCurrentChar) {
        // Backward counterpart of deleteAfterCursor. There is nothing to erase when the cursor is
        // at index 0.
        if (posCurrentChar <= 0) {
            return false;
        }
        int ip1 = posCurrentChar - 1;
        int[] ipx = new int[1];
        ipx[0] = ip1;
        // tokenBefore moves ipx[0] back to where the token begins. delete(ipx[0], ip1 + 1) then
        // removes the token up to and including the character at ip1.
        MathElement ot = MathAtom.tokenBefore(dx, ipx, true);
        if (ot != null && ot != TagKeys.tagParenthese) {
            // symbole : le supprimer
            if (mode > 1) {
                return false;
            }
            dx.delete(ipx[0], ip1 + 1);
            return true;
        }
        return deleteBracketGroup(mode, dx, ip1);
    }

    /**
     * Supprime un element d'un terme d'algebre a cote du curseur.
     * @return le couple (nouveau terme, nouvelle position), ou null
     */
    private static MathElement deleteInAlgebra(MathElement ox, MathElement positions, boolean del) {
        // A term whose 'M' text is at most one character long returns null, so nothing is removed
        // from it here.
        if (MathElement.toText(ox, 'M', false).length() <= 1) {
            return null;
        }
        // r1 becomes the index of the child to remove, or -1 when the cursor sits at an edge with
        // nothing on the erased side. positions is replaced wherever the cursor must move to stay
        // valid after the removal.
        MathElement first = ConsList.car(positions);
        int maxFactors = MathAtom.countChildren(ox);
        MathElement facteur = ConsList.lastElement(positions);
        int r1;
        // Cursor before the whole term: backspace has nothing to erase, and del removes child 0.
        if (first == TagKeys.DrapeauDevant) {
            if (!del) {
                r1 = -1;
            } else {
                r1 = 0;
            }
        } else if (first == TagKeys.DrapeauDerriere) {
            if (del) {
                r1 = -1;
            } else {
                r1 = maxFactors - 1;
            }
        } else {
            // Otherwise the first item is a child index, read as an int through
            // MathElement.getKind. The last item tells on which side of that child the cursor
            // sits.
            r1 = MathElement.getKind(first);
            if (facteur == TagKeys.DrapeauDevant) {
                if (r1 == 0 && !del) {
                    r1 = -1;
                } else if (del) {
                    // Del from before the last child removes that child, so the cursor moves
                    // behind the new last child. For example, with 3 children and r1 2, the path
                    // becomes (1, DrapeauDerriere).
                    if (r1 == maxFactors - 1) {
                        positions = new ConsList(IntTerm.createFromCode(r1 - 1), TagKeys.DrapeauDerriere);
                    }
                } else {
                    // Backspace from before child r1 removes child r1 - 1. The cursor stays before
                    // the same child, which is now at index r1 - 1. For example, a b c with the
                    // cursor before c removes b and gives (1, DrapeauDevant).
                    r1--;
                    positions = new ConsList(IntTerm.createFromCode(r1), TagKeys.DrapeauDevant);
                }
            } else if (r1 == maxFactors - 1 && del) {
                r1 = -1;
            } else if (del) {
                r1++;
            } else if (r1 == 0) {
                positions = new ConsList(IntTerm.createFromCode(r1), TagKeys.DrapeauDevant);
            } else {
                positions = new ConsList(IntTerm.createFromCode(r1 - 1), TagKeys.DrapeauDerriere);
            }
        }
        if (r1 < 0) {
            return null;
        }
        // removeAt runs on ConsList.copy of the children, and the node is rebuilt with ox's type,
        // body and label.
        MathElement children = ConsList.removeAt(ConsList.copy(ox.getFirst()), r1);
        MathElement node = MathAtom.buildNode(ox.getType(), ox.getBody(), children, ox.getLabel());
        return new ConsList(node, positions);
    }

    /**
     * Descend le long du chemin 'positions' (sur 'depth' niveaux) et efface a l'endroit atteint.
     */
    private static MathElement deleteInTree(BoardView ctx, int depth, MathElement xx, MathElement positions, boolean del, boolean columnMode, boolean rowMode) {
        // The deletion is refused when the path starts with a side flag pointing away from it:
        // backspace before the element, or del after it.
        MathElement zk = ConsList.car(positions);
        if (zk == TagKeys.DrapeauDevant && !del || zk == TagKeys.DrapeauDerriere && del) {
            return null;
        }
        CellLookup.normalizePath(positions, xx);
        // At the top of a section, erasing across a paragraph boundary joins paragraph k3 with
        // paragraph k3 + 1. This happens for del at a paragraph's end, for del in an empty
        // paragraph, and for backspace at a paragraph's start.
        if (depth == 1 && xx.getType() == TagKeys.tagSection) {
            // fusion de deux paragraphes voisins
            boolean emptyParagraph = CellLookup.isInEmptyParagraph(positions, xx) && del;
            if (CellLookup.isAtEndOf(TagKeys.tagParagraphe, positions, xx) && del || emptyParagraph || CellLookup.isAtStartOf(TagKeys.tagParagraphe, positions, xx) && !del) {
                int k3 = ConsList.carInt(positions);
                // For backspace, the cursor paragraph is the second of the pair, so k3 steps back
                // to the previous paragraph.
                if (!del) {
                    k3--;
                }
                MathElement ks = MathAtom.childAt(xx, k3);
                MathElement n2 = MathAtom.childAt(xx, k3 + 1);
                if (ks != null && n2 != null) {
                    // In mode 5 the merge is refused if either paragraph starts with a boxed
                    // element.
                    if (ctx.getMode() == 5 && (MathAtom.isBoxed(MathAtom.firstChild(ks)) || MathAtom.isBoxed(MathAtom.firstChild(n2)))) {
                        return null;
                    }
                    MathElement n1;
                    // When the first paragraph is empty and del is pressed, its own items are
                    // dropped (n1 is null). Only the blank and the next paragraph's items remain.
                    if (emptyParagraph) {
                        n1 = null;
                    } else {
                        n1 = ConsList.copy(ks.getFirst());
                    }
                    // dimmilieu is the index of the blank placed between the two item lists.
                    // deleteRangeInRow then erases just that index, and the items around it are
                    // merged there. For example, three items in ks give a blank at index 3.
                    int dimmilieu = ConsList.length(n1);
                    MathElement joined = ConsList.appendNewItem(n1, WordTerm.blankWord(n2.getLabel()));
                    MathElement rest = ConsList.copy(n2.getFirst());
                    MathElement merged = deleteRangeInRow(ctx, MathAtom.buildNode(TagKeys.tagParagraphe, ks.getBody(), ConsList.concat(joined, rest), ks.getLabel()), dimmilieu, dimmilieu);
                    // Removing index k3 shifts n2 down to k3. replaceChild then puts the merged
                    // paragraph there, so two paragraphs become one.
                    MathElement sections = ConsList.removeAt(ConsList.copy(xx.getFirst()), k3);
                    MathElement s5 = MathAtom.buildNode(TagKeys.tagSection, xx.getBody(), sections, xx.getLabel());
                    if (ctx.getMode() == 5) {
                        int j1 = TextFonts.getIdValue(ks);
                        int j2 = TextFonts.getIdValue(n2);
                        // In mode 5 the ids of both paragraphs, read with TextFonts.getIdValue,
                        // are recorded as a pair.
                        ctx.recordEdit(new ConsList(j1, j2));
                    }
                    return ExprBuilder.replaceChild(s5, k3, merged);
                }
            }
        }
        // A box operator reached at depth 1 is not descended into; deleteWithContext handles it as
        // a whole.
        if (depth == 1 && MathAtom.isBoxOperator(xx)) {
            return deleteWithContext(ctx, xx, positions, del, columnMode, rowMode);
        }
        // Descends one level. The first path item is the child index, and the child returned by
        // the recursive call replaces the old one at that index.
        if (depth > 0) {
            int k3 = ConsList.carInt(positions);
            return ExprBuilder.replaceChild(xx, k3, deleteInTree(ctx, depth - 1, MathAtom.childAt(xx, k3), ConsList.cdr(positions), del, columnMode, rowMode));
        }
        // At depth 0 the node decides the handler: a paragraph, a WordTerm, or anything else
        // treated as a structured element.
        if (xx.getType() == TagKeys.tagParagraphe) {
            return deleteInRow(ctx, xx, positions, del, columnMode, rowMode);
        }
        if (xx instanceof WordTerm) {
            return deleteInAlgebra(xx, positions, del);
        }
        return deleteWithContext(ctx, xx, positions, del, columnMode, rowMode);
    }

    /**
     * Indique si le chemin 'dy' designe directement une ligne d'une matrice,
     * d'une table ou d'un tableau.
     */
    public static boolean isAdjacentPrefix(MathElement dx, MathElement dy) {
        MathElement lafi1;
        // Looks for an enclosing matrix, table or tableau along dy, matched through tagGroupe.
        lafi1 = CellLookup.findMatchingCell(dx, dy, TagKeys.tagGroupe,
            new ConsList(
                TagKeys.tagMatrice,
                TagKeys.tagTable,
                TagKeys.tagTableau
            )
        );
        if (lafi1 == TagKeys.tagRien) {
            return false;
        }
        // dy qualifies only when it is exactly one step below that table. For example, a table at
        // path (0 2) with dy (0 2 1) gives true, while dy (0 2 1 0) gives false.
        if (ConsList.length(dy) == ConsList.length(lafi1) + 1) {
            return true;
        }
        return false;
    }

    /**
     * Efface la selection 'containerPath' dans 'xx'.
     */
    public static MathElement deleteFromPosition(BoardView ctx, MathElement xx, MathElement containerPath, boolean del) {
        if (containerPath == null) {
            // element vide, remplacer par du vide
            MathElement t0 = LayoutBox.makeSubsection(xx.getBody(), xx.getLabel());
            // A null path selects the whole of xx, which is replaced by an empty subsection. This
            // returns a two-item result, without the third tagRien item used in handleDeletion.
            return new ConsList(t0, CellLookup.buildChildren(ctx, t0));
        }
        // A selection's tagExpression head is no step of the path.
        if (ConsList.car(containerPath) == TagKeys.tagExpression) {
            // Strips the tagExpression head so that positions are pure child steps.
            containerPath = ConsList.cdr(containerPath);
        }
        // positions is the path of the element holding the selection, and quot2 is its length.
        MathElement positions = CellLookup.findSelectionRoot(xx, containerPath);
        if (positions == TagKeys.tagRien) {
            return null;
        }
        int quot2 = ConsList.length(positions);
        MathElement t0 = CellLookup.getCellAt(positions, xx);
        // When that element is a matrix row and the selection is one step below it, the selected
        // cells are emptied in place rather than removed, so the row keeps its cell count.
        if (t0.getType() == TagKeys.tagMatLi && ConsList.length(containerPath) == quot2 + 1) {
            // cellules selectionnees dans une ligne de matrice : les vider
            MathElement bk = ConsList.lastElement(containerPath);
            // The last step is either one index or a list whose tail holds the selected indices.
            // With del, a multi-cell list returns null.
            MathElement gl;
            if (bk instanceof ConsList) {
                if (del) {
                    return null;
                }
                gl = ConsList.cdr(bk);
            } else {
                gl = new ConsList(bk);
            }
            MathElement v1 = t0.getFirst();
            MathElement h = null;
            int z = 0;
            // Each cell whose index z is in gl is replaced by an empty cell of a matching kind: a
            // one-space text cell, an empty section, or an empty element. For example, gl (1 2) on
            // a four-cell row empties cells 1 and 2 and leaves 0 and 3 alone.
            while (v1 != null) {
                MathElement m5 = ConsList.car(v1);
                if (ConsList.member(IntTerm.createFromCode(z), gl) != null) {
                    if (m5.getType() == TagKeys.tagTexte) {
                        m5 = newTextCell(m5.getLabel());
                    } else if (m5.getType() == TagKeys.tagSection) {
                        m5 = LayoutBox.makeSection(m5.getBody(), m5.getLabel());
                    } else {
                        m5 = MathAtom.emptyElement(t0.getLabel());
                    }
                }
                // h is built back to front with cons, and it is reversed once when the row is
                // rebuilt.
                h = ConsList.cons(m5, h);
                v1 = ConsList.cdr(v1);
                z++;
            }
            MathElement newRoot = ExprBuilder.replaceAtPath(xx, positions, MathAtom.buildNode(t0.getType(), null, ConsList.reverseInPlace(h), t0.getLabel()));
            // The selection path is adjusted against the new tree with the "gauche" option.
            MathElement newPath = CellLookup.adjustPath(newRoot, containerPath, "gauche");
            // The result is wrapped in a one-element list, the same shape as the proposal lists
            // built elsewhere in this class.
            return new ConsList(new ConsList(newRoot, newPath, TagKeys.tagRien));
        }
        return deleteAtLevel(ctx, quot2, xx, containerPath);
    }

    /**
     * Descend de 'depth' niveaux le long de 'containerPath' puis efface la selection.
     */
    public static MathElement deleteAtLevel(BoardView ctx, int depth, MathElement xx, MathElement containerPath) {
        // A path ending in a Symbol is only logged; processing continues either way.
        if (ConsList.lastElement(containerPath) instanceof Symbol) {
            StringUtil.log(new StringBuilder("deleteOuBackSpaceSelectionRec, pp=").append(containerPath).toString());
        }
        // An empty path at depth 0 on a section clears the section, with the cursor at (0, 0,
        // DrapeauDevant). In mode 5 the old section is recorded first.
        if (depth == 0 && containerPath == null && xx.getType() == TagKeys.tagSection) {
            // chemin vide : remplacer la section par une section vide
            if (ctx.getMode() == 5) {
                ctx.recordEdit(xx);
            }
            return new ConsList(LayoutBox.makeSection(xx.getBody(), xx.getLabel()), new ConsList(IntTerm.zero, IntTerm.zero, TagKeys.DrapeauDevant), TagKeys.tagRien);
        }
        // A one-step path in a section or paragraph is either one index or a range list. The
        // range's second item is the first index and its last item is the last index. For example,
        // (tagPlage 2 3 4) erases items 2 through 4.
        if (depth <= 1 && ConsList.length(containerPath) == 1 && (xx.getType() == TagKeys.tagSection || xx.getType() == TagKeys.tagParagraphe)) {
            // suppression d'un element ou d'une plage d'elements d'une section ou d'un paragraphe
            MathElement range = ConsList.car(containerPath);
            int j1;
            int k3;
            if (range instanceof ConsList) {
                j1 = ConsList.secondInt(range);
                k3 = IntTerm.getIndex(ConsList.lastElement(range));
            } else {
                j1 = IntTerm.getIndex(range);
                k3 = j1;
            }
            return deleteRangeInRow(ctx, xx, j1, k3);
        }
        // At depth 1, a path exactly one step under a matrix, table or tableau removes the
        // selected rows through deleteRowOrColumn with 'L'. positions is null, so the cursor
        // column becomes 0.
        if (depth == 1 && isAdjacentPrefix(xx, containerPath)) {
            return deleteRowOrColumn(ctx, xx, null, containerPath, 'L');
        }
        if (depth > 0) {
            int k3 = ConsList.carInt(containerPath);
            // Descends one step and rebuilds xx with the result at index k3.
            return ExprBuilder.rebuildChild(xx, k3, deleteAtLevel(ctx, depth - 1, MathAtom.childAt(xx, k3), ConsList.cdr(containerPath)));
        }
        // At depth 0, any selection not matched above goes to the generic
        // ExprBuilder.deleteSelection.
        return ExprBuilder.deleteSelection(xx, containerPath, true);
    }

    /**
     * Supprime les elements 'niveau' a 'drapeau' (inclus) d'une section ou d'un paragraphe,
     * en fusionnant si besoin les elements qui deviennent voisins.
     */
    private static MathElement deleteRangeInRow(BoardView ctx, MathElement xx, int niveau, int drapeau) {
        // Any exception in the merge is logged and turned into null, so a failing case produces no
        // result rather than an error.
        try {
            int quot = MathAtom.countChildren(xx);
            // lenquot counts the removed items, both ends included: niveau 2 and drapeau 4 give 3.
            int lenquot = drapeau - niveau + 1;
            MathElement enTeteb = xx.getType();
            MathElement ks = xx.getBody();
            String fd = xx.getLabel();
            // In mode 5, a section records the sublist about to be removed before the cut is made.
            if (enTeteb == TagKeys.tagSection && ctx.getMode() == 5) {
                ctx.recordEdit(MathAtom.withChildren(xx, ConsList.takeFirst(ConsList.tailAt(xx.getFirst(), niveau), lenquot)));
            }
            // Removing every child leaves an empty paragraph, or an empty section labelled like
            // the former first child, with the cursor before it.
            if (quot == lenquot) {
                // tout est supprime : remplacer par un element vide
                MathElement empty;
                if (enTeteb == TagKeys.tagParagraphe) {
                    empty = LayoutBox.makeParagraph(ks, fd);
                } else {
                    empty = LayoutBox.makeSection(ks, MathAtom.firstChild(xx).getLabel());
                }
                return new ConsList(empty, new ConsList(TagKeys.DrapeauDevant));
            }
            if (ctx.getMode() == 5) {
                MathElement scz = MathAtom.childAt(xx, niveau);
                if (MathAtom.isBoxed(scz)) {
                    ctx.recordEdit(scz);
                }
            }
            MathElement children = xx.getFirst();
            MathElement result = null;
            // matLi keeps the children before niveau and after drapeau. For example, with 6
            // children, niveau 2 and drapeau 3, indices 0, 1, 4 and 5 remain.
            MathElement matLi = ConsList.concat(ConsList.takeFirst(children, niveau), ConsList.copy(ConsList.tailAt(children, drapeau + 1)));
            // At either end of the list there is no pair of neighbours to merge. The cut list is
            // returned with only a side flag as cursor: before for a cut at the start, after for a
            // cut at the end.
            if (niveau == 0 || drapeau == quot - 1) {
                MathElement node = MathAtom.buildNode(enTeteb, ks, matLi, fd);
                ConsList cursor;
                if (niveau == 0) {
                    cursor = new ConsList(TagKeys.DrapeauDevant);
                } else {
                    cursor = new ConsList(TagKeys.DrapeauDerriere);
                }
                return new ConsList(node, cursor);
            }
            // Both neighbours of the gap exist from here on. If either one is boxed or graded, the
            // deletion is refused.
            MathElement matLi1 = MathAtom.childAt(xx, niveau - 1);
            MathElement matLi2 = MathAtom.childAt(xx, drapeau + 1);
            if (MathAtom.isBoxed(matLi1) || MathAtom.isBoxed(matLi2) || QuizScoreBuilder.isGraded(matLi1) || QuizScoreBuilder.isGraded(matLi2)) {
                return null;
            }
            // In a section, or when exactly one neighbour is a blank, the neighbours stay
            // separate. The cursor goes before index niveau, where the old right neighbour now
            // sits.
            if (enTeteb == TagKeys.tagSection || matLi1.getType() == TagKeys.tagBlanc && matLi2.getType() != TagKeys.tagBlanc || matLi1.getType() != TagKeys.tagBlanc && matLi2.getType() == TagKeys.tagBlanc) {
                // pas de fusion : les voisins restent separes
                MathElement node = MathAtom.buildNode(enTeteb, ks, matLi, fd);
                ConsList cursor = new ConsList(IntTerm.createFromCode(niveau), TagKeys.DrapeauDevant);
                return new ConsList(node, cursor);
            }
            // br and fin are the ranks of the formula-merge and text-merge proposals. They start
            // at 3 and 5 and swap when the longer of two spaceless texts belongs to a formula.
            int br = 3;
            int fin = 5;
            // lg requests a formula merge, d4 requests a text merge, and b7 marks two blanks,
            // which take only the text merge.
            boolean lg = false;
            boolean d4 = false;
            boolean b7 = matLi1.getType() == TagKeys.tagBlanc && matLi2.getType() == TagKeys.tagBlanc;
            String texte1 = FormulaInsertion.toText(matLi1, 'V');
            String texte2 = FormulaInsertion.toText(matLi2, 'V');
            if (!b7) {
                // Two formulas, an image or an element with a table lead to a formula merge. Two
                // spaceless texts lead to a text merge, plus a formula merge unless both are
                // words. Text that contains a space leads to a formula merge.
                if (matLi1 instanceof NumberFormula && matLi2 instanceof NumberFormula) {
                    lg = true;
                } else if (MathElement.combineNodes(matLi1, TagKeys.tagImage) != null || MathElement.combineNodes(matLi2, TagKeys.tagImage) != null) {
                    lg = true;
                } else if (MathElement.combineNodes(matLi1, TagKeys.tagAvecTable) != null || MathElement.combineNodes(matLi2, TagKeys.tagAvecTable) != null) {
                    lg = true;
                } else if (texte1.indexOf(" ") < 0 && texte2.indexOf(" ") < 0) {
                    if (matLi1.getType() == TagKeys.tagMot && matLi2.getType() == TagKeys.tagMot) {
                        d4 = true;
                    } else {
                        lg = true;
                        d4 = true;
                        if (texte1.length() > texte2.length() && matLi1 instanceof NumberFormula
                                || texte2.length() > texte1.length() && matLi2 instanceof NumberFormula) {
                            br = 5;
                            fin = 3;
                        }
                    }
                } else {
                    lg = true;
                }
            }
            if (lg && !d4 && !b7) {
                MathElement cursor = ConsList.appendNewItem(new ConsList(niveau - 1), TagKeys.DrapeauDerriere);
                // For a formula-only merge, matLi2 is first pasted after the left neighbour, into
                // the row with the cut range and matLi2 both left out. A non-null paste result is
                // returned at once; otherwise the reparse below runs.
                result = EquationClipboard.pasteMath(ctx, false, matLi2, MathAtom.withChildren(xx, ConsList.concat(ConsList.takeFirst(xx.getFirst(), niveau), ConsList.copy(ConsList.tailAt(xx.getFirst(), drapeau + 2)))), cursor, TagKeys.tagRien, false);
                if (result != null) {
                    return result;
                }
            }
            if (d4 || b7) {
                // fusion textuelle des deux voisins
                String texte;
                // A formula is written as "[!" + label + "!" + its 'V' text + "]" before parsing.
                // Any other element uses its 'M' text.
                if (matLi1 instanceof NumberFormula) {
                    texte = new StringBuilder("[!").append(matLi1.getLabel()).append("!").append(texte1).append("]").toString();
                } else {
                    texte = MathElement.toText(matLi1, 'M', true);
                }
                // dimmilieu counts the items parsed from the left part alone. It becomes the
                // cursor offset inside the merged paragraph.
                int dimmilieu = MathAtom.countChildren(MathAtom.firstChild(MathElement.parseParagraph(null, texte, true, true, "telQuel", ks)));
                String texteSuivant;
                if (matLi2 instanceof NumberFormula) {
                    texteSuivant = new StringBuilder("[!").append(matLi2.getLabel()).append("!").append(texte2).append("]").toString();
                } else {
                    texteSuivant = MathElement.toText(matLi2, 'M', true);
                }
                // The two texts are joined with nothing between them and parsed together as one
                // paragraph.
                MathElement parsed = MathElement.parseParagraph(null, new StringBuilder(String.valueOf(texte)).append(texteSuivant).toString(), true, true, "telQuel", ks)
                        .getFirst();
                MathElement positions2;
                // For a text merge, a trailing blank from parsing is dropped when more than one
                // item was parsed.
                if (d4 && ConsList.length(parsed) > 1 && ConsList.lastElement(parsed).getType() == TagKeys.tagBlanc) {
                    positions2 = ConsList.takeFirst(parsed, ConsList.length(parsed) - 1);
                } else {
                    positions2 = ConsList.copy(parsed);
                }
                // The parsed items take the place of both neighbours, which sit at niveau - 1 and
                // niveau in matLi once the range is gone.
                MathElement joined = ConsList.concat3(ConsList.takeFirst(matLi, niveau - 1), positions2, ConsList.copy(ConsList.tailAt(matLi, niveau + 1)));
                MathElement bk = MathAtom.buildNode(TagKeys.tagParagraphe, ks, joined, fd);
                ConsList cursor = new ConsList(IntTerm.createFromCode(niveau - 1), IntTerm.createFromCode(dimmilieu), TagKeys.DrapeauDevant);
                MathElement label = WordTerm.wordFromLetters(Messages.translate("Texte"), "");
                // Each proposal is a five-item list: the paragraph, the cursor, tagRien, a label
                // and a rank. cons puts it at the front of result.
                result = ConsList.cons(new ConsList(bk, cursor, TagKeys.tagRien, label, IntTerm.createFromCode(fin)), result);
            }
            if (lg) {
                // fusion par analyse d'une formule contenant les deux voisins
                MathElement merged = ConsList.copy(matLi);
                // Style flags come from the left neighbour if it is a formula, otherwise from the
                // right one. They are reapplied to every candidate.
                MathElement styled = matLi2;
                if (matLi1 instanceof NumberFormula) {
                    styled = matLi1;
                }
                int[] flags = StyleUtil.styleFlags(MathAtom.normalizeNode(styled));
                String chaine1 = MathElement.toText(matLi1, 'M', false);
                String chaine2 = MathElement.toText(matLi2, 'M', false);
                // The two 'M' texts are joined with the cursor mark and reparsed. Each parse
                // candidate yields one proposal.
                for (MathElement positions1 = MathElement.parseMathWithCursor(ctx, new StringBuilder(String.valueOf(chaine1)).append(FormulaInsertion.CURSOR_MARK).append(chaine2).toString(), true,
                        matLi1.getLabel()); positions1 != null; positions1 = ConsList.cdr(positions1)) {
                    MathElement candidate = ConsList.car(positions1);
                    MathElement expo = StyleUtil.applyFlags(ConsList.car(candidate), flags);
                    // merged is rebuilt from matLi for each candidate. Removing niveau - 1 shifts
                    // the right neighbour into that slot, and setNth overwrites it with the
                    // candidate.
                    merged = ConsList.removeAt(ConsList.copy(matLi), niveau - 1);
                    ConsList.setNth(merged, niveau - 1, expo);
                    MathElement bk = MathAtom.buildNode(TagKeys.tagParagraphe, ks, merged, fd);
                    // The cursor is niveau - 1 followed by the candidate's own cursor path.
                    MathElement cursor = ConsList.cons(IntTerm.createFromCode(niveau - 1), ConsList.second(candidate));
                    MathElement label = MathElement.parseMath(null, Messages.translate("Math"), true, "");
                    result = ConsList.cons(new ConsList(bk, cursor, TagKeys.tagRien, label, IntTerm.createFromCode(br)), result);
                }
                return result;
            }
            return result;
        } catch (Exception ee) {
            StringUtil.log(new StringBuilder("deleteElementsDeMixte : ").append(ee.getMessage()).toString());
            return null;
        }
    }

    /**
     * Effacement a cote du curseur dans un paragraphe.
     */
    private static MathElement deleteInRow(BoardView ctx, MathElement xx, MathElement positions, boolean del, boolean columnMode, boolean rowMode) {
        // positions is aligned and may be moved onto the neighbouring item before its index is
        // read.
        adjustOnTarget(positions, xx, del);
        CellLookup.normalizePath(positions, xx);
        MathElement rest = ConsList.cdr(positions);
        int k3 = ConsList.carInt(positions);
        // There is nothing to erase at the paragraph's outer edges: backspace before item 0, or
        // del after the last item.
        if (!del && k3 == 0 && ConsList.car(rest) == TagKeys.DrapeauDevant || del && k3 == MathAtom.countChildren(xx) - 1 && ConsList.car(rest) == TagKeys.DrapeauDerriere) {
            return null;
        }
        MathElement xnx = MathAtom.childAt(xx, k3);
        // A one-letter word, an empty node, a boxed or graded element, or an image is removed
        // whole, with merging of its neighbours.
        if (xnx instanceof WordTerm && MathAtom.countChildren(xnx) == 1 || MathAtom.isEmptyNode(xnx) || MathAtom.isBoxed(xnx) || QuizScoreBuilder.isGraded(xnx) || xnx.getType() == TagKeys.tagImage) {
            // element supprime en entier
            return deleteRangeInRow(ctx, xx, k3, k3);
        }
        MathElement xnx2;
        // Otherwise the item is edited inside: a word through deleteInAlgebra, and anything else
        // through deleteWithContext. The result replaces it at k3.
        if (xnx instanceof WordTerm) {
            xnx2 = deleteInAlgebra(xnx, rest, del);
        } else {
            xnx2 = deleteWithContext(ctx, xnx, rest, del, columnMode, rowMode);
        }
        return ExprBuilder.replaceChild(xx, k3, xnx2);
    }

    /**
     * Place le curseur du cote de l'element voisin existant lorsqu'il est
     * en bordure d'un element d'un paragraphe.
     */
    private static void adjustCursorDirection(MathElement containerPath, MathElement xx, boolean del) {
        // Stops at a symbolic step or at any node that is not a LayoutBox. Above a paragraph, it
        // recurses into the child named by the first step.
        if (ConsList.car(containerPath) instanceof Symbol) {
            return;
        }
        if (!(xx instanceof LayoutBox)) {
            return;
        }
        if (xx.getType() != TagKeys.tagParagraphe) {
            adjustCursorDirection(ConsList.cdr(containerPath), MathAtom.childFor(xx, ConsList.car(containerPath)), del);
            return;
        }
        // A second step that is an index means the cursor is inside an item rather than on its
        // edge, so nothing moves.
        if (ConsList.second(containerPath) instanceof IntTerm) {
            return;
        }
        // findParentCell gives the previous and next neighbours. The cursor turns toward whichever
        // one exists, and toward the deletion side when both exist.
        MathElement neighbours = CellLookup.findParentCell(xx, containerPath);
        MathElement previous = ConsList.car(neighbours);
        MathElement next = ConsList.second(neighbours);
        boolean towardNext;
        if (previous == null) {
            towardNext = true;
        } else if (next == null) {
            towardNext = false;
        } else if (del) {
            towardNext = true;
        } else {
            towardNext = false;
        }
        // For example, del with the cursor after item 2 moves it to before item 3, and backspace
        // before item 3 moves it to after item 2.
        if (towardNext && ConsList.lastElement(containerPath) == TagKeys.DrapeauDerriere) {
            CellLookup.shiftCursor(containerPath, 1, TagKeys.DrapeauDevant);
        } else if (!towardNext && ConsList.lastElement(containerPath) == TagKeys.DrapeauDevant) {
            CellLookup.shiftCursor(containerPath, -1, TagKeys.DrapeauDerriere);
        }
    }

    /**
     * A tagRien path is left alone. Otherwise the path is aligned for erasing, then turned toward
     * the neighbour on the deletion side.
     */
    private static void adjustOnTarget(MathElement positions, MathElement xx, boolean del) {
        if (positions == TagKeys.tagRien) {
            return;
        }
        PathAligner.align(xx, positions, TagKeys.alignEffacement);
        adjustCursorDirection(positions, xx, del);
    }

    /** Ajuste le curseur aux bords des operandes d'un operateur infixe 2D. */
    private static void adjustSpacing(MathElement positions, MathElement xx, boolean del) {
        // Recurses until only an index and a flag remain, then acts only on nodes whose 2D
        // positioning is tagInfixe2D.
        if (ConsList.length(positions) > 2) {
            adjustSpacing(ConsList.cdr(positions), MathAtom.childFor(xx, ConsList.car(positions)), del);
            return;
        }
        if (MathElement.combineNodes(xx.getType(), TagKeys.tagPositionnement2D) != TagKeys.tagInfixe2D) {
            return;
        }
        MathElement i1 = ConsList.car(positions);
        MathElement del1 = ConsList.lastElement(positions);
        int j1 = IntTerm.getIndex(i1);
        int k3 = MathAtom.countOperands(xx);
        MathElement labe = xx.getUpper();
        // Del after operand j1, or backspace before it, moves the cursor into the adjacent operand
        // when the operator entry between them in getUpper has no third item.
        if (del && del1 == TagKeys.DrapeauDerriere && j1 < k3 - 1) {
            if (ConsList.third(ConsList.nthElement(labe, j1)) == null) {
                CellLookup.shiftCursor(positions, 1, TagKeys.DrapeauDevant);
            }
        } else if (!del && del1 == TagKeys.DrapeauDevant && j1 > 0 && ConsList.third(ConsList.nthElement(labe, j1 - 1)) == null) {
            CellLookup.shiftCursor(positions, -1, TagKeys.DrapeauDerriere);
        }
    }

    /**
     * Effacement dans un element structure : lignes et colonnes de tables,
     * operateurs, ou texte d'algebre analyse a nouveau.
     */
    protected static MathElement deleteWithContext(BoardView ct, MathElement xx, MathElement positions, boolean del, boolean columnMode, boolean rowMode) {
        if (columnMode || rowMode) {
            // In column or row mode, rowPath is the row enclosing the cursor, if any.
            MathElement rowPath = CellLookup.findRowCells(xx, positions);
            // Backspace in a row removes the whole column or row. The row index or column index
            // must be at least the MathElement.compareNodes value for tagLignesFixes or
            // tagColonnesFixes of the container type. For example, with a value of 1, row 0 cannot
            // be removed but row 1 can.
            if (!del && rowPath != TagKeys.tagRien) {
                // suppression d'une colonne ou d'une ligne, sauf si elle est fixe
                char codeBiDelLC;
                if (columnMode) {
                    codeBiDelLC = 'C';
                } else {
                    codeBiDelLC = 'L';
                }
                // backMove starts at the row index inside the cursor path, so its first item is
                // the row and its second item is the column.
                MathElement backMove = ConsList.tailAt(positions, ConsList.length(rowPath) - 1);
                MathElement deb = CellLookup.findCellOf(rowPath, xx).getType();
                boolean flag;
                if (codeBiDelLC == 'L') {
                    flag = ConsList.carInt(backMove) >= MathElement.compareNodes(deb, TagKeys.tagLignesFixes);
                } else {
                    flag = ConsList.secondInt(backMove) >= MathElement.compareNodes(deb, TagKeys.tagColonnesFixes);
                }
                if (flag) {
                    return deleteRowOrColumn(ct, xx, positions, rowPath, codeBiDelLC);
                }
                return null;
            }
            if (del && rowPath != TagKeys.tagRien) {
                // With del, the path is cut one step below the row and marked DrapeauDedans, so
                // the cell's content is cleared instead.
                positions = ConsList.appendNewItem(ConsList.takeFirst(positions, ConsList.length(rowPath) + 1), TagKeys.DrapeauDedans);
            }
        }
        // A cursor inside a cell goes to deleteCellContent.
        if (ConsList.lastElement(positions) == TagKeys.DrapeauDedans) {
            return deleteCellContent(xx, positions, del, columnMode, rowMode);
        }
        // Alignment works on a copy, so the checks after it can still read the original positions.
        MathElement positions2 = ConsList.copy(positions);
        adjustSpacing(positions2, xx, del);
        PathAligner.align(xx, positions2, TagKeys.alignAlgebre);
        MathElement type = CellLookup.getCellAt(positions2, xx).getType();
        MathElement group = MathElement.combineNodes(type, TagKeys.tagGroupe);
        MathElement flag = ConsList.lastElement(positions2);
        // When the cursor faces the element on the deletion side (before it with del, after it
        // with backspace) and the type is separable, or a juxtaposition under backspace, the
        // enclosing operator is offered for removal.
        if ((flag == TagKeys.DrapeauDevant && del || flag == TagKeys.DrapeauDerriere && !del) && (MathElement.combineNodes(type, TagKeys.tagSeparable) != null || !del && group == TagKeys.tagJuxtaposition)) {
            return removeEnclosingOperator(xx, positions2, del);
        }
        MathElement operatorPath = CellLookup.findOperatorPath(positions);
        MathElement lastFlag = ConsList.lastElement(positions);
        // A cursor at an operand's edge facing a separable operator, that is after it with del or
        // before it with backspace, dissolves that operator.
        if (operatorPath != TagKeys.tagAucun && MathElement.combineNodes(CellLookup.getCellAt(operatorPath, xx).getType(), TagKeys.tagSeparable) != null && (lastFlag == TagKeys.DrapeauDevant && !del || lastFlag == TagKeys.DrapeauDerriere && del)) {
            return removeSeparableOperator(xx, positions, del);
        }
        // effacement dans le texte de la formule, puis nouvelle analyse
        int[] flags = StyleUtil.styleFlags(xx);
        // Fallback: the formula is written out as text with the cursor mark, one token or bracket
        // group next to the mark is cut, and the text is reparsed.
        StringBuffer buffer = new StringBuffer();
        MathAtom.writeWithCursor(xx, null, positions, FormulaInsertion.CURSOR_MARK, 'M', false, true, buffer);
        int cursorPos = buffer.indexOf(FormulaInsertion.CURSOR_MARK);
        if (cursorPos < 0) {
            return null;
        }
        int neighbourPos = -1;
        char neighbour = ' ';
        // neighbour is the character right after or right before cursorPos, depending on the
        // direction, or a space when there is none.
        if (del && cursorPos + 1 < buffer.length()) {
            neighbourPos = cursorPos + 1;
        }
        if (!del && cursorPos > 0) {
            neighbourPos = cursorPos - 1;
        }
        if (neighbourPos >= 0) {
            neighbour = buffer.charAt(neighbourPos);
        }
        boolean parenthesis = neighbour == '(' || neighbour == ')';
        boolean deleted = true;
        MathElement result = null;
        StringBuffer work = new StringBuffer();
        // mode rises by one each pass. The helpers stop succeeding after mode 1 for most
        // characters and after mode 2 for parentheses, which ends the loop.
        int mode = 1;
        // rank starts at 5 and drops by one each pass. When a parenthesis is involved and
        // Settings.favourParentheses is set, it rises instead.
        int rank = 5;
        while (deleted) {
            // Each pass starts from a fresh copy of the written buffer, so passes don't build on
            // one another.
            work.setLength(0);
            work.append(buffer);
            if (del) {
                deleted = deleteAfterCursor(mode, work, cursorPos);
            } else {
                deleted = deleteBeforeCursor(mode, work, cursorPos);
            }
            if (deleted) {
                MathAtom.normalizeBuffer(work);
                for (MathElement candidates = MathElement.parseMathWithCursor(ct, work.toString(), true, ""); candidates != null; candidates = ConsList.cdr(candidates)) {
                    MathElement candidate = ConsList.car(candidates);
                    // Each candidate's expression gets the saved style flags, and setCar writes
                    // the styled expression back into the candidate.
                    MathElement expo = StyleUtil.applyFlags(ConsList.car(candidate), flags);
                    MathAtom.traceStep("deleteOuBackSpaceDansAlgebre", expo);
                    ConsList.setCar(candidate, expo);
                    MathElement preview;
                    // Parentheses get a highlighted preview: "(@" or "@)" for the single bracket
                    // in mode 1, and "(@)" for the pair in mode 2.
                    if (parenthesis) {
                        String s1;
                        if (mode == 1) {
                            if (neighbour == '(') {
                                s1 = "(@";
                            } else {
                                s1 = "@)";
                            }
                        } else {
                            s1 = "(@)";
                        }
                        preview = MathAtom.buildNode(TagKeys.tagSurligne, null, new ConsList(MathElement.parseMath(null, s1, true, "")), "");
                    } else {
                        preview = MathAtom.previewOf(expo);
                    }
                    MathElement proposal = ConsList.appendItems(candidate, TagKeys.tagRien, preview, IntTerm.createFromCode(rank));
                    // A parenthesis proposal is kept only when it is less complex than xx. Other
                    // proposals are always kept.
                    if (!parenthesis || MathAtom.complexity(expo) < MathAtom.complexity(xx)) {
                        result = ConsList.cons(proposal, result);
                    }
                }
            }
            mode++;
            if (parenthesis && Settings.favourParentheses) {
                rank++;
                continue;
            }
            rank--;
        }
        // cons put later passes first, so the list is reversed to put mode 1 proposals first.
        return ConsList.reverseInPlace(result);
    }

    /**
     * Effacement a l'interieur d'une cellule (curseur "dedans") d'un operateur.
     */
    protected static MathElement deleteCellContent(MathElement xx, MathElement positions, boolean effacer, boolean columnMode, boolean rowMode) {
        // Finds the operator that owns the cell. pos is the cell's index within it, and arity
        // depends on the operator type.
        MathElement containerPath = CellLookup.findOperatorPath(positions);
        if (containerPath == TagKeys.tagAucun) {
            return null;
        }
        MathElement pMat = CellLookup.getCellAt(containerPath, xx);
        MathElement cellLabel2 = ConsList.nthElement(positions, ConsList.length(containerPath));
        MathElement type = pMat.getType();
        MathElement cell = MathAtom.childFor(pMat, cellLabel2);
        int sz = MathAtom.countChildren(pMat);
        MathElement first = MathAtom.firstChild(pMat);
        int pos = IntTerm.getIndex(cellLabel2);
        int arity = MathAtom.getOperatorArity(type);
        String label = pMat.getLabel();
        // A placeholder cell in an operator that allows blanks, outside a matrix row, becomes an
        // empty word with the cursor inside. The result is labelled efface with medium rank.
        if (!columnMode && !rowMode && type != TagKeys.tagMatLi && MathElement.combineNodes(type, TagKeys.tagBlanc) != null && MathAtom.isPlaceholder(cell)) {
            MathElement drap = ExprBuilder.withCursor(TagKeys.DrapeauDedans, MathAtom.emptyWord(cell.getLabel()));
            MathElement trans = ConsList.setNth(ConsList.copy(pMat.getFirst()), pos, drap);
            return ConsList.appendItems(ExprBuilder.replaceWithCursor(xx, containerPath, MathAtom.buildNode(pMat.getType(), pMat.getBody(), trans, label), true, true), TagKeys.tagRien, Symbol.of("efface"), IntTerm.rankMedium);
        }
        if (type == TagKeys.tagMatLi) {
            MathElement tablePath = ConsList.dropLast(containerPath);
            MathElement table = CellLookup.getCellAt(tablePath, xx);
            // Deleting a cell of a locked table does nothing.
            if (MathElement.combineNodes(table.getType(), TagKeys.tagVerrou) != null) {
                return null;
            }
            // A one-cell table is removed. Inside a non-separable WordTerm the deletion moves up
            // to the table's own cell; otherwise the table becomes an empty element with the
            // cursor inside.
            if (sz <= 1 && MathAtom.countChildren(table) <= 1) {
                MathElement outer = CellLookup.getCellAt(ConsList.dropLast(tablePath), xx);
                if (outer instanceof WordTerm && MathElement.combineNodes(outer.getType(), TagKeys.tagSeparable) == null) {
                    return deleteCellContent(xx, tablePath, effacer, columnMode, rowMode);
                }
                return ExprBuilder.replaceWithCursor(xx, tablePath, ExprBuilder.withCursor(TagKeys.DrapeauDedans, MathAtom.emptyElement(xx.getLabel())), true, true);
            }
            // Other cells of a matrix row go to deleteWithShift.
            return deleteWithShift(xx, positions, effacer, columnMode, rowMode);
        }
        MathElement replacement;
        // In a composed operator, deleting cell 1 keeps cells 0 and 2 as a tagPaire, and deleting
        // cell 2 keeps cells 0 and 1 as a tagJuxtaposition. The cursor goes after cell 0 on
        // backspace, and after the new node on del.
        if (type == TagKeys.tagCompose && pos > 0) {
            MathElement kept = first;
            if (!effacer) {
                kept = ExprBuilder.withCursor(TagKeys.DrapeauDerriere, kept);
            }
            MathElement newType;
            MathElement other;
            if (pos == 1) {
                newType = TagKeys.tagPaire;
                other = MathAtom.childAt(pMat, 2);
            } else {
                newType = TagKeys.tagJuxtaposition;
                other = MathAtom.childAt(pMat, 1);
            }
            replacement = MathAtom.buildNode(newType, null, new ConsList(kept, other), label);
            if (effacer) {
                replacement = ExprBuilder.withCursor(TagKeys.DrapeauDerriere, replacement);
            }
        } else if (arity == 1 && pos >= arity) {
            // Unary operator, cell beyond the operand. For pos 1 with an empty cell 2, or pos 2
            // with an empty cell 1, only the operand remains. pos 2 otherwise keeps cells 0 and 1.
            // pos 1 otherwise leaves a placeholder at 1 and keeps cell 2.
            MathElement kept = ExprBuilder.withCursor(TagKeys.DrapeauDevant, first);
            MathElement second = MathAtom.childAt(pMat, 1);
            MathElement third = MathAtom.childAt(pMat, 2);
            if (pos == arity && MathAtom.isVoid(third) || pos == arity + 1 && MathAtom.isVoid(second)) {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept), label);
            } else if (pos == arity + 1) {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept, second), label);
            } else {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept, MathAtom.placeholder(), third), label);
            }
        } else if (arity == 2 && pos >= arity) {
            // Binary operator, same scheme shifted by one: cells 2 and 3 follow the rules that
            // cells 1 and 2 follow in the unary case. The cursor goes after cell 0 on backspace,
            // or before cell 1 on del.
            MathElement kept = first;
            if (!effacer) {
                kept = ExprBuilder.withCursor(TagKeys.DrapeauDerriere, kept);
            }
            MathElement second = MathAtom.childAt(pMat, 1);
            if (effacer) {
                second = ExprBuilder.withCursor(TagKeys.DrapeauDevant, second);
            }
            MathElement third = MathAtom.childAt(pMat, 2);
            MathElement fourth = MathAtom.childAt(pMat, 3);
            if (pos == arity && MathAtom.isVoid(fourth) || pos == arity + 1 && MathAtom.isVoid(third)) {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept, second), label);
            } else if (pos == arity + 1) {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept, second, third), label);
            } else {
                replacement = MathAtom.buildNode(type, null, new ConsList(kept, second, MathAtom.placeholder(), fourth), label);
            }
        } else if (cellLabel2 == IntTerm.zero && (arity == 1 || sz == 1 || type == TagKeys.tagPaire || type == TagKeys.tagJuxtaposition)) {
            // Emptying the only operand removes the whole operator. When the operator sits in a
            // non-separable WordTerm, the deletion moves one level up instead.
            if (containerPath != null) {
                MathElement outer = CellLookup.getCellAt(CellLookup.findOperatorPath(containerPath), xx);
                if (outer instanceof WordTerm && MathElement.combineNodes(outer.getType(), TagKeys.tagSeparable) == null) {
                    return deleteCellContent(xx, containerPath, effacer, columnMode, rowMode);
                }
            }
            replacement = ExprBuilder.withCursor(TagKeys.DrapeauDedans, MathAtom.emptyElement(xx.getLabel()));
        } else if (arity != 2 && (arity < 102 || sz != 2) && type != TagKeys.tagCompose) {
            if ((arity != 101 || sz <= 1) && (arity != 102 || sz <= 2)) {
                StringUtil.log("deleteOuBackSpaceInterro : cas non prevu");
                return null;
            }
            replacement = ExprBuilder.removeOperand(pMat, new ConsList(cellLabel2), TagKeys.tagRien, true, 1);
        } else {
            // The remaining cases keep one operand: index 1 - pos, or 0 for tagCompose. The cursor
            // goes before it when cell 0 was deleted, and after it otherwise.
            int keptIndex;
            if (type == TagKeys.tagCompose) {
                keptIndex = 0;
            } else {
                keptIndex = 1 - pos;
            }
            MathElement kept = MathAtom.childAt(pMat, keptIndex);
            if (pos == 0) {
                replacement = ExprBuilder.withCursor(TagKeys.DrapeauDevant, kept);
            } else {
                replacement = ExprBuilder.withCursor(TagKeys.DrapeauDerriere, kept);
            }
        }
        if (replacement == null) {
            return null;
        }
        return ExprBuilder.replaceWithCursor(xx, containerPath, replacement, true, true);
    }

    /**
     * Effacement d'une cellule de ligne de matrice : vidage de la cellule
     * ou decalage des cellules suivantes de la ligne ou de la colonne.
     */
    protected static MathElement deleteWithShift(MathElement xx, MathElement positions, boolean effacer, boolean columnMode, boolean rowMode) {
        MathElement rowPath = CellLookup.findOperatorPath(positions);
        MathElement row = CellLookup.getCellAt(rowPath, xx);
        // posCell is the cell index within the row, and npos is the row index within the table;
        // both are read from the cursor path at the row's and the table's depths.
        int posCell = IntTerm.getIndex(ConsList.nthElement(positions, ConsList.length(rowPath)));
        MathElement tablePath = ConsList.dropLast(rowPath);
        MathElement table = CellLookup.getCellAt(tablePath, xx);
        int npos = IntTerm.getIndex(ConsList.nthElement(positions, ConsList.length(tablePath)));
        MathElement result = null;
        MathElement cell = MathAtom.childAt(row, posCell);
        // A placeholder cell becomes an empty word with the cursor inside, whatever the direction,
        // with high rank.
        if (!columnMode && !rowMode && MathAtom.isPlaceholder(cell)) {
            MathElement drap = ExprBuilder.withCursor(TagKeys.DrapeauDedans, MathAtom.emptyWord(cell.getLabel()));
            MathElement cells = ConsList.setNth(ConsList.copy(row.getFirst()), posCell, drap);
            MathElement newRow = MathAtom.buildNode(TagKeys.tagMatLi, row.getBody(), cells, row.getLabel());
            MathElement rows = ConsList.setNth(ConsList.copy(table.getFirst()), npos, newRow);
            return ConsList.appendItems(ExprBuilder.replaceWithCursor(xx, tablePath, MathAtom.buildNode(table.getType(), table.getBody(), rows, table.getLabel()), true, true), TagKeys.tagRien, Symbol.of("efface"), IntTerm.rankHigh);
        }
        // Without row or column mode, any other cell stays unchanged and the result is null.
        if (!columnMode && !rowMode) {
            return null;
        }
        // In row mode, except on the last cell, the cells after posCell move left and an empty
        // cell is appended, so the row keeps its length. For example, a b c d with posCell 1 gives
        // a c d followed by an empty cell.
        if (rowMode && posCell < MathAtom.countChildren(row) - 1) {
            // decaler la fin de la ligne vers la gauche
            MathElement cells = ConsList.appendNewItem(ConsList.removeAt(ConsList.copy(row.getFirst()), posCell), MathAtom.emptyElement(row.getLabel()));
            MathElement marked = ConsList.setNth(cells, posCell, ExprBuilder.withCursor(TagKeys.DrapeauDevant, ConsList.nthElement(cells, posCell)));
            MathElement newRow = MathAtom.buildNode(TagKeys.tagMatLi, row.getBody(), marked, row.getLabel());
            MathElement rows = ConsList.setNth(ConsList.copy(table.getFirst()), npos, newRow);
            result = ConsList.cons(ConsList.appendItems(ExprBuilder.replaceWithCursor(xx, tablePath, MathAtom.buildNode(table.getType(), table.getBody(), rows, table.getLabel()), true, true), TagKeys.tagRien, Symbol.of("DecaleLigne"), IntTerm.rankMedium),
                    result);
        }
        int rowCount = MathAtom.countChildren(table);
        // In column mode, except on the last row, each row from npos on takes the cell at posCell
        // from the row below it, and the last row gets an empty cell.
        if (columnMode && npos < rowCount - 1) {
            // decaler la fin de la colonne vers le haut
            MathElement rows = ConsList.copy(table.getFirst());
            MathElement newRows = null;
            int index = 0;
            while (rows != null) {
                MathElement current = ConsList.car(rows);
                if (index >= npos) {
                    MathElement moved;
                    if (index == rowCount - 1) {
                        moved = MathAtom.emptyElement(current.getLabel());
                    } else {
                        moved = MathAtom.childAt(ConsList.second(rows), posCell);
                    }
                    // The cursor goes before the cell that moved into the deleted position.
                    if (index == npos) {
                        moved = ExprBuilder.withCursor(TagKeys.DrapeauDevant, moved);
                    }
                    current = ExprBuilder.withChildAt(current, posCell, moved);
                }
                newRows = ConsList.appendNewItem(newRows, current);
                rows = ConsList.cdr(rows);
                index++;
            }
            MathElement rank = IntTerm.rankLow;
            if (columnMode) {
                rank = IntTerm.rankHigh;
            }
            // The column proposal is put in front of any row proposal built above.
            return ConsList.cons(ConsList.appendItems(ExprBuilder.replaceWithCursor(xx, tablePath, MathAtom.buildNode(table.getType(), table.getBody(), newRows, table.getLabel()), true, true), TagKeys.tagRien, Symbol.of("DecaleColonne"), rank),
                    result);
        }
        return result;
    }

    /**
     * Suppression de lignes ('L') ou d'une colonne ('C') d'une table.
     */
    protected static MathElement deleteRowOrColumn(BoardView ctx, MathElement xx, MathElement positions, MathElement rowPath, char what) {
        MathElement tablePath = ConsList.dropLast(rowPath);
        MathElement table = CellLookup.getCellAt(tablePath, xx);
        MathElement lastIndex = ConsList.lastElement(rowPath);
        MathElement selectedRows;
        // The last step of rowPath is either one row index or a list whose tail holds the selected
        // rows.
        if (lastIndex instanceof ConsList) {
            selectedRows = ConsList.cdr(lastIndex);
        } else {
            selectedRows = new ConsList(lastIndex);
        }
        int firstRow = ConsList.carInt(selectedRows);
        int column;
        if (positions == null) {
            column = 0;
        } else {
            column = IntTerm.getIndex(ConsList.nthElement(positions, ConsList.length(rowPath)));
        }
        // Rows are removed only while at least one row stays. Removed rows are collected for
        // recordEdit in mode 5.
        if (what == 'L' && MathAtom.countChildren(table) > ConsList.length(selectedRows)) {
            MathElement rows = ConsList.copy(table.getFirst());
            MathElement kept = null;
            MathElement removed = null;
            int index = 0;
            while (rows != null) {
                if (ConsList.member(IntTerm.createFromCode(index), selectedRows) == null) {
                    kept = ConsList.appendNewItem(kept, ConsList.car(rows));
                } else {
                    removed = ConsList.appendNewItem(removed, ConsList.car(rows));
                }
                rows = ConsList.cdr(rows);
                index++;
            }
            MathElement remaining = kept;
            if (MathAtom.isBoxed(table) && ctx.getMode() == 5) {
                ctx.recordEdit(MathAtom.withChildren(table, removed));
            }
            // The cursor row is clamped to the last remaining row. For example, deleting rows 3
            // and 4 of five leaves three rows, so firstRow 3 becomes 2.
            if (firstRow >= ConsList.length(remaining)) {
                firstRow = ConsList.length(remaining) - 1;
            }
            MathElement cursorRow = ConsList.nthElement(remaining, firstRow);
            // The cursor goes before the cell at the same column in that row.
            MathElement newTable = MathAtom.withChildren(table, ConsList.setNth(remaining, firstRow, ExprBuilder.withChildAt(cursorRow, column, ExprBuilder.withCursor(TagKeys.DrapeauDevant, MathAtom.childAt(cursorRow, column)))));
            MathElement replaced = ExprBuilder.replaceSubtree(xx, tablePath, newTable, true);
            MathElement newRoot = ConsList.car(replaced);
            MathElement newPath = ConsList.second(replaced);
            // When the table is the root and the cursor path is deeper, the path is rebuilt as
            // (row, column, DrapeauDevant). It steps back one row if the old row index is now past
            // the end.
            if (tablePath == null && ConsList.length(positions) > 2) {
                int cursorIndex = ConsList.nthInt(positions, 0);
                if (cursorIndex == MathAtom.countChildren(newTable)) {
                    cursorIndex--;
                }
                newPath = new ConsList(IntTerm.createFromCode(cursorIndex), ConsList.second(positions), TagKeys.DrapeauDevant);
            }
            return new ConsList(new ConsList(newRoot, newPath, TagKeys.tagRien, Symbol.of("supprLigne"), IntTerm.rankLow));
        }
        MathElement row = CellLookup.getCellAt(rowPath, xx);
        // A column is removed only when the row has more than one cell. A cursor on the last
        // column moves one column left.
        if (what == 'C' && MathAtom.countChildren(row) > 1) {
            MathElement rows = ConsList.copy(table.getFirst());
            MathElement newRows = null;
            MathElement removed = null;
            int cursorColumn = column;
            if (cursorColumn == MathAtom.countChildren(row) - 1) {
                cursorColumn--;
            }
            int index = 0;
            while (rows != null) {
                MathElement current = ConsList.car(rows);
                MathElement cells = ConsList.copy(current.getFirst());
                // The removed cell of every row is collected, so in mode 5 a boxed table can
                // record the whole column as one row.
                removed = ConsList.appendNewItem(removed, ConsList.nthElement(cells, column));
                MathElement remaining = ConsList.removeAt(cells, column);
                if (index == firstRow) {
                    remaining = ConsList.setNth(remaining, cursorColumn, ExprBuilder.withCursor(TagKeys.DrapeauDevant, ConsList.nthElement(remaining, cursorColumn)));
                }
                newRows = ConsList.appendNewItem(newRows, MathAtom.buildNode(TagKeys.tagMatLi, current.getBody(), remaining, current.getLabel()));
                rows = ConsList.cdr(rows);
                index++;
            }
            if (MathAtom.isBoxed(table) && ctx.getMode() == 5) {
                ctx.recordEdit(MathAtom.buildNode(TagKeys.tagMatLi, null, removed, ""));
            }
            String tableLabel = table.getLabel();
            // A text table keeps one width per column in its label. The width of the removed
            // column is dropped so the remaining widths stay aligned with the columns.
            if (MathAtom.isUnderOperator(table)) {
                // retirer la largeur de la colonne supprimee
                MathElement widths = ConsList.removeAt(StyleUtil.columnWidths(table), column);
                // The label is rebuilt as the stripped label, then COLUMN_WIDTHS, then the
                // remaining widths written with '0', then ";".
                tableLabel = new StringBuilder(String.valueOf(StyleUtil.stripColumnWidths(tableLabel))).append(StyleUtil.COLUMN_WIDTHS).append(MathElement.toText(widths, '0', false)).append(";")
                        .toString();
            }
            MathElement newTable = MathAtom.buildNode(table.getType(), table.getBody(), newRows, tableLabel);
            MathElement replaced = ExprBuilder.replaceSubtree(xx, tablePath, newTable, true);
            MathElement newRoot = ConsList.car(replaced);
            MathElement newPath = ConsList.second(replaced);
            // Same root-table case as for rows, but the column index is the one that gets clamped.
            if (tablePath == null && ConsList.length(positions) > 2) {
                int cursorIndex = ConsList.nthInt(positions, 1);
                if (cursorIndex == MathAtom.countChildren(MathAtom.firstChild(newTable))) {
                    cursorIndex--;
                }
                newPath = new ConsList(ConsList.car(positions), IntTerm.createFromCode(cursorIndex), TagKeys.DrapeauDevant);
            }
            return new ConsList(new ConsList(newRoot, newPath, TagKeys.tagRien, Symbol.of("supprCol"), IntTerm.rankLow));
        }
        // When neither branch applies, for instance the last rows or a single column, the whole
        // table becomes an empty element with the cursor inside.
        return new ConsList(new ConsList(MathAtom.emptyElement(table.getLabel()), new ConsList(TagKeys.DrapeauDedans), TagKeys.tagRien, Symbol.of("suppr"), IntTerm.rankLow));
    }

    /**
     * Propose de retirer l'operateur qui englobe le curseur, puis de vider l'element.
     */
    private static MathElement removeEnclosingOperator(MathElement xx, MathElement positions, boolean del) {
        // Builds up to two proposals for the operator at parentPath. One keeps its content, with
        // the cursor on the same side as before. The other empties it.
        MathElement flag = ConsList.lastElement(positions);
        MathElement parentPath = ConsList.dropLast(positions);
        MathElement parent = CellLookup.getCellAt(parentPath, xx);
        int count = MathAtom.countChildren(parent);
        MathElement type = parent.getType();
        MathElement group = MathElement.combineNodes(type, TagKeys.tagGroupe);
        boolean boxOperator = MathAtom.isBoxOperator(type);
        MathElement content = null;
        MathElement rank = IntTerm.rankHigh;
        // An image has no content to keep, so only the emptying proposal is made.
        if (parent.getType() == TagKeys.tagImage) {
            content = null;
        } else if (count == 1 && boxOperator) {
            MathElement inner = MathAtom.firstChild(parent);
            if (MathAtom.countChildren(inner) == 1) {
                content = MathAtom.firstChild(inner);
            }
        } else if (count != 1 && group != TagKeys.tagJuxtaposition) {
            // Several children of a non-box operator, other than a juxtaposition, are kept as a
            // tagSuite, but with low rank.
            if (count >= 2 && !boxOperator) {
                content = MathAtom.buildNode(TagKeys.tagSuite, null, ConsList.copy(parent.getFirst()), parent.getLabel());
                rank = IntTerm.rankLow;
            }
        } else {
            // A single child or a juxtaposition keeps the first child.
            content = MathAtom.firstChild(parent);
        }
        MathElement result = null;
        if (content != null) {
            MathElement kept = ExprBuilder.withCursor(flag, content);
            result = ConsList.appendNewItem(result, ConsList.appendItems(ExprBuilder.replaceSubtree(xx, parentPath, kept, true), TagKeys.tagRien, previewFor(xx, parentPath, kept), rank));
        }
        MathElement emptied = ExprBuilder.withCursor(TagKeys.DrapeauDedans, MathAtom.emptyElement(xx.getLabel()));
        // The emptying proposal always follows, with medium rank.
        return ConsList.appendNewItem(result, ConsList.appendItems(ExprBuilder.replaceSubtree(xx, parentPath, emptied, true), TagKeys.tagRien, previewFor(xx, parentPath, emptied), IntTerm.rankMedium));
    }

    /** Apercu d'une proposition : l'element remplace, surligne, si le resultat est vide. */
    private static MathElement previewFor(MathElement xx, MathElement path, MathElement replacement) {
        // When the replacement is empty, the preview shows the replaced element highlighted with
        // tagSurligne instead.
        if (MathAtom.isEmptyNode(replacement)) {
            return MathAtom.buildNode(TagKeys.tagSurligne, null, new ConsList(CellLookup.getCellAt(path, xx)), "");
        }
        return replacement;
    }

    /**
     * Retire un operateur separable voisin du curseur en regroupant ses operandes.
     */
    private static MathElement removeSeparableOperator(MathElement xx, MathElement positions, boolean del) {
        // A box operator at the root is left alone.
        if (MathAtom.isBoxOperator(xx.getType())) {
            return null;
        }
        MathElement operatorPath = CellLookup.findOperatorPath(positions);
        MathElement operator = CellLookup.getCellAt(operatorPath, xx);
        MathElement type = operator.getType();
        int count = MathAtom.countChildren(operator);
        MathElement replacement = null;
        // A one-cell row in a one-row table unwraps the whole table, so the replacement goes at
        // the table's path.
        if (count == 1 && type == TagKeys.tagMatLi) {
            MathElement tablePath = ConsList.dropLast(operatorPath);
            if (MathAtom.countChildren(CellLookup.getCellAt(tablePath, xx)) == 1) {
                MathElement content = MathAtom.firstChild(operator);
                replacement = ExprBuilder.withCursor(ConsList.lastElement(positions), content);
                operatorPath = tablePath;
            }
        } else if (count == 1) {
            // Any other single-operand operator is replaced by its operand, which carries the
            // cursor flag.
            MathElement content = MathAtom.firstChild(operator);
            replacement = ExprBuilder.withCursor(ConsList.lastElement(positions), content);
        } else if (count >= 2 && type != TagKeys.tagMatLi) {
            // index is the operand holding the cursor, which gets the cursor flag in the copied
            // operand list.
            int index = ConsList.nthInt(positions, ConsList.length(operatorPath));
            MathElement operands = ConsList.copy(operator.getFirst());
            MathElement current = ConsList.nthElement(operands, index);
            ConsList.setNth(operands, index, ExprBuilder.withCursor(ConsList.lastElement(positions), current));
            // Two operands (unless arity is 101), or an outer edge with nothing beyond it in the
            // deletion direction, dissolve the operator into a tagSuite of all operands.
            if (count == 2 && MathAtom.getOperatorArity(type) != 101 || index == 0 && !del || index == count - 1 && del) {
                replacement = MathAtom.buildNode(TagKeys.tagSuite, null, operands, operator.getLabel());
            } else {
                // Otherwise only the two operands around the separator are grouped into a
                // tagSuite. For example, operands a b c with del at index 0 give a suite of a and
                // b, followed by c.
                if (!del) {
                    index--;
                }
                MathElement left = ConsList.nthElement(operands, index);
                MathElement right = ConsList.nthElement(operands, index + 1);
                ConsList.setNth(operands, index, MathAtom.buildNode(TagKeys.tagSuite, null, new ConsList(left, right), operator.getLabel()));
                replacement = MathAtom.withChildren(operator, ConsList.removeAt(operands, index + 1));
            }
        }
        if (replacement == null) {
            return null;
        }
        return ExprBuilder.replaceWithCursor(xx, operatorPath, replacement, true, true);
    }

    /** Conversion entre tableau et table mathematique ("to_tableau" / "to_table_math"). */
    private static MathElement convertTable(MathElement xx, MathElement path, String cmd) {
        // Only the exact string to_tableau selects that direction; any other cmd converts to a
        // math table.
        boolean toTableau = cmd.equals("to_tableau");
        MathElement tablePath = CellLookup.findMatchingCell(xx, path, TagKeys.tagGroupe, new ConsList(TagKeys.tagTable, TagKeys.tagTableau));
        if (tablePath == TagKeys.tagRien) {
            return null;
        }
        MathElement table = CellLookup.getCellAt(tablePath, xx);
        // to_table_math applies only to text tables. to_tableau applies only to math tables
        // whose enclosing element is a paragraph.
        if (MathAtom.isUnderOperator(table)) {
            if (toTableau) {
                return null;
            }
        } else {
            if (!toTableau) {
                return null;
            }
            if (CellLookup.findCellOf(tablePath, xx).getType() != TagKeys.tagParagraphe) {
                return null;
            }
        }
        // The rebuilt table uses size 25 and the second item of xx's body as its style.
        MathElement newRoot = ExprBuilder.replaceAtPath(xx, tablePath, convertTableContent(table, 25, ConsList.second(xx.getBody()), toTableau));
        // The result is wrapped as a list of one proposal, with tagRien as both paths.
        return new ConsList(new ConsList(newRoot, TagKeys.tagRien, TagKeys.tagRien));
    }

    /**
     * Builds every cell anew. Toward a tableau, each cell becomes a section holding one paragraph
     * that ends in a blank. Toward a math table, each section gives one item from its first
     * non-blank paragraph.
     */
    private static MathElement convertTableContent(MathElement table, int size, MathElement style, boolean toTableau) {
        ConsList body = new ConsList(IntTerm.createFromCode(size), style);
        MathElement rows = table.getFirst();
        MathElement newRows = null;
        StringBuffer buffer = new StringBuffer();
        for (; rows != null; rows = ConsList.cdr(rows)) {
            MathElement cells = ConsList.car(rows).getFirst();
            MathElement newCells = null;
            for (; cells != null; cells = ConsList.cdr(cells)) {
                MathElement cell = ConsList.car(cells);
                MathElement newCell;
                if (toTableau) {
                    MathElement paragraph;
                    if (cell.getType() == TagKeys.tagTexte) {
                        String s1 = MathElement.toText(cell, '0', false);
                        // Text that doesn't end in a space, or is empty, gets a space appended, so
                        // the parsed paragraph ends with a blank.
                        if (s1.equals("") || s1.charAt(s1.length() - 1) != ' ') {
                            s1 = new StringBuilder(String.valueOf(s1)).append(" ").toString();
                        }
                        paragraph = MathElement.parseParagraph(null, s1, true, true, "", body);
                    } else {
                        // Any other cell becomes its element followed by one blank, or just the
                        // blank when the cell is empty.
                        MathElement content = new ConsList(WordTerm.blanks(1, ""));
                        if (!MathAtom.isEmptyNode(cell)) {
                            content = ConsList.cons(cell, content);
                        }
                        paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, body, content, "");
                    }
                    newCell = MathAtom.buildNode(TagKeys.tagSection, body, new ConsList(paragraph), "");
                } else {
                    if (cell.getType() != TagKeys.tagSection) {
                        newCell = null;
                    } else {
                        MathElement paragraphs;
                        // Skips leading blank paragraphs. A section with no other paragraph gives
                        // an empty word.
                        for (paragraphs = cell.getFirst(); paragraphs != null && LayoutBox.isBlank(ConsList.car(paragraphs)); paragraphs = ConsList.cdr(paragraphs)) {
                        }
                        if (paragraphs == null) {
                            newCell = null;
                        } else {
                            MathElement paragraph = ConsList.car(paragraphs);
                            MathElement elements = ConsList.compact(paragraph.getFirst());
                            buffer.setLength(0);
                            if (elements == null) {
                                newCell = null;
                            } else {
                                newCell = ConsList.car(elements);
                                // Several items are joined as text and cut to 20 characters. For
                                // example, 25 characters of joined text keep their first 20.
                                if (ConsList.length(elements) > 1) {
                                    // plusieurs elements : garder un texte d'au plus 20 caracteres
                                    for (; elements != null; elements = ConsList.cdr(elements)) {
                                        buffer.append(MathElement.toText(ConsList.car(elements), '0', false));
                                    }
                                    if (buffer.length() > 20) {
                                        buffer.setLength(20);
                                    }
                                    newCell = WordTerm.wordFromLetters(buffer.toString(), paragraph.getLabel());
                                } else if (MathAtom.isBoxed(newCell)) {
                                    // A boxed item is converted recursively at size 10. Any other
                                    // item that is not a formula is reduced to plain text.
                                    newCell = convertTableContent(newCell, 10, style, toTableau);
                                } else if (!(newCell instanceof NumberFormula)) {
                                    newCell = FormulaInsertion.toPlainText(newCell, '0');
                                }
                            }
                        }
                    }
                    if (newCell == null) {
                        newCell = MathAtom.emptyWord("");
                    }
                }
                newCells = ConsList.cons(newCell, newCells);
            }
            newRows = ConsList.cons(MathAtom.buildNode(TagKeys.tagMatLi, null, ConsList.reverseInPlace(newCells), ""), newRows);
        }
        MathElement type = table.getType();
        MathElement newType;
        if (toTableau) {
            newType = MathElement.combineNodes(type, Symbol.named("tableauAssocie"));
        } else {
            newType = MathElement.combineNodes(type, Symbol.named("tableMathAssociee"));
        }
        // If the type has no associated target type, the table is returned unchanged.
        if (newType == null) {
            return table;
        }
        return MathAtom.buildNode(newType, null, ConsList.reverseInPlace(newRows), "");
    }

    /** Duplique la formule designee, a la suite dans son paragraphe. */
    private static MathElement duplicateElement(BoardView ctx, MathElement xx, MathElement cursorPath, MathElement selectionPath) {
        MathElement rowPath;
        // A selection names the element directly. With only a cursor, the element is the row item
        // named by the next cursor step.
        if (selectionPath != TagKeys.tagRien) {
            rowPath = CellLookup.findRowPath(xx, selectionPath);
        } else {
            if (cursorPath == TagKeys.tagRien) {
                return null;
            }
            rowPath = CellLookup.findRowPath(xx, cursorPath);
            int depth = ConsList.length(rowPath);
            // A cursor path too short to name an item inside the row gives null.
            if (depth >= ConsList.length(cursorPath) - 1) {
                return null;
            }
            MathElement index = ConsList.nthElement(cursorPath, depth);
            selectionPath = ConsList.appendNewItem(ConsList.copy(rowPath), index);
        }
        MathElement element = CellLookup.getCellAt(selectionPath, xx);
        // Only an unboxed formula is duplicated. A new paragraph holding the element and a blank
        // is inserted after the row, and the cursor moves to its first item.
        if (element instanceof NumberFormula && !MathAtom.isBoxed(element)) {
            MathElement copy = MathAtom.withChildren(CellLookup.getCellAt(rowPath, xx), new ConsList(element, WordTerm.blanks(1, element.getLabel())));
            MathElement sectionPath = ConsList.dropLast(rowPath);
            MathElement section = CellLookup.getCellAt(sectionPath, xx);
            int index = IntTerm.getIndex(ConsList.lastElement(rowPath));
            MathElement newRoot = ExprBuilder.replaceAtPath(xx, sectionPath, MathAtom.withChildren(section, ConsList.insertAt(ConsList.copy(section.getFirst()), index + 1, copy)));
            MathElement newPath = ConsList.appendItemPair(sectionPath, IntTerm.createFromCode(index + 1), IntTerm.zero);
            MathElement fK = TagKeys.tagRien;
            // Here the path is the third item and tagRien the second.
            return new ConsList(new ConsList(newRoot, fK, newPath));
        }
        return null;
    }

    /**
     * Retire d'une selection multiple les espaces situes a ses deux bouts.
     */
    public static MathElement trimSelectionBlanks(MathElement node, MathElement dxy) {
        if (dxy == null) {
            return dxy;
        }
        // A plain index, not a range, is returned as it is.
        MathElement last = ConsList.lastElement(dxy);
        // A plain index, not a range, has no ends to trim; nor has the bare head of a whole tree.
        if (!(last instanceof ConsList)) {
            return dxy;
        }
        MathElement parentPath = ConsList.dropLast(dxy);
        MathElement parent = CellLookup.getCellAt(parentPath, node);
        // For a range of at least two indices in a LayoutBox, a blank at the first or last index
        // is dropped. If one index remains, it becomes a plain step. For example, (tagPlage 3 4 5)
        // with 3 and 5 blank becomes 4.
        if (parent instanceof LayoutBox && ConsList.length(last) > 2) {
            MathElement drx = ConsList.cdr(last);
            if (MathAtom.childFor(parent, ConsList.car(drx)).getType() == TagKeys.tagBlanc) {
                drx = ConsList.cdr(drx);
            }
            if (ConsList.length(drx) > 1 && MathAtom.childFor(parent, ConsList.lastElement(drx)).getType() == TagKeys.tagBlanc) {
                drx = ConsList.dropLast(drx);
            }
            if (ConsList.length(drx) == 1) {
                return ConsList.appendNewItem(parentPath, ConsList.car(drx));
            }
            return ConsList.appendNewItem(parentPath, ConsList.cons(TagKeys.tagPlage, drx));
        }
        return dxy;
    }

    /** Codage / decodage du texte d'un element de code. */
    private static MathElement encodeElement(BoardView ctx, MathElement xx, String cmd) {
        // Works only when coding is enabled and xx is a code element. Its text comes from the
        // first child of its first child, trimmed.
        if (!AppState.codingEnabled) {
            return null;
        }
        if (xx.getType() != TagKeys.tagCode) {
            return null;
        }
        String text = MathElement.toPlainString(MathAtom.firstChild(MathAtom.firstChild(xx))).trim();
        String converted;
        // Only the exact string coder encrypts; any other cmd reaching here decrypts.
        if (cmd.equals("coder")) {
            converted = MathElement.encryptText(text);
        } else {
            converted = MathElement.decryptText(text);
        }
        // The converted text is parsed as a paragraph and inserted through insertParagraphText.
        // The result has high rank and the command name as label.
        MathElement newRoot = FormulaInsertion.insertParagraphText(MathElement.parseParagraph(ctx, converted, true, false, "", xx.getBody()), xx, xx.getBody(), true);
        return new ConsList(new ConsList(newRoot, TagKeys.tagRien, TagKeys.tagRien, Symbol.named(cmd), IntTerm.rankHigh));
    }

    /**
     * Commandes d'edition : couleurs, cadre, citations, titres, conversions, zoom, codage...
     */
    public static MathElement handleCommand(BoardView ctx, MathElement xx, MathElement cursorPath, MathElement selectionPath, String cmd, boolean decrease, boolean increase) {
        // coder and decoder skip all the other handling and go straight to encodeElement.
        if (!cmd.equals("coder") && !cmd.equals("decoder")) {
            if (cmd.equals("dupliquer")) {
                return duplicateElement(ctx, xx, cursorPath, selectionPath);
            }
            // The selection takes precedence over the cursor as the target. With neither, nothing
            // happens.
            MathElement targetPath = selectionPath;
            if (targetPath == TagKeys.tagRien) {
                targetPath = cursorPath;
            }
            if (targetPath == TagKeys.tagRien) {
                return null;
            }
            MathElement result = null;
            // Colour commands are handled after this block, at the selection check further down.
            if (!cmd.equals("rouge") && !cmd.equals("orange") && !cmd.equals("bleu") && !cmd.equals("vert")
                    && !cmd.equals("noir") && !cmd.equals("xxx")) {
                // The frame command uses selectionPath, not targetPath.
                if (cmd.equals("cadre")) {
                    return toggleFrame(xx, selectionPath);
                }
                if (!cmd.equals("to_tableau") && !cmd.equals("to_table_math")) {
                    if (!cmd.equals("citer") && !cmd.equals("center") && !cmd.equals("left") && !cmd.equals("normal")
                            && !cmd.equals("title") && !cmd.equals("h1") && !cmd.equals("h2")) {
                        // A command starting with citer, other than citer itself, quotes the text
                        // that follows it. For example, "citer:abc" parses "abc", because
                        // substring skips citer plus one separator character.
                        if (cmd.indexOf("citer") == 0) {
                            // citation d'un texte donne apres le nom de la commande
                            MathElement body = xx.getBody();
                            MathElement quoted = MathElement.parseParagraph(null, cmd.substring("citer".length() + 1), true, true, xx.getLabel(), body);
                            MathElement content;
                            if (quoted.getType() == TagKeys.tagParagraphe) {
                                content = ConsList.copy(quoted.getFirst());
                            } else {
                                content = new ConsList(quoted);
                            }
                            MathElement inserted = FormulaInsertion.insertParagraphText(MathAtom.buildNode(TagKeys.tagParagraphe, body, content, xx.getLabel()), xx, body, false);
                            MathElement indented = applyParagraphFormat(inserted, null, "citer", false, true);
                            // After the quote, a paragraph holding a single blank is inserted as
                            // well.
                            result = FormulaInsertion.insertParagraphText(MathAtom.buildNode(TagKeys.tagParagraphe, body, new ConsList(WordTerm.blankWord(inserted.getLabel())), inserted.getLabel()), indented, body, false);
                        } else if (cmd.startsWith("to_choix_")) {
                            MathElement choicePath = CellLookup.findAncestorOfType(xx, targetPath, TagKeys.tagChoix);
                            if (choicePath == TagKeys.tagRien) {
                                return null;
                            }
                            // kind stays 1 for an unknown to_choix_ suffix. Nothing happens then,
                            // nor when the choice already has the requested kind.
                            int kind = 1;
                            if (cmd.equals("to_choix_unique")) {
                                kind = 4;
                            } else if (cmd.equals("to_choix_cases")) {
                                kind = 3;
                            } else if (cmd.equals("to_choix_radios")) {
                                kind = 2;
                            }
                            MathElement choice = CellLookup.getCellAt(choicePath, xx);
                            if (kind == 1 || kind == QuizScoreBuilder.getChoiceKind(choice)) {
                                return null;
                            }
                            result = ExprBuilder.replaceAtPath(xx, choicePath, QuizScoreBuilder.convertChoice(ctx, choice, 1, kind));
                        } else if (isZoomCommand(cmd)) {
                            if (selectionPath == TagKeys.tagRien) {
                                return null;
                            }
                            MathElement styledPath = CellLookup.findStyledAncestor(xx, selectionPath);
                            if (styledPath != TagKeys.tagRien && CellLookup.getCellAt(styledPath, xx) instanceof NumberFormula) {
                                selectionPath = styledPath;
                            }
                            // With editRights 0, an element carrying marks is not restyled.
                            if (AppState.editRights == 0 && LayoutBox.countMarks(CellLookup.getCellAt(selectionPath, xx)) > 0) {
                                return null;
                            }
                            // Zoom and style commands return their own proposal and keep both
                            // paths.
                            MathElement newRoot = StyleUtil.applyCommand(xx, selectionPath, cmd);
                            return new ConsList(new ConsList(newRoot, cursorPath, selectionPath, Symbol.named(cmd), IntTerm.rankHigh));
                        }
                    } else {
                        // Paragraph format commands use targetPath. A null result ends the command
                        // with null.
                        result = applyParagraphFormat(xx, targetPath, cmd, decrease, increase);
                    }
                    if (result == null) {
                        return null;
                    }
                    return new ConsList(new ConsList(result, cursorPath, selectionPath, Symbol.named(cmd), IntTerm.rankHigh));
                }
                return convertTable(xx, targetPath, cmd);
            }
            if (selectionPath == TagKeys.tagRien) {
                return null;
            }
            // For colours, the selection is trimmed of edge blanks. If a formula with a style
            // encloses it, that formula is the one checked for marks.
            MathElement trimmed = trimSelectionBlanks(xx, selectionPath);
            MathElement styledPath = CellLookup.findStyledAncestor(xx, trimmed);
            MathElement checkedPath = trimmed;
            if (styledPath != TagKeys.tagRien && CellLookup.getCellAt(styledPath, xx) instanceof NumberFormula) {
                checkedPath = styledPath;
            }
            if (AppState.editRights == 0 && LayoutBox.countMarks(CellLookup.getCellAt(checkedPath, xx)) > 0) {
                return null;
            }
            return applyColor(xx, trimmed, cmd);
        }
        return encodeElement(ctx, xx, cmd);
    }

    /** Ajoute ou retire le cadre autour d'une formule. */
    private static MathElement toggleFrame(MathElement xx, MathElement path) {
        // Only an unboxed formula is framed or unframed. An unframed element whose ancestor two
        // steps up is framed unframes that ancestor instead.
        MathElement element = CellLookup.getCellAt(path, xx);
        if (element instanceof NumberFormula && !MathAtom.isBoxed(element)) {
            if (!MathAtom.isFramed(element)) {
                int depth = ConsList.length(path);
                if (depth > 2) {
                    MathElement framePath = ConsList.takeFirst(path, depth - 2);
                    MathElement frame = CellLookup.getCellAt(framePath, xx);
                    if (MathAtom.isFramed(frame)) {
                        path = framePath;
                        element = frame;
                    }
                }
            }
            boolean addFrame = false;
            // Unframing requires exactly one row of one cell. A framed element other than tagTable
            // is unwrapped and then wrapped again as tagCadre, while a tagTable is left unwrapped.
            if (MathAtom.isFramed(element)) {
                MathElement row = MathAtom.firstChild(element);
                if (MathAtom.countChildren(element) != 1 || MathAtom.countChildren(row) != 1) {
                    return null;
                }
                if (element.getType() != TagKeys.tagTable) {
                    addFrame = true;
                }
                element = MathAtom.firstChild(row);
            } else {
                addFrame = true;
            }
            if (addFrame) {
                MathElement row = MathAtom.buildNode(TagKeys.tagMatLi, null, new ConsList(element), element.getLabel());
                element = MathAtom.buildNode(TagKeys.tagCadre, null, new ConsList(row), row.getLabel());
            }
            // The result has the new root first, tagRien second, and the selection path from
            // replaceSelection third.
            MathElement replaced = ExprBuilder.replaceSelection(xx, path, element, true);
            return new ConsList(ConsList.car(replaced), TagKeys.tagRien, ConsList.second(replaced));
        }
        return null;
    }

    /** Applique ou retire une couleur ("xxx" : surlignage) sur une formule. */
    private static MathElement applyColor(MathElement xx, MathElement path, String cmd) {
        // Maps the command to a colour tag. xxx maps to the tagSurligne highlight, and any other
        // command gives null and no change.
        MathElement color = null;
        if (cmd.equals("rouge")) {
            color = TagKeys.tagRouge;
        } else if (cmd.equals("orange")) {
            color = TagKeys.tagOrange;
        } else if (cmd.equals("bleu")) {
            color = TagKeys.tagBleu;
        } else if (cmd.equals("vert")) {
            color = TagKeys.tagVert;
        } else if (cmd.equals("noir")) {
            color = TagKeys.tagNoir;
        } else if (cmd.equals("xxx")) {
            color = TagKeys.tagSurligne;
        }
        if (path != TagKeys.tagRien && color != null) {
            MathElement element = CellLookup.getCellAt(path, xx);
            if (!(element instanceof NumberFormula)) {
                return null;
            }
            MathElement parentPath = CellLookup.findOperatorPath(path);
            MathElement parent = CellLookup.getCellAt(parentPath, xx);
            boolean wrap = false;
            // If the element doesn't already carry this colour, one of three things happens. A
            // parent with this colour becomes the target. A parent with another colour is replaced
            // by a new wrapper, except for highlights. Otherwise a wrapper is added around the
            // element.
            if (element.getType() != color) {
                if (parent.getType() == color) {
                    path = parentPath;
                } else if (color != TagKeys.tagSurligne && MathElement.combineNodes(parent.getType(), TagKeys.tagGroupe) == TagKeys.tagCouleur) {
                    path = parentPath;
                    wrap = true;
                } else {
                    wrap = true;
                }
            }
            // Black adds no wrapper when no colour node lies on the path down to the parent.
            if (wrap && color == TagKeys.tagNoir && !hasColorAncestor(parentPath, xx)) {
                wrap = false;
            }
            // Existing marks of the same family are stripped first: all colours for a colour
            // command, and only highlights for xxx.
            MathElement uncolored = removeColor(element, color);
            if (wrap) {
                uncolored = MathAtom.buildWrapper(color, null, new ConsList(uncolored), uncolored.getLabel());
            }
            MathElement replaced = ExprBuilder.replaceSelection(xx, path, uncolored, true);
            return new ConsList(ConsList.car(replaced), TagKeys.tagRien, ConsList.second(replaced));
        }
        return null;
    }

    /** Indique si un element colore se trouve sur le chemin 'path' depuis 'node'. */
    private static boolean hasColorAncestor(MathElement path, MathElement node) {
        // Walks down path from node and returns true at the first colour node. It returns false at
        // a Sizer, at a WordTerm, or at a step that is not an index.
        if (MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) == TagKeys.tagCouleur) {
            return true;
        }
        if (!(node instanceof Sizer) && !(node instanceof WordTerm)) {
            MathElement index = ConsList.car(path);
            if (!(index instanceof IntTerm)) {
                return false;
            }
            return hasColorAncestor(ConsList.cdr(path), MathAtom.childFor(node, index));
        }
        return false;
    }

    /** Retire recursivement les couleurs (ou le surlignage) d'une formule. */
    public static MathElement removeColor(MathElement element, MathElement color) {
        if (!(element instanceof NumberFormula)) {
            return element;
        }
        // A colour wrapper, or a highlight for tagSurligne, is replaced by its first child,
        // recursively, so nested wrappers are removed too.
        if (color != TagKeys.tagSurligne && MathElement.combineNodes(element.getType(), TagKeys.tagGroupe) == TagKeys.tagCouleur || color == TagKeys.tagSurligne && element.getType() == TagKeys.tagSurligne) {
            return removeColor(MathAtom.firstChild(element), color);
        }
        // Other formulas are rebuilt with each child cleaned the same way.
        MathElement children = element.getFirst();
        MathElement newChildren = null;
        for (; children != null; children = ConsList.cdr(children)) {
            newChildren = ConsList.appendNewItem(newChildren, removeColor(ConsList.car(children), color));
        }
        return MathAtom.withChildren(element, newChildren);
    }

    /**
     * True only for zoomPlus, zoomMoins, zoom100, gras and italique.
     */
    public static boolean isZoomCommand(String cmd) {
        if (!cmd.equals("zoomPlus") && !cmd.equals("zoomMoins") && !cmd.equals("zoom100") && !cmd.equals("gras")
                && !cmd.equals("italique")) {
            return false;
        }
        return true;
    }

    /** Applique la mise en forme a chaque cellule d'une table. */
    private static MathElement formatTableCells(MathElement table, String cmd, boolean decrease, boolean increase) {
        MathElement rows = table.getFirst();
        MathElement newRows = null;
        int rowIndex = 0;
        while (rows != null) {
            MathElement row = ConsList.car(rows);
            MathElement cells = row.getFirst();
            MathElement newCells = null;
            int cellIndex = 0;
            while (cells != null) {
                // Each cell is formatted as a whole, with a null path.
                newCells = ConsList.appendNewItem(newCells, applyParagraphFormat(ConsList.car(cells), null, cmd, decrease, increase));
                cells = ConsList.cdr(cells);
                cellIndex++;
            }
            newRows = ConsList.appendNewItem(newRows, MathAtom.withChildren(row, newCells));
            rows = ConsList.cdr(rows);
            rowIndex++;
        }
        return MathAtom.withChildren(table, newRows);
    }

    /** Applique la mise en forme aux tables contenues dans un paragraphe. */
    private static MathElement formatBoxedChildren(MathElement paragraph, String cmd, boolean decrease, boolean increase) {
        MathElement children = paragraph.getFirst();
        MathElement newChildren = null;
        boolean changed = false;
        for (; children != null; children = ConsList.cdr(children)) {
            MathElement child = ConsList.car(children);
            // Only boxed children are rewritten. When none is boxed, the same paragraph is
            // returned.
            if (MathAtom.isBoxed(child)) {
                changed = true;
                child = formatTableCells(child, cmd, decrease, increase);
            }
            newChildren = ConsList.appendNewItem(newChildren, child);
        }
        if (changed) {
            return MathAtom.withChildren(paragraph, newChildren);
        }
        return paragraph;
    }

    /** Mise en forme d'un paragraphe (citation, alignement, titres) ou des paragraphes d'une section. */
    public static MathElement applyParagraphFormat(MathElement xx, MathElement path, String cmd, boolean decrease, boolean increase) {
        // A selection keeps its tagExpression head; the head alone selects the whole document, all
        // of whose sections are formatted.
        if (path instanceof ConsList && ConsList.car(path) == TagKeys.tagExpression) {
            // The document case formats each section i with path (i), and each call receives the
            // tree returned by the call before it.
            path = ConsList.cdr(path);
            if (path == null && xx.getType() == TagKeys.tagDocument) {
                for (int i = 0; i < MathAtom.countChildren(xx); i++) {
                    xx = applyParagraphFormat(xx, new ConsList(IntTerm.createFromCode(i)), cmd, decrease, increase);
                }
                return xx;
            }
        }
        // The deeper of the enclosing row and the enclosing section is formatted. With neither, xx
        // is returned unchanged.
        MathElement rowPath = CellLookup.findRowPath(xx, path);
        MathElement sectionPath = CellLookup.findAncestorOfType(xx, path, TagKeys.tagSection);
        if (rowPath == TagKeys.tagRien && sectionPath == TagKeys.tagRien) {
            return xx;
        }
        MathElement targetPath = rowPath;
        if (rowPath == TagKeys.tagRien || sectionPath != TagKeys.tagRien && ConsList.length(sectionPath) > ConsList.length(rowPath)) {
            targetPath = sectionPath;
        }
        MathElement target = CellLookup.getCellAt(targetPath, xx);
        // A section's paragraphs are formatted one by one, each as a whole.
        if (target.getType() == TagKeys.tagSection) {
            // mettre en forme les paragraphes selectionnes de la section
            MathElement rest = ConsList.tailAt(path, ConsList.length(targetPath));
            // The step below the section selects one index or a list of indices. A path that ends
            // at the section formats every child.
            MathElement selected = ConsList.car(rest);
            if (selected instanceof IntTerm) {
                selected = new ConsList(selected);
            } else if (!(selected instanceof ConsList)) {
                selected = null;
            }
            int index = 0;
            MathElement children = ConsList.copy(target.getFirst());
            MathElement cursor = children;
            while (cursor != null) {
                if (rest == null || ConsList.member(IntTerm.createFromCode(index), selected) != null) {
                    ConsList.setCar(cursor, applyParagraphFormat(ConsList.car(cursor), null, cmd, decrease, increase));
                }
                cursor = ConsList.cdr(cursor);
                index++;
            }
            return ExprBuilder.replaceAtPath(xx, targetPath, MathAtom.withChildren(target, children));
        }
        String label = target.getLabel();
        boolean changed = true;
        // citer with increase indents one step and citer with decrease outdents one step, and
        // tables inside the paragraph get the same change. citer with neither flag changes
        // nothing.
        if (cmd.equals("citer") && (increase || decrease)) {
            int step = increase ? 1 : -1;
            target = MathAtom.withLabel(formatBoxedChildren(target, cmd, decrease, increase), TextFonts.indentStyle(label, step));
        } else if (cmd.equals("center")) {
            target = MathAtom.withLabel(target, TextFonts.setStyleProperty(label, "center", "align"));
        } else if (cmd.equals("left")) {
            target = MathAtom.withLabel(target, TextFonts.setStyleProperty(label, "left", "align"));
        } else if (cmd.equals("normal")) {
            target = normalFormat(target);
        } else if (cmd.equals("title")) {
            // Headings set bold to 1 and italic to 0, with size arguments -160 or -125. title is
            // centred, while h1 and h2 are left-aligned.
            target = applyFormat(target, "title", "center", 1, 0, -160);
        } else if (cmd.equals("h1")) {
            target = applyFormat(target, "h1", "left", 1, 0, -160);
        } else if (cmd.equals("h2")) {
            target = applyFormat(target, "h2", "left", 1, 0, -125);
        } else {
            changed = false;
        }
        // An unrecognised command returns xx unchanged.
        if (!changed) {
            return xx;
        }
        return ExprBuilder.replaceAtPath(xx, targetPath, target);
    }

    /**
     * Resets format to normal, with left alignment, bold 0, italic 0 and size argument -100.
     */
    public static MathElement normalFormat(MathElement paragraph) {
        return applyFormat(paragraph, "normal", "left", 0, 0, -100);
    }

    /**
     * Font settings go through StyleUtil.withFormat. The format and align properties are then
     * written into the resulting label.
     */
    public static MathElement applyFormat(MathElement paragraph, String format, String align, int bold, int italic, int size) {
        MathElement formatted = StyleUtil.withFormat(paragraph, bold, italic, size);
        return MathAtom.withLabel(formatted, TextFonts.setStyleProperty(TextFonts.setStyleProperty(formatted.getLabel(), format, "format"), align, "align"));
    }

    /** Cellule de texte ne contenant qu'un espace. */
    public static MathElement newTextCell(String label) {
        // The text cell holds one space word and carries the same label as that word.
        return MathAtom.buildNode(TagKeys.tagTexte, null, new ConsList(WordTerm.fromText(" ", label)), label);
    }

    /** Insere en tete du document les valeurs de la meta-donnee 'key'. */
    private static MathElement insertMetadata(MathElement xx, MathElement metadata, String key, boolean protect, int size) {
        // Blank or missing values leave the tree unchanged.
        MathElement values = MetaDocument.getNonEmptyMeta(metadata, key);
        if (LayoutBox.isBlank(values)) {
            return xx;
        }
        // The flattened values are reversed, so they are inserted last to first.
        MathElement elements = ConsList.reverseInPlace(LayoutBox.flattenText(values));
        MathElement body = xx.getBody();
        while (elements != null) {
            MathElement element = MathAtom.withBody(ConsList.car(elements), body);
            elements = ConsList.cdr(elements);
            // For mots_cles, the last element processed gets the translated mots_cles_nom label
            // and a colon in front of it.
            if (elements == null && key.equals("mots_cles")) {
                element = LayoutBox.prependNodes(WordTerm.wordFromLetters(new StringBuilder(String.valueOf(Messages.translate("mots_cles_nom"))).append(":").toString(),
                        element.getLabel()), element);
            }
            if (protect) {
                element = StyleUtil.protect(element);
            }
            // Elements are scaled only when size differs from 100.
            if (size != 100) {
                element = StyleUtil.scale(element, null, -1, -1, size);
            }
            xx = FormulaInsertion.insertParagraphText(element, xx, body, false);
        }
        return xx;
    }

    /** Insere toutes les meta-donnees du document (titre, auteur, licence...). */
    public static MathElement insertAllMetadata(BoardView ctx, MathElement xx) {
        MathElement metadata = ctx.getMetadata();
        // Keys are inserted in order from mots_cles to titre, each call taking the previous
        // result, so titre is inserted last. auteur uses size 140, titre uses 160, and all keys
        // are protected.
        MathElement newRoot = insertMetadata(insertMetadata(insertMetadata(insertMetadata(insertMetadata(insertMetadata(xx, metadata, "mots_cles", true, 100), metadata, "information", true, 100), metadata, "origine", true, 100), metadata,
                "licence", true, 100), metadata, "auteur", true, 140), metadata, "titre", true, 160);
        // The result is wrapped as a list of one proposal, the same shape as the subsection result
        // in handleDeletion.
        return new ConsList(new ConsList(newRoot, CellLookup.buildChildren(ctx, newRoot), TagKeys.tagRien));
    }
}
