/*
 * Builds the list of alternative operators offered for an operator selected in a formula, and
 * passes that list to ExprBuilder. changeOperator is the entry point: an operator table that is
 * already built goes straight to distribute, and other requests go through applyOperatorTable,
 * which derives the table from a lookup or a binding before calling distribute. distribute follows
 * the path in the table down to the node, gathers related operator types with collectVariables and
 * pairs each one with a priority code. The only state read from the EditorCell is
 * authState.writeMode.
 */
package app.editor;

import app.format.CellLookup;
import app.format.Binder;
import app.format.ConsList;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.Symbol;
import app.format.TagKeys;

public final class ActionHelper {

    /**
     * Expects aux shaped as (tagOperateur, path steps, operand index, last element). The last
     * element is ignored, the index becomes common, and the steps lead from defaultInsert to the
     * node whose operator is replaced. Returns null for any other aux, for a non-terminal
     * operator, or when fewer than two choices result.
     */
    public static MathElement distribute(EditorCell self, MathElement defaultInsert, MathElement aux) {
        if (aux instanceof ConsList && ConsList.car(aux) == TagKeys.tagOperateur) {
            MathElement insertPos = defaultInsert;
            MathElement userPrefixFull = ConsList.dropLast(ConsList.tail(aux));
            MathElement common = ConsList.lastElement(userPrefixFull);
            MathElement pathPrefix = ConsList.removeLast(userPrefixFull);
            for (MathElement opListIt = pathPrefix; opListIt != null; opListIt = ConsList.tail(opListIt)) {
                insertPos = MathAtom.findMatchingChild(insertPos, ConsList.car(opListIt));
            }
            MathElement destDialog = insertPos.getType();
            // A comparison keeps its signs apart, in its body: the one before operand common + 1
            // is the operator whose alternatives are offered.
            MathElement signs = destDialog == TagKeys.tagCompare ? insertPos.getBody() : null;
            int signIndex = IntTerm.intValue(common) + 1;
            if (signs != null) {
                destDialog = ConsList.nthElement(signs, signIndex);
            }
            int i = MathAtom.getOperatorArity(destDialog);
            if (!MathAtom.isTerminal(destDialog)) {
                return null;
            }
            MathElement synthTag = null;
            // An operator with at most two operands that carries tagProposeIndiceExpo gets one
            // extra choice with empty braces in a missing subscript or superscript slot, unless
            // tagSansIndice or tagSansExposant rules that slot out.
            if (i <= 2 && MathElement.combineNodes(destDialog, TagKeys.tagProposeIndiceExpo) != null) {
                MathElement leftOperand = MathAtom.getLeftOperand(insertPos);
                MathElement flagA = null;
                MathElement rightOperand = MathAtom.getRightOperand(insertPos);
                MathElement flagB = null;
                if (leftOperand == null && MathElement.combineNodes(destDialog, TagKeys.tagSansIndice) == null) {
                    flagA = MathAtom.emptyBrace(insertPos.getLabel());
                }
                if (rightOperand == null && MathElement.combineNodes(destDialog, TagKeys.tagSansExposant) == null) {
                    flagB = MathAtom.emptyBrace(insertPos.getLabel());
                }
                if (flagA != null || flagB != null) {
                    // Operand slots are addressed on a copy, so `insertPos.attributes()`
                    // itself is left as it was. Index `i` holds the left operand and `i + 1` the
                    // right one.
                    MathElement cHeadParts = ConsList.copy(insertPos.getFirst());
                    // If the left slot is empty but ruled out, and the right slot got a brace, the
                    // left slot is filled from isNoteReady instead of a brace.
                    if (leftOperand == null && flagA == null) {
                        flagA = MathAtom.isNoteReady();
                    }
                    if (flagA != null) {
                        cHeadParts = ConsList.setAt(cHeadParts, i, flagA);
                    }
                    if (flagB != null) {
                        cHeadParts = ConsList.setAt(cHeadParts, i + 1, flagB);
                    }
                    synthTag = MathAtom.buildNode(destDialog, insertPos.getBody(), cHeadParts, insertPos.getLabel());
                }
            }
            MathElement enumIt = collectVariables(destDialog);
            MathElement startParams = insertPos.getFirst();
            MathElement build = null;
            // Priority code handed to each alternative, decreasing from 12
            int loopCount = 12;
            // Priorities run 12, 11, 10 and so on. When a synthesized choice exists it takes 11
            // right after the first alternative, the next alternative gets 10, and the count stops
            // dropping at 0.
            for (; enumIt != null; enumIt = ConsList.tail(enumIt)) {
                MathElement varTag = ConsList.car(enumIt);
                // For a comparison, only the sign at signIndex changes, in a copy of the sign
                // list, and the node type stays the same; otherwise the alternative type becomes
                // the node type. Each node gets its own copy of the parameters.
                MathElement nœud = signs != null
                    ? MathAtom.buildNode(insertPos.getType(), ConsList.setAt(ConsList.copy(signs), signIndex, varTag), ConsList.copy(startParams), insertPos.getLabel())
                    : MathAtom.buildNode(varTag, null, ConsList.copy(startParams), insertPos.getLabel());
                build = ConsList.append(
                    build,
                    new ConsList(nœud, TagKeys.tagRien,
                        new ConsList(common, varTag),
                        varTag, IntTerm.createFromCode(loopCount))
                );
                if (synthTag != null) {
                    loopCount--;
                    build = ConsList.append(
                        build,
                        new ConsList(synthTag, TagKeys.tagRien,
                            new ConsList(common, destDialog),
                            MathAtom.getLeftmostBase(synthTag), IntTerm.createFromCode(loopCount))
                    );
                    // Clearing synthTag limits the synthesized choice to one entry, placed after
                    // the first alternative.
                    synthTag = null;
                }
                if (loopCount > 0) { loopCount--; }
            }
            // In write mode a root or choice operator replaces the whole list with two entries.
            // The first is a variant whose second parameter has its first child wrapped in
            // tagCacher, or unwrapped if it was already wrapped; the second is the unchanged node.
            if (self.authState.writeMode && (destDialog == TagKeys.tagRacine || destDialog == TagKeys.tagChoix)) {
                MathElement cPrime = ConsList.second(startParams);
                MathElement cHead = MathAtom.firstChild(cPrime);
                MathElement hidden;
                if (cHead.getType() == TagKeys.tagCacher) {
                    hidden = MathAtom.firstChild(cHead);
                } else {
                    hidden = MathAtom.buildNode(TagKeys.tagCacher, null, new ConsList(cHead), cHead.getLabel());
                }
                MathElement wrapped = MathAtom.buildNode(cPrime.getType(), null, new ConsList(hidden), cPrime.getLabel());
                MathElement params = ConsList.copy(startParams);
                ConsList.setAt(params, 1, wrapped);
                MathElement variant = MathAtom.buildNode(insertPos.getType(), null, params, insertPos.getLabel());
                build = ConsList.append(
                        ConsList.append(null, new ConsList(variant, TagKeys.tagRien,
                                new ConsList(IntTerm.spare1, destDialog),
                                destDialog, IntTerm.spare4)),
                        new ConsList(insertPos, TagKeys.tagRien,
                                new ConsList(IntTerm.spare1, destDialog),
                                destDialog, IntTerm.spare6));
            }

            // One choice or none leaves nothing to pick from, so null is returned.
            if (ConsList.length(build) < 2) {
                return null;
            } else {
                return ExprBuilder.build(defaultInsert, pathPrefix, build);
            }
        }
        return null;
    }

    /** Collects the given type and every terminal type reachable through its tagProcheDe links. */
    public static MathElement collectVariables(MathElement expr) {
        MathElement result = null;
        // The walk is breadth-first. A type joins the work list only if it is terminal and is in
        // neither the result nor the work list, so each type is taken once and cycles among
        // tagProcheDe links end.
        MathElement workList = new ConsList(expr);
        while (workList != null) {
            MathElement current = ConsList.car(workList);
            workList = ConsList.tail(workList);
            if (ConsList.findCell(current, result) == null) {
                result = ConsList.append(result, current);
            }
            MathElement neighbors = MathElement.combineNodes(current, TagKeys.tagProcheDe);
            // A single linked type comes back as a bare Symbol, so it is wrapped here to be walked
            // like a list.
            if (neighbors instanceof Symbol) neighbors = new ConsList(neighbors);
            while (neighbors != null) {
                MathElement neighbor = ConsList.car(neighbors);
                neighbors = ConsList.tail(neighbors);
                if (MathAtom.isTerminal(neighbor) && ConsList.findCell(neighbor, result) == null && ConsList.findCell(neighbor, workList) == null) {
                    workList = ConsList.append(workList, neighbor);
                }
            }
        }
        return result;
    }

    /**
     * Derives the table that distribute reads. After the cons, the table is (tagOperateur, source,
     * spare1, tagOperateur): source gives the path steps, spare1 the operand index, and the
     * trailing tagOperateur is the element distribute ignores.
     */
    public static MathElement applyOperatorTable(EditorCell self, String methodName, MathElement primaryList, MathElement secondaryList, MathElement aux) {
        MathElement source;
        if (aux != TagKeys.tagRien) {
            source = aux;
        } else if (methodName.equals("changer_operateur_table")) {
            // aux is always tagRien in this branch, so target is always secondaryList.
            MathElement target = aux != TagKeys.tagRien ? aux : secondaryList;
            if (target == TagKeys.tagRien) return null;
            // A trailing element that is not an IntTerm is dropped before the lookup, and the last
            // element of the lookup result is dropped afterwards.
            if (!(ConsList.lastElement(target) instanceof IntTerm)) {
                target = ConsList.dropLast(target);
            }
            MathElement result = CellLookup.lookup(primaryList, target);
            if (result == TagKeys.tagRien) return null;
            source = ConsList.dropLast(result);
        } else {
            // The binding acts on a copy instead of secondaryList itself, and tailFromEnd with 2
            // then yields the source.
            MathElement fullRev = ConsList.copy(secondaryList);
            Binder.bind(primaryList, fullRev, TagKeys.tagHaut);
            source = ConsList.tailFromEnd(fullRev, 2);
        }
        MathElement table = ConsList.cons(TagKeys.tagOperateur,
            ConsList.appendNewList2(source, IntTerm.spare1, TagKeys.tagOperateur));
        return distribute(self, primaryList, table);
    }

    // CommandProcessor's name for applyOperatorTable (edite:changer_operateur*). A selected operator
    // is already the table distribute reads, as the mouse hands it over.
    public static MathElement changeOperator(EditorCell self, String methodName, MathElement primaryList, MathElement secondaryList, MathElement aux) {
        if (aux instanceof ConsList && ConsList.car(aux) == TagKeys.tagOperateur)
            return distribute(self, primaryList, aux);
        return applyOperatorTable(self, methodName, primaryList, secondaryList, aux);
    }

}
