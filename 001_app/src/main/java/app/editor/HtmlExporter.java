/*
 * Builds the HTML pages, MIME image parts and plain-text versions that the editor exports, all
 * appended into a caller-supplied or fresh StringBuffer. Every page starts with appendHtmlHead,
 * which opens the body and one wrapper div, and ends with appendFooter, which closes them; content
 * goes in between. Notices sit in one-cell bordered tables opened by beginBox and closed by
 * endBox. The builders read shared settings from AppState (XHTML mode, display level, mail and
 * clipboard flags, author data, paths), and renderIndex also writes to it. The short public
 * methods at the end only forward to the main builders.
 */
package app.editor;

import app.format.ImageItem;
import app.format.ConsList;
import app.format.FormulaInsertion;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathElement;
import app.format.MathMlHtmlExporter;
import app.format.QuizScoreBuilder;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.WordTerm;
import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import rules.MetaDocument;

/** Builds the HTML pages, MIME image parts and plain-text versions exported by the editor. */
public class HtmlExporter {
  /**
   * Dash line that frames each section of the plain-text version written by appendTextVersion.
   */
  private static String separator = "-------------------------------------------------------------";

  /**
   * Passes empty hidden-button text, so appendPageBody skips its button box and the page has only
   * the title or info block, the content and the optional promotion box.
   */
  public static String renderPage(EditorCell act,MathElement passe, boolean noparamLibrairies,boolean ajoutepub,String nomfichier,
				    String modeFenetre,String fenetre) {
    StringBuffer texte = new StringBuffer();
    appendPageBody(act, passe, noparamLibrairies, ajoutepub, nomfichier,texte,"","",modeFenetre,fenetre);
    return (texte.toString());
  }

  // Translated label followed by a link that opens the given address in the top frame.
  public static String buildLink(String modeFenetre, String fenetre) {
    return new StringBuilder(String.valueOf(Messages.translate(modeFenetre)))
        .append(", ")
        .append("<a href=\"")
        .append(fenetre)
        .append("\" target=\"_top\">")
        .append(Messages.translate("cliquer_ici"))
        .append("</a>")
        .toString();
  }

  /**
   * Writes nothing when fenetre is empty. Otherwise it writes a yellow box: first an optional bold
   * blue heading with the translated str after a fixed label, then an orange line with the link
   * from buildLink.
   */
  public static void appendInfoBox(String str,String modeFenetre,String fenetre,StringBuffer texte) {
    // An empty address leaves no link to show, so the whole box is left out, heading included.
    if (fenetre.equals("")) return;
    beginBox(texte);
    // An empty str skips the heading line, as when appendPageBody calls with "".
    if (!str.equals("")) {
      texte.append(
        "<p style='margin-top:1pt; margin-bottom:1pt; font-size: 14pt; font-weight: bold; color: rgb(51, 51, 255);'>");
      texte.append("formulapad : "+Messages.translate(str));
      texte.append("</p>");
    }
    texte.append(
      "<p style='margin-top:1pt; margin-bottom:1pt; font-size: 11pt; font-weight: bold; color: rgb(204, 102, 0);'>");
    String tmp = buildLink(modeFenetre,fenetre);
    texte.append(tmp);
    texte.append("</p>");
    endBox(texte);
  }

  /**
   * Writes, in this order: the site-info paragraph, the info box if fenetre is set, and then a
   * centered title block. With ajouteTitre the title is plain text taken from the server's file
   * info. Without it, only premium accounts get a block built from the document's metadata nodes,
   * and other accounts get no centered block at all.
   */
  public static void appendTitleBlock(StringBuffer texte,boolean ajouteTitre,String str,String modeFenetre,String fenetre,MathElement passe) {
    // ajouteTitre is passed as appendSiteInfo's flag, so it also decides whether the workspace
    // addresses in that paragraph are links or plain text.
    appendSiteInfo(ajouteTitre,texte);
    if (!fenetre.equals("")) appendInfoBox(str,modeFenetre,fenetre,texte);
    String s1 = "<div style=\"text-align: center; font-weight: bold;  font-size: 18pt;\"><p>";
    String s2 = "</p></div>\n";
    if (ajouteTitre) {
      texte.append(s1);
      String nom = MetaDocument.extractField(ServerApi.getFileInfo(""),"titre").trim();
      // A title field that is empty or only whitespace, since it was trimmed, falls back to
      // element 5 of AppState.authorTree as text.
      if (nom.equals("")) nom = MathElement.toText(ConsList.nthElement(AppState.authorTree,5),'0',false);
      // Escaped because this title is a raw string; the metadata nodes below go through the MathML
      // exporter instead.
      texte.append(escapeHtml(nom));
      texte.append(s2);
    }
    else {
      if (AppState.isPremium) {
	texte.append(s1);
	// Each field is rendered only when getNonEmptyMeta finds a value. The title and author nodes
	// are first restyled through StyleUtil.applyFlagsFrom, with a different last argument for
	// each; the other four fields are rendered unchanged.
	MathElement noeud = MetaDocument.getNonEmptyMeta(passe,"titre");
	if (noeud != null) MathMlHtmlExporter.toHtml(StyleUtil.applyFlagsFrom(noeud,null,1,-1,160),texte);
	noeud = MetaDocument.getNonEmptyMeta(passe,"auteur");
	if (noeud != null) MathMlHtmlExporter.toHtml(StyleUtil.applyFlagsFrom(noeud,null,1,-1,140),texte);
	noeud = MetaDocument.getNonEmptyMeta(passe,"licence");
	if (noeud != null) MathMlHtmlExporter.toHtml(noeud,texte);
	noeud = MetaDocument.getNonEmptyMeta(passe,"origine");
	if (noeud != null) MathMlHtmlExporter.toHtml(noeud,texte);
	noeud = MetaDocument.getNonEmptyMeta(passe,"information");
	if (noeud != null) MathMlHtmlExporter.toHtml(noeud,texte);
	noeud = MetaDocument.getNonEmptyMeta(passe,"mots_cles");
	if (noeud != null) MathMlHtmlExporter.toHtml(noeud,texte);
	texte.append(s2);
      }
    }
  }

  /**
   * Builds a standalone page with headings for title, author and description. A case-insensitive
   * check of modeFenetre picks the info-box heading key: "question" gives modequestion, "test"
   * gives modetest, and any other value gives no heading. modeFenetre2 is the label key for the
   * link.
   */
  public static String renderDescription(MathElement passe,boolean noparamLibrairies,String modeFenetre,String modeFenetre2,String fenetre) {
    StringBuffer texte = new StringBuffer();
    // Table styles are requested whenever an address is given, because the info box uses the
    // tableau and HGBD classes.
    appendHtmlHead(passe, true,!fenetre.equals(""),texte);
    String str = "";
    if (modeFenetre.equalsIgnoreCase("question")) str = "modequestion";
    else if (modeFenetre.equalsIgnoreCase("test")) str = "modetest";
    // With noparamLibrairies the full title block is written, with site info and the info box but
    // no centered title because ajouteTitre is false. Without it, only the info box is written.
    if (noparamLibrairies) appendTitleBlock(texte,false,str,modeFenetre2,fenetre,null);
    else appendInfoBox(str,modeFenetre2,fenetre,texte);
    texte.append("<h3>"+Messages.translate("titre_nom")+"</h3>");
    // findMetaNode is used here instead of getNonEmptyMeta, and all three headings are written
    // whether or not their field has a value.
    MathMlHtmlExporter.toHtml(MetaDocument.findMetaNode(passe,"titre"),texte);
    texte.append("<h3>"+Messages.translate("auteur_nom")+"</h3>");
    MathMlHtmlExporter.toHtml(MetaDocument.findMetaNode(passe,"auteur"),texte);
    texte.append("<h3>"+Messages.translate("description_nom")+"</h3>");
    MathMlHtmlExporter.toHtml(MetaDocument.findMetaNode(passe,"description"),texte);
    texte.append("<p>&nbsp;</p>");
    appendFooter(texte);
    return (texte.toString());
  }

  /**
   * Normalizes the document, writes the head, then the title or info block (only for public
   * authors), an optional box of hidden-button HTML, the content, an optional promotion box and
   * the footer.
   */
  public static void appendPageBody(EditorCell act,MathElement passe, boolean noparamLibrairies,
		                                    boolean ajoutepub,String nomfichier,StringBuffer texte,String nom_pile_bouton,String bouton_caches,String modeFenetre,String fenetre) {
    // Normalizing before the head is written means the table-style check in appendHtmlHead looks
    // at the same tree that is rendered at the content step.
    passe = LayoutBox.normalize(LayoutBox.trimSection(passe),false,true);
    appendHtmlHead(passe,noparamLibrairies,(!fenetre.equals("")),texte);
    
    // A non-public author gets no title or info box, even when an address is given.
    if (AppState.isAuthorPublic()) {
    if (noparamLibrairies) {
      // A centered file title appears only for a file named exactly index.html. Metadata comes
      // from the root of act's document, not from the normalized passe.
      appendTitleBlock(texte,nomfichier.equals("index.html"),"",modeFenetre,fenetre,MetaDocument.getRoot(act));
    }
    else {
      appendInfoBox("",modeFenetre,fenetre,texte);
    }
    } 
    String site = "<a href=http://www.formulapad.example/>http://www.formulapad.example/</a>";
    // bouton_caches is ready-made HTML and is appended as is, followed by the site link.
    if (!bouton_caches.equals("")) {
      beginBox(texte);
      texte.append(bouton_caches+"<br>\n");
      texte.append(site+"\n");
      endBox(texte);
    }
    MathMlHtmlExporter.toHtml(passe,texte);
    // The same three translated keys appear, stripped of tags, in the text version written by
    // appendTextVersion.
    if (ajoutepub) {
      beginBox(texte);
      texte.append(Messages.translate("epsilonwriter_permet")+"<br>\n");
      texte.append(Messages.translate("epsilonwriter_permet2")+"<br>\n");
      texte.append(Messages.translate("epsilonwriter_permet3")+"<br>\n");
      texte.append(site+"\n");
      endBox(texte);
    }
    appendFooter(texte);
  }

  /**
   * In XHTML mode it writes an XML declaration and an XHTML-plus-MathML doctype. Otherwise it
   * writes an html tag, with an extra m: namespace when a display level is set, followed by an
   * HTML 4.01 doctype. It then writes the head and opens the body and one wrapper div, which
   * appendFooter must close.
   */
  private static void appendHtmlHead(MathElement document,boolean noparamLibrairies,boolean messageportable,StringBuffer texte) {
    if (AppState.exportXhtml) {
      texte.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      texte.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0//EN\"\n");
      texte.append("    \"http://www.w3.org/Math/DTD/mathml2/xhtml-math11-f.dtd\">\n");  
      texte.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
    }
    else {
      if (AppState.hasDisplayLevel()) texte.append("<html xmlns:m=\"http://schemas.microsoft.com/office/2004/12/omml\">\n");
      else texte.append("<html>\n");
      texte.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
    }
    texte.append("<head>\n");
    texte.append("  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />\n");
    texte.append("  <title>" + AppState.exportTitle + "</title>\n");
    texte.append("  <meta name=\"generator\" content=\"formulapad, see http://formulapad.example/en\" />\n");
    // Search engines are told not to index the page only when noparamLibrairies is set and the
    // author is not public.
    if (noparamLibrairies && (!AppState.isAuthorPublic())) texte.append("  <META NAME=\"robots\" CONTENT=\"noindex\">\n");
    // The cell classes are written only when needed: an info-box address is present, the tree
    // contains a tagAvecTable node, or the export is for mail or clipboard. The class letters name
    // bordered sides: H is top, G is left, B is bottom and D is right, so HGBD has all four.
    if ((messageportable) || (MathElement.combineNodes(document,TagKeys.tagAvecTable) != null) || AppState.exportForMail || AppState.exportForClipboard) {
      texte.append("  <style type=\"text/css\">");
      texte.append("    table.tableau { border: 0; border-collapse: collapse; padding:4px; margin: 0; empty-cells: show;}");
      texte.append("    td.H {border-top:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.G {border-left:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.B {border-bottom:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.D {border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HG {border-top:solid windowtext .5pt; border-left:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HB {border-top:solid windowtext .5pt; border-bottom:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HD {border-top:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.GB {border-left:solid windowtext .5pt; border-bottom:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.GD {border-left:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.BD {border-bottom:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HGB {border-top:solid windowtext .5pt; border-left:solid windowtext .5pt; border-bottom:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HGD {border-top:solid windowtext .5pt; border-left:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HBD {border-top:solid windowtext .5pt; border-bottom:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.GBD {border-left:solid windowtext .5pt; border-bottom:solid windowtext .5pt; border-right:solid windowtext .5pt; padding:4px;}");
      texte.append("    td.HGBD {border:solid windowtext .5pt; padding:4px;}");
      texte.append("  </style>");
    }
    texte.append("</head>\n");
    texte.append("<body bgcolor=\"#ffffff\" text=\"#000000\">\n");
    // A pair of conditional comments lets readers with and without equation support each open
    // exactly one div, which keeps the single closing tag in appendFooter balanced.
    if ((!AppState.exportXhtml) && (AppState.hasDisplayLevel())) {
      texte.append
        ("<!--[if gte msEquation 12]><div style=\""+MathMlHtmlExporter.fontFamilyCss()+"\"><![endif]-->\n"+
         "<![if !msEquation]>"+
         "<div style=\""+MathMlHtmlExporter.fontFamilyCss()+"\">"+
         "<![endif]>\n");
    }
    else {
    // The ordinary wrapper adds 10pt side margins, which the conditional branch does not.
    texte.append("<div style=\"margin-left:10pt; margin-right:10pt; "+MathMlHtmlExporter.fontFamilyCss()+"\">");
    }
  }

  /**
   * Closes the wrapper div opened in appendHtmlHead; call it once for each head.
   */
  private static void appendFooter(StringBuffer texte) {
    texte.append("</div>\n");
    texte.append("<br/>\n");
    texte.append("</body>\n");
    texte.append("</html>\n");
  }

  /**
   * Default notice style: left-aligned, yellow background, blue text.
   */
  public static void beginBox(StringBuffer texte) {
    beginStyledBox(texte,"left","rgb(255, 255, 102)","rgb(0, 50, 255)");
  }

  /**
   * The cell uses the HGBD class, so it has its four borders only if appendHtmlHead wrote the
   * style block.
   */
  public static void beginStyledBox(StringBuffer texte,String align,String color,String colorampoule) {
    texte.append("<table class=\"tableau\"><tr><td class=\"HGBD\""+
		     " style=\"text-align: "+
		     align+
		     "; "+
		     "background-color: "+
		     color+
                         "; font-size: 10pt; color: "+
		     colorampoule+";\">\n");
  }

  public static void endBox(StringBuffer texte) {
    texte.append("</td></tr></table>\n");
  }

  /**
   * Writes a centered green paragraph with the site link, the workspace label followed by the
   * author address (basePath plus author title), the owner's full name, the text of element 5 of
   * authorTree and, when a meta name is set, the folder address.
   */
  public static void appendSiteInfo(boolean noparamLibrairies,StringBuffer texte) {
    String webpage = AppState.basePath;
    String envoi = webpage+AppState.getAuthorTitle();
    String pileFiles = "workspace";
    texte.append("<p style='margin-top:1pt; margin-bottom:1pt; font-size: 11pt; text-align: center; background-color: rgb(153, 255, 153);'>\n");
    texte.append(Messages.translate("site")+" <a target=\"_blank\" href=\""+webpage+"\">"+webpage+"</a>\n - "+Messages.translate(pileFiles)+" ");
    // The address is plain text when noparamLibrairies is set and there is no meta name, or when
    // the author is not public; in every other case it is a link.
    if (((noparamLibrairies) && (AppState.getMetaName().equals("")))||(!AppState.isAuthorPublic())) texte.append(envoi);
    else texte.append("<a target=\"_blank\" href=\""+envoi+"\">"+envoi+"</a>");
    texte.append(" "+Messages.translate("de")+" "+AppState.getFullName());
    texte.append("<br>"+MathElement.toText(ConsList.nthElement(AppState.authorTree,5),'0',false));
    if (!AppState.getMetaName().equals("")) {
      texte.append(" - "+Messages.translate("repertoire")+" ");
      String txt = envoi+AppState.getMetaName();
      // Example: a public author with noparamLibrairies false and meta name "m" gets a linked
      // folder address envoi+"m"; with noparamLibrairies true it is plain text.
      if ((!noparamLibrairies) && (AppState.isAuthorPublic()))  texte.append("<a target=\"_blank\" href=\""+txt+"\">"+txt+"</a>");
      else texte.append(txt);
    }
    texte.append("</p>");
  }

  /**
   * Walks the AppState.exportImages list and writes one MIME part per entry, named image1, image2
   * and so on, with a matching Content-ID so the HTML can refer to it. Each formula is rendered
   * from the entry's first element and its second integer at act.size, then base64-encoded as PNG
   * with "\n" line breaks. A closing boundary follows the last part. A null list writes nothing,
   * not even the closing boundary.
   */
  public static void appendImages(EditorCell act,StringBuffer texte,String Boundary ) {
    MathElement arbre = AppState.exportImages;
    if (arbre == null) return;
    int indice = 1;
    // Two-int buffer reused by every renderFormula call; its values are not read here.
    int[] LatexTaille = new int[2];
    while (arbre != null) {
      MathElement courant = ConsList.car(arbre);
      String noeud = "image"+indice;
      texte.append("\n--"+Boundary+"\n");
      // The name parameter follows the semicolon on the same header line.
      texte.append("Content-Type: image/png;");
      texte.append("name=\""+noeud+"\"\n");
      texte.append("Content-Transfer-Encoding: base64\n");
      texte.append("Content-ID: <"+noeud+">\n");
      texte.append("Content-Disposition: inline; filename=\""+noeud+".png\"\n\n");
      texte.append(ImageItem.encodePng(MathMlHtmlExporter.renderFormula(ConsList.car(courant),ConsList.secondInt(courant),act.size,LatexTaille),"\n"));
      arbre = ConsList.cdr(arbre);
      indice++;
    }
    texte.append("\n--"+Boundary+"--\n");
  }

  /**
   * Writes a separator, the recommendation line if there is one, another separator, the document
   * as clean text, a separator, the site address, the three promotion lines with tags removed, and
   * a final separator.
   */
  public static void appendTextVersion(MathElement passe,StringBuffer texte,String SepMessage,String RecoMessage ) {
    texte.append(separator+"\n");
    if (!RecoMessage.equals("")) texte.append(RecoMessage+"\n");
    texte.append(separator+"\n\n");
    // When isGraded reports true, the document text is left out and only the frame and promotion
    // lines remain.
    if (!QuizScoreBuilder.isGraded(passe)) texte.append(MathElement.toCleanString(passe));
    texte.append("\n"+separator+"\n");
    texte.append("http://www.formulapad.example/\n");
    texte.append(stripTags(Messages.translate("epsilonwriter_permet"))+"\n");
    texte.append(stripTags(Messages.translate("epsilonwriter_permet2"))+"\n");
    texte.append(stripTags(Messages.translate("epsilonwriter_permet3"))+"\n");
    texte.append(separator+"\n");
  }

  /**
   * Deletes each span from a '<' to the next '>' inclusive. An unmatched '<' is deleted on its
   * own, and every pass removes at least one character, so the loop ends. Example: "a<b>c<d"
   * becomes "ac<d", then "acd".
   */
  private static String stripTags(String texteHTML) {
    StringBuffer txt = new StringBuffer(texteHTML);
    int a1,a2;
    for (a1=txt.indexOf("<");a1>=0;a1=txt.indexOf("<")) {
      a2 = txt.indexOf(">",a1);
      if (a2<0) a2 = a1;
      txt.delete(a1,a2+1);
    }
    return txt.toString();
  }

  /**
   * Replaces the five markup-significant characters with entities and copies everything else.
   * Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Tries the normalized title first and then the accent-stripped form, so an accented spelling
   * that normalizes to a mode key still matches. Returns null if neither form matches.
   */
  public static MathElement findDocument(String fileTitle,String br8) {
    String titre = StringUtil.normalizeKey(fileTitle);
    MathElement answer = findModeDocument(titre,br8);
    if (answer==null) {
      titre = StringUtil.stripAccents(fileTitle);
      titre = StringUtil.normalizeKey(titre);
      answer = findModeDocument(titre,br8);
    }
    return answer;
  }

  /**
   * Only the keys "question" and "test" give a result: the translated mode label in parentheses,
   * built into a word with br8. Every other key returns null.
   */
  private static MathElement findModeDocument(String titre,String br8) {
    String candidate = "";
    if (titre.equals("question")) candidate = "modequestion";
    else if (titre.equals("test")) candidate = "modetest";
    if (candidate.equals("")) return null;
    String file = "("+Messages.translate(candidate)+")";
    return WordTerm.wordFromLetters(file,br8);
  }

  /**
   * Writes one index row with three cells: the author; the linked, bold title, prefixed by the
   * mode word when there is one, with the description under it; and an εw link to the editable
   * file. df is the file-info string and dm is the meta string.
   */
  public static void appendIndexRow(String df,String dm,boolean paneregroupe,boolean modifie ,int regle,StringBuffer texte) {
    ConsList ListeMots = new ConsList(400,65);
    String fileName = MetaDocument.extractField(df,"nomfichier");
    String fileLink = "";
    String fileLinkPlain = "";
    String commentaire = "";
    String extension = "";
    // In a paired row the extension is stripped and both links are rebuilt from the base name.
    // Example: "cours.eplw" gives "cours.html" for the title and "cours.eplw" for εw.
    if (modifie) {
      int indice = StringUtil.lastDotIndex(fileName);
      if (indice>=0) fileName = fileName.substring(0,indice);
      fileLink = fileName+".html";
      extension = "html";
      fileLinkPlain = fileName+".eplw";
    }
    else {
      // In an unpaired row a .eplw file is used for both links, a .html file gets only the title
      // link, and any other extension leaves the εw cell empty.
      fileLink = fileName;
      if (fileName.endsWith(".eplw")) {
	extension = "eplw";
        fileLinkPlain = fileName;
      } else if (fileName.endsWith(".html")) extension = "html";
    }
    MathElement auteur = MathElement.parseOrPlaceholder(null,MetaDocument.extractField(dm,"auteur"),true,"",ListeMots);
    auteur = LayoutBox.stripComment(auteur);
    MathElement titre = MathElement.parseOrPlaceholder(null,MetaDocument.extractField(df,"titre"),true,"",ListeMots);
    titre = LayoutBox.stripComment(titre);
    MathElement corps = findDocument(fileName,"");
    MathElement nomTitre = LayoutBox.appendNodes(corps,titre);
    MathElement Contenu = LayoutBox.wrapInSection(nomTitre,ListeMots);
    Contenu = StyleUtil.makeBold(Contenu);
    String description = MetaDocument.extractField(dm,"description");
    String couleur = "";
    // Rows alternate shades by the parity of regle: yellow tones for directories and green tones
    // for files.
    if (paneregroupe) {
      if ((regle%2)==0) couleur = "rgb(235, 240, 40);";
      else couleur = "rgb(247, 249, 155);";
    }
    else {
      if ((regle%2)==0) couleur = "rgb(153, 255, 153);";
      else couleur = "rgb(204, 255, 200);";
    }
    texte.append("<tr>\n");
    texte.append("<td class=\"GBD\" style=\"background-color: "+couleur+"\">");
    MathMlHtmlExporter.toHtml(auteur,texte);
    texte.append("</td>");
    texte.append("<td class=\"BD\" style=\"background-color: "+couleur+"\">");
    texte.append("<a href=\"");
    // Links to .eplw files get AppState.tempPath in front of the base path, like the εw link
    // below; .html links use the base path alone.
    if (extension.equals("eplw")) texte.append(escapeHtml(AppState.tempPath));
    texte.append(escapeHtml(AppState.getBasePath()+fileLink)+"\" target=\"_top\">");
    MathMlHtmlExporter.toHtml(Contenu,texte);
    texte.append("</a>");
    if (!description.equals("")) {
      MathMlHtmlExporter.toHtml(MathElement.parseOrPlaceholder(null,description,true,"",ListeMots),texte);
    }
    texte.append("</td>");
    texte.append("<td class=\"BD\" style=\"text-align: center; background-color: "+couleur+"\">");
    if (!fileLinkPlain.equals("")) {
      texte.append("<a href=\"");
      texte.append(escapeHtml(AppState.tempPath));
      texte.append(escapeHtml(AppState.getBasePath()+fileLinkPlain)+"\" target=\"_top\">");
      texte.append("<big>\u03b5w</big></a>");
    }
    texte.append("</td>");
    texte.append("</tr>\n");
  }

  /**
   * Sets AppState.exportTitle and resets AppState.displayLevel to 0 before writing the head, and
   * both values stay changed afterwards. It then writes the site and title block, a header row, an
   * optional parent-folder row, and one row per listed file.
   */
  public static String renderIndex() {
    StringBuffer texte = new StringBuffer();
    
    AppState.exportTitle = AppState.basePath+"  "+AppState.pendingDir;
    AppState.displayLevel = 0;
    appendHtmlHead(null, true,true,texte);
    appendTitleBlock(texte,true,"","","",null);
    texte.append("<div style=\"font-size: 11pt;\"><p><i>" +
		     Messages.translate("cliquer_titre") +
		     "<br>" +
		     Messages.translateWithArg("cliquer_sur_ew", "\u03b5w") +
		     "</i></p></div>\n");
    texte.append("<table class=\"tableau\">\n");
    texte.append("<tr>\n");
    texte.append("<td class=\"HGBD\" style=\"text-align: center; font-weight: bold; background-color: silver;\">" +
		     Messages.translate("auteur") +
		     "</td>");
    texte.append("<td class=\"HBD\" style=\"text-align: center; font-weight: bold; background-color: silver;\">" +
		     Messages.translate("titre_nom") +
		     " - " +
		     Messages.translate("description_nom") +
		     "</td>");
    texte.append("<td class=\"HBD\" style=\"text-align: center; font-weight: bold; background-color: silver;\">&nbsp;</td>");
    texte.append("</tr>\n");

    // Written only when there is a parent folder; it links to that folder's index.html.
    String repertoiremere = escapeHtml(AppState.getParentFolderPath());
    if (!repertoiremere.equals("")) {
      texte.append("<tr>\n");
      texte.append("<td class=\"HGBD\" style=\"text-align: center; background-color: rgb(230, 230, 230);\">&nbsp;</td>");
      texte.append("<td class=\"HBD\" style=\"text-align: left; background-color: rgb(230, 230, 230);\">" +
		       Messages.translate("repertoireParent") +
		       ": <a href=\"");
      texte.append(repertoiremere + "index.html\" target=\"_top\">" +
		       repertoiremere +
		       "</a></td>");
      texte.append("<td class=\"HBD\" style=\"text-align: center; background-color: rgb(230, 230, 230);\">&nbsp;</td>");
      texte.append("</tr>\n");
    }
    // The server listing is split on '|' into entries, turned into items and sorted through
    // sortIfNeeded with each kind paired with tagVrai.
    String fileList = ServerApi.listFilesAndDirs();
    ConsList ListeMots = new ConsList(200,65);
    MathElement Contenu = WorkspaceExplorer.buildItemsFromEntries(
      ConsList.splitBy('|',fileList),ListeMots);
    Contenu = ConsList.sortIfNeeded(TagKeys.tagInfGeneDansListe,new ConsList(IntTerm.kindFile,TagKeys.tagVrai,IntTerm.kindOther,
                       TagKeys.tagVrai,IntTerm.kindLink,TagKeys.tagVrai),Contenu);
    MathElement nomfichiers = Contenu;
    // Starts at 1 and goes up only when a row is written, so the stripes alternate among visible
    // rows.
    int regle = 1;
    while (nomfichiers != null) {
      Contenu = ConsList.car(nomfichiers);
      nomfichiers = ConsList.cdr(nomfichiers);
      // Element 3 of an entry holds its name, and its first element holds its kind.
      String fileName = MathElement.toVerbatimString(ConsList.nthElement(Contenu,3));
      boolean paneregroupe = ConsList.car(Contenu) == IntTerm.kindDirectory;
      // Names starting with an underscore and the index page itself are never listed.
      if ((fileName.startsWith("_"))||(fileName.equalsIgnoreCase("index.html"))) continue;
      String DicoFile = ServerApi.getFileInfo(fileName);
      String dm = ServerApi.getMeta(fileName);
      boolean modifie = false;
      // An entry without file info gets no row.
      if (!DicoFile.equals("")) {
	int indice = StringUtil.lastDotIndex(fileName);
	// a following entry with the same base name is shown on the same row
	if ((indice>=0) && (nomfichiers != null)) {
	  String nomfichier1 = fileName.substring(0,indice);
	  MathElement Contenu1 = ConsList.car(nomfichiers);
	  // fileName is overwritten only for this comparison; the row takes its name from the
	  // nomfichier field in DicoFile. Example: "cours.eplw" followed by "cours.html" gives the
	  // same base, "cours".
	  fileName = MathElement.toVerbatimString(ConsList.nthElement(Contenu1,3));
	  int indice1 = StringUtil.lastDotIndex(fileName);
	  if (indice1>=0) fileName = fileName.substring(0,indice1);
	  else fileName = "";
	  modifie = nomfichier1.equals(fileName);
	  // The matched next entry is consumed here so it does not get a row of its own.
	  if (modifie) nomfichiers = ConsList.cdr(nomfichiers);
        }
        appendIndexRow(DicoFile,dm,paneregroupe,modifie,regle,texte);
        regle++;
      }
    }
    texte.append("</table>\n");
    appendFooter(texte);
    return (texte.toString());
  }

  /**
   * Fixed minimal page marked noindex; it does not read AppState.
   */
  public static String renderForbidden() {
    StringBuffer temp = new StringBuffer();
    temp.append("<html>\n");
    temp.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 " +
                    "Transitional//EN\">\n");
    temp.append("<head>\n");
    temp.append("  <meta http-equiv=\"content-type\" " +
		    "content=\"text/html; charset=UTF-8\" />\n");
    temp.append("  <META NAME=\"robots\" CONTENT=\"noindex\">\n");
    temp.append("  <title>Forbidden</title>\n");
    temp.append("</head>\n");
    temp.append("<body>\n");
    temp.append("<br/><big><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Forbidden</b></big><br/>\n");
    temp.append("</body>\n");
    temp.append("</html>\n");
    return (temp.toString());
  }

  // CommandProcessor names
  public static String renderQuiz(MathElement passe,boolean noparamLibrairies,String modeFenetre,String modeFenetre2,String fenetre) {
    return renderDescription(passe, noparamLibrairies, modeFenetre, modeFenetre2, fenetre);
  }

  public static String indexPage() {
    return renderIndex();
  }

  /**
   * Requests for the static index are answered with the forbidden page, not a listing.
   */
  public static String indexPageStatic() {
    return renderForbidden();
  }

  public static void mailHeader(MathElement passe,StringBuffer texte,String SepMessage,String RecoMessage) {
    appendTextVersion(passe, texte, SepMessage, RecoMessage);
  }

  public static void mailBody(EditorCell act,MathElement passe, boolean noparamLibrairies, boolean ajoutepub,String nomfichier,StringBuffer texte,String nom_pile_bouton,String bouton_caches,String modeFenetre,String fenetre) {
    appendPageBody(act, passe, noparamLibrairies, ajoutepub, nomfichier, texte, nom_pile_bouton, bouton_caches, modeFenetre, fenetre);
  }

  /**
   * The boundary string must match the one the caller declared for the multipart message.
   */
  public static void attachImages(EditorCell act,StringBuffer texte,String Boundary) {
    appendImages(act, texte, Boundary);
  }
}
