/*
 * Grades quiz questions held in a tree of MathElement nodes and rewrites what each cell shows
 * according to the BoardView mode settings. resetAndProcess zeroes the running sums, scores
 * REPONSE (free answer) and CHOIX (checkbox or radio) nodes while adding to those sums, and then
 * fills ENTETE header blocks with points and a note computed from them. collectAndBuild sums each
 * question's final score, tutor corrections included, into a corrector row of the header.
 * buildStatisticsReport counts question kinds into a paragraph report, and processTableRow reacts
 * to a click on a choice cell by rescoring the enclosing question. Every call shares the static
 * sums and counters, so a header pass reads whatever the last scoring pass left in them.
 */
package app.format;

import app2.Messages;
import app2.Settings;

/**
 * Builds and scores quiz content (QRMO, CHOIX, and ENTETE/tutor-correction questions).
 */
public class QuizScoreBuilder {

    /**
     * Points earned by the questions scored since the last reset. buildScoreEntry and
     * scoreQuestionFull add to it, and processNoteBlock reads it. It stays null until
     * resetAndProcess runs with collection above -2.
     */
    private static MathElement correctScores = null;
    /**
     * Sum of each question's final score, tutor corrections included. collectAndBuild resets it,
     * collectTotals fills it, and buildCorrection turns it into points and a note.
     */
    private static MathElement totalScores = null;
    /**
     * Maximum points of the same questions that added to correctScores. buildAlternates uses it as
     * the divisor for both header passes.
     */
    private static MathElement partialScores = null;

    /**
     * Statistics counters. buildStatisticsReport zeroes them, countStatistics increments them, and
     * each one becomes a line of the report.
     */
    private static int entetesCount, qcuCount, qcuScore0Count, qcuSansRepCount,
           qcmCount, qcmScore0Count, qcmCocheeCount,
           qcmRadioCount, qcmRadioScore0Count, qcmRadioSansRepCount,
           qrmoCount, qrmoScore0Count, qrmoJusteTuteurCount, qrmoSansRepCount, qrmoMalformeesCount;


    /**
     * The same tagAvecReponse test gates processByType, processNestedBlocks and collectTotals, so
     * a false result here means none of them touches the node.
     */
    public static boolean isGraded(MathElement e) {
        if (MathElement.combineNodes(e, TagKeys.tagAvecReponse) != null) return true;
        return false;
    }

    /**
     * A node that is already hidden is returned as is, so repeated passes never stack tagCacher
     * wrappers. The new wrapper keeps the node's label.
     */
    public static MathElement wrapIfNeeded(MathElement e) {
        if (e.getType() == TagKeys.tagCacher) return e;
        return MathAtom.buildNode(TagKeys.tagCacher, null, new ConsList(e), e.getLabel());
    }

    /**
     * Peels off nested hide and colour wrappers one level at a time through the first child, so a
     * node like cacher(couleur(x)) yields x. A node that is neither is returned itself.
     */
    public static MathElement unwrapNode(MathElement e) {
        //Enleve les balises cacher et couleur
        if (e.getType() != TagKeys.tagCacher &&
            MathElement.combineNodes(e.getType(), TagKeys.tagGroupe) != TagKeys.tagCouleur) {
            return e;
        }
        return unwrapNode(MathAtom.firstChild(e));
    }

    /**
     * Returns (points, note). Both stay e3 unless resultMode is set, neither e0 nor partialScores
     * is tagErr, and partialScores is positive. The divisor is always partialScores, whichever sum
     * is passed as e0.
     */
    private static MathElement buildAlternates(BoardView _eC, MathElement e0, MathElement e1, MathElement e2, MathElement e3) {
        //Retourne les deux possibilites de mise en place de e0 (aRepondre)
        MathElement note = e3;
        // note and lastParam both start as e3, the caller's empty brace, so the header shows an
        // empty cell whenever a guard below fails.
        MathElement score = e3;
        MathElement lastParam = e3;
        if (_eC.settings().resultMode) {
            if (e0 != TagKeys.tagErr && partialScores != TagKeys.tagErr) {
                if (DecimalMath.isPositive(partialScores)) {
                    if (e1 != TagKeys.tagErr) {
                        // lastParam rescales the earned points to the maximum mark e1, rounded
                        // with the decimals value e2. For example, e0 = 6, partialScores = 8 and
                        // e1 = 20 give 6*20/8 = 15, shown as 15 over 20.
                        lastParam =
                            MathAtom.buildNode(TagKeys.tagDiviser, null,
                                      new ConsList(RegexSimplifier.simplify(
                                                             DecimalMath.divideAndRound(DecimalMath.multiply(e0,e1), partialScores, e2)),
                                              RegexSimplifier.simplify(e1)),
                                      e3.getLabel());
                    }
                    // The raw ratio, for example 6 over 8, which is shown even when e1 is tagErr.
                    note = MathAtom.buildNode(TagKeys.tagDiviser, null, new ConsList(RegexSimplifier.simplify(e0), RegexSimplifier.simplify(partialScores)), e3.getLabel());
                }
            }
        }
        // Callers put the first element (the raw ratio) in the "points" column and the second (the
        // mark rescaled to noteMaxi) in the "note" column.
        return new ConsList(note, lastParam);
    }

    /**
     * Fills an ENTETE header. Row (0 0) holds the settings noteMaxi and nbDecimales, row (1 0) the
     * author's nom and classe, and row (2 0) receives nom, classe, points and note. In each row,
     * child 0 lists the key names and child 2 holds the values in matching columns. Other node
     * types pass through unchanged.
     */
    private static MathElement processNoteBlock(BoardView _eC, MathElement e0) {
        //Mettre en place _note et _auteur
        if (e0.getType() == TagKeys.tagEntete) {
            //En-tête
            MathElement headerRows = CellLookup.findChild("(0 0)", e0);
            MathElement headerElems = unwrapNode(headerRows);
            // The key names become literal symbols whose position lookupInt returns, so a column
            // is found by its name rather than by a fixed index.
            MathElement headerKeys = mergeCellTexts(MathAtom.firstChild(headerElems));
            MathElement headerVals = MathAtom.childAt(headerElems, 2);
            MathElement noteMax = DecimalMath.evaluate(MathAtom.childOrVariable(headerVals, lookupInt("noteMaxi", headerKeys)));
            MathElement decimales = MathAtom.childOrVariable(headerVals, lookupInt("nbDecimales", headerKeys));
            //Rien à afficher si pas strict
            MathElement cell00 = headerElems;
            // The settings row stays visible only in write mode.
            if (!_eC.settings().writeMode) cell00 = wrapIfNeeded(headerElems);
            e0 = ExprBuilder.replaceCellText(e0, "(0 0)", cell00);
            // e0 was rebuilt by replaceCellText, so the next row is looked up again in the new
            // tree.
            headerRows = CellLookup.findChild("(1 0)", e0);
            headerElems = unwrapNode(headerRows);
            headerKeys = mergeCellTexts(MathAtom.firstChild(headerElems));
            headerVals = MathAtom.childAt(headerElems, 2);
            MathElement auteur = MathAtom.childOrVariable(headerVals, lookupInt("nom", headerKeys));
            MathElement classe = MathAtom.childOrVariable(headerVals, lookupInt("classe", headerKeys));

            MathElement cell10 = headerElems;
            // Row 1 stays visible if in question, test or endTest mode.
            if (!_eC.settings().questionMode && !_eC.settings().testMode && !_eC.settings().endTestMode) {
                cell10 = wrapIfNeeded(headerElems);
            }
            e0 = ExprBuilder.replaceCellText(e0, "(1 0)", cell10);
            // This relies on correctScores and partialScores already holding the sums from the
            // question pass. resetAndProcess guarantees that by calling processByType first.
            MathElement params = buildAlternates(_eC,correctScores, noteMax, decimales, MathAtom.emptyBrace(e0.getLabel()));
            headerRows = CellLookup.findChild("(2 0)", e0);
            headerElems = unwrapNode(headerRows);
            headerKeys = mergeCellTexts(MathAtom.firstChild(headerElems));
            headerVals = MathAtom.childAt(headerElems, 2);
            // The four replacements are nested, so the name is written first and the note last,
            // each into the column its key names.
            headerVals =
                ExprBuilder.replaceChild(
                    ExprBuilder.replaceChild(
                            ExprBuilder.replaceChild(
                                    ExprBuilder.replaceChild(headerVals, lookupInt("nom", headerKeys), auteur)
                                    , lookupInt("classe", headerKeys), classe)
                            , lookupInt("points", headerKeys), ConsList.car(params))
                    , lookupInt("note", headerKeys), ConsList.second(params));
            MathElement cell20 = ExprBuilder.replaceChild(headerElems, 2, headerVals);
            //Rien à afficher si pas debug
            if (!_eC.settings().resultMode) cell20 = wrapIfNeeded(cell20);
            else cell20 = wrapLeavesWith(cell20, TagKeys.tagRouge);
            return applyAnnotation(_eC, ExprBuilder.replaceCellText(e0, "(2 0)",cell20));
        }
        return e0;
    }

    /**
     * For a BROUILLON draft block, an empty first cell is replaced by a line parsed from the
     * "ligneSaisie" template filled with the translated "calculRaisonnement" text. The block then
     * goes through applyAnnotation like the other question types.
     */
    private static MathElement processReasoningBlock(BoardView _eC, MathElement e0) {
        if (e0.getType() == TagKeys.tagBrouillon) {
            MathElement text = CellLookup.findChild("(0 0)", e0);
            text = unwrapNode(text);
            if (MathAtom.isEmptyNode(text))
                e0 = ExprBuilder.replaceChild(e0, 0,  ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC,
                             fillLine("ligneSaisie", Messages.translate("calculRaisonnement")), true, ""))));
            return applyAnnotation(_eC, e0);
        }
        return e0;

    }

    /**
     * The returned position is used directly as a column index into the values row.
     */
    private static int lookupInt(String key, MathElement e) {
        //Donne le numero relatif de key dans e
        return ConsList.indexOfElement(Symbol.ofLiteral(key), e);
    }

    /**
     * The output list runs parallel to the input cells, so index i of the keys matches column i of
     * the values. Each cell loses one hide wrapper and then one deux-points wrapper, in that
     * order, before its text is read.
     */
    private static MathElement mergeCellTexts(MathElement list) {
        //list est une liste de texte (cellules). Récupèrer les keys
        MathElement lTexts = list.getFirst(), newList = null;
        while (lTexts != null) {
            MathElement ctext = ConsList.car(lTexts);
            if (ctext.getType() == TagKeys.tagCacher) ctext = MathAtom.firstChild(ctext);
            if (ctext.getType() == TagKeys.tagDeuxpoints) ctext = MathAtom.firstChild(ctext);
            newList = ConsList.appendNewItem(newList, Symbol.ofLiteral(MathElement.toTextOrEmpty(ctext, '0', false)));
            lTexts = ConsList.cdr(lTexts);
        }
        return newList;
    }

    /**
     * Rewraps the text runs listed in the node's first child and stores the result as a tagMatLi
     * row at child 1. A deux-points wrapper on a run sets the width from its child 1. The width is
     * not reset between runs, so it also applies to the runs after it.
     */
    public static MathElement wrapTextLines(MathElement e) {
        //Utilisé pour les cellules pour transformation de ligne longues en plusieurs lignes.
        MathElement lRunLitt = MathAtom.firstChild(e).getFirst();
        MathElement lWordLitt = null;
        int nbCharPerLine = 40;
        //Une balise deux-points peut fixer nbCharPerLine, sinon 40
        while (lRunLitt != null) {
            MathElement carRunLitt = ConsList.car(lRunLitt);
            if (carRunLitt.getType() == TagKeys.tagCacher) carRunLitt =  MathAtom.firstChild(carRunLitt);
            if (carRunLitt.getType() == TagKeys.tagDeuxpoints) {
                nbCharPerLine = DecimalMath.evaluateToInt(MathAtom.childAt(carRunLitt, 1));
                carRunLitt = MathAtom.firstChild(carRunLitt);
            }
            String run = Messages.translate(MathElement.toTextOrEmpty(carRunLitt, '0' , false));
            // The width handed to wrapText is clamped, so 5 becomes 10 and 800 becomes 500. The
            // limit is compared with getWidth of each candidate run.
            nbCharPerLine = Math.max(10, Math.min(500, nbCharPerLine));// de 10 à 500 CharPerLine
            lWordLitt = ConsList.appendNewItem(lWordLitt, wrapText(run, nbCharPerLine, e.getLabel()));
            lRunLitt = ConsList.cdr(lRunLitt);
        }
        return ExprBuilder.replaceChild(e, 1, MathAtom.buildNode(TagKeys.tagMatLi, null, lWordLitt, e.getLabel()));
    }

    /**
     * Greedy wrap by the measure getWidth gives each candidate run. The prefix grows one word at a
     * time while it fits. When it no longer fits, the last fitting prefix becomes a line. A single
     * word too long for the line is kept whole on its own line.
     */
    private static MathElement wrapText(String text, int nbPoints, String labelId) {
        //Reformater en-dessous de taillePoints
        if (text == null || text.equals("")) return MatrixLayout.textRun(" ", labelId);
        //Note, text n'a pas de balise TEXT (run)
        int wordBreak0 = 0,
            wordBreak1 = -1;
        MathElement text0 = null, newLine = null, textSoFar = null;
        boolean reachedEnd = false;
        StringBuffer textAll = new StringBuffer(text);
        while (textAll.length() > 0) {
            wordBreak0 = textAll.indexOf(" ", wordBreak0);
            // With no space left, the whole rest becomes the candidate and the fit branch below is
            // skipped.
            if (wordBreak0 < 0) {
                wordBreak0 = textAll.length();
                reachedEnd = true;
            }
            text0 = MatrixLayout.textRun(textAll.substring(0,wordBreak0), labelId);
            // Trace with "aa bb cc dd" where "aa bb" fits but "aa bb cc" does not: "aa" fits, then
            // "aa bb" fits with wordBreak1 = 5. "aa bb cc" is too wide, so "aa bb" becomes a line
            // and is deleted. The loop restarts on "cc dd".
            if (!reachedEnd && text0.getWidth() <= nbPoints) {
                //Le texte tient encore sur la ligne
                textSoFar = text0;
                wordBreak1 = wordBreak0;
                wordBreak0++;
                // Runs of spaces are skipped so that repeated spaces never produce empty words.
                while (wordBreak0 < textAll.length() && textAll.charAt(wordBreak0) == ' ') {
                    wordBreak0++;
                }
                continue;
            }
            // When the very first word is too wide, textSoFar is still null, so the else branch
            // emits that word whole on its own line.
            if (textSoFar != null  && text0.getWidth() > nbPoints) {
                //Trop long : garder le texte precedent
                newLine = ConsList.appendNewItem(newLine, textSoFar);
                textAll.delete(0, wordBreak1);
            }
            else {
                //Fin du texte ou mot trop long
                newLine = ConsList.appendNewItem(newLine, text0);
                textAll.delete(0, wordBreak0);
            }
            wordBreak0 = 0;
            wordBreak1 = -1;
            textSoFar = null;
            while (textAll.length() > 0 && textAll.charAt(0) == ' ') textAll.delete(0,1);
        }
        // A single line is returned as the bare run. Several lines are each wrapped in a tagMatLi
        // row in place and gathered in a "table00SS" node.
        if (ConsList.length(newLine) == 1) return ConsList.car(newLine);
        else {
            text0 = newLine;
            while (text0 != null) {
                textSoFar = ConsList.car(text0);
                ConsList.setCar(text0, MathAtom.buildNode(TagKeys.tagMatLi, null, new ConsList(textSoFar), labelId));
                text0 = ConsList.cdr(text0);
            }
            return MathAtom.buildNode(Symbol.of("table00SS"), null, newLine, labelId);
        }
    }

    /**
     * The table's child 0 holds the column names. Each answer row gives the expected text,
     * comparison level, case flag, substitutables and score, all looked up by name. With e0 null
     * no matching is done, so lastElem stays null but the selected score is still computed, which
     * countStatistics relies on.
     */
    private static MathElement computeScoreMatches(MathElement e0, MathElement table) {
            // Answer lines start at index 2 of the table.
            // Returns [match of the selected line, selected score, best matched score].
            int strEl = MathAtom.countChildren(table), maxScoreConsidered = 0;
            MathElement lastElem = null,
                lastElemScore = DecimalMath.zero(),
                maxScore = DecimalMath.zero();
            MathElement tableKeysElems = mergeCellTexts(MathAtom.firstChild(table));
            for (int it = 2; it < strEl; it++) {
                MathElement line = MathAtom.childAt(table, it);
                MathElement attenduParam = MathAtom.childOrVariable(line, lookupInt("attendu", tableKeysElems));
                int _nivComp = DecimalMath.evaluateToInt(MathAtom.childOrVariable(line, lookupInt("nivComparaison", tableKeysElems)));
                int _ignoreCasse = DecimalMath.evaluateToInt(MathAtom.childOrVariable(line, lookupInt("ignoreCasse", tableKeysElems)));
                MathElement _substituables = MathAtom.childOrVariable(line, lookupInt("substituables", tableKeysElems));
                MathElement _score = MathAtom.childOrVariable(line, lookupInt("score", tableKeysElems));
                // The negation flag is reset for each row, so a "t" on one row does not affect the
                // next.
                maxScoreConsidered = 0;
                // a score written as t*x or x*t is negated
                if (_score.getType() == TagKeys.tagMultiplier && MathAtom.countChildren(_score) == 2) {
                    MathElement left = MathAtom.firstChild(_score);
                    MathElement right = MathAtom.childAt(_score, 1);
                    if (MathElement.toVerbatimString(left).toLowerCase().equals("t")) {
                        _score = right;
                        // For example, "t*3" or "3*T" both give a score of -3. countStatistics
                        // counts such a negative score as qrmoJusteTuteur.
                        maxScoreConsidered = 1;
                    }
                    else if (MathElement.toVerbatimString(right).toLowerCase().equals("t")) {
                        _score = left;
                        maxScoreConsidered = 1;
                    }
                }
                MathElement score = DecimalMath.evaluate(_score);
                if (maxScoreConsidered != 0) score = DecimalMath.negate(score);
                boolean selected;
                // A row becomes the selected one when isGreater(lastElemScore, score) holds. With
                // exactly one answer row (three children in all), that row is always selected.
                if (strEl != 3 && !DecimalMath.isGreater(lastElemScore, score)) {
                    selected = false;
                }
                else {
                    lastElemScore = score;
                    selected = true;
                }
                if (e0 != null) {
                    // The car of the result is non-null when the student's text matched this row.
                    // Its second element is the match shown for the selected row.
                    MathElement cMatch = RegexSimplifier.matchAny(e0, attenduParam, _ignoreCasse != 0, _nivComp, _substituables);
                    if (selected) lastElem = ConsList.second(cMatch);
                    if (ConsList.car(cMatch) != null && DecimalMath.isGreater(maxScore,score)) {
                        maxScore = score;
                    }
                }
            }
         return new ConsList(lastElem, lastElemScore, maxScore);
    }

    /**
     * Scores one REPONSE question. Cell (0 0) holds the student's answer line, (1 0) the answer
     * table and (3 0) the explanation. Unless collection is -2 or lower, the question adds to
     * correctScores and partialScores. The answer line is then rebuilt with marks, and the node is
     * styled for its display state.
     */
    private static MathElement buildScoreEntry (BoardView _eC, MathElement e0, int collection) {
        int etatIndexQ = computeEtatIndex(_eC, e0, collection);

        MathElement cell00 = unwrapNode(CellLookup.findChild("(0 0)", e0));
        MathElement answerLine = MathAtom.firstChild(cell00);
        MathElement e0Ans = MathAtom.firstChild(answerLine); //student's text
        String labelId = e0.getLabel();
        MathElement bracket0Record = MathAtom.emptyBrace(labelId);
        MathElement cell10 = unwrapNode(CellLookup.findChild("(1 0)", e0));
        MathElement shownCell10 = cell10;
        // The answer table is visible only in write mode with a non-zero state.
        if (!_eC.settings().writeMode || etatIndexQ == 0) {
            shownCell10 = wrapIfNeeded(cell10);
        }
        e0 = ExprBuilder.replaceCellText(e0, "(1 0)", shownCell10);

        MathElement props = computeScoreMatches(e0Ans, cell10);
        MathElement matched = ConsList.car(props);
        // basic means the selected row produced a non-empty match, and ok also needs a positive
        // selected score. The earned points are the best matched score only when ok holds, and
        // zero otherwise.
        boolean basic = matched != null && !MathAtom.isEmptyNode(matched);
        MathElement lineScore = ConsList.second(props);
        boolean ok = basic && DecimalMath.isPositive(lineScore);
        boolean notZero = !DecimalMath.isZero(lineScore);
        // The absolute value lets a negated "t" score still count its size in partialScores. For
        // example, "t*3" gives a lineScore of -3, ok false, earned 0 and partialScores plus 3.
        MathElement nz_props = DecimalMath.abs(lineScore);
        MathElement earned;
        if (ok) earned = ConsList.third(props);
        else earned = DecimalMath.zero();
        boolean ok0 = DecimalMath.isZero(earned);

        if (collection > -2 && notZero) {
            correctScores = DecimalMath.add(earned, correctScores);
            partialScores = DecimalMath.add(nz_props, partialScores);
        }
        // In write mode with a non-zero state the answer cell is hidden. In result mode, an answer
        // line that already has six or more children is left as it is.
        if (_eC.settings().writeMode && etatIndexQ > 0) {
            cell00 = wrapIfNeeded(cell00);
        }
        else if (!_eC.settings().resultMode || MathAtom.countChildren(answerLine) < 6) {
            // Line layout: 0 the student's text, 1 the ok, bad or empty mark, 2 the match or an
            // empty fence, 3 the "score" label, 4 the score cell, 5 the tutor label, 6 the tutor
            // cell. collectTotals reads children 4 and 6.
            MathElement rouge0 = new ConsList(e0Ans);
            if ((_eC.settings().questionMode && etatIndexQ > 0) || _eC.settings().resultMode) {
                MathElement rouge3;
                if (ok) {
                    // A right answer worth zero points is still marked bad.
                    if (!ok0) rouge3 = ConsList.appendNewItem(rouge0, Sizer.ofOk(labelId));
                    else rouge3 = ConsList.appendNewItem(rouge0, Sizer.ofBad(labelId));
                }
                else rouge3 = ConsList.appendNewItem(rouge0, MathAtom.fenceBrace(labelId));
                MathElement rouge4;
                if (basic) rouge4 = ConsList.appendNewItem(rouge3, DelimiterLayout.wrapThird(DelimiterLayout.wrapStack(matched)));
                else rouge4 = ConsList.appendNewItem(rouge3, MathAtom.fenceBrace(labelId));
                if (ok) {
                    MathElement scoreCell;
                    if (earned != TagKeys.tagErr && nz_props != TagKeys.tagErr) {
                        scoreCell = MathAtom.buildNode(TagKeys.tagDiviser, null,
                                new ConsList(RegexSimplifier.simplify(earned), RegexSimplifier.simplify(nz_props)), labelId);
                    }
                    else scoreCell = bracket0Record;
                    rouge0 = ConsList.appendNewItem(ConsList.appendNewItem(rouge4,
                                    DelimiterLayout.wrapFirst(MatrixLayout.textRun(Messages.translate("score"), labelId))),
                                    DelimiterLayout.wrapFirst(scoreCell));
                }
                else rouge0 = ConsList.appendNewList2(rouge4, MathAtom.fenceBrace(labelId), MathAtom.fenceBrace(labelId));
                // The tutor cell is a fraction whose numerator is an empty stop table and whose
                // denominator is the question's maximum. collectTotals reads the numerator at (0 0
                // 0) as a corrected score and child 1 as the total.
                if (notZero && _eC.settings().resultMode) {
                    MathElement tutorScore;
                    if (nz_props == TagKeys.tagErr) tutorScore = bracket0Record;
                    else tutorScore = RegexSimplifier.simplify(nz_props);
                    MathElement emptyLine = MathAtom.buildNode(TagKeys.tagMatLi, null, new ConsList(bracket0Record), labelId);
                    MathElement stopTable = MathAtom.buildNode(Symbol.of("table00SSstop"), null, new ConsList(emptyLine), labelId);
                    MathElement tutorCell = MathAtom.buildNode(TagKeys.tagDiviser, null, new ConsList(stopTable, tutorScore), labelId);
                    rouge0 = ConsList.appendNewItem(ConsList.appendNewItem(rouge0,
                                    DelimiterLayout.wrapFirst(MatrixLayout.textRun(Messages.translate("scoreTureur"), labelId))),
                                    DelimiterLayout.wrapFirst(tutorCell));
                }
            }
            rouge0 = MathAtom.buildNode(TagKeys.tagMatLi, null, rouge0, labelId);
            cell00 = MathAtom.withChildren(cell00,new ConsList(rouge0));
        }
        e0 = ExprBuilder.replaceCellText(e0, "(0 0)", cell00);
        MathElement rougeOriginal = unwrapNode(CellLookup.findChild("(3 0)",e0));
        //Si absente, ajouter la ligne d'explication
        if (rougeOriginal == TagKeys.tagErr) {
            MathElement lRaisonnement = ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC,
                         fillLine("ligneExplication", Messages.translate("explication2p")), true, "")));
            MathElement lines = ConsList.copy(e0.getFirst());
            ConsList.appendNewItem(lines, lRaisonnement);
            e0 = MathAtom.withChildren(e0, lines);
            rougeOriginal = unwrapNode(CellLookup.findChild("(3 0)", e0));
        }
        MathElement rouge3Bracket0;
        // The explanation shows in a non-zero state outside read mode, and only in write mode or
        // when it is not blank.
        if (etatIndexQ != 0 && !_eC.settings().readMode &&
           (_eC.settings().writeMode || !isBlankAt(rougeOriginal, "(0 0)"))) {
            // In write mode the explanation is shown as a framed fixed table.
            rouge3Bracket0 = toFixedTable(rougeOriginal, _eC.settings().writeMode);
        } else rouge3Bracket0 = wrapIfNeeded(rougeOriginal);
        rougeOriginal = ExprBuilder.replaceCellText(e0, "(3 0)", rouge3Bracket0);
        rougeOriginal = applyAnnotation(_eC, rougeOriginal);
        // styleTable stores the mode and state in the node body, where computeEtatIndex and
        // processTableRow read them on later calls.
        return styleTable(_eC, rougeOriginal,  etatIndexQ);
    }

    /**
     * The type's "noArgAnnotation" attribute gives the index of the annotation line. When the node
     * has exactly that many children, the line is missing and is appended first. The cell at
     * (index, 0) is then shown as a fixed table, framed when answered is set, or hidden.
     */
    private static MathElement applyAnnotation(BoardView _eC, MathElement e){
        int annotationIndex = MathElement.compareNodes(e.getType(), Symbol.of("noArgAnnotation"));
        ConsList ch = new ConsList(annotationIndex, 0);
        if (MathAtom.countChildren(e) == annotationIndex) e = insertAnnotationLine(_eC, e);
        MathElement firstBrace = CellLookup.resolveWith(ch, e);
        firstBrace = unwrapNode(firstBrace);
        // && binds first, so correct alone is enough to show the annotation.
        if (_eC.settings().resultMode && !isBlankAt(firstBrace,"(0 0)")
                || _eC.settings().answered) {
            firstBrace = toFixedTable(firstBrace, _eC.settings().answered);
        }
        else firstBrace = wrapIfNeeded(firstBrace);
        return ExprBuilder.replaceAt(e, ch, firstBrace);
    }

    /**
     * Works on a copy of the child list, so the original node keeps its children.
     */
    private static MathElement insertAnnotationLine(BoardView _eC, MathElement e) {
        MathElement lAnnotation = ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC, fillLine("ligneAnnotation", Messages.translate("annotation2p")), true, "")));
        MathElement lines = ConsList.copy(e.getFirst());
        ConsList.appendNewItem(lines, lAnnotation);
        return MathAtom.withChildren(e, lines);
    }

    /**
     * Text is taken with the 'V' flag and trimmed, so a cell holding only spaces counts as blank.
     */
    private static boolean isBlankAt(MathElement e, String path) {
        return MathElement.toTextOrEmpty(CellLookup.findChild(path,e),'V',false).trim().equals("");
    }

    /**
     * Changes only the node type and keeps a copy of the children. A node that already has the
     * wanted type is returned itself.
     */
    private static MathElement toFixedTable(MathElement e, boolean framed) {
        MathElement type;
        if (framed) type = Symbol.of("tablefixeSSstop");
        else type = Symbol.of("table00fixeSSstop");
        return (e.getType() == type ? e :
                MathAtom.buildNode(type, null, ConsList.copy(e.getFirst()), e.getLabel()));

    }

    private static MathElement styleTable(BoardView _eC, MathElement e, int etatIndex) {
        MathElement style;
        // A positive state gives tagMoins. tagRien is used only when writeMode, questionMode and
        // resultMode are all off, and any other case gives tagPlus.
        if (etatIndex > 0) style = TagKeys.tagMoins;
        else if (!_eC.settings().writeMode && !_eC.settings().questionMode && !_eC.settings().resultMode) style = TagKeys.tagRien;
        else style = TagKeys.tagPlus;
        // The body becomes (mode, state, style). computeEtatIndex reads the second element as the
        // stored state, and processTableRow checks the third for tagPlus before accepting a click.
        ConsList ch = new ConsList(Symbol.of(_eC.settings().mode), MathElement.createFromCode(etatIndex), style);
        e = MathAtom.buildNode(e.getType(), ch, ConsList.copy(e.getFirst()), e.getLabel());
        // The result of insertNode is not used, so the call acts on the freshly built node e.
        MathElement.insertNode(e, TagKeys.tagVrai, TagKeys.tagAjuster);
        return e;
    }

    /**
     * Rebuilds each row of a CHOIX answer table. Child 0 of a row is a choice table (choice cell,
     * student answer cell) and child 1 an explanation table. It returns (new table, missing,
     * wrong, right), or null as soon as a row's first child is not a table. Whatever their names
     * say, uncheckedBox and checkedBox are radio buttons, and emptyRadio and markedRadio are check
     * boxes.
     */
    private static MathElement buildRows(BoardView _eC, MathElement cell00, int collection, int etatIndex, int kind, boolean ok) {
        int trueCount = 0;
        MathElement lLine = cell00.getFirst(),
                   nouvelleRangee = null;
        String labelId = cell00.getLabel();
        MathElement
                   uncheckedBox = Sizer.ofRadioButton(labelId),
                   checkedBox = Sizer.ofCheckedRadioButton(labelId),
                   emptyRadio = Sizer.ofCheckBox(labelId),
                   markedRadio = Sizer.ofCheckedBox(labelId),
                   idx0 = Sizer.ofTrue(labelId),
                   idx1 = Sizer.ofFalse(labelId);
        int _missing = 0, _bad = 0, right = 0;

        while (lLine != null) {
            MathElement cGen = ConsList.car(lLine);
            MathElement choiceTable = MathAtom.firstChild(cGen);
            if (MathElement.combineNodes(choiceTable.getType(), TagKeys.tagGroupe) != TagKeys.tagTable) return null;
            MathElement choiceCell = MathAtom.firstChild(choiceTable);
            MathElement cellule1 = unwrapNode(MathAtom.firstChild(choiceCell));
            MathElement answerCell = MathAtom.childAt(choiceTable, 1);
            MathElement issue = unwrapNode(MathAtom.firstChild(answerCell)); //reponse de l'eleve
            // With kind 3, an empty student answer counts as false.
            if (MathAtom.isEmptyNode(issue) && kind == 3) issue = idx1;
            MathElement choiceType = MathAtom.firstChild(cellule1).getType();
            MathElement l2 = MathAtom.childAt(cellule1, 2);
            MathElement expected;
            int nvSolution;
            // The tutor's first marker and an optional second button at child 2 decide the row
            // kind: 3 for a check box, 4 for a single radio, and 2 for a radio pair (true/false).
            // Any other layout leaves the solution empty.
            if (choiceType == TagKeys.tagCaseCochee) {
                expected = idx0;
                nvSolution = 3;
            }
            else if (choiceType == TagKeys.tagCaseACocher) {
                expected = idx1;
                nvSolution = 3;
            }
            else if (choiceType == TagKeys.tagBoutonRadioCoche && l2 == null) {
                expected = idx0;
                nvSolution = 4;
            }
            else if (choiceType == TagKeys.tagBoutonRadio && l2 == null) {
                expected = idx1;
                nvSolution = 4;
            }
            else if (choiceType == TagKeys.tagBoutonRadioCoche) {
                expected = idx0;
                nvSolution = 2;
            }
            else if (l2 != null && l2.getType() == TagKeys.tagBoutonRadioCoche) {
                expected = idx1;
                nvSolution = 2;
            }
            //Tuteur n'a pas suivi les instructions.
            else {
                expected = MathAtom.emptyBrace(cell00.getLabel());
                nvSolution = 2;
            }
            // trueCount is cumulative over the rows seen so far. It is used to keep at most one
            // true single radio in write mode.
            if (MathAtom.equalsWithFlag(expected,idx0)) trueCount++;
            if (_eC.settings().writeMode) {
                // In write mode, a negative collection (template insertion) takes the student's
                // cell as the solution. Any other collection overwrites the student's cell with
                // the solution.
                if (collection < 0) expected = issue;
                else issue = expected;
            }
            // A kind of 2 or 4 forces the pair or single-radio rendering for every row. Kind 1
            // lets each row's own nvSolution decide, and any other kind renders check boxes.
            boolean patogen = (kind == 2 || kind == 1 && nvSolution == 2);
            boolean dynamicLine = (kind == 4 || kind == 1 && nvSolution == 4);
            // Only the first true single radio stays true. A second one makes trueCount 2 and is
            // reset to false.
            if (_eC.settings().writeMode && trueCount > 1 && dynamicLine) {
                expected = idx1;
            }
            MathElement nCelSol;
            // Outside result, endTest and write modes, a negative collection shows blank boxes, as
            // for a new template.
            if (!_eC.settings().resultMode && !_eC.settings().endTestMode &&  !_eC.settings().writeMode && collection < 0) {
                if (patogen) nCelSol = new ConsList(uncheckedBox, idx0, uncheckedBox, idx1);
                else if (dynamicLine) nCelSol = new ConsList(uncheckedBox);
                else nCelSol = new ConsList(emptyRadio);
            }
            else if (patogen) {
                MathElement idI0 = (MathAtom.equalsWithFlag(expected, idx0) ? checkedBox : uncheckedBox),
                    idI1 = (MathAtom.equalsWithFlag(expected, idx1) ? checkedBox : uncheckedBox);
                nCelSol = new ConsList(idI0, idx0, idI1, idx1);
            } else if (dynamicLine) {
                MathElement idI0 = (MathAtom.equalsWithFlag(expected, idx0) ? checkedBox : uncheckedBox);
                nCelSol = new ConsList(idI0);
            }
            else {
                MathElement idI0 = (MathAtom.equalsWithFlag(expected, idx0) ? markedRadio :  emptyRadio);
                nCelSol = new ConsList(idI0);
            }
            MathElement boxes = MathAtom.buildNode(TagKeys.tagDeuxBoutonsRadio, null, nCelSol, labelId);
            // An empty solution counts as missing, a mismatch as wrong, and anything else as
            // right. scoreQuestionFull subtracts per missing and wrong row.
            if (MathAtom.isEmptyNode(expected)) {
                _missing++;
            }
            else if (!MathAtom.equalsWithFlag(expected, issue)) {
                //C'est faux
                _bad++;
            }
            //C'est un succes
            else right++;
            MathElement chIssue = new ConsList(boxes);
            // Marks show in result mode, or in question mode at state 1. When ok is false
            // (scoreMax not positive), only empty fences appear. A single-radio row gets a mark
            // only when the solution or the student's answer is true.
            if (_eC.settings().resultMode || (_eC.settings().questionMode && etatIndex == 1)) {
                //Montrer le succes
                MathElement mark;
                if (!ok) mark = MathAtom.fenceBrace(labelId);
                else if (MathAtom.equalsWithFlag(expected, issue)) mark = Sizer.ofOk(labelId);
                else mark = Sizer.ofBad(labelId);
                if (!dynamicLine || MathAtom.equalsWithFlag(expected, idx0) || MathAtom.equalsWithFlag(issue, idx0)) {
                    chIssue = ConsList.appendNewItem(chIssue, mark);
                }
                if (Settings.showCorrection) {
                    //Montrer la correction
                    chIssue = ConsList.appendNewItem(chIssue, DelimiterLayout.wrapThird(DelimiterLayout.wrapStack(issue)));
                }
            }
            MathElement newChoiceCell = MathAtom.withChildren(choiceCell, chIssue);
            // The student's answer cell is always hidden but keeps its value, so later scoring
            // passes can still read it.
            MathElement newAnswerCell = MathAtom.withChildren(answerCell, new ConsList(wrapIfNeeded(issue)));
            MathElement newChoiceTable = MathAtom.withChildren(choiceTable, new ConsList(newChoiceCell, newAnswerCell));
            MathElement explanationTable = MathAtom.childAt(cGen, 1);
            MathElement row = MathAtom.firstChild(explanationTable);
            MathElement explanationCell = MathAtom.childAt(explanationTable, 1);
            MathElement explanation = unwrapNode(MathAtom.firstChild(explanationCell));
            // Explanations show only in a non-zero state outside read mode. Outside write mode a
            // blank one is hidden even then.
            if (etatIndex != 0 && !_eC.settings().readMode) {
                if (!_eC.settings().writeMode && MathElement.toTextOrEmpty(explanation,'V',false).trim().equals("")) {
                    //Explication vide : la cacher
                    explanation = wrapIfNeeded(explanation);
                }
            }
            else explanation = wrapIfNeeded(explanation);
            explanationCell = ExprBuilder.replaceChild(explanationCell, 0, explanation);
            MathElement tableType = Symbol.of("table00fixeSSstop");
            // The explanation table is framed only in write mode with a positive state.
            if (_eC.settings().writeMode && etatIndex > 0) {
                tableType = Symbol.of("tablefixeSSstop");
            }
            MathElement newExplanationTable = MathAtom.buildNode(tableType, null, new ConsList(row, explanationCell), explanationTable.getLabel());
            MathElement newLine = MathAtom.withChildren(cGen, new ConsList(newChoiceTable, newExplanationTable));

            // Rows are consed and then reversed when the table is built, so the original order is
            // kept.
            nouvelleRangee =  ConsList.cons(newLine,nouvelleRangee);
            lLine = ConsList.cdr(lLine);
        }
        MathElement tableType = Symbol.of("table00fixeSSstop");
        if (etatIndex > 0) tableType = Symbol.of("tablefixeSSstop");
        MathElement newTable =  MathAtom.buildNode(tableType, cell00.getNext(), ConsList.reverseInPlace(nouvelleRangee), cell00.getLabel());
        return new ConsList(newTable, MathElement.createFromCode(_missing), MathElement.createFromCode(_bad), MathElement.createFromCode(right));
    }

    /**
     * Colours every cell of every row, except hidden cells, by wrapping it in labelColor. Any
     * existing colour wrappers are stripped first, so repeated passes do not nest colours. Both
     * the row and cell lists are rebuilt in order through cons and reverse.
     */
    public static MathElement wrapLeavesWith(MathElement e0, MathElement labelColor) {
        MathElement lLine = e0.getFirst(), nouvelleRangee = null;
        while (lLine != null) {
            MathElement l2 = ConsList.car(lLine);
            MathElement lPoint = l2.getFirst();
            MathElement cells = null;
            while (lPoint != null) {
                MathElement cGen = ConsList.car(lPoint);
                //Les cellules cachees restent telles quelles
                if (cGen.getType() != TagKeys.tagCacher) {
                    while (MathElement.combineNodes(cGen.getType(), TagKeys.tagGroupe) == TagKeys.tagCouleur) {
                        cGen = MathAtom.firstChild(cGen);
                    }
                    cGen =  MathAtom.buildNode(labelColor, null, new ConsList(cGen), cGen.getLabel());
                }
                cells = ConsList.cons(cGen, cells);
                lPoint = ConsList.cdr(lPoint);
            }
            nouvelleRangee = ConsList.cons(MathAtom.withChildren(l2, ConsList.reverseInPlace(cells)), nouvelleRangee);
            lLine = ConsList.cdr(lLine);
        }
        return MathAtom.withChildren(e0, ConsList.reverseInPlace(nouvelleRangee));
    }

    /**
     * The first pass of resetAndProcess. With collection 0, a node whose type carries the
     * tagReponse attribute is replaced by its inner cell (0 0 0 0). Otherwise each question type
     * goes to its scorer, and CHOIX uses kind 1 so each row decides its own rendering. Any other
     * node is rebuilt only when one of its direct children carries answers.
     */
    public static MathElement processByType(BoardView _eC, MathElement e0, int collection) {
        if (MathElement.combineNodes(e0, TagKeys.tagAvecReponse) == null) return e0;
        MathElement type = e0.getType();
        if (collection == 0 && MathElement.combineNodes(type,TagKeys.tagReponse) == TagKeys.tagReponse)
            return CellLookup.findChild("(0 0 0 0)",e0);
        if (type == TagKeys.tagBrouillon) return processReasoningBlock(_eC, e0);
        if (type == TagKeys.tagReponse) return buildScoreEntry(_eC, e0, collection);
        if (type == TagKeys.tagChoix) return scoreQuestionWithLevel(_eC, e0, collection, 1);
        MathElement cGen = e0.getFirst();
        boolean ansIt = false;
        // The scan stops at the first child carrying answers. If none does, the node is returned
        // unchanged without recursing.
        while (!ansIt && cGen != null) {
            ansIt = MathElement.combineNodes(ConsList.car(cGen), TagKeys.tagAvecReponse) != null;
            cGen = ConsList.cdr(cGen);
        }
        if (!ansIt) return e0;
        cGen = e0.getFirst();
        MathElement l1 = null;
        while (cGen != null) {
            l1 = ConsList.appendNewItem(l1, processByType(_eC, ConsList.car(cGen), collection));
            cGen = ConsList.cdr(cGen);
        }
        return MathAtom.buildNode(type, e0.getBody(), l1, e0.getLabel());
    }

    /**
     * The second pass of resetAndProcess, with the same recursion as processByType. It only fills
     * ENTETE headers, after the question sums are complete.
     */
    public static MathElement processNestedBlocks(BoardView _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, TagKeys.tagAvecReponse) == null) return e0;
        if (e0.getType() == TagKeys.tagEntete) return processNoteBlock(_eC, e0);
        MathElement cGen = e0.getFirst();
        boolean ansIt = false;
        while (!ansIt && cGen != null) {
            ansIt = MathElement.combineNodes(ConsList.car(cGen), TagKeys.tagAvecReponse) != null;
            cGen = ConsList.cdr(cGen);
        }
        if (!ansIt) return e0;
        cGen = e0.getFirst();
        MathElement l2 = null;
        while (cGen != null) {
            MathElement cellule1 = processNestedBlocks(_eC,ConsList.car(cGen));
            l2 = ConsList.appendNewItem(l2, cellule1);
            cGen = ConsList.cdr(cGen);
        }
        return MathAtom.withChildren(e0,l2);
    }

    /**
     * The order matters. The sums are zeroed, questions add to them, and only then do headers read
     * them. A collection of -2 or lower skips the reset, and the scorers then skip their additions
     * too.
     */
    public static MathElement resetAndProcess(BoardView _eC, MathElement e0, int collection) {
        if (collection > -2) {
            correctScores = DecimalMath.zero();
            partialScores = DecimalMath.zero();
        }
        e0 = processByType(_eC, e0, collection);
        return processNestedBlocks(_eC, e0);
    }

    /**
     * Rewraps the texts of every node whose type carries the tagReponse attribute. A node is
     * rebuilt only when some child came back as a different object, compared by identity, so
     * unchanged subtrees are shared.
     */
    public static MathElement normalizeNode(MathElement e0) {
        MathElement type = e0.getType();
        if (MathElement.combineNodes(type,TagKeys.tagReponse) != null) return placeTexts(e0,null);
        if (e0 instanceof Sizer || e0 instanceof CachedExpression || type == TagKeys.tagMText) return e0;
        MathElement cGen = e0.getFirst();
        MathElement l2 = null;
        boolean replace = false;
        while (cGen != null) {
            MathElement cellule1 = ConsList.car(cGen);
            MathElement l1 = normalizeNode(cellule1);
            if (l1 != cellule1) replace = true;
            l2 = ConsList.appendNewItem(l2, l1);
            cGen = ConsList.cdr(cGen);
        }
        if (replace) return MathAtom.buildNode(type, e0.getNext(), l2, e0.getLabel());
        return e0;
    }

    /**
     * posI0 is the position to search from, and null starts the search at the top. tagRien means
     * no question was found. The list of parameter paths comes from the type's posAvecTextes
     * attribute.
     */
    public static MathElement placeTexts(MathElement e0, MathElement posI0) {
        //Reformate en lignes les textes des parametres de la question trouvee
        posI0 = CellLookup.matchTree(e0, posI0, TagKeys.tagReponse,TagKeys.tagTout);
        if (posI0 == TagKeys.tagRien) return e0;
        MathElement cGen = CellLookup.resolveWith(posI0, e0);
        MathElement e1 =  MathElement.combineNodes(cGen.getType(), TagKeys.tagPosAvecTextes);
        // Parameters are paths taken from the type's posAvecTextes attribute. A failure on one is
        // printed, that parameter stays as it was, and the rest are still processed.
        while (e1 != null) {
            try {
                MathElement paramPath = ConsList.car(e1);
                MathElement param = CellLookup.resolveWith(paramPath, cGen);
                boolean affiche = param.getType() == TagKeys.tagCacher;
                if (affiche) param = MathAtom.firstChild(param);
                MathElement wrapped = wrapTextLines(param);
                // A parameter that was hidden is hidden again after rewrapping, so its visibility
                // does not change.
                if (affiche) wrapped = MathAtom.buildNode(TagKeys.tagCacher, null, new ConsList(wrapped), wrapped.getLabel());
                cGen = ExprBuilder.replaceAt(cGen, paramPath, wrapped);
            }
            catch(Exception xc) {
                System.out.println("miseEnPlaceTextes : " + xc.getMessage());
            }
            e1 = ConsList.cdr(e1);
        }
        return ExprBuilder.replaceAt(e0, posI0, cGen);
    }

    public static String fillVfLine(String v0, String v1) {
        StringBuffer bfe = new StringBuffer(MathElement.toText(MathElement.combineNodes(Symbol.of("ligneVF"), TagKeys.tagContenu),'0',false));
        int pos1 = bfe.indexOf("@1");
        if (pos1 >= 0) {
            bfe.delete(pos1, pos1 + 2);
            if(v0.equals("")) {
                v0 = " ";
                if (bfe.charAt(pos1) == FormulaInsertion.CURSOR_MARK_CHAR) pos1++;
            }
            bfe.insert(pos1, v0);
        }
        pos1 = bfe.indexOf("@2");
        if (pos1 >= 0) {
            bfe.delete(pos1, pos1 + 2);
            if (v1.equals("")) v1 = " ";
            bfe.insert(pos1, v1);
        }
        return bfe.toString();
    }

    public static String fillLine (String id, String v) {
        StringBuffer bfe = new StringBuffer(MathElement.toText(MathElement.combineNodes(Symbol.of(id), TagKeys.tagContenu),'0',false));
        int pos1 = bfe.indexOf("@1");
        if (pos1 >= 0) {
            bfe.delete(pos1, pos1 + 2);
            if(v.equals("")) {
                v = " ";
                if (bfe.charAt(pos1) == FormulaInsertion.CURSOR_MARK_CHAR) pos1++;
            }
            bfe.insert(pos1, v);
        }
        return bfe.toString();
    }

    /**
     * Returns the pair (new tree, position). When no question is found, it returns e0 and posI0
     * unchanged.
     */
    public static MathElement transformWithTemplate(BoardView _eC, MathElement e0, MathElement posI0, int collection) {
        //Chercher la question QRMO ou CHOIX dans e0, et y mettre un enonce et la solution.
        MathElement questionPath = CellLookup.matchTree(e0, posI0, TagKeys.tagReponse, TagKeys.tagTout);
        if (questionPath == TagKeys.tagRien) return new ConsList(e0, posI0);
        MathElement question = CellLookup.resolveWith(questionPath, e0);
        MathElement cellule2 = question.getType();
        MathElement newPos = posI0;
        if (cellule2 == TagKeys.tagChoix) {
            // The parsed "ligneVF" line yields the statement as its first element and the
            // explanation as its second. The statement goes into cell (0 0 0) of the CHOIX
            // question.
            MathElement parsed = ConsList.car(MathElement.parseMathWithCursor(_eC,
                                fillVfLine(Messages.translate("texte2p"), Messages.translate("explication2p")), true, ""));
            //enonce
            MathElement enonce = ConsList.car(parsed);
            //Explication
            MathElement explication = ConsList.second(parsed);
            question = ExprBuilder.replaceCellText(question, "(0 0 0)", enonce);
            newPos = ConsList.list4(MathElement.spare1, MathElement.spare1, MathElement.spare1, explication);
        }
        MathElement placed = placeTexts(question, null);
        // A collection of -1 renders the question as a blank template. For CHOIX the caller's
        // collection is passed as the kind argument.
        if (cellule2 == TagKeys.tagChoix) placed = scoreQuestionWithLevel(_eC, placed, -1, collection);
        else if (cellule2 == TagKeys.tagReponse)  placed = buildScoreEntry(_eC, placed, -1);
        else if (cellule2 == TagKeys.tagBrouillon) placed = processReasoningBlock(_eC, placed);
        MathElement e1 = ExprBuilder.replaceAt(e0, questionPath, placed);
        return new ConsList(e1, newPos);
    }

   /**
    * Radio and checked radio swap, and a check box becomes checked. Any other type, a checked box
    * included, becomes an empty check box. The new node has no children.
    */
   private static MathElement invertChoiceType(MathElement e) {
       MathElement parFait = null;
       if (e.getType() == TagKeys.tagBoutonRadio) parFait = TagKeys.tagBoutonRadioCoche;
       else if (e.getType() == TagKeys.tagBoutonRadioCoche) parFait = TagKeys.tagBoutonRadio;
       else if (e.getType() == TagKeys.tagCaseACocher) parFait = TagKeys.tagCaseCochee;
       else parFait = TagKeys.tagCaseACocher;
       return MathAtom.buildNode(parFait, null, null, e.getLabel());
   }

   /**
    * Handles a click at posI0. The head and last element of the path are dropped, the new last
    * element is the clicked column, and the rest is the path to the clicked node. The result is a
    * one-item list holding (tree, tagRien, tagRien, tagBouton, spare6), or null when the click is
    * refused.
    */
   public static MathElement processTableRow(BoardView _eC, MathElement e0, MathElement posI0) {
       if (_eC.errorCount() > 0 && !_eC.isLenient()) return null;
       MathElement clickPath = ConsList.removeLast(ConsList.cdr(posI0));
       int column = IntTerm.intValueOf(ConsList.lastElement(clickPath));
       MathElement nodePath = ConsList.removeLast(clickPath);
       MathElement clicked = CellLookup.resolveWith(nodePath, e0);
       MathElement clickedType = clicked.getType();
       MathElement questionPath = CellLookup.matchTree(e0, nodePath, TagKeys.tagReponse,TagKeys.tagTout);
       MathElement question = CellLookup.resolveWith(questionPath, e0);
       MathElement cellule2 = question.getType(); //QRMO ou CHOIX
       if (clickedType == TagKeys.tagDeuxBoutonsRadio) {
           if (!_eC.settings().readMode && !_eC.settings().endTestMode && !_eC.settings().resultMode) {
               if (questionPath == TagKeys.tagRien) return null;
               // In question mode a CHOIX accepts clicks only while styleTable has given it
               // tagPlus.
               if (cellule2 == TagKeys.tagChoix && _eC.settings().questionMode
                       && ConsList.third(question.getBody()) != TagKeys.tagPlus) return null;

               MathElement goldfishTag = MathAtom.firstChild(clicked),
                       nLine = ConsList.copy(clicked.getFirst());

               //Inverser la case cliquee
               boolean basic = false;
               // A cell with more than one child is a true/false pair laid out as (box, true, box,
               // false). The clicked column's button is flipped and the other is reset to a plain
               // radio, so at most one is checked.
               if (ConsList.cdr(nLine) != null) {
                   MathElement first = Sizer.ofRadioButton(e0.getLabel());
                   MathElement second = first;
                   if (column == 0) first = invertChoiceType(goldfishTag);
                   else second = invertChoiceType(MathAtom.childAt(clicked, 2));
                   ConsList.setCar(nLine, first);
                   ConsList.setAt(nLine, 2, second);
               }
               else {
                   ConsList.setCar(nLine,invertChoiceType(goldfishTag));
                   // Only an unchecked single radio that becomes checked makes the other rows'
                   // radios uncheck.
                   if (goldfishTag.getType() == TagKeys.tagBoutonRadio) basic = true;
               }
               MathElement updated = ExprBuilder.replaceAt(e0, nodePath,
                                    MathAtom.buildNode(clickedType,
                                              clicked.getBody(),
                                              nLine,
                                              clicked.getLabel()
                                              ));
               MathElement idx0 = CellLookup.resolveWith(questionPath, updated);
               if (basic) {
                   //Decocher les autres boutons radio de la table
                   MathElement rowPath = ConsList.tailAt(nodePath, ConsList.length(questionPath) + 3);
                   int selectedRow = IntTerm.intValueOf(ConsList.lastElement(rowPath));
                   MathElement tablePath = ConsList.removeLast(rowPath);
                   MathElement table = CellLookup.resolveWith(tablePath, updated);
                   MathElement rows = table.getFirst();
                   MathElement newRows = null;
                   int it = 0;
                   boolean addi = false;
                   while (rows != null) {
                       MathElement row = ConsList.car(rows);
                       if (it != selectedRow) {
                           MathElement radio = CellLookup.resolveWith(MathElement.spare19, row);
                           if (radio.getType() == TagKeys.tagBoutonRadioCoche) {
                               row = ExprBuilder.replaceAt(row, MathElement.spare19, invertChoiceType(radio));
                               addi = true;
                           }
                       }
                       newRows = ConsList.cons(row, newRows);
                       rows = ConsList.cdr(rows);
                       it++;
                   }
                   // The table is rebuilt only when another row's radio was actually unchecked,
                   // and the question is then read again from the new tree.
                   if (addi) {
                       updated = ExprBuilder.replaceAt(updated, tablePath, MathAtom.withChildren(table, ConsList.reverseInPlace(newRows)));
                       idx0 = CellLookup.resolveWith(questionPath, updated);
                   }
               }

               // Collection 1 rescores while keeping the stored display state.
               if (cellule2 == TagKeys.tagReponse) idx0 = buildScoreEntry(_eC, idx0, 1);
               if (cellule2 == TagKeys.tagChoix) idx0 = scoreQuestionWithLevel(_eC, idx0, 1, 1);
               MathElement result = ExprBuilder.replaceAt(updated, questionPath, idx0);
               return new ConsList(new ConsList(result, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagBouton, MathElement.spare6));
           }
           return null;
       }
       // A click elsewhere inside a question uses collection 2, which makes computeEtatIndex
       // advance to the next display state.
       if (questionPath != TagKeys.tagRien) {
           if (cellule2 == TagKeys.tagReponse) {
               question = buildScoreEntry(_eC, question, 2);
           }
           if (cellule2 == TagKeys.tagChoix) {
               question = scoreQuestionWithLevel(_eC, question, 2, 1);
           }
           MathElement result = ExprBuilder.replaceAt(e0, questionPath, question);
           return new ConsList(new ConsList(result, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagBouton, MathElement.spare6));
       }
       //Hors question : lignes dynamiques
       MathElement result = ExprBuilder.replaceAt(e0, nodePath, applyDynamicLines(_eC, clicked, 2));
       return new ConsList(new ConsList(result, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagBouton, MathElement.spare6));
   }

   /**
    * Returns the display state index, which is 0 for types without "lignesDyn". A CHOIX or REPONSE
    * node with no stored body, scored with collection 1 while its explanation is visible, is at
    * state 1.
    */
   public static int computeEtatIndex(BoardView _eC, MathElement e0, int collection) {
       MathElement type = e0.getType();
       MathElement body = e0.getBody();

       if (MathElement.combineNodes(type, Symbol.of("lignesDyn")) == null) return 0;
       int state = -1;
       if (body != null) state = ConsList.secondInt(body);
       else if (type == TagKeys.tagChoix) {
           MathElement firstRow = ConsList.car(unwrapNode(CellLookup.findChild("(0 0)", e0)).getFirst());
           MathElement explanation = MathAtom.firstChild(MathAtom.childAt(MathAtom.childAt(firstRow, 1), 1));
           if (collection == 1 && explanation.getType() != TagKeys.tagCacher) return 1;
       }
       else if (type == TagKeys.tagReponse) {
           MathElement explanation = CellLookup.findChild("(3 0)",e0);
           if (collection == 1 && explanation.getType() != TagKeys.tagCacher) return 1;
       }

       String dI = "defaut";
       if (_eC!=null) dI = _eC.settings().mode;
       // The variant named by the mode is used only if the type defines states for it, and
       // otherwise the "defaut" variant is used.
       if (MathElement.combineNodes(type, Symbol.of("etatsLignesDyn-" + dI)) == null) dI = "defaut";
       MathElement formSp = MathElement.combineNodes(type, Symbol.of("etatsLignesDyn-" + dI));

       int max = -1;
       // A positive collection keeps the stored state. Otherwise, or when no state is stored, the
       // type's "premEtatDyn-" value for the mode is used. Collection 2 then advances by one and
       // wraps: with three states, state 2 becomes 3 and then 0.
       if (collection > 0) max = state;
       if (max == -1) max = MathElement.compareNodes(type, Symbol.of("premEtatDyn-" + dI));
       if (collection == 2) {
           max++;
           if (max >= ConsList.length(formSp)) max = 0;
       }
       if (max == -1) max = 0;
       return max;
   }


    /**
     * Shows or hides each node listed in the type's "lignesDyn" paths according to the flags of
     * the current state. Only a flag equal to spare2 shows its node. The body records (mode,
     * state, state text). If anything throws, it is logged and the node is returned unchanged.
     */
    public static MathElement applyDynamicLines(BoardView _eC, MathElement e0, int collection) {
        MathElement type = e0.getType();
        if (MathElement.combineNodes(type, TagKeys.tagReponse) != null) return e0;
        try {
            MathElement cGen = MathElement.combineNodes(type, Symbol.of("lignesDyn"));
            if (cGen == null) return e0;

            String dI = "defaut";
            if (_eC!=null) {
                dI = _eC.settings().mode;
                // The same fallback to "defaut" as in computeEtatIndex, so both pick the same list
                // of states.
                if (MathElement.combineNodes(type, Symbol.of("etatsLignesDyn-" + dI)) == null) dI = "defaut";
            }

            MathElement formSp = MathElement.combineNodes(type, Symbol.of("etatsLignesDyn-" + dI));

            int max = computeEtatIndex(_eC, e0, collection);

            MathElement state = ConsList.nthElement(formSp, max);
            MathElement idx0 = ConsList.car(state); //Texte
            MathElement pwnzer1 = ConsList.cdr(state); //Formatage ligne
            // Paths and flags are paired in order, and pairing stops when either list runs out.
            while (cGen != null && pwnzer1 != null) {
                MathElement l2 = ConsList.car(cGen);
                MathElement cellule1 = ConsList.car(pwnzer1);
                MathElement pwnzer = CellLookup.resolveWith(l2, e0);
                MathElement wwnzer = (cellule1 == MathElement.spare2 ? unwrapNode(pwnzer) : wrapIfNeeded(pwnzer));
                if (wwnzer != pwnzer) {
                    e0 = ExprBuilder.replaceAt(e0, l2, wwnzer);
                }
                cGen = ConsList.cdr(cGen);
                pwnzer1 = ConsList.cdr(pwnzer1);
            }
            return MathAtom.buildNode(type, new ConsList(Symbol.of(dI), MathElement.createFromCode(max),idx0), e0.getFirst(),e0.getLabel());
        }
        catch (Exception xc) {
            StringUtil.log("miseEnPlaceLignesDynIci, " + e0.getType());
            return e0;
        }
    }

    /**
     * REPONSE nodes read children 4 and 6 of the answer line built by buildScoreEntry, and are
     * skipped when either is missing. CHOIX nodes are scored again through scoreQuestion, which
     * leaves correctScores and partialScores unchanged. Headers are skipped, and other nodes are
     * searched recursively.
     */
    private static void collectTotals(BoardView _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, TagKeys.tagAvecReponse) == null) return;
        if (e0.getType() == TagKeys.tagEntete) return;
        if (e0.getType() == TagKeys.tagReponse) {
            MathElement q00 = CellLookup.findChild("(0 0)",e0);
            q00 = unwrapNode(q00);
            q00 = MathAtom.firstChild(q00);
            MathElement cellule1 = MathAtom.childAt(q00,4);
            MathElement cellule2 = MathAtom.childAt(q00,6);
            if (cellule1 == null || cellule2 == null) return;
            cellule1 = unwrapNode(cellule1);
            cellule2 = unwrapNode(cellule2);
            // By default the first child of the score cell counts as the earned points, or zero
            // when the cell is empty.
            MathElement qnow = (MathAtom.isEmptyNode(cellule1) ? DecimalMath.zero() :
                    RegexSimplifier.simplifyDepth(
                            MathAtom.firstChild(cellule1),
                            false,
                            7));
            MathElement qtotal = RegexSimplifier.simplifyDepth(MathAtom.childAt(cellule2,1), false, 7);
            q00 = CellLookup.findChild("(0 0 0)", cellule2);
            // A tutor value that is filled in replaces the default. It must simplify to a rational
            // between 0 and the total: with a total of 3, a value of 2 is taken and a value of 5
            // becomes tagErr.
            if (!MathAtom.isEmptyNode(q00)) {
                //Le score corrige doit etre un rationnel entre 0 et le total
                q00 = RegexSimplifier.simplifyDepth(q00,false,7);
                if (q00 instanceof ConsList && ConsList.car(q00) == TagKeys.tagRationnel) {
                    if (!DecimalMath.isNonNegative(q00)) qnow = TagKeys.tagErr;
                    else if (!DecimalMath.isNonNegative(DecimalMath.subtract(qtotal, q00))) qnow = TagKeys.tagErr;
                    else qnow = q00;
                }
                else qnow = TagKeys.tagErr;
            }
            totalScores = DecimalMath.add(totalScores, qnow);
            return;
        }
        if (e0.getType() == TagKeys.tagChoix) {
            MathElement qnow = scoreQuestion(_eC, e0);
            totalScores = DecimalMath.add(totalScores, qnow);
            return;
        }
        MathElement cGen = e0.getFirst();
        while (cGen != null) {
            collectTotals(_eC, ConsList.car(cGen));
            cGen = ConsList.cdr(cGen);
        }
    }

    /**
     * Writes a corrector row at index 3 of header cell (2 0). It holds the translated "tuteur"
     * name, points and a note from totalScores. The divisor is still partialScores from the last
     * resetAndProcess. Other nodes are searched recursively, with child order kept.
     */
    private static MathElement buildCorrection(BoardView _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, TagKeys.tagAvecEntete) == null) return e0;
        if (e0.getType() == TagKeys.tagEntete) {
            String labelId = e0.getLabel();
            //En-tête
            MathElement headerRows = CellLookup.findChild("(0 0)", e0);
            MathElement headerElems = unwrapNode(headerRows);
            MathElement headerKeys = mergeCellTexts(MathAtom.firstChild(headerElems));
            MathElement headerVals = MathAtom.childAt(headerElems, 2);
            MathElement noteMax = DecimalMath.evaluate(MathAtom.childOrVariable(headerVals, lookupInt("noteMaxi", headerKeys)));
            MathElement decimales = MathAtom.childOrVariable(headerVals, lookupInt("nbDecimales", headerKeys));

            //Calculer cette note
            MathElement params = buildAlternates(_eC,totalScores, noteMax, decimales, MathAtom.emptyBrace(labelId));
            //Corrigeur, et surtout, _note
            headerRows = CellLookup.findChild("(2 0)", e0);
            headerElems = unwrapNode(headerRows);
            MathElement cGen = ConsList.copy(headerElems.getFirst());
            headerKeys = mergeCellTexts(MathAtom.firstChild(headerElems));
            headerVals = MathAtom.childAt(headerElems, 2);
            // With only three children there is no corrector row yet, so a copy of the values row
            // is appended and then filled. Otherwise the existing row 3 is overwritten.
            if (MathAtom.countChildren(headerElems) == 3) {
                //Ajouter la ligne des valeurs du correcteur
                headerVals = MathAtom.copyArguments(headerVals);
                headerElems = MathAtom.withChildren(headerElems, ConsList.appendNewItem(cGen, headerVals));
            }
            else headerVals = MathAtom.childAt(headerElems, 3);
            headerVals =
                ExprBuilder.replaceChild(
                ExprBuilder.replaceChild(
                ExprBuilder.replaceChild(headerVals, lookupInt("correcteur", headerKeys), MatrixLayout.textRun(Messages.translate("tuteur"), labelId))
                , lookupInt("points", headerKeys), ConsList.car(params))
                , lookupInt("note", headerKeys), ConsList.second(params));

            headerVals = DelimiterLayout.wrapFirst(ExprBuilder.replaceChild(headerElems, 3, headerVals));
            return ExprBuilder.replaceCellText(e0, "(2 0)",headerVals);
        }
        MathElement cGen = e0.getFirst();
        MathElement l2 = null;
        while (cGen != null) {
            l2 = ConsList.cons(buildCorrection(_eC, ConsList.car(cGen)), l2);
            cGen = ConsList.cdr(cGen);
        }
        return MathAtom.withChildren(e0, ConsList.reverseInPlace(l2));
    }

    /**
     * totalScores is zeroed first, so the sum covers only this call.
     */
    public static MathElement collectAndBuild(BoardView _eC, MathElement e0) {
        totalScores = DecimalMath.zero();
        collectTotals(_eC, e0);
        return buildCorrection(_eC, e0);
    }



    public static MathElement buildStatisticsReport(final BoardView _eC, MathElement e0) {
        entetesCount = 0;
        qcuCount = 0;
        qcuScore0Count = 0;
        qcuSansRepCount = 0;
        qcmCount = 0;
        qcmScore0Count = 0;
        qcmCocheeCount = 0;
        qcmRadioCount = 0;
        qcmRadioScore0Count = 0;
        qcmRadioSansRepCount = 0;
        qrmoCount = 0;
        qrmoScore0Count = 0;
        qrmoJusteTuteurCount = 0;
        qrmoSansRepCount = 0;
        qrmoMalformeesCount = 0;

        countStatistics(_eC, e0);
        // Each report line is wrapped in the paragraph tag named by tagParagraphe's EPS8
        // attribute, in the form "label : count".
        final String tbE = MathElement.toTextOrEmpty(MathElement.combineNodes(TagKeys.tagParagraphe, TagKeys.tagBaliseEPS8), '0',false);
        final String paragraph = "<" + tbE + "> \"";
        final String tbFn0 = "\" </" + tbE + "> ";
        final String _sep = " : ";
        ConsList sd = new ConsList(600, 65);
        MathElement e1 = LayoutBox.makeSubsection(sd,"");
        e1 = FormulaInsertion.insertParagraphText(MathElement.parseWithContext(_eC,
                "<Eps8Par-1 style=\"B~005c%format:title;align:center;quote:1;\"> \""
                        + Messages.translate("analyse_reponses")
                        + tbFn0, true, "", sd),
                e1, sd, true);
        MathElement insSt = FormulaInsertion.insertParagraphText(LayoutBox.makeParagraph(sd, ""),e1, sd, true);
        // " <<<<" flags more than one header, and also flags the unanswered and malformed counts
        // below.
        String pp = (entetesCount <= 1 ? "" : " <<<<");
        insSt = FormulaInsertion.insertParagraphText(MathElement
                .parseWithContext(_eC, paragraph + Messages.translate("entetes") + _sep + entetesCount + pp + tbFn0, true, "",
                        sd), insSt, sd, true);
        insSt =
                FormulaInsertion.insertParagraphText(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu") + _sep
                                + qcuCount + tbFn0, true, "", sd), insSt, sd, true);
        // Sub-counts appear only when positive, while the main count of each kind is always
        // printed.
        if (qcuScore0Count > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu_score_0") + _sep
                                    + qcuScore0Count + tbFn0, true, "", sd),
                            insSt, sd, true);
        }
        if (qcuSansRepCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu_sans_rep") + _sep
                                    + qcuSansRepCount +
                                    " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                FormulaInsertion.insertParagraphText(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm") + _sep
                                + qcmCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qcmScore0Count > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(MathElement.parseWithContext(_eC, paragraph
                            + Messages.translate("qcm_score_0") + _sep + qcmScore0Count + tbFn0, true, "", sd), insSt, sd,
                            true);
        }
        if (qcmCocheeCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_0_cochee") + _sep
                                    + qcmCocheeCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                FormulaInsertion.insertParagraphText(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio") + _sep
                                + qcmRadioCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qcmRadioScore0Count > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio_score_0") + _sep
                                    + qcmRadioScore0Count + tbFn0, true, "", sd), insSt,
                            sd, true);
        }
        if (qcmRadioSansRepCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio_sans_rep") + _sep
                                    + qcmRadioSansRepCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                FormulaInsertion.insertParagraphText(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo") + _sep
                                + qrmoCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qrmoScore0Count > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_score_0") + _sep
                                    + qrmoScore0Count + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoJusteTuteurCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_juste_tuteur") + _sep
                                    + qrmoJusteTuteurCount + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoSansRepCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_sans_rep") + _sep
                                    + qrmoSansRepCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoMalformeesCount > 0) {
            insSt =
                    FormulaInsertion.insertParagraphText(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_malformees") + _sep
                                    + qrmoMalformeesCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        // A trailing empty paragraph closes the report.
        return FormulaInsertion.insertParagraphText(LayoutBox.makeParagraph(sd, ""),insSt, sd, true);
    }

    /**
     * Recursion stops at nodes with neither header nor answer attributes, and reaches the children
     * of every other node, questions included. For CHOIX, a non-positive scoreMax counts as score
     * 0 before any other check.
     */
    private static void countStatistics(BoardView _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, TagKeys.tagAvecEntete) == null &&
            MathElement.combineNodes(e0, TagKeys.tagAvecReponse) == null)
            return;
        if (e0.getType() == TagKeys.tagEntete) {
            entetesCount++;
        }
        else if( e0.getType() == TagKeys.tagChoix) {
            MathElement qTableau = CellLookup.findChild("(1 0)",e0);
            qTableau = unwrapNode(qTableau);
            MathElement dico = mergeCellTexts(MathAtom.firstChild(qTableau));
            MathElement v0 = MathAtom.childAt(qTableau, 2);
            boolean scoreMaxZero = !DecimalMath.isPositive(DecimalMath.evaluate(MathAtom.childOrVariable(v0, lookupInt("scoreMax", dico))));
            int idx0 = classifyQuestionType(e0);
            // The counts come from countAnswerKinds as (checked, unchecked, other). No checked
            // rows marks a QCU as unanswered and a QCM as having none checked. A pair question
            // with any "other" row counts as unanswered.
            MathElement _a = countAnswerKinds(e0);
            int points = ConsList.carInt(_a);
            if (idx0 == 4) {
                qcuCount++;
                if (scoreMaxZero) qcuScore0Count++;
                else if (points==0) qcuSansRepCount++;
            }
            else if (idx0 == 3) {
                qcmCount++;
                if (scoreMaxZero) qcmScore0Count++;
                else if (points==0) qcmCocheeCount++;
            }
            else if (idx0 == 2) {
                qcmRadioCount++;
                if (scoreMaxZero) qcmRadioScore0Count++;
                else if (ConsList.thirdInt(_a) > 0) qcmRadioSansRepCount++;
            }
        }
        else if( e0.getType() == TagKeys.tagReponse) {
            MathElement qTableau = CellLookup.findChild("(1 0)",e0);
            // The selected score is computed without the student's text. Zero counts as score 0
            // and a negative "t" score as qrmoJusteTuteur. After that, an empty selected match
            // counts as unanswered and a flagged one as malformed.
            MathElement qFilled = ConsList.second(computeScoreMatches(null, unwrapNode(qTableau)));
            qrmoCount++;
            MathElement p = classifyOutcome(e0);
            if (DecimalMath.isZero(qFilled)) qrmoScore0Count++;
            else if (!DecimalMath.isNonNegative(qFilled)) qrmoJusteTuteurCount++;
            else if (ConsList.carInt(p) > 0) qrmoSansRepCount++;
            else if (ConsList.secondInt(p) > 0) qrmoMalformeesCount++;
        }
        MathElement cGen = e0.getFirst();
        while (cGen != null) {
            countStatistics(_eC, ConsList.car(cGen));
            cGen = ConsList.cdr(cGen);
        }
    }

    /**
     * The flags come from matching the student's text against the answer table. An empty selected
     * match gives (1, 0). Otherwise, any count from countAllOccurrences or countSpaces gives (0,
     * 1).
     */
    private static MathElement classifyOutcome(MathElement q){
        //Retourne { vide, malformee } pour la reponse retenue
        MathElement qr = ConsList.car(computeScoreMatches(MathAtom.firstChild(MathAtom.firstChild(unwrapNode(CellLookup.findChild("(0 0)", q)))),
                                unwrapNode(CellLookup.findChild("(1 0)",q))));
         int aVide = 0, aCorrect = 0;
         if (MathAtom.isEmptyNode(qr)) {
             aVide = 1;
         }

         else if (MathAtom.countAllOccurrences(qr) > 0 ||
                  MathAtom.countSpaces(qr, 2) > 0) {
             aCorrect = 1;
         }
        return new ConsList(aVide, aCorrect);
    }

    /**
     * Uses the same decision chain as buildRows. In a pair, a checked first button counts as
     * checked and a checked second button as unchecked.
     */
    private static MathElement countAnswerKinds(MathElement q) {
        //Retourne { cochees, non cochees, autres }
        MathElement qcmTableau = unwrapNode(CellLookup.findChild("(0 0)",q));
        qcmTableau = qcmTableau.getFirst();
        int vizCheck = 0, noCheck = 0, cVOi = 0;
        while (qcmTableau != null) {
            MathElement infoA =  MathAtom.firstChild(MathAtom.firstChild(MathAtom.firstChild(ConsList.car(qcmTableau))));
            infoA = unwrapNode(infoA);
            MathElement i0 = MathAtom.firstChild(infoA);
            i0 = i0.getType();
            MathElement aL = MathAtom.childAt(infoA,2);
            if (i0 == TagKeys.tagCaseCochee) vizCheck++;
            else if (i0 == TagKeys.tagCaseACocher) noCheck++;
            else if (i0 == TagKeys.tagBoutonRadioCoche && aL == null) vizCheck++;
            else if (i0 == TagKeys.tagBoutonRadio && aL == null) noCheck++;
            else if (i0 == TagKeys.tagBoutonRadioCoche) vizCheck++;
            else if (aL != null && aL.getType() == TagKeys.tagBoutonRadioCoche) noCheck++;

            else cVOi++;
            qcmTableau = ConsList.cdr(qcmTableau);
        }
        return new ConsList(vizCheck, noCheck, cVOi);
    }

    public static int classifyQuestionType(MathElement question) {
        //4 bouton radio seul, 2 boutons radio, 3 case, 1 autre
        if (question.getType() != TagKeys.tagChoix) return 1;
        // Only the first row's choice cell is inspected. A radio with a single child in that cell
        // gives 4, and with more children gives 2.
        MathElement qType = MathAtom.firstChild(MathAtom.firstChild(unwrapNode(CellLookup.findChild("(0 0)", question))));
        if (MathElement.combineNodes(qType.getType(), TagKeys.tagGroupe) != TagKeys.tagTable) return 1;
        qType = unwrapNode(MathAtom.firstChild(MathAtom.firstChild(qType)));
        MathElement tuteurnow = MathAtom.firstChild(qType).getType();
        if (tuteurnow == TagKeys.tagBoutonRadio || tuteurnow == TagKeys.tagBoutonRadioCoche) {
            if (MathAtom.countChildren(qType)==1) return 4;
            return 2;
        }
        else if (tuteurnow == TagKeys.tagCaseCochee || tuteurnow == TagKeys.tagCaseACocher) return 3;
        return 1;
    }

    /**
     * q00Only returns just the clamped score, without rebuilding the question or touching the
     * sums.
     */
    public static MathElement scoreQuestion(BoardView _eC, MathElement question) {
        return scoreQuestionFull(_eC, question, 1, 1, true);
    }

    public static MathElement scoreQuestionWithLevel(BoardView _eC, MathElement question, int collection, int kind) {
        return scoreQuestionFull(_eC, question, collection, kind, false);
    }

    /**
     * Reads scoreMax, scoreMin and coefIncorrect by name from row (1 0), rebuilds the choice rows,
     * and derives the score from the missing and wrong counts. It adds to the sums only when
     * scoreMax is positive, then writes the score into row (2 0) and styles the node.
     */
    public static MathElement scoreQuestionFull(BoardView _eC, MathElement question,
                                               int collection, int kind, boolean q00Only) {
        int etatIndexQ = computeEtatIndex(_eC, question, collection);
        int questionType = classifyQuestionType(question);

        MathElement aRepondre = unwrapNode(CellLookup.findChild ("(0 0)",question));
        MathElement q10 = unwrapNode(CellLookup.findChild ("(1 0)", question));
        MathElement dico = mergeCellTexts(MathAtom.firstChild(q10));
        MathElement v0 = MathAtom.childAt(q10,2);
        MathElement scoreMax = DecimalMath.evaluate(MathAtom.childOrVariable(v0, lookupInt("scoreMax", dico)));
        // qFiltered (scoreMax positive) is passed to buildRows as ok, so questions worth nothing
        // show empty fences instead of marks.
        boolean qFiltered = DecimalMath.isPositive(scoreMax);
        MathElement scoreMin = DecimalMath.evaluate(MathAtom.childOrVariable(v0, lookupInt("scoreMin", dico)));
        int coefIndex = lookupInt("coefIncorrect", dico);
        MathElement coefIncorrect = DecimalMath.evaluate(MathAtom.childOrVariable(v0, coefIndex));
        MathElement lines = buildRows(_eC, aRepondre, collection, etatIndexQ, kind, qFiltered);
        // A row that is not a table makes buildRows return null, and the question is then left
        // unchanged.
        if (lines == null) return question;
        MathElement answered = ExprBuilder.replaceCellText(question,"(0 0)",ConsList.car(lines));
        int missing = ConsList.secondInt(lines);
        int wrong = ConsList.thirdInt(lines);
        //Coefficient minimal : 2 pour un QCU, 1 sinon
        MathElement minCoef;
        if (questionType == 4) minCoef = DecimalMath.max(coefIncorrect, DecimalMath.two());
        else minCoef = DecimalMath.max(coefIncorrect, DecimalMath.one());

        // A coefficient below the minimum is raised and written back into the parameters row, so
        // the display shows the value actually used.
        if (!MathElement.areEqual(minCoef, coefIncorrect)) {
            coefIncorrect = minCoef;
            q10 = ExprBuilder.replaceChild(q10, 2, ExprBuilder.replaceChild(v0, coefIndex, RegexSimplifier.simplify(coefIncorrect)));
        }

        if (!_eC.settings().writeMode || etatIndexQ <= 0) q10 = wrapIfNeeded(q10);
        question = ExprBuilder.replaceCellText(answered, "(1 0)", q10);

        MathElement qnow = scoreMax;
        // Each row is worth scoreMax divided by the number of rows, rounded to 4 decimals.
        MathElement itemValue = DecimalMath.divideRounded(qnow, DecimalMath.fromInt(MathAtom.countChildren(aRepondre)),4);
        MathElement incorr = DecimalMath.multiply(itemValue, coefIncorrect);

        if (questionType != 4) {
            //For QCM and True/False
            for (int it0 = 0; it0 < missing; it0++) qnow = DecimalMath.subtract(qnow, itemValue);
            for (int it0 = 0; it0 < wrong; it0++) qnow = DecimalMath.subtract(qnow, incorr);
        }
        else if (wrong > 1) qnow = scoreMin;
        else if (wrong > 0) qnow = DecimalMath.zero();
        // The result is clamped to the range from scoreMin to scoreMax.
        MathElement reponse = DecimalMath.max(DecimalMath.min(qnow, scoreMax), scoreMin);
        if (q00Only) return reponse;
        if (collection > -2 && qFiltered) {
            correctScores = DecimalMath.add(reponse, correctScores);
            partialScores = DecimalMath.add(scoreMax, partialScores);
        }
        MathElement rougeOptional;
        if (!qFiltered) rougeOptional = MathAtom.fenceBrace(question.getLabel());
        else if (reponse != TagKeys.tagErr && scoreMax != TagKeys.tagErr) {
            // The score is shown rounded to 2 decimals over scoreMax, so 2.6667 over 4 displays
            // with 2.67.
            MathElement rounded = DecimalMath.divideRounded(reponse, DecimalMath.fromInt(1), 2);
            rougeOptional = MathAtom.buildNode(TagKeys.tagDiviser, null,
                    new ConsList(RegexSimplifier.simplify(rounded),RegexSimplifier.simplify(scoreMax)),
                    question.getLabel());
        }
        else rougeOptional = MathAtom.emptyBrace(question.getLabel());
        MathElement q20 = unwrapNode(CellLookup.findChild("(2 0)", question));
        dico = mergeCellTexts(MathAtom.firstChild(q20));
        q20 = ExprBuilder.replaceChild(q20, 2,
                ExprBuilder.replaceChild(MathAtom.childAt(q20, 2), lookupInt("score", dico), rougeOptional));
        // The score row is red outside write mode with a non-zero state and a positive scoreMax,
        // and hidden otherwise.
        if (!_eC.settings().writeMode && etatIndexQ != 0 && qFiltered) {
            q20 = wrapLeavesWith(q20, TagKeys.tagRouge);
        }
        else q20 = wrapIfNeeded(q20);
        MathElement annotated = applyAnnotation(_eC, ExprBuilder.replaceCellText(question, "(2 0)",q20));
        return styleTable(_eC, annotated, etatIndexQ);
    }

    // Names the callers use: CommandProcessor, DeletionHelper and MouseEditor.
    public static MathElement build(BoardView _eC, MathElement e0, int collection) { return resetAndProcess(_eC, e0, collection); }
    public static MathElement analyze(BoardView _eC, MathElement e0) { return buildStatisticsReport(_eC, e0); }
    public static MathElement prepare(BoardView _eC, MathElement e0) { return collectAndBuild(_eC, e0); }
    public static MathElement finish(MathElement e0) { return normalizeNode(e0); }
    public static boolean hasQuestions(MathElement e) { return isGraded(e); }
    public static int getChoiceKind(MathElement question) { return classifyQuestionType(question); }
    public static MathElement convertChoice(BoardView _eC, MathElement question, int collection, int kind) { return scoreQuestionWithLevel(_eC, question, collection, kind); }
    /**
     * This three-argument overload is the click handler processTableRow. It is separate from the
     * two-argument scoreQuestion, which returns only a number.
     */
    public static MathElement scoreQuestion(BoardView _eC, MathElement e0, MathElement posI0) { return processTableRow(_eC, e0, posI0); }
}
