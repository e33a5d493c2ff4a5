/*
 * Moves the caret and the selection of an EditorCell for direction arguments. navigate snapshots
 * the caret path spanValue and the selection, dispatches to a vertical or horizontal mover, and
 * restores both when canEdit refuses the new caret. In summaryMode the movers grow a selection
 * between prevCursor, the fixed end, and prevSpan, the moving end, merging the cells between them
 * into one operand. Otherwise they move a lone caret, in some cases by rewriting its path list in
 * place. styleValue holds vertical trial moves, and setting cellIndex to -10000 makes
 * moveVerticalEdge reload it from box.
 */
package app.editor;

import app.format.Binder;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.TagKeys;

/**
 * Static helpers that move the caret span or the selection held in the processor's EditorCell.
 * Every completed move sets redrawMode to 'C'.
 */
public final class CaretNavigator {


   /**
    * Drops the caret and sets the selection to a list holding only tagExpression, the state
    * selectAll asks for.
    */
   static public void reset(CommandProcessor processor) {
      EditorCell ctx = processor.document;
      ctx.spanValue = TagKeys.tagRien;
      ctx.selection = new ConsList(TagKeys.tagExpression);
      processor.redrawMode = 'C';
   }


   /** Moves the caret as the processor's argument asks; returns false when the move is refused. */
   static public boolean navigate(CommandProcessor processor) {
      EditorCell ctx = processor.document;
      ctx.collapseSelection(processor.argument);
      // With neither a caret nor a selection anchor there is nothing to move from, so the move is
      // refused and redrawMode is left alone.
      if (ctx.spanValue == TagKeys.tagRien && ctx.getSelectionAnchor() == TagKeys.tagRien)
         return false;

      // These are copies because the movers rewrite the span list in place (setCar, setCdr,
      // terminateWith), so only copies can restore the old position.
      MathElement oldSpan = ConsList.copy(ctx.spanValue);
      MathElement oldSelection = ConsList.copy(ctx.selection);
      if (processor.argument.equals("haut") || processor.argument.equals("bas"))
         if (processor.summaryMode)
            moveVertical(processor);
         else
            moveVerticalEdge(processor);
      else
         moveHorizontal(processor);
      // A caret that lands in a cell canEdit refuses undoes the whole move, selection included. A
      // result with no caret is not checked.
      if (ctx.spanValue != TagKeys.tagRien && !ctx.canEdit(ctx.currentValue, ctx.spanValue)) {
         ctx.spanValue = oldSpan;
         ctx.selection = oldSelection;
         return false;
      }

      CellLookup.relink(ctx.currentValue, oldSpan, ctx.spanValue);
      return true;
   }


   /**
    * Grows or shrinks a selection vertically: a trial copy of prevSpan is moved up or down while
    * prevCursor stays put, and when the two ends meet the selection collapses into a caret.
    */
   static public void moveVertical(CommandProcessor processor) {
      EditorCell ctx = processor.document;
      MathElement currentSelection = ctx.getSelectionAnchor();
      boolean isUp = processor.argument.equals("haut");
      ctx.cellIndex = -10000;
      // A caret starts a new pair at its own position. With no caret and no stored pair, the pair
      // is rebuilt from the anchor's left and right sides. Otherwise the previous pair is kept, so
      // repeated presses keep extending one selection.
      if (ctx.spanValue != TagKeys.tagRien) {
         ctx.prevCursor = ConsList.copy(ctx.spanValue);
         ctx.prevSpan = ctx.spanValue;
      } else if (ctx.prevCursor == TagKeys.tagRien) {
         ctx.prevCursor = CellLookup.cellAtSide(ctx.currentValue, currentSelection, "gauche");
         ctx.prevSpan = CellLookup.cellAtSide(ctx.currentValue, currentSelection, "droite");
      }
      // The trial runs on styleValue, so a ret other than 1 leaves prevSpan, the caret and the
      // selection anchor unchanged.
      ctx.styleValue = ConsList.copy(ctx.prevSpan);
      Binder.setAnchor(ctx.currentValue, ctx.styleValue, TagKeys.tagBas);
      int ret = 0;
      if (isUp)
         ret = Binder.tryMoveUp(ctx.currentValue, ctx.styleValue, ctx);
      else
         ret = Binder.tryMoveDown(ctx.currentValue, ctx.styleValue, ctx);
      if (ret == 1) {
         ctx.prevSpan = ctx.styleValue;
         Binder.resetNode(ctx.currentValue, ctx.prevCursor);
         Binder.resetNode(ctx.currentValue, ctx.prevSpan);
         // When isAdjacent reports the ends as neighbours, the selection is dropped and the caret
         // is placed at the moved end.
         if (Binder.isAdjacent(ctx.currentValue, ctx.prevSpan, ctx.prevCursor)) {
            currentSelection = TagKeys.tagRien;
            ctx.spanValue = ctx.prevSpan;
         } else {
            Binder.linkBoth(ctx.currentValue, ctx.prevCursor, ctx.prevSpan, TagKeys.tagRien);
            Binder.setAnchor(ctx.currentValue, ctx.prevCursor, TagKeys.tagBas);
            Binder.setAnchor(ctx.currentValue, ctx.prevSpan, TagKeys.tagBas);
            MathElement ligne = CellLookup.mergeCells(ctx.prevCursor, ctx.prevSpan, ctx.currentValue);
            if (ligne == TagKeys.tagRien) {
               MathElement prevSpan2 = ConsList.dropLast(ctx.prevSpan);
               ligne = CellLookup.joinCells(ctx.prevCursor, prevSpan2, ctx.currentValue);
            }
            currentSelection = ligne;
            ctx.spanValue = TagKeys.tagRien;
         }
      }

      Binder.resetNode(ctx.currentValue, ctx.spanValue);
      if (currentSelection != TagKeys.tagRien)
         currentSelection = ConsList.cons(TagKeys.tagExpression, currentSelection);
      ctx.selection = currentSelection;
      processor.redrawMode = 'C';
   }


   /** Moves the caret up or down without keeping a selection. */
   static public void moveVerticalEdge(CommandProcessor processor) {
      EditorCell ctx = processor.document;
      MathElement currentSelection = ctx.getSelectionAnchor();
      boolean isUp = processor.argument.equals("haut");
      // With a selection, the caret jumps to its left side for "haut" or its right side for "bas",
      // and cellIndex gets the -10000 reload mark.
      if (currentSelection != TagKeys.tagRien) {
         ctx.cellIndex = -10000;
         ctx.spanValue = CellLookup.cellAtSide(ctx.currentValue, currentSelection, isUp ? "gauche" : "droite");
      } else {
         // Only the first of consecutive edge moves loads cellIndex from box. Later ones reuse it
         // until a selection or moveVertical sets -10000 again.
         if (ctx.cellIndex == -10000)
            ctx.cellIndex = ConsList.carInt(ctx.box);
         ctx.styleValue = ConsList.copy(ctx.spanValue);
         Binder.setAnchor(ctx.currentValue, ctx.styleValue, TagKeys.tagBas);
         int ret = 0;
         if (isUp)
            ret = Binder.tryMoveUp(ctx.currentValue, ctx.styleValue, ctx);
         else
            ret = Binder.tryMoveDown(ctx.currentValue, ctx.styleValue, ctx);
         if (ret == 1)
            ctx.spanValue = ctx.styleValue;
      }
      Binder.resetNode(ctx.currentValue, ctx.spanValue);
      ctx.selection = TagKeys.tagRien;
      processor.redrawMode = 'C';
   }


   /**
    * In summaryMode it moves prevSpan and rebuilds the selection between prevCursor and prevSpan.
    * Otherwise it moves the lone caret, by "gauche"/"droite" steps or by jumps for arguments such
    * as "home".
    */
   static public void moveHorizontal(CommandProcessor processor) {
      EditorCell ctx = processor.document;
      boolean horizontalMove = processor.argument.equals("droite") || processor.argument.equals("gauche");
      MathElement currentValue = ctx.currentValue;
      MathElement span = ctx.spanValue;
      MathElement currentSelection = ctx.getSelectionAnchor();

      if (processor.summaryMode) {
         if (span != TagKeys.tagRien) {
            ctx.prevCursor = ConsList.copy(span);
            ctx.prevSpan = span;
         } else {
            if (ctx.prevSpan == TagKeys.tagRien)
               ctx.prevSpan = CellLookup.cellAtSide(currentValue, currentSelection, "droite");
            if (ctx.prevCursor == TagKeys.tagRien)
               ctx.prevCursor = CellLookup.cellAtSide(currentValue, currentSelection, "gauche");
         }
         boolean bonOperande = false;
         int countOperandes = 0;

         // Step moves repeat until the simplified operand differs from the current selection, so
         // steps that leave the selected operand unchanged are skipped. Jumps, and ends that meet,
         // stop after the first pass. The 200-pass cap ends the loop when no step ever yields a
         // new operand.
         while (!bonOperande && countOperandes < 200) {
            countOperandes++;
            if (horizontalMove)
               Binder.moveByArg(currentValue, ctx.prevSpan, processor.argument);
            else
               advance(ctx, currentValue, ctx.prevSpan, processor.argument, processor.commentMode);
            Binder.setAnchor(currentValue, ctx.prevCursor, TagKeys.tagHaut);
            Binder.setAnchor(currentValue, ctx.prevSpan, TagKeys.tagHaut);
            // On "démonte" l'anchored Binder afin de trouver les expressions constituant le bloc sélectionné.
            MathElement prevCursor = ConsList.copy(ctx.prevCursor);
            MathElement prevSpan = ConsList.copy(ctx.prevSpan);
            Binder.resetNode(currentValue, prevCursor);
            Binder.resetNode(currentValue, prevSpan);
            if (Binder.isAdjacent(currentValue, prevCursor, prevSpan)) {
               currentSelection = TagKeys.tagRien;
               span = ctx.prevSpan;
               bonOperande = true;
            } else {
               Binder.linkBoth(currentValue, ctx.prevCursor, ctx.prevSpan, TagKeys.tagRien);
               Binder.setAnchor(currentValue, ctx.prevCursor, TagKeys.tagBas);
               Binder.setAnchor(currentValue, ctx.prevSpan, TagKeys.tagBas);
               MathElement operande = CellLookup.mergeCells(ctx.prevCursor, ctx.prevSpan, currentValue);
               if (operande == TagKeys.tagRien) {
                  MathElement prevSpan2 = ConsList.dropLast(ctx.prevSpan);
                  operande = CellLookup.joinCells(ctx.prevCursor, prevSpan2, currentValue);
               }
               MathElement operande2 = MouseEditor.simplifyOperand(currentValue, operande);
               // For "gauche" and "droite", an operand equal to the current selection is rejected
               // and the loop steps again; any other argument takes it.
               if (!ConsList.sameAs(currentSelection, operande2) || !horizontalMove) {
                  currentSelection = operande2;
                  span = TagKeys.tagRien;
                  bonOperande = true;
               }
            }
         }
      } else if (horizontalMove) {
         // A selection collapses to the side named by the argument itself. Without one,
         // commentMode uses stepToNeighbour and otherwise Binder.moveByArg moves the caret.
         if (currentSelection != TagKeys.tagRien) {
            span = CellLookup.cellAtSide(currentValue, currentSelection, processor.argument);
         } else if (processor.commentMode) {
            stepToNeighbour(currentValue, span, processor.argument);
         } else {
            Binder.moveByArg(currentValue, span, processor.argument);
         }
         currentSelection = TagKeys.tagRien;
      } else {
         if (currentSelection != TagKeys.tagRien) {
            MathElement colonne = processor.argument.equals("home") ? CellLookup.cellAtSide(currentValue, currentSelection, "gauche") : CellLookup.cellAtSide(currentValue, currentSelection, "droite");
            span = colonne;
            CellLookup.clearCell(colonne, currentValue);
         }
         advance(ctx, currentValue, span, processor.argument, processor.commentMode);
         currentSelection = TagKeys.tagRien;
      }


      // In summaryMode span is tagRien whenever a selection was built, so the caret is dropped
      // while the selection is shown.
      Binder.resetNode(currentValue, span);
      ctx.spanValue = span;
      if (currentSelection != TagKeys.tagRien)
         currentSelection = ConsList.cons(TagKeys.tagExpression, currentSelection);
      ctx.selection = currentSelection;
      processor.redrawMode = 'C';
   }

   /**
    * In commentMode a list caret jumps to a whole cell ("home" to cellFor's cell, anything else to
    * endCell) by overwriting its head and tail in place. The caller's caret or prevSpan object
    * therefore moves without being replaced, and finding no cell leaves it unchanged. Otherwise
    * the caret moves to a word edge inside the line.
    */
   private static void advance(EditorCell ctx, MathElement currentValue, MathElement span, String argument, boolean commentMode) {
      if (commentMode && span instanceof ConsList) {
         MathElement cellule = argument.equals("home") ? CellLookup.cellFor(ctx, currentValue) :
               CellLookup.endCell(currentValue);
         if (cellule == TagKeys.tagRien) return;
         ConsList.setCar(span, ConsList.car(cellule));
         ConsList.setCdr(span, ConsList.cdr(cellule));
      } else
         advanceInLine(currentValue, span, argument);
   }


   /** Moves the span to the start or end of the word; when it stays in place, retries one level up. */
   private static void advanceInLine(MathElement currentValue, MathElement span, String argument) {
      MathElement node;
      CellLookup.attachTo(span, currentValue);
      Binder.resetNode(currentValue, span);
      node = CellLookup.findSpan(currentValue, span);
      MathElement wrapped = CellLookup.wrapSpan(node, currentValue);
      // trousidan is the part of span below node. Its first two elements are kept to detect
      // whether seekWordEnd changed anything.
      MathElement trousidan = ConsList.tailAt(span, ConsList.length(node));
      MathElement prevCar = ConsList.car(trousidan);
      MathElement prev2Car = ConsList.second(trousidan);
      seekWordEnd(wrapped, trousidan, argument);
      // The parent path is node minus its last two elements. With no parent no retry happens, and
      // the unchanged test compares the saved elements by identity (==), not by value.
      MathElement trousidan2 = ConsList.takeFirst(node, ConsList.length(node) - 2);
      MathElement parent = CellLookup.findSpan(currentValue, trousidan2);
      if (parent == TagKeys.tagRien) return;
      if (prevCar == ConsList.car(trousidan) && (prev2Car == ConsList.second(trousidan))) {
         seekWordEnd(CellLookup.wrapSpan(parent, currentValue), ConsList.tailAt(span, ConsList.length(parent)), argument);
         return;
      }
   }

   /**
    * Descends through LayoutBox children along the path until it reaches a paragraph, then shifts
    * the offset across the paragraph's boxes by comparing their leading integers. Any other node
    * type leaves the path untouched.
    */
   private static void seekWordEnd(MathElement node, MathElement trousidan, String argument) {
      boolean backward = argument.equals("home");
      MathElement tagCat = node.getType();
      MathElement car = ConsList.car(trousidan);
      int offset;
      if (tagCat == TagKeys.tagParagraphe) {
         offset = car == TagKeys.tagDedans ? 0 : IntTerm.toInt(car);
         int modified = offset;
         MathElement boites = node.getRight();
         int cat = ConsList.carInt(ConsList.nthElement(boites, offset));
         boolean finished = false;
         // Example with leading integers [2, 1, 1], offset 2 and "home": index 1 holds 1, which is
         // no rise; index 0 holds 2 > 1, so the walk stops, offset returns to modified = 1, and
         // (1, tagDevant) is written.
         if (backward) {
            while (offset > 0 && !finished) {
               modified = offset;
               offset--;
               int catNew = ConsList.carInt(ConsList.nthElement(boites, offset));
               finished = (catNew > cat);
               cat = catNew;
            }
         } else {
            int longueur = ConsList.length(boites);
            while (offset < longueur - 1 && !finished) {
               modified = offset;
               offset++;
               int catNew = ConsList.carInt(ConsList.nthElement(boites, offset));
               finished = (catNew < cat);
               cat = catNew;
            }
         }
         if (finished)
            offset = modified;
         if (backward)
            ConsList.terminateWithNew(trousidan, IntTerm.createFromCode(offset), TagKeys.tagDevant);
         else
            ConsList.terminateWithNew(trousidan, IntTerm.createFromCode(offset), TagKeys.tagDerriere);
      } else if (node instanceof LayoutBox) {
         MathElement node2 = MathAtom.findMatchingChild(node, car);
         seekWordEnd(node2, ConsList.cdr(trousidan), argument);
         return;
      }
   }


   /**
    * In commentMode moves the caret one position within the current node, and at the node's edge
    * into the neighbouring child of the enclosing box. At that box's first or last child the caret
    * stays put.
    */
   private static void stepToNeighbour(MathElement currentValue, MathElement span, String argument) {
      MathElement node;
      Binder.resetNode(currentValue, span);
      node = CellLookup.findSpan(currentValue, span);
      if (node == TagKeys.tagRien) return;
      if (stepWithinBounds(CellLookup.wrapSpan(node, currentValue), ConsList.tailAt(span, ConsList.length(node)), argument))
         return;

      int offset = IntTerm.toInt(ConsList.lastElement(node));
      MathElement trousidan = ConsList.tailAt(span, ConsList.length(node) - 1);
      MathElement boite = CellLookup.tailOf(node, currentValue);
      if (argument.equals("gauche")) {
         if (offset == 0) return;
         offset--;
         ConsList.terminateWith(trousidan, IntTerm.createFromCode(offset));
         ConsList.appendNewList2(trousidan, IntTerm.createFromCode(MathAtom.countChildren(MathAtom
               .childAt(boite, offset)) - 1), TagKeys.tagDerriere);
      } else {
         boolean done = (offset == MathAtom.countChildren(boite) - 1);
         if (done) return;
         offset++;
         ConsList.terminateWith(trousidan, IntTerm.createFromCode(offset));
         ConsList.appendNewList2(trousidan, IntTerm.spareTerm, TagKeys.tagDevant);
      }
   }

   /**
    * Moves the caret one child within node, skipping one tagBlanc child, and writes (position,
    * place) at trousidan. It returns false without writing when the caret is already at that edge.
    */
   private static boolean stepWithinBounds(MathElement node, MathElement trousidan, String argument) {
      CellLookup.attachTo(trousidan, node);
      int pos = ConsList.carInt(trousidan);
      MathElement place = ConsList.second(trousidan);
      if (argument.equals("gauche")) {
         // Left: a caret before or inside child pos moves to the previous child, and one after it
         // moves before the same child. Example: pos 2 with tagDerriere gives (2, tagDevant); pos
         // 2 with tagDevant gives (1, tagDevant), or (0, tagDevant) if child 1 is blank.
         boolean onLeft = place == TagKeys.tagDevant || place == TagKeys.tagDedans;
         if (pos == 0 && onLeft)
            return false;
         if (onLeft)
            pos--;
         if (pos > 0) {
            MathElement child = MathAtom.childAt(node, pos);
            if (child.getType() == TagKeys.tagBlanc)
               pos--;
         }
         place = TagKeys.tagDevant;
      } else {
         // Right: pos always advances, a blank child is skipped, and passing the last child pins
         // the caret after it. Example: three children, pos 1, child 2 blank: pos reaches 3, which
         // is above maxPos 2, giving (2, tagDerriere).
         boolean onRight = place == TagKeys.tagDerriere || place == TagKeys.tagDedans;
         int maxPos = MathAtom.countChildren(node) - 1;
         if (pos == maxPos && onRight)
            return false;
         pos++;
         if (pos <= maxPos) {
            MathElement child = MathAtom.childAt(node, pos);
            if (child.getType() == TagKeys.tagBlanc)
               pos++;
         }
         if (pos <= maxPos)
            place = TagKeys.tagDevant;
         else {
            pos = maxPos;
            place = TagKeys.tagDerriere;
         }
      }
      ConsList.terminateWithNew(trousidan, IntTerm.createFromCode(pos), place);
      return true;
   }

   // CommandProcessor names: "mvt" and "selectall"
   static public boolean move(CommandProcessor processor) {
      return navigate(processor);
   }

   static public void selectAll(CommandProcessor processor) {
      reset(processor);
   }
}
