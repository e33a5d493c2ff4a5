/*
 * Fits a tree of paragraphs, sections, tables and documents to a target width, reads the tagged
 * markup that such trees are stored in, and edits and serializes them. Fitting starts at
 * fitToWidth and recurses through fitNode. Tables go to fitTable, which takes column widths from
 * measured cell minima (cached on nodes as tagLargeurMinCols and tagLargeurMin) and widens them by
 * any col-width list in the label. Fraction-like nodes go to fitSection, and other boxes get a new
 * (width, rem) body. isTextReady then turns that body into geometry: paragraphs break their
 * children into lines, titled types place one row, and other boxes stack children vertically.
 * Markup is read by parseMarkupBody, which uses readTag to find tags, parseText for quoted words
 * and parseMarkupUntil for table rows, while readTagStyle may change the board's mode; the static
 * nodes stay null until initConstants runs.
 */
package app.format;

import app2.AppState;
import app2.Messages;
import javax.swing.JOptionPane;
import rules.MessageDialogs;
import rules.Tokens;

/** Dispositif de mise en page : paragraphes, sections, tableaux et textes composes de ces elements.
Un paragraphe aligne ses fils horizontalement en les repartissant en lignes, les autres dispositifs
alignent leurs fils verticalement. */

public final class LayoutBox extends MathAtom
  { //**************************************************************************************champs
    /**
     * Default page box: after initConstants, an (800, 65) pair read by ConsList.carInt as width
     * and by ConsList.heightOf as rem, as wrapTopNode does with the pair it is given.
     */
    public static MathElement wideBox = null;
    /**
     * Narrow (300, 65) pair set by initConstants; blockWithDefault falls back to it when env is
     * null, so before initConstants that fallback passes null on.
     */
    public static MathElement narrowBox = null;
    /**
     * One-blank word with an empty label, set by initConstants.
     */
    public static MathElement emptyNode = null;
    /**
     * The prebuilt paragraph, section and document nodes here are all made by initConstants from
     * wideBox or narrowBox and are null before it runs.
     */
    public static MathElement pageNode = null;
    public static MathElement tableNode = null;
    public static MathElement columnNode = null;
    public static MathElement sectionNode = null;
    /**
     * First tag whose style readTagStyle reads; it is set once, never reset in this class, and
     * every later mode change passes it to setMode.
     */
    public static MathElement headTag = null;
    public static int nodeCount = 0;
  //**************************************************************************************methodes
    protected LayoutBox(MathElement type, MathElement body, MathElement children, String label)
      { super(type, body, children, label);
      }
    public static MathElement layoutAt(MathElement node, int width, int rem) { return fitToWidth(node, width, rem); }
    /**
     * wr is the rem the node was last fitted at, read from the (width, rem) body a LayoutBox
     * carries. fitNode keeps wr through the whole recursion so that styledColumnWidths can rescale
     * widths stored at that rem. Non-box nodes have no such body, so for them wr equals rem and no
     * rescaling happens.
     */
    public static MathElement fitToWidth(MathElement node, int width, int rem)
      { int wr = rem;
        if (node instanceof LayoutBox) wr = ConsList.heightOf(node.getBody());
        return fitNode(node, width, rem, wr);
      }
    private static MathElement fitNode(MathElement node, int width, int rem, int wr)
      { if (!AppState.canDrop && MathElement.combineNodes(node, TagKeys.tagAvecParagraphe) == null)
          return node;
        MathElement type = node.getType(), body = node.getBody(), children = node.getFirst();
        // Skips refitting: a LayoutBox with no tagAjuster entry, whose stored width is within 5 of
        // the target (stored 600, target 603 gives 3) and whose stored rem matches, is returned
        // unchanged.
        if (!AppState.canDrop && node instanceof LayoutBox && MathElement.combineNodes(node, TagKeys.tagAjuster) == null && Math.abs(width - ConsList.carInt(body)) < 5 && rem == ConsList.heightOf(body))
          return node; //deja ajuste a cette largeur
        // With canDrop set, plain formulas without tagAvecParagraphe and cached expressions are
        // not descended into.
        if (AppState.canDrop && (node instanceof NumberFormula && MathElement.combineNodes(node, TagKeys.tagAvecParagraphe) == null || node instanceof CachedExpression))
          return node;
        // Tables go to fitTable and fraction-like nodes to fitSection; everything else is rebuilt
        // below, with each child fitted to the same width.
        if (MathAtom.isUnderOperator(type)) return fitTable(node, width, rem, wr);
        else if (MathAtom.isFractionLike(type)) return fitSection(node, width, rem, wr);
        else
          { MathElement res = null, elem = body;
            // Only boxes get a new (width, rem) body; other nodes keep theirs, so the skip test
            // above can later compare against the stored pair.
            if (node instanceof LayoutBox) elem = new ConsList(width, rem);
            // Children are consed in reverse and reversed back once, which keeps their order while
            // building in a single pass.
            for (; children != null; children = ConsList.cdr(children))
              res = ConsList.cons(fitNode(ConsList.car(children), width, rem, wr), res);
            return MathAtom.buildNode(type, elem, ConsList.reverseInPlace(res), node.getLabel());
          }
      }
    /**
     * Fits every cell except the last of each visible row without a width limit. It then works out
     * the width left for the last column and refits those last cells to it.
     */
    private static MathElement fitSection(MathElement node, int width, int rem, int wr)
      //la derniere case de chaque ligne recoit la largeur laissee par les autres cases
      { MathElement res = fitCells(node, width, rem, wr);
        // A width of -1 means no limit: fitCells has already fitted every cell unbounded, so there
        // is nothing to share out.
        if (width == -1) return res;
        MathElement rows = res.getFirst(), row = null;
        boolean found;
        // Finds the first row whose first child is not tagCacher. The update clause sets found
        // after row has been read, so row holds that row when the loop stops.
        for (found = false; !found && rows != null; found = MathAtom.firstChild(row).getType() != TagKeys.tagCacher, rows = ConsList.cdr(rows))
          row = ConsList.car(rows);
        if (!found) return res;
        // The visible row's body is taken as its list of column widths.
        MathElement widths = row.getBody();
        // sum adds the scaled widths of all columns and last keeps the final one. So total - sum
        // is the box's overhead outside its columns, and sum - last is what the other columns
        // take.
        int total = res.getWidthAt(rem), sum = 0, last = 0;
        for (; widths != null; widths = ConsList.cdr(widths))
          { last = StyleUtil.scaleBy(rem, ConsList.carInt(widths));
            sum += last;
          }
        // The last column gets what remains after the overhead, two scaleBy(rem, 4) margins and
        // the other columns, never below 200. Example with scaleBy(rem, 4) = 3, width 600, total
        // 500, sum 400 and last 150: 600 - (100 + 6 + 250) = 244.
        int lastWidth = Math.max(200, width - (total - sum + 2 * StyleUtil.scaleBy(rem, 4) + (sum - last)));
        MathElement lines = res.getFirst(), newLines = null;
        for (; lines != null; lines = ConsList.cdr(lines))
          { MathElement line = ConsList.car(lines);
            if (MathAtom.firstChild(line).getType() != TagKeys.tagCacher)
              { MathElement cells = ConsList.reverseInPlace(ConsList.copy(line.getFirst()));
                MathElement newCells = ConsList.reverseInPlace(ConsList.setCar(cells, fitNode(ConsList.car(cells), lastWidth, rem, wr)));
                line = MathAtom.buildNode(line.getType(), null, newCells, line.getLabel());
              }
            newLines = ConsList.cons(line, newLines);
          }
        MathElement result = MathAtom.withChildren(res, ConsList.reverseInPlace(newLines));
        // Stores null under tagAjuster on the result, as fitCells and fitTable also do.
        MathElement.insertNode(result, null, TagKeys.tagAjuster);
        return result;
      }
    /**
     * Rebuilds each visible row with its cells fitted at width -1. When width is not -1, the last
     * cell is kept as it is so that fitSection can size it. Hidden rows (first child tagCacher)
     * are carried over unchanged.
     */
    private static MathElement fitCells(MathElement node, int width, int rem, int wr)
      //ajuste sans limite de largeur les cases, sauf la derniere de chaque ligne quand width != -1
      { MathElement cells = node.getFirst(), res = null;
        for (; cells != null; cells = ConsList.cdr(cells))
          { MathElement line = ConsList.car(cells);
            if (MathAtom.firstChild(line).getType() != TagKeys.tagCacher)
              { MathElement cell = line.getFirst(), newCells = null;
                for (; cell != null; cell = ConsList.cdr(cell))
                  { MathElement elem = ConsList.car(cell);
                    // cdr(cell) != null holds for every cell but the last.
                    if (width == -1 || ConsList.cdr(cell) != null)
                      elem = fitNode(elem, -1, rem, wr);
                    newCells = ConsList.cons(elem, newCells);
                  }
                line = MathAtom.buildNode(line.getType(), null, ConsList.reverseInPlace(newCells), line.getLabel());
              }
            res = ConsList.cons(line, res);
          }
        MathElement result = MathAtom.withChildren(node, ConsList.reverseInPlace(res));
        MathElement.insertNode(result, null, TagKeys.tagAjuster);
        return result;
      }
    /**
     * Builds one entry per column, up to the widest row's arity from MatrixLayout.maxArity. Each
     * entry is the widest cell in that column, raised to esp when esp > 0. The list is cached on
     * the node under tagLargeurMinCols; once it is stored, later calls return it without reading
     * rem or esp.
     */
    public static MathElement columnWidths(MathElement node, int rem, int esp)
      //cree la liste des largeurs minimales requises pour les colonnes d'une matrice
      { MathElement listRes = MathElement.combineNodes(node, TagKeys.tagLargeurMinCols);
        if (listRes != null) return listRes;
        int nbCols = MatrixLayout.maxArity(node);
        for (int col = 0; col < nbCols; col++)
          { int mCol = maxCellWidth(node, col, rem);
            if (esp > 0) mCol = Math.max(mCol, esp);
            listRes = ConsList.appendNewItem(listRes, IntTerm.createFromCode(mCol));
          }
        MathElement.insertNode(node, listRes, TagKeys.tagLargeurMinCols);
        return listRes;
      }
    /**
     * Rows whose first child is tagCacher do not count; when no row is visible the result is 0.
     */
    public static int maxCellWidth(MathElement node, int col, int rem)
      { int maxCol = 0;
        MathElement line = node.getFirst();
        for (; line != null; line = ConsList.cdr(line))
          { MathElement ligne = ConsList.car(line), cell = MathAtom.firstChild(ligne);
            if (cell.getType() != TagKeys.tagCacher)
              maxCol = Math.max(maxCol, measureWidth(MathAtom.childAt(ligne, col), rem));
          }
        return maxCol;
      }
    /**
     * The result is cached under tagLargeurMin. Tables are measured as a row of columns, other
     * boxes as their widest child, and leaves by their width at rem.
     */
    private static int measureWidth(MathElement node, int rem)
      //fournit la largeur minimale du noeud
      { int wr, mem;
        MathElement mem1 = MathElement.combineNodes(node, TagKeys.tagLargeurMin);
        if (mem1 != null) return IntTerm.intValue(mem1);
        else if (node.getType() == TagKeys.tagTableau) wr = measureLine(node, rem);
        else if (node instanceof LayoutBox)
          { boolean isPar = (node.getType() == TagKeys.tagParagraphe);
            MathElement res = node.getFirst();
            wr = 0;
            while (res != null)
              {
                MathElement l = ConsList.car(res);
                res = ConsList.cdr(res);
                mem = measureWidth(l, rem);
                // Inside a paragraph, a child and the blank after it count as one unit, because
                // layoutRows never breaks a line on a blank. For example, a 90-wide word and a
                // 10-wide blank give 100.
                if (isPar && res != null)
                  { MathElement blanc = ConsList.car(res);
                    if (blanc.getType() == TagKeys.tagBlanc)
                      { res = ConsList.cdr(res);
                        mem += blanc.getWidthAt(rem);
              }     }
                wr = Math.max(wr, mem);
          }   }
        else wr = node.getWidthAt(rem);
        MathElement.insertNode(node, IntTerm.createFromCode(wr), TagKeys.tagLargeurMin);
        return wr;
    }   private static int measureLine(MathElement node, int rem)
      { MathElement res = columnWidths(node, rem, 0);
        // esp is 16, scaled first by the node's size percent and then by rem.
        int esp = StyleUtil.scaleBy(rem, StyleUtil.scaleBy(node.getSizePercent(), 16)), wl = -esp;
        while (res != null)
          { wl += esp + ConsList.carInt(res);
            res = ConsList.cdr(res);
          }
        return wl;
      }
    /**
     * Returns the list parsed from the text between "col-width:" and the next ";" of the label's
     * style suffix, or null when the token is absent. Any exception, including the failing
     * substring when no ";" follows, also yields null.
     */
    public static MathElement parseColWidth(MathElement node)
      //si l'etiquette contient "col-width: `liste-largeurs-colonnes`;", la liste est la valeur recherchee
      { try
          { String style = StyleUtil.suffixStyle(node.getLabel());
            String token = "col-width:";
            int wip = style.indexOf(token);
            if (wip < 0) return null;
            int wfp = style.indexOf(";", wip);
            style = style.substring(wip + token.length(), wfp);
            return MathElement.parseWithContext(null, style, true, "", null);
          }
        catch (Exception e) {return null;}
      }
    /**
     * Computes the per-column widths that fitTable will use. When the node has a tagEspacerCols
     * entry, every column gets at least 80% of width shared evenly: width 600 over 3 columns gives
     * 600*8/30 = 160. A col-width list in the style, in the form fitTable writes into labels, then
     * raises every column whose asked width is larger.
     */
    private static MathElement styledColumnWidths(MathElement node, int width, int rem, int wr)
      //largeurs minimales des colonnes, elargies par celles demandees dans le style
      { int nbCols = MathAtom.countChildren(MathAtom.firstChild(node));
        int esp = 0;
        if (MathElement.combineNodes(node, TagKeys.tagEspacerCols) != null) esp = width * 8 / (10 * nbCols);
        // Stores null under tagEspacerCols once esp has been read.
        MathElement.insertNode(node, null, TagKeys.tagEspacerCols);
        MathElement res = columnWidths(node, rem, esp);
        try
          { String style = StyleUtil.suffixStyle(node.getLabel());
            String token = "col-width:";
            int wip = style.indexOf(token);
            if (wip >= 0)
              { int wfp = style.indexOf(";", wip);
                MathElement wanted = MathElement.parseWithContext(null, style.substring(wip + token.length(), wfp), true, "", null);
                // Only columns present in both lists are compared, so extra asked widths or extra
                // columns are ignored.
                int min = Math.min(ConsList.length(wanted), ConsList.length(res));
                for (int col = 0; col < min; col++)
                  { int current = ConsList.intAt(res, col);
                    int asked = ConsList.intAt(wanted, col);
                    // Asked widths were recorded at rem wr, so they are rescaled to the current
                    // rem: 120 asked at wr 65 becomes 240 at rem 130.
                    if (rem != wr) asked = asked * rem / wr;
                    if (asked > current) ConsList.setAt(res, col, IntTerm.createFromCode(asked));
                  }
                return res;
              }
          }
        catch (Exception e) {}
        return res;
      }
    /**
     * Fits each visible row's cells to their column widths. It then records those widths in the
     * result's label as col-width, so that a later fit reads them back through styledColumnWidths
     * as minimums.
     */
    private static MathElement fitTable(MathElement node, int width, int rem, int wr)
      { MathElement rows = node.getFirst(), res = null;
        MathElement widths = styledColumnWidths(node, width, rem, wr);
        for (; rows != null; rows = ConsList.cdr(rows))
          { MathElement line = ConsList.car(rows);
            if (MathAtom.firstChild(line).getType() != TagKeys.tagCacher)
              { MathElement cells = line.getFirst(), newCells = null, colWidths = widths;
                for (; cells != null; cells = ConsList.cdr(cells))
                  { MathElement cell = ConsList.car(cells);
                    // Every cell of a visible row must be a section; otherwise the whole table is
                    // replaced by an empty brace.
                    if (cell.getType() != TagKeys.tagSection)
                      { System.out.println("Une case de tableau n'est pas une section");
                        return MathAtom.emptyBrace("");
                      }
                    // colWidths advances together with cells, so the n-th cell gets the n-th
                    // width.
                    newCells = ConsList.cons(fitNode(cell, ConsList.carInt(colWidths), rem, wr), newCells);
                    colWidths = ConsList.cdr(colWidths);
                  }
                line = MathAtom.buildNode(line.getType(), null, ConsList.reverseInPlace(newCells), line.getLabel());
              }
            res = ConsList.cons(line, res);
          }
        // The new label is the base style, then "%col-width:", the widths as text and ";", which
        // is the form parseColWidth and styledColumnWidths look for.
        String label = StyleUtil.baseStyle(node.getLabel()) + "%col-width:" + MathElement.toText(widths, '0', false) + ";";
        MathElement result = MathAtom.buildNode(node.getType(), node.getBody(), ConsList.reverseInPlace(res), label);
        MathElement.insertNode(result, null, TagKeys.tagAjuster);
        return result;
      }
    public static MathElement layout(MathElement node, int width, int rem) { return prepareDisplay(node, width, rem); }
    /**
     * Fits the tree, computes the root's geometry through isTextReady, and copies four attributes
     * onto the new root.
     */
    public static MathElement prepareDisplay(MathElement node, int width, int rem)
      { StringUtil.info("debut prepareAffichage");
        // 10 units are kept as a margin: a width of 800 fits the tree to 790.
        MathElement res = fitToWidth(node, width - 10, rem);
        StringUtil.info("milieu prepareAffichage");
        ((MathAtom) res).isTextReady();
        StringUtil.info("fin prepareAffichage");
        copyAttributes(node, res);
        return res;
    }   public static void copyLayout(MathElement node, MathElement res) { copyAttributes(node, res); }
    /**
     * Copies the tagCommande, tagExplication, tagSelectionDrop and tagEquivalent entries from node
     * to res, so a rebuilt tree keeps them on its root; an absent entry is copied as null.
     */
    public static void copyAttributes(MathElement node, MathElement res)
      { MathElement.insertNode(res, MathElement.combineNodes(node, TagKeys.tagCommande), TagKeys.tagCommande);
        MathElement.insertNode(res, MathElement.combineNodes(node, TagKeys.tagExplication), TagKeys.tagExplication);
        MathElement.insertNode(res, MathElement.combineNodes(node, TagKeys.tagSelectionDrop), TagKeys.tagSelectionDrop);
        MathElement.insertNode(res, MathElement.combineNodes(node, TagKeys.tagEquivalent), TagKeys.tagEquivalent);
      }
    /**
     * Turns the (width, rem) body into this box's width, ascent and descent and into the placement
     * of each child, dispatching on the box type.
     */
    @Override
    public void isTextReady()
      { if (width >= 0) return;  //deja prepare
        // The body is the (width, rem) pair that fitNode stored.
        int nodeWidth = ConsList.carInt(getBody());
        int rem = ConsList.heightOf(getBody());
        if (getType() == TagKeys.tagParagraphe) //layout specific de ce type
          { layoutRows(nodeWidth, rem);
            return;
          }
        if (combineNodes(getType(), TagKeys.tagTitre) != null) //idem
          { layoutLines(nodeWidth, rem);
            return;
          }
        //cas generique de positionnement des fils, en colonne
        int intervalle = StyleUtil.scaleBy(rem, 4), ecart = 0;
        if (getType() == TagKeys.tagCorps)
          ecart = intervalle;
        int posSousNoeud;
        if (getType() == TagKeys.tagSection)
          posSousNoeud = intervalle;
        else posSousNoeud = ecart;
        // Each subscript entry is (spare1, y, child), where y is the top of the child; superscript
        // stays null in this case.
        superscript = null; subscript = null;
        // The width is never below the body width and is widened to
        // the widest child.
        width = nodeWidth;
        MathElement node = getFirst();
        for (; node != null; node = ConsList.cdr(node))
          { MathElement honor = ConsList.car(node);
            width = Math.max(width, honor.getWidthAt(rem));
            subscript = ConsList.appendNewItem(subscript, new ConsList(spare1, createFromCode(posSousNoeud), honor));
            // Example with a gap of 4: in a section, children 20 and 30 high sit at y 4 and 24 and
            // the descent ends at 54. A tagCorps box places them at 4 and 28 and ends at 62.
            posSousNoeud += honor.getDescentAt(rem) + honor.getAscentAt(rem) + ecart;
          }
        // All height goes below the baseline: ascent is 0 and descent is the y reached.
        ascent = 0;
        descent = posSousNoeud;
      }
    /**
     * Non-boxes give 0. A paragraph gives the value read from its own node, and any other box adds
     * that value to its first child's count, recursing down the first-child chain.
     */
    public static int countLevels(MathElement node)
      { if (!(node instanceof LayoutBox)) return 0;
        int levels = ConsList.heightOf(ConsList.car(node.getRight()));
        if (node.getType() == TagKeys.tagParagraphe)
          return levels;
        else return levels + countLevels(MathAtom.firstChild(node));
      }
    /**
     * Used for types that have a tagTitre property: the box keeps the given width and holds its
     * first child as a single row.
     */
    public void layoutLines(int width, int rem)
      { MathElement row = ConsList.car(getFirst());
        int width0 = ConsList.carInt(row.getBody());
        int intervalle = StyleUtil.scaleByProduct(rem, getSizePercent(), 4);
        this.width = width; ascent = 0;
        descent = intervalle + row.getDescentAt(rem) + row.getAscentAt(rem) + intervalle;
        MathElement elem = new ConsList(this.width, ascent, descent);
        superscript = null;
        // The one superscript entry carries the type, the box dimensions, and intervalle plus the
        // row's countLevels.
        superscript = ConsList.appendNewItem(superscript, new ConsList(spare1, spare1, getType(), elem, createFromCode(intervalle + countLevels(row))));
        subscript = null;
        // The single row is right-aligned at x = width - width0, with intervalle above it.
        // height adds intervalle both above and below the row.
        subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode(width - width0), createFromCode(intervalle), row));
      }
    /**
     * Handles each line whose type appears in the node's tagChamps list and has a tagTitre string.
     * It measures "name:" and fits the line's first child into the width left beside it, with a
     * minimum of 50. The fitted line replaces its entry in the given list through setCar, so the
     * caller's list itself changes and nothing is returned.
     */
    public static void applyColumnWidths(MathElement node, MathElement width, MathElement lines)
      //ajuste a la largeur restante le contenu des lignes titrees dont le type figure dans les champs du noeud
      { if (ConsList.car(width) == TagKeys.tagDimension)
          width = ConsList.second(width);
        int width1 = ConsList.carInt(width), rem = ConsList.heightOf(width),
            uc = 8, larg, mem;
        MathElement fields = combineNodes(node, TagKeys.tagChamps);
        while (lines != null)
          { MathElement line = ConsList.car(lines);
            if (ConsList.findCell(line.getType(), fields) != null)
              { String nom = stringProperty(line.getType(), TagKeys.tagTitre);
                if (nom != null)
                  { larg = TextFonts.measureWidth(nom + ":", line.getLabel());
                    // The title width is "name:" with uc (8) on each side, then scaled with rem
                    // and the line's size in percent.
                    mem = uc + larg + uc;
                    larg = StyleUtil.scaleByProduct(rem, line.getSizePercent(), mem);
                    // Example: width1 600 and a scaled title width of 120 leave 480; a title width
                    // of 580 would leave 20, which is raised to 50.
                    MathElement fitted = fitToWidth(MathAtom.firstChild(line), Math.max(50, width1 - larg), rem);
                    ConsList.setCar(lines, MathAtom.withChildren(line, new ConsList(fitted)));
                  }
              }
              // The cursor moves on for every line, whether or not that line was refit.
              lines = ConsList.cdr(lines);
          }
      }
    /**
     * Builds subscript as one (x, y, child) entry per child. height is the y reached after
     * the last line.
     */
    private void layoutRows(int width, int rem)
      //repartit les fils du paragraphe en lignes ne depassant pas la largeur donnee
      { MathElement node = getFirst();
        boolean justify;
        // Lines are centred only when the align attribute is exactly "center"; otherwise they
        // start at x 0.
        justify = TextFonts.getAttributeValue(this, "align").equals("center");
        int lineWidth = 0, wr = 0, posSous = 0;
        int ascent1 = 0, descent1 = 0, prov, space, space1;
        // height3 is the horizontal padding put on each side of a formula. height4, scaled by the
        // formula's size percent, lifts the formula above the text baseline.
        int height3 = StyleUtil.scaleBy(rem, 4);
        int height4 = StyleUtil.scaleBy(rem, 6);
        this.width = width;
        superscript = null;
        subscript = null;
        // node_saught marks the first child of the line being built; the line is the run from it
        // up to node.
        MathElement node_saught = node;
        while (node != null)
          { MathElement fils = ConsList.car(node);
            MathElement fils2 = ConsList.second(node);
            if (fils instanceof NumberFormula)
              prov = height3;
            else prov = 0;
            // A formula adds height3 before it when the line already has content, and again after
            // it further down.
            if (wr > 0) wr += prov;
            wr += fils.getWidthAt(rem);
            int width1 = wr;
            if (fils2 != null && fils2.getType() == TagKeys.tagBlanc) width1 += fils2.getWidthAt(rem);
            boolean bool;
            // A break happens only for a non-blank child that would overflow a line that already
            // holds something. So a blank never causes a break, and an oversized first item still
            // gets a line of its own.
            if (width1 > width && fils.getType() != TagKeys.tagBlanc && node_saught != node)
              bool = true;
            else if (fils2 == null)
              { if (wr > 0) wr += prov;
                if (fils instanceof NumberFormula)
                  space = StyleUtil.scaleBy(fils.getSizePercent(), height4);
                else space = 0;
                ascent1 = Math.max(ascent1, fils.getAscentAt(rem) + space);
                descent1 = Math.max(descent1, fils.getDescentAt(rem) - space);
                node = ConsList.cdr(node);
                bool = true;
              }
            else bool = false;
            // When bool is set, the pending line is placed. After an overflow the current child
            // has not been consumed, so it is examined again as the start of the next line.
            if (bool)
              { //place la ligne formee des fils de node_saught a node
                int posSous_precedent;
                // Centring uses lineWidth, the width measured up to the last child accepted by the
                // overflow test; a 220-wide line in width 300 starts at x 40.
                if (justify) posSous_precedent = Math.max(0, (width - lineWidth) / 2);
                else posSous_precedent = 0;
                for (; node_saught != node; node_saught = ConsList.cdr(node_saught))
                  { MathElement elem = ConsList.car(node_saught);
                    if (elem instanceof NumberFormula)
                      space = height3;
                    else space = 0;
                    if (posSous_precedent > 0) posSous_precedent += space;
                    if (elem instanceof NumberFormula)
                      space1 = StyleUtil.scaleBy(elem.getSizePercent(), height4);
                    else space1 = 0;
                    // y is the line top plus the line's tallest ascent, which is the shared
                    // baseline, raised by space1 for formulas.
                    subscript = ConsList.appendNewItem(subscript, new ConsList(createFromCode(posSous_precedent), createFromCode(posSous + ascent1 - space1), elem));
                    // Delimiter operators are also recorded in decorations, with their own width,
                    // ascent and descent at their own size in percent.
                    if (MathAtom.isDelimiterOperator(elem))
                      { MathElement attributes = new ConsList(elem.getWidthAt(elem.getSizePercent()), elem.getAscentAt(elem.getSizePercent()), elem.getDescentAt(elem.getSizePercent()));
                        decorations = ConsList.appendNewItem(decorations, new ConsList(createFromCode(posSous_precedent), createFromCode(posSous + ascent1 - space1), elem.getType(), attributes));
                      }
                    posSous_precedent = posSous_precedent + elem.getWidthAt(rem) + space;
                  }
                // The next line starts below this line's ascent and descent plus scaleBy(rem, 6).
                posSous = posSous + StyleUtil.scaleBy(rem, 6) + ascent1 + descent1;
                lineWidth = 0;
                wr = 0;
                ascent1 = 0;
                descent1 = 0;
                // continue re-enters the loop without advancing node, unless the last-child branch
                // has already done so.
                continue;
              }
            // The box width starts at the given width and only
            // grows with wider lines.
            lineWidth = wr;
            this.width = Math.max(this.width, lineWidth);
            if (wr > 0) wr += prov;
            if (fils instanceof NumberFormula)
              space = StyleUtil.scaleBy(fils.getSizePercent(), height4);
            else space = 0;
            ascent1 = Math.max(ascent1, fils.getAscentAt(rem) + space);
            descent1 = Math.max(descent1, fils.getDescentAt(rem) - space);
            node = ConsList.cdr(node);
          }
        // descent is the y reached below the last line, so all the height is below the baseline.
        ascent = 0;
        descent = posSous;
      }
    /**
     * Returns one paragraph holding the node's content. A leaf is wrapped and a paragraph is kept.
     * A section's paragraphs have their children joined into one paragraph under the first
     * paragraph's label. Other boxes are first merged into a section.
     */
    public static MathElement wrapInSection(MathElement node, MathElement width)
      //rend un paragraphe regroupant le contenu du noeud
      { if (!(node instanceof LayoutBox))
          return MathAtom.buildNode(TagKeys.tagParagraphe, width, new ConsList(node), "");
        else if (node.getType() == TagKeys.tagParagraphe)
          return node;
        else if (node.getType() == TagKeys.tagSection)
          { MathElement node1 = node.getFirst(), node2 = null;
            node = ConsList.car(node1);
            for (; node1 != null; node1 = ConsList.cdr(node1))
              node2 = ConsList.concat(node2, ConsList.copy(ConsList.car(node1).getFirst()));
            // node was reset to the first paragraph only to take its label; width becomes the new
            // body.
            return MathAtom.buildNode(TagKeys.tagParagraphe, width, node2, node.getLabel());
          }
        else return wrapInSection(mergeSections(node, width), width);
      }
    /**
     * Gathers every paragraph found under the node with flattenText and puts them in one new
     * section whose body is width. Paragraphs whose body differs from width are rebuilt with it.
     * Returns null when no paragraph is found, and returns leaves and paragraphs unchanged.
     */
    public static MathElement mergeSections(MathElement node, MathElement width)
      //regroupe les paragraphes du noeud dans une section de la largeur donnee
      { if (node.getType() == TagKeys.tagParagraphe) return node;
        if (!(node instanceof ConsList || node instanceof LayoutBox)) return node;
        MathElement items = flattenText(node);
        if (items == null) return null;
        for (MathElement elements = items; elements != null; elements = ConsList.cdr(elements))
          { MathElement element = ConsList.car(elements);
            if (!MathElement.areEqual(element.getBody(), width))
              ConsList.setCar(elements, MathAtom.buildNode(element.getType(), width, ConsList.copy(element.getFirst()), element.getLabel()));
          }
      return MathAtom.buildNode(TagKeys.tagSection, width, items, ""); }
    /**
     * Collects paragraphs in document order. A paragraph gives itself, a section gives a copy of
     * its child list, and boxes or plain lists give the concatenation of their children's results;
     * other nodes give null.
     */
    public static MathElement flattenText(MathElement node)
      { if (node.getType() == TagKeys.tagParagraphe) return new ConsList(node);
        else if (node.getType() == TagKeys.tagSection) return ConsList.copy(node.getFirst());
        else if (!(node instanceof LayoutBox) && !(node instanceof ConsList)) return null;
        MathElement res = null, node_reste = node;
        if (node instanceof LayoutBox) node_reste = node.getFirst();
        for (; node_reste != null; node_reste = ConsList.cdr(node_reste))
          res = ConsList.concat(res, flattenText(ConsList.car(node_reste)));
        return res;
      }
    public static MathElement asParagraph(MathElement node, MathElement width) { return ensureSection(node, width); }
    /**
     * Leaves become a paragraph, and a paragraph is put in a new section. Sections pass through,
     * and other boxes or lists are merged by mergeSections. A fresh section with an empty style is
     * built when mergeSections finds no paragraph.
     */
    public static MathElement ensureSection(MathElement node, MathElement width)
      { if (!(node instanceof ConsList))
          { if (!(node instanceof LayoutBox))
              node = MathAtom.buildNode(TagKeys.tagParagraphe, width, new ConsList(node), "");
            if (node.getType() == TagKeys.tagParagraphe)
              return MathAtom.buildNode(TagKeys.tagSection, width, new ConsList(node), "");
          }
        if (node.getType() == TagKeys.tagSection) return node;
        node = mergeSections(node, width);
        if (node != null) return node;
        return makeSection(width, "");
      }
    /**
     * Reads words from the character after the opening double quote up to the closing one, leaving
     * index[0] just past it, and returns them in order. toClose starts with a "!style!" symbol,
     * grows with each [...] group, and is handed to every element parse.
     */
    protected static MathElement parseText(StringBuffer buffer, int[] index, boolean strict, String style)
      //parse a list of words up to the closing double quote
      {
        int length = buffer.length();
        int[] index2 = new int[3];
        MathElement[] toClose = new MathElement[1];
        toClose[0] = new ConsList(Symbol.ofLiteral("!" + style + "!"));
        MathElement elem = null;
        index[0]++;
        while (true)
          { boolean space = false;
            if (index[0] < length && readTag(buffer, index[0], index2) == null)
              { if (StringUtil.startsWithAt(FormulaInsertion.CURSOR_MARK, buffer, index[0]))
                  { if (elem != null) //a token precedes the cursor
                      elem = ConsList.cons(ExprBuilder.build(TagKeys.tagFin, ConsList.car(elem)), ConsList.cdr(elem));
                    else
                      space = true;  //at the list beginning
                    index[0] += FormulaInsertion.CURSOR_MARK.length();
                    // With the mark at the buffer end, the next pass finds nothing left and takes
                    // the missing-quote branch.
                    if (index[0] >= length)
                      continue;
                  }
                char charac = buffer.charAt(index[0]);
                if (charac != '"')
                  { if (charac == '[')
                      { parseQuoted(buffer, index, toClose);
                        continue;
                      }
                    MathElement elem1;
                    // A leading space reads an element in mode 'B'; anything else reads one in
                    // mode 'M'.
                    if (charac == ' ') elem1 = MathAtom.parseElement('B', buffer, index, strict, toClose);
                    else elem1 = MathAtom.parseElement('M', buffer, index, strict, toClose);
                    if (elem1 != null)
                      { if (space)
                          elem1 = ExprBuilder.build(TagKeys.tagDevant, elem1);
                        elem = ConsList.cons(elem1, elem);
                      }
                    continue;
                  }
                index[0]++;
              }
            else StringUtil.error("reading, double quote missing");
            return ConsList.reverseInPlace(elem);
          }
    }   public static void parseQuoted(StringBuffer buffer, int[] index, MathElement[] toClose)
      { index[0]++;
        String chaine = MathAtom.readUntilQuote(buffer, index);
        if (chaine.equals("")) toClose[0] = ConsList.cons(ConsList.car(toClose[0]), toClose[0]);
        else toClose[0] = ConsList.cons(Symbol.ofLiteral(chaine), toClose[0]);
      }
    /**
     * Only the space character is skipped, not tabs or line breaks.
     */
    public static void skipSpaces(StringBuffer buffer, int[] index)
      { int length = buffer.length();
        while (index[0] < length && buffer.charAt(index[0]) == ' ')
          index[0]++;
      }
    /**
     * Children arrive in reverse reading order, as the parsers cons them, and are reversed here;
     * null children give null instead of an empty node.
     */
    private static MathElement wrapParagraphNode(MathElement type, MathElement body, MathElement children, String label)
      { MathElement node = null;
        if (children != null)
          node = MathAtom.buildNode(type, body, ConsList.reverseInPlace(children), label);
        return node;
      }
    /**
     * Starts parseMarkupBody with an empty toClose, so a top-level math block is returned on its
     * own.
     */
    protected static MathElement parseMarkup(BoardView board, StringBuffer buffer, int[] index, boolean strict, String style, boolean compute, MathElement env)
      { MathElement[] toClose = new MathElement[1];
        toClose[0] = null;
        return parseMarkupBody(board, buffer, index, strict, style, compute, env, toClose);
      }
    /**
     * Reads table rows up to position end. Each row runs to the next Tokens.rowEnd, and its cells
     * are split at Tokens.cellSeparator. Rows become tagCuisine nodes inside a tagTable labelled
     * with style.
     */
    private static MathElement parseMarkupUntil(BoardView board, StringBuffer buffer, int[] index, boolean strict, String style,
            boolean compute, MathElement env, int end)
      { int[] index2 = new int[3];
        MathElement node = null;
        while (true)
          { int i = buffer.indexOf(Tokens.rowEnd, index[0]);
            // The table is returned once the next row end is missing or lies at or past end, so a
            // row without its own row end before end is not read.
            if (i < 0 || i >= end)
              return MathAtom.buildNode(TagKeys.tagTable, null, node, style);
            MathElement elem = null;
            boolean cont = true;
            while (cont)
              { int newIndex = index[0];
                skipSpaces(buffer, index);
                // A cell that opens with a math tag is parsed as a block. Any other cell is the
                // raw text up to the next separator in this row, or up to the row end.
                if (readTag(buffer, index[0], index2) == TagKeys.tagMath && index2[2] == 0)
                  elem = ConsList.appendNewItem(elem, MathAtom.parseBlock(board, buffer, index, strict, StyleUtil.baseStyle(style), compute, env));
                else
                  { index[0] = newIndex;
                    int k = buffer.indexOf(Tokens.cellSeparator, index[0]);
                    // A separator beyond the row end belongs to a later row, so the cell stops at
                    // the row end.
                    if (k < 0 || k > i) k = i;
                    MathElement cell = MatrixLayout.textRow(buffer.substring(index[0], k), style);
                    index[0] = k;
                    elem = ConsList.appendNewItem(elem, cell);
                  }
                skipSpaces(buffer, index);
                int j = buffer.indexOf(Tokens.cellSeparator, index[0]);
                // j <= i keeps the separator within this row; otherwise the row's cells are done.
                if (j >= 0 && j <= i) index[0] += Tokens.cellSeparator.length();
                else cont = false;
              }
            node = ConsList.appendNewItem(node, MathAtom.buildNode(TagKeys.tagCuisine, null, elem, style));
            skipSpaces(buffer, index);
            i = buffer.indexOf(Tokens.rowEnd, index[0]);
            if (i >= 0 && i < end)
              index[0] += Tokens.rowEnd.length();
          }
      }
    /**
     * Recursive descent over tagged markup. toClose is a stack shared with nested calls and with
     * parseText: an opening tag pushes itself and its closing tag pops it. Children are consed
     * onto elem in reverse, and wrapParagraphNode restores their order. Returns the closed
     * element, or what was read when the buffer ends or an unmatched closing tag appears.
     */
    protected static MathElement parseMarkupBody(BoardView board, StringBuffer buffer, int[] index, boolean strict, String style,
            boolean compute, MathElement env, MathElement[] toClose)
      { int[] index2 = new int[3];
        String[] newStyle = new String[1];
        MathElement elem = null, openTag = null, tag, node, res;
        String modeLabel = "";
        while (index[0] < buffer.length())
          { skipSpaces(buffer, index);
            if (index[0] >= buffer.length()) break;
            tag = readTag(buffer, index[0], index2);
            // index2[2] is 1 for a closing tag and 0 for an opening one.
            if (tag == TagKeys.tagTabular && index2[2] == 0)
              { String closeToken = NumberFormats.closeTabularTag();
                int xIndex = buffer.indexOf(closeToken, index[0]), end;
                // Without a closing tabular tag, the table runs to the buffer end; in both cases
                // the index ends at end.
                if (xIndex < 0) end = buffer.length();
                else end = (xIndex + closeToken.length());
                index[0] = index2[0]+1;
                try {node = parseMarkupUntil(board, buffer, index, strict, style, compute, env, end);}
                catch (Exception e) {node = MathAtom.emptyBrace("");}
                elem = ConsList.cons(node, elem);
                index[0] = end;
              }
            else if (tag == TagKeys.tagMath && index2[2] == 0)
              { node = MathAtom.parseBlock(board, buffer, index, strict, StyleUtil.baseStyle(style), compute, env);
                // With nothing open (toClose null), a math block is the whole result.
                if (toClose[0] == null) return node;
                elem = ConsList.cons(node, elem);
              }
            else if (openTag == null)
              { if (tag == null)
                  index[0]++;
                else if (index2[2] == 1) //close tag without an open tag
                  { if (elem == null) return null;
                    if (ConsList.length(elem) == 1) return ConsList.car(elem);
                    return wrapParagraphNode(tag, env, elem, style);
                  }
                else //opening an enclosing element
                  { openTag = tag;
                    toClose[0] = ConsList.cons(openTag, toClose[0]);
                    modeLabel = MathElement.toText(openTag, '0', false);
                    readTagStyle(board, buffer, index[0], newStyle);
                    if (openTag == TagKeys.tagParagraphe)
                      style = newStyle[0]; //overrides the style if openTag is a paragraph
                    index[0] = index2[0]+1; //past the tag '>'
                  }
              }
            else if (tag != null && index2[2] == 1)
              { if (openTag != tag) StringUtil.error("</" + modeLabel + "> expected but </" + MathElement.toText(tag, '0', false) + "> found");
                index[0] = index2[0]+1; //past the tag '>'
                toClose[0] = ConsList.cdr(toClose[0]);
                return wrapParagraphNode(openTag, env, elem, style);
              }
            else if (tag != null && index2[2] == 0) //nested enclosing element
              { node = parseMarkupBody(board, buffer, index, strict, style, compute, env, toClose);
                if (node != null) elem = ConsList.cons(node, elem);
              }
            else if (openTag == TagKeys.tagParagraphe)
              { if (buffer.charAt(index[0]) != '\"') buffer.insert(index[0], "\"");
                res = parseText(buffer, index, strict, style);
                // The words come back in order and are consed one by one, which puts them in the
                // same reversed order as elem.
                while (res != null)
                  { elem = ConsList.cons(ConsList.car(res), elem);
                    res = ConsList.cdr(res);
                  }
              }
            else index[0]++;
          }
        // Buffer exhausted: if nothing was opened the result is null; otherwise the unclosed
        // element is returned with what it holds.
        if (openTag == null) return null;
        return wrapParagraphNode(openTag, env, elem, style);
      }
    /**
     * Reads the tag name at '<' and maps it through NumberFormats.defaultEntries. index2 receives
     * the '>' position, the end of the name (the first space before '>', or '>' itself), and 1 for
     * '</' or 0 otherwise. Returns null when index is not at '<', the name is unknown, no '>'
     * follows, or the name is over 32 characters. The caller must keep index inside the buffer.
     */
    protected static MathElement readTag(StringBuffer buffer, int index, int[] index2)
      { if (buffer.charAt(index) != '<') return null;
        int i = buffer.length(), fin = 0;
        index++;
        if (index < i && buffer.charAt(index) == '/')
          { fin = 1;
            index++;
          }
        int jIndex = buffer.indexOf(">", index), finAttributs;
        finAttributs = buffer.indexOf(" ", index);
        if (finAttributs < 0 || finAttributs > jIndex) finAttributs = jIndex;
        index2[0] = jIndex;
        index2[1] = finAttributs;
        index2[2] = fin;
        if (finAttributs < index || finAttributs > index + 32) return null;
        MathElement lemme2 = Symbol.ofLiteral(buffer.substring(index, finAttributs));
        MathElement res = NumberFormats.defaultEntries, tag = null;
        // Names are compared with NumberFormats.defaultEntries by reference, and the mapped tag is
        // returned.
        while (res != null && tag == null)
          { if (ConsList.firstOfFirst(res) == lemme2)
              tag = ConsList.second(ConsList.car(res));
            res = ConsList.cdr(res);
          }
        return tag;
      }
    /**
     * Only "question" and "test" have a translated label; other modes give "", which readTagStyle
     * takes to mean there is nothing to ask.
     */
    public static String modeLabel(String mode)
      { if (mode.equals("question")) return Messages.translate("modequestion");
        else if (mode.equals("test")) return Messages.translate("modetest");
        return "";
      }
    /**
     * Reads a tag's attributes. style="..." is normalized into newStyle[0], which is left "" when
     * the attribute is absent or the tag is a closing one. mode= may switch the board controller's
     * mode, and corr_pass= then passes its value to setAnswer. When no tag is at index, newStyle
     * is left untouched.
     */
    protected static void readTagStyle(BoardView board, StringBuffer buffer, int index, String[] newStyle)
      { int[] index2 = new int[3];
        MathElement tag = readTag(buffer, index, index2);
        if (tag == null) return;
        if (headTag == null) headTag = tag;
        int jIndex = index2[0], finAttributs = index2[1], fin = index2[2];
        newStyle[0] = "";
        if (fin == 0 && finAttributs != jIndex)
          { String attributs = StringUtil.trim(buffer.substring(finAttributs, jIndex));
            String token = "style=\"";
            int wip = attributs.indexOf(token);
            if (wip >= 0)
              { wip += token.length();
                int wfp = attributs.indexOf("\"", wip);
                // An unclosed style value runs to the end of the attributes.
                if (wfp < 0) wfp = attributs.length();
                newStyle[0] = StyleUtil.normalizeStyle(attributs.substring(wip, wfp));
              }
            token = "mode=";
            wip = attributs.indexOf(token);
            if (board != null && wip >= 0)
              { wip += token.length();
                // The first character after mode= is always taken; the following ones are taken
                // while isModeChar holds.
                int o = Math.min(wip + 1, attributs.length());
                while (o < attributs.length() && StringUtil.isModeChar(attributs.charAt(o)))
              o++;
                String res = attributs.substring(wip, o);
                String node = modeLabel(res);
                // In a live session, a question or test mode is offered to the user, and answering
                // yes opens the write mode instead.
                if (!node.equals("") && AppState.isLiveSession && MessageDialogs.confirmYesNo("", node + ":\n" + Messages.translate("ouvre_mode_auteur")))
                  res = "write";
                String ancientMode = board.getController().mode;
                boolean actif = true;
                // With AppState.enablePan set, the switch happens only from write mode to another
                // mode; otherwise it always happens.
                if (AppState.enablePan) actif = ancientMode.equals("write") && !res.equals("write");
                if (actif)
                  { board.getController().setMode(res, headTag);
                    wip = attributs.indexOf("corr_pass=");
                    if (wip >= 0)
                      { wip += "corr_pass=".length();
                        // Same reading as for mode: one character always, then letters and digits.
                        o = Math.min(wip + 1, attributs.length());
                        while (o < attributs.length() && Character.isLetterOrDigit(attributs.charAt(o)))
                      o++;
                        if (board != null)
                          board.getController().setAnswer(attributs.substring(wip, o));
                    }  }
          }   }
    }
    public static boolean shiftAlphabet(StringBuffer buffer, int index)
      //the caret is at index
      { return StringUtil.startsWithAt(FormulaInsertion.CURSOR_MARK, buffer, index);
      }
    public static boolean isEmptyParagraph(MathElement node) //paragraphe dont l'unique fils est de type blanc
      { if ((node.getType() == TagKeys.tagParagraphe) && (MathAtom.countChildren(node) == 1) && (MathAtom.firstChild(node)).getType() == TagKeys.tagBlanc)
          return true;
        return false;
      }
    public static boolean isSingleParagraph(MathElement node)
      //le dispositif est une section qui contient un et un seul paragraphe, lui-meme vide
      { if (node.getType() == TagKeys.tagSection && MathAtom.countChildren(node) == 1 && isEmptyParagraph(MathAtom.firstChild(node)))
return true;
        return false;
      }
    public static MathElement emptyLine(MathElement body, String style) { return makeParagraph(body, style); }
    public static MathElement emptyDocument(MathElement body, String style) { return makeSubsection(body, style); }
    public static MathElement buildTextNode(BoardView board, String text, boolean quoted, boolean modifiable, String style, MathElement body)
      { return MathElement.parseParagraph(board, text, quoted, modifiable, style, body); }
    public static MathElement parseCellParagraph(BoardView board, String text, boolean quoted, boolean modifiable, String style, MathElement body)
      { return MathElement.parseParagraph(board, text, quoted, modifiable, style, body); }
    /**
     * The single child is a word made from the style text; the same style is also the label.
     */
    public static MathElement makeParagraph(MathElement body, String style)
      { return MathAtom.buildNode(TagKeys.tagParagraphe, body, new ConsList(WordTerm.ofText(style)), style); }
    public static MathElement makeSection(MathElement body, String style)
      { return MathAtom.buildNode(TagKeys.tagSection, body, new ConsList(makeParagraph(body, style)), style); }
    /**
     * Builds a tagDocument holding one section, which holds one paragraph, all with the same body.
     */
    public static MathElement makeSubsection(MathElement body, String style)
      { return MathAtom.buildNode(TagKeys.tagDocument, body, new ConsList(makeSection(body, style)), style); }
    /**
     * Wraps the text from DelimiterLayout.wrapText and passes it to ensureDefault, which makes a
     * paragraph with env as body and lets wrapTopNode turn it into a section.
     */
    public static MathElement lineBlock(String label, MathElement body, String style, int width, MathElement env)
      { MathElement value = DelimiterLayout.wrapText(label, body, style, width);
        return ensureDefault(value, env);
      }
    /**
     * A null token gives an empty section for env. Otherwise the token is marked tagJusteCree and
     * flags are applied with width before the default wrapping.
     */
    public static MathElement lineOrBlock(BoardView board, MathElement token, String style, int width, MathElement env)
      { if (token == null) return makeSection(env, style);
        MathElement value = MathAtom.buildNode(TagKeys.tagJusteCree, null, new ConsList(token), style),
            result = StyleUtil.applyFlagsToNode(value, -1, 1, width);
        return ensureDefault(result, env);
      }
    public static MathElement blockWithDefault(MathElement lepis, MathElement body, String style, int width, MathElement env)
      { if (env == null) env = narrowBox;
        MathElement result = DelimiterLayout.wrapScaled(lepis, body, style, width);
        return ensureDefault(result, env);
      }
    public static MathElement ensureDefault(MathElement node, MathElement env)
      { return indentBlock(node, env, "", 0); }
    /**
     * The paragraph from wrapNode goes to wrapTopNode with env as its target box and without
     * respacing. indent is passed as wrapNode's width, so a positive value adds a width attribute.
     */
    public static MathElement indentBlock(MathElement node, MathElement env, String style, int indent)
      { return wrapTopNode(wrapNode(node, env, style, indent), env, false);
      }
    public static MathElement wrapWords(MathElement node, MathElement env, String style, int width) { return wrapNode(node, env, style, width); }
    /**
     * A formula is taken as a one-item list, and any other node is walked as a list. Every item is
     * followed by the same one-blank word cr, and an empty input gives a paragraph holding only
     * cr. Example: items a and b give a, cr, b, cr.
     */
    public static MathElement wrapNode(MathElement node, MathElement env, String style, int width)
      { if (node instanceof NumberFormula) node = new ConsList(node);
        MathElement cr = WordTerm.ofRepeated(1, ""), result1=null;
        while (node!=null)
            { result1 = ConsList.appendNewList2(result1, ConsList.car(node), cr);
              node = ConsList.cdr(node);
            }
        if (result1==null) result1 = new ConsList(cr);
        MathElement result = MathAtom.buildNode(TagKeys.tagParagraphe, env, result1, style);
        // Only a positive width adds a width attribute to the label.
        if (width > 0)
          { MathElement panAttributes = TextFonts.widthAttr(result.getLabel(), width);
            result = MathAtom.withAttribute(result, panAttributes);
          }
        return result;
      }
    /**
     * Finds the first child whose verbatim text equals labelText; without a match the node is
     * returned unchanged. A non-empty body replaces that child in a copy of the list. A null or
     * empty body removes the child and also removes the one that followed it, when there is one.
     */
    public static MathElement replaceChild(MathElement node, String labelText, MathElement body)
      { MathElement stereo = node.getFirst();
        int currentIndex = 0, subIndex = -1;
        while (stereo != null && subIndex == -1)
          { if (MathElement.toVerbatimString(ConsList.car(stereo)).equals(labelText))
              subIndex = currentIndex;
            currentIndex ++;
            stereo = ConsList.cdr(stereo);
          }
        if (subIndex == -1) return node;
        stereo = ConsList.copy(node.getFirst());
        if (body != null && !MathAtom.isEmptyNode(body))
          stereo = ConsList.setAt(stereo, subIndex, body);
        else
          { stereo = ConsList.removeAt(stereo, subIndex);
            if (subIndex < ConsList.length(stereo))
              stereo = ConsList.removeAt(stereo, subIndex);
          }
        MathElement model = MathAtom.withChildren(node, stereo);
        return model;
      }
    /**
     * Descends to the first content leaf: past leading blanks in a paragraph, past empty
     * paragraphs in a section, and down the first child of other boxes. A section made only of
     * empty paragraphs gives null.
     */
    public static MathElement firstLeaf(MathElement elem)
      { if (elem == null) return null;
        if (elem.getType() == TagKeys.tagParagraphe)
          { elem = elem.getFirst();
            while (elem != null && ConsList.car(elem).getType() == TagKeys.tagBlanc)
          elem = ConsList.cdr(elem);
            return ConsList.car(elem);
          }
        else if (elem.getType() == TagKeys.tagSection)
          { elem = elem.getFirst();
            while (elem != null && isEmptyParagraph(ConsList.car(elem)))
          elem = ConsList.cdr(elem);
            if (elem == null) return null;
            else return firstLeaf(ConsList.car(elem));
          }
        else if (elem instanceof LayoutBox)
            return firstLeaf(MathAtom.firstChild(elem));
        else return elem;
      }
    /**
     * Spacing pass: sections go to normalizeChildren with start and end, paragraphs go to
     * spaceBetween, and other boxes recurse. A box is rebuilt only when some child came back as a
     * different object, so an unchanged subtree keeps its identity.
     */
    public static MathElement normalize(MathElement node, boolean start, boolean end)
      { if (!(node instanceof LayoutBox)) return node;
        if (node.getType() == TagKeys.tagSection)
          return normalizeChildren(node, start, end);
        else if (node.getType() == TagKeys.tagParagraphe)
          return spaceBetween(node);
        MathElement elems = node.getFirst(), res = null;
        MathElement elem, elem2;
        boolean then = false;
        while (elems != null)
          { elem = ConsList.car(elems);
            elem2 = normalize(elem, start, end);
            if (elem2 != elem) then = true;
            res = ConsList.cons(elem2, res);
            elems = ConsList.cdr(elems);
          }
        if (!then) return node;
        return MathAtom.withChildren(node, ConsList.reverseInPlace(res));
      }
    /**
     * When the list starts with empty paragraphs, returns the suffix that begins at the last of
     * them, keeping exactly one: E, E, P gives E, P. Any other list is returned as it is.
     */
    public static MathElement lastGroup(MathElement elems)
      { MathElement subs = elems;
        if (elems != null && isEmptyParagraph(ConsList.car(elems)))
          { subs = elems;
            while (elems != null && isEmptyParagraph(ConsList.car(elems)))
          { subs = elems;
            elems = ConsList.cdr(elems);
          }
            return subs;
          }
        else return elems;
        }
    /**
     * With end set, the leading and trailing runs of empty paragraphs shrink to one each. With
     * start set, an extra paragraph from makeParagraph is put between any two consecutive
     * paragraphs that are both non-empty. Each paragraph also goes through spaceBetween.
     */
    public static MathElement normalizeChildren(MathElement node, boolean start, boolean end)
      //le dispositif est une section
      { MathElement elems = node.getFirst();
        MathElement elem, elem2;
        MathElement res = null, prev = null;
        if (end) elems = lastGroup(elems);
        while (elems != null)
          { elem = ConsList.car(elems);
            elem2 = spaceBetween(elem);
            // The test looks at the paragraphs as they were before spaceBetween.
            if (start && prev != null && !isEmptyParagraph(prev) && !isEmptyParagraph(elem))
              res = ConsList.cons(makeParagraph(elem.getBody(), ""), res);
            res = ConsList.cons(elem2, res);
            elems = ConsList.cdr(elems);
            prev = elem;
          }
        // res is still reversed here, so lastGroup trims the run at the end of the final order.
        if (end) res = lastGroup(res);
        return MathAtom.withChildren(node, ConsList.reverseInPlace(res));
      }
    /**
     * Puts a one-blank word, labelled like the following element, between a formula and any
     * non-blank neighbour. It also ends the paragraph with such a blank when its last element is
     * not blank. Returns the same node when nothing was added. The paragraph must have at least
     * one child.
     */
    public static MathElement spaceBetween(MathElement node)
        { MathElement elems = node.getFirst();
          MathElement res = null, elem = null, prev = null;
          boolean then = false;
          while (elems != null)
            {
              elem = ConsList.car(elems);
              if (prev instanceof NumberFormula && elem.getType()!=TagKeys.tagBlanc || prev!=null && prev.getType()!=TagKeys.tagBlanc && elem instanceof NumberFormula)
              { res = ConsList.cons(WordTerm.ofRepeated(1, elem.getLabel()), res);
                then = true;
              }
              res = ConsList.cons(elem, res);
              elems = ConsList.cdr(elems);
              prev = elem;
            }
          if (elem.getType()!=TagKeys.tagBlanc)
            { res = ConsList.cons(WordTerm.ofRepeated(1, elem.getLabel()), res);
              then = true;
            }
          if (!then)
              return node;
          return MathAtom.withChildren(node, ConsList.reverseInPlace(res));
    }
    public static String toPlainText(MathElement node, int max) { return plainText(node, max); }
    /**
     * Gives the first paragraph text found, at most max characters long, or "" when there is none;
     * max must exceed 3 to leave room for the ellipsis.
     */
    public static String plainText(MathElement node, int max) //max>3
      { String chain = plainTextOf(node, max);
        if (chain == null) return "";
        return chain;
      }
    /**
     * Leaves give their 'V' text. A paragraph joins its words with one space per blank, dropping
     * leading blanks. Other boxes give the first child with non-null text. An all-blank paragraph
     * gives null, so the search moves on.
     */
    private static String plainTextOf(MathElement node, int max) //max>3
      { MathElement elems = node.getFirst();
        if (!(node instanceof LayoutBox)) return FormulaInsertion.toText(node, 'V');
        else if (node.getType() == TagKeys.tagParagraphe)
          { StringBuffer buffer = new StringBuffer();
            MathElement elem;
            boolean first = true;
            // Appending stops once max is passed. For example, max 10 with the words hello, world,
            // again stops at "hello world" (11 characters) and returns "hello w...", which is
            // exactly 10 characters.
            while (elems != null && buffer.length() <= max)
              { elem = ConsList.car(elems);
                if (elem.getType() == TagKeys.tagBlanc)
                  { if (!first) buffer.append(' ');
                  }
                else
                  { buffer.append(FormulaInsertion.toText(elem, 'V'));
                    first = false;
                  }
                elems = ConsList.cdr(elems);
              }
            if (first) return null;
            else if (buffer.length() <= max) return buffer.toString();
            return (buffer.substring(0, max-3) + "...");
          }
        else
          { while (elems != null)
              { String s = plainTextOf(ConsList.car(elems), max);
                if (s != null) return s;
                elems = ConsList.cdr(elems);
          }   }
        return null;
      }
    /**
     * Other boxes are searched through their first child, and nodes that are neither boxes nor
     * paragraphs give null. When a paragraph starting with a blank follows text ending with a
     * blank, the earlier blank is dropped. A single remaining element is returned bare.
     */
    public static MathElement parseColWidthNode(MathElement body)
      //reunit les paragraphes d'une section en un seul paragraphe, sans blancs doubles ni blancs aux extremites
      { if (body.getType() == TagKeys.tagParagraphe) return body;
        if (body.getType() == TagKeys.tagSection)
          { MathElement elems = body.getFirst(), res = null;
            while (elems != null)
              { MathElement elem = ConsList.copy(ConsList.car(elems).getFirst());
                MathElement elem2 = ConsList.lastElement(res);
                if (ConsList.car(elem).getType() == TagKeys.tagBlanc &&
                    elem2 != null && elem2.getType() == TagKeys.tagBlanc)
                  res = ConsList.removeLast(res);
                res = ConsList.concat(res, elem);
                elems = ConsList.cdr(elems);
              }
            // End blanks are trimmed only while at least two elements remain, so a lone blank
            // survives.
            if (ConsList.length(res) > 1 && ConsList.lastElement(res).getType() == TagKeys.tagBlanc)
              res = ConsList.removeLast(res);
            if (ConsList.length(res) > 1 && ConsList.car(res).getType() == TagKeys.tagBlanc)
              res = ConsList.cdr(res);
            if (ConsList.length(res) == 1) return ConsList.car(res);
            return MathAtom.buildNode(TagKeys.tagParagraphe, body.getBody(), res, "");
          }
        else if (body instanceof LayoutBox)
          return parseColWidthNode(MathAtom.firstChild(body));
        else return null;
      }
    /**
     * Shows an error dialog when isStructureValid fails; checkPair prints the details to standard
     * output.
     */
    public static void verifyStructure(MathElement body)
      //verifie l'imbrication des paragraphes et des sections
      { if (!isStructureValid(body))
          JOptionPane.showMessageDialog(null, "Mauvaise structure", "epsilonwriter", JOptionPane.ERROR_MESSAGE);
      }
    /**
     * Checks every child of body against body and keeps going after a failure, so that each bad
     * pair is printed.
     */
    public static boolean isStructureValid(MathElement body)
      { MathElement elems = body.getFirst();
        boolean res = true;
        while (elems != null)
          { if (!checkPair(body, ConsList.car(elems))) res = false;
            elems = ConsList.cdr(elems);
          }
        return res;
      }
    /**
     * Nesting rules: a paragraph may not hold boxes, a section may hold only paragraphs, and
     * elsewhere a paragraph may sit only under tagCuisine. A non-box child of a paragraph without
     * a tagAvecParagraphe entry is accepted without looking inside it. All other accepted children
     * are checked recursively.
     */
    public static boolean checkPair(MathElement parent, MathElement child)
      { if (parent.getType() == TagKeys.tagParagraphe)
          { if (child instanceof LayoutBox)
              { System.out.println("verifMixte, paragraphe a un argument " + child.getType());
          return false;
              }
            else if (MathElement.combineNodes(child, TagKeys.tagAvecParagraphe) == null) return true;
          }
        else if (parent.getType() == TagKeys.tagSection)
          { if (child.getType() != TagKeys.tagParagraphe)
              { System.out.println("verifMixte, section a un argument " + child.getType());
          return false;
              }
          }
        else if (child.getType() == TagKeys.tagParagraphe && parent.getType() != TagKeys.tagCuisine)
          { System.out.println("verifMixte, paragraphe dans " + parent.getType());
            return false;
          }
        MathElement elems = child.getFirst();
        boolean res = true;
        while (elems != null)
          { if (!checkPair(child, ConsList.car(elems))) res = false;
            elems = ConsList.cdr(elems);
          }
        return res;
      }
    public static MathElement layout(MathElement topNode, MathElement wideBox, boolean virgule) { return wrapSection(topNode, wideBox, virgule); }
    /**
     * An existing document is unwrapped first, so documents do not nest. The content is fitted to
     * wideBox by wrapTopNode and put in a new document whose body is wideBox.
     */
    public static MathElement wrapSection(MathElement topNode, MathElement wideBox, boolean virgule)
      //place le noeud, ajuste a la largeur donnee, dans un document
      { if (topNode.getType() == TagKeys.tagDocument) topNode = MathAtom.firstChild(topNode);
        return MathAtom.buildNode(TagKeys.tagDocument, wideBox, new ConsList(wrapTopNode(topNode, wideBox, virgule)), "");
      }
    /**
     * Boxes are fitted to the pair's width and rem; other nodes are only wrapped in a paragraph,
     * not fitted. A paragraph result is lifted into a section, so the caller never receives a bare
     * paragraph.
     */
    public static MathElement wrapTopNode(MathElement node, MathElement wideBox, boolean spacesAdded)
      { MathElement result;
        // rebuildNode runs first when spacesAdded is set, before any fitting.
        if (spacesAdded) node = MathAtom.rebuildNode(node);
        if (node instanceof LayoutBox)
          result = fitToWidth(node, ConsList.carInt(wideBox), ConsList.heightOf(wideBox));
        else result = MathAtom.buildNode(TagKeys.tagParagraphe, wideBox, new ConsList(node), "");
        if (result.getType() == TagKeys.tagParagraphe)
          result = MathAtom.buildNode(TagKeys.tagSection, wideBox, new ConsList(result), "");
        return result;
      }
    /**
     * Boxes are returned as they are. Any other node becomes a paragraph with a one-blank word
     * after it, unless the node is itself a blank.
     */
    public static MathElement wrapParagraph(MathElement node, MathElement width, String style)
      { if (node instanceof LayoutBox) return node;
        MathElement blanc = new ConsList(node);
        if (node.getType() != TagKeys.tagBlanc)
          blanc = ConsList.appendNewItem(blanc, WordTerm.ofRepeated(1, node.getLabel()));
        return MathAtom.buildNode(TagKeys.tagParagraphe, width, blanc, style);
      }
    public static MathElement prependNodes(MathElement elemList, MathElement body1)
      //place elemList au debut du premier paragraphe rencontre
      { return mergeNodes(elemList, body1, true);
      }
    public static MathElement appendNodes(MathElement elemList, MathElement body1)
      //place elemList a la fin du premier paragraphe rencontre
      { return mergeNodes(elemList, body1, false);
      }
      /**
       * Walks down first children to the first paragraph and adds elemList at its start or end. A
       * list is spliced in item by item, and a single node is added as one child. The paragraph
       * then goes through trimLines, and each box on the way down is rebuilt with its new first
       * child. A null elemList or a non-box body1 changes nothing.
       */
      private static MathElement mergeNodes(MathElement elemList, MathElement body1, boolean before)
      { if (elemList == null) return body1;
        MathElement children = body1.getFirst();
        if (body1.getType() == TagKeys.tagParagraphe)
          { MathElement res;
           if (before)
            { if (elemList instanceof ConsList)
                res = ConsList.concatCopies(elemList, children);
              else res = ConsList.cons(elemList, children);
            }
           else
             { if (elemList instanceof ConsList)
                res = ConsList.concatCopies(children, elemList);
              else
                res = ConsList.appendNewItem(ConsList.copy(children), elemList);
             }
           return MathAtom.withChildren(body1, trimLines(res));
         }
         else if (body1 instanceof LayoutBox)
          { MathElement children2 = ConsList.car(children);
            children2 = mergeNodes(elemList, children2, before);
            children = ConsList.cons(children2, ConsList.cdr(children));
            return MathAtom.withChildren(body1, children);
          }
         else return body1;
      }
      //action sur le contenu
    public static MathElement stripComment(MathElement section)
      //retire le prefixe "//" du premier mot du premier paragraphe
      { MathElement elems = section.getFirst();
        if (section.getType() == TagKeys.tagParagraphe)
          { MathElement first = ConsList.car(elems);
            if (first.getType() == TagKeys.tagBlanc)
              { elems = ConsList.cdr(elems);
                first = ConsList.car(elems);
              }
            String s = MathElement.toVerbatimString(first);
            if (!s.startsWith("//")) return section;
            first = WordTerm.wordFromLetters(s.substring(2), first.getLabel());
            return MathAtom.withChildren(section, ConsList.cons(first, ConsList.cdr(elems)));
          }
        else if (section instanceof LayoutBox)
          { MathElement first = stripComment(ConsList.car(elems));
            return MathAtom.withChildren(section, ConsList.cons(first, ConsList.cdr(elems)));
          }
        else return section;
      }
    /**
     * A plain list must be non-empty. Example: w1, w2, b1, b2 becomes w1, a blank, w2, and one
     * blank counting both b1 and b2; that blank already ends the list, so no further blank is
     * added.
     */
    public static MathElement trimLines(MathElement section)
      //fusionne les blancs consecutifs, separe par un blanc les mots voisins et termine chaque paragraphe par un blanc
      { if (section.getType() == TagKeys.tagParagraphe)
          return MathAtom.withChildren(section, trimLines(section.getFirst()));
        else if (section instanceof LayoutBox)
          { MathElement res = null, result = section.getFirst();
            while (result != null)
              { res = ConsList.appendNewItem(res, trimLines(ConsList.car(result)));
                result = ConsList.cdr(result);
              }
            return MathAtom.withChildren(section, res);
          }
        else
          { MathElement result = null;
            MathElement prev = section;
            MathElement child = ConsList.car(prev);
            prev = ConsList.cdr(prev);
            while (prev != null)
              { MathElement child1 = ConsList.car(prev);
                // Two blanks merge into one whose count is the sum of theirs, and the merged blank
                // stays pending, so a third blank is merged into it too.
                if (child.getType() == TagKeys.tagBlanc && child1.getType() == TagKeys.tagBlanc)
                child = WordTerm.ofRepeated(MathAtom.countChildren(child)+MathAtom.countChildren(child1), child.getLabel());
                else if (child.getType() != TagKeys.tagBlanc && child1.getType() != TagKeys.tagBlanc)
          { result = ConsList.appendNewList2(result, child, WordTerm.ofRepeated(1, child.getLabel()));
            child = child1;
          }
                else
          { result = ConsList.appendNewItem(result, child);
            child = child1;
          }
                prev = ConsList.cdr(prev);
              }
            result = ConsList.appendNewItem(result, child);
            if (child.getType() != TagKeys.tagBlanc)
                result = ConsList.appendNewItem(result, WordTerm.ofRepeated(1, child.getLabel()));
            return result;
          }
      }
    public static boolean isEmpty(MathElement node) { return isBlank(node); }
    /**
     * null counts as blank, and so does a box with no children.
     */
    public static boolean isBlank(MathElement node)
      //vrai pour un blanc ou un dispositif ne contenant que des blancs
      { if (node != null && node.getType() != TagKeys.tagBlanc)
          { if (node instanceof LayoutBox)
              { for (MathElement elems = node.getFirst(); elems != null; elems = ConsList.cdr(elems))
                  if (!isBlank(ConsList.car(elems))) return false;
                return true;
              }
            return false;
          }
        return true;
      }
    /**
     * A document is handled through its first child, which is rebuilt as its only child. A section
     * loses blank items at both ends, and other nodes are returned as they are.
     */
    public static MathElement trimSection(MathElement node)
      { if (node.getType() == TagKeys.tagDocument)
          { MathElement section = trimSection(MathAtom.firstChild(node));
            return MathAtom.withChildren(node, new ConsList(section));
          }
        if (node.getType() == TagKeys.tagSection)
          return MathAtom.withChildren(node, trimBlankItems(node.getFirst()));
        return node;
      }
    private static MathElement trimBlankItems(MathElement elems)
      //copie de la liste sans les elements blancs du debut et de la fin
      { MathElement res = ConsList.copy(elems);
        while (res != null && isBlank(ConsList.car(res)))
          res = ConsList.cdr(res);
        // After the leading blanks are dropped, the list is reversed so that the trailing blanks
        // can be dropped the same way, then reversed back.
        MathElement res2 = ConsList.reverseInPlace(res);
        while (res2 != null && isBlank(ConsList.car(res2)))
          res2 = ConsList.cdr(res2);
        return ConsList.reverseInPlace(res2);
      }
    public static String toXml(MathElement node) { return toFileText(node); }
    /**
     * Serializes a document's or section's items in 'F' text form after two header paragraphs.
     * Anything else, or a section holding only blank items, is written as one default paragraph
     * with body (600, 65).
     */
    public static String toFileText(MathElement node)
      { if (node.getType() == TagKeys.tagDocument) node = MathAtom.firstChild(node);
        MathElement elems;
        if (node.getType() != TagKeys.tagSection) elems = null;
        else elems = trimBlankItems(node.getFirst());
        if (elems == null) elems = new ConsList(makeParagraph(new ConsList(600, 65), ""));
        StringBuffer buffer = new StringBuffer();
        // Two header paragraphs come before the content. The second is the message's heading: the
        // sender's name (AppState.userName, the name StructureNumbering.applyNumberPrefix looks for)
        // and the date, which the server puts in place of d#d_d%d*d&.
        buffer.append("<Eps8Par-1> \" \" </Eps8Par-1>\r\n");
        buffer.append("<Eps8Par-1> \"     " + AppState.userName + " d#d_d%d*d&\" </Eps8Par-1>\r\n");
        for (; elems != null; elems = ConsList.cdr(elems))
          buffer.append(MathElement.toText(ConsList.car(elems), 'F', true));
        return buffer.toString();
      }
    /**
     * Counts, through NumberFormats.checkNesting at AppState.accessLevel, each formula that is
     * neither under an operator nor a tagCuisine row. Words give 0, and other nodes sum the counts
     * of their children.
     */
    public static int countMarks(MathElement node)
      { if (node instanceof WordTerm) return 0;
        if (node instanceof NumberFormula && !MathAtom.isUnderOperator(node) && node.getType() != TagKeys.tagCuisine)
          return NumberFormats.checkNesting(node, AppState.accessLevel, false);
        int count = 0;
        for (MathElement elems = node.getFirst(); elems != null; elems = ConsList.cdr(elems))
          count += countMarks(ConsList.car(elems));
        return count;
      }
    /**
     * Uses the same selection as countMarks: formulas with a nonzero checkNesting value are cloned
     * and wrapped in a tagMarque node, and the others are kept. Containers other than words are
     * rebuilt with the results even when no child changed.
     */
    public static MathElement markNodes(MathElement node)
      { if (node instanceof WordTerm) return node;
        if (node instanceof NumberFormula && !MathAtom.isUnderOperator(node) && node.getType() != TagKeys.tagCuisine)
          { if (NumberFormats.checkNesting(node, AppState.accessLevel, false) == 0) return node;
            MathElement copy = MathAtom.cloneNode(node);
            return MathAtom.createNode(TagKeys.tagMarque, null, new ConsList(copy), copy.getLabel());
          }
        MathElement elems = node.getFirst(), res = null;
        for (; elems != null; elems = ConsList.cdr(elems))
          res = ConsList.appendNewItem(res, markNodes(ConsList.car(elems)));
        return MathAtom.withChildren(node, res);
      }
    public static MathElement textName(MathElement node) { return toSymbol(node); }
    public static MathElement textNames(MathElement elems) { return toSymbols(elems); }
    /**
     * An empty or all-space text gives the symbol "_"; "alpha beta" gives "alpha".
     */
    public static MathElement toSymbol(MathElement node)
      //symbole forme du premier mot du texte du noeud
      { if (node instanceof Symbol) return node;
        String text = MathElement.toVerbatimString(node).trim();
        if (text.equals("")) return Symbol.ofLiteral("_");
        int blank = text.indexOf(" ");
        if (blank > 0) text = text.substring(0, blank);
        return Symbol.ofLiteral(text);
      }
    /**
     * Maps toSymbol over the list in order, recursing one level per item.
     */
    public static MathElement toSymbols(MathElement elems)
      { if (elems == null) return null;
        return ConsList.cons(toSymbol(ConsList.car(elems)), toSymbols(ConsList.cdr(elems)));
      }
  //*************************************************************************************initialisations
    public static void initConstants()
      { wideBox = new ConsList(800, 65);
        narrowBox = new ConsList(300, 65);
        emptyNode = WordTerm.ofRepeated(1, "");
        pageNode = makeParagraph(wideBox, "");
        tableNode = makeParagraph(wideBox, "");
        tableNode = StyleUtil.applyFlags(tableNode, null, -1, -1, 50);
        columnNode = makeSection(narrowBox, "");
        sectionNode = makeSubsection(wideBox, "");
      }
}
