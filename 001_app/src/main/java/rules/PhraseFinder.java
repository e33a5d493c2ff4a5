/*
 * Finds each place where a search phrase occurs in a document tree and returns their locations as
 * a list of paths. search normalizes the phrase with matchWords, clears the shared static result
 * and lets expandNodes walk the tree depth first. Paragraphs go to expandWords for a single word,
 * matched by characters, or to expandSequence for several items, matched over consecutive
 * children; formula nodes are unified with ExpressionUnifier. Every hit passes through addMatch,
 * which checks the start limit, the constraint and the previous hit before pushing it onto result,
 * so one search at a time owns that field.
 */
package rules;

import app.format.CellLookup;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.Sizer;
import app.format.StringUtil;
import app.format.TagKeys;
import app.format.WordTerm;

public class PhraseFinder {

  // Matches collected during the current search, newest first.
  private static MathElement result;

  public static MathElement find(MathElement phrase, MathElement tree, MathElement initialLimit, MathElement constrType, String flags) { return search(phrase, tree, initialLimit, constrType, flags); }

  public static MathElement search(MathElement phrase, MathElement tree,
      MathElement initialLimit, MathElement constrType, String flags) {
    MathElement searchPhrase = matchWords(phrase, flags);
    if (searchPhrase == null)
      return null;
    // A tagVarUnification phrase adds flag F, which stops expandNodes from unifying formulas
    // nested inside another formula (other than tagMatLi) and turns off matching runs of children.
    if (searchPhrase.getType() == TagKeys.tagVarUnification)
      flags = flags + "F";
    // result is static, so it must be cleared or hits from an earlier search would be returned
    // too.
    PhraseFinder.result = null;
    expandNodes(searchPhrase, tree, tree, initialLimit, 0, constrType, null, flags, null);
    // Hits were consed newest first; reversing gives them in the order found, each as a pair of
    // path and substitution (null for text hits).
    return ConsList.reverseInPlace(PhraseFinder.result);
  }

  /**
   * Returns null for any box other than a paragraph, a blank unchanged, the lone item when only
   * one survives, and otherwise the items in document order.
   */
  public static MathElement matchWords(MathElement node, String searchFlags) {
    if (node instanceof LayoutBox && node.getType() != TagKeys.tagParagraphe) {
      return null;
    } else if (node.getType() == TagKeys.tagBlanc) {
      return node;
    }
    MathElement list;

    if(node.getType() == TagKeys.tagParagraphe)
    	list = ConsList.copy(node.getFirst());
    else
    	list = new ConsList(node);

    MathElement vector = null;
    boolean keepAccents = searchFlags.indexOf("A") >= 0;
    for (; list != null; list = ConsList.cdr(list)) {
      MathElement word = ConsList.car(list);
      if (word.getType() == TagKeys.tagBlanc)
        continue;

      if (word.getType() == TagKeys.tagMot) {
        String sb = MathElement.toTextOrEmpty(word, '0', false);
        String buff = StringUtil.normalize(sb, searchFlags, keepAccents);
        // A word that normalizes to an empty string is dropped, so it can neither match nor count
        // toward the single-item case.
        if (!buff.equals(""))
          vector = ConsList.cons(WordTerm.wordFromLetters(buff, ""), vector);
      } else {
        vector = ConsList.cons(word, vector);
      }
    }
    if (ConsList.length(vector) == 1)
      return ConsList.car(vector);
    // Items were consed in reverse, so this restores document order.
    return ConsList.reverseInPlace(vector);
  }

  private static void expandNodes(MathElement phrase, MathElement node, MathElement pattern,
      MathElement initial, int pos, MathElement constrType, MathElement path, String searchFlags,
      MathElement parent) {
    // With a tagRien constraint, initial holds one starting child index per depth, read at pos;
    // tagDerriere there prunes this whole subtree, and a non-integer means start at child 0.
    // Without it posLimit stays -1 and every child is visited.
    int cflags = (constrType == TagKeys.tagRien) ? 1 : 0;
    boolean isFlagF = (searchFlags.indexOf("F") >= 0) ? true : false;
    int posLimit = -1;
    if (cflags != 0) {
      MathElement tmp = ConsList.nthElement(initial, pos);
      if (tmp == TagKeys.tagDerriere)
        return;
      if (tmp instanceof IntTerm) {
        posLimit = IntTerm.toInt(tmp);
      } else
        posLimit = 0;
    }

    if (node.getType() == TagKeys.tagParagraphe) {
      if (phrase instanceof WordTerm) {
        expandWords(phrase, node, pattern, constrType, posLimit, initial, pos, path, searchFlags);
      } else if (phrase instanceof ConsList) {
        expandSequence(phrase, node, pattern, constrType, posLimit, initial, path, searchFlags);
      }
    } else if (isFlagF == false || parent == null || !(parent instanceof NumberFormula)
        || parent.getType() == TagKeys.tagMatLi) {
      if (phrase instanceof NumberFormula && node instanceof NumberFormula) {
        MathElement subst;
        subst = ExpressionUnifier.unify(node, phrase);
        if (subst != TagKeys.tagRien
            && addMatch(pattern, node, constrType, initial, ConsList.copy(path), subst)) {
          // addMatch returning true ends this subtree; a rejected whole-node match still lets the
          // search descend into the children.
          return;
        }
      }
    }

    if (cflags == 1) {
      // With a tagRien constraint two hits are enough, so the walk stops once result holds more
      // than one.
      if (ConsList.length(PhraseFinder.result) > 1)
        return;
    }

    // Sizer nodes are checked themselves but never descended into.
    if (node instanceof Sizer)
      return;

    MathElement tmp = node.getFirst();
    int num = 0;

    // Associative or comparison nodes may also match a run of consecutive children.
    boolean bTmp = isFlagF == false && node instanceof NumberFormula
        && phrase.getType() == node.getType()
        && ((MathElement.combineNodes(node.getType(), TagKeys.tagAssociatif) != null || node
            .getType() == TagKeys.tagCompare)) && MathAtom.countChildren(node) > MathAtom.countChildren(phrase);

    // vec is path extended with a slot for the current child index, so matches below record their
    // full location.
    MathElement vec = ConsList.appendNewItem(path, IntTerm.placeholder);
    while (tmp != null) {
      MathElement newItem = ConsList.car(tmp);
      vec = ConsList.appendLast(vec, IntTerm.createFromCode(num));

      if (num >= posLimit && (newItem instanceof LayoutBox || newItem instanceof NumberFormula)) {
        if (newItem.getType() != TagKeys.tagCacher) {
          // The start limit only binds on the starting child itself; later siblings and their
          // subtrees are searched without it.
          if (num > posLimit) {
            initial = null;
          }
          if (bTmp) {

            MathElement subst = ExpressionUnifier.unifyAt(node, phrase, num);
            if (subst != TagKeys.tagRien) {

              MathElement car;
              // The hit covers the phrase's child count starting at num, e.g. a two-child phrase
              // at num 3 gives (tagM 3 4).
              car = ConsList.cons(TagKeys.tagM, ConsList
                  .rangeOf(num, num + MathAtom.countChildren(phrase) - 1));

              if (addMatch(pattern, node, constrType, initial, ConsList.appendNewItem(ConsList
                  .dropLast(vec), car), subst)) {
                return;
              }
            }
          }

          // Recursing with pos + 1 reads the next depth of the start limit, and passing node as
          // parent feeds the flag F check.
          expandNodes(phrase, newItem, pattern, initial, pos + 1, constrType, vec, searchFlags, node);
          if (cflags == 1) {
            if (ConsList.length(PhraseFinder.result) > 1)
              return;
          }
        }
      }
      tmp = ConsList.cdr(tmp);
      ++num;
    }
    ConsList.removeLast(vec);
  }

  private static void expandWords(MathElement phrase, MathElement par, MathElement pat,
      MathElement constrType, int maxPos, MathElement initialLimit, int pos, MathElement matchVec,
      String searchFlags) {
    int cflags = (constrType == TagKeys.tagRien) ? 1 : 0;
    String key = MathElement.toTextOrEmpty(phrase, '0', false);
    int searchLength = key.length();

    int minMatch = 0;
    MathElement tmp;
    // With a tagRien constraint the limit entry after the word index gives a character offset;
    // tagDerriere there means skip to the next word, and tagDerriere after an offset means start
    // one character later.
    if (cflags == 1) {
      tmp = ConsList.nthElement(initialLimit, pos + 1);
      if (tmp == TagKeys.tagDerriere) {
        ++maxPos;
      }

      if (tmp instanceof IntTerm) {

        minMatch = IntTerm.toInt(tmp);

        if (ConsList.nthElement(initialLimit, pos + 2) == TagKeys.tagDerriere) {
          ++minMatch;
        }
      }
    }

    boolean keepAccents = searchFlags.indexOf("A") >= 0;
    // P keeps punctuation significant and requires whole words; M tries only the first
    // non-punctuation position and needs a word boundary after the hit.
    boolean fullWordsOnly = searchFlags.indexOf("P") >= 0;
    boolean findAll = searchFlags.indexOf("M") >= 0;

    String buf2 = searchFlags + "P";

    MathElement node = par.getFirst();
    int num = 0;
    while (node != null) {
      MathElement word = ConsList.car(node);

      if (num >= maxPos) {
        if (word instanceof NumberFormula == false && word instanceof WordTerm) {
          if (word.getType() == phrase.getType()) {
            // The character offset only applies to the starting word; later words are scanned from
            // character 0.
            if (num > maxPos) {
              minMatch = 0;
            }

            String text = MathElement.toTextOrEmpty(word, '0', false);

            // Text is normalized with P added and accents kept; accent folding is left to
            // matchEnd.
            text = StringUtil.normalize(text, buf2, true);

            // Last start index where the key still fits, e.g. text length 10 and key length 3
            // gives 7.
            int stringEnd = text.length() - searchLength;
            int startPos = minMatch;
            // Skip leading punctuation unless punctuation is significant.
            while (startPos <= stringEnd && fullWordsOnly == false
                && ",;:!?.'\"-_".indexOf(text.charAt(startPos)) >= 0)
              ++startPos;

            if (findAll)
              stringEnd = Math.min(startPos, text.length() - 1);

            int i;
            for (i = startPos; i <= stringEnd; ++i) {

              if (fullWordsOnly == false && ",;:!?.'\"-_".indexOf(text.charAt(i)) >= 0)
                continue;

              int end;
              // A negative result means no match at i; otherwise end is the inclusive index of the
              // last matched character.
              end = StringUtil.matchEnd(key, text, i, keepAccents, fullWordsOnly);

              if (end >= 0) {
                if (findAll == false || StringUtil.isWordBoundary(text, end, fullWordsOnly)) {
                  MathElement copy = ConsList.copy(matchVec);
                  MathElement newElem;
                  newElem = ConsList.appendNewItem(copy, IntTerm.createFromCode(num));
                  // A hit covering only part of the word also records characters: i 2 to end 4
                  // gives (tagM 2 3 4), a single character just its index; a whole-word hit keeps
                  // only the word index.
                  if (end - i + 1 < MathAtom.countChildren(word)) {
                    if (end - i + 1 != 1) {
                      MathElement subsetList = new ConsList(TagKeys.tagM);
                      for (int position = i; position <= end; ++position)
                        subsetList = ConsList.appendNewItem(subsetList, IntTerm.createFromCode(position));
                      newElem = ConsList.appendNewItem(newElem, subsetList);
                    } else
                      newElem = ConsList.appendNewItem(newElem, IntTerm.createFromCode(i));
                  }
                  if (addMatch(pat, par, constrType, initialLimit, newElem, null)) {
                    return;
                  }
                }
              }
            }
          }
        }
      }
      node = ConsList.cdr(node);
      ++num;
    }
  }

  // Records a match; returns true when the search should stop.
  private static boolean addMatch(MathElement pattern, MathElement par, MathElement constrType,
      MathElement initialLimit, MathElement newElem, MathElement cell) {
    boolean cflags = (constrType == TagKeys.tagRien) ? true : false;
    if (initialLimit != TagKeys.tagRien && initialLimit != null) {
      if (CellLookup.isCompatible(pattern, initialLimit, newElem) == false)
        return false;
    }
    if (cflags == false) {
      if (CellLookup.accepts(constrType, newElem) == false) {
        return true;
      }
    }

    // A hit is kept only when result is empty or it is compatible with the newest kept hit's path.
    MathElement car = ConsList.firstOfFirst(PhraseFinder.result);
    if (car == null || CellLookup.isCompatible(pattern, car, newElem)) {
      // Each entry pairs the path with the substitution, or null for text hits.
      PhraseFinder.result = ConsList.cons(new ConsList(newElem, cell), PhraseFinder.result);
    }
    if (cflags == true) {
      if (ConsList.length(PhraseFinder.result) > 1)
        return true;
    }

    return false;
  }

  private static void expandSequence(MathElement phrase, MathElement par, MathElement pat,
      MathElement constrType, int maxPos, MathElement initialLimit, MathElement matchVec,
      String searchFlags) {
    boolean keepAccents = searchFlags.indexOf("A") >= 0;

    int iCurIndexP = 0;
    int iStartIndexP = -1;
    boolean bLen1 = true;

    MathElement plFirstKeep = par.getFirst();
    MathElement plCurP = plFirstKeep;
    MathElement lastKeep = null;
    MathElement list = phrase;

    StringBuffer abuf = new StringBuffer();
    // Stops when fewer children remain than phrase items still to match, e.g. three items left and
    // two children left.
    while (plCurP != null && ConsList.length(plCurP) >= ConsList.length(list)) {
      MathElement cKey = ConsList.car(list);
      String key = MathElement.toTextOrEmpty(cKey, '0', false);

      MathElement cLast = ConsList.car(plCurP);
      String text = StringUtil.normalize(MathElement.toTextOrEmpty(cLast, '0', false), searchFlags,
          keepAccents);

      boolean ok = false;
      boolean advance = bLen1;

      // Children before maxPos, blanks and text that normalizes to empty are stepped over, so
      // blanks inside a run do not break it.
      if (iCurIndexP < maxPos) {
        advance = true;
      } else if (cLast.getType() != TagKeys.tagBlanc && !text.equals("")) {
        if (cLast.getType() == TagKeys.tagMot && cKey.getType() == TagKeys.tagMot) {
          // Words must have equal normalized length, so only whole-word matches count here.
          if (key.length() == text.length()) {
            abuf.setLength(0);
            abuf.append(text);
            ok = StringUtil.matchesBuffer(key, abuf, 0);
          }
        } else if (cLast instanceof NumberFormula && cKey instanceof NumberFormula) {
          MathElement subst;
          // lastKeep carries the substitution from earlier formulas in the run, so variables must
          // bind consistently across it.
          subst = ExpressionUnifier.unifyWith(lastKeep, cLast, cKey);
          ok = subst != TagKeys.tagRien;
          if (ok) {
            lastKeep = subst;
          }
        }
      } else {
        advance = true;
      }
      if (ok) {
        if (bLen1) {
          iStartIndexP = iCurIndexP;
        }

        bLen1 = false;
        advance = true;

        list = ConsList.cdr(list);
        if (list == null) {
          MathElement copy = ConsList.copy(matchVec);
          // The recorded span runs from the first to the last matched child, including any skipped
          // blanks between them.
          MathElement subTmp = new ConsList(TagKeys.tagM);
          for (int ii = iStartIndexP; ii <= iCurIndexP; ++ii) {
            subTmp = ConsList.appendNewItem(subTmp, IntTerm.createFromCode(ii));
          }
          if (addMatch(pat, par, constrType, initialLimit, ConsList
              .appendNewItem(copy, subTmp), lastKeep))
            return;
          // After a full match the scan restarts one child after its start, so overlapping hits
          // are also found.
          advance = false;
        }
      }
      if (advance) {
        // Failing on a first item, or skipping a child, just moves on; a failure partway through a
        // run falls through to the restart.
        plCurP = ConsList.cdr(plCurP);
        ++iCurIndexP;
        continue;
      }
      // Restart the comparison one element after the previous start.
      ++iStartIndexP;
      iCurIndexP = iStartIndexP;
      bLen1 = true;
      // Restarting clears lastKeep so bindings from the abandoned attempt do not leak into the
      // next one.
      plCurP = ConsList.tailAt(plFirstKeep, iStartIndexP);
      list = phrase;
      lastKeep = null;
    }
  }
}
