/*
 * Reads, builds and applies the style labels of expression nodes. A label's base holds up to two
 * characters: the first, 'A' to 'D', stores bold in bit 0 and italic in bit 1 once 'A' is
 * subtracted, and the second stores a zoom percent as 5 times its code minus 60; text after '%' is
 * a suffix that baseStyle and suffixStyle keep apart. styleFlagsFor turns a command into a {bold,
 * italic, zoom} triple where -1 means keep, and applyFlagsFrom finds the target through a cell
 * path, lets applyFlagsToNode rewrite labels recursively via buildStyle, and rebuilds the tree
 * with ExprBuilder.
 */
package app.format;

import app2.AppState;

public class StyleUtil {

  /**
   * Font sizes looked up by snapFontSize; an index out of range is clamped to the first or last
   * entry.
   */
  static int[] fontSizes = new int[] {40,45,50,55,65,70,80,90,115,195,325,520};
  static int[] emptyInts = new int[0];
  public static String colWidthPrefix = "col-width:";
  /** what follows the base of a style to give its column widths, as in LayoutBox.fitTable */
  public static String COLUMN_WIDTHS = "%" + colWidthPrefix;
  public static String widthsKey = COLUMN_WIDTHS;
  
  /**
   * Lowest allowed scale is 0.2 while AppState.canDrop is set and 1.0 otherwise, so
   * atLeastMinScale cannot go below full size when dropping is off.
   */
  public static float minScale() {
    if (AppState.canDrop) return 0.2f;
    return 1.0f;
  }
  public static float atLeastMinScale(float s) {
    return Math.max(s, minScale());
  }
  
  public static String blank() {
    return "";
  }
  public static String defaultStyle() {
    return blank();
  }
  /**
   * Keeps the base of the first string and the suffix of the second, joined by '%' only when the
   * suffix is not empty; ("BP", "AJ%x") gives "BP%x".
   */
  public static String combineStyle(String baseStr, String suffixStr) {
    String base = baseStyle(baseStr);
    String suffix = suffixStyle(suffixStr);
    if (suffix.equals(""))
      return base;
    else
      return base + "%" + suffix;
  }
  /**
   * Compares base styles only, so labels that differ just in their suffix count as the same; a
   * null element counts as an empty label.
   */
  public static boolean hasSameStyle(MathElement a, MathElement b) {
    String stGauche = (a == null) ? "" : a.getLabel();
    String stDroite = (b == null) ? "" : b.getLabel();
    return sameBase(stGauche,stDroite);
  }
  public static boolean sameBase(String a, String b) {
    return baseStyle(a).equals(baseStyle(b));
  }
  // calcule {gras, italique, zoom} à appliquer à la cellule pour la commande de style donnée
  public static int[] styleFlagsFor(String style, MathElement cell) {
    int gras = -1;
    int italique = -1;
    int zoom = 100;     
    int[] styles = new int[] {gras,italique,zoom};
    // With no cell the triple stays neutral: -1 keeps bold and italic, and zoom 100 leaves the
    // size as it is in buildStyle.
    if (cell == null) return styles;
    if (style.equals("")) // zoom absolu à la largeur de la cellule
     styles[2] = -cell.getSizePercent();    
    // Zoom commands change only the size: 115 and 86 are relative percents, while -100 sets an
    // absolute 100.
    if (style.equals("zoomPlus")) {
      styles[2] = 115;
    } else if (style.equals("zoomMoins")) {
      styles[2] = 86;
    } else if (style.equals("zoom100")) {
      styles[2] = -100;
    } else {
      // Other commands read the current flags from the label of the first unwrapped child, so 'D'
      // (code 3) gives bold 1 and italic 1; a command other than "", gras or italique leaves
      // {-1,-1,100}.
      int code = flagCodeOf(MathAtom.unwrapFirst(cell).getLabel());
      gras = code % 2;
      // les nombres ne supportent pas l'italique
      italique = (cell instanceof NumberFormula) ? 0 : (code / 2) % 2;
      if (style.equals("")) { // garde les valeurs actuelles
        styles[0] = gras;
        styles[1] = italique;
      } else if (style.equals("gras")) {
        styles[0] = 1 - gras; // bascule le gras: 1-0 = 1 et 1-1 = 0 
      } else if (style.equals("italique")) {
        styles[1] = 1 - italique;
      }
    }
    return styles;
  }
  public static int[] styleFlags(String style, MathElement cell) {
    return styleFlagsFor(style, cell);
  }
  public static int[] styleFlags(MathElement a) { 
    if (a == null) {
      return new int[] {0,0,100}; 
    } else
      return parseFlags(a.getLabel());
  }
  /**
   * Unlike styleFlagsFor, missing parts default to 0, 0 and 100 rather than -1; "BJ" gives
   * {1,0,70}.
   */
  public static int[] parseFlags(String str) { 
    int[] styles = new int[] {0,0,100}; // gras,italique,zoom
    if (str == null) return styles;
     str = baseStyle(str);
    if (str.length() > 0) {
      int flags = flagsFromChar(str.charAt(0));
      styles[0] = flags % 2;
      styles[1] = (flags / 2) % 2;
    }
    if (1 < str.length()) {
      int width = widthFromChar(str.charAt(1));
      styles[2] = width;
    }
    return styles;
  } 
  public static String textOf(MathElement a) {
    return stripBang(MathElement.toTextOrEmpty(a,'0',false));
  }
  /**
   * Removes at most one '!' from each end: "!x!" gives "x" and a lone "!" gives "".
   */
  public static String stripBang(String str) {
    if (str.equals("")) return str;
    int debut = 0;
    if (str.charAt(debut) == '!')
      debut++;
    int len = str.length();
    int fin = len;
    if (fin > debut && str.charAt(len - 1) == '!')
      fin--;
    return str.substring(debut,fin);
  }
  /**
   * Without '%', a label of at most five characters is taken whole as the base and a longer one
   * gives ""; with '%', the base is the text before it minus a trailing ';', and it is "" unless
   * its first character is 'A' to 'D' and its second, if any, lies between 'A' and 'þ'.
   */
  public static String baseStyle(String str) {
    if (str.indexOf("%") < 0) {
      if (str.length() <= 5)
        return str;
      else return "";
    }
    StringBuffer buf = new StringBuffer(str);
    int i = buf.indexOf("%");
    if (i >= 0) {
      buf.delete(i,buf.length());
    }
    if (buf.length() > 0) {
      if (buf.charAt(buf.length() - 1) == ';') {
        buf.deleteCharAt(buf.length()-1);
      }
    }
    if (buf.length() > 0) {                
      char c0 = buf.charAt(0);
      if (c0 < 'A' || c0 > 'D') return "";
    }
    if (1 < buf.length()) {
      char c0 = buf.charAt(1);
      if (c0 < 'A' || c0 > 'þ') return "";
    }   
    return buf.toString();
  }
  public static String stripColumnWidths(String str) {
    return baseStyle(str);
  }
  public static String styleAttributes(String str) {
    return suffixStyle(str);
  }
  /**
   * Mirrors baseStyle: without '%', a string longer than five characters is all suffix and a
   * shorter one has none; with '%', the suffix is everything after the first '%'.
   */
  public static String suffixStyle(String str) {
    if (str.indexOf("%") < 0) {
      if (str.length() > 5)
        return str;
        else return "";      
    }
    StringBuffer buf = new StringBuffer(str);
    int i = buf.indexOf("%");
    if (i >= 0) {
      buf.delete(0,i+1);
    }
    return buf.toString();
  }
  public static String normalizeStyle(String style) {
    String base = baseStyle(style);
    String suffix = suffixStyle(style);
    if (suffix.equals(""))
      return base;
    else
      return base + "%" + suffix;
  }
  
  /**
   * A base shorter than two characters has no zoom character, so it means 100 percent.
   */
  public static int sizePercentOf(String php_styles) {
    String base = StyleUtil.baseStyle(php_styles);
    if (base.length() <= 1)
      return 100;
    else
      return widthFromChar(base.charAt(1));
  }
  public static int flagCodeOf(String php_styles) { 
    String base = StyleUtil.baseStyle(php_styles);
    if (base.length() <= 0)
      return 0;
    else
      return flagsFromChar(base.charAt(0));
    }
  /**
   * Subtracts 'A' and clamps at zero, so 'A' or any lower character gives 0 and 'D' gives 3, bold
   * plus italic.
   */
  public static int flagsFromChar(char c) {
    return Math.max(0,(int)c - 65);
  }
  /**
   * Zoom codes step by 5 percent from code 60: 'P' (80) gives 100 and 'J' (74) gives 70;
   * charFromWidth reverses this, rounding to the nearest 5, so 72 becomes 'J'.
   */
  public static int widthFromChar(char c) {
    return 5 * ((int)c - 60);
  } 
  public static char charFromWidth(int width) {
    return (char)(60 + Math.round(width/5.0));
  }
  /**
   * Rounds half up for non-negative inputs: percentOf(15, 10) is (150 + 50) / 100 = 2.
   */
  public static int percentOf(int width, int percent) {
    return (width * percent + 50) / 100;
  }
  public static int scaleBy(int width, int percent) {
    return scaleRounded(width,100,percent);
  }
  /**
   * Both widths are percents, so their product is divided by 100 * 100.
   */
  public static int scaleByProduct(int w1, int w2, int percent) {
    return scaleRounded(w1 * w2,100 * 100,percent);
  }
  /** pas de mise à l'échelle si width vaut 100 ou 0; jamais de résultat nul sinon */
  public static int scaleRounded(int width,int divisor,int percent) {
    if (width == 100 || width == 0 || percent == 0)
      return percent;
    // Otherwise the product is divided by divisor and rounded, and a result of 0 is raised to 1:
    // scaleBy(120, 50) gives 60 and scaleBy(1, 40) gives 1.
    int val = (int)Math.round(percent * width * 1.0 / divisor);
    if (val == 0) val = 1;
    return val;
  }

  /**
   * Multiplies the current zoom by 70 percent and keeps bold and italic as they are.
   */
  public static MathElement shrink(MathElement a) {
    return StyleUtil.applyFlagsToNode(a, -1, -1, 70);
  }
  public static MathElement shrink(MathElement a, int gras, int italique, int zoom) {
    return applyFlagsToNode(a, gras, italique, zoom);
  }
  public static MathElement withFormat(MathElement a, int gras, int italique, int zoom) {
    return applyFlagsToNode(a, gras, italique, zoom);
  }
  /**
   * Sets bold and multiplies the zoom by 120 percent; growSlightly also sets bold but multiplies
   * the zoom by 80 percent.
   */
  public static MathElement grow(MathElement a) {
    return StyleUtil.applyFlagsToNode(a, 1, -1, 120); 
  }
  public static MathElement growSlightly(MathElement a) {
    return StyleUtil.applyFlagsToNode(a, 1, -1, 80); 
  }
  public static MathElement makeBold(MathElement a) {
    return StyleUtil.applyFlagsToNode(a, 1, -1, -1); 
  }
  public static MathElement makeItalic(MathElement a) {
    return StyleUtil.applyFlagsToNode(a, -1, 1, -1);
  }
  // suppression du gras et de l'italique
  public static String withoutBoldItalic(String style) {
    // Works on a label string rather than a node; a zoom of -1 keeps the size.
    return StyleUtil.buildStyle(style, 0, 0, -1);
  }
  public static String withoutItalic(String style) { 
    return StyleUtil.buildStyle(style, -1, 0, -1);
  }
  /**
   * Applies grow, then passes the new label with center and align to TextFonts.replaceValue, as
   * boldCentered and centered also do.
   */
  public static MathElement largerCentered(MathElement op) {
    MathElement op1 = StyleUtil.grow(op);
    return MathAtom.withLabel(op1,TextFonts.replaceValue(op1.getLabel(),"center","align"));    
  }  
  public static MathElement boldCentered(MathElement op) {
    MathElement op1 = StyleUtil.makeBold(op);
    return MathAtom.withLabel(op1,TextFonts.replaceValue(op1.getLabel(),"center","align"));    
  } 
  public static MathElement centered(MathElement op) {
    return MathAtom.withLabel(op,TextFonts.replaceValue(op.getLabel(),"center","align"));    
  } 
  public static MathElement normalized(MathElement a) {
    return MathAtom.withLabel(a, normalizeStyle(a.getLabel()));
  }
  /**
   * A variable leaf with its name in lower case; a leaf whose child is not a symbol is returned
   * as it is.
   */
  public static MathElement lowerCased(MathElement a) {
    String name = Symbol.symbolName(MathAtom.firstChild(a));
    if (name == null) return a;
    return MathAtom.withChildren(a, new ConsList(Symbol.ofLiteral(name.toLowerCase())));
  }
  /** marque l'element comme protege dans la suite de son style (champ "protege") */
  public static MathElement protect(MathElement a) {
    return MathAtom.withLabel(a, TextFonts.replaceValue(a.getLabel(), "1", "protege"));
  }
  public static MathElement unwrap(MathElement a) {
    return MathAtom.unwrapGroup(a);
  }
  /**
   * Builds from the base alone, so any suffix of the label is dropped.
   */
  public static String removeItalic(MathElement a) {
    return buildStyle(StyleUtil.baseStyle(a.getLabel()), -1, 0, -1);
  }
  public static MathElement columnWidthNode(MathElement noeud) {
    String style = noeud.getLabel();
    // Only nodes under an operator carry column widths; the suffix text after col-width: up to the
    // next ';' is parsed as an expression.
    if (!MathAtom.isUnderOperator(noeud)) return null;
    String autreChose = StyleUtil.suffixStyle(style);
    int col = autreChose.indexOf(StyleUtil.colWidthPrefix);
    if (col >= 0) {
      int col2 = autreChose.indexOf(";",col);
      return MathElement.parseWithContext(null,autreChose.substring(col + StyleUtil.colWidthPrefix.length(),col2),true,"",null);
    }
    return null;
  }
  public static MathElement columnWidths(MathElement noeud) {
    return columnWidthNode(noeud);
  }
  public static MathElement styleList(MathElement noeud) {
    return columnWidthNode(noeud);
  }
  public static MathElement applyCommand(MathElement math, MathElement cell, String style) {
    return applyStyle(math, cell, style);
  }
  /** applique un style à la sous-expression de math désignée par cell
   */
  public static MathElement applyStyle(MathElement math, MathElement cell, String style) {    
    // The flags come from the target cell's current style, so a gras command inverts whatever bold
    // state that cell has now.
    int[] styles = StyleUtil.styleFlagsFor(style, CellLookup.lookupCell(cell, math));
    return applyFlagsFrom(math, cell, styles[0], styles[1], styles[2]);
  }
  public static MathElement applyFlagsFrom(MathElement math, MathElement cell, int gras, int italique, int zoom) {   
    // A selection path starts with the tagExpression marker; (expression) alone is the whole tree.
    if (cell instanceof ConsList && ConsList.car(cell) == TagKeys.tagExpression)
      cell = ConsList.cdr(cell);
    // When the path is empty once the marker is removed, the whole tree is styled.
    if (cell == null)
      return StyleUtil.applyFlagsToNode(math, gras, italique, zoom);
    MathElement id = ConsList.lastElement(cell);
    if (id instanceof IntTerm) { // chemin terminé par un index simple
      MathElement enfant = CellLookup.lookupCell(cell, math);
      enfant = StyleUtil.applyFlagsToNode(enfant, gras, italique, zoom);
      return ExprBuilder.rebuild(math, cell, enfant);
    }
    // Otherwise the last path element is a list whose tail holds positions; each child of the
    // parent whose position, as IntTerm.createFromCode(pos), is found in that tail gets the flags,
    // and the others are kept.
    MathElement queue = ConsList.dropLast(cell);
    MathElement ids = ConsList.cdr(id);
    MathElement parent = CellLookup.lookupCell(queue, math);
    MathElement lst = parent.getFirst();
    MathElement newLst = null;
    int pos = 0;
    while (lst != null) {
      MathElement enfant = ConsList.car(lst);
      if (ConsList.findCell(IntTerm.createFromCode(pos), ids) != null)
        enfant = StyleUtil.applyFlagsToNode(enfant, gras, italique, zoom);
      newLst = ConsList.cons(enfant, newLst);
      lst = ConsList.cdr(lst);
      pos++;
    }
    // The children were consed in reverse, so the list is reversed before the parent is put back
    // at queue.
    return ExprBuilder.rebuild(math, queue, MathAtom.withChildren(parent, ConsList.reverseInPlace(newLst)));
  }
  
  public static MathElement applyFlags(MathElement math, MathElement cell, int gras, int italique, int zoom) {
    return applyFlagsFrom(math, cell, gras, italique, zoom);
  }
  public static MathElement scale(MathElement math, MathElement cell, int gras, int italique, int zoom) {
    return applyFlagsFrom(math, cell, gras, italique, zoom);
  }
  public static MathElement applyFlags(MathElement noeud, int[] styles) {
    if (styles == null) return noeud;
    return applyFlagsToNode(noeud, styles[0], styles[1], styles[2]);
  }
  // - zoom <-1  => valeur absolue: c'est du Zoom absolu
  // - zoom >0 => % d'increment propagé à tous les Zooms des noeuds imbriqués
  public static MathElement applyFlagsToNode(MathElement noeud, int gras, int italique, int zoom) {
    if (noeud == null) return null;
    // Numbers ignore italic requests, so their italic flag is always kept.
    if (noeud instanceof NumberFormula) italique = -1;
    MathElement tete = noeud.getType();
    MathElement lstEnfants = noeud.getFirst();
    MathElement newLst = null;
    boolean isIndice = (tete == TagKeys.tagIndice) || (tete == TagKeys.tagPuissance) || (tete == TagKeys.tagIndiceExposant);
    boolean isArity1 = (MathAtom.getOperatorArity(noeud) == 1);
    int arity = MathAtom.countOperands(noeud);
    int pos = 0;
    boolean modified = false; // vrai si un enfant a été modifié
    // Children of Sizer and CachedExpression nodes are not visited; only the node's own label can
    // change.
    if (!(noeud instanceof Sizer) && !(noeud instanceof CachedExpression)) {
    while (lstEnfants != null) {
      MathElement enfant = ConsList.car(lstEnfants);
      // réduction à 70% pour les indices/exposants et les enfants au-delà des opérandes
      int newZoom = (((isIndice && pos > 0) || (isArity1 && pos >= arity)) ? (70 * zoom) / 100 : zoom);
      MathElement newEnfant = StyleUtil.applyFlagsToNode(enfant,gras,italique,newZoom);
      if (newEnfant != enfant)
        modified = true;
      newLst = ConsList.cons(newEnfant, newLst);
      lstEnfants = ConsList.cdr(lstEnfants);
      pos++;
    }
    lstEnfants = ConsList.reverseInPlace(newLst);
    }
    String style = noeud.getLabel();
    // The rebuilt base is joined with the node's original suffix, because buildStyle returns ""
    // for an all-default style and drops that suffix.
    String style2 = StyleUtil.combineStyle(
        StyleUtil.buildStyle(StyleUtil.baseStyle(style), gras, italique, zoom),
                             style);
    // Returning the same node when nothing changed is what the parent's identity check relies on
    // to avoid rebuilding.
    if (style2.equals(style) && !modified)
      return noeud;
    return MathAtom.buildNode(noeud.getType(), noeud.getNext(), lstEnfants, style2);
  }
  /** mettre / enlever le gras ou l'italique 
   */
  public static String buildStyle(String php_styles, int gras, int italique, int zoom) {
    int oldGras = 0;
    int oldItalique = 0;
    int oldZoom = 100;
    String style = StyleUtil.baseStyle(php_styles);
    if (style.length() > 0) {
      // Only codes above 'A' set flags, so a leading 'A' leaves both at 0.
      int repr = style.charAt(0) - 'A';
      if (repr > 0) {
        oldGras = repr % 2;
        oldItalique = (repr / 2) % 2;
      }
    }    
    int newGras = (gras < 0) ? oldGras : gras;
    int newItalique = (italique < 0) ? oldItalique : italique;
    if (1 < style.length()) {
      char c0 = style.charAt(1);
      oldZoom = widthFromChar(c0);
    }
    int nouveauZoom = oldZoom;    
    // A zoom below -1 is absolute, -1 and 0 keep the old value, and a positive zoom scales it: 70
    // on an old 100 gives 70, and 100 keeps it.
    if (zoom < -1) {
      nouveauZoom = -zoom; // valeur absolue si zoom < -1
    }  else if (zoom > 0) {
      if (zoom != 100)
        nouveauZoom = StyleUtil.scaleBy(zoom,oldZoom); // zoom% de l'ancien zoom
    }
    // style à blanc si tout est à sa valeur par défaut    
    if (newGras == 0 && newItalique == 0 && nouveauZoom == 100) return "";
    // pas besoin de construire le style car rien n'a changé
    if (newGras == oldGras && newItalique == oldItalique && nouveauZoom == oldZoom)
      return php_styles;
    String postfix = StyleUtil.suffixStyle(php_styles); 
    StringBuffer styleBuf = new StringBuffer(style);
    // An empty or one-character base is padded to two characters before both are overwritten; bold
    // with the default zoom on "" gives "BP".
    while (styleBuf.length() < 2)
      styleBuf.append(' ');
    styleBuf.setCharAt(0,(char)('A' + newGras + 2 * newItalique));
    styleBuf.setCharAt(1,charFromWidth(nouveauZoom));
    String finalStyle = styleBuf.toString();
    if (postfix.equals(""))
      return finalStyle;
    else {
      return finalStyle + '%' + postfix;
    }
  }

  /**
   * Treats val as an index into fontSizes: -3 gives 40 and 20 gives 520.
   */
  public static int snapFontSize(int val) {
    return clampIndex(val,fontSizes);
  }

  public static int snapToPercent(int val) {
    return sizeToPercent(snapFontSize(val));
  }
  private static int clampIndex(int index, int[] a) {
      if (index < 0) 
          index = 0;
      else if (index >= a.length)
          index = a.length-1;
      return a[index];
  }

  /**
   * Clamps size to 25..970, scales it by 100/65 and rounds to a multiple of 5: 65 gives 100 and 40
   * gives 60, so snapToPercent(4) is 100.
   */
  public static int sizeToPercent(int size) {
    size = Math.min(Math.max(size, 25),970);
    double inverse100 = 100.0 / 65;
    int zoom = (int)Math.round(size*inverse100 / 5) * 5;
    return zoom;
  }
}
