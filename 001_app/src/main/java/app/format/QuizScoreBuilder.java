package app.format;

import app2.Messages;
import app2.Settings;

/**
 * Builds and scores quiz content (QRMO, CHOIX, and ENTETE/tutor-correction questions).
 */
public class QuizScoreBuilder {

    /**
     * Shared running sums for one scoring pass. resetAndProcess zeroes correctScores and
     * partialScores, buildScoreEntry and scoreQuestionFull add to them, and processNoteBlock reads
     * them, so question scoring must finish before any header is filled.
     */
    private static MathElement correctScores = null;
    private static MathElement totalScores = null;
    private static MathElement partialScores = null;

    private static int entetesCount, qcuCount, qcuScore0Count, qcuSansRepCount,
           qcmCount, qcmScore0Count, qcmCocheeCount,
           qcmRadioCount, qcmRadioScore0Count, qcmRadioSansRepCount,
           qrmoCount, qrmoScore0Count, qrmoJusteTuteurCount, qrmoSansRepCount, qrmoMalformeesCount;


    public static boolean isGraded(MathElement e) {
        if (MathElement.combineNodes(e, CursorManager.tagAvecReponse) != null) return true;
        return false;
    }

    /**
     * Never wraps twice.
     */
    public static MathElement wrapIfNeeded(MathElement e) {
        if (e.getType() == CursorManager.tagCacher) return e;
        return Builder.buildNode(CursorManager.tagCacher, null, new ConsList(e), e.getLabel());
    }

    /**
     * Strips tagCacher and colour-group wrappers at any depth and returns the first node that is
     * neither.
     */
    public static MathElement unwrapNode(MathElement e) {
        //Enleve les balises cacher et couleur
        if (e.getType() != CursorManager.tagCacher &&
            MathElement.combineNodes(e.getType(), CursorManager.tagGroupe) != CursorManager.tagCouleur) {
            return e;
        }
        return unwrapNode(Builder.firstChild(e));
    }

    /**
     * Returns (points, note). Both stay e3 unless showDebug is set, neither e0 nor partialScores
     * is tagErr, and partialScores is positive. The divisor is always partialScores, whichever sum
     * is passed as e0.
     */
    private static MathElement buildAlternates(ColumnHandler _eC, MathElement e0, MathElement e1, MathElement e2, MathElement e3) {
        //Retourne les deux possibilites de mise en place de e0 (aRepondre)
        MathElement note = e3;
        MathElement score = e3;
        MathElement lastParam = e3;
        if (_eC.settings().showDebug) {
            if (e0 != CursorManager.tagErr && partialScores != CursorManager.tagErr) {
                if (Constants.isPositive(partialScores)) {
                    if (e1 != CursorManager.tagErr) {
                        // Note scaled to e1 and rounded to e2 decimals: with e0 7, partialScores
                        // 10, e1 20 and e2 2, 140/10 gives 14, shown as 14/20. A tagErr e1 leaves
                        // the note empty while the points are still set.
                        lastParam =
                            Builder.buildNode(CursorManager.tagDiviser, null,
                                      new ConsList(Rounding.simplify(
                                                             Constants.divideAndRound(Constants.multiply(e0,e1), partialScores, e2)),
                                              Rounding.simplify(e1)),
                                      e3.getLabel());
                    }
                    note = Builder.buildNode(CursorManager.tagDiviser, null, new ConsList(Rounding.simplify(e0), Rounding.simplify(partialScores)), e3.getLabel());
                }
            }
        }
        return new ConsList(note, lastParam);
    }

    private static MathElement processNoteBlock(ColumnHandler _eC, MathElement e0) {
        //Mettre en place _note et _auteur
        if (e0.getType() == CursorManager.tagEntete) {
            //En-tête
            MathElement headerRows = ChoiceHandler.findChild("(0 0)", e0);
            MathElement headerElems = unwrapNode(headerRows);
            MathElement headerKeys = mergeCellTexts(Builder.firstChild(headerElems));
            MathElement headerVals = Builder.childAt(headerElems, 2);
            // Header rows are found by key name, not position. Row 0 gives the maximum and
            // decimals, row 1 the name and class, and row 2 receives copies of both plus points
            // and note.
            MathElement noteMax = Constants.evaluate(Builder.childOrVariable(headerVals, lookupInt("noteMaxi", headerKeys)));
            MathElement decimales = Builder.childOrVariable(headerVals, lookupInt("nbDecimales", headerKeys));
            //Rien à afficher si pas strict
            MathElement cell00 = headerElems;
            if (!_eC.settings().strictParse) cell00 = wrapIfNeeded(headerElems);
            e0 = FocusManager.replacePath(e0, "(0 0)", cell00);
            headerRows = ChoiceHandler.findChild("(1 0)", e0);
            headerElems = unwrapNode(headerRows);
            headerKeys = mergeCellTexts(Builder.firstChild(headerElems));
            headerVals = Builder.childAt(headerElems, 2);
            MathElement auteur = Builder.childOrVariable(headerVals, lookupInt("nom", headerKeys));
            MathElement classe = Builder.childOrVariable(headerVals, lookupInt("classe", headerKeys));

            MathElement cell10 = headerElems;
            // Row 1 stays visible if any of tolerance, precision or lineLimit is set.
            if (!_eC.settings().tolerance && !_eC.settings().precision && !_eC.settings().lineLimit) {
                cell10 = wrapIfNeeded(headerElems);
            }
            e0 = FocusManager.replacePath(e0, "(1 0)", cell10);
            MathElement params = buildAlternates(_eC,correctScores, noteMax, decimales, Builder.emptyBrace(e0.getLabel()));
            headerRows = ChoiceHandler.findChild("(2 0)", e0);
            headerElems = unwrapNode(headerRows);
            headerKeys = mergeCellTexts(Builder.firstChild(headerElems));
            headerVals = Builder.childAt(headerElems, 2);
            headerVals =
                FocusManager.withChild(
                    FocusManager.withChild(
                            FocusManager.withChild(
                                    FocusManager.withChild(headerVals, lookupInt("nom", headerKeys), auteur)
                                    , lookupInt("classe", headerKeys), classe)
                            , lookupInt("points", headerKeys), ConsList.car(params))
                    , lookupInt("note", headerKeys), ConsList.second(params));
            MathElement cell20 = FocusManager.withChild(headerElems, 2, headerVals);
            //Rien à afficher si pas debug
            if (!_eC.settings().showDebug) cell20 = wrapIfNeeded(cell20);
            else cell20 = wrapLeavesWith(cell20, CursorManager.tagRouge);
            return applyAnnotation(_eC, FocusManager.replacePath(e0, "(2 0)",cell20));
        }
        return e0;
    }

    private static MathElement processReasoningBlock(ColumnHandler _eC, MathElement e0) {
        if (e0.getType() == CursorManager.tagBrouillon) {
            MathElement text = ChoiceHandler.findChild("(0 0)", e0);
            text = unwrapNode(text);
            if (Builder.isEmptyNode(text))
                e0 = FocusManager.withChild(e0, 0,  ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC,
                             fillLine("ligneSaisie", Messages.translate("calculRaisonnement")), true, ""))));
            return applyAnnotation(_eC, e0);
        }
        return e0;

    }

    private static int lookupInt(String key, MathElement e) {
        //Donne le numero relatif de key dans e
        return ConsList.indexOfElement(AttrKeys.ofLiteral(key), e);
    }

    /**
     * Each header cell becomes a key. One tagCacher and then one tagDeuxpoints wrapper are
     * stripped, in that order, so a colon cell yields its first child's text. An empty list gives
     * null.
     */
    private static MathElement mergeCellTexts(MathElement list) {
        //list est une liste de texte (cellules). Récupèrer les keys
        MathElement lTexts = list.getFirst(), newList = null;
        while (lTexts != null) {
            MathElement ctext = ConsList.car(lTexts);
            if (ctext.getType() == CursorManager.tagCacher) ctext = Builder.firstChild(ctext);
            if (ctext.getType() == CursorManager.tagDeuxpoints) ctext = Builder.firstChild(ctext);
            newList = ConsList.appendNewItem(newList, AttrKeys.ofLiteral(MathElement.toTextOrEmpty(ctext, '0', false)));
            lTexts = ConsList.cdr(lTexts);
        }
        return newList;
    }

    public static MathElement wrapTextLines(MathElement e) {
        //Utilisé pour les cellules pour transformation de ligne longues en plusieurs lignes.
        MathElement lRunLitt = Builder.firstChild(e).getFirst();
        MathElement lWordLitt = null;
        // Each run's width is clamped to 10..500, and a width set by one run carries over to the
        // runs after it: 5 becomes 10 and 1000 becomes 500.
        int nbCharPerLine = 40;
        //Une balise deux-points peut fixer nbCharPerLine, sinon 40
        while (lRunLitt != null) {
            MathElement carRunLitt = ConsList.car(lRunLitt);
            if (carRunLitt.getType() == CursorManager.tagCacher) carRunLitt =  Builder.firstChild(carRunLitt);
            if (carRunLitt.getType() == CursorManager.tagDeuxpoints) {
                nbCharPerLine = Constants.toIntValue(Builder.childAt(carRunLitt, 1));
                carRunLitt = Builder.firstChild(carRunLitt);
            }
            String run = Messages.translate(MathElement.toTextOrEmpty(carRunLitt, '0' , false));
            nbCharPerLine = Math.max(10, Math.min(500, nbCharPerLine));// de 10 à 500 CharPerLine
            lWordLitt = ConsList.appendNewItem(lWordLitt, wrapText(run, nbCharPerLine, e.getLabel()));
            lRunLitt = ConsList.cdr(lRunLitt);
        }
        return FocusManager.withChild(e, 1, Builder.buildNode(CursorManager.tagMatLi, null, lWordLitt, e.getLabel()));
    }

    /**
     * Greedy wrap by the measure getStart gives each candidate run. The prefix grows one word at a
     * time while it fits. When it no longer fits, the last fitting prefix becomes a line. A single
     * word too long for the line is kept whole on its own line.
     */
    private static MathElement wrapText(String text, int nbPoints, String labelId) {
        //Reformater en-dessous de taillePoints
        if (text == null || text.equals("")) return LanguageList.textRun(" ", labelId);
        //Note, text n'a pas de balise TEXT (run)
        int wordBreak0 = 0,
            wordBreak1 = -1;
        MathElement text0 = null, newLine = null, textSoFar = null;
        boolean reachedEnd = false;
        StringBuffer textAll = new StringBuffer(text);
        while (textAll.length() > 0) {
            wordBreak0 = textAll.indexOf(" ", wordBreak0);
            if (wordBreak0 < 0) {
                wordBreak0 = textAll.length();
                reachedEnd = true;
            }
            text0 = LanguageList.textRun(textAll.substring(0,wordBreak0), labelId);
            if (!reachedEnd && text0.getStart() <= nbPoints) {
                //Le texte tient encore sur la ligne
                textSoFar = text0;
                wordBreak1 = wordBreak0;
                // Runs of spaces between words are skipped so each candidate ends at a word.
                wordBreak0++;
                while (wordBreak0 < textAll.length() && textAll.charAt(wordBreak0) == ' ') {
                    wordBreak0++;
                }
                continue;
            }
            if (textSoFar != null  && text0.getStart() > nbPoints) {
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
        // A single line is returned bare. Several lines are each put in a tagMatLi inside a
        // table00SS node.
        if (ConsList.length(newLine) == 1) return ConsList.car(newLine);
        else {
            text0 = newLine;
            while (text0 != null) {
                textSoFar = ConsList.car(text0);
                ConsList.setCar(text0, Builder.buildNode(CursorManager.tagMatLi, null, new ConsList(textSoFar), labelId));
                text0 = ConsList.cdr(text0);
            }
            return Builder.buildNode(AttrKeys.of("table00SS"), null, newLine, labelId);
        }
    }

    private static MathElement computeScoreMatches(MathElement e0, MathElement table) {
            // Answer lines start at index 2 of the table.
            // Returns [match of the selected line, selected score, best matched score].
            int strEl = Builder.countChildren(table), maxScoreConsidered = 0;
            MathElement lastElem = null,
                lastElemScore = Constants.zero(),
                maxScore = Constants.zero();
            MathElement tableKeysElems = mergeCellTexts(Builder.firstChild(table));
            // Rows 0 and 1 of the table are the header keys and another row, and answer lines
            // start at index 2. Each column is looked up by key name, so the column order in the
            // table is free.
            for (int it = 2; it < strEl; it++) {
                MathElement line = Builder.childAt(table, it);
                MathElement attenduParam = Builder.childOrVariable(line, lookupInt("attendu", tableKeysElems));
                int _nivComp = Constants.evaluateToInt(Builder.childOrVariable(line, lookupInt("nivComparaison", tableKeysElems)));
                int _ignoreCasse = Constants.evaluateToInt(Builder.childOrVariable(line, lookupInt("ignoreCasse", tableKeysElems)));
                MathElement _substituables = Builder.childOrVariable(line, lookupInt("substituables", tableKeysElems));
                MathElement _score = Builder.childOrVariable(line, lookupInt("score", tableKeysElems));
                // a score written as t*x or x*t is negated
                if (_score.getType() == CursorManager.tagMultiplier && Builder.countChildren(_score) == 2) {
                    MathElement left = Builder.firstChild(_score);
                    MathElement right = Builder.childAt(_score, 1);
                    if (MathElement.toVerbatimString(left).toLowerCase().equals("t")) {
                        _score = right;
                        maxScoreConsidered = 1;
                    }
                    else if (MathElement.toVerbatimString(right).toLowerCase().equals("t")) {
                        _score = left;
                        maxScoreConsidered = 1;
                    }
                }
                MathElement score = Constants.evaluate(_score);
                if (maxScoreConsidered != 0) score = Constants.negate(score);
                boolean selected;
                // With exactly one answer line (three children), that line is always selected.
                // Otherwise a line is selected only when isGreater(lastElemScore, score) holds,
                // and lastElemScore then moves to that score, starting from zero.
                if (strEl != 3 && !Constants.isGreater(lastElemScore, score)) {
                    selected = false;
                }
                else {
                    lastElemScore = score;
                    selected = true;
                }
                // With a null e0 no matching is done: lastElem stays null and maxScore stays zero,
                // and only the selected score is meaningful, as countStatistics uses it.
                if (e0 != null) {
                    MathElement cMatch = Rounding.matchAny(e0, attenduParam, _ignoreCasse != 0, _nivComp, _substituables);
                    if (selected) lastElem = ConsList.second(cMatch);
                    if (ConsList.car(cMatch) != null && Constants.isGreater(maxScore,score)) {
                        maxScore = score;
                    }
                }
            }
         return new ConsList(lastElem, lastElemScore, maxScore);
    }

    private static MathElement buildScoreEntry (ColumnHandler _eC, MathElement e0, int collection) {
        int etatIndexQ = computeEtatIndex(_eC, e0, collection);

        MathElement cell00 = unwrapNode(ChoiceHandler.findChild("(0 0)", e0));
        MathElement answerLine = Builder.firstChild(cell00);
        MathElement e0Ans = Builder.firstChild(answerLine); //student's text
        String labelId = e0.getLabel();
        MathElement bracket0Record = Builder.emptyBrace(labelId);
        MathElement cell10 = unwrapNode(ChoiceHandler.findChild("(1 0)", e0));
        MathElement shownCell10 = cell10;
        if (!_eC.settings().strictParse || etatIndexQ == 0) {
            shownCell10 = wrapIfNeeded(cell10);
        }
        e0 = FocusManager.replacePath(e0, "(1 0)", shownCell10);

        MathElement props = computeScoreMatches(e0Ans, cell10);
        MathElement matched = ConsList.car(props);
        // basic means the selected line matched something. ok also needs that line's score to be
        // positive. earned is then the best matched score, so with a selected 2 and a best match
        // of 2 the question adds 2 to correctScores and 2 to partialScores.
        boolean basic = matched != null && !Builder.isEmptyNode(matched);
        MathElement lineScore = ConsList.second(props);
        boolean ok = basic && Constants.isPositive(lineScore);
        boolean notZero = !Constants.isZero(lineScore);
        MathElement nz_props = Constants.abs(lineScore);
        MathElement earned;
        if (ok) earned = ConsList.third(props);
        else earned = Constants.zero();
        boolean ok0 = Constants.isZero(earned);

        // A collection of -2 or lower scores for display only and leaves the running sums
        // untouched. A zero selected score adds nothing. The denominator takes the absolute value
        // of the selected score, so a score negated through the t form still counts toward the
        // total while earning 0.
        if (collection > -2 && notZero) {
            correctScores = Constants.add(earned, correctScores);
            partialScores = Constants.add(nz_props, partialScores);
        }
        // In strict mode with a positive state the answer row is only hidden. In debug mode an
        // answer line of six or more children is left as it is.
        if (_eC.settings().strictParse && etatIndexQ > 0) {
            cell00 = wrapIfNeeded(cell00);
        }
        else if (!_eC.settings().showDebug || Builder.countChildren(answerLine) < 6) {
            MathElement rouge0 = new ConsList(e0Ans);
            if ((_eC.settings().tolerance && etatIndexQ > 0) || _eC.settings().showDebug) {
                MathElement rouge3;
                if (ok) {
                    if (!ok0) rouge3 = ConsList.appendNewItem(rouge0, CaretState.ofOk(labelId));
                    else rouge3 = ConsList.appendNewItem(rouge0, CaretState.ofBad(labelId));
                }
                else rouge3 = ConsList.appendNewItem(rouge0, Builder.fenceBrace(labelId));
                MathElement rouge4;
                if (basic) rouge4 = ConsList.appendNewItem(rouge3, Alignment.wrapThird(Alignment.wrapStack(matched)));
                else rouge4 = ConsList.appendNewItem(rouge3, Builder.fenceBrace(labelId));
                if (ok) {
                    MathElement scoreCell;
                    if (earned != CursorManager.tagErr && nz_props != CursorManager.tagErr) {
                        scoreCell = Builder.buildNode(CursorManager.tagDiviser, null,
                                new ConsList(Rounding.simplify(earned), Rounding.simplify(nz_props)), labelId);
                    }
                    else scoreCell = bracket0Record;
                    // The answer line is laid out as 0 student text, 1 mark, 2 matched text, 3
                    // "score" label, 4 earned/total. When not ok, positions 3 and 4 get fence
                    // braces instead. collectTotals reads positions 4 and 6, so the order of these
                    // appends matters.
                    rouge0 = ConsList.appendNewItem(ConsList.appendNewItem(rouge4,
                                    Alignment.wrapFirst(LanguageList.textRun(Messages.translate("score"), labelId))),
                                    Alignment.wrapFirst(scoreCell));
                }
                else rouge0 = ConsList.appendNewList2(rouge4, Builder.fenceBrace(labelId), Builder.fenceBrace(labelId));
                if (notZero && _eC.settings().showDebug) {
                    MathElement tutorScore;
                    if (nz_props == CursorManager.tagErr) tutorScore = bracket0Record;
                    else tutorScore = Rounding.simplify(nz_props);
                    MathElement emptyLine = Builder.buildNode(CursorManager.tagMatLi, null, new ConsList(bracket0Record), labelId);
                    MathElement stopTable = Builder.buildNode(AttrKeys.of("table00SSstop"), null, new ConsList(emptyLine), labelId);
                    MathElement tutorCell = Builder.buildNode(CursorManager.tagDiviser, null, new ConsList(stopTable, tutorScore), labelId);
                    // Positions 5 and 6 are the tutor label and a divide node of (stop table,
                    // tutor total). collectTotals reads the total from child 1 and the tutor's
                    // entry from the table's first cell.
                    rouge0 = ConsList.appendNewItem(ConsList.appendNewItem(rouge0,
                                    Alignment.wrapFirst(LanguageList.textRun(Messages.translate("scoreTureur"), labelId))),
                                    Alignment.wrapFirst(tutorCell));
                }
            }
            rouge0 = Builder.buildNode(CursorManager.tagMatLi, null, rouge0, labelId);
            cell00 = Builder.withChildren(cell00,new ConsList(rouge0));
        }
        e0 = FocusManager.replacePath(e0, "(0 0)", cell00);
        MathElement rougeOriginal = unwrapNode(ChoiceHandler.findChild("(3 0)",e0));
        //Si absente, ajouter la ligne d'explication
        if (rougeOriginal == CursorManager.tagErr) {
            MathElement lRaisonnement = ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC,
                         fillLine("ligneExplication", Messages.translate("explication2p")), true, "")));
            MathElement lines = ConsList.reverseCopy(e0.getFirst());
            ConsList.appendNewItem(lines, lRaisonnement);
            e0 = Builder.withChildren(e0, lines);
            rougeOriginal = unwrapNode(ChoiceHandler.findChild("(3 0)", e0));
        }
        MathElement rouge3Bracket0;
        // The explanation shows in a non-zero state without maxDepth, and only in strict mode or
        // when it is not blank.
        if (etatIndexQ != 0 && !_eC.settings().maxDepth &&
           (_eC.settings().strictParse || !isBlankAt(rougeOriginal, "(0 0)"))) {
            rouge3Bracket0 = toFixedTable(rougeOriginal, _eC.settings().strictParse);
        } else rouge3Bracket0 = wrapIfNeeded(rougeOriginal);
        rougeOriginal = FocusManager.replacePath(e0, "(3 0)", rouge3Bracket0);
        rougeOriginal = applyAnnotation(_eC, rougeOriginal);
        return styleTable(_eC, rougeOriginal,  etatIndexQ);
    }

    /**
     * The annotation row index comes from the type's noArgAnnotation attribute. A node with
     * exactly that many children lacks the row, and it is appended.
     */
    private static MathElement applyAnnotation(ColumnHandler _eC, MathElement e){
        int annotationIndex = MathElement.compareNodes(e.getType(), AttrKeys.of("noArgAnnotation"));
        ConsList ch = new ConsList(annotationIndex, 0);
        if (Builder.countChildren(e) == annotationIndex) e = insertAnnotationLine(_eC, e);
        MathElement firstBrace = ChoiceHandler.resolveWith(ch, e);
        firstBrace = unwrapNode(firstBrace);
        // && binds first, so retryLimit alone is enough to show the annotation.
        if (!_eC.settings().compactMode && _eC.settings().showDebug && !isBlankAt(firstBrace,"(0 0)")
                || _eC.settings().retryLimit) {
            firstBrace = toFixedTable(firstBrace, _eC.settings().retryLimit);
        }
        else firstBrace = wrapIfNeeded(firstBrace);
        return FocusManager.replaceNode(e, ch, firstBrace);
    }

    private static MathElement insertAnnotationLine(ColumnHandler _eC, MathElement e) {
        MathElement lAnnotation = ConsList.car(ConsList.car(MathElement.parseMathWithCursor(_eC, fillLine("ligneAnnotation", Messages.translate("annotation2p")), true, "")));
        MathElement lines = ConsList.reverseCopy(e.getFirst());
        ConsList.appendNewItem(lines, lAnnotation);
        return Builder.withChildren(e, lines);
    }

    private static boolean isBlankAt(MathElement e, String path) {
        return MathElement.toTextOrEmpty(ChoiceHandler.findChild(path,e),'V',false).trim().equals("");
    }

    /**
     * A node already of the target type is returned as is.
     */
    private static MathElement toFixedTable(MathElement e, boolean framed) {
        MathElement type;
        if (framed) type = AttrKeys.of("tablefixeSSstop");
        else type = AttrKeys.of("table00fixeSSstop");
        return (e.getType() == type ? e :
                Builder.buildNode(type, null, ConsList.reverseCopy(e.getFirst()), e.getLabel()));

    }

    private static MathElement styleTable(ColumnHandler _eC, MathElement e, int etatIndex) {
        MathElement style;
        // A positive state gives tagMoins. tagRien is used only when strictParse, tolerance and
        // showDebug are all off, and any other case gives tagPlus.
        if (etatIndex > 0) style = CursorManager.tagMoins;
        else if (!_eC.settings().strictParse && !_eC.settings().tolerance && !_eC.settings().showDebug) style = CursorManager.tagRien;
        else style = CursorManager.tagPlus;
        // The body becomes (variant key, state index, style). computeEtatIndex reads the state
        // back from the second element, and processTableRow tests the third element for tagPlus,
        // so this shape must stay in step with both.
        ConsList ch = new ConsList(AttrKeys.of(_eC.settings().trimSpaces), Document.createFromCode(etatIndex), style);
        e = Builder.buildNode(e.getType(), ch, ConsList.reverseCopy(e.getFirst()), e.getLabel());
        MathElement.insertNode(e, CursorManager.tagVrai, CursorManager.tagAjuster);
        return e;
    }

    private static MathElement buildRows(ColumnHandler _eC, MathElement cell00, int collection, int etatIndex, int kind, boolean ok) {
        int trueCount = 0;
        MathElement lLine = cell00.getFirst(),
                   nouvelleRangee = null;
        String labelId = cell00.getLabel();
        MathElement
                   uncheckedBox = CaretState.uncheckedBox(labelId),
                   checkedBox = CaretState.checkedBox(labelId),
                   emptyRadio = CaretState.emptyRadio(labelId),
                   markedRadio = CaretState.markedRadio(labelId),
                   idx0 = CaretState.trueMark(labelId),
                   idx1 = CaretState.falseMark(labelId);
        int _missing = 0, _bad = 0, right = 0;

        while (lLine != null) {
            MathElement cGen = ConsList.car(lLine);
            MathElement choiceTable = Builder.firstChild(cGen);
            // A row that is not a table makes the whole question return unchanged, because
            // scoreQuestionFull treats null as "leave as is".
            if (MathElement.combineNodes(choiceTable.getType(), CursorManager.tagGroupe) != CursorManager.tagTable) return null;
            MathElement choiceCell = Builder.firstChild(choiceTable);
            MathElement cellule1 = unwrapNode(Builder.firstChild(choiceCell));
            MathElement answerCell = Builder.childAt(choiceTable, 1);
            MathElement issue = unwrapNode(Builder.firstChild(answerCell)); //reponse de l'eleve
            // For kind 3 an empty student answer counts as the false mark, so it is scored as an
            // answer rather than as missing.
            if (Builder.isEmptyNode(issue) && kind == 3) issue = idx1;
            MathElement choiceType = Builder.firstChild(cellule1).getType();
            MathElement l2 = Builder.childAt(cellule1, 2);
            MathElement expected;
            int nvSolution;
            // The tutor's marker fixes the expected answer. A box gives nvSolution 3. A lone radio
            // (no third child) gives 4. In a radio pair the checked first radio means true and a
            // checked second radio means false, with nvSolution 2. Anything else leaves expected
            // empty and the row counts as missing.
            if (choiceType == CursorManager.tagCaseCochee) {
                expected = idx0;
                nvSolution = 3;
            }
            else if (choiceType == CursorManager.tagCaseACocher) {
                expected = idx1;
                nvSolution = 3;
            }
            else if (choiceType == CursorManager.tagBoutonRadioCoche && l2 == null) {
                expected = idx0;
                nvSolution = 4;
            }
            else if (choiceType == CursorManager.tagBoutonRadio && l2 == null) {
                expected = idx1;
                nvSolution = 4;
            }
            else if (choiceType == CursorManager.tagBoutonRadioCoche) {
                expected = idx0;
                nvSolution = 2;
            }
            else if (l2 != null && l2.getType() == CursorManager.tagBoutonRadioCoche) {
                expected = idx1;
                nvSolution = 2;
            }
            //Tuteur n'a pas suivi les instructions.
            else {
                expected = Builder.emptyBrace(cell00.getLabel());
                nvSolution = 2;
            }
            if (Builder.equalsWithFlag(expected,idx0)) trueCount++;
            // Strict mode makes student and expected agree: with a negative collection the
            // student's answer becomes the expected one, and otherwise the reverse.
            if (_eC.settings().strictParse) {
                if (collection < 0) expected = issue;
                else issue = expected;
            }
            boolean patogen = (kind == 2 || kind == 1 && nvSolution == 2);
            boolean dynamicLine = (kind == 4 || kind == 1 && nvSolution == 4);
            // In strict mode only the first true row of a single-box question stays true, and
            // later ones are shown as false.
            if (_eC.settings().strictParse && trueCount > 1 && dynamicLine) {
                expected = idx1;
            }
            MathElement nCelSol;
            if (!_eC.settings().showDebug && !_eC.settings().lineLimit &&  !_eC.settings().strictParse && collection < 0) {
                // Pair layout is [box, true mark, box, false mark]. processTableRow toggles
                // positions 0 and 2 of it, so keep the order.
                if (patogen) nCelSol = new ConsList(uncheckedBox, idx0, uncheckedBox, idx1);
                else if (dynamicLine) nCelSol = new ConsList(uncheckedBox);
                else nCelSol = new ConsList(emptyRadio);
            }
            else if (patogen) {
                MathElement idI0 = (Builder.equalsWithFlag(expected, idx0) ? checkedBox : uncheckedBox),
                    idI1 = (Builder.equalsWithFlag(expected, idx1) ? checkedBox : uncheckedBox);
                nCelSol = new ConsList(idI0, idx0, idI1, idx1);
            } else if (dynamicLine) {
                MathElement idI0 = (Builder.equalsWithFlag(expected, idx0) ? checkedBox : uncheckedBox);
                nCelSol = new ConsList(idI0);
            }
            else {
                MathElement idI0 = (Builder.equalsWithFlag(expected, idx0) ? markedRadio :  emptyRadio);
                nCelSol = new ConsList(idI0);
            }
            MathElement boxes = Builder.buildNode(CursorManager.tagChoixCell, null, nCelSol, labelId);
            if (Builder.isEmptyNode(expected)) {
                _missing++;
            }
            else if (!Builder.equalsWithFlag(expected, issue)) {
                //C'est faux
                _bad++;
            }
            //C'est un succes
            else right++;
            MathElement chIssue = new ConsList(boxes);
            if (_eC.settings().showDebug || (_eC.settings().tolerance && etatIndex == 1)) {
                //Montrer le succes
                MathElement mark;
                if (!ok) mark = Builder.fenceBrace(labelId);
                else if (Builder.equalsWithFlag(expected, issue)) mark = CaretState.ofOk(labelId);
                else mark = CaretState.ofBad(labelId);
                // Single-box rows get a mark only where the expected or given answer is true, so
                // rows left unticked on both sides stay bare.
                if (!dynamicLine || Builder.equalsWithFlag(expected, idx0) || Builder.equalsWithFlag(issue, idx0)) {
                    chIssue = ConsList.appendNewItem(chIssue, mark);
                }
                if (Settings.showCorrection) {
                    //Montrer la correction
                    chIssue = ConsList.appendNewItem(chIssue, Alignment.wrapThird(Alignment.wrapStack(issue)));
                }
            }
            MathElement newChoiceCell = Builder.withChildren(choiceCell, chIssue);
            MathElement newAnswerCell = Builder.withChildren(answerCell, new ConsList(wrapIfNeeded(issue)));
            MathElement newChoiceTable = Builder.withChildren(choiceTable, new ConsList(newChoiceCell, newAnswerCell));
            MathElement explanationTable = Builder.childAt(cGen, 1);
            MathElement row = Builder.firstChild(explanationTable);
            MathElement explanationCell = Builder.childAt(explanationTable, 1);
            MathElement explanation = unwrapNode(Builder.firstChild(explanationCell));
            // Explanations show only in a non-zero state without maxDepth. Outside strict mode a
            // blank one is hidden even then.
            if (etatIndex != 0 && !_eC.settings().maxDepth) {
                if (!_eC.settings().strictParse && MathElement.toTextOrEmpty(explanation,'V',false).trim().equals("")) {
                    //Explication vide : la cacher
                    explanation = wrapIfNeeded(explanation);
                }
            }
            else explanation = wrapIfNeeded(explanation);
            explanationCell = FocusManager.withChild(explanationCell, 0, explanation);
            MathElement tableType = AttrKeys.of("table00fixeSSstop");
            if (_eC.settings().strictParse && etatIndex > 0) {
                tableType = AttrKeys.of("tablefixeSSstop");
            }
            MathElement newExplanationTable = Builder.buildNode(tableType, null, new ConsList(row, explanationCell), explanationTable.getLabel());
            MathElement newLine = Builder.withChildren(cGen, new ConsList(newChoiceTable, newExplanationTable));

            // Rows are consed in reverse and restored by reverseInPlace below.
            nouvelleRangee =  ConsList.cons(newLine,nouvelleRangee);
            lLine = ConsList.cdr(lLine);
        }
        MathElement tableType = AttrKeys.of("table00fixeSSstop");
        if (etatIndex > 0) tableType = AttrKeys.of("tablefixeSSstop");
        MathElement newTable =  Builder.buildNode(tableType, cell00.getNext(), ConsList.reverseInPlace(nouvelleRangee), cell00.getLabel());
        // Result is [table, missing, wrong, right] as counts.
        return new ConsList(newTable, Document.createFromCode(_missing), Document.createFromCode(_bad), Document.createFromCode(right));
    }

    /**
     * Hidden cells are kept as they are. Others lose their existing colour wrappers first, so
     * recolouring never nests colours.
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
                if (cGen.getType() != CursorManager.tagCacher) {
                    while (MathElement.combineNodes(cGen.getType(), CursorManager.tagGroupe) == CursorManager.tagCouleur) {
                        cGen = Builder.firstChild(cGen);
                    }
                    cGen =  Builder.buildNode(labelColor, null, new ConsList(cGen), cGen.getLabel());
                }
                cells = ConsList.cons(cGen, cells);
                lPoint = ConsList.cdr(lPoint);
            }
            nouvelleRangee = ConsList.cons(Builder.withChildren(l2, ConsList.reverseInPlace(cells)), nouvelleRangee);
            lLine = ConsList.cdr(lLine);
        }
        return Builder.withChildren(e0, ConsList.reverseInPlace(nouvelleRangee));
    }

    /**
     * Only subtrees marked tagAvecReponse are visited. A node none of whose children carries
     * answers is returned as the same object.
     */
    public static MathElement processByType(ColumnHandler _eC, MathElement e0, int collection) {
        if (MathElement.combineNodes(e0, CursorManager.tagAvecReponse) == null) return e0;
        MathElement type = e0.getType();
        // With collection 0 a QRMO-group question is replaced by the node at (0 0 0 0).
        if (collection == 0 && MathElement.combineNodes(type,CursorManager.tagQrmo) == CursorManager.tagQrmo)
            return ChoiceHandler.findChild("(0 0 0 0)",e0);
        if (type == CursorManager.tagBrouillon) return processReasoningBlock(_eC, e0);
        if (type == CursorManager.tagQrmo) return buildScoreEntry(_eC, e0, collection);
        if (type == CursorManager.tagChoix) return scoreQuestionWithLevel(_eC, e0, collection, 1);
        MathElement cGen = e0.getFirst();
        boolean ansIt = false;
        while (!ansIt && cGen != null) {
            ansIt = MathElement.combineNodes(ConsList.car(cGen), CursorManager.tagAvecReponse) != null;
            cGen = ConsList.cdr(cGen);
        }
        if (!ansIt) return e0;
        cGen = e0.getFirst();
        MathElement l1 = null;
        while (cGen != null) {
            l1 = ConsList.appendNewItem(l1, processByType(_eC, ConsList.car(cGen), collection));
            cGen = ConsList.cdr(cGen);
        }
        return Builder.buildNode(type, e0.getBody(), l1, e0.getLabel());
    }

    public static MathElement processNestedBlocks(ColumnHandler _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, CursorManager.tagAvecReponse) == null) return e0;
        if (e0.getType() == CursorManager.tagEntete) return processNoteBlock(_eC, e0);
        MathElement cGen = e0.getFirst();
        boolean ansIt = false;
        while (!ansIt && cGen != null) {
            ansIt = MathElement.combineNodes(ConsList.car(cGen), CursorManager.tagAvecReponse) != null;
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
        return Builder.withChildren(e0,l2);
    }

    /**
     * Scoring runs before header filling, because processNoteBlock reads the sums the first step
     * builds.
     */
    public static MathElement resetAndProcess(ColumnHandler _eC, MathElement e0, int collection) {
        if (collection > -2) {
            correctScores = Constants.zero();
            partialScores = Constants.zero();
        }
        e0 = processByType(_eC, e0, collection);
        return processNestedBlocks(_eC, e0);
    }

    /**
     * When nothing below changes, the same object is returned, and the identity test below relies
     * on this to avoid rebuilding.
     */
    public static MathElement normalizeNode(MathElement e0) {
        MathElement type = e0.getType();
        if (MathElement.combineNodes(type,CursorManager.tagQrmo) != null) return placeTexts(e0,null);
        if (e0 instanceof CaretState || e0 instanceof Empty || type == CursorManager.tagMText) return e0;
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
        if (replace) return Builder.buildNode(type, e0.getNext(), l2, e0.getLabel());
        return e0;
    }

    public static MathElement placeTexts(MathElement e0, MathElement posI0) {
        //Reformate en lignes les textes des parametres de la question trouvee
        posI0 = ChoiceHandler.matchTree(e0, posI0, CursorManager.tagQrmo,CursorManager.tagTout);
        if (posI0 == CursorManager.tagRien) return e0;
        MathElement cGen = ChoiceHandler.resolveWith(posI0, e0);
        MathElement e1 =  MathElement.combineNodes(cGen.getType(), CursorManager.tagParametres);
        // Parameters are paths taken from the type's tagParametres attribute. A failure on one is
        // printed, that parameter stays as it was, and the rest are still processed.
        while (e1 != null) {
            try {
                MathElement paramPath = ConsList.car(e1);
                MathElement param = ChoiceHandler.resolveWith(paramPath, cGen);
                // A hidden parameter stays hidden after rewrapping.
                boolean affiche = param.getType() == CursorManager.tagCacher;
                if (affiche) param = Builder.firstChild(param);
                MathElement wrapped = wrapTextLines(param);
                if (affiche) wrapped = Builder.buildNode(CursorManager.tagCacher, null, new ConsList(wrapped), wrapped.getLabel());
                cGen = FocusManager.replaceNode(cGen, paramPath, wrapped);
            }
            catch(Exception xc) {
                System.out.println("miseEnPlaceTextes : " + xc.getMessage());
            }
            e1 = ConsList.cdr(e1);
        }
        return FocusManager.replaceNode(e0, posI0, cGen);
    }

    public static String fillVfLine(String v0, String v1) {
        StringBuffer bfe = new StringBuffer(MathElement.toText(MathElement.combineNodes(AttrKeys.of("ligneVF"), CursorManager.tagContenu),'0',false));
        int pos1 = bfe.indexOf("@1");
        if (pos1 >= 0) {
            bfe.delete(pos1, pos1 + 2);
            if(v0.equals("")) {
                v0 = " ";
                if (bfe.charAt(pos1) == Renderer.CURSOR_MARK_CHAR) pos1++;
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
        StringBuffer bfe = new StringBuffer(MathElement.toText(MathElement.combineNodes(AttrKeys.of(id), CursorManager.tagContenu),'0',false));
        int pos1 = bfe.indexOf("@1");
        if (pos1 >= 0) {
            bfe.delete(pos1, pos1 + 2);
            if(v.equals("")) {
                v = " ";
                if (bfe.charAt(pos1) == Renderer.CURSOR_MARK_CHAR) pos1++;
            }
            bfe.insert(pos1, v);
        }
        return bfe.toString();
    }

    public static MathElement transformWithTemplate(ColumnHandler _eC, MathElement e0, MathElement posI0, int collection) {
        //Chercher la question QRMO ou CHOIX dans e0, et y mettre un enonce et la solution.
        MathElement questionPath = ChoiceHandler.matchTree(e0, posI0, CursorManager.tagQrmo, CursorManager.tagTout);
        // With no question found the document is returned alone, not as a (document, position)
        // pair.
        if (questionPath == CursorManager.tagRien) return e0;
        MathElement question = ChoiceHandler.resolveWith(questionPath, e0);
        MathElement cellule2 = question.getType();
        MathElement newPos = posI0;
        if (cellule2 == CursorManager.tagChoix) {
            MathElement parsed = ConsList.car(MathElement.parseMathWithCursor(_eC,
                                fillVfLine(Messages.translate("texte2p"), Messages.translate("explication2p")), true, ""));
            //enonce
            MathElement enonce = ConsList.car(parsed);
            //Explication
            MathElement explication = ConsList.second(parsed);
            question = FocusManager.replacePath(question, "(0 0 0)", enonce);
            // For CHOIX the new position is a four-element list ending at the parsed explanation.
            newPos = ConsList.list4(Document.spare1, Document.spare1, Document.spare1, explication);
        }
        MathElement placed = placeTexts(question, null);
        // For CHOIX the caller's collection is passed as the kind.
        if (cellule2 == CursorManager.tagChoix) placed = scoreQuestionWithLevel(_eC, placed, -1, collection);
        else if (cellule2 == CursorManager.tagQrmo)  placed = buildScoreEntry(_eC, placed, -1);
        else if (cellule2 == CursorManager.tagBrouillon) placed = processReasoningBlock(_eC, placed);
        MathElement e1 = FocusManager.replaceNode(e0, questionPath, placed);
        return new ConsList(e1, newPos);
    }

   private static MathElement invertChoiceType(MathElement e) {
       MathElement parFait = null;
       if (e.getType() == CursorManager.tagBoutonRadio) parFait = CursorManager.tagBoutonRadioCoche;
       else if (e.getType() == CursorManager.tagBoutonRadioCoche) parFait = CursorManager.tagBoutonRadio;
       else if (e.getType() == CursorManager.tagCaseACocher) parFait = CursorManager.tagCaseCochee;
       else parFait = CursorManager.tagCaseACocher;
       return Builder.buildNode(parFait, null, null, e.getLabel());
   }

   public static MathElement processTableRow(ColumnHandler _eC, MathElement e0, MathElement posI0) {
       // Clicks are refused while errors exist, unless the handler is lenient.
       if (_eC.errorCount() > 0 && !_eC.isLenient()) return null;
       // The first and last elements of the click position are dropped. The last remaining element
       // is the clicked column, and the rest is the path of the clicked node.
       MathElement clickPath = ConsList.removeLast(ConsList.cdr(posI0));
       int column = Document.intValueOf(ConsList.lastElement(clickPath));
       MathElement nodePath = ConsList.removeLast(clickPath);
       MathElement clicked = ChoiceHandler.resolveWith(nodePath, e0);
       MathElement clickedType = clicked.getType();
       MathElement questionPath = ChoiceHandler.matchTree(e0, nodePath, CursorManager.tagQrmo,CursorManager.tagTout);
       MathElement question = ChoiceHandler.resolveWith(questionPath, e0);
       MathElement cellule2 = question.getType(); //QRMO ou CHOIX
       if (clickedType == CursorManager.tagChoixCell) {
           if (!_eC.settings().maxDepth && !_eC.settings().lineLimit && !_eC.settings().showDebug) {
               if (questionPath == CursorManager.tagRien) return null;
               // In tolerance mode a CHOIX accepts clicks only while styleTable has given it
               // tagPlus.
               if (cellule2 == CursorManager.tagChoix && _eC.settings().tolerance
                       && ConsList.third(question.getBody()) != CursorManager.tagPlus) return null;

               MathElement goldfishTag = Builder.firstChild(clicked),
                       nLine = ConsList.reverseCopy(clicked.getFirst());

               //Inverser la case cliquee
               boolean basic = false;
               // Pair layout: column 0 toggles the first box and any other column toggles position
               // 2. The other box is reset to unchecked, so at most one of the pair is ticked.
               if (ConsList.cdr(nLine) != null) {
                   MathElement first = CaretState.uncheckedBox(e0.getLabel());
                   MathElement second = first;
                   if (column == 0) first = invertChoiceType(goldfishTag);
                   else second = invertChoiceType(Builder.childAt(clicked, 2));
                   ConsList.setCar(nLine, first);
                   ConsList.setAt(nLine, 2, second);
               }
               else {
                   ConsList.setCar(nLine,invertChoiceType(goldfishTag));
                   // Set only when an unchecked radio was just checked. Unchecking a radio leaves
                   // the other rows alone.
                   if (goldfishTag.getType() == CursorManager.tagBoutonRadio) basic = true;
               }
               MathElement updated = FocusManager.replaceNode(e0, nodePath,
                                    Builder.buildNode(clickedType,
                                              clicked.getBody(),
                                              nLine,
                                              clicked.getLabel()
                                              ));
               MathElement idx0 = ChoiceHandler.resolveWith(questionPath, updated);
               if (basic) {
                   //Decocher les autres boutons radio de la table
                   MathElement rowPath = ConsList.tailAt(nodePath, ConsList.length(questionPath) + 3);
                   int selectedRow = Document.intValueOf(ConsList.lastElement(rowPath));
                   MathElement tablePath = ConsList.removeLast(rowPath);
                   MathElement table = ChoiceHandler.resolveWith(tablePath, updated);
                   MathElement rows = table.getFirst();
                   MathElement newRows = null;
                   int it = 0;
                   boolean addi = false;
                   while (rows != null) {
                       MathElement row = ConsList.car(rows);
                       if (it != selectedRow) {
                           MathElement radio = ChoiceHandler.resolveWith(MathElement.radioPath, row);
                           if (radio.getType() == CursorManager.tagBoutonRadioCoche) {
                               row = FocusManager.replaceNode(row, MathElement.radioPath, invertChoiceType(radio));
                               addi = true;
                           }
                       }
                       newRows = ConsList.cons(row, newRows);
                       rows = ConsList.cdr(rows);
                       it++;
                   }
                   // The question is re-read only when another radio was actually cleared.
                   if (addi) {
                       updated = FocusManager.replaceNode(updated, tablePath, Builder.withChildren(table, ConsList.reverseInPlace(newRows)));
                       idx0 = ChoiceHandler.resolveWith(questionPath, updated);
                   }
               }

               // Collection 1 rescoring keeps the stored state.
               if (cellule2 == CursorManager.tagQrmo) idx0 = buildScoreEntry(_eC, idx0, 1);
               if (cellule2 == CursorManager.tagChoix) idx0 = scoreQuestionWithLevel(_eC, idx0, 1, 1);
               MathElement result = FocusManager.replaceNode(updated, questionPath, idx0);
               return new ConsList(new ConsList(result, CursorManager.tagRien, CursorManager.tagRien, CursorManager.tagBouton, Document.spare6));
           }
           return null;
       }
       if (questionPath != CursorManager.tagRien) {
           if (cellule2 == CursorManager.tagQrmo) {
               // Collection 2 advances the question's state in computeEtatIndex, so clicks
               // elsewhere in a question cycle its display states.
               question = buildScoreEntry(_eC, question, 2);
           }
           if (cellule2 == CursorManager.tagChoix) {
               question = scoreQuestionWithLevel(_eC, question, 2, 1);
           }
           MathElement result = FocusManager.replaceNode(e0, questionPath, question);
           return new ConsList(new ConsList(result, CursorManager.tagRien, CursorManager.tagRien, CursorManager.tagBouton, Document.spare6));
       }
       //Hors question : lignes dynamiques
       MathElement result = FocusManager.replaceNode(e0, nodePath, applyDynamicLines(_eC, clicked, 2));
       return new ConsList(new ConsList(result, CursorManager.tagRien, CursorManager.tagRien, CursorManager.tagBouton, Document.spare6));
   }

   /**
    * _eC may be null, and the "defaut" variant is then used.
    */
   public static int computeEtatIndex(ColumnHandler _eC, MathElement e0, int collection) {
       MathElement type = e0.getType();
       MathElement body = e0.getBody();

       // Types with no lignesDyn attribute have a single state, 0.
       if (MathElement.combineNodes(type, AttrKeys.of("lignesDyn")) == null) return 0;
       int state = -1;
       if (body != null) state = ConsList.secondInt(body);
       else if (type == CursorManager.tagChoix) {
           MathElement firstRow = ConsList.car(unwrapNode(ChoiceHandler.findChild("(0 0)", e0)).getFirst());
           MathElement explanation = Builder.firstChild(Builder.childAt(Builder.childAt(firstRow, 1), 1));
           // With no stored body, a CHOIX or QRMO whose explanation is already visible starts in
           // state 1 when collection is 1.
           if (collection == 1 && explanation.getType() != CursorManager.tagCacher) return 1;
       }
       else if (type == CursorManager.tagQrmo) {
           MathElement explanation = ChoiceHandler.findChild("(3 0)",e0);
           if (collection == 1 && explanation.getType() != CursorManager.tagCacher) return 1;
       }

       String dI = "defaut";
       if (_eC!=null) dI = _eC.settings().trimSpaces;
       // The variant named by trimSpaces is used only if the type defines states for it, and
       // otherwise the "defaut" variant is used.
       if (MathElement.combineNodes(type, AttrKeys.of("etatsLignesDyn-" + dI)) == null) dI = "defaut";
       MathElement formSp = MathElement.combineNodes(type, AttrKeys.of("etatsLignesDyn-" + dI));

       int max = -1;
       // A positive collection resumes the stored state. Otherwise, or when none is stored (-1),
       // the type's premEtatDyn gives the starting state.
       if (collection > 0) max = state;
       if (max == -1) max = MathElement.compareNodes(type, AttrKeys.of("premEtatDyn-" + dI));
       // Collection 2 advances one state and wraps: with 3 states, state 2 becomes 0.
       if (collection == 2) {
           max++;
           if (max >= ConsList.length(formSp)) max = 0;
       }
       if (max == -1) max = 0;
       return max;
   }


    public static MathElement applyDynamicLines(ColumnHandler _eC, MathElement e0, int collection) {
        MathElement type = e0.getType();
        if (MathElement.combineNodes(type, CursorManager.tagQrmo) != null) return e0;
        try {
            MathElement cGen = MathElement.combineNodes(type, AttrKeys.of("lignesDyn"));
            if (cGen == null) return e0;

            String dI = "defaut";
            if (_eC!=null) {
                dI = _eC.settings().trimSpaces;
                if (MathElement.combineNodes(type, AttrKeys.of("etatsLignesDyn-" + dI)) == null) dI = "defaut";
            }

            MathElement formSp = MathElement.combineNodes(type, AttrKeys.of("etatsLignesDyn-" + dI));

            int max = computeEtatIndex(_eC, e0, collection);

            MathElement state = ConsList.nthElement(formSp, max);
            MathElement idx0 = ConsList.car(state); //Texte
            MathElement pwnzer1 = ConsList.cdr(state); //Formatage ligne
            while (cGen != null && pwnzer1 != null) {
                MathElement l2 = ConsList.car(cGen);
                MathElement cellule1 = ConsList.car(pwnzer1);
                MathElement pwnzer = ChoiceHandler.resolveWith(l2, e0);
                // spare2 in a state's format list shows the node at the matching path, and any
                // other value hides it. Paths and formats are paired in step, and the walk stops
                // at the shorter list.
                MathElement wwnzer = (cellule1 == Document.spare2 ? unwrapNode(pwnzer) : wrapIfNeeded(pwnzer));
                if (wwnzer != pwnzer) {
                    e0 = FocusManager.replaceNode(e0, l2, wwnzer);
                }
                cGen = ConsList.cdr(cGen);
                pwnzer1 = ConsList.cdr(pwnzer1);
            }
            // This writes the same (variant key, state, text) body shape as styleTable, so the
            // next call resumes from max.
            return Builder.buildNode(type, new ConsList(AttrKeys.of(dI), Document.createFromCode(max),idx0), e0.getFirst(),e0.getLabel());
        }
        catch (Exception xc) {
            Logger.log("miseEnPlaceLignesDynIci, " + e0.getType());
            return e0;
        }
    }

    private static void collectTotals(ColumnHandler _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, CursorManager.tagAvecReponse) == null) return;
        if (e0.getType() == CursorManager.tagEntete) return;
        if (e0.getType() == CursorManager.tagQrmo) {
            MathElement q00 = ChoiceHandler.findChild("(0 0)",e0);
            q00 = unwrapNode(q00);
            q00 = Builder.firstChild(q00);
            // Positions 4 and 6 of the answer line are the earned/total cell and the tutor cell
            // that buildScoreEntry appends in that order. Moving either one there breaks this
            // read. When either is null, the question adds nothing to the total.
            MathElement cellule1 = Builder.childAt(q00,4);
            MathElement cellule2 = Builder.childAt(q00,6);
            if (cellule1 == null || cellule2 == null) return;
            cellule1 = unwrapNode(cellule1);
            cellule2 = unwrapNode(cellule2);
            MathElement qnow = (Builder.isEmptyNode(cellule1) ? Constants.zero() :
                    Rounding.simplifyDepth(
                            Builder.firstChild(cellule1),
                            false,
                            7));
            MathElement qtotal = Rounding.simplifyDepth(Builder.childAt(cellule2,1), false, 7);
            // This is the first cell of the one empty line in the tutor cell's stop table, where
            // the tutor may type a corrected score. A non-empty value overrides the computed score
            // only if it is a rational between 0 and the total. Anything else makes this
            // question's contribution tagErr.
            q00 = ChoiceHandler.findChild("(0 0 0)", cellule2);
            if (!Builder.isEmptyNode(q00)) {
                //Le score corrige doit etre un rationnel entre 0 et le total
                q00 = Rounding.simplifyDepth(q00,false,7);
                if (q00 instanceof ConsList && ConsList.car(q00) == CursorManager.tagRationnel) {
                    if (!Constants.isNonNegative(q00)) qnow = CursorManager.tagErr;
                    else if (!Constants.isNonNegative(Constants.subtract(qtotal, q00))) qnow = CursorManager.tagErr;
                    else qnow = q00;
                }
                else qnow = CursorManager.tagErr;
            }
            totalScores = Constants.add(totalScores, qnow);
            return;
        }
        if (e0.getType() == CursorManager.tagChoix) {
            MathElement qnow = scoreQuestion(_eC, e0);
            totalScores = Constants.add(totalScores, qnow);
            return;
        }
        MathElement cGen = e0.getFirst();
        while (cGen != null) {
            collectTotals(_eC, ConsList.car(cGen));
            cGen = ConsList.cdr(cGen);
        }
    }

    private static MathElement buildCorrection(ColumnHandler _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, CursorManager.tagAvecEntete) == null) return e0;
        if (e0.getType() == CursorManager.tagEntete) {
            String labelId = e0.getLabel();
            //En-tête
            MathElement headerRows = ChoiceHandler.findChild("(0 0)", e0);
            MathElement headerElems = unwrapNode(headerRows);
            MathElement headerKeys = mergeCellTexts(Builder.firstChild(headerElems));
            MathElement headerVals = Builder.childAt(headerElems, 2);
            MathElement noteMax = Constants.evaluate(Builder.childOrVariable(headerVals, lookupInt("noteMaxi", headerKeys)));
            MathElement decimales = Builder.childOrVariable(headerVals, lookupInt("nbDecimales", headerKeys));

            //Calculer cette note
            MathElement params = buildAlternates(_eC,totalScores, noteMax, decimales, Builder.emptyBrace(labelId));
            //Corrigeur, et surtout, _note
            headerRows = ChoiceHandler.findChild("(2 0)", e0);
            headerElems = unwrapNode(headerRows);
            MathElement cGen = ConsList.reverseCopy(headerElems.getFirst());
            headerKeys = mergeCellTexts(Builder.firstChild(headerElems));
            headerVals = Builder.childAt(headerElems, 2);
            // A row of three children gets a fourth line copied from the value line, to receive
            // the tutor's note. Otherwise the existing fourth line is overwritten.
            if (Builder.countChildren(headerElems) == 3) {
                //Ajouter la ligne des valeurs du correcteur
                headerVals = Builder.copyArguments(headerVals);
                headerElems = Builder.withChildren(headerElems, ConsList.appendNewItem(cGen, headerVals));
            }
            else headerVals = Builder.childAt(headerElems, 3);
            headerVals =
                FocusManager.withChild(
                FocusManager.withChild(
                FocusManager.withChild(headerVals, lookupInt("correcteur", headerKeys), LanguageList.textRun(Messages.translate("tuteur"), labelId))
                , lookupInt("points", headerKeys), ConsList.car(params))
                , lookupInt("note", headerKeys), ConsList.second(params));

            headerVals = Alignment.wrapFirst(FocusManager.withChild(headerElems, 3, headerVals));
            return FocusManager.replacePath(e0, "(2 0)",headerVals);
        }
        MathElement cGen = e0.getFirst();
        MathElement l2 = null;
        while (cGen != null) {
            l2 = ConsList.cons(buildCorrection(_eC, ConsList.car(cGen)), l2);
            cGen = ConsList.cdr(cGen);
        }
        return Builder.withChildren(e0, ConsList.reverseInPlace(l2));
    }

    /**
     * totalScores must be zeroed and collected before buildCorrection reads it.
     */
    public static MathElement collectAndBuild(ColumnHandler _eC, MathElement e0) {
        totalScores = Constants.zero();
        collectTotals(_eC, e0);
        return buildCorrection(_eC, e0);
    }



    public static MathElement buildStatisticsReport(final ColumnHandler _eC, MathElement e0) {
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

        // Counters are zeroed above and filled here before any line is written.
        countStatistics(_eC, e0);
        final String tbE = MathElement.toTextOrEmpty(MathElement.combineNodes(CursorManager.tagParagraphe, CursorManager.tagBaliseEPS8), '0',false);
        final String paragraph = "<" + tbE + "> \"";
        final String tbFn0 = "\" </" + tbE + "> ";
        final String _sep = " : ";
        ConsList sd = new ConsList(600, 65);
        MathElement e1 = Dom.makeSubsection(sd,"");
        e1 = Renderer.insertNodeAfter(MathElement.parseWithContext(_eC,
                "<Eps8Par-1 style=\"B~005c%format:title;align:center;quote:1;\"> \""
                        + Messages.translate("analyse_reponses")
                        + tbFn0, true, "", sd),
                e1, sd, true);
        MathElement insSt = Renderer.insertNodeAfter(Dom.makeParagraph(sd, ""),e1, sd, true);
        // The " <<<<" suffix flags a count worth checking, such as more than one header or
        // unanswered questions.
        String pp = (entetesCount <= 1 ? "" : " <<<<");
        // Each insert returns the node the next one goes after, so report lines appear in call
        // order. Zero sub-counts are left out, while the main counts always appear.
        insSt = Renderer.insertNodeAfter(MathElement
                .parseWithContext(_eC, paragraph + Messages.translate("entetes") + _sep + entetesCount + pp + tbFn0, true, "",
                        sd), insSt, sd, true);
        insSt =
                Renderer.insertNodeAfter(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu") + _sep
                                + qcuCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qcuScore0Count > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu_score_0") + _sep
                                    + qcuScore0Count + tbFn0, true, "", sd),
                            insSt, sd, true);
        }
        if (qcuSansRepCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcu_sans_rep") + _sep
                                    + qcuSansRepCount +
                                    " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                Renderer.insertNodeAfter(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm") + _sep
                                + qcmCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qcmScore0Count > 0) {
            insSt =
                    Renderer.insertNodeAfter(MathElement.parseWithContext(_eC, paragraph
                            + Messages.translate("qcm_score_0") + _sep + qcmScore0Count + tbFn0, true, "", sd), insSt, sd,
                            true);
        }
        if (qcmCocheeCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_0_cochee") + _sep
                                    + qcmCocheeCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                Renderer.insertNodeAfter(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio") + _sep
                                + qcmRadioCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qcmRadioScore0Count > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio_score_0") + _sep
                                    + qcmRadioScore0Count + tbFn0, true, "", sd), insSt,
                            sd, true);
        }
        if (qcmRadioSansRepCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qcm_radio_sans_rep") + _sep
                                    + qcmRadioSansRepCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        insSt =
                Renderer.insertNodeAfter(
                        MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo") + _sep
                                + qrmoCount + tbFn0, true, "", sd), insSt, sd, true);
        if (qrmoScore0Count > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_score_0") + _sep
                                    + qrmoScore0Count + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoJusteTuteurCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_juste_tuteur") + _sep
                                    + qrmoJusteTuteurCount + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoSansRepCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_sans_rep") + _sep
                                    + qrmoSansRepCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        if (qrmoMalformeesCount > 0) {
            insSt =
                    Renderer.insertNodeAfter(
                            MathElement.parseWithContext(_eC, paragraph + Messages.translate("qrmo_malformees") + _sep
                                    + qrmoMalformeesCount + " <<<<" + tbFn0, true, "", sd), insSt, sd, true);
        }
        return Renderer.insertNodeAfter(Dom.makeParagraph(sd, ""),insSt, sd, true);
    }

    private static void countStatistics(ColumnHandler _eC, MathElement e0) {
        if (MathElement.combineNodes(e0, CursorManager.tagAvecEntete) == null &&
            MathElement.combineNodes(e0, CursorManager.tagAvecReponse) == null)
            return;
        if (e0.getType() == CursorManager.tagEntete) {
            entetesCount++;
        }
        else if( e0.getType() == CursorManager.tagChoix) {
            MathElement qTableau = ChoiceHandler.findChild("(1 0)",e0);
            qTableau = unwrapNode(qTableau);
            MathElement dico = mergeCellTexts(Builder.firstChild(qTableau));
            MathElement v0 = Builder.childAt(qTableau, 2);
            // A non-positive scoreMax counts as a zero-score question before any other check.
            boolean scoreMaxZero = !Constants.isPositive(Constants.evaluate(Builder.childOrVariable(v0, lookupInt("scoreMax", dico))));
            int idx0 = classifyQuestionType(e0);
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
        else if( e0.getType() == CursorManager.tagQrmo) {
            MathElement qTableau = ChoiceHandler.findChild("(1 0)",e0);
            // Only the selected score is needed here, so no student text is matched.
            MathElement qFilled = ConsList.second(computeScoreMatches(null, unwrapNode(qTableau)));
            qrmoCount++;
            MathElement p = classifyOutcome(e0);
            // The categories are exclusive and the first test that holds wins. A negative selected
            // score comes from the t form.
            if (Constants.isZero(qFilled)) qrmoScore0Count++;
            else if (!Constants.isNonNegative(qFilled)) qrmoJusteTuteurCount++;
            else if (ConsList.carInt(p) > 0) qrmoSansRepCount++;
            else if (ConsList.secondInt(p) > 0) qrmoMalformeesCount++;
        }
        // Recursion continues into questions too, so nested headers and questions are all counted.
        MathElement cGen = e0.getFirst();
        while (cGen != null) {
            countStatistics(_eC, ConsList.car(cGen));
            cGen = ConsList.cdr(cGen);
        }
    }

    /**
     * Returns (empty, malformed) as 0/1 flags for the selected line's match. Empty takes
     * precedence.
     */
    private static MathElement classifyOutcome(MathElement q){
        //Retourne { vide, malformee } pour la reponse retenue
        MathElement qr = ConsList.car(computeScoreMatches(Builder.firstChild(Builder.firstChild(unwrapNode(ChoiceHandler.findChild("(0 0)", q)))),
                                unwrapNode(ChoiceHandler.findChild("(1 0)",q))));
         int aVide = 0, aCorrect = 0;
         if (Builder.isEmptyNode(qr)) {
             aVide = 1;
         }

         else if (Builder.countAllOccurrences(qr) > 0 ||
                  Builder.countSpaces(qr, 2) > 0) {
             aCorrect = 1;
         }
        return new ConsList(aVide, aCorrect);
    }

    /**
     * The classification here must match the expected-answer rules in buildRows, or the statistics
     * and the scores disagree.
     */
    private static MathElement countAnswerKinds(MathElement q) {
        //Retourne { cochees, non cochees, autres }
        MathElement qcmTableau = unwrapNode(ChoiceHandler.findChild("(0 0)",q));
        qcmTableau = qcmTableau.getFirst();
        int vizCheck = 0, noCheck = 0, cVOi = 0;
        while (qcmTableau != null) {
            MathElement infoA =  Builder.firstChild(Builder.firstChild(Builder.firstChild(ConsList.car(qcmTableau))));
            infoA = unwrapNode(infoA);
            MathElement i0 = Builder.firstChild(infoA);
            i0 = i0.getType();
            MathElement aL = Builder.childAt(infoA,2);
            if (i0 == CursorManager.tagCaseCochee) vizCheck++;
            else if (i0 == CursorManager.tagCaseACocher) noCheck++;
            else if (i0 == CursorManager.tagBoutonRadioCoche && aL == null) vizCheck++;
            else if (i0 == CursorManager.tagBoutonRadio && aL == null) noCheck++;
            else if (i0 == CursorManager.tagBoutonRadioCoche) vizCheck++;
            else if (aL != null && aL.getType() == CursorManager.tagBoutonRadioCoche) noCheck++;

            else cVOi++;
            qcmTableau = ConsList.cdr(qcmTableau);
        }
        return new ConsList(vizCheck, noCheck, cVOi);
    }

    /**
     * Only the first row's marker decides the type: 4 lone radio, 2 radio pair, 3 box, 1
     * otherwise.
     */
    public static int classifyQuestionType(MathElement question) {
        //4 bouton radio seul, 2 boutons radio, 3 case, 1 autre
        if (question.getType() != CursorManager.tagChoix) return 1;
        MathElement qType = Builder.firstChild(Builder.firstChild(unwrapNode(ChoiceHandler.findChild("(0 0)", question))));
        if (MathElement.combineNodes(qType.getType(), CursorManager.tagGroupe) != CursorManager.tagTable) return 1;
        qType = unwrapNode(Builder.firstChild(Builder.firstChild(qType)));
        MathElement tuteurnow = Builder.firstChild(qType).getType();
        if (tuteurnow == CursorManager.tagBoutonRadio || tuteurnow == CursorManager.tagBoutonRadioCoche) {
            if (Builder.countChildren(qType)==1) return 4;
            return 2;
        }
        else if (tuteurnow == CursorManager.tagCaseCochee || tuteurnow == CursorManager.tagCaseACocher) return 3;
        return 1;
    }

    public static MathElement scoreQuestion(ColumnHandler _eC, MathElement question) {
        return scoreQuestionFull(_eC, question, 1, 1, true);
    }

    public static MathElement scoreQuestionWithLevel(ColumnHandler _eC, MathElement question, int collection, int kind) {
        return scoreQuestionFull(_eC, question, collection, kind, false);
    }

    public static MathElement scoreQuestionFull(ColumnHandler _eC, MathElement question,
                                               int collection, int kind, boolean q00Only) {
        int etatIndexQ = computeEtatIndex(_eC, question, collection);
        int questionType = classifyQuestionType(question);

        MathElement aRepondre = unwrapNode(ChoiceHandler.findChild ("(0 0)",question));
        MathElement q10 = unwrapNode(ChoiceHandler.findChild ("(1 0)", question));
        MathElement dico = mergeCellTexts(Builder.firstChild(q10));
        MathElement v0 = Builder.childAt(q10,2);
        MathElement scoreMax = Constants.evaluate(Builder.childOrVariable(v0, lookupInt("scoreMax", dico)));
        boolean qFiltered = Constants.isPositive(scoreMax);
        MathElement scoreMin = Constants.evaluate(Builder.childOrVariable(v0, lookupInt("scoreMin", dico)));
        int coefIndex = lookupInt("coefIncorrect", dico);
        MathElement coefIncorrect = Constants.evaluate(Builder.childOrVariable(v0, coefIndex));
        MathElement lines = buildRows(_eC, aRepondre, collection, etatIndexQ, kind, qFiltered);
        if (lines == null) return question;
        MathElement answered = FocusManager.replacePath(question,"(0 0)",ConsList.car(lines));
        int missing = ConsList.secondInt(lines);
        int wrong = ConsList.thirdInt(lines);
        //Coefficient minimal : 2 pour un QCU, 1 sinon
        MathElement minCoef;
        if (questionType == 4) minCoef = Constants.max(coefIncorrect, Constants.two());
        else minCoef = Constants.max(coefIncorrect, Constants.one());

        if (!MathElement.areEqual(minCoef, coefIncorrect)) {
            coefIncorrect = minCoef;
            q10 = FocusManager.withChild(q10, 2, FocusManager.withChild(v0, coefIndex, Rounding.simplify(coefIncorrect)));
        }

        // The parameter row stays visible only in strict mode with a positive state.
        if (!_eC.settings().strictParse || etatIndexQ <= 0) q10 = wrapIfNeeded(q10);
        question = FocusManager.replacePath(answered, "(1 0)", q10);

        // Missing and wrong rows cost per-row values taken from scoreMax. With scoreMax 4 and 4
        // rows, itemValue is 1. With coef 1, one missing and one wrong, 4-1-1 gives 2. With coef
        // 2, the same answers give 1.
        MathElement qnow = scoreMax;
        MathElement itemValue = Constants.divideRounded(qnow, Constants.fromInt(Builder.countChildren(aRepondre)),4);
        MathElement incorr = Constants.multiply(itemValue, coefIncorrect);

        if (questionType != 4) {
            //For QCM and True/False
            for (int it0 = 0; it0 < missing; it0++) qnow = Constants.subtract(qnow, itemValue);
            for (int it0 = 0; it0 < wrong; it0++) qnow = Constants.subtract(qnow, incorr);
        }
        else if (wrong > 1) qnow = scoreMin;
        else if (wrong > 0) qnow = Constants.zero();
        // The result is clamped to [scoreMin, scoreMax]. If scoreMin exceeds scoreMax, scoreMin
        // wins.
        MathElement reponse = Constants.max(Constants.min(qnow, scoreMax), scoreMin);
        // The score-only path returns before touching the running sums or the display.
        // collectTotals relies on this.
        if (q00Only) return reponse;
        // Only questions with a positive scoreMax count toward the sums and show a score. Others
        // get a fence brace.
        if (collection > -2 && qFiltered) {
            correctScores = Constants.add(reponse, correctScores);
            partialScores = Constants.add(scoreMax, partialScores);
        }
        MathElement rougeOptional;
        if (!qFiltered) rougeOptional = Builder.fenceBrace(question.getLabel());
        else if (reponse != CursorManager.tagErr && scoreMax != CursorManager.tagErr) {
            // The displayed score is rounded to 2 decimals, but the sums keep the unrounded value.
            MathElement rounded = Constants.divideRounded(reponse, Constants.fromInt(1), 2);
            rougeOptional = Builder.buildNode(CursorManager.tagDiviser, null,
                    new ConsList(Rounding.simplify(rounded),Rounding.simplify(scoreMax)),
                    question.getLabel());
        }
        else rougeOptional = Builder.emptyBrace(question.getLabel());
        MathElement q20 = unwrapNode(ChoiceHandler.findChild("(2 0)", question));
        dico = mergeCellTexts(Builder.firstChild(q20));
        q20 = FocusManager.withChild(q20, 2,
                FocusManager.withChild(Builder.childAt(q20, 2), lookupInt("score", dico), rougeOptional));
        // The score row is shown in red only outside strict mode, in a non-zero state, on a scored
        // question. Otherwise it is hidden.
        if (!_eC.settings().strictParse && etatIndexQ != 0 && qFiltered) {
            q20 = wrapLeavesWith(q20, CursorManager.tagRouge);
        }
        else q20 = wrapIfNeeded(q20);
        MathElement annotated = applyAnnotation(_eC, FocusManager.replacePath(question, "(2 0)",q20));
        return styleTable(_eC, annotated, etatIndexQ);
    }
}
