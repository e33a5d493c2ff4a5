package app.editor;

import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StructureNumbering;
import app.format.TagKeys;
import app.format.TextFonts;
import app.format.TimeUtil;
import app.format.WordTerm;
import app.format.CellLookup;
import app2.AppState;
import app2.Messages;
import app.remote.ServerApi;
import rules.MessageDialogs;

import java.util.Date;

/**
 * Modifications de structure des paragraphes d'un document partagé
 */
public class TreeEditor {

  public TreeEditor() {}


  /**
   * Applique localement l'instruction indiquée
   *
   * @param seq vrai si doit remplacer tous les paragraphes
   * @param c une cellule
   * @param cmd une expression indiquant une demande et des paragraphes
   * @return true si l'opération a réussie
   */
  public static boolean applyCommand(boolean seq, EditorCell c, String cmd) {
    // cmd holds a date text, then two "(": for "abc (p) (q)" the date is "abc" and "(q)" is
    // parsed. Fewer than two "(" return false.
    int x = cmd.indexOf("(");
    if (x < 0) {
      return false;
    }
    String date = cmd.substring(0, x).trim();
    x = cmd.indexOf("(", x + 1);
    if (x < 0) {
      return false;
    }
    cmd = cmd.substring(x);

    /*
     * Analyse des paragraphes et création de leur identifiants
     */
    ConsList seg = new ConsList(600, 65);
    MathElement lst = MathElement.parseWithContext(c, cmd, true, "", seg);
    // In replace mode the list becomes an entry keyed IntTerm.spare1 holding a paragraph built
    // from seg, followed by the parsed pairs.
    if (seq) {
      c.rightOperand = ConsList.cons(new ConsList(IntTerm.spare1, LayoutBox.makeParagraph(seg, "")), lst);
      c.endDate = TimeUtil.parseDate(date);
      return true;
    }
    x = 0;
    // While locked, the paragraph at pointerPos is left out of the merge; otherwise the key is
    // built from 0.
    if (c.locked) {
      x = c.pointerPos;
    }
    int nb = applyChanges(c, c.rightOperand, lst, IntTerm.createFromCode(x));
    if (nb > 0) {
      c.endDate = TimeUtil.parseDate(date);
    }
    // True only when at least one paragraph was inserted; endDate moves only then.
    if (nb <= 0) {
      return false;
    } else {
      return true;
    }
  }


  /**
   * Insère dans data les paragraphes de st, sauf hiddenPara, et les retire de la liste en attente.
   *
   * @return le nombre de paragraphes insérés
   */
  private static int applyChanges(EditorCell c, MathElement data, MathElement st, MathElement hiddenPara) {
    MathElement o, k;
    int total = 0;
    while (st != null) {
      o = ConsList.car(st);
      k = ConsList.car(o);
      // Every key leaves pendingCursor, including the skipped one; keys are compared by reference.
      c.pendingCursor = ConsList.removeElement(c.pendingCursor, k);
      if (k != hiddenPara) {
        insertSorted(data, o);
        total++;
      }
      st = ConsList.cdr(st);
    }
    return total;
  }


  /**
   * Trie une liste de manière que les éléments apparaîssent dans leur ordre ascendant. Remplace ou ajoute l'élément donné.
   *
   * @param u une liste de type (index (hash , t) ) où index est un entier positif.
   * @param arg un élément de type (hash , t)
   */
  private static void insertSorted(MathElement u, MathElement arg) {
    // u's first cell is a header and never holds an entry, so u must be non-null. With ids 2, 5:
    // id 3 goes between them, id 5 replaces the content of the existing entry, id 9 is appended.
    MathElement e, prev;
    int first;
    int id = ConsList.carInt(arg);
    MathElement t = ConsList.second(arg);
    prev = u;
    u = ConsList.cdr(u);
    while (u != null) {
      e = ConsList.car(u);
      first = ConsList.carInt(e);
      if (first == id) {
        ConsList.setAt(e, 1, t);
        return;
      } else if (first > id) {
        ConsList.setCdr(prev, ConsList.cons(arg, u));
        return;
      }
      prev = u;
      u = ConsList.cdr(u);
    }
    ConsList.setCdr(prev, new ConsList(arg));
  }










  public static void refreshDocumentPath(EditorCell c, MathElement last) {
    String loc = "_" + c.suffix + "/";
    String arg;
    arg = ServerApi.appendFileAt(true, c.prefix, c.suffix, loc, "", 0);
    // Replace mode: the server reply replaces all paragraphs; the result is ignored.
    applyCommand(true, c, arg);
  }



  /**
   * Applique une modification de structure demandée par l'utilisateur, après avoir vérifié
   * que les paragraphes concernés peuvent être pris en main.
   *
   * @param c une cellule
   * @param u la liste des structures à comparer
   * @return la nouvelle valeur, ou null en cas d'échec
   */
  public static MathElement applyEdit(EditorCell c, MathElement u, Date date0, MathElement message) {

    MathElement st;

    try {
      // Result is tagErr, a one-element list holding the final value, or a longer list that needs
      // the ownership check and finishEdit.
      st = collectChanges(c, u, message);
      if (st != TagKeys.tagErr) {
        if (ConsList.cdr(st) == null) {
          /* rien à confirmer : renvoyer directement la nouvelle valeur */
          st = ConsList.car(st);
        } else {
          // The structure must not have changed since date0, otherwise the operation is abandoned.
          if (date0.compareTo(c.startDate) != 0) {
            System.out.println("Changement de structure pendant l'opération");
            return null;
          }

          u = c.resultValue;
          MathElement v = IntTerm.createFromCode(c.pointerPos);
          // Remembered before resultValue is cleared: a forced edit that includes the current
          // paragraph resets the pointer once it succeeds.
          boolean special = c.forced && ConsList.findCell(v, u) != null;

          c.resultValue = null;
          c.forced = false;

          // paragraphes concernés, hors paragraphe courant
          u = ConsList.removeElement(u, v);
          String s1;
          if (u != null) {
            s1 = MathElement.toPlainString(u);
            // The first and last characters of the printed list are dropped before it is sent to
            // the server.
            s1 = s1.substring(1, s1.length() - 1);


            c.container.clearAll();

            s1 = ServerApi.listControllablePara(true, c.prefix, c.suffix, AppState.getDisplayName(), c.spacing, s1);

            c.container.deleteCell();

            // When the server does not grant the paragraphs, resultSet refuses outright; otherwise
            // the user is asked whether to continue.
            if (!s1.startsWith("true")) {
              if (c.resultSet) {
                MessageDialogs.showMessage(
                  Messages.translate("des_paragraphes_en_cours")
                  + "\n" + Messages.translate("pas_operation"));
                return null;
              }

              if (!MessageDialogs.confirmYesNo("",
                Messages.translate("des_paragraphes_en_cours")
                + "\n" + Messages.translate("voulez_vous_operation"))) {
                return null;
              }
            }
          }

          st = finishEdit(c, st);
          if ((st != null) && (st != TagKeys.tagErr) && special) {
            c.sourceValue = TagKeys.tagRien;
            c.pointerPos = 0;
            c.locked = false;
          }
        }
      }
    } catch (Exception nx) {
      st = TagKeys.tagErr;
      c.container.deleteCell();
    }

    if (st == TagKeys.tagErr) {
      MessageDialogs.showMessage(Messages.translate("err_modif_struct"));
      return null;
    }
    // A null result is shown as impossible but still returned as null.
    if (st == null) {
      MessageDialogs.showMessage(Messages.translate("modif_struct_impossible"));
    }
    return st;
  }


  public static MathElement collectChanges(EditorCell c, MathElement u, MathElement lst0) {
    MathElement p, hash1, result, curhash, curcell;
    MathElement lst1, sug, e, comp;
    boolean proportional;
    lst1 = ConsList.car(u);
    p = ConsList.car(lst1);

    curhash = LiveActions.resolveTarget(p, ConsList.second(lst1), ConsList.third(lst1));

    // Only simple numbering is handled.
    if (!StructureNumbering.isSimpleNumbering(p)) {
      return TagKeys.tagErr;
    }
    result = MathElement.combineNodes(p, TagKeys.tagAjuster);
    // A non-null combine result means the structure changed, so it is laid out again and stored
    // back into the first entry.
    if (result != null) {
      p = LayoutBox.prepareDisplay(p, c.width, c.size);
      ConsList.setCar(lst1, p);
    }
    proportional = StructureNumbering.sameStructure(p, lst0);
    if (proportional) {
      sug = lst0;
    } else {
      sug = StructureNumbering.withSequentialNumbers(p);
    }
    result = new ConsList(lst1);
    // Keeps entries with the suggested structure whose resolved target equals the first entry's;
    // none are kept when that target is tagRien.
    for (lst1 = ConsList.cdr(u); lst1 != null; lst1 = ConsList.cdr(lst1)) {
      e = ConsList.car(lst1);
      comp = ConsList.car(e);
      hash1 = ConsList.second(e);
      curcell = ConsList.third(e);
      // garder les éléments de même structure et de même cible
      if (StructureNumbering.sameStructure(comp, sug)) {
        if (curhash != TagKeys.tagRien) {
          if (MathElement.areEqual(LiveActions.resolveTarget(comp, hash1, curcell), curhash)) {
            result = ConsList.appendNewItem(result, e);
          }
        }
      }
    }
    // The four-element form is read by finishEdit in this order: entries, structure, target,
    // suggestion.
    return (proportional) ? new ConsList(result) : new ConsList(result, p, curhash, sug);

  }



  public static MathElement finishEdit(EditorCell c, MathElement args) {
    MathElement p, oldp, target, inh;
    int since;
    p = ConsList.car(args);
    oldp = ConsList.second(args);
    target = ConsList.third(args);
    inh = ConsList.nthElement(args, 3);
    // One identifier is requested per numbered item of the suggestion; zero means none.
    since = StructureNumbering.countNumberedItems(inh);

    c.container.clearAll();

    p = applyDiff(c, p, oldp, target, since);

    // Only a null result gives control back to the server; tagErr does not.
    if (p == null) {
      ServerApi.returnControl(true, c.prefix, c.suffix, AppState.getDisplayName(), c.spacing);
    }

    c.container.deleteCell();

    return p;
  }

  /**
   * Attribue si besoin de nouveaux identifiants aux paragraphes, renumérote les paragraphes donnés
   * selon la structure modifiée, puis sauve la nouvelle structure.
   *
   * @param c une cellule
   * @param u les paragraphes à renuméroter
   * @param st la structure modifiée
   * @param hiddenPara le paragraphe caché
   * @param since le nombre d'identifiants à demander (0 si aucun)
   * @return les paragraphes mis à jour, null ou l'erreur en cas d'échec
   */

  public static MathElement applyDiff(EditorCell c, MathElement u, MathElement st, MathElement hiddenPara, int since) {

    MathElement e, k, result, numbered, changed;
    Date endDate;
    String replies;

    if (since != 0) {
      replies = ServerApi.getParagraphIds(true, c.prefix, c.suffix, "0", 1, since).trim();
      // An empty reply means no identifiers were granted.
      if (replies.equals("")) {
        return null;
      }


      // creer la liste des bindings
      MathElement[] m = new MathElement[1];

      m[0] = null;

      result = parseTokens(st, replies, m);

      if (result == null) {
        return TagKeys.tagErr;
      }

      // enregistrer les correspondances dans la liste numerotee
      applyChanges(c, c.rightOperand, m[0], IntTerm.spare1);

      /*
       *  Envoyer les paragraphes dont l'identifiant vient d'etre attribue
       */
      replies = " " + replies + " ";
      for (m[0] = c.rightOperand; m[0] != null; m[0] = ConsList.cdr(m[0])) {
        e = ConsList.car(m[0]);
        since = IntTerm.codeOf(ConsList.car(e));
        if (replies.indexOf(" " + since + " ") < 0) continue;

        if (!LiveActions.sendParaFile(c, since, ConsList.second(e))) {
          return null;
        }
      }
      numbered = StructureNumbering.withSequentialNumbers(result);
      changed = null;
      for (; u != null; u = ConsList.cdr(u)) {
        e = ConsList.car(u);
        // Each entry's tree takes the new identifiers; any mismatch aborts the whole edit.
        k = matchTree(ConsList.car(e), numbered);
        if (k == null) {
          return TagKeys.tagErr;
        }
        ConsList.setCar(e, k);
        changed = ConsList.appendNewItem(changed, e);
      }


    } else {
      changed = u;
      numbered = StructureNumbering.withSequentialNumbers(st);

    }

    // définir le temps maximal
    endDate = new Date();
    // Deadline two seconds after the save started.
    endDate.setTime(endDate.getTime() + 2000L);

    // sauvegarder la nouvelle structure
    st = c.leftOperand;
    c.leftOperand = numbered;
    String code = LiveActions.writeLive(c, "");
    // A non-empty code from writeLive means the save failed, so the previous structure is
    // restored.
    if (!code.equals("")) {
      c.leftOperand = st;
      return null;
    }
    Date now = new Date();
    // If saving took longer than two seconds, lastModified is set 100 ms past now.
    if (now.compareTo(endDate) > 0) {
      AppState.lastModified = now;
      AppState.lastModified.setTime(now.getTime() + 100L);
      if (AppState.zoomLevel > 0) {
        System.out.println("On met une date de clavier inactif");
      }
    }

    // repositionner le pointeur sur le paragraphe caché
    if (c.pointerPos > 0) {
      c.sourceValue = hiddenPara;
      if (hiddenPara != TagKeys.tagRien) {
        e = CellLookup.pairCell(hiddenPara, numbered);
        c.pointerPos = TextFonts.getIdValue(e);
      } else c.pointerPos = 0;
    }
    return changed;
  }


  /**
   * Effecture un raccordement entre les paragraphes 'orig et comp et renvoie orig avec ces mises à jour. Retourne null s'il y a la moindre difference entre orig et comp.
   *
   * @param orig un element
   * @param comp le "meme" actuel
   * @return l'element mis a jour (ou null)
   */
  private static MathElement matchTree(MathElement orig, MathElement comp) {
    MathElement f, g, r, v1, v2;
    int i1, i2;
    if (orig.getType() != TagKeys.tagParagraphe) {
      f = orig.getFirst();
      g = comp.getFirst();
      r = null;
      while ((f != null) && (g != null)) {
        v1 = matchTree(ConsList.car(f), ConsList.car(g));
        if (v1 == null) {
          return null;
        }
        r = ConsList.appendNewItem(r, v1);
        f = ConsList.cdr(f);
        g = ConsList.cdr(g);
      }
      // Child lists must have the same length.
      if ((f != null) || (g != null)) {
        return null;
      }
      return MathAtom.rebuildNode(orig, r);
    } else {
      v1 = MathAtom.firstChild(orig);
      v2 = MathAtom.firstChild(comp);
      if (MathAtom.isUnderOperator(v1)) {
        // ok si les deux sont en dessous
        if (!MathAtom.isUnderOperator(v2)) {
          return null;
        }
        // verifier que les deux sont identiques, mais ignorer le tailles
        v1 = matchTree(v1, v2);
        if (v1 == null) {
          return null;
        }
        // Rebuilt from the matched child and its label repeated once.
        return MathAtom.rebuildNode(orig, new ConsList(v1, WordTerm.ofRepeated(1, v1.getLabel())));
      } else {
        i1 = TextFonts.getIdValue(orig);
        i2 = TextFonts.getIdValue(comp);
        // comp must carry an identifier; orig without one takes it, and two different identifiers
        // fail.
        if (i2 == 0) {
          return null;
        }
        if (i1 == 0) {
          return TextFonts.withId(orig, "" + i2);
        }
        if (i1 != i2) {
          return null;
        }
        return orig;
      }
    }
  }

  public static void recomputeAll(EditorCell c, MathElement m) {

    for (MathElement p = m; p != null; ) {
      MathElement e = ConsList.car(p);
      p = ConsList.cdr(p);
      ConsList.setCar(e, StructureNumbering.expandNumberingAt(ConsList.car(e), c.rightOperand, c.pointerPos, c.pendingCursor));
    }
  }



  // FORMATAGE DES PARAGRAPHES


  public static void refreshLayout(EditorCell c) {

    int posmarque;
    posmarque = 0;
    // pointerPos counts only while the cell is locked; otherwise 0 is passed.
    if (c.locked) {
      posmarque = c.pointerPos;
    }
    c.currentValue = StructureNumbering.expandNumberingAt(c.currentValue, c.rightOperand, posmarque, c.pendingCursor);
  }







  /**
   * Attribue aux paragraphes sans identifiant les identifiants de la liste u (séparés par des espaces).
   *
   * @param toks la structure à compléter
   * @param u les identifiants disponibles
   * @param m m[0] reçoit les couples (identifiant, paragraphe)
   * @return la structure mise à jour, ou null si les identifiants manquent
   */
  public static MathElement parseTokens(MathElement toks, String u, MathElement[] m) {
    // The trailing space makes the last identifier end with a separator like the others.
    u = u + " ";
    return parseTokenBuffer(toks, new StringBuffer(u), m);
  }

  /**
   * The buffer is shared across the recursion, so identifiers are consumed in document order.
   */
  private static MathElement parseTokenBuffer(MathElement toks, StringBuffer u, MathElement[] m) {
    MathElement f, r, v1;
    int i1, i2;
    String str;

    if (toks.getType() != TagKeys.tagParagraphe) {
      f = toks.getFirst();
      r = null;
      while (f != null) {
        v1 = parseTokenBuffer(ConsList.car(f), u, m);
        if (v1 == null) {
          return null;
        }
        r = ConsList.appendNewItem(r, v1);
        f = ConsList.cdr(f);
      }
      return MathAtom.rebuildNode(toks, r);
    } else {
      v1 = MathAtom.firstChild(toks);
      if (MathAtom.isUnderOperator(v1)) {
        v1 = parseTokenBuffer(v1, u, m);
        if (v1 == null) {
          return null;
        }
        return MathAtom.rebuildNode(toks, new ConsList(v1, WordTerm.ofRepeated(1, v1.getLabel())));
      } else {
        i1 = TextFonts.getIdValue(toks);
        if (i1 > 0) {
          return toks;
        }
        i2 = u.indexOf(" ");
        // No space left means the identifiers have run out.
        if (i2 < 0) {
          return null;
        }
        str = u.substring(0, i2);
        // The token is consumed before it is checked; following spaces are skipped.
        u.delete(0, i2);
        while (u.length() > 0 && u.charAt(0) == ' ') {
          u.deleteCharAt(0);
        }

        i2 = StringUtil.parseNumberPrefix(str, 0, 0);
        // A zero from parseNumberPrefix aborts the whole assignment.
        if (i2 == 0) {
          return null;
        }
        toks = TextFonts.withId(toks, str);
        // mémoriser le couple (identifiant, paragraphe)
        m[0] = ConsList.appendNewItem(m[0],
          new ConsList(IntTerm.createFromCode(i2), toks));

        return toks;
      }
    }
  }

  // CommandProcessor names for the mode-5 edits
  public static MathElement mergeLive(EditorCell c, MathElement u, Date date0, MathElement message) {
    return applyEdit(c, u, date0, message);
  }

  public static MathElement sendLive(EditorCell c, MathElement args) {
    return finishEdit(c, args);
  }

  public static void installParagraphs(EditorCell c, MathElement m) {
    recomputeAll(c, m);
  }
}
