/*
 * Implements a singly linked list of MathElement values in Lisp style, where null is the empty
 * list and each ConsList object is one cell holding an element (car) and the next cell (cdr).
 * Because ConsList is itself a MathElement, lists can nest and be stored as elements of other
 * lists. Almost every operation is a static method that accepts null and casts non-null arguments
 * to ConsList, so passing a non-list value fails with ClassCastException. Some methods build fresh
 * cells and leave their input untouched, while others relink cells in place and return the
 * possibly changed head, which callers must keep. The class also parses "( … )" text into lists,
 * prints them back, and compares and sorts them by keys chosen from TagKeys.
 */
package app.format;

public final class ConsList extends MathElement {
   /**
    * Element held by this cell; it may be any MathElement, including another ConsList or null.
    */
   private MathElement car;
   /**
    * Next cell, or null at the end; since the empty list is null itself, every ConsList object
    * holds at least one element slot.
    */
   private ConsList cdr;

   /**
    * One-cell list; each longer constructor below stores its first argument and passes the rest to
    * the constructor one argument shorter, so three arguments build a → (b → (c)).
    */
   public ConsList(MathElement carValue) {
      car = carValue;
      cdr = null;
   }

   public ConsList(MathElement carValue, MathElement secondValue) {
      car = carValue;
      cdr = new ConsList(secondValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue,
         MathElement fourthValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue, fourthValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue,
         MathElement fourthValue, MathElement fifthValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue, fourthValue, fifthValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue,
         MathElement fourthValue, MathElement fifthValue, MathElement sixthValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue, fourthValue, fifthValue, sixthValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue,
         MathElement fourthValue, MathElement fifthValue, MathElement sixthValue,
         MathElement seventhValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue, fourthValue, fifthValue, sixthValue,
            seventhValue);
   }

   public ConsList(MathElement carValue, MathElement secondValue, MathElement thirdValue,
         MathElement fourthValue, MathElement fifthValue, MathElement sixthValue,
         MathElement seventhValue, MathElement eighthValue) {
      car = carValue;
      cdr = new ConsList(secondValue, thirdValue, fourthValue, fifthValue, sixthValue,
            seventhValue, eighthValue);
   }

   /**
    * Integer forms wrap every argument through IntTerm.createFromCode and chain the same way as
    * the element constructors.
    */
   public ConsList(int carValue) {
      car = IntTerm.createFromCode(carValue);
      cdr = null;
   }

   public ConsList(int carValue, int secondValue) {
      car = IntTerm.createFromCode(carValue);
      cdr = new ConsList(secondValue);
   }

   public ConsList(int carValue, int secondValue, int thirdValue) {
      car = IntTerm.createFromCode(carValue);
      cdr = new ConsList(secondValue, thirdValue);
   }

   public ConsList(int carValue, int secondValue, int thirdValue, int fourthValue) {
      car = IntTerm.createFromCode(carValue);
      cdr = new ConsList(secondValue, thirdValue, fourthValue);
   }

   public ConsList(int carValue, int secondValue, int thirdValue, int fourthValue, int fifthValue) {
      car = IntTerm.createFromCode(carValue);
      cdr = new ConsList(secondValue, thirdValue, fourthValue, fifthValue);
   }

   /**
    * Builds the four-element list (symbol, int, given element, int); the next two factories add a
    * trailing symbol or replace the first int with a second element.
    */
   public static MathElement fromSymbolsAndInts(String prefixValue, int firstValue,
         MathElement secondValue, int thirdValue) {
      return new ConsList(
            Symbol.ofLiteral(prefixValue),
            IntTerm.createFromCode(firstValue),
            secondValue,
            IntTerm.createFromCode(thirdValue));
   }

   public static MathElement fromSymbolsAndInts5(String prefixValue, int firstValue,
         MathElement secondValue, int thirdValue, String suffixValue) {
      return new ConsList(
            Symbol.ofLiteral(prefixValue),
            IntTerm.createFromCode(firstValue),
            secondValue,
            IntTerm.createFromCode(thirdValue),
            Symbol.ofLiteral(suffixValue));
   }

   public static MathElement fromSymbolPair(String prefixValue, MathElement secondValue,
         MathElement thirdValue, int fourthValue, String suffixValue) {
      return new ConsList(
            Symbol.ofLiteral(prefixValue),
            secondValue,
            thirdValue,
            IntTerm.createFromCode(fourthValue),
            Symbol.ofLiteral(suffixValue));
   }

   /**
    * The tail argument is cast to ConsList, so it must be a list or null, and it is shared rather
    * than copied; a plain element there throws ClassCastException.
    */
   public static MathElement cons(MathElement carValue, MathElement cdrValue) {
      ConsList result = new ConsList(carValue);
      result.cdr = (ConsList) cdrValue;
      return result;
   }

   /**
    * The last argument becomes the tail through cons, so list3(a, b, (c d)) yields (a b c d), not
    * a three-element list; list4 works the same way.
    */
   public static MathElement list3(MathElement elementValue, MathElement secondValue,
         MathElement thirdValue) {
      return cons(elementValue, cons(secondValue, thirdValue));
   }

   public static MathElement list4(MathElement elementValue, MathElement secondValue,
         MathElement thirdValue, MathElement fourthValue) {
      return cons(elementValue, cons(secondValue, cons(thirdValue, fourthValue)));
   }

   /**
    * Follows first elements for as long as they are lists and returns the innermost list whose own
    * first element is not a list; ((( x ) y) z) recurses twice and returns (x).
    */
   public static MathElement unwrapNested(MathElement valueAes) {
      if (valueAes == null) {
         return null;
      }

      MathElement premierAxn = car(valueAes);
      if (premierAxn instanceof ConsList) {
         return unwrapNested(premierAxn);
      }

      return valueAes;
   }

   /**
    * Null gives null, so chains such as car(cdr(cdr(x))) yield null past the end instead of
    * failing.
    */
   public static MathElement car(MathElement valueLal) {
      if (valueLal == null) {
         return null;
      }
      return ((ConsList) valueLal).car;
   }

   /**
    * An empty list reads as 0.
    */
   public static int carInt(MathElement valueLal) {
      if (valueLal == null) {
         return 0;
      }
      return IntTerm.intValue(((ConsList) valueLal).car);
   }

   /**
    * An empty list reads as the empty string.
    */
   public static String carString(MathElement valueTxt) {
      if (valueTxt == null) {
         return "";
      }
      return MathElement.toVerbatimString(((ConsList) valueTxt).car);
   }

   public static MathElement cdr(MathElement valueLal) {
      if (valueLal == null) {
         return null;
      }
      return ((ConsList) valueLal).cdr;
   }

   /**
    * Returns the last element, as every caller outside this class reads it. Null gives null.
    */
   public static MathElement last(MathElement lstLal) {
      return car(lastCell(lstLal));
   }

   /**
    * Returns the final cell; a null list gives null because cdr(null) is null and the loop never
    * runs.
    */
   public static MathElement lastCell(MathElement lstLal) {
      while (cdr(lstLal) != null) {
         lstLal = cdr(lstLal);
      }
      return lstLal;
   }

   /**
    * Behaves exactly like last.
    */
   public static MathElement lastElement(MathElement lstLal) {
      return car(lastCell(lstLal));
   }

   /**
    * Overwrites the element in the final cell instead of adding a cell, so the length is
    * unchanged; a null list fails inside setCar.
    */
   public static MathElement appendLast(MathElement lstLal, MathElement elementValue) {
      setCar(lastCell(lstLal), elementValue);
      return lstLal;
   }

   /**
    * Returns the second-to-last cell; a one-cell list returns that cell itself because the loop
    * does not run, and null gives null.
    */
   public static MathElement penultimate(MathElement lstLal) {
      while (cdr(cdr(lstLal)) != null) {
         lstLal = cdr(lstLal);
      }
      return lstLal;
   }

   public static MathElement penultimateElement(MathElement lstLal) {
      return car(penultimate(lstLal));
   }

   /**
    * Destructive: the link into the final cell is cut and the same head is returned, so (a b c)
    * has b's cdr set to null and becomes (a b); a one-element or null list returns null and its
    * cell is left as it was.
    */
   public static MathElement removeLast(MathElement lstLal) {
      if (cdr(lstLal) == null) {
         return null;
      }

      MathElement subLst = lstLal;
      while (cdr(cdr(lstLal)) != null) {
         lstLal = cdr(lstLal);
      }
      setCdr(lstLal, null);
      return subLst;
   }

   /**
    * Keeps the first length − shift elements as fresh cells; (a b c d e) with shift 2 gives a new
    * (a b c), and a shift of at least the length gives null.
    */
   public static MathElement tailFromEnd(MathElement lstLal, int shift) {
      return takeFirst(lstLal, length(lstLal) - shift);
   }

   /**
    * Rebuilds every element except the last as fresh cells, with recursion depth equal to the
    * length; a one-element or null list gives null.
    */
   public static MathElement dropLast(MathElement lstLal) {
      if (cdr(lstLal) == null) {
         return null;
      }

      return cons(car(lstLal), dropLast(cdr(lstLal)));
   }

   /**
    * Appends the three elements as three separate cells at the end, in place; when flatRef is null
    * the new list itself is returned, so callers must always keep the result.
    */
   public static MathElement appendNewList3(MathElement flatRef, MathElement elementValue,
         MathElement secondValue, MathElement thirdValue) {
      ConsList newList = new ConsList(elementValue, secondValue, thirdValue);

      if (flatRef == null) {
         return newList;
      }

      MathElement flat = flatRef;
      ConsList point = (ConsList) lastCell(flatRef);
      point.cdr = newList;
      return flat;
   }

   /**
    * Two-element form of the same in-place append.
    */
   public static MathElement appendNewList2(MathElement flatRef, MathElement elementValue,
         MathElement secondValue) {
      ConsList newList = new ConsList(elementValue, secondValue);

      if (flatRef == null) {
         return newList;
      }

      MathElement flat = flatRef;
      ConsList point = (ConsList) lastCell(flatRef);
      point.cdr = newList;
      return flat;
   }

   /**
    * One-element form of the same in-place append; the convenience append methods near the end all
    * route here.
    */
   public static MathElement appendNewItem(MathElement flatRef, MathElement elementValue) {
      ConsList newList = new ConsList(elementValue);

      if (flatRef == null) {
         return newList;
      }

      MathElement flat = flatRef;
      ConsList point = (ConsList) lastCell(flatRef);
      point.cdr = newList;
      return flat;
   }

   /**
    * Building the list reversed and then reversing it in place gives a shallow copy in the
    * original order. Elements are shared, not copied.
    */
   public static MathElement copy(MathElement lstLal) {
      if (!(lstLal instanceof ConsList)) {
         return lstLal;
      }
      MathElement revLst = null;
      while (lstLal != null) {
         revLst = cons(car(lstLal), revLst);
         lstLal = cdr(lstLal);
      }
      return reverseInPlace(revLst);
   }

   /**
    * Like copy, but every element that is itself a list is rebuilt recursively; non-list elements,
    * null included, are shared with the input.
    */
   public static MathElement deepCopy(MathElement lstLal) {
      if (!(lstLal instanceof ConsList)) {
         return lstLal;
      }
      MathElement revLst = null;
      while (lstLal != null) {
         revLst = cons(deepCopy(car(lstLal)), revLst);
         lstLal = cdr(lstLal);
      }

      return reverseInPlace(revLst);
   }

   @Override
   public void appendContent(char keyboardCar, boolean isHoriz, StringBuffer toutTxt) {
      toutTxt.append('(');
      for (ConsList point = this; point != null; point = point.cdr) {
         MathElement.appendTo(point.car, this, TagKeys.tagRien, "", keyboardCar, isHoriz, toutTxt);
         if (point.cdr != null) {
            toutTxt.append(' ');
         }
      }
      toutTxt.append(')');
   }

   /**
    * Relinks cells so no new ones are allocated: for (a b c), a's cdr becomes null, then b points
    * to a and c points to b, giving (c b a); the caller's old head reference now sees a
    * one-element list.
    */
   public static MathElement reverseInPlace(MathElement lstLal) {
      if (lstLal == null) {
         return null;
      }
      ConsList revLst = (ConsList) lstLal;
      lstLal = revLst.cdr;
      revLst.cdr = null;
      while (lstLal != null) {
         ConsList point = (ConsList) lstLal;
         lstLal = point.cdr;
         point.cdr = revLst;
         revLst = point;
      }
      return revLst;
   }

   /**
    * Counts cells; null gives 0.
    */
   public static int length(MathElement lstLal) {
      int answer = 0;
      while (lstLal != null) {
         answer++;
         lstLal = ((ConsList) lstLal).cdr;
      }

      return answer;
   }

   public static MathElement firstOfFirst(MathElement flatRef) {
      return car(car(flatRef));
   }

   /**
    * Null-tolerant like car and cdr: a list too short for the requested position gives null, and
    * the Int variants give 0.
    */
   public static MathElement second(MathElement valueLal) {
      return car(cdr(valueLal));
   }

   public static int secondInt(MathElement valueLal) {
      return carInt(cdr(valueLal));
   }

   public static MathElement third(MathElement valueLal) {
      return car(cdr(cdr(valueLal)));
   }

   public static int thirdInt(MathElement valueLal) {
      return carInt(cdr(cdr(valueLal)));
   }

   /**
    * Returns the shared list from the third cell on, or null.
    */
   public static MathElement skipTwo(MathElement valueLal) {
      return cdr(cdr(valueLal));
   }

   /**
    * Mutates the cell and returns it for chaining; a null list cannot be written and fails.
    */
   public static MathElement setCar(MathElement valueLal, MathElement elementValue) {
      ((ConsList) valueLal).car = elementValue;
      return valueLal;
   }

   /**
    * The new tail must be a list or null; whatever followed this cell before is cut off from it.
    */
   public static MathElement setCdr(MathElement valueLal, MathElement cdrValue) {
      ((ConsList) valueLal).cdr = (ConsList) cdrValue;
      return valueLal;
   }

   /**
    * Zero-based and shared, not copied: (a b c) at 1 gives (b c), at 3 gives null, and any
    * negative index gives null.
    */
   public static MathElement tailAt(MathElement lstLal, int indexDeb) {
      if (indexDeb < 0 || lstLal == null) {
         return null;
      } else if (indexDeb == 0) {
         return lstLal;
      } else {
         return tailAt(cdr(lstLal), indexDeb - 1);
      }
   }

   /**
    * An index outside the list gives null, the same result as a null element stored at that
    * position.
    */
   public static MathElement nthElement(MathElement lstLal, int indexDeb) {
      if (lstLal == null) {
         return null;
      } else {
         return car(tailAt(lstLal, indexDeb));
      }
   }

   /**
    * Only an IntTerm index is honoured; any other kind of index yields null.
    */
   public static MathElement elementAtIndexOf(MathElement lstLal, MathElement indexQquConque) {
      if (lstLal == null) {
         return null;
      }

      if (indexQquConque instanceof IntTerm) {
         return car(tailAt(lstLal, IntTerm.intValue(indexQquConque)));
      } else {
         return null;
      }
   }

   /**
    * A null list, an index out of range or a null element all read as 0.
    */
   public static int intAt(MathElement lstLal, int indexDeb) {
      if (lstLal == null) {
         return 0;
      }

      MathElement premierAxn = nthElement(lstLal, indexDeb);
      if (premierAxn == null) {
         return 0;
      } else {
         return IntTerm.intValue(premierAxn);
      }
   }

   /**
    * Shared by removeAt and removeElement: a null predecessor means the target is the head, so the
    * second cell is returned and the head cell is left intact; otherwise the predecessor is linked
    * past the target, the target is detached, and the original head is returned.
    */
   private static MathElement unlinkBetween(ConsList marker, ConsList preLal, ConsList lstLal) {
      if (preLal == null) {
         return cdr(marker);
      } else {
         preLal.cdr = lstLal.cdr;
         lstLal.cdr = null;
         return marker;
      }
   }

   /**
    * Destructive unless the head is removed; index 0 or below removes the head, and an index at or
    * past the end leaves the list unchanged. For (a b c) at 1, a is linked to c and (a c) is
    * returned.
    */
   public static MathElement removeAt(MathElement lstAdr, int indexDuDebut) {
      MathElement preLal = null;
      MathElement marker = lstAdr;
      MathElement lstLal = lstAdr;
      while (lstLal != null && indexDuDebut > 0) {
         preLal = lstLal;
         lstLal = ((ConsList) lstLal).cdr;
         indexDuDebut--;
      }
      if (lstLal == null) {
         return marker;
      }
      return unlinkBetween((ConsList) marker, (ConsList) preLal, (ConsList) lstLal);
   }

   /**
    * Both pieces are fresh cells, so the input is untouched; the result omits nbItems elements
    * starting at indexDeb, so (a b c d e), 1, 2 gives (a d e).
    */
   public static MathElement replaceRange(MathElement lstLal, int indexDeb, int nbItems) {
      return concat(
            takeFirst(lstLal, indexDeb),
            copy(tailAt(lstLal, indexDeb + nbItems)));
   }

   /**
    * Matches by reference (!=), not by value, and removes only the first occurrence; when nothing
    * matches, the list is returned unchanged.
    */
   public static MathElement removeElement(MathElement lstAdr, MathElement lookingFor) {
      MathElement preLal = null;
      MathElement marker = lstAdr;
      MathElement lstLal = lstAdr;
      while (lstLal != null && car(lstLal) != lookingFor) {
         preLal = lstLal;
         lstLal = cdr(lstLal);
      }
      if (lstLal == null) {
         return marker;
      }
      return unlinkBetween((ConsList) marker, (ConsList) preLal, (ConsList) lstLal);
   }

   /**
    * Moves value to the front; when it is absent it is simply prepended, and the removal may
    * relink cells of lst.
    */
   public static MathElement prependRemoving(MathElement value, MathElement lst) {
      MathElement nouvLst = removeElement(lst, value);
      return cons(value, nouvLst);
   }

   /**
    * Membership is by reference through findCell; when e is absent it is appended in place, and a
    * null list returns a new one-element list.
    */
   public static MathElement addIfAbsent(MathElement lst, MathElement e) {
      MathElement pos = findCell(e, lst);
      if (pos != null) {
         return lst;
      }
      return appendNewItem(lst, e);
   }

   public static MathElement addTwoIfAbsent(MathElement lst, MathElement e1, MathElement e2) {
      MathElement nouvLst = addIfAbsent(lst, e1);
      nouvLst = addIfAbsent(nouvLst, e2);
      return nouvLst;
   }

   /**
    * An index of 0 or below, or a null list, returns a new head cell; otherwise the new cell is
    * linked after the cell at index − 1, and an index past the end appends, so (a b) at 5 with x
    * gives (a b x).
    */
   public static MathElement insertAt(MathElement lstAdr, int indexDuDebut, MathElement value) {
      MathElement preLal = null;
      MathElement marker = lstAdr;
      MathElement lstLal = lstAdr;
      while (lstLal != null && indexDuDebut > 0) {
         preLal = lstLal;
         lstLal = cdr(lstLal);
         indexDuDebut--;
      }
      if (preLal == null) {
         return cons(value, lstLal);
      } else {
         ((ConsList) preLal).cdr = (ConsList) cons(value, lstLal);
      }

      return marker;
   }

   /**
    * Pads with null elements until the index exists, then overwrites it: (a b) at 4 appends cells
    * for i = 2, 3, 4 and sets the last one, giving (a b null null x); a negative index changes
    * nothing.
    */
   public static MathElement setAt(MathElement lstLal, int indexDeb, MathElement e2) {
      if (indexDeb < 0) {
         return lstLal;
      }
      int i = length(lstLal);
      while (i <= indexDeb) {
         lstLal = appendNewItem(lstLal, null);
         i++;
      }
      setCar(tailAt(lstLal, indexDeb), e2);
      return lstLal;
   }

   /**
    * Elements of lst1 that lst2 does not hold by reference, in lst1's order with duplicates kept,
    * as fresh cells; the cost grows with the product of the two lengths.
    */
   public static MathElement difference(MathElement lst1, MathElement lst2) {
      MathElement lstRes = null;
      while (lst1 != null) {
         MathElement premierAxn = car(lst1);
         MathElement pos = findCell(premierAxn, lst2);
         if (pos == null) {
            lstRes = cons(premierAxn, lstRes);
         }
         lst1 = cdr(lst1);
      }
      return reverseInPlace(lstRes);
   }

   /**
    * Roles swapped: the elements of lst2 that lst1 does not hold, in lst2's order.
    */
   public static MathElement differenceReversed(MathElement lst1, MathElement lst2) {
      MathElement lstRes = null;
      while (lst2 != null) {
         MathElement premierAxn = car(lst2);
         MathElement pos = findCell(premierAxn, lst1);
         if (pos == null) {
            lstRes = cons(premierAxn, lstRes);
         }
         lst2 = cdr(lst2);
      }
      return reverseInPlace(lstRes);
   }

   /**
    * Fresh cells for the first nbEl elements, with recursion depth nbEl; a shorter list is copied
    * whole.
    */
   public static MathElement takeFirst(MathElement lstLal, int nbEl) {
      if (lstLal == null || nbEl <= 0) {
         return null;
      }

      return cons(car(lstLal), takeFirst(cdr(lstLal), nbEl - 1));
   }

   /**
    * Each element is first combined with leading through MathElement.combineNodes, and the
    * combination is tested with areEqual against elRecherche; the walk stops at the first match
    * and recurses once per element.
    */
   public static boolean anyMatches(MathElement lstLal, MathElement leading, MathElement elRecherche) {
      if (lstLal == null) {
         return false;
      }

      MathElement first = MathElement.combineNodes(car(lstLal), leading);

      if (MathElement.areEqual(first, elRecherche)) {
         return true;
      }
      return anyMatches(cdr(lstLal), leading, elRecherche);
   }

   /**
    * indTab is a one-element array used as the shared read position; on entry it is advanced past
    * the opening character, and blanks are skipped before each item. A ')' ends the list and is
    * consumed, while running out of text, ']' or '}' throws NumberingException quoting up to 15
    * preceding characters. Items are pushed on the front and reversed once at the end, and "()"
    * yields null.
    */
   protected static MathElement parseList(BoardView boardPanel, StringBuffer ioTxt, int[] indTab, boolean listeParametre, String path)
         throws NumberingException {
      MathElement answer = null;
      int m = ioTxt.length();
      boolean done = false;
      indTab[0]++;
      while (!done) {
         LayoutBox.skipSpaces(ioTxt, indTab);
         if (indTab[0] >= m) {
            throw new NumberingException(
                  "lireListe : item ou ')' attendu apres '"
                        + ioTxt.substring(Math.max(indTab[0] - 15, 0), indTab[0]) + "' mais il n'y a rien");
         }
         char keyboardCar = ioTxt.charAt(indTab[0]);
         if (keyboardCar == ')') {
            done = true;
            indTab[0]++;
         } else if (keyboardCar == ']' || keyboardCar == '}') {
            throw new NumberingException(
                  "lireListe : item ou ')' attendu apres '"
                        + ioTxt.substring(Math.max(indTab[0] - 15, 0), indTab[0])
                        + "' mais '" + keyboardCar + "' trouv\uFFFD");
         } else {
            // Every other character starts an item read by readElement, which is given the same
            // board, text, position array, flag and path.
            answer = cons(readElement(boardPanel, ioTxt, indTab, listeParametre, path, null), answer);
         }
      }
      return reverseInPlace(answer);
   }

   /**
    * Reference comparison; the matching cell, which is also the rest of the list from there, is
    * returned instead of a boolean, or null when absent, so callers use it as a membership test.
    */
   public static MathElement findCell(MathElement valueValue, MathElement flatRef) {
      while (flatRef != null && car(flatRef) != valueValue) {
         flatRef = cdr(flatRef);
      }
      return flatRef;
   }

   /**
    * Same walk as findCell but with MathAtom.equalsWithFlag, passing the list element first and
    * the sought value second; note that the sought value is this method's first argument.
    */
   public static MathElement findCellMatching(MathElement firstValue, MathElement secondValue) {
      while (secondValue != null && !MathAtom.equalsWithFlag(car(secondValue), firstValue)) {
         secondValue = cdr(secondValue);
      }
      return secondValue;
   }

   /**
    * Strict ordering chosen by the identity of sortKey among TagKeys values, with sortKeyParam
    * read differently per key; an unknown key answers false, meaning "not before".
    */
   public static boolean lessThanByKey(MathElement sortKey, MathElement sortKeyParam, MathElement first,
         MathElement second) {
      if (sortKey == TagKeys.tagInfEntier) {
         if (IntTerm.intValue(first) < IntTerm.intValue(second)) {
            return true;
         } else {
            return false;
         }
      } else if (sortKey == TagKeys.tagInferieur) {
         return isBeforeNullable(first, second);
      } else if (sortKey == TagKeys.tagInfEntierDansListe) {
         // sortKeyParam holds an IntTerm index, and the elements at that index of both items are
         // compared.
         int index = IntTerm.intValue(sortKeyParam);
         return isBeforeNullable(nthElement(first, index), nthElement(second, index));
      } else if (sortKey == TagKeys.tagInfNomFichier) {
         // Names are normalised through StringUtil.normalizeText and then compared without regard
         // to case.
         String nom1 = StringUtil.normalizeText(MathElement.toVerbatimString(first));
         String nom2 = StringUtil.normalizeText(MathElement.toVerbatimString(second));
         if (nom1.compareToIgnoreCase(nom2) < 0) {
            return true;
         } else {
            return false;
         }
      } else if (sortKey == TagKeys.tagInfGeneDansListe) {
         // sortKeyParam is a flat list of (index, direction) pairs; a non-null direction means
         // ascending and null means descending. With (0 D 2 null), where D is non-null, element 0
         // is compared ascending and, only on a tie, element 2 descending; when every pair ties,
         // the answer is true.
         while (sortKeyParam != null) {
            int k = IntTerm.intValue(car(sortKeyParam));
            boolean sensOk = (car(cdr(sortKeyParam)) != null);
            sortKeyParam = cdr(cdr(sortKeyParam));
            MathElement premElement1 = nthElement(first, k);
            MathElement premElement2 = nthElement(second, k);
            if (isBeforeNullable(premElement1, premElement2)) {
               return sensOk;
            }
            if (isBeforeNullable(premElement2, premElement1)) {
               return !sensOk;
            }
         }
         return true;
      } else if (sortKey == TagKeys.tagInfProprietes) {
         // Same pair walk, but the first member of each pair is combined with each item through
         // combineNodes instead of being used as an index.
         while (sortKeyParam != null) {
            MathElement lPropriete = car(sortKeyParam);
            boolean sensOk = (car(cdr(sortKeyParam)) != null);
            sortKeyParam = cdr(cdr(sortKeyParam));
            MathElement premElement1 = MathElement.combineNodes(first, lPropriete);
            MathElement premElement2 = MathElement.combineNodes(second, lPropriete);
            if (isBeforeNullable(premElement1, premElement2)) {
               return sensOk;
            }
            if (isBeforeNullable(premElement2, premElement1)) {
               return !sensOk;
            }
         }
         return true;
      } else if (sortKey == TagKeys.tagInfEmplacement) {
         // Four text keys compared with case-sensitive compareTo, where the first difference
         // decides: the caar, the second of element 3, element 2 of element 4, and element 5. All
         // equal gives false.
         String nom1 = MathElement.toVerbatimString(firstOfFirst(first));
         String nom2 = MathElement.toVerbatimString(firstOfFirst(second));
         int order = nom1.compareTo(nom2);
         if (order != 0) {
            if (order < 0) {
               return true;
            } else {
               return false;
            }
         }
         nom1 = MathElement.toVerbatimString(second(nthElement(first, 3)));
         nom2 = MathElement.toVerbatimString(second(nthElement(second, 3)));
         order = nom1.compareTo(nom2);
         if (order != 0) {
            if (order < 0) {
               return true;
            } else {
               return false;
            }
         }
         nom1 = MathElement.toVerbatimString(nthElement(nthElement(first, 4), 2));
         nom2 = MathElement.toVerbatimString(nthElement(nthElement(second, 4), 2));
         order = nom1.compareTo(nom2);
         if (order != 0) {
            if (order < 0) {
               return true;
            } else {
               return false;
            }
         }
         nom1 = MathElement.toVerbatimString(nthElement(first, 5));
         nom2 = MathElement.toVerbatimString(nthElement(second, 5));
         order = nom1.compareTo(nom2);
         if (order != 0) {
            if (order < 0) {
               return true;
            } else {
               return false;
            }
         }
         return false;
      } else {
         return false;
      }
   }

   /**
    * Destructive merge of two non-empty sorted lists; they are swapped first so that lst1 starts
    * with the smaller head, and that head is the result. For (1 4) and (2 3), 2 is spliced after 1
    * and (4) becomes the pending list, then 3's cell has no successor, so (4) is attached, giving
    * (1 2 3 4).
    */
   public static MathElement mergeSorted(MathElement sortKey1, MathElement sortKeyParam1, MathElement lst1, MathElement lst2) {
      if (!lessThanByKey(sortKey1, sortKeyParam1, car(lst1), car(lst2))) {
         MathElement tmp = lst1;
         lst1 = lst2;
         lst2 = tmp;
      }
      MathElement lst = lst1;
      while (cdr(lst1) != null && lst2 != null) {
         // When the pending head belongs before lst1's next element, lst1 is linked to the pending
         // list and its old remainder becomes pending, so the two lists trade roles without any
         // copying.
         if (lessThanByKey(sortKey1, sortKeyParam1, car(lst2), second(lst1))) {
            MathElement tmp = cdr(lst1);
            setCdr(lst1, lst2);
            lst2 = tmp;
         }
         lst1 = cdr(lst1);
      }
      // If lst1 reached its end, the rest of the pending list is attached; if the pending list ran
      // out first, lst1 already holds the remainder.
      if (cdr(lst1) == null) {
         setCdr(lst1, lst2);
      }
      return lst;
   }

   /**
    * Destructive merge sort that relinks the input's cells; the returned head can differ from the
    * head passed in, which may now sit mid-list.
    */
   public static MathElement sortList(MathElement sortKey, MathElement sortKeyParam, MathElement lst) {
      MathElement lstFollowed;

      MathElement lstInitiale = lst;
      int n = length(lst);
      if (n <= 1) {
         return lst;
      }

      lstFollowed = lst;
      MathElement lstFollower = lst;
      // The follower moves n/2 − 1 times, so the first half keeps n/2 cells; n = 5 splits into 2
      // and 3, and both halves are non-empty as mergeSorted requires.
      for (int i = 1; i < n / 2; i++) {
         lstFollower = cdr(lstFollower);
      }
      lst = cdr(lstFollower);
      setCdr(lstFollower, null);

      // These length checks only log through StringUtil.warn, and sorting continues.
      if (length(lstFollowed) + length(lst) != n) {
         StringUtil.warn("trierCela, la coupe de la liste ne preserve pas la longueur");
      }

      MathElement sortedLst1 = sortList(sortKey, sortKeyParam, lstFollowed);
      MathElement sortedLst2 = sortList(sortKey, sortKeyParam, lst);

      MathElement sortedLst = mergeSorted(sortKey, sortKeyParam, sortedLst1, sortedLst2);

      if (length(sortedLst) != n) {
         StringUtil.warn("trierCela, la longueur de la liste a change : " + n + " --> "
               + length(sortedLst));
      }

      return sortedLst;
   }

   /**
    * Answers false as soon as some item is strictly before the one preceding it under the key;
    * null and one-element lists are sorted.
    */
   public static boolean isSorted(MathElement key, MathElement keyParam, MathElement lst) {
      MathElement item = car(lst);
      lst = cdr(lst);
      while (lst != null) {
         MathElement nextItem = car(lst);
         lst = cdr(lst);
         if (lessThanByKey(key, keyParam, nextItem, item)) {
            return false;
         }
         item = nextItem;
      }

      return true;
   }

   /**
    * Lists shorter than 2 and lists already in order come back untouched; otherwise the cells are
    * relinked, so callers must keep the returned head.
    */
   public static MathElement sortIfNeeded(MathElement key, MathElement keyParam, MathElement lst) {
      int j = length(lst);
      if (j < 2) {
         return lst;
      }
      if (isSorted(key, keyParam, lst)) {
         return lst;
      }
      return sortList(key, keyParam, lst);
   }

   /**
    * Ascending by IntTerm value under tagInfEntier.
    */
   public static MathElement sortAscending(MathElement lst) {
      return sortIfNeeded(TagKeys.tagInfEntier, null, lst);
   }

   /**
    * An empty list counts as all integers.
    */
   public static boolean allIntegers(MathElement lst) {
      while (lst != null) {
         if (!(car(lst) instanceof IntTerm)) {
            return false;
         }
         lst = cdr(lst);
      }

      return true;
   }

   /**
    * Walks two lists assumed ascending by integer value, pairing cells that hold the same object.
    * once records an element found only in lst1, twice one found only in lst2, and ensemble a
    * shared element. Given the same element objects, (1 2 3) against (2 3) sets once and ensemble
    * only, so tagContient is returned; extras on both sides give tagChevauche when something is
    * shared, else tagDisjoint.
    */
   public static MathElement compareLists(MathElement lst1, MathElement lst2) {
      boolean once = false;
      boolean twice = false;
      boolean ensemble = false;
      while (lst1 != null && lst2 != null) {
         if (car(lst1) == car(lst2)) {
            ensemble = true;
            lst1 = cdr(lst1);
            lst2 = cdr(lst2);
         } else if (lessThanByKey(TagKeys.tagInfEntier, null, car(lst1), car(lst2))) {
            once = true;
            lst1 = cdr(lst1);
         } else {
            twice = true;
            lst2 = cdr(lst2);
         }
      }
      if (lst1 != null) {
         once = true;
      }
      if (lst2 != null) {
         twice = true;
      }
      if (once && twice) {
         if (ensemble) {
            return TagKeys.tagChevauche;
         } else {
            return TagKeys.tagDisjoint;
         }
      } else if (once) {
         return TagKeys.tagContient;
      } else if (twice) {
         return TagKeys.tagContenu;
      } else {
         return TagKeys.tagEgal;
      }
   }

   /**
    * Both inputs are copied first, so neither is modified; their elements are shared with the
    * result.
    */
   public static MathElement concatCopies(MathElement lst1, MathElement lst2) {
      lst1 = copy(lst1);
      lst2 = copy(lst2);
      return concat(lst1, lst2);
   }

   /**
    * Destructive: lst1's last cell is linked to lst2 itself, so later changes to lst2 show in the
    * result; a null lst1 returns lst2 as it stands.
    */
   public static MathElement concat(MathElement lst1, MathElement lst2) {
      if (lst1 == null) {
         return lst2;
      } else if (lst2 == null) {
         return lst1;
      }
      MathElement lstInitiale = lst1;
      while (cdr(lst1) != null) {
         lst1 = cdr(lst1);
      }
      setCdr(lst1, lst2);
      return lstInitiale;
   }

   public static MathElement concat3(MathElement lst1, MathElement lst2, MathElement lst3) {
      return concat(lst1, concat(lst2, lst3));
   }

   /**
    * Inclusive range of IntTerms built from b downward so no reversal is needed; rangeOf(2, 4)
    * gives (2 3 4), and a > b gives null.
    */
   public static MathElement rangeOf(int a, int b) {
      MathElement lstRes = null;
      while (b >= a) {
         lstRes = cons(IntTerm.createFromCode(b), lstRes);
         b--;
      }
      return lstRes;
   }

   /**
    * Turns the cell into the last of its list holding newCar, discarding everything after it; a
    * non-list argument only logs a warning.
    */
   public static void terminateWith(MathElement cel, MathElement newCar) {
      if (cel instanceof ConsList) {
         setCar(cel, newCar);
         setCdr(cel, null);
      } else {
         StringUtil.warn("terminerIciPar : l'argument n'est pas une liste non vide");
      }
   }

   /**
    * Like terminateWith, but one fresh cell holding dernElement is left after the cell.
    */
   public static void terminateWithNew(MathElement cel, MathElement newCar, MathElement dernElement) {
      if (cel instanceof ConsList) {
         setCar(cel, newCar);
         setCdr(cel, new ConsList(dernElement));
      } else {
         StringUtil.warn("terminerIciPar : l'argument n'est pas une liste non vide");
      }
   }

   @Override
   public boolean sameTextAs(MathElement other) {
      if (!(other instanceof ConsList)) {
         return false;
      }
      if (!areEqual(car(this), car(other))) {
         return false;
      }
      return areEqual(cdr(this), cdr(other));
   }

   @Override
   public boolean isBefore(MathElement w) {
      if (!(w instanceof ConsList)) {
         return false;
      }
      if (isBeforeNullable(car(this), car(w))) {
         return true;
      }
      if (isBeforeNullable(car(w), car(this))) {
         return false;
      }
      return isBeforeNullable(cdr(this), cdr(w));
   }

   /**
    * If itemsOfPathInOrder matches the start of path element by element under areEqual, the count
    * of remaining path elements is returned, else -1; path (a b c d) with (a b) gives 2, and a
    * null item list gives length(path).
    */
   public static int matchPrefixLength(MathElement path, MathElement itemsOfPathInOrder) {
      while (itemsOfPathInOrder != null) {
         if (path == null) {
            return -1;
         } else if (!areEqual(car(path), car(itemsOfPathInOrder))) {
            return -1;
         }
         path = cdr(path);
         itemsOfPathInOrder = cdr(itemsOfPathInOrder);
      }

      return length(path);
   }

   /**
    * Keeps the elements of lst that qqsAutorises holds by reference, but in reverse order because
    * nothing reverses the result; (a b c) filtered by (c a) gives (c a).
    */
   public static MathElement filterIn(MathElement lst, MathElement qqsAutorises) {
      MathElement nouvLst = null;
      MathElement point = lst;
      while (point != null) {
         MathElement premierAxn = car(point);
         MathElement pos = findCell(premierAxn, qqsAutorises);
         if (pos != null) {
            nouvLst = cons(premierAxn, nouvLst);
         }
         point = cdr(point);
      }
      return nouvLst;
   }

   /**
    * Keeps the elements that qqsInterdits does not hold by reference, likewise in reverse order.
    */
   public static MathElement filterOut(MathElement lst, MathElement qqsInterdits) {
      MathElement nouvLst = null;
      MathElement point = lst;
      while (point != null) {
         MathElement premierAxn = car(point);
         MathElement pos = findCell(premierAxn, qqsInterdits);
         if (pos == null) {
            nouvLst = cons(premierAxn, nouvLst);
         }
         point = cdr(point);
      }
      return nouvLst;
   }

   /**
    * Builds two-element lists (x y) in reverse order; the length follows lst1, and once lst2 runs
    * out the pairs hold null as their second element.
    */
   public static MathElement zipPairs(MathElement lst1, MathElement lst2) {
      MathElement nouvLst = null;
      MathElement point1 = lst1;
      MathElement point2 = lst2;
      while (point1 != null) {
         MathElement premierAxn1 = car(point1);
         MathElement premierAxn2 = car(point2);
         nouvLst = cons(new ConsList(premierAxn1, premierAxn2), nouvLst);
         point1 = cdr(point1);
         point2 = cdr(point2);
      }
      return nouvLst;
   }

   /**
    * Argument order is (full list, prefix); elements are compared by reference, and a null prefix
    * always matches.
    */
   public static boolean isPrefixOf(MathElement lstVrai, MathElement lstPrefixe) {
      if (lstPrefixe == null) {
         return true;
      } else if (lstVrai == null) {
         return false;
      } else {
         MathElement premElem1 = car(lstPrefixe);
         MathElement premElem2 = car(lstVrai);
         if (premElem1 != premElem2) {
            return false;
         } else {
            return isPrefixOf(cdr(lstVrai), cdr(lstPrefixe));
         }
      }
   }

   /**
    * Zero-based position of the first cell holding the same object, or -1 when absent.
    */
   public static int indexOfElement(MathElement elRecherche, MathElement lst) {
      int n = 0;
      while (lst != null) {
         MathElement premierAxn = car(lst);
         if (premierAxn == elRecherche) {
            return n;
         }
         lst = cdr(lst);
         n++;
      }
      return -1;
   }

   /**
    * Fresh list in the same order, each element combined with cdr1 through combineNodes; recursion
    * depth equals the length.
    */
   public static MathElement mapCons(MathElement lst, MathElement cdr1) {
      if (lst == null) {
         return null;
      } else {
         MathElement premierAxn = car(lst);
         return cons(MathElement.combineNodes(premierAxn, cdr1), mapCons(cdr(lst), cdr1));
      }
   }

   /**
    * Strips elements whose getType() is tagBlanc from both ends while keeping interior ones, so
    * every element must be non-null. (B x B y B B) skips the first B, copies (x B y B B), and cuts
    * after y, giving (x B y).
    */
   public static MathElement removeMarkers(MathElement lst) {
      if (!(lst instanceof ConsList)) {
         return lst;
      }

      // Leading markers are skipped without copying, so this part returns a tail shared with the
      // input.
      while (lst != null && car(lst).getType() == TagKeys.tagBlanc) {
         lst = cdr(lst);
      }

      // Without a trailing marker, the shared tail is returned as it stands.
      if (lst == null || lastElement(lst).getType() != TagKeys.tagBlanc) {
         return lst;
      }

      // Trailing markers are cut on a copy so the caller's list keeps its cells; prevEl ends on
      // the last non-marker cell.
      MathElement subLstInitiale = copy(lst);
      MathElement prevEl = subLstInitiale;
      MathElement subLst = subLstInitiale;
      while (subLst != null) {
         if (car(subLst).getType() != TagKeys.tagBlanc) {
            prevEl = subLst;
         }
         subLst = cdr(subLst);
      }
      setCdr(prevEl, null);
      return subLstInitiale;
   }

   public static MathElement splitBy(char carSep, String ioTxt) {
      return splitByWithEmpty(carSep, ioTxt, true);
   }

   /**
    * Splits on carSep and drops empty segments, so "b,,a" yields the symbols b and a. With
    * computeOnce true they are sorted by tagInferieur; otherwise the text order is restored by
    * reversal.
    */
   public static MathElement splitByWithEmpty(char carSep, String ioTxt, boolean computeOnce) {
      MathElement lst = null;
      while (true) {
         if (ioTxt.equals("")) {
            if (computeOnce) {
               return sortIfNeeded(TagKeys.tagInferieur, null, lst);
            } else {
               return reverseInPlace(lst);
            }
         }
         int i = ioTxt.indexOf(carSep);
         if (i < 0) {
            i = ioTxt.length();
         }
         String value = ioTxt.substring(0, i);
         // the last segment has no separator after it
         ioTxt = i < ioTxt.length() ? ioTxt.substring(i + 1) : "";
         if (!value.equals("")) {
            lst = cons(Symbol.ofLiteral(value), lst);
         }
      }
   }

   /**
    * A non-list argument yields its verbatim text; for a list, each element's verbatim text,
    * prefixed with one space, is combined through StringUtil.join.
    */
   public static String joinStrings(MathElement str) {
      if (!(str instanceof ConsList)) {
         return MathElement.toVerbatimString(str);
      }
      String answer = "";
      while (str != null) {
         String word = MathElement.toVerbatimString(car(str));
         answer = StringUtil.join(answer, " " + word);
         str = cdr(str);
      }
      return answer;
   }

   /* The names callers use for the operations above. */
   public static MathElement copyList(MathElement lst) { return copy(lst); }
   public static MathElement nth(MathElement lst, int index) { return nthElement(lst, index); }
   public static int nthInt(MathElement lst, int index) { return intAt(lst, index); }
   public static int firstInt(MathElement lst) { return carInt(lst); }
   /**
    * Reads the element at index 1 as an int.
    */
   public static int heightOf(MathElement lst) { return secondInt(lst); }
   public static MathElement firstEntry(MathElement lst) { return car(lst); }
   public static MathElement caar(MathElement lst) { return firstOfFirst(lst); }
   public static MathElement tail(MathElement lst) { return cdr(lst); }
   public static int count(MathElement lst) { return length(lst); }
   public static MathElement setNth(MathElement lst, int index, MathElement e) { return setAt(lst, index, e); }
   /**
    * Returns the shared tail after n cells, not a copy.
    */
   public static MathElement dropFirst(MathElement lst, int n) { return tailAt(lst, n); }
   public static MathElement butLast(MathElement lst) { return dropLast(lst); }
   /**
    * Destructive, like reverseInPlace.
    */
   public static MathElement reverse(MathElement lst) { return reverseInPlace(lst); }
   public static MathElement append(MathElement lst, MathElement e) { return appendNewItem(lst, e); }
   public static MathElement appendItem(MathElement lst, MathElement e) { return appendNewItem(lst, e); }
   public static MathElement appendTwo(MathElement lst, MathElement a, MathElement b) { return appendNewList2(lst, a, b); }
   public static MathElement appendItemPair(MathElement lst, MathElement a, MathElement b) { return appendNewList2(lst, a, b); }
   public static MathElement appendThree(MathElement lst, MathElement a, MathElement b, MathElement c) { return appendNewList3(lst, a, b, c); }
   public static MathElement appendItems(MathElement lst, MathElement a, MathElement b, MathElement c) { return appendNewList3(lst, a, b, c); }
   public static MathElement appendPath(MathElement lst1, MathElement lst2) { return concatCopies(lst1, lst2); }
   /**
    * The rest argument is a tail, not an element, so it must be a list or null.
    */
   public static MathElement consTwo(MathElement a, MathElement b, MathElement rest) { return list3(a, b, rest); }
   public static MathElement member(MathElement value, MathElement lst) { return findCell(value, lst); }
   public static MathElement compact(MathElement lst) { return removeMarkers(lst); }
   public static MathElement sortBy(MathElement key, MathElement keyParam, MathElement lst) { return sortIfNeeded(key, keyParam, lst); }
   public static void resetTo(MathElement cel, MathElement newCar, MathElement last) { terminateWithNew(cel, newCar, last); }
   public static void resetToSingle(MathElement cel, MathElement newCar) { terminateWith(cel, newCar); }
   public static boolean sameAs(MathElement a, MathElement b) { return areEqual(a, b); }
   public static String listToString(MathElement lst) { return joinStrings(lst); }
}
