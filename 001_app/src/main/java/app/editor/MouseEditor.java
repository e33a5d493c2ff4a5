/*
 * Turns pointer events in a math-expression editor cell into caret moves, selections,
 * drag-and-drop proposals, button actions and table column resizing. locateHit first runs
 * findHitTarget, which records the hit path in cellA and any operator in cellC, button in cellD
 * and leaf in cellB. If no caret was placed, findNearestChild then puts the caret at the closest
 * child. The handlers share all their state through EditorCell fields: selection, spanValue (the
 * caret), prevCursor (the selection anchor), flagged (a drag is under way), hitRef (the pending
 * drop list) and headValue/tailValue (column resizing). Column resizing needs a fixed call order:
 * handleMouseClick arms tailValue, handleMousePress moves it into headValue, handleMouseRelease
 * moves the marker, and dispatchClick writes the new width.
 */
package app.editor;

import app.format.Binder;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.EquationClipboard;
import app.format.ExprBuilder;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormats;
import app.format.NumberFormula;
import app.format.QuizScoreBuilder;
import app.format.Sizer;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app2.AppState;
import app2.Settings;
import rules.ExpressionRules;
import rules.StepGenerator;

/**
 * Holds no instance state; every method is static and works on the EditorCell reached through
 * CommandProcessor.document.
 */
public final class MouseEditor {

  /**
   * Gate for handleMouseClick, which returns false and does nothing while this is false.
   */
  public static boolean active = false;

  /**
   * The body is empty, so every diagnostic message passed here is dropped.
   */
  private static void log(String s) {
  }

  // pose le curseur d'insertion et recalcule la sélection entre l'ancien et le nouveau curseur
  private static void placeAt(final EditorCell st, final MathElement locCursor) {
    // Both cursors are normalized in place before the position tests below, so each comparison
    // works on the same form of path.
    Binder.normalizeCursor(st.currentValue, st.prevCursor);
    Binder.normalizeCursor(st.currentValue, locCursor);
    // The caret came back to the anchor. If an operator is under the pointer, it becomes an active
    // operator selection; otherwise the selection is cleared and only a caret is kept.
    if (Binder.samePosition(st.currentValue, locCursor, st.prevCursor)) {
      if (st.cellC != TagKeys.tagRien) {
        // insertion dans une opération
        st.selection = ConsList.cons(TagKeys.tagOperateur, st.cellC);
        st.selectionActive = true;
        st.spanValue = TagKeys.tagRien;
      } else {
        st.selection = TagKeys.tagRien;
        st.spanValue = locCursor;
      }
      return;
    }

    // cellF is the normalized copy of the press position stored by handleHover, so a release on
    // that same spot changes nothing.
    if (Binder.samePosition(st.currentValue, locCursor, st.cellF)) {
      // on reste en place
      return;
    }

    // An existing operator selection is kept while the pointer is still over an operator.
    if (st.selection != TagKeys.tagRien
        && ConsList.car(st.selection) == TagKeys.tagOperateur
        && st.cellC != TagKeys.tagRien) {
      return;
    }

    // Both ends are anchored with tagBas after markInsertion, so spanBetween receives two
    // comparable caret paths.
    Binder.markInsertion(st.currentValue, st.prevCursor, locCursor, st.cellB);
    Binder.anchorCursor(st.currentValue, st.prevCursor, TagKeys.tagBas);
    Binder.anchorCursor(st.currentValue, locCursor, TagKeys.tagBas);

    // expression comprise entre les deux curseurs
    st.selection = CellLookup.spanBetween(st.prevCursor, locCursor, st.currentValue);

    // Fallback when no span lies between the carets: the span runs from the anchor to the leaf
    // under the pointer (cellB), or else to the node holding the caret. dropLast removes the
    // caret's trailing side tag to give that node's path.
    if (st.selection == TagKeys.tagRien) {
      MathElement base;
      if (st.cellB != TagKeys.tagRien) {
        base = st.cellB;
      } else {
        base = ConsList.dropLast(locCursor);
      }
      st.selection = CellLookup.spanToNode(st.prevCursor, base, st.currentValue);
    }

    // The span is widened by simplifyOperand and tagged as an expression selection; the caret is
    // cleared because the selection now takes its place.
    if (st.selection != TagKeys.tagRien) {
      st.selection = simplifyOperand(st.currentValue, st.selection);
      st.selection = ConsList.cons(TagKeys.tagExpression, st.selection);
    }
    st.spanValue = TagKeys.tagRien;
  }

  // une lettre (ou un chiffre) seule dans son parent est remplacée par le chemin du parent
  public static MathElement simplifyOperand(final MathElement root, final MathElement rawNode) {
    // Example: a path to a lone digit inside its parent, where countChildren is 1, returns
    // parentPath, so the whole parent is selected. A digit with siblings keeps its own path.
    final MathElement type = CellLookup.nodeAt(rawNode, root).getType();
    if ((type == TagKeys.tagLettre || type == TagKeys.tagChiffre)
        && MathAtom.countChildren(CellLookup.parentNode(rawNode, root)) == 1) {
      return CellLookup.parentPath(rawNode);
    }
    return rawNode;
  }

  // recalcule chaque entrée (expression, opérateur, enveloppe) de la liste pour la cible donnée
  private static MathElement adjustChain(final EditorCell st, MathElement chainList,
      final MathElement target, final boolean force) {
    // A single entry, whose car is not a ConsList, is wrapped into a one-entry list. A null chain
    // skips the loop and comes back as null.
    if (chainList != null && !(ConsList.car(chainList) instanceof ConsList)) {
      chainList = new ConsList(chainList);
    }

    MathElement headChain = chainList;
    while (chainList != null) {
      final MathElement entry = ConsList.car(chainList);
      // Each entry is a triple (expression, operator type, wrapper flag); the loop rewrites all
      // three slots in place, so the returned head is the list it was given.
      final MathElement mathExpr = ConsList.car(entry);
      MathElement mathExprCopy = mathExpr;
      MathElement opType = ConsList.second(entry);
      MathElement sqrtFlag = ConsList.third(entry);

      MathElement dragged;
      // With an operator, the expression is rebuilt under it; without one, it is wrapped by the
      // flag at level 3. The matching unpack after resolve mirrors this choice.
      if (opType != TagKeys.tagRien) {
        dragged = ExprBuilder.applyOperator(opType, mathExpr);
      } else {
        dragged = ExprBuilder.wrap(sqrtFlag, mathExpr, 3);
      }

      // resolve against the target returns a pair: the adjusted expression and an operator that
      // may still need combining.
      MathElement dropExpr = ExprBuilder.resolve(dragged, target, 2);
      MathElement draggedAdjusted = ConsList.car(dropExpr);

      // The extra operator is combined only when not forced and the cell allows editing the result
      // at the target. computeDrop forces the last chain and forces the first chain only in
      // comment mode.
      if (!force && st.canEdit(draggedAdjusted, target)) {
        final MathElement dropOp = ConsList.second(dropExpr);
        if (dropOp != TagKeys.tagRien) {
          draggedAdjusted = ExprBuilder.combine(draggedAdjusted, dropOp, false);
        }
      }

      MathElement newMath;
      // The expression is taken apart again into operator and operand (or wrapper flag and base),
      // so the entry keeps its triple shape.
      if (opType != TagKeys.tagRien) {
        opType = ExprBuilder.extractOperator(draggedAdjusted, opType);
        newMath = ExprBuilder.rebuild(opType, draggedAdjusted);
      } else {
        final MathElement base = ExprBuilder.resolve(draggedAdjusted, sqrtFlag, 3);
        newMath = ConsList.car(base);
        sqrtFlag = ConsList.second(base);
      }

      // Attributes of the original expression are copied onto the rebuilt one before it replaces
      // slot 0.
      LayoutBox.copyAttributes(mathExprCopy, newMath);
      ConsList.setCar(entry, newMath);
      ConsList.setAt(entry, 1, opType);
      ConsList.setAt(entry, 2, sqrtFlag);

      chainList = ConsList.cdr(chainList);
    }

    return headChain;
  }

  /**
   * Handles the release that ends a press. Cases are tried in order: selection actions by mode,
   * button actions, a pending column resize, then a flagged tap that yields a drop list. Every
   * path first hides the bubble and clears the auto-commit, blinking and strict flags and the
   * cell's visibility.
   */
  public static MathElement dispatchClick(final CommandProcessor proc,
      final boolean keepCursorAfterDrop) {
    final EditorCell st = proc.document;

    st.container.hideBubble();

    st.autoCommit = false;
    st.blinking = false;
    st.strict = false;
    st.setVisible(false);

    MathElement locRace = st.currentValue;
    final MathElement selection = st.getSelectionAnchor();

    final MathElement rawRef = selection == TagKeys.tagRien ? null : CellLookup.nodeAt(selection, locRace);
    final boolean delimiterRef = MathAtom.isDelimiterOperator(rawRef);

    // flagged is set by handleHover when the press lands on the current selection; it is read once
    // here and cleared, together with the drop highlight in extraRef.
    final boolean flagTap = st.flagged;
    st.flagged = false;
    st.extraRef = TagKeys.tagRien;

    // A plain, non-button selection is consumed right away in comment mode (calculation steps) or
    // in answer mode (operator table).
    if (!delimiterRef && selection instanceof ConsList) {
      if (proc.commentMode) {
        proc.command = "calculer_selection";
        return StepGenerator.buildCalculationSteps(st, locRace, st.selection, 1);
      }
      if (proc.answerMode) {
        proc.command = "edite";
        return ActionHelper.applyOperatorTable(st, "changer_operateur", locRace, TagKeys.tagRien, selection);
      }
    }

    // For a button anchor, cellD holds the path plus the button type; dropping the last element
    // gives the button node, which locRace is moved to.
    if (selection != TagKeys.tagRien && delimiterRef) {
      final MathElement reinterpreted = rawRef.getType();
      final MathElement branch = ConsList.dropLast(st.cellD);
      locRace = CellLookup.nodeAt(branch, locRace);

      // A link button in a document or "meta-" cell creates a link only when keepCursorAfterDrop
      // is true and comment mode is off.
      if (reinterpreted == TagKeys.tagBoutonLien
          && !proc.commentMode
          && (st.kind.equals("document") || st.kind.startsWith("meta-"))
          && keepCursorAfterDrop) {
        return WorkspaceExplorer.createLink(st, locRace, branch);
      }

      // The action goes to the handler for the cell kind. A kind not listed runs nothing, yet the
      // selection is still cleared and null is returned.
      if (reinterpreted == TagKeys.tagBoutonLien || reinterpreted == TagKeys.tagBoutonUnaire) {
        if (st.kind.equals("explorateur")
            || (reinterpreted == TagKeys.tagBoutonLien
                && st.kind.equals("document"))) {
          WorkspaceExplorer.runActionOnItem(st, reinterpreted, locRace.getBody());
        } else if (st.kind.equals("choix")) {
          ContactChoice.onChoiceClicked(st, reinterpreted, locRace.getBody());
        } else if (st.kind.equals("zonedesaisie")) {
          InputZone.onButton(st, reinterpreted, locRace.getBody());
        } else if (st.kind.equals("accueil")) {
          HomeScreen.handleCommand(st, reinterpreted, locRace.getBody());
        }
        st.selection = TagKeys.tagRien;
        return null;
      }
    }

    // redimensionnement de colonne
    if (st.headValue != TagKeys.tagRien) {
      final MathElement whichIn = st.headValue;
      st.tailValue = TagKeys.tagRien;
      st.headValue = TagKeys.tagRien;
      st.container.removeRow(2);

      // The bar's operator index, read by IntTerm.getKind, minus one picks the column slot in
      // colW. handleMouseClick arms resizing only when that index is nonzero.
      final MathElement boutCol = ConsList.penultimateElement(whichIn);
      final int boutAbs = IntTerm.getKind(boutCol) - 1;
      final MathElement branch = ConsList.tailFromEnd(whichIn, 2);
      final MathElement target = CellLookup.nodeAt(branch, locRace);

      // rootRef holds the bar's box (left, right, top, bottom) from findHitTarget. The shift is
      // pointer x minus the box centre. Example: left 100, right 104, pointer at 150 gives 150 -
      // 102 = 48.
      final MathElement offset = st.rootRef;
      final int bouteOff = ConsList.carInt(offset);
      final int boutWidth = ConsList.secondInt(offset);
      final int bouteAvec = bouteOff + boutWidth;
      final int newBord = proc.indentLevel - (bouteAvec / 2);

      final int resize = newBord;
      // A zero shift or one over 400 pixels is ignored and null is returned.
      if (resize != 0 && Math.abs(resize) <= 400) {
        MathElement colW = LayoutBox.parseColWidth(target);
        final int currentW = ConsList.intAt(colW, boutAbs);
        // Widths at or above IntTerm.MAX_VAR are left alone. Otherwise the new width never goes
        // below maxCellWidth for that column. Example: 80 + (-48) = 32 against a minimum of 40
        // gives 40.
        if (currentW < IntTerm.MAX_VAR) {
          ConsList.setAt(colW, boutAbs,
              IntTerm.createFromCode(
                  Math.max(currentW + resize, LayoutBox.maxCellWidth(target, boutAbs, st.size))));
          final String sens = target.getLabel();
          final String stylePref = StyleUtil.baseStyle(sens);
          // The widths list is written as a col-width entry after the base style of the node's
          // label and appended to the node's style.
          final String newStyle = stylePref
              + "%col-width:"
              + MathElement.toText(colW, '0', false)
              + ";";
          MathElement newTarget = MathAtom.appendStyle(target, newStyle);
          // If a wrapper is found, the node is rebuilt inside it and the returned path is extended
          // by the wrapper. Otherwise the current caret is returned as the path.
          final MathElement newNoeudFlag = ExprBuilder.findWrapper(newTarget);
          final MathElement idSample;
          if (newNoeudFlag != TagKeys.tagRien) {
            newTarget = ExprBuilder.rebuild(newNoeudFlag, newTarget);
            final MathElement newBranch = ConsList.concatCopies(branch, newNoeudFlag);
            idSample = newBranch;
          } else {
            idSample = st.spanValue;
          }
          final MathElement expr = ExprBuilder.replaceAt(locRace, branch, newTarget);
          st.insertMode = false;
          proc.needsRedraw = true;
          // Same five-slot result shape as the tuple computeDrop appends: expression, path,
          // tagRien, null, then an IntTerm marker.
          return new ConsList(expr, idSample, TagKeys.tagRien, null, IntTerm.spare6);
        }
      }
      return null;
    }

    // With no flagged tap, that is a release without a drag of the selection, nothing more is
    // done.
    if (!flagTap) {
      return null;
    }

    // The three mode flags cleared at entry are restored from the processor, but only on the drop
    // path.
    st.autoCommit = proc.summaryMode;
    st.blinking = proc.commentMode;
    st.strict = proc.answerMode;

    // hitRef holds the drop list that showDropPopup prepared during the drag; it is consumed once.
    // If none is pending, a drop is computed at the caret under the pointer and that caret
    // replaces the selection.
    MathElement enAttente = st.hitRef;
    st.hitRef = null;
    if (enAttente == null) {
      final MathElement locCurseur = locateCaret(proc, st, locRace, -st.offsetX, -st.offsetY,
          proc.indentLevel, proc.optionIndex);
      enAttente = computeDrop(proc, locCurseur, false);
      st.spanValue = locCurseur;
      st.selection = TagKeys.tagRien;
    }

    st.selectionActive = false;
    st.container.removeRow(2);
    return enAttente;
  }

  // calcule les déposes possibles de la sélection courante à la position donnée
  private static MathElement computeDrop(final CommandProcessor proc,
      final MathElement locCurseur, final boolean onDropFlag) {
    final EditorCell st = proc.document;
    final MathElement locRace = st.currentValue;
    final MathElement selection = st.selection;
    // trailingOp records whether the caret path ends in a Symbol. Only then is the caret shifted
    // by trimFractionPart and the first chain included in the result.
    final boolean trailingOp = ConsList.lastElement(locCurseur) instanceof Symbol;

    MathElement exprSel;
    if (st.selection == TagKeys.tagRien) {
      exprSel = TagKeys.tagRien;
    } else {
      // An operator selection does not go through the paste logic; simplifierCas handles it, and a
      // non-null result in drill mode marks the step cancelled.
      if (ConsList.car(st.selection) == TagKeys.tagOperateur) {
        final MathElement target = ExpressionRules.simplifierCas(locRace, ConsList.cdr(st.selection),
            locCurseur, null);
        AppState.cancelled = (target != null && AppState.isDrill());
        return target;
      }
      exprSel = ConsList.cdr(st.selection);
    }

    if (trailingOp) {
      trimFractionPart(locRace, locCurseur);
    }

    // Drops onto the selection itself, inside it or overlapping it are refused, as is any position
    // the relation check reports as an error.
    final MathElement relation = CellLookup.relation(locCurseur, exprSel);

    if (!st.canEdit(locRace, locCurseur)) {
      return null;
    }

    if (!NumberFormats.isAllowed(locRace, locCurseur, TagKeys.tagRien)) {
      return null;
    }

    if (relation == TagKeys.tagErr || relation == TagKeys.tagEgal
        || relation == TagKeys.tagContenu
        || relation == TagKeys.tagChevauche) {
      return null;
    }

    // A matrix-row source sets commentMode on the processor. This also makes the first chain below
    // adjusted with force on, and the flag stays set after this call.
    if (CellLookup.nodeAt(exprSel, locRace).getType() == TagKeys.tagMatLi) {
      proc.commentMode = true;
    }

    // The copied source goes into the clipboard's lastResult before pasting; its label later sizes
    // the trailing tuple.
    final MathElement copied = CellLookup.copyAt(exprSel, locRace);
    EquationClipboard.lastResult = copied;
    final MathElement baseExpr = ExprBuilder.wrap(exprSel, locRace, 2);

    final MathElement popupExpr = EquationClipboard.pasteExpression(proc.document, baseExpr, locCurseur,
        TagKeys.tagRien, exprSel, true);
    MathElement firstPart;
    MathElement lastPart = null;
    // pasteExpression returns either a "couple" holding two chains (first and last) or a single
    // chain used as the first one.
    if (ConsList.car(popupExpr) == Symbol.of("couple")) {
      firstPart = ConsList.second(popupExpr);
      lastPart = ConsList.third(popupExpr);
    } else {
      firstPart = popupExpr;
    }

    // Both chains are adjusted for the source path, sorted when needed and reversed in place; the
    // last chain is always adjusted with force on.
    final MathElement adjustedLast = adjustChain(st, lastPart, exprSel, true);
    final MathElement sortedLast = ConsList.sortIfNeeded(TagKeys.tagInfEntierDansListe, IntTerm.spare5,
        adjustedLast);
    lastPart = ConsList.reverseInPlace(sortedLast);

    final MathElement adjustedFirst = adjustChain(st, firstPart, exprSel, proc.commentMode);
    final MathElement sortedFirst = ConsList.sortIfNeeded(TagKeys.tagInfEntierDansListe, IntTerm.spare5,
        adjustedFirst);
    firstPart = ConsList.reverseInPlace(sortedFirst);

    MathElement locOutil = null;

    AppState.cancelled = false;

    // Outside compact mode the last chain starts the result, and AppState.failed records that it
    // was non-empty. In drill mode a non-empty last chain is returned at once with cancelled set.
    if (!Settings.compactMode) {
      locOutil = lastPart;
      AppState.failed = (locOutil != null);
      if (locOutil != null && AppState.isDrill()) {
        AppState.cancelled = true;
        return locOutil;
      }
    }

    // The first chain is added only for a caret that ends in a Symbol; if neither chain
    // contributed, there is no drop.
    if (trailingOp) {
      locOutil = ConsList.concat(locOutil, firstPart);
    }

    if (locOutil == null) {
      return null;
    }

    return ConsList.appendNewItem(locOutil,
        new ConsList(locRace, TagKeys.tagRien,
            selection, Sizer.ofEmpty(copied.getLabel()),
            IntTerm.spare2));
  }

  /**
   * Stores the drop list in hitRef for dispatchClick and sets the waiting flags from whether one
   * exists. It always returns true.
   */
  private static boolean showDropPopup(final CommandProcessor proc, final MathElement locCursor) {
    final EditorCell st = proc.document;
    final MathElement locPopup = computeDrop(proc, locCursor, true);
    log("##afficherPopupDesDeposesPossibles : " + locPopup);
    st.hitRef = locPopup;
    AppState.waitingForAnswer = (locPopup != null);
    AppState.waitingForHint = (locPopup != null);
    AppState.readyToSend = false;
    st.container.clearSideEntries(st);
    return true;
  }

  /**
   * A press while tailValue is armed starts a column resize instead of moving the caret. Otherwise
   * the hover logic runs, and the caret is re-synced from its copy taken before.
   */
  public static MathElement handleMousePress(final CommandProcessor proc) {
    final EditorCell st = proc.document;
    st.resetEditableCache();
    st.flagged = false;
    st.extraRef = TagKeys.tagRien;

    if (st.tailValue != TagKeys.tagRien) {
      // début du redimensionnement de colonne
      st.headValue = st.tailValue;
      final MathElement branch = ConsList.tailFromEnd(st.headValue, 2);
      // If the caret lies inside the table being resized, the current value is passed through
      // applyOperator with that caret, and the caret is dropped.
      if (st.spanValue != TagKeys.tagRien
          && CellLookup.relation(branch, st.spanValue) == TagKeys.tagContient) {
        st.currentValue = ExprBuilder.applyOperator(st.spanValue, st.currentValue);
        st.spanValue = TagKeys.tagRien;
      }
      return null;
    }
    // The copy is needed because handleHover may replace spanValue; syncCursor receives the old
    // and the new caret.
    final MathElement swapped = ConsList.copy(st.spanValue);
    final MathElement rootId = handleHover(proc);
    CellLookup.syncCursor(st.currentValue, swapped, st.spanValue);
    return rootId;
  }

  /**
   * Decides what a press does from the current selection. A press on a button selects it; a press
   * on the selection starts a drag through flagged; other presses place a caret or extend the
   * selection. cellF is cleared first so that placeAt only sees a value set during this press.
   */
  public static MathElement handleHover(final CommandProcessor proc) {
    final EditorCell st = proc.document;
    st.cellF = TagKeys.tagRien;

    final MathElement selection = st.selection;
    final MathElement locRace = st.currentValue;
    final boolean selectionExpression = selection instanceof ConsList
        && ConsList.car(selection) == TagKeys.tagExpression;
    final boolean operateurSelectionne = selection instanceof ConsList
        && ConsList.car(selection) == TagKeys.tagOperateur;

    final MathElement locCurseur = locateCaret(proc, st, locRace, -st.offsetX, -st.offsetY,
        proc.indentLevel, proc.optionIndex);
    // locateCaret also refills cellA to cellE; cellG keeps this press caret.
    st.cellG = locCurseur;

    final boolean placementValide = st.canEdit(locRace, locCurseur);

    proc.redrawMode = 'C';

    // clic sur un bouton : il devient la sélection
    if (st.cellD instanceof ConsList) {
      final MathElement btnType = ConsList.lastElement(st.cellD);
      if (btnType == TagKeys.tagBoutonLien || btnType == TagKeys.tagBoutonUnaire) {
        final MathElement branch = ConsList.dropLast(st.cellD);
        st.selection = ConsList.cons(TagKeys.tagExpression, branch);
        return null;
      }
    }

    if (selectionExpression) {
      // In summary mode alone, the press extends the selection, anchored at its left boundary when
      // no anchor exists yet.
      if (proc.summaryMode && !proc.commentMode && !proc.answerMode) {
        if (st.prevCursor == TagKeys.tagRien) {
          st.prevCursor = CellLookup.boundary(st.currentValue, selection, "gauche");
        }
        placeAt(st, locCurseur);
      } else {
        // on ne déplace la sélection que si elle contient le curseur
        MathElement selDroite = ConsList.cdr(selection);
        final MathElement contient = CellLookup.relation(selDroite, st.cellA);
        boolean flGo = (contient == TagKeys.tagContient || contient == TagKeys.tagEgal);

        // At depth 5 the selection must also lie inside sourceValue before it can be dragged.
        if (st.depth == 5) {
          flGo = flGo && (CellLookup.relation(st.sourceValue, selDroite) == TagKeys.tagContient);
        }
        if (flGo) {
          final MathElement sel = CellLookup.nodeAt(selDroite, locRace);
          // Blanks and layout boxes are never dragged. A paragraph is dragged only when the press
          // is not exactly at its left or right edge, compared on normalized copies.
          if (sel.getType() == TagKeys.tagBlanc) {
            flGo = false;
          } else if (sel.getType() == TagKeys.tagParagraphe) {
            MathElement g1 = CellLookup.boundary(locRace, selDroite, "gauche");
            Binder.normalizeCursor(locRace, g1);
            MathElement g2 = CellLookup.boundary(locRace, selDroite, "droite");
            Binder.normalizeCursor(locRace, g2);
            MathElement g3 = ConsList.copy(st.cellA);
            Binder.normalizeCursor(locRace, g3);
            if (MathElement.areEqual(g3, g1) || MathElement.areEqual(g3, g2)) {
              flGo = false;
            }
          } else if (sel instanceof LayoutBox) {
            flGo = false;
          }
        }
        // flagged marks a drag for handleMouseRelease and dispatchClick; otherwise the press drops
        // the selection and leaves a caret.
        if (flGo) {
          st.container.removeRow(12);
          st.flagged = true;
        } else {
          st.spanValue = locCurseur;
          st.spanValue = trimFractionPart(st.currentValue, st.spanValue);
          st.selection = TagKeys.tagRien;
        }
      }
      st.selectionActive = false;
      return null;
    }

    // With an operator selected, comment mode yields calculation steps, and an active operator
    // selection starts a drag.
    if (operateurSelectionne) {
      if (proc.commentMode) {
        proc.command = "calculer_operateur";
        return StepGenerator.buildCalculationSteps(st, locRace, selection, 1);
      }
      if (st.selectionActive && !proc.commentMode && !proc.answerMode) {
        st.container.removeRow(12);
        st.flagged = true;
        return null;
      }
    }

    // clic dans le rectangle d'un opérateur ou d'un bouton
    if (operateurSelectionne) {
      // Each lastRef entry starts with x, y, width and height, and has its kind at index 6. The
      // pointer hits the entry when it lies inside that box, edges included.
      MathElement baseBout = st.lastRef;
      while (baseBout != null) {
        final MathElement baseBout0 = ConsList.car(baseBout);
        final MathElement baseBout1 = ConsList.nthElement(baseBout0, 6);
        if (baseBout1 == TagKeys.tagOperateur || baseBout1 == TagKeys.tagBouton) {
          final int hdebut1 = ConsList.carInt(baseBout0);
          final int vdebut1 = ConsList.secondInt(baseBout0);
          final MathElement rect1b = ConsList.skipTwo(baseBout0);
          final int hfin1 = hdebut1 + ConsList.carInt(rect1b);
          final int vfin1 = vdebut1 + ConsList.secondInt(rect1b);
          if (hdebut1 <= proc.indentLevel && proc.indentLevel <= hfin1
              && vdebut1 <= proc.optionIndex && proc.optionIndex <= vfin1) {
            if (proc.commentMode) {
              proc.command = "calculer_operateur";
              return StepGenerator.buildCalculationSteps(st, locRace, selection, 1);
            }
            if (st.selectionActive && !proc.commentMode && !proc.answerMode) {
              st.container.removeRow(12);
              st.flagged = true;
              return null;
            }
            // A hit on a button entry scores the question for the current selection; a hit on an
            // operator in answer mode, at an editable caret, distributes the selection.
            if (baseBout1 != TagKeys.tagOperateur) {
              final MathElement tryQuestion = QuizScoreBuilder.scoreQuestion(st, st.currentValue,
                  st.selection);
              st.selection = TagKeys.tagRien;
              return tryQuestion;
            } else if (proc.answerMode && placementValide) {
              st.selectionActive = true;
              st.spanValue = locCurseur;
              st.computeCursor(true, st.currentValue, st.spanValue, -st.offsetX, -st.offsetY);
              st.spanValue = TagKeys.tagRien;
              st.prevCursor = TagKeys.tagRien;
              return ActionHelper.distribute(st, st.currentValue, st.selection);
            }
          }
        }
        baseBout = ConsList.cdr(baseBout);
      }
    }
    // In summary mode an existing caret becomes the anchor. Otherwise the press sets a new caret
    // and stores its normalized copy in cellF for placeAt.
    if (proc.summaryMode && st.spanValue != TagKeys.tagRien) {
      Binder.normalizeCursor(st.currentValue, st.spanValue);
      st.prevCursor = st.spanValue;
      st.selectionActive = false;
      placeAt(st, locCurseur);
    } else {
      st.cellF = ConsList.copy(locCurseur);
      Binder.normalizeCursor(st.currentValue, st.cellF);
      st.spanValue = locCurseur;
      st.spanValue = trimFractionPart(st.currentValue, st.spanValue);
      st.selection = TagKeys.tagRien;
      st.selectionActive = false;
    }
    return null;
  }

  // un curseur derrière un blanc de largeur nulle est reporté devant l'élément suivant
  private static MathElement trimFractionPart(final MathElement locRace,
      MathElement locCurseur) {
    // Example: caret path (2, 1, tagDerriere) gives parent path (2) and child index 1. The caret
    // moves only if that child is a blank, its offset is 0 and the next child, if any, also has
    // offset 0.
    Binder.normalizeCursor(locRace, locCurseur);
    if (locCurseur instanceof ConsList && ConsList.lastElement(locCurseur) == TagKeys.tagDerriere) {
      final int posParent1 = ConsList.length(locCurseur);
      final int posEnfant1 = ConsList.intAt(locCurseur, posParent1 - 2);
      final MathElement posParent0 = ConsList.takeFirst(locCurseur, posParent1 - 2);
      final MathElement parent0 = CellLookup.nodeAt(posParent0, locRace);
      if (MathAtom.childAt(parent0, posEnfant1).getType() != TagKeys.tagBlanc) {
        return locCurseur;
      }
      final MathElement rangX1b = parent0.getRight();
      if (ConsList.carInt(ConsList.nthElement(rangX1b, posEnfant1)) != 0) {
        return locCurseur;
      }
      final MathElement rangY1b = ConsList.nthElement(rangX1b, posEnfant1 + 1);
      if (rangY1b != null && ConsList.carInt(rangY1b) != 0) {
        return locCurseur;
      }
      // The side tag is replaced in the given path itself; computeDrop relies on this, as it
      // ignores the return value.
      ConsList.terminateWith(ConsList.tailAt(locCurseur, posParent1 - 1), TagKeys.tagDevant);
    }
    return locCurseur;
  }

  // transforme le curseur en sélection de l'élément pointé; dans un mot,
  // la ponctuation au début et à la fin est exclue
  public static boolean commitPendingSelection(final CommandProcessor proc) {
    final EditorCell st = proc.document;
    if (st.spanValue == TagKeys.tagRien) {
      return false;
    }
    final MathElement locRace = st.currentValue;
    final MathElement enfant = CellLookup.containerPath(locRace, st.spanValue);
    MathElement selection = ConsList.appendNewItem(enfant,
        ConsList.nthElement(st.spanValue, ConsList.length(enfant)));
    final MathElement expression = CellLookup.nodeAt(selection, locRace);

    // Leading and trailing letters found in prohibitedLetters are skipped. Example: a word of five
    // letters with the first and the last two prohibited gives range 1..2, appended as (tagM 1 2);
    // a range of a single letter appends just its index.
    if (expression.getType() == TagKeys.tagMot) {
      final String prohibitedLetters = "\"'{([|\\)]}/.?,;:!><";
      final MathElement letterList = expression.getFirst();
      final int plIntacte = 0;
      final int drIntacte = ConsList.length(letterList) - 1;
      int plIntacte0 = plIntacte;
      int drIntacte1 = drIntacte;
      boolean plSet = false;
      while (plIntacte0 <= drIntacte1 && !plSet) {
        MathElement letterC = ConsList.nthElement(letterList, plIntacte0);
        final String intTxt = MathElement.toText(letterC, '0', false);
        if (prohibitedLetters.indexOf(intTxt) >= 0) {
          plIntacte0 = plIntacte0 + 1;
        } else {
          plSet = true;
        }
      }
      boolean drSet = false;
      while (drIntacte1 >= 0 && !drSet) {
        MathElement letterC = ConsList.nthElement(letterList, drIntacte1);
        final String intTxt = MathElement.toText(letterC, '0', false);
        if (prohibitedLetters.indexOf(intTxt) >= 0) {
          drIntacte1 = drIntacte1 - 1;
        } else {
          drSet = true;
        }
      }
      // Nothing is appended when no punctuation was trimmed, so the whole word stays selected.
      if (plIntacte0 != plIntacte || drIntacte1 != drIntacte) {
        if (plIntacte0 != drIntacte1) {
          MathElement nL = new ConsList(TagKeys.tagM);
          for (int i2 = plIntacte0; i2 <= drIntacte1; i2++) {
            nL = ConsList.appendNewItem(nL, IntTerm.createFromCode(i2));
          }
          selection = ConsList.appendNewItem(selection, nL);
        } else {
          selection = ConsList.appendNewItem(selection, IntTerm.createFromCode(plIntacte0));
        }
      }
    }
    st.selection = ConsList.cons(TagKeys.tagExpression, selection);
    proc.redrawMode = 'C';
    st.spanValue = TagKeys.tagRien;
    return true;
  }

  // déplace le repère de colonne pendant le redimensionnement
  private static void updateColumnMarker(final CommandProcessor proc) {
    final EditorCell st = proc.document;
    final MathElement locOffset = st.rootRef;
    final int locX1 = ConsList.carInt(locOffset);
    final int locX2 = ConsList.secondInt(locOffset);
    final MathElement boutEQ = ConsList.skipTwo(locOffset);

    final int resize = proc.indentLevel - ((locX1 + locX2) / 2);
    st.anchor = ConsList.list3(IntTerm.createFromCode(locX1 + resize), IntTerm.createFromCode(locX2 + resize), boutEQ);
  }

  /**
   * Handles pointer motion with the button held. The order is a column-resize marker, then a
   * button release check, then drop targeting for a flagged drag, and otherwise selection
   * extension through placeAt. Comment mode only resets the redraw mode.
   */
  public static void handleMouseRelease(final CommandProcessor proc) {
    if (proc.commentMode) {
      proc.redrawMode = ' ';
      return;
    }

    final EditorCell st = proc.document;

    boolean expressionSelected = false;
    boolean operatorSelected = false;
    final boolean hasCursor = st.spanValue != TagKeys.tagRien;

    MathElement selectedPath = st.selection;
    if (selectedPath != TagKeys.tagRien) {
      if (ConsList.car(selectedPath) == TagKeys.tagOperateur) {
        operatorSelected = true;
      } else {
        expressionSelected = true;
      }
      selectedPath = ConsList.cdr(selectedPath);
    }

    if (st.headValue != TagKeys.tagRien) {
      updateColumnMarker(proc);
      proc.redrawMode = 'C';
      return;
    }

    // relâché sur un bouton : la sélection tombe si le pointeur en est sorti
    if (expressionSelected
        && MathAtom.isDelimiterOperator(CellLookup.nodeAt(selectedPath, st.currentValue))) {
      final MathElement releasePath = locateCaret(proc, st, st.currentValue, -st.offsetX, -st.offsetY,
          proc.indentLevel, proc.optionIndex);
      if (!CellLookup.containsPath(selectedPath, releasePath)) {
        st.selection = TagKeys.tagRien;
        st.cellD = TagKeys.tagRien;
      }
      proc.redrawMode = 'C';
      return;
    }

    if (!hasCursor && !expressionSelected && !operatorSelected) {
      return;
    }

    // The anchor for extending is the left edge of an undragged expression selection, or else the
    // caret anchored at tagBas.
    if (expressionSelected && !st.flagged) {
      if (st.prevCursor == TagKeys.tagRien) {
        st.prevCursor = CellLookup.boundary(st.currentValue, selectedPath, "gauche");
      }
    } else if (hasCursor) {
      Binder.anchorCursor(st.currentValue, st.spanValue, TagKeys.tagBas);
      st.prevCursor = st.spanValue;
    }

    proc.redrawMode = '2';

    final MathElement cursorPath = locateCaret(proc, st, st.currentValue, -st.offsetX, -st.offsetY,
        proc.indentLevel, proc.optionIndex);

    // During a drag the caret follows the pointer, and any earlier drop highlight and hint flag
    // are cleared.
    if (st.flagged) {
      st.spanValue = trimFractionPart(st.currentValue, cursorPath);
      st.extraRef = TagKeys.tagRien;
      AppState.waitingForHint = false;

      // At depth 5, leaving sourceValue ends the drag and drops the selection.
      if (st.depth == 5 && CellLookup.relation(st.sourceValue, cursorPath) != TagKeys.tagContient) {
        st.selection = TagKeys.tagRien;
        st.flagged = false;
        return;
      }

      // The drag continues only if the expanded selection belongs to a relation; rackDroite is
      // that relation's root.
      final MathElement rackEgalEtGauche = CellLookup.expandSelection(st.currentValue, st.selection);
      final MathElement rackDroite = CellLookup.relationRoot(st.currentValue, ConsList.cdr(rackEgalEtGauche));

      if (rackDroite != TagKeys.tagRien) {
        st.selection = rackEgalEtGauche;

        // The drop target is the caret in compact mode, else the leaf (cellB), else the operator's
        // owner node, else the caret. forceFrac marks the caret-based choices.
        MathElement iden;
        boolean forceFrac = false;
        if (Settings.compactMode) {
          iden = cursorPath;
          forceFrac = true;
        } else if (st.cellB != TagKeys.tagRien) {
          iden = st.cellB;
          log("MouseDrag, 0aire pointée : " + st.cellB);
        } else if (st.cellC != TagKeys.tagRien) {
          iden = ConsList.tailFromEnd(st.cellC, 2);
          log("MouseDrag, opérateur pointé : " + st.cellC);
        } else {
          iden = cursorPath;
          forceFrac = true;
          log("MouseDrag, position curseur : " + cursorPath);
        }

        if (iden != null) {
          final MathElement identRoot = CellLookup.relationRoot(st.currentValue, iden);
          if (identRoot != TagKeys.tagRien) {
            // A minus node directly under a plus is lifted to its parent path, so the signed term
            // is targeted as a whole.
            if (CellLookup.nodeAt(iden, st.currentValue).getType() == TagKeys.tagMoins) {
              final MathElement pNidEn = CellLookup.parentNode(iden, st.currentValue);
              if (pNidEn != TagKeys.tagErr && pNidEn.getType() == TagKeys.tagPlus) {
                iden = CellLookup.liftPath(iden);
              }
            }
            // A drop onto an expression is offered only in a different relation from the source.
            // The target is highlighted only for a non-caret target that produced a popup, or when
            // showDebug is set.
            if (CellLookup.relation(rackDroite, identRoot) == TagKeys.tagDisjoint) {
              log("MouseDrag, dépose sur expression : " + iden);
              st.selectable = true;
              showDropPopup(proc, iden);
              if (forceFrac && AppState.waitingForHint) {
                log("MouseDrag, il y a curseur et popup ");
              }
              if (!forceFrac && (Settings.showDebug || AppState.waitingForHint)) {
                st.extraRef = ConsList.cons(TagKeys.tagExpression, iden);
              } else {
                iden = null;
                log("MouseDrag, dépose sur expression non productive, on passe sur curseur ##");
              }
            } else {
              iden = null;
              log("MouseDrag, dépose sur expression non exploitée, on passe sur curseur");
            }
          } else {
            log("MouseDrag, dépose sur expression hors math, on ne fait rien");
          }
        }

        // Caret fallback: it is skipped only when the target relation differs and the selection
        // does not end in a minus. Otherwise the popup is computed at cellA, and its first
        // candidate, combined with the drop tag, is highlighted.
        if (iden == null) {
          final MathElement identCur = ConsList.dropLast(cursorPath);
          final MathElement identRoot = CellLookup.relationRoot(st.currentValue, identCur);
          final MathElement identAppRack = CellLookup.relation(rackDroite, identRoot);
          if (identRoot != TagKeys.tagRien) {
            if (ConsList.lastElement(st.selection) != TagKeys.tagMoins
                && identAppRack == TagKeys.tagDisjoint) {
              log("MouseDrag, dépose sur curseur dans autre relation, on ne fait rien");
            } else {
              log("MouseDrag, dépose sur curseur : " + cursorPath);
              st.selectable = false;
              showDropPopup(proc, st.cellA);
              if (!AppState.waitingForHint) {
                log("MouseDrag, dépose sur curseur non productive ##");
              } else {
                final MathElement posPopup = ConsList.firstOfFirst(st.hitRef);
                if (posPopup != null) {
                  final MathElement drivActuelle = MathElement.combineNodes(posPopup, TagKeys.tagSelectionDrop);
                  if (drivActuelle != null) {
                    st.extraRef = ConsList.cons(TagKeys.tagExpression, drivActuelle);
                  }
                }
              }
            }
          } else {
            log("MouseDrag, dépose sur curseur hors math, on ne fait rien");
          }
        }
      } else {
        log("MouseDrag, la sélection n'est pas des maths, on ne fait rien");
      }

      st.container.clearSideEntries(st);
    } else if (!AppState.waitingForHint) {
      proc.redrawMode = 'C';
      placeAt(st, cursorPath);
    }
  }

  /**
   * Runs the hit test for the pointer and chooses the row code passed to resetSelection. On home
   * and explorer cells a plain press is enough, so the codes there differ. It returns true when
   * the event was used.
   */
  public static boolean handleMouseClick(final CommandProcessor proc) {
    if (!MouseEditor.active) {
      return false;
    }

    final EditorCell st = proc.document;
    final MathElement locRace = st.currentValue;
    // accept is the row number handed to container.removeRow; the value 11 also keeps headValue
    // and tailValue.
    int accept = 2;
    int pressAccept = 0;
    final MathElement selection = st.selection;

    // sur l'accueil et l'explorateur, appuyer suffit
    final boolean enProp = st.kind.equals("accueil") || st.kind.equals("explorateur");
    if (enProp) {
      accept = 0;
      pressAccept = 12;
    }

    st.container.hideBubble();

    locateHit(proc, st, locRace, -st.offsetX, -st.offsetY,
        proc.indentLevel, proc.optionIndex);

    // A non-button widget becomes an operator selection, except on home and explorer cells. A
    // button instead shows its text inside the box stored in cellE.
    if (st.cellD != TagKeys.tagRien) {
      final MathElement btnTyp = ConsList.lastElement(st.cellD);
      if (btnTyp != TagKeys.tagBoutonLien && btnTyp != TagKeys.tagBoutonUnaire) {
        if (!enProp) {
          st.selection = ConsList.cons(TagKeys.tagOperateur, st.cellD);
          accept = pressAccept;
        }
      } else {
        final MathElement bouton = CellLookup.parentNode(st.cellD, locRace).getBody();
        if (bouton instanceof ConsList) {
          // The text is slot 4 of the button's body, or slot 1 for a link with an empty slot 4.
          String u1 = MathElement.toVerbatimString(ConsList.nthElement(bouton, 4)).trim();
          if (u1.equals("") && btnTyp == TagKeys.tagBoutonLien) {
            u1 = MathElement.toVerbatimString(ConsList.nthElement(bouton, 1)).trim();
          }
          if (!u1.equals("")) {
            // cellE is (top, left, bottom, right) from findHitTarget; widths and heights are
            // derived by subtracting start from end.
            final int hdebut1 = ConsList.intAt(st.cellE, 1);
            final int hfin1 = ConsList.intAt(st.cellE, 3) - hdebut1;
            final int vdebut1 = ConsList.intAt(st.cellE, 0);
            final int vfin1 = ConsList.intAt(st.cellE, 2) - vdebut1;
            st.container.setBorders(proc.indentLevel, hdebut1, hfin1, proc.optionIndex, vdebut1, vfin1, u1);
          }
          if (ConsList.car(bouton) != null) {
            accept = pressAccept;
          }
        }
      }
      resetSelection(st, accept);
      proc.redrawMode = 'P';
      return true;
    }

    if (enProp) {
      resetSelection(st, accept);
      return false;
    }

    // With a selection in place, a press inside it (expression) or on the same operator (active
    // operator) uses row code 0.
    if (selection != TagKeys.tagRien
        && (ConsList.car(selection) != TagKeys.tagOperateur || st.selectionActive)) {
      if (ConsList.car(selection) == TagKeys.tagExpression) {
        if (CellLookup.relation(ConsList.cdr(selection), st.cellA) == TagKeys.tagContient) {
          accept = 0;
        }
      } else if (ConsList.car(selection) == TagKeys.tagOperateur && st.selectionActive) {
        final MathElement crochet = ConsList.cdr(selection);
        if (MathElement.areEqual(st.cellC, crochet)) {
          accept = 0;
        }
      }
      resetSelection(st, accept);
      proc.redrawMode = 'C';
      return true;
    }

    // Non-bar operators are always selectable. Bars are selectable only in a document cell, except
    // a vertical bar with a nonzero index inside an under-operator node: that arms resizing
    // through tailValue and code 11, as long as no resize is running.
    boolean hit = false;
    if (st.cellC != TagKeys.tagRien) {
      final MathElement argb0 = ConsList.lastElement(st.cellC);
      final int typNomb = IntTerm.getKind(ConsList.penultimateElement(st.cellC));
      if (argb0 != TagKeys.tagBarreHz && argb0 != TagKeys.tagBarreHzInvisible) {
        if (argb0 != TagKeys.tagBarreVert && argb0 != TagKeys.tagBarreVertInvisible) {
          accept = 0;
          hit = true;
        } else {
          // barre verticale : redimensionnement de colonne si possible
          final MathElement pb1 = ConsList.tailFromEnd(st.cellC, 2);
          final boolean pPeut = MathAtom.isUnderOperator(CellLookup.nodeAt(pb1, locRace));
          if (typNomb != 0 && pPeut) {
            if (pPeut && st.headValue == TagKeys.tagRien) {
              st.tailValue = st.cellC;
              accept = 11;
            }
          } else if (st.kind.equals("document")) {
            accept = 0;
            hit = true;
          }
        }
      } else if (st.kind.equals("document")) {
        accept = 0;
        hit = true;
      }
      if (hit) {
        st.selection = ConsList.cons(TagKeys.tagOperateur, st.cellC);
      }
    } else {
      st.selection = TagKeys.tagRien;
    }

    // Redraw mode is ' ' when no summary, comment or answer mode is on, and 'P' otherwise.
    if (!proc.summaryMode && !proc.commentMode && !proc.answerMode) {
      proc.redrawMode = ' ';
    } else {
      proc.redrawMode = 'P';
    }
    resetSelection(st, accept);
    return true;
  }

  public static void resetSelection(final EditorCell st, final int accept) {
    // Any code other than 11 cancels a pending or armed column resize.
    if (accept != 11) {
      st.headValue = TagKeys.tagRien;
      st.tailValue = TagKeys.tagRien;
    }
    st.container.removeRow(accept);
  }

  // recherche le bouton, l'opérateur ou la feuille sous le point (x1, y1)
  private static void findHitTarget(final CommandProcessor proc, final EditorCell st,
      final MathElement locRace, final int x, final int y0, final int x1, final int y1
  ) {
    final int b = st.size;
    int ye = 0;
    int hh = 0;
    int wh = 0;

    // Matrix rows skip the box test. Otherwise the box spans x to x+getWidthAt(b) and y0-getAscentAt(b)
    // to y0+getDescentAt(b). A point outside it, or an empty node with parts, leaves every cell
    // untouched; an empty leaf (a blank cell) takes the caret inside it below.
    if (locRace.getType() != TagKeys.tagMatLi) {
      wh = x + locRace.getWidthAt(b);
      if (x1 > wh) {
        return;
      }
      if (x1 < x) {
        return;
      }
      hh = y0 + locRace.getDescentAt(b);
      if (y1 > hh) {
        return;
      }
      ye = y0 - locRace.getAscentAt(b);
      if (y1 < ye) {
        return;
      }
      if (locRace.getRight() != null && MathAtom.isEmptyOrMissing(locRace)) {
        return;
      }
    }
    // For a leaf, cellB is set to null rather than tagRien, so each enclosing level prepends its
    // index and cellB ends up as the leaf's path. The caret side depends on which half of the leaf
    // is hit.
    if (locRace.getRight() == null) {
      st.cellB = null;
      if (MathAtom.isEmptyNode(locRace)) {
        st.cellA = new ConsList(TagKeys.tagDedans);
      } else if (x1 < x + locRace.getWidthAt(b) / 2) {
        st.cellA = new ConsList(TagKeys.tagDevant);
      } else {
        st.cellA = new ConsList(TagKeys.tagDerriere);
      }
    }

    // A button node records its type in cellD and its box in cellE (top, left, bottom, right); for
    // matrix rows these coordinates stay 0.
    if (locRace.getType() == TagKeys.tagBoutonLien || locRace.getType() == TagKeys.tagBoutonUnaire) {
      st.cellD = new ConsList(locRace.getType());
      st.cellE = new ConsList(ye, x, hh, wh);
      st.cellA = TagKeys.tagBouton;
      return;
    }

    // Widgets are (left, baseline, kind, (width, ascent, descent)) with positions scaled by the
    // cell. Buttons are skipped here because they are matched as nodes. The widget's index is
    // stored in cellD.
    MathElement widgets = locRace.getLower();
    int i = 0;
    while (widgets != null) {
      final MathElement widget = ConsList.car(widgets);
      final MathElement property = ConsList.third(widget);
      if (property != TagKeys.tagBoutonLien && property != TagKeys.tagBoutonUnaire) {
        final int left = ConsList.carInt(widget);
        final int baseline = ConsList.secondInt(widget);
        final MathElement box = ConsList.nthElement(widget, 3);
        final int width = ConsList.carInt(box);
        final int ascent = ConsList.secondInt(box);
        final int descent = ConsList.thirdInt(box);
        if (x1 >= x + st.scale(left) && x1 <= x + st.scale(left + width)
            && y1 >= y0 + st.scale(baseline - ascent) && y1 <= y0 + st.scale(baseline + descent)) {
          st.cellD = new ConsList(MathElement.createFromCode(i), ConsList.third(widget));
          st.cellA = TagKeys.tagBouton;
          return;
        }
      }
      widgets = ConsList.cdr(widgets);
      i = i + 1;
    }

    // descente dans les fils; les positions ne sont pas mises à l'échelle dans un LayoutBox
    final boolean scaled = !(locRace instanceof LayoutBox);
    MathElement children = locRace.getRight();
    int i1 = 0;
    while (children != null) {
      final MathElement vett = ConsList.car(children);
      if (vett != null) {
        int xe1 = ConsList.carInt(vett);
        int ye1 = ConsList.secondInt(vett);
        if (scaled) {
          xe1 = st.scale(xe1);
          ye1 = st.scale(ye1);
        }
        findHitTarget(proc, st, ConsList.third(vett), x + xe1, y0 + ye1, x1, y1);
        // The first child whose subtree sets cellA ends the scan. Operator and button markers in
        // cellA get no prefix, because locateHit discards them.
        if (st.cellA != TagKeys.tagRien) {
          final MathElement opv = MathElement.createFromCode(i1);
          if (st.cellA != TagKeys.tagOperateur && st.cellA != TagKeys.tagBouton) {
            st.cellA = ConsList.cons(opv, st.cellA);
          }
          if (st.cellB != TagKeys.tagRien) {
            st.cellB = ConsList.cons(opv, st.cellB);
          }
          if (st.cellC != TagKeys.tagRien) {
            st.cellC = ConsList.cons(opv, st.cellC);
          }
          if (st.cellD != TagKeys.tagRien) {
            st.cellD = ConsList.cons(opv, st.cellD);
          }
          return;
        }
      }
      children = ConsList.cdr(children);
      i1 = i1 + 1;
    }

    // opérateurs dessinés (barres et opérateurs à arguments)
    MathElement operators = null;
    // Drawn operators come from getUpper, and only for a NumberFormula whose type does not combine
    // with tagLeft.
    if (locRace instanceof NumberFormula && MathElement.combineNodes(locRace.getType(), TagKeys.tagLeft) == null) {
      operators = locRace.getUpper();
    }
    int opIndex = 0;
    while (operators != null) {
      final MathElement entry = ConsList.car(operators);
      final int opX = ConsList.carInt(entry);
      final int opY = ConsList.secondInt(entry);
      final MathElement operateur = ConsList.third(entry);
      final MathElement box = ConsList.nthElement(entry, 3);
      final int opWidth = ConsList.carInt(box);
      final int opAscent = ConsList.secondInt(box);
      final int opDescent = ConsList.thirdInt(box);
      if ((operateur == TagKeys.tagBarreHz || operateur == TagKeys.tagBarreHzInvisible
          || operateur == TagKeys.tagBarreVert || operateur == TagKeys.tagBarreVertInvisible
          || MathAtom.getOperatorArity(operateur) > 0)
          && x1 >= x + st.scale(opX) && x1 <= x + st.scale(opX + opWidth)
          && y1 >= y0 + st.scale(opY - opAscent) && y1 <= y0 + st.scale(opY + opDescent)) {
        // cellC gets the operator's index and tag. rootRef and its copy anchor get its scaled box
        // as (left, right, top, bottom), which the column resize code reads.
        st.cellC = new ConsList(MathElement.createFromCode(opIndex), operateur);
        st.rootRef = new ConsList(x + st.scale(opX), x + st.scale(opX + opWidth),
            y0 + st.scale(opY - opAscent), y0 + st.scale(opY + opDescent));
        st.anchor = ConsList.copy(st.rootRef);
        st.cellA = TagKeys.tagOperateur;
        return;
      }
      opIndex = opIndex + 1;
      operators = ConsList.cdr(operators);
    }
  }

  // place le curseur dans le fils le plus proche du point (x1, y1)
  private static void findNearestChild(final EditorCell st,
      final MathElement e, final int x, final int y, final int x1, final int y1
  ) {
    if (e == null) {
      return;
    }

    final int b = st.size;
    final boolean scaled = !(e instanceof LayoutBox);
    final boolean matr = e.getType() == TagKeys.tagMatLi;

    if (e.getRight() == null || MathAtom.isEmptyNode(e)) {
      if (MathAtom.isEmptyNode(e)) {
        st.cellA = new ConsList(TagKeys.tagDedans);
      } else if (x1 < x + e.getWidthAt(b) / 2) {
        st.cellA = new ConsList(TagKeys.tagDevant);
      } else {
        st.cellA = new ConsList(TagKeys.tagDerriere);
      }
      return;
    }

    // For block nodes other than matrix rows, a point left or right of the node puts the caret
    // before or after it.
    if (MathElement.combineNodes(e.getType(), TagKeys.tagBloc) != null) {
      if (!matr && x1 > x + e.getWidthAt(b)) {
        st.cellA = new ConsList(TagKeys.tagDerriere);
        return;
      }
      if (!matr && x1 < x) {
        st.cellA = new ConsList(TagKeys.tagDevant);
        return;
      }
    }

    MathElement side = null;
    int iMi1 = Integer.MAX_VALUE;
    final int nxr = MathAtom.countOperands(e);
    int indObjUnaire;

    if (e.getType() != TagKeys.tagParagraphe) {
      indObjUnaire = -1;
      final boolean orientVerticale = MathElement.combineNodes(e.getType(), TagKeys.tagOrientation) == TagKeys.tagVertical;
      MathElement rest1 = e.getRight();
      int index = 0;
      int first = -1;
      while (rest1 != null) {
        final MathElement ele1 = ConsList.car(rest1);
        if (ele1 != null) {
          if (first == -1) {
            first = index;
          }
          int xe1 = ConsList.carInt(ele1);
          int ye1 = ConsList.secondInt(ele1);
          if (scaled) {
            xe1 = st.scale(xe1);
            ye1 = st.scale(ye1);
          }
          final MathElement f1 = ConsList.third(ele1);
          if (!MathAtom.isEmptyOrMissing(f1)) {
            // rectangle englobant du fils
            final int vd = x + xe1;
            final int vf = vd + f1.getWidthAt(b);
            final int heVrt = y + ye1 - f1.getAscentAt(b);
            final int hbVrt = heVrt + f1.getAscentAt(b) + f1.getDescentAt(b);
            int deH;
            // Example: a child spanning x 10 to 30, with the pointer at x 40 inside its height,
            // gives deH 10, deV 0 and side tagDerriere, since 40 is not below the midpoint 20.
            if (x1 < vd) {
              deH = vd - x1;
            } else if (x1 > vf) {
              deH = x1 - vf;
            } else {
              deH = 0;
            }
            MathElement posC;
            if (x1 < (vd + vf) / 2) {
              posC = TagKeys.tagDevant;
            } else {
              posC = TagKeys.tagDerriere;
            }
            int deV;
            if (y1 < heVrt) {
              deV = heVrt - y1;
            } else if (y1 > hbVrt) {
              deV = y1 - hbVrt;
            } else {
              deV = 0;
            }
            int imP;
            // In vertically oriented nodes the vertical distance is weighted 10000 times, so the
            // row under the pointer wins over the horizontal distance.
            if (orientVerticale) {
              imP = deH + 10000 * deV;
            } else {
              imP = deH + deV;
            }
            // au-delà des opérandes, seul un clic quasiment dessus compte
            if (imP < iMi1 && (index < nxr || imP <= 2)) {
              iMi1 = imP;
              indObjUnaire = index;
              if (MathAtom.isEmptyNode(f1)) {
                side = TagKeys.tagDedans;
              } else {
                side = posC;
              }
            }
          }
        }
        rest1 = ConsList.cdr(rest1);
        index = index + 1;
      }
      // When no child qualified, the index falls back to the first non-null entry.
      if (indObjUnaire < first) {
        indObjUnaire = first;
      }
    } else {
      indObjUnaire = findNearestIndex(st, e, x, y, x1, y1);
    }

    if (e instanceof NumberFormula) {
      // For a NumberFormula with text before its first operand or after its last, the caret goes
      // to that edge when the pointer is closer to it than to the best child. Brace groups apply
      // the same rule on the left.
      if (indObjUnaire == 0 && side != TagKeys.tagDerriere && MathAtom.getFontNodeOver(e).length() > 0) {
        if (x1 - x < iMi1) {
          st.cellA = new ConsList(TagKeys.tagDevant);
          return;
        }
      } else if (indObjUnaire == nxr - 1 && side != TagKeys.tagDevant && MathAtom.getDoubleText(e).length() > 0
          && x + st.scale(e.getWidth()) - x1 < iMi1) {
        st.cellA = new ConsList(TagKeys.tagDerriere);
        return;
      }
      if (e.getType() == TagKeys.tagEtAccolade && side != TagKeys.tagDerriere && x1 - x < iMi1) {
        st.cellA = new ConsList(TagKeys.tagDevant);
        return;
      }
    }

    final MathElement f1 = ConsList.nthElement(e.getRight(), indObjUnaire);
    if (f1 != null) {
      int xe1 = ConsList.carInt(f1);
      int ye1 = ConsList.secondInt(f1);
      if (scaled) {
        xe1 = st.scale(xe1);
        ye1 = st.scale(ye1);
      }
      // The search goes down into the chosen child at its offset, and the child index is prefixed
      // on the way back.
      findNearestChild(st, MathAtom.childAt(e, indObjUnaire), x + xe1, y + ye1, x1, y1);
      if (st.cellA != TagKeys.tagRien) {
        st.cellA = ConsList.cons(MathElement.createFromCode(indObjUnaire), st.cellA);
      }
    }
  }

  // dans un paragraphe : index du terme le plus proche, ligne par ligne
  private static int findNearestIndex(final EditorCell st, final MathElement e, final int x, final int y, final int x1, final int y1
  ) {
    MathElement rest1 = e.getRight();
    int index = 0;
    boolean found = false;
    int lineStart = -1;
    int lineY = -1000;
    // lineGap is the body height scaled by 6. NumberFormula terms are moved down by it before
    // comparison.
    final int lineGap = StyleUtil.scaleBy(ConsList.heightOf(e.getBody()), 6);
    while (rest1 != null && !found) {
      final MathElement entry = ConsList.car(rest1);
      int yc = y + ConsList.secondInt(entry);
      final MathElement term = ConsList.third(entry);
      if (term instanceof NumberFormula) {
        yc = yc + lineGap;
      }
      // un écart vertical de plus de deux interlignes commence une nouvelle ligne
      if (lineStart == -1 || yc - lineY > 2 * lineGap) {
        lineStart = index;
        lineY = yc;
      }
      if (y1 <= yc + term.getDescentAt(st.size)) {
        found = true;
      } else {
        index = index + 1;
      }
      rest1 = ConsList.cdr(rest1);
    }

    int i3 = lineStart;
    final MathElement children = e.getRight();
    final int count = ConsList.length(children);
    while (i3 != count - 1) {
      if (!Binder.sameLine(e, i3, i3 + 1)) {
        return i3;
      }
      final MathElement entry = ConsList.nthElement(children, i3);
      if (x1 < x + ConsList.carInt(entry) + ConsList.third(entry).getWidthAt(st.size)) {
        return i3;
      }
      i3 = i3 + 1;
    }
    return i3;
  }

  /**
   * All four hit cells are reset before the test. Operator and button markers are then cleared
   * from cellA, so cellC or cellD keep the hit while cellA always gets a caret path from
   * findNearestChild.
   */
  private static void locateHit(final CommandProcessor proc, final EditorCell st,
      final MathElement locRace, final int x, final int y0, final int x1, final int y1
  ) {
    st.cellA = TagKeys.tagRien;
    st.cellB = TagKeys.tagRien;
    st.cellC = TagKeys.tagRien;
    st.cellD = TagKeys.tagRien;
    findHitTarget(proc, st, locRace, x, y0, x1, y1);

    if (st.cellA == TagKeys.tagOperateur || st.cellA == TagKeys.tagBouton) {
      st.cellA = TagKeys.tagRien;
    }

    if (st.cellA == TagKeys.tagRien) {
      findNearestChild(st, locRace, x, y0, x1, y1);
    }
  }

  private static MathElement locateCaret(final CommandProcessor proc, final EditorCell st,
      final MathElement locRace, final int x, final int y0, final int x1, final int y1
  ) {
    // The caret is read from cellA after locateHit, so cellB to cellE are refreshed as a side
    // effect.
    locateHit(proc, st, locRace, x, y0, x1, y1);
    return st.cellA;
  }

  // CommandProcessor names for the mouse commands
  public static MathElement mouseDown(final CommandProcessor proc) {
    return handleMousePress(proc);
  }

  /**
   * keepCursorAfterDrop is read only for link buttons in dispatchClick.
   */
  public static MathElement mouseUp(final CommandProcessor proc, final boolean keepCursorAfterDrop) {
    return dispatchClick(proc, keepCursorAfterDrop);
  }

  /**
   * Does nothing and returns false while MouseEditor.active is false.
   */
  public static boolean mouseMove(final CommandProcessor proc) {
    return handleMouseClick(proc);
  }

  /**
   * Runs the drag and resize-marker logic of handleMouseRelease.
   */
  public static void mouseDrag(final CommandProcessor proc) {
    handleMouseRelease(proc);
  }

  /**
   * Turns the pending caret into a selection of the pointed element.
   */
  public static boolean doubleClick(final CommandProcessor proc) {
    return commitPendingSelection(proc);
  }
}
