/*
 * Builds step-by-step explanation records for one cell of a board, found by a path inside the
 * answer cell. The public method resolves that path to a row, a column cell and a sub-expression.
 * It picks one rewrite of that sub-expression: rounding chosen by mode, folding a sum, regrouping
 * a subtraction, merging a product, or plain top-level simplification. It returns the rewritten
 * board node with its reason as a list of step records. When the global retry setting is 3, it may
 * also append polynomial-solving steps (a change of variable, a reduced cubic or a quadratic with
 * discriminant cases) as paragraphs after the result row. Every call sets
 * ExpressionRules.explicationCourte to true and reads Settings flags.
 */
package rules;

import app2.Messages;
import app2.Settings;
import app.format.BoardView;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.Evaluator;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.MatrixLayout;
import app.format.NumberFormula;
import app.format.Simplifier;
import app.format.TermSimplifier;
import app.format.Sizer;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.WordTerm;

public class StepGenerator {

    /** Construit les étapes de calcul / évaluation pas à pas. */
    public static MathElement buildCalculationSteps(BoardView view, MathElement title, MathElement answerCell, int mode) {
        // The static flag is set before any early return, so it stays set even when the method
        // returns null.
        ExpressionRules.explicationCourte = true;
        // The answer must be a cons list: its head being tagOperateur marks an explicit answer,
        // and its tail is the path to follow.
        if (!(answerCell instanceof ConsList))
            return null;
        boolean explicitAnswer = ConsList.car(answerCell) == TagKeys.tagOperateur;
        MathElement answerPath = ConsList.cdr(answerCell);
        // When this last path element is itself a list, natural-number cells are refused below and
        // the equation steps at the end are not attempted.
        MathElement lastStep = ConsList.lastElement(answerPath);
        if (!explicitAnswer) {
            // A non-explicit path is first normalized against the title, then its cell must pass
            // every test in the next condition or the method returns null.
            answerPath = CellLookup.normalizeCell(title, answerPath);
            MathElement cellNode = CellLookup.cellOf(answerPath, title);
            if (!(cellNode instanceof NumberFormula)
                    || CellLookup.matchesTag(title, null, TagKeys.tagMText)
                    || MathElement.combineNodes(cellNode, TagKeys.tagAvecParagraphe) != null || cellNode.getType() == TagKeys.tagMatLi) {
                return null;
            }
            // Natural-number cells are refused when the title marks the path as decimal or the
            // path ends in a list.
            if (CellLookup.matchesTag(cellNode, null, TagKeys.tagNat)
                    && (CellLookup.matchesTag(title, answerPath, TagKeys.tagDec) || (lastStep instanceof ConsList)))
                return null;
        }
        // selectTarget yields the path prefix that leads to the row; tagRien means no row applies.
        MathElement rest1 = CellLookup.selectTarget(title, answerPath);
        if (rest1 == TagKeys.tagRien)
            return null;
        MathElement row = CellLookup.cellOf(rest1, title);
        // The path is cut at the length of that prefix: the first item left is read as the column
        // index, and the rest is the path inside that column's cell.
        MathElement rowPath = ConsList.tailAt(answerPath, ConsList.length(rest1));
        int coorColonne = ConsList.carInt(rowPath);
        MathElement cell = MathAtom.childAt(row, coorColonne);
        MathElement cellPath = ConsList.cdr(rowPath);
        MathElement rest2 = null, workPath = null;
        if (explicitAnswer) {
            int cellPathLength = ConsList.length(cellPath);
            // For an explicit answer, the last two path items are dropped to reach the enclosing
            // formula; for example a cell path of length 5 keeps its first 3 items.
            workPath = ConsList.takeFirst(cellPath, cellPathLength - 2);
            rest2 = CellLookup.cellOf(workPath, cell);
            if (!(rest2 instanceof NumberFormula) || rest2 instanceof Sizer)
                return null;
            // With more than two operands, the item at position length-2 is taken as a term index
            // i, and a range (tagM, i, i+1) is appended so only the two adjacent terms are
            // selected; i = 2 selects terms 2 and 3. Natural-typed nodes are refused here.
            if (rest2 instanceof MatrixLayout && MathAtom.countChildren(rest2) > 2) {
                if (rest2.getType() == TagKeys.tagNat)
                    return null;
                int termIndex = ConsList.intAt(cellPath, cellPathLength - 2);
                workPath = ConsList.appendNewItem(workPath, new ConsList(TagKeys.tagM, IntTerm.createFromCode(termIndex),
                        IntTerm.createFromCode(termIndex + 1)));
                rest2 = CellLookup.cellOf(workPath, cell);
            }
        } else {
            // A non-explicit answer uses the cell path unchanged.
            workPath = cellPath;
            rest2 = CellLookup.cellOf(workPath, cell);
        }

        // motif is both the message key shown to the user and the symbol stored in the
        // explanation; ok decides whether equivalence is checked and marked.
        String motif = "calcul_num";
        Boolean ok = true;
        MathElement rest3 = null;
        // A negative mode is passed to roundTo; -1 gives an approximation, so ok becomes false and
        // no equivalence check is made, -2 and -3 only change the reason, and other negative
        // values keep "calcul_num". A tagErr result aborts.
        if (mode < 0) {
            rest3 = Evaluator.roundTo(rest2, mode);
            if (rest3 == TagKeys.tagErr)
                return null;
            if (mode == -1) {
                motif = "calcul_approche2";
                ok = false;
            } else if (mode == -2)
                motif = "forme_decimale";
            else if (mode == -3)
                motif = "forme_fraction";
        }
        // The rewrites are tried in a fixed order and each runs only while rest3 is still null, so
        // a negative mode skips all of them. The reason depends on whether isAllCompound holds for
        // the operands.
        if (rest3 == null && Settings.enableHints) {
            rest3 = simplifySum(rest2);
            if (rest3 != null)
                motif = MathAtom.isAllCompound(rest2) ? "addition_nombres" : "additition_termes_semblables";
        }
        // For a subtraction, the last path item k is its index in the parent; when k > 0 and the
        // parent is a sum, the range (k-1, k) pairs it with the preceding term, so k = 3 selects
        // terms 2 and 3. If the parent is not a sum, rest3 stays null and later rewrites are
        // tried.
        if (rest3 == null && rest2.getType() == TagKeys.tagMoins) {
            int rest4 = IntTerm.intValue(ConsList.lastElement(workPath));
            MathElement rest5 = ConsList.dropLast(workPath);
            MathElement parent = CellLookup.cellOf(rest5, cell);
            if (rest4 > 0 && parent.getType() == TagKeys.tagPlus) {
                // regrouper le terme soustrait avec le terme précédent de la somme
                workPath = ConsList.appendNewItem(rest5, new ConsList(TagKeys.tagM, IntTerm.createFromCode(rest4 - 1),
                        IntTerm.createFromCode(rest4)));
                rest2 = CellLookup.cellOf(workPath, cell);
                // The regrouped pair is rounded with argument 8 first; if folding it as a sum
                // fails, the rounded value is kept as the result with the default reason.
                rest3 = Evaluator.roundTo(rest2, 8);
                MathElement summed = simplifySum(rest3);
                if (summed != null) {
                    rest3 = summed;
                    motif = MathAtom.isAllCompound(rest2) ? "addition_nombres"
                            : "additition_termes_semblables";
                }
            }
        }
        if (rest3 == null && Settings.enableHints) {
            rest3 = simplifyProduct(rest2);
            if (rest3 != null)
                motif = MathAtom.isAllCompound(rest2) ? "multiplication_nombres" : "multiplication_facteurs_semblables";
        }
        if (rest3 == null) {
            // Fallback when no earlier rewrite produced a result.
            rest3 = Evaluator.simplifyTop(rest2);
        }

        // When either side's type, after stripWrapper, is a natural conjunction or disjunction, ok
        // is cleared, which bypasses the equivalence test and the equivalent mark.
        MathElement rest4 = Evaluator.stripWrapper(rest2.getType());
        MathElement rest5 = Evaluator.stripWrapper(rest3.getType());
        if (rest4 == TagKeys.tagEtNat || rest4 == TagKeys.tagOuNat || rest5 == TagKeys.tagEtNat || rest5 == TagKeys.tagOuNat)
            ok = false;
        MathElement rest6 = null;
        // A step is recorded only when the result differs from the source and either ok is false
        // or the two are equivalent.
        if (!MathAtom.equalsWithFlag(rest2, rest3) && (!ok || Evaluator.isEquivalent(rest2, rest3))) {
            rest5 = ExprBuilder.buildSteps(cell, workPath, rest3, true);
            // buildSteps returns a pair: the cell with the result in place, and a path suffix
            // inside it.
            MathElement rest7 = ConsList.car(rest5);
            MathElement rest8 = ConsList.second(rest5);
            // The new cell is set into the row at the column, then the new row is set into the
            // title at the row prefix.
            MathElement rest9 = ExprBuilder.coefficientNode(row, coorColonne, rest7);
            rest9 = ExprBuilder.buildNodeWith(title, rest1, rest9);
            // The step's path is the row prefix, then the column index, then the suffix from
            // buildSteps.
            MathElement rest10 = ConsList.appendNewItem(rest1, IntTerm.createFromCode(coorColonne));
            rest10 = ConsList.concat(rest10, rest8);
            MathElement rest11 = TagKeys.tagRien;
            // The explanation is a one-element list holding (source, rien), (result, rien) and the
            // reason symbol.
            ConsList list = new ConsList(new ConsList(
                    new ConsList(rest2, rest11),
                    new ConsList(rest3, rest11),
                    Symbol.of(motif),
                    null));

            // The explanation is attached to both the rebuilt cell and the rebuilt title, and the
            // title alone gets the equivalent mark.
            MathElement.insertNode(rest7, list, TagKeys.tagExplication);
            MathElement.insertNode(rest9, list, TagKeys.tagExplication);
            if (ok)
                MathElement.insertNode(rest9, TagKeys.tagVrai, TagKeys.tagEquivalent);
            // Step record fields: rebuilt title, tagRien, path, translated reason text, spare6,
            // and the calculation tag.
            rest6 = ConsList.appendNewItem(rest6, new ConsList(rest9,
                            rest11,
                            rest10,
                            MatrixLayout.textRun(Messages.translate(motif), ""),
                            IntTerm.spare6,
                            TagKeys.tagCalcul));
        }

        /* Étapes de résolution de l'équation (discriminant)
         * ********************************************************* */
        if (Settings.retryLimit == 3 && !explicitAnswer && !(lastStep instanceof ConsList)) {
            MathElement rest12 = solveEquationSteps(rest2, row.getBody(), row.getLabel());
            if (rest12 != null) {
                MathElement coordResultat = CellLookup.unwrapCell(rest1);
                // The last item of the row prefix is the starting index; each step goes in at the
                // next index, so a start of 4 puts three steps at 5, 6 and 7 in order. Steps that
                // are not paragraphs are wrapped with the row's next node and label.
                int extra6Index = IntTerm.intValue(ConsList.lastElement(rest1));
                MathElement resultRow = CellLookup.cellOf(coordResultat, title);
                // The row's children are worked on as a copy, and that order is what the
                // index arithmetic below assumes.
                MathElement rest13 = ConsList.copy(resultRow.getFirst());
                for (MathElement rest12p = rest12; rest12p != null; rest12p = ConsList.cdr(rest12p)) {
                    extra6Index++;
                    MathElement step = ConsList.car(rest12p);
                    if (step.getType() != TagKeys.tagParagraphe)
                        step = LayoutBox.wrapParagraph(step, row.getNext(),
                                row.getLabel());
                    rest13 = ConsList.insertAt(rest13, extra6Index, step);
                }
                // The copied children are joined back into the row, and the row is set into the
                // title at the unwrapped coordinates, with an explanation of tagRien.
                MathElement resultNode = ExprBuilder.buildNodeWith(title, coordResultat,
                        MathAtom.joinWith(resultRow, rest13));
                MathElement.insertNode(resultNode, TagKeys.tagRien, TagKeys.tagExplication);
                // This path is built from a copy of rest1, unlike the path used for the
                // calculation step.
                MathElement resultPath = ConsList.appendNewItem(ConsList.copy(rest1), IntTerm.createFromCode(coorColonne));
                // The discriminant record mirrors the calculation record, but it has its own label
                // and spare3.
                rest6 = ConsList.appendNewItem(rest6, new ConsList(
                        resultNode,
                        TagKeys.tagRien,
                        resultPath,
                        MatrixLayout.textRun(Messages.translate("Discriminant"), ""),
                        IntTerm.spare3,
                        TagKeys.tagCalcul));
            }
        }

        return rest6;
    }

    /*
     * Génère les étapes de résolution d'une équation polynomiale écrite comme une
     * somme de monômes (éventuellement égalée à 0). Renvoie null si aucune
     * résolution ne s'applique.
     */
    private static MathElement solveEquationSteps(MathElement rest2, MathElement body, String exprTextStyle) {
        // A comparison is accepted only with exactly two sides, one of them the zero constant; the
        // other side is kept and must be a sum.
        if (rest2.getType() == TagKeys.tagCompare) {
            if (MathAtom.countChildren(rest2) != 2)
                return null;
            // garder le membre qui n'est pas 0
            if (MatrixLayout.isZeroConstant(MathAtom.firstChild(rest2))) {
                rest2 = MathAtom.firstArgument(rest2);
            } else {
                if (!MatrixLayout.isZeroConstant(MathAtom.firstArgument(rest2)))
                    return null;
                rest2 = MathAtom.firstChild(rest2);
            }
        }
        if (rest2.getType() != TagKeys.tagPlus)
            return null;

        MathElement terme = rest2.getFirst();
        MathElement unknown = null;
        MathElement coeffA = null;
        MathElement coeffB = null;
        MathElement coeffQ = null;
        MathElement rest4 = null;
        // termStyle, the sum's label without italic, styles every node built below.
        String termStyle = StyleUtil.withoutItalic(rest2.getLabel());

        // Extraire les coefficients des monômes de degré 3, 2, 1 et les termes constants.
        for (; terme != null; terme = ConsList.cdr(terme)) {
            // Each term simplifies to a triple (coefficient, operand, degree marker); a term that
            // fails to simplify aborts with null.
            MathElement monome = Simplifier.simplifyWith(ConsList.car(terme), false, 0);
            if (monome == null)
                return null;
            MathElement rest3 = ConsList.third(monome);
            // The four degree flags come from the marker tests in this order; a marker matching
            // none of them aborts.
            boolean degree3 = MatrixLayout.isEmptyConstant(rest3);
            boolean degree2 = MatrixLayout.isIdentityConstant(rest3);
            boolean degree1 = MatrixLayout.isOneConstant(rest3);
            boolean degree0 = MatrixLayout.isZeroConstant(rest3);
            MathElement operande = ConsList.second(monome);
            MathElement coefficient = ConsList.car(monome);
            // Every operand must be a variable node, even for constant terms.
            if (operande.getType() != TagKeys.tagVar)
                return null;
            // A degree seen twice aborts, so each of a, b and q holds at most one coefficient.
            if (degree3 && coeffA != null)
                return null;
            if (degree2 && coeffB != null)
                return null;
            if (degree1 && coeffQ != null)
                return null;
            if (!degree3 && !degree2 && !degree1) {
                if (!degree0)
                    return null;
                // Degree-0 coefficients are collected into a list, since several constants are
                // allowed.
                rest4 = ConsList.appendNewItem(rest4, coefficient);
            } else {
                // Non-constant terms need a non-empty variable, and all of them must share the
                // same variable.
                if (MathAtom.isEmptyNode(operande))
                    return null;
                if (unknown == null) {
                    unknown = operande;
                } else if (!MathAtom.equalsWithFlag(unknown, operande)) {
                    return null;
                }
                if (degree3)
                    coeffA = coefficient;
                else if (degree2)
                    coeffB = coefficient;
                else
                    coeffQ = coefficient;
            }
        }

        // enlever les parenthèses et remplacer les coefficients absents
        if (coeffB != null && coeffB.getType() == TagKeys.tagParenthese)
            coeffB = MathAtom.firstChild(coeffB);
        // A missing linear coefficient becomes plainText(termStyle). Constants become plainText
        // when absent, the single item when there is one, and a sum node when there are several.
        if (coeffQ == null)
            coeffQ = MatrixLayout.plainText(termStyle);
        else if (coeffQ.getType() == TagKeys.tagParenthese)
            coeffQ = MathAtom.firstChild(coeffQ);
        if (rest4 == null)
            rest4 = MatrixLayout.plainText(termStyle);
        else if (ConsList.length(rest4) == 1)
            rest4 = ConsList.car(rest4);
        else
            rest4 = MathAtom.buildNode(TagKeys.tagPlus, null, rest4, termStyle);

        // At least one of the cubic and square terms must exist; the missing one is replaced like
        // the others.
        if (coeffA == null && coeffB == null)
            return null;
        if (coeffA == null)
            coeffA = MatrixLayout.plainText(termStyle);
        if (coeffB == null)
            coeffB = MatrixLayout.plainText(termStyle);

        // tiret and surligner separate the solution sections; zeroVar is the variable's verbatim
        // text and is spliced into every formula string.
        MathElement tiret = WordTerm.ofRepeated(1, exprTextStyle);
        MathElement surligner = WordTerm.wordFromLetters("----------------------------------", exprTextStyle);
        String zeroVar = MathElement.toVerbatimString(unknown);

        // If the leading coefficient is neither the zero constant nor the one constant, the only
        // step is a paragraph telling the user to divide both sides by it.
        if (!MatrixLayout.isZeroConstant(coeffA) && !MatrixLayout.isOneConstant(coeffA))
            return new ConsList(
                            MathElement.parseParagraph(null, Messages.translateWithFormula(
                                            "diviser_membres", coeffA), true, true,
                                            exprTextStyle, body));

        // changement de variable pour éliminer le terme de degré 2
        if (MatrixLayout.isOneConstant(coeffA) && !MatrixLayout.isZeroConstant(coeffB)) {
            ConsList restn = new ConsList(
                    MathElement.parseParagraph(null,
                            Messages.translate("changement_variable"),
                            true, true, exprTextStyle, body));

            // The new variable is y when the unknown is x or X, and x otherwise.
            String leftUnknown = zeroVar.equalsIgnoreCase("x") ? "y" : "x";
            MathElement variabl1 = MathElement.parseMath(
                    null,
                    "<math>" + leftUnknown + "</math>", false, termStyle);

            // rest7 is the shift derived from coeffB; the steps state newVar = unknown + rest7 and
            // then the inverse, unknown = newVar minus rest7.
            MathElement rest7 = Evaluator.simplifyTop(MatrixLayout.divideFractions(coeffB, MatrixLayout.romanText(termStyle)));
            MathElement rest8 = MatrixLayout.add(unknown, rest7);
            MathElement substitution = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(variabl1, rest8), termStyle);

            MathElement rest6 = MatrixLayout.add(variabl1, DelimiterLayout.wrapInMinus(rest7));

            // Returns three items: the paragraph, the substitution and the inverse relation.
            return ConsList.appendNewList2(
                    restn, substitution,
                    MathAtom.buildNode(
                            TagKeys.tagEgal, null,
                            new ConsList(unknown, rest6),
                            termStyle));
        }

        // équation du troisième degré réduite : x^3+px+q=0
        if (MatrixLayout.isOneConstant(coeffA) && MatrixLayout.isZeroConstant(coeffB)) {
            // In the reduced cubic, p is bound to the linear coefficient and q to the constant
            // part, shown as a braced system before the discriminant.
            MathElement leftElement = coeffQ, rightElement = rest4;
            MathElement leftCoeff = Sizer.ofTagged("p", termStyle);
            MathElement rightCoeff = Sizer.ofTagged("q", termStyle);
            leftElement = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(leftCoeff, leftElement),
                    termStyle);
            rightElement = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(rightCoeff, rightElement),
                    termStyle);
            rest2 = MathAtom.buildNode(TagKeys.tagEtAccolade, null, new ConsList(leftElement, rightElement), termStyle);
            MathElement delta5 = MathElement.parseMath(null, "<math>\u0394=q^[2]+{frac [4p^[3]] [27]}</math>",
                    false, termStyle);

            MathElement steps = new ConsList(rest2, tiret, delta5);
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA > 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394>0</math>", false, termStyle));
            // Each case block gives the case test, the root formulas, the unknown equated to them,
            // and the solution set, closed by a separator.
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null,
                    "<math>" + zeroVar
                            + "_[1]={root ^[3] [{frac [-q+{root [~0394]}] [2]}]}+{root ^[3] [{frac [-q-{root [~0394]}] [2]}]}</math>",
                    false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>" + zeroVar + "=" + zeroVar + "_[1]</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>S={set [" + zeroVar + "_[1]]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA = 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394=0</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>{and [" + zeroVar + "_[1]={frac [3q] [p]}] ["
                            + zeroVar + "_[2]=-{frac [3q] [2p]}]}</math>",
                    false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>{natOr " + zeroVar + "=" + zeroVar + "_[1] "
                            + zeroVar + "=" + zeroVar + "_[2]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(null, "<math>S={set ["
                    + zeroVar + "_[1];" + zeroVar + "_[2]]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA < 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394<0</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(null, "<math>{and ["
                    + zeroVar
                    + "_[1]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}] [3]})}] "
                    + "[" + zeroVar
                    + "_[2]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}+2{pi}] [3]})}] "
                    + "[" + zeroVar
                    + "_[3]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}+4{pi}] [3]})}]}</math>",
                    false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>{natOr " + zeroVar + "=" + zeroVar + "_[1] "
                            + zeroVar + "=" + zeroVar + "_[2] "
                            + zeroVar + "=" + zeroVar + "_[3]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>S={set [" + zeroVar + "_[1];" + zeroVar + "_[2];" + zeroVar + "_[3]]}</math>",
                    false, termStyle));
            return steps;
        }

        // équation du second degré : ax^2+bx+c=0
        if (MatrixLayout.isZeroConstant(coeffA) && !MatrixLayout.isZeroConstant(coeffB)) {
            // In the quadratic, a, b and c are bound to the square, linear and constant
            // coefficients, since the cubic coefficient is the zero constant here.
            MathElement aCoeff = Sizer.ofTagged("a", termStyle);
            MathElement bCoeff = Sizer.ofTagged("b", termStyle);
            MathElement cCoeff = Sizer.ofTagged("c", termStyle);
            aCoeff = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(aCoeff, coeffB), termStyle);
            bCoeff = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(bCoeff, coeffQ), termStyle);
            cCoeff = MathAtom.buildNode(TagKeys.tagEgal, null, new ConsList(cCoeff, rest4), termStyle);
            rest2 = MathAtom.buildNode(TagKeys.tagEtAccolade, null, new ConsList(aCoeff, bCoeff, cCoeff), termStyle);
            MathElement delta = MathElement.parseMath(null, "\u0394=b^2-4ac", false, termStyle);

            MathElement steps = new ConsList(rest2, tiret, delta);
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA > 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394>0</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null,
                    "<math>{and ["
                            + zeroVar + "_[1]={frac [-b-{root [\u0394]}] [2a]}] ["
                            + zeroVar + "_[2]={frac [-b+{root [\u0394]}] [2a]}]}</math>",
                    false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>{natOr " + zeroVar + "=" + zeroVar + "_[1] "
                            + zeroVar + "=" + zeroVar + "_[2]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>S={set [" + zeroVar + "_[1];" + zeroVar + "_[2]]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA = 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394=0</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>" + zeroVar + "_[1]=-{frac [b] [2a]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>" + zeroVar + "=" + zeroVar + "_[1]</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>S={set [" + zeroVar + "_[1]]}</math>", false, termStyle));
            steps = ConsList.appendNewItem(steps, surligner);

            // DELTA < 0
            steps = ConsList.appendNewItem(steps, MathElement.parseMath(
                    null, "<math>\u0394<0</math>", false, termStyle));
            // The negative-discriminant case ends with a translated no-solution paragraph and the
            // empty set.
            steps = ConsList.appendNewItem(steps, MathElement.parseParagraph(null,
                    Messages.translate("pas_de_solution"), true, true, exprTextStyle, body));
            steps = ConsList.appendNewItem(steps,
                    MathElement.parseMath(null, "<math>S={empty}</math>", false, termStyle));
            return steps;
        }

        // Reached only when both the cubic and square coefficients are the zero constant.
        return null;
    }

    private static MathElement simplifySum(MathElement rest2) {
        // Folds a sum's operands left to right: each is simplified, then combined with the running
        // value using Settings.decimals; any null aborts the whole fold.
        if (rest2.getType() != TagKeys.tagPlus)
            return null;
        MathElement rest3 = rest2.getFirst();
        MathElement rest4 = null;
        while(rest3 != null) {
            MathElement rest5 = TermSimplifier.simplify(ConsList.car(rest3), false);
            if(rest5 == null)
                return null;
            if(rest4 == null) 
                rest4 = rest5;
            else
                rest4 = TermSimplifier.combineOperands(rest4,
                        rest5,
                        Settings.decimals,
                        false);
            if(rest4 == null)
                return null;
            rest3 = ConsList.cdr(rest3);
        }
        // A sum with no operands leaves rest4 null, and that null is passed to simplifyFully.
        return TermSimplifier.simplifyFully(rest4);
    }
    
    private static MathElement simplifyProduct(MathElement rest2) {
        // Same fold as simplifySum, but for products, combining with mergeOperands.
        if (rest2.getType() != TagKeys.tagMultiplier)
            return null;
        MathElement rest3 = rest2.getFirst();
        MathElement rest4 = null;
        while(rest3 != null) {
            MathElement rest5 = TermSimplifier.simplify(ConsList.car(rest3), false);
            if(rest5 == null)
                return null;
            if(rest4 == null) 
                rest4 = rest5;
            else
                rest4=TermSimplifier.mergeOperands(rest4,
                        rest5,
                        Settings.decimals,
                        false);
            if(rest4 == null)
                return null;
            rest3 = ConsList.cdr(rest3);
        }
        // As with sums, an empty product passes null to simplifyFully.
        return TermSimplifier.simplifyFully(rest4);
    }
    
}
