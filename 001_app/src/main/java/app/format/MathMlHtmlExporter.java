/*
 * Turns the internal document tree into HTML text, writing each formula as MathML, Word equation
 * markup, plain text or a PNG image. toHtml rebuilds the tree without hidden matrix rows and
 * stores it and some flags in AppState. It then hands the tree to writeNode, which walks
 * paragraphs, lays out their items through writeLineBox and asks classifyNode how each formula is
 * written. writeMathElement emits MathML recursively and reports through the one-slot array nb how
 * many sibling items it wrote, so that writeWrapped can add an mrow. AppState.exportImages caches
 * rendered images, and each entry's position gives the number in its file name.
 */
package app.format;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import app2.AppState;
import app2.Messages;
import app2.Settings;
import rules.FileStore;
import rules.MathMLWriter;
import rules.WebPoster;

/**
 * Classe implémentant la conversion de la forme interne en HTML (ou MathML).
 */
public class MathMlHtmlExporter {

	/**
	 * Read by writeLineBox. When true, each item is placed by an offset from its own descent; when
	 * false, it is placed by a position:relative top worked out from the line's maxima.
	 */
	private static boolean alignBaseline = true;

	/**
	 * Fully transparent white (alpha 0), used by renderFormula to clear the image so the PNG
	 * background shows through.
	 */
	private static Color transparentColor = new Color(255, 255, 255, 0);

	// Génère le code HTML correspondant à la forme interne.
	public static void toHtml(MathElement root, StringBuffer out) {
		// A null root writes nothing and leaves the AppState flags untouched.
		if (root == null)
			return;
		// What gets written is the result of ensureSection and then flattenNode, not root itself.
		MathElement arbre = LayoutBox.ensureSection(root, root.getBody());
		// hasError must be cleared before flattenNode, which sets it again when live mode is on
		// and an h1 or h2 paragraph exists; writeNode reads it to decide on a table of contents.
		AppState.hasError = false;
		arbre = flattenNode(arbre);
		// writeNode builds the table of contents from fontTree. canDrag lets that happen once,
		// because writeNode clears it after the first insertion.
		AppState.fontTree = arbre;
		AppState.canDrag = true;

		// font[0] holds the base style of the enclosing paragraph and font[1] the style currently
		// open in the output; writeNode compares each character against font[1].
		String[] font = { "", "" };
		font[0] = font[1] = StyleUtil.baseStyle(arbre.getLabel());
		writeNode(arbre, null, font, "", "", "", 0, out);
	}

	// Retourne une copie de node avec les matrices simplifiées.
	public static MathElement flattenNode(MathElement node) {
		// Children are consed onto result in reverse and put back in order by reverseInPlace at
		// the end, so the rebuilt node keeps the original child order.
		MathElement list = node.getFirst();
		MathElement result = null;
		while (list != null) {
			MathElement element = ConsList.car(list);
			// Any h1 or h2 paragraph in live mode marks the document as needing a table of
			// contents.
			if (element.getType() == TagKeys.tagParagraphe) {
				String formatStyle = TextFonts.getAttributeValue(element, "format");
				if (AppState.isLiveEnabled() && (formatStyle.equals("h1") || formatStyle.equals("h2"))) {
					AppState.hasError = true;
				}
			}
			// Nested layout boxes are flattened recursively. Formulas only have their matrices
			// unwrapped, and other children are kept as they are.
			if (element instanceof LayoutBox)
				element = flattenNode(element);
			else if (element instanceof NumberFormula) {
				// A two-child comparison in a node that carries an image or paragraph entry, with
				// showHidden on, is split into three list entries. In order they are the first
				// child, the comparison rebuilt with two fenceBrace placeholders, and the second
				// child. Because result is reversed later, the conses at 62, 65 and 70 come out in
				// that order.
				if (Settings.showHidden
						&& (MathElement.combineNodes(node, TagKeys.tagImage) != null || MathElement
								.combineNodes(node, TagKeys.tagAvecParagraphe) != null)
						&& element.getType() == TagKeys.tagCompare && MathAtom.countChildren(element) == 2) {
					result = ConsList.cons(unwrapMatrices(MathAtom.firstChild(element)), result);
					ConsList argList = new ConsList(MathAtom.fenceBrace(element.getLabel()), MathAtom
							.fenceBrace(element.getLabel()));
					result = ConsList.cons(MathAtom.withChildren(element, argList), result);
					element = unwrapMatrices(MathAtom.childAt(element, 1));
				} else
					element = unwrapMatrices(element);
			}
			result = ConsList.cons(element, result);
			list = ConsList.cdr(list);
		}
		// withChildren builds the node again from node and the new child list.
		return MathAtom.withChildren(node, ConsList.reverseInPlace(result));
	} /* flattenNode */

	private static MathElement unwrapMatrices(MathElement element) {
		// A node with no tagAvecTable entry is returned unchanged. A box operator is flattened as
		// a matrix, and anything else is rebuilt with each child unwrapped recursively.
		if (MathElement.combineNodes(element, TagKeys.tagAvecTable) == null)
			return element;
		if (MathAtom.isBoxOperator(element))
			return flattenMatrix(element);
		MathElement list = element.getFirst();
		MathElement result = null;
		while (list != null) {
			result = ConsList.cons(unwrapMatrices(ConsList.car(list)), result);
			list = ConsList.cdr(list);
		}
		return MathAtom.withChildren(element, ConsList.reverseInPlace(result));
	} /* unwrapMatrices */

	// Retourne une copie de la matrice sans les lignes cachées ...
	private static MathElement flattenMatrix(MathElement element) {
		// A row is dropped whole when its first cell has type tagCacher. The other rows keep every
		// cell: nested box cells are flattened and other cells are unwrapped.
		MathElement type = element.getType();
		boolean hasLabel = (MathElement.combineNodes(type, TagKeys.tagAvecCadre) != null);
		MathElement rowList = element.getFirst();
		MathElement result = null;
		while (rowList != null) {
			MathElement row = ConsList.car(rowList);
			MathElement cellList = row.getFirst();
			MathElement cells = null;
			if (ConsList.car(cellList).getType() != TagKeys.tagCacher) {
				while (cellList != null) {
					MathElement cell = ConsList.car(cellList);
					if (MathAtom.isBoxOperator(cell.getType()))
						cell = flattenMatrix(cell);
					else
						cell = unwrapMatrices(cell);
					// A null cell result is left out of the row instead of being stored as an
					// empty entry.
					if (cell != null)
						cells = ConsList.cons(cell, cells);
					cellList = ConsList.cdr(cellList);
				}
				row = MathAtom.withChildren(row, ConsList.reverseInPlace(cells));
				result = ConsList.cons(row, result);
			}
			rowList = ConsList.cdr(rowList);
		}
		MathElement list = ConsList.reverseInPlace(result);
		// When every row was dropped, a one-cell matrix of the same type is returned instead of an
		// empty one.
		if (list == null)
			return wrapInIdentifier(type, element.getLabel());
		return MathAtom.buildNode(type, null, list, element.getLabel());
	} /* flattenMatrix */

	// Construit une matrice du type donné ne contenant qu'une seule case.
	private static MathElement wrapInIdentifier(MathElement matrix, String label) {
		// The single cell is a tagCaseVide node holding one fenceBrace placeholder, all built with
		// the same label.
		MathElement emptyCell = MathAtom.buildNode(TagKeys.tagCaseVide, null, new ConsList(
				MathAtom.fenceBrace(label)), label);
		MathElement inclus = MathAtom.buildNode(matrix, null, new ConsList(emptyCell), label);
		return inclus;
	} /* wrapInIdentifier */

	// Génère le code MathML correspondant à la formule.
	public static void toMathMl(MathElement node, StringBuffer out) {
		// pos and nb are one-slot arrays that act as output parameters shared through the whole
		// recursion.
		int[] pos = { 0 };
		int[] nb = { 0 };
		String[] font = { "", "" };
		font[0] = font[1] = StyleUtil.baseStyle(node.getLabel());
		writeWrapped(node, font, false, out, pos, nb);
	}

	// Procédure auxiliaire de génération du code MathML correspondant à la
	// forme interne.
	private static void writeMathElement(MathElement n, String[] font, StringBuffer out, int[] pos, int[] nb) {
		// Each early branch handles a leaf or a special node and sets nb[0]: 0 when nothing is
		// written, 1 for one element. A general node is written either inside a wrapper tag taken
		// from its type (nb[0] = 1) or as its prefix, infix and postfix operators around the
		// operands. In that second case nb[0] is the total count of items written.
		int nb2;
		int nbItems = 0;
		String attrsMathMLopen, attrsMathMLclose, attrsMathMLsep;
		String op, sep, oppx;
		boolean isEn2D;
		MathElement rang2, op1, op2;
		String balise, baliseOpx;
		MathElement type = n.getType();
		MathElement liste = n.getFirst();

		if (MathAtom.isEmptyOrMissing(n)) {
			nb[0] = 0;
			return;
		}
		if (MathAtom.isSpaceNode(n)) {
			// A space node becomes the invisible function-application operator.
			out.append(invisibleApplyMarkup());
			nb[0] = 1;
			return;
		}
		if (type == TagKeys.tagVar) {
			out.append("<mi>" + escapeForHtml(MathElement.toTextOrEmpty(n, 'V', false)) + "</mi>");
			nb[0] = 1;
			return;
		}
		if (type == TagKeys.tagVarUnification) {
			// A unification variable is its first child's name drawn inside a circle enclosure.
			out.append("<menclose notation='circle'> <mi>"
					+ escapeForHtml(MathElement.toTextOrEmpty(ConsList.car(liste), 'V', false)) + "</mi> </menclose>");
			nb[0] = 1;
			return;
		}
		if (type == TagKeys.tagNat || type == TagKeys.tagDec) {
			out.append("<mn>" + FormulaInsertion.toText(n, 'V') + "</mn>");
			nb[0] = 1;
			return;
		}
		if (type == TagKeys.tagMText) {
			// The text of every child of an MText node is joined into a single mi element.
			out.append("<mi>");
			while (liste != null) {
				out.append(escapeForHtml(MathElement.toTextOrEmpty(ConsList.car(liste), 'V', false)));
				liste = ConsList.cdr(liste);
			}
			out.append("</mi>");
			nb[0] = 1;
			return;
		}
		if (type == TagKeys.tagEtAccolade || MathAtom.isLimitOperator(n)) {
			// Braces and limit operators are written as a fenced mtable and count as one item.
			writeItalicOperator(n, font, out, pos, nb);
			nb[0] = 1;
			return;
		}
		if (MathAtom.isBoxOperator(type)) {
			// Box operators go out as an HTML table, not MathML, through writeTable.
			writeTable(n, TagKeys.tagHTML, font, out, pos);
			nb[0] = 1;
			return;
		}
		if (MathElement.combineNodes(type, TagKeys.tagGroupe) == TagKeys.tagCouleur) {
			// A colour group wraps its first child in mstyle. nb[0] keeps whatever the child call
			// set.
			sep = TextFonts.getColorNameForType(type);
			out.append("<mstyle mathcolor=\"" + sep + "\">");
			writeMathElement(MathAtom.firstChild(n), font, out, pos, nb);
			out.append("</mstyle>");
			return;
		}
		// Index-exponent nodes count all their children as operands and have no separate sub or
		// sup operands. Other types take left and right operands for the sub/sup forms, while a
		// root counts its children and uses op2 only to choose msqrt or mroot.
		isEn2D = (type == TagKeys.tagIndiceExposant);
		MathElement body = n.getBody();
		if (!(body instanceof ConsList))
			body = null;
		if (isEn2D) {
			nb2 = MathAtom.countChildren(n);
			op1 = op2 = null;
		} else {
			nb2 = MathAtom.countOperands(n);
			op1 = MathAtom.getLeftOperand(n);
			op2 = MathAtom.getRightOperand(n);
			if (type == TagKeys.tagRacine)
				nb2 = MathAtom.countChildren(n);
		}
		if (type == TagKeys.tagRacine) {
			if (op2 == null)
				balise = "msqrt";
			else
				balise = "mroot";
		} else if (type == TagKeys.tagVecteur || type == TagKeys.tagMesureAlg || type == TagKeys.tagAngle)
			balise = "mover";
		else
			balise = MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagBaliseMathML),
					'0', false);

		// isFirst suppresses the separator before the first operand that is actually written.
		boolean isFirst = true;
		if (!balise.equals("")) {
			op = sep = oppx = "";
			attrsMathMLopen = attrsMathMLclose = attrsMathMLsep = "";
			// For mfenced, the open, close and separator attributes come from the type's prefix,
			// postfix and infix MathML entries.
			if (balise.equals("mfenced")) {
				attrsMathMLopen = " open=\""
						+ MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagPrefixeMathML),
								'0', false) + "\"";
				attrsMathMLclose = " close=\""
						+ MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagPostfixeMathML),
								'0', false) + "\"";
				attrsMathMLsep = " separators=\""
						+ MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagInfixeMathML),
								'0', false) + "\"";
			}
			out.append("<" + balise + attrsMathMLopen + attrsMathMLclose + attrsMathMLsep + ">");
		} else {
			// With no wrapper tag, the operator texts come from pickAttribute. The script tag
			// depends on which operands exist and on tagUnderOver: with both operands it is
			// munderover when tagUnderOver is present and msubsup when it is not.
			op = pickAttribute(type, TagKeys.tagPrefixeMathMLword, TagKeys.tagPrefixeMathML,
					TagKeys.tagPrefixe1D, TagKeys.tagPrefixe2D);
			sep = pickAttribute(type, TagKeys.tagInfixeMathMLword, TagKeys.tagInfixeMathML,
					TagKeys.tagInfixe1D, TagKeys.tagInfixe2D);
			oppx = pickAttribute(type, TagKeys.tagPostfixeMathMLword, TagKeys.tagPostfixeMathML,
					TagKeys.tagPostfixe1D, TagKeys.tagPostfixe2D);
			boolean explicitLimit = (MathElement.combineNodes(type, TagKeys.tagUnderOver) != null);
			if (op1 != null && op2 != null)
				baliseOpx = explicitLimit ? "munderover" : "msubsup";
			else if (op1 != null)
				baliseOpx = explicitLimit ? "munder" : "msub";
			else if (op2 != null)
				baliseOpx = explicitLimit ? "mover" : "msup";
			else
				baliseOpx = "";
			// The prefix operator carries the script operands, and its item count joins nbItems.
			nbItems += writeOperator(type, op, op1, op2, baliseOpx, font, out, pos, nb);
		}
		// forceMrow makes writeWrapped put every operand in an mrow.
		boolean forceMrow = (MathElement.combineNodes(type, Symbol.of("avecMrowArg")) != null);
		// op now holds the infix separator written between operands.
		op = sep;
		// body is walked in step with liste, so for a product or comparison the operator text at
		// each position comes from the matching entry in body.
		while (nb2 > 0) {
			MathElement arg = ConsList.car(liste);
			if (!MathAtom.isEmptyOrMissing(arg)) {
				rang2 = arg;
				// Separators are written only when there is no wrapper tag and there is an infix
				// text, or when the type is a product or comparison.
				if (!isFirst && balise.equals("")
						&& (!sep.equals("") || type == TagKeys.tagMultiplier || type == TagKeys.tagCompare)) {
					// In a sum, a negated term is written as "-" followed by the term's first
					// child, so a + (-b) becomes a - b. op is set back to sep right after.
					if (type == TagKeys.tagPlus && arg.getType() == TagKeys.tagMoins) {
						rang2 = MathAtom.firstChild(arg);
						op = "-";
					} else if (type == TagKeys.tagMultiplier || type == TagKeys.tagCompare) {
						MathElement opNext = ConsList.car(body);
						// With no matching body entry the operator text is empty, and
						// writeOperator then writes nothing and returns 0. Otherwise the MathML
						// infix text is used, with the 1D infix as fallback.
						if (opNext == null)
							op = "";
						else {
							op = MathElement.toTextOrEmpty(MathElement.combineNodes(opNext,
									TagKeys.tagInfixeMathML), '0', false);
							if (op.equals(""))
								op = MathElement.toTextOrEmpty(MathElement.combineNodes(opNext,
										TagKeys.tagInfixe1D), '0', false);
						}
					}
					nbItems += writeOperator(type, op, null, null, "", font, out, pos, nb);
					if (type == TagKeys.tagPlus)
						op = sep;
				}
				// Every non-empty operand counts as one item whether or not writeWrapped adds an
				// mrow.
				writeWrapped(rang2, font, forceMrow, out, pos, nb);
				nbItems++;
			}
			liste = ConsList.cdr(liste);
			body = ConsList.cdr(body);
			nb2--;
			isFirst = false;
		}
		// A wrapper tag closes after the accent arrow, bar or hat for vector, measure or angle
		// types and reports one item. Without a wrapper, the postfix operator's count is added to
		// nbItems.
		if (!balise.equals("")) {
			if (type == TagKeys.tagVecteur)
				out.append("<mo>\u2192</mo>");
			else if (type == TagKeys.tagMesureAlg)
				out.append("<mo>&OverBar;</mo>");
			else if (type == TagKeys.tagAngle)
				out.append("<mo>&Hat;</mo>");
			out.append("</" + balise + ">");
			nb[0] = 1;
		} else
			nb[0] = nbItems + writeOperator(type, oppx, null, null, "", font, out, pos, nb);
	} /* writeMathElement */

	// Retourne l'attribut des opérateurs MathML.
	private static String pickAttribute(MathElement op, MathElement tagWord, MathElement tagSymbol,
			MathElement tag1D, MathElement tag2D) {
		// The word form is tried only when underlineEnabled is set, then the symbol form. An empty
		// result falls back to the 1D form. A result equal to the text of tag2D itself acts as a
		// marker, and the type's tag2D entry is used instead.
		String oppx = "";
		if (AppState.underlineEnabled)
			oppx = MathElement.toTextOrEmpty(MathElement.combineNodes(op, tagWord), '0', false);
		if (oppx.equals(""))
			oppx = MathElement.toTextOrEmpty(MathElement.combineNodes(op, tagSymbol), '0', false);
		if (oppx.equals(""))
			oppx = MathElement.toTextOrEmpty(MathElement.combineNodes(op, tag1D), '0', false);
		else if (oppx.equals(MathElement.toTextOrEmpty(tag2D, '0', false)))
			oppx = MathElement.toTextOrEmpty(MathElement.combineNodes(op, tag2D), '0', false);
		return oppx;
	}

	// Impression des opérateurs spéciaux sous forme de tableau MathML :
	// etAccolade, isLimitOperator.
	private static void writeItalicOperator(MathElement n, String[] font, StringBuffer out,
			int[] pos, int[] nb) {
		// Braces are left-aligned. For a brace each child is one row with one cell; for a limit
		// operator each child is a row whose own children become the cells.
		String align = "";
		MathElement type = n.getType();
		MathElement list = n.getFirst();
		if (type == TagKeys.tagEtAccolade)
			align = " columnalign=\"left\"";
		String attrsMathMLopen = " open=\""
				+ MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagPrefixeMathML), '0',
						false) + "\"";
		String attrsMathMLclose = " close=\""
				+ MathElement.toTextOrEmpty(MathElement.combineNodes(type, TagKeys.tagPostfixeMathML), '0',
						false) + "\"";
		out.append("\n <mfenced" + attrsMathMLopen + attrsMathMLclose + ">\n <mtable" + align + ">\n");
		while (list != null) {
			out.append(" <mtr>\n");
			// pos[0] follows the end of the output after each row.
			pos[0] = out.length();
			if (type != TagKeys.tagEtAccolade) {
				MathElement list2 = ConsList.car(list).getFirst();
				while (list2 != null) {
					MathElement item = ConsList.car(list2);
					out.append(" <mtd>");
					writeWrapped(item, font, false, out, pos, nb);
					out.append(" </mtd>");
					list2 = ConsList.cdr(list2);
				}
			} else {
				MathElement item = ConsList.car(list);
				out.append(" <mtd>");
				writeWrapped(item, font, false, out, pos, nb);
				out.append(" </mtd>");
			}
			out.append(" </mtr>\n");
			pos[0] = out.length();
			list = ConsList.cdr(list);
		}
		out.append(" </mtable> \n </mfenced>\n");
		pos[0] = out.length();
	} /* writeItalicOperator */

	public static String fontFamilyCss() {
		// The name is compared without regard to case; any name other than Calibri or Times gets
		// the sans-serif stack.
		if (AppState.fontFamily.equalsIgnoreCase("Calibri"))
			return "font-family: Calibri,Times New Roman,Times,serif;";
		if (AppState.fontFamily.equalsIgnoreCase("Times"))
			return "font-family: Times New Roman,Times,serif;";
		return "font-family: Arial,Helvetica,sans-serif;";
	}

	// Imprime les boîtes contenant plusieurs mots sur plusieurs lignes en
	// alignant correctement les images correspondant aux formules.
	public static void writeLineBox(MathElement n, String elem, String style, String span,
			String[] font, String attrList, String attrSpan, StringBuffer out) {
		String align, attrStyles;
		// The outer loop writes one group per pass. The inner loop takes items until the list ends
		// or a script operator is met. A script operator that arrives with nothing collected, or
		// only a blank, forms a group of its own (isAlone). Otherwise it is left for the next
		// pass.
		MathElement rang2 = n.getFirst();
		MathElement body = n.getBody();
		int bodyLen = 0;
		if (body instanceof ConsList)
			bodyLen = ConsList.count(body);
		Math.min(1000, Math.max(100, bodyLen));
		// The font height is used as a percentage for every size below, with integer truncation.
		int scale = AppState.fontStyle.getHeight();

		MathElement letters2 = WordTerm.wordFromLetters("lp", n.getLabel());
		// getAscent is the height above the baseline and getDescent the depth below, scaled by percent
		// with truncation: 12 at scale 150 gives 18. v0 and v1 measure the sample word "lp" and
		// serve as the size of items written as plain text.
		int v0 = letters2.getAscent() * scale / 100;
		int v1 = letters2.getDescent() * scale / 100;
		// omax is a scale-dependent shift. Each formula's ascent gains, and its descent loses, a
		// share of it that is scaled again by the formula's size percent.
		int omax = StyleUtil.scaleBy(scale, 6);

		while (rang2 != null) {
			int line = 1;
			MathElement listLine = null;
			int x = 0;
			int delta2 = 0;
			int delta1 = 0;

			int heightLineMax = 0; // Hauteur totale max des boîtes de la ligne.
			int delta1LineMax = 0; // Epaisseur max des formules au-dessus de la
									// ligne de base incluant les autres mots.
			int delta2LineMax = 0; // La descente max pour chaque ligne.
			int count = 0;
			boolean endSpan = (rang2 == null);
			int nbFormulae = 0;
			MathElement item, rang4;

			boolean isAlone = false;
			while (!endSpan) {
				item = ConsList.car(rang2);
				x = 0;
				isAlone = MathAtom.isScriptOperator(item);
				if (isAlone) {
					// A lone blank collected before a script operator is thrown away so that the
					// operator stands alone.
					if (ConsList.length(listLine) == 1 && ConsList.car(listLine).getType() == TagKeys.tagBlanc)
						listLine = null;
					if (listLine == null) {
						listLine = ConsList.cons(item, listLine);
						rang2 = ConsList.cdr(rang2);
					} else
						isAlone = false;
					endSpan = true;
					continue;
				} else if (isInlineOnlyImage(item) || isGraphicCandidate(item)) {
					// Inline-text and plain-text items keep their own width but take the sample
					// word's ascent and descent, because they are written as text.
					x = item.getWidth() * scale / 100;
					delta1 = v0;
					delta2 = v1;
					listLine = ConsList.cons(item, listLine);
				} else {
					x = item.getWidth() * scale / 100;
					delta1 = item.getAscent() * scale / 100;
					delta2 = item.getDescent() * scale / 100;
					boolean isFormula = (item instanceof NumberFormula);
					if (isFormula) {
						nbFormulae++;
						int odelta = StyleUtil.scaleBy(item.getSizePercent(), omax);
						delta1 += odelta;
						delta2 -= odelta;
					}
					listLine = ConsList.cons(item, listLine);
				}
				count += x;
				// The line maxima drive both the line-height and the relative offsets. Example: a
				// formula 20 high and 6 deep next to text 10 high and 4 deep gives delta1LineMax
				// 20, delta2LineMax 6 and heightLineMax 26.
				heightLineMax = StrictMath.max(heightLineMax, delta1 + delta2);
				delta1LineMax = StrictMath.max(delta1LineMax, delta1);
				delta2LineMax = StrictMath.max(delta2LineMax, delta2);
				rang2 = ConsList.cdr(rang2);
				endSpan = rang2 == null;
			} // Boucle sur les boîtes d'une ligne.
			// listLine is still reversed here, so its head is the last item; a trailing blank is
			// dropped if other items remain.
			if (ConsList.length(listLine) > 1 && ConsList.car(listLine).getType() == TagKeys.tagBlanc)
				listLine = ConsList.cdr(listLine);
			listLine = ConsList.reverseInPlace(listLine);
			// A blank before a lone formula is dropped so the formula can take the paragraph
			// alignment.
			if (ConsList.length(listLine) == 2 && ConsList.car(listLine).getType() == TagKeys.tagBlanc
					&& ConsList.second(listLine) instanceof NumberFormula)
				listLine = ConsList.cdr(listLine);
			{
				// A single remaining item in a group that counted a formula takes its alignment
				// from the style text. The sentinel 32000 makes the first item use half its
				// offset.
				if (ConsList.length(listLine) == 1 && nbFormulae > 0) {
					if (style.indexOf("center") >= 0)
						align = "center";
					else if (style.indexOf("right") >= 0)
						align = "right";
					else
						align = "left";
					delta1 = 32000; // Pour repérer le bon format de delta1
				} else {
					align = "";
					delta1 = 0;
				}
				rang4 = listLine;

				if (!isAlone) {
					// The line-height is the sum of the two maxima plus 3px; maxima 20 and 6 give
					// 29px.
					attrStyles = new StringBuilder(" line-height: ").append(delta1LineMax + delta2LineMax + 3)
							.append("px;").toString();
					if (line == 1) {
						// With a display level, the wrapping div sits inside conditional markers
						// so that it only appears where msEquation is not set.
						if (AppState.isNotSimpleLevel() && AppState.hasDisplayLevel())
							out.append(new StringBuilder("\n<![if !msEquation]><div style=\"")
									.append(fontFamilyCss()).append(attrStyles)
									.append("\"><![endif]>\n").toString());
						else if (AppState.isNotSimpleLevel())
							out.append(new StringBuilder("\n<div style=\"")
									.append(fontFamilyCss()).append(attrStyles)
									.append("\">\n").toString()); // line=1
					}

					// style must not be empty, or charAt(-1) throws. It arrives as an open
					// single-quoted style attribute, and the quote is closed in the append below.
					if (style.charAt(style.length() - 1) != ';')
						style = style + ";";
					if (style.indexOf("font-size") < 0)
						style += " font-size: 11pt";
					out.append("<" + elem + " " + style + "'>" + attrList);
				}
				// -1000 means no span has been opened yet for this group.
				int delta1Last = -1000;
				while (rang4 != null) {
					item = ConsList.car(rang4);
					int v2 = 0, v3 = 0;
					int K0 = 0;
					// Sizes are measured again exactly as in the gathering pass; formulas also
					// take the global baseline shift K0.
					if (isInlineOnlyImage(item) || isGraphicCandidate(item)) {
						v2 = v0;
						v3 = v1;
					} else {
						v2 = item.getAscent() * scale / 100;
						v3 = item.getDescent() * scale / 100;
						boolean isFormula = (item instanceof NumberFormula);
						if (isFormula) {
							int odelta = StyleUtil.scaleBy(item.getSizePercent(), omax);
							K0 = AppState.formulaBaselineShift;
							v2 += odelta;
							v3 -= odelta;
						}
					}
					delta2 = v2 + v3;
					int top;
					// In baseline mode, top = -v3 - K0. Descent 5 and shift 2 give -7, passed on
					// as the image's bottom offset. Otherwise top is worked out from the line
					// maxima and delta1 is set to the no-offset sentinel. For example, maxima 20
					// and 26 with an item of height 10 and depth 4 (and K0 = 0) give top = 20 - 10
					// - (26 - 14) = -2.
					if (alignBaseline) {
						top = -v3 - K0;
						if (delta1 == 32000)
							delta1 = top / 2; // Pour paragraphe centré ...
						else
							delta1 = top;
					} else {
						top = delta1LineMax - v2 - (heightLineMax - delta2) + K0;
						delta1 = 32000;
					}
					// A new span opens only when the offset changes, so neighbouring items with
					// the same offset share one span. font[1] is reset because a new span starts
					// from the paragraph's base style.
					if (!isAlone && top != delta1Last) {
						if (delta1Last != -1000)
							out.append("</span>");
						out.append("<span\nstyle=\"");

						if (line == 1 && !alignBaseline)
							out.append("position:relative; top:" + top + "px;");
						out.append(span + "\">");
						font[1] = font[0]; // Une fonte par span
						delta1Last = top;
					} // End fixing relative position
					// The paragraph n is passed as orig so that images get the paragraph's level.
					writeNode(item, n, font, "", "", align, delta1, out);
					rang4 = ConsList.cdr(rang4);
				} // Boucle d'impression des items d'une ligne
				// A standalone script operator ends with a line break and no closing tags. Other
				// groups close their span and the element opened at 492.
				if (isAlone) {
					out.append("<br />");
				} else {
					out.append("</span>" + attrSpan + "</" + elem + ">");
				}
				if (!isAlone && line == 1) {
					if (AppState.isNotSimpleLevel() && AppState.hasDisplayLevel())
						out.append("\n<![if !msEquation]></div><![endif]>\n");
					else if (AppState.isNotSimpleLevel())
						out.append("\n</div>\n"); // line=1
				}
			}
		} // Boucle sur tous les items
	} /* writeLineBox */

	// Retourne le nombre de points de police convenable pour l'affichage
	// HTML d'une formule.
	public static int toPoints(int level) {
		// The level is scaled by the font height as a percentage and passed to StyleUtil.percentOf
		// with 24. The result is scaled by thumbnailQuality percent and rounded to the nearest
		// point.
		return Math.round((float) StyleUtil.percentOf(24, level * AppState.fontStyle.getHeight() / 100)
				* AppState.thumbnailQuality / 100.0F);
	}

	// Change les attributs de la fonte si nécessaire.
	private static void appendFontChange(String oldFont, String newFont, StringBuffer out) {
		// Expects a span to be open already: the current span is closed and a new one opens. Only
		// the size, weight and style that differ from oldFont are written, with index 2 as the
		// size level, 0 as bold and 1 as italic.
		out.append("</span><span\nstyle=\"");
		int[] attrs1 = StyleUtil.parseFlags(oldFont);
		int[] attrs2 = StyleUtil.parseFlags(newFont);
		if (attrs2[2] != attrs1[2])
			out.append("font-size: ").append(toPoints(attrs2[2])).append("pt;");
		if (attrs2[0] != attrs1[0]) {
			out.append(" font-weight: ");
			if (attrs2[0] == 1)
				out.append("bold");
			else
				out.append("normal");
			out.append(";");
		}
		if (attrs2[1] != attrs1[1]) {
			out.append(" font-style: ");
			if (attrs2[1] == 1)
				out.append("italic");
			else
				out.append("normal");
			out.append(";");
		}
		out.append("\">");
	} /* appendFontChange */

	// Imprime les liens correspondant au sommaire.
	public static void writeSummaryLinks(MathElement root, StringBuffer out) {
		MathElement list = root.getFirst();
		MathElement summaryLabel;
		String anchor, attrList = "", attrSpan = "";
		String[] font = new String[2];

		// Each entry with a tagAncreSommaire value is wrapped in a link to that anchor, and each
		// entry is written with its own base style.
		while (list != null) {
			summaryLabel = ConsList.car(list);
			anchor = MathElement.toTextOrEmpty(MathElement.combineNodes(summaryLabel, TagKeys.tagAncreSommaire), '0', false);
			if (!anchor.equals("")) {
				attrList = " <a href=\"#" + anchor + "\">\n";
				attrSpan = " </a>\n";
			}
			font[0] = font[1] = StyleUtil.baseStyle(summaryLabel.getLabel());
			writeNode(summaryLabel, null, font, attrList, attrSpan, "", 0, out);
			list = ConsList.cdr(list);
		} // Boucle sur les items du sommaire
		out.append("<br />\n<hr />\n");
	} /* writeSummaryLinks */

	// Retourne le sommaire sous forme de formule.
	public static MathElement buildTableOfContents(MathElement root) {
		MathElement rang2 = root.getFirst();
		// The first entry is the translated "sommaire" heading, parsed as a paragraph and shrunk.
		// It goes first because summary starts with it and is reversed at the end.
		MathElement label = StyleUtil.shrink(MathElement.parseParagraph(AppState.fontStyle,
				Messages.translate("sommaire"), true, true, root.getLabel(), root.getBody()), 1, 0, -100);
		MathElement summary = new ConsList(label);
		MathElement labelPara;
		String numbStr = "";
		int h1Level = 0, h2Level = 0;
		boolean isSubtitle = false;
		int titleScale = 100;

		while (rang2 != null) {
			labelPara = ConsList.car(rang2);
			MathElement.insertNode(labelPara, null, TagKeys.tagAncre);
			String attrValue = "";
			String formatStyle = TextFonts.getAttributeValue(labelPara, "format");
			// h1 counts up and resets h2; h2 is numbered only when fontSize is at least 2. For h1,
			// h2, h2, h1 the anchors are s1, s1.1, s1.2, s2.
			if (formatStyle.equals("h1")) {
				h1Level++;
				h2Level = 0;
				attrValue = "s" + h1Level;
				isSubtitle = false;
				titleScale = -100;
			}
			else if (formatStyle.equals("h2") && AppState.fontSize >= 2) {
				h2Level++;
				attrValue = "s" + h1Level + "." + h2Level;
				isSubtitle = true;
				titleScale = -85;
			}
			if (!attrValue.equals("")) {
				// The paragraph in the document keeps the anchor as its target. A shrunk copy
				// carrying the same value as tagAncreSommaire becomes the summary entry that links
				// to it.
				MathElement.insertNode(labelPara, Symbol.ofLiteral(attrValue), TagKeys.tagAncre);
				labelPara = StyleUtil.shrink(labelPara, 0, (isSubtitle ? 1 : 0), titleScale);
				labelPara = MathAtom.buildNode(TagKeys.tagParagraphe, labelPara.getBody(), ConsList
						.copy(labelPara.getFirst()), "");
				MathElement.insertNode(labelPara, Symbol.ofLiteral(attrValue),
						TagKeys.tagAncreSommaire);
				summary = ConsList.cons(labelPara, summary);
			}
			rang2 = ConsList.cdr(rang2);
		} // Boucle sur les paragraphes
		if (summary == null)
			return null;
		return MathAtom.withChildren(root, ConsList.reverseInPlace(summary));
	} /* buildTableOfContents */

	// Procedure annexe pour écrire une forme interne en HTML.
	public static void writeNode(MathElement n, MathElement orig, String[] font,
			String attrList, String attrSpan, String align, int delta1, StringBuffer out) {
		MathElement rang2 = n.getFirst();
		if (n.getType() == TagKeys.tagParagraphe) {
			String colorName, attr, attrStyles, elem, anchor;
			// A paragraph whose only child is a blank is written as a single &nbsp;.
			boolean isBlank = (ConsList.length(rang2) == 1 && ConsList.car(rang2).getType() == TagKeys.tagBlanc);
			colorName = TextFonts.getColorName(n);
			if (colorName.equalsIgnoreCase("black"))
				attr = "";
			else
				attr = " color:" + colorName + ";";
			int attrs[] = StyleUtil.parseFlags(n.getLabel());
			elem = TextFonts.getAttributeValue(n, "format");
			String align2 = TextFonts.getAttributeValue(n, "align");
			// The table of contents goes in front of the first paragraph that is not a title, not
			// centred and not a lone blank. Clearing canDrag keeps it from being written twice.
			if (AppState.hasError && AppState.fontSize > 0 && AppState.canDrag) {
				if (!elem.equals("title") && !align2.equals("center")) {
					if (MathAtom.countChildren(n) != 1 || MathAtom.firstChild(n).getType() != TagKeys.tagBlanc) {
						AppState.canDrag = false;
						MathElement summary = buildTableOfContents(AppState.fontTree);
						if (summary != null) {
							out.append(" <a name=\"0\"/>"); // Sommaire.
							writeSummaryLinks(summary, out);
						}
					}
				}
			}
			anchor = MathElement.toTextOrEmpty(MathElement.combineNodes(n, TagKeys.tagAncre), '0', false);
			// In live mode an anchored paragraph gets a small right-aligned link back to the table
			// of contents at "#0", and then its named anchor.
			if (AppState.isLiveEnabled() && !anchor.equals("")) {
				out.append("<p style='margin-top:1pt; margin-bottom:1pt; margin-right:20pt; font-size:8pt; text-align: right;'> <a href=\"#0\">" + Messages.translate("sommaire") + "</a></p>");
				out.append(" <a" + " name=\"" + anchor + "\"/>");
			}
			anchor = MathElement.toTextOrEmpty(MathElement.combineNodes(n, TagKeys.tagAncreSommaire), '0', false);
			// Summary entries are indented by depth. An anchor with no dot, such as s2, gets 25pt,
			// and one such as s2.1 gets 50pt.
			boolean havingNumbers = (AppState.isLiveEnabled() && !anchor.equals(""));
			if (havingNumbers) {
				if (anchor.indexOf(".") < 0)
					anchor = " margin-left:25pt;";
				else
					anchor = " margin-left:50pt;";
			} else
				anchor = "";
			// Empty, normal and title formats become p; any other format value, such as h1, is
			// used as the element name.
			if (elem.equals("") || elem.equals("normal") || elem.equals("title"))
				elem = "p";
			String attrstyle1 = "";
			if (align2.equals("center"))
				attrstyle1 = " text-align: center;";
			// The style attribute is left open here with a single quote; the font CSS is appended
			// and the quote is closed where the element is written.
			attrStyles = "style='margin-top:1pt; margin-bottom:1pt;" + anchor + attrstyle1 + attr;
			// anchor is reused to hold the font CSS, which writeLineBox receives as the span
			// style.
			anchor = " font-size: " + toPoints(attrs[2]) + "pt;";
			if (attrs[0] == 1)
				anchor += " font-weight: bold;";
			if (attrs[1] == 1)
				anchor += " font-style: italic;";
			font[0] = font[1] = StyleUtil.baseStyle(n.getLabel());

			// XHTML export and blank paragraphs write their children straight into one span.
			// Everything else goes through the line layout.
			if (AppState.exportXhtml || isBlank) {
				out.append("<" + elem + " " + attrStyles + anchor + "'>" + attrList);
				if (isBlank)
					out.append("&nbsp;");
				else {
					out.append("<span>");
					while (rang2 != null) {
						writeNode(ConsList.car(rang2), n, font, "", "", "", 0, out);
						rang2 = ConsList.cdr(rang2);
					}
					out.append("</span>");
				}
				out.append(attrSpan + "</" + elem + ">\n");
			} else
				writeLineBox(n, elem, attrStyles, anchor, font, attrList, attrSpan, out);
		} // Fin de l'écriture d'un paragraphe
		else {
			if (n instanceof LayoutBox) {
				// A layout box has no markup of its own; its children are written in order.
				while (rang2 != null) {
					writeNode(ConsList.car(rang2), null, font, "", "", "", 0, out);
					rang2 = ConsList.cdr(rang2);
				}
				return;
			}
			MathElement rendering = classifyNode(n);
			MathElement typen = n.getType();
			if (rendering == TagKeys.tagLien) {
				// The URL is the second element of the body. A relative .eplw document with no
				// urldoc= parameter is prefixed with documentBase, and both URL and text are
				// escaped.
				String urlDoc = MathElement.toVerbatimString(ConsList.second(n.getBody()));
				if (urlDoc.endsWith(".eplw") && urlDoc.indexOf("urldoc=") < 0)
					urlDoc = AppState.documentBase + urlDoc;
				String docName = MathElement.toVerbatimString(MathAtom.firstChild(n));
				out.append("<a target=\"_blank\" href=\"" + escapeMarkupChars(urlDoc) + "\">"
						+ escapeMarkupChars(docName) + "</a>");
			}
			else if (rendering == TagKeys.tagImage || MathElement.combineNodes(typen, TagKeys.tagMathMLenImage) != null) {
				// The level comes from the enclosing paragraph orig.
				writeFormulaImage(n, TextFonts.getLevel(orig), delta1, out);
			}
			else if (rendering == TagKeys.tagMathML) {
				if (!AppState.exportXhtml) {
					// For a display level, the Word equation is written inside a conditional
					// comment for msEquation 12 or later, justified when align is set. It is
					// followed by fallback content that is shown only where msEquation is absent.
					if (AppState.hasDisplayLevel()) {
						out.append("<!--[if gte msEquation 12]>");
						if (!align.equals(""))
							out.append("<m:oMathPara><m:oMathParaPr><m:jc m:val=\"" + align + "\"/></m:oMathParaPr>");
						out.append("<m:oMath>");
						MathMLWriter.appendEquation(n, out);
						out.append("</m:oMath>");
						if (!align.equals(""))
							out.append("</m:oMathPara>");
						out.append("<![endif]-->");
						out.append("<![if !msEquation]>");
					}
					if (AppState.isNotSimpleLevel()) {
						// The fallback is inline text, plain text, or an image when neither text
						// form applies. At the simple level it is the escaped verbatim text.
						if (isInlineOnlyImage(n))
							writeItalicText(n, 200, out);
						else if (isGraphicCandidate(n))
							writeTruncatedText(n, 200, out);
						else
							writeFormulaImage(n, TextFonts.getLevel(orig), delta1, out);
					} else
						out.append(escapeMarkupChars(MathElement.toVerbatimString(n)));
					if (AppState.hasDisplayLevel())
						out.append("<![endif]>");
				} else if (MathAtom.isEmptyBrace(n) || typen == TagKeys.tagMText)
					writeItalicText(n, 200, out);
				else
					out.append(MathElement.toTextOrEmpty(n, 'X', false));
			}
			else if (MathAtom.isBoxOperator(typen)) {
				// A local pos is used because no caller here needs the write position.
				int[] pos = { 0 };
				writeTable(n, TagKeys.tagHTML, font, out, pos);
			}
			else if (typen == TagKeys.tagBlanc) { // Blanc
				int len = ConsList.length(rang2);
				String espace2 = "&nbsp;";
				// Blanks alternate a plain space and &nbsp; so the browser does not collapse the
				// run: three blanks give " &nbsp; ".
				for (int i = 1; i <= len; i++) {
					if (i % 2 == 1)
						out.append(' ');
					else
						out.append(espace2);
				}
			}
			else {
				if (typen == TagKeys.tagMot) {
					// When a character's style differs from the one open, the span is changed
					// against the paragraph base font[0]. For example, a bold letter in a plain
					// paragraph writes only the font-weight.
					int i = 0;
					while (rang2 != null) {
						MathElement charNode = ConsList.car(rang2);
						String newFont = StyleUtil.baseStyle(charNode.getLabel());
						if (!newFont.equals(font[1])) {
							appendFontChange(font[0], newFont, out);
							font[1] = newFont;
						}
						out.append(escapeForHtml(MathElement.toText(charNode, 'V', false)));
						rang2 = ConsList.cdr(rang2);
						i++;
					}
				}
				else {
					// Nodes of any other kind are logged and not written.
					StringUtil.log("toHTMLrec, OVNI : " + n);
				}
			}
		} // Fin section concernant n<>paragraphe
	} /* writeNode */

	// Retourne vrai si le code alphanumérique suffit pour transcrire la
	// formule.
	public static boolean isInlineOnlyImage(MathElement e) {
		// Both text checks depend on a setting: useCache here and trimSpaces in
		// isGraphicCandidate. With the setting off they return false.
		if (Settings.useCache && MathAtom.isAsciiText(e))
			return true;
		else
			return false;
	}

	// Retourne vrai si la formule est transcrite sous forme de texte simple.
	private static boolean isGraphicCandidate(MathElement n) {
		if (Settings.trimSpaces && MathAtom.isPlainNode(n))
			return true;
		else
			return false;
	}

	// Traitement de l'édition des tableaux.
	public static void writeTable(MathElement mat, MathElement format, String[] font,
			StringBuffer out, int[] pos) {
		MathElement temp;
		int first, last, count, nb;
		StringBuffer classCell = new StringBuffer();
		MathElement typen = mat.getType();
		// For a choice matrix, the first cell of the first row is given a tagVrai entry under
		// tagBlanc, which changes the tree in place. isQR is then taken from the matrix's own
		// tagBlanc entry.
		boolean isQR = (typen == TagKeys.tagChoix);
		boolean isEnlever = (MathElement.combineNodes(typen, TagKeys.tagAvecCadre) != null);
		if (isQR) {
			temp = MathAtom.firstChild(mat);
			MathElement.insertNode(MathAtom.firstChild(temp), TagKeys.tagVrai, TagKeys.tagBlanc);
		}
		isQR = (MathElement.combineNodes(mat, TagKeys.tagBlanc) != null);

		// first and last are the horizontal and vertical bar counts, and last is raised by one
		// when either is positive. In a 2x2 table with first = 1 and last = 0 (raised to 1), the
		// top-left cell gets class "HG" and the bottom-right cell gets "BD".
		first = MathElement.compareNodes(typen, TagKeys.tagNbBarresHz);
		last = MathElement.compareNodes(typen, TagKeys.tagNbBarresVert);
		if (first > 0 || last > 0)
			last++;

		// Impression du cadre pour la table
		if (isEnlever)
			out.append("<div><table class=\"tableau\"> <tr> <td class=\"HGBD\">\n");
		out.append("<div><table class=\"tableau\">\n");
		temp = mat.getFirst();
		MathElement sousTab;
		MathElement node;
		int count1 = 1, count2 = 1;
		// nb counts every row, hidden ones included, so the row that gets the "B" class for being
		// last is the list's last row.
		nb = ConsList.length(temp);
		while (temp != null) {
			out.append(" <tr>\n");
			pos[0] = out.length();
			// Impression de la ligne
			sousTab = ConsList.car(temp).getFirst();
			// A hidden row still writes an empty tr and still advances count1.
			boolean isCache = ConsList.car(sousTab).getType() == TagKeys.tagCacher;
			// Les lignes cachées ne sont pas imprimées.
			if (!isCache) {
				count2 = 1;
				count = ConsList.length(sousTab);

				while (sousTab != null) {
					classCell.setLength(0);
					// Impression du cadre pour une zone.
					if (count1 == 1 && first > 0 || isQR && count1 < first)
						classCell.append('H');
					if (count2 == 1 && last > 0) {
						classCell.append('G');
					}
					if (count1 < first || (count1 == nb && first > 0))
						classCell.append('B');
					if (count2 < last || (count2 == count && last > 0))
						classCell.append('D');
					node = ConsList.car(sousTab);
					String attrList = "";
					// Cells of framed tables and cells with a paragraph entry keep the default
					// alignment; others are centred.
					if (isEnlever || MathElement.combineNodes(node, TagKeys.tagAvecParagraphe) != null)
						attrList = "";
					else
						attrList = " align=\"center\"";
					out.append(" <td" + attrList + " class=\"" + classCell + "\">");
					// With the msEquation format, cells are written as Word equations; any other
					// format uses writeNode.
					if (format == TagKeys.tagMsEquation)
						MathMLWriter.appendEquation(node, out);
					else
						writeNode(node, null, font, "", "", "", 0, out);
					out.append("</td>\n");
					pos[0] = out.length();
					sousTab = ConsList.cdr(sousTab);
					count2++;
				}
			} // Fin traitement d'une ligne
			out.append(" </tr>\n");
			pos[0] = out.length();
			temp = ConsList.cdr(temp);
			count1++;
			// In a choice matrix a thin spacer row goes between rows but not after the last one.
			if (isQR && temp != null)
				out
				.append(" <tr> <td> <p style='margin-top:1pt; margin-bottom:1pt; font-size: 6pt;'>&nbsp; </p> </td> </tr>\n");
		}
		out.append(" </table></div>\n");
		if (isEnlever)
			out.append(" </td> </tr> </table></div>\n");
		pos[0] = out.length();
	} /* writeTable */

	// Markup for the invisible operator <mo>application de fonction</mo>.
	private static String invisibleApplyMarkup() {
		// U+2061 is the invisible function-application character. It becomes an mo when
		// underlineEnabled is set; otherwise a non-breaking space and an mi are written.
		if (AppState.underlineEnabled)
			return " <mo>\u2061</mo>";
		else
			return "&nbsp;<mi>\u2061</mi>";
	} /* invisibleApplyMarkup */

	// Escapes a text string for HTML/MathML output. Escaping is skipped when
	// AppState.underlineEnabled is set.
	private static String escapeForHtml(String s) {
		if (AppState.underlineEnabled)
			return s;
		return StringUtil.toMathMlText(s);
	} /* escapeForHtml */

	// Replaces the HTML special characters of a text or attribute value by
	// their character references.
	public static String escapeMarkupChars(String s) {
		// Null gives an empty string. For example, a<"b"&'c' becomes
		// a&lt;&quot;b&quot;&amp;&#39;c&#39;.
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	} /* escapeMarkupChars */

	// Write the MathML markup of an operator
	private static int writeOperator(MathElement op, String oppx, MathElement op1, MathElement op2,
			String baliseOpx, String[] font, StringBuffer out, int[] pos, int[] nb) {
		// Returns the number of MathML items written. It is 0 when oppx is empty, and in that case
		// the script operands are not written either. A binary operator, or one with the
		// espaceMathML entries, gets an invisible-apply before and after, so a binary operator
		// counts 3.
		int px = 0;
		if (!oppx.equals("")) {
			boolean activeSpaces = (MathAtom.isBinaryOperator(op)
					|| MathElement.combineNodes(op, Symbol.of("espaceMathMLavant")) != null);
			boolean endSpaces = (MathAtom.isBinaryOperator(op)
					|| MathElement.combineNodes(op, Symbol.of("espaceMathMLapres")) != null);
			if (activeSpaces) {
				out.append(invisibleApplyMarkup());
				px++;
			}
			if (!baliseOpx.equals(""))
				out.append(" <" + baliseOpx + ">");
			// mo is used for one-character operators under underlineEnabled or for types with
			// avecMO; any other operator is written as mi.
			if ((AppState.underlineEnabled && oppx.length() == 1)
					|| MathElement.combineNodes(op, Symbol.of("avecMO")) != null)
				out.append(" <mo>" + oppx + "</mo>");
			else
				out.append(" <mi>" + oppx + "</mi>");
			px++;
			if (op1 != null)
				writeWrapped(op1, font, false, out, pos, nb);
			if (op2 != null)
				writeWrapped(op2, font, false, out, pos, nb);
			if (!baliseOpx.equals(""))
				out.append(" </" + baliseOpx + ">");
			if (endSpaces) {
				out.append(invisibleApplyMarkup());
				px++;
			}
		}
		return px;
	} /* writeOperator */

	private static void writeWrapped(MathElement item, String[] font, boolean isForced,
			StringBuffer out, int[] pos, int[] nb) {
		// The start offset is saved so that an mrow can be inserted before the content once the
		// item count is known. This works because out only grows during the call.
		int pos2 = out.length();
		writeMathElement(item, font, out, pos, nb);
		if (isForced || nb[0] > 1 || MathAtom.isBinaryOperator(item.getType())) {
			out.insert(pos2, " <mrow>");
			out.append(" </mrow>");
		}
	} /* writeWrapped */

	// Renvoie la balise qui correspond à la représentation en format HTML, image ou MathML.
	public static MathElement classifyNode(MathElement formula) {
		// The order matters. Image, draft-link and Sizer types are matched first, and non-formulas
		// and script operators go out as HTML. When neither XHTML nor a display level is
		// available, a formula can only be an image.
		if (formula.getType() == TagKeys.tagImage)
			return TagKeys.tagImage;
		else if (formula.getType() == TagKeys.tagBrouillon)
			return TagKeys.tagLien;
		else if (formula instanceof Sizer)
			return TagKeys.tagMathML;
		if (!(formula instanceof NumberFormula) || MathAtom.isScriptOperator(formula))
			return TagKeys.tagHTML; // Use HTML markup for other operators.
		// Sans écriture MathML possible, la formule est exportée en image.
		if (!AppState.exportXhtml && !AppState.hasDisplayLevel())
			return TagKeys.tagImage;
		// disabled is true here, so any image node inside makes the whole formula an image; limit
		// operators are not tested because images is false.
		if (containsImageNode(formula, true, AppState.exportXhtml, AppState.hasDisplayLevel(), false))
			return TagKeys.tagImage;
		return TagKeys.tagMathML;
	} /* classifyNode */

	// Returns true when some sub-expression of f must be converted to an image.
	public static boolean containsImageNode(MathElement formula, boolean disabled, boolean italicMath,
			boolean fancyMath, boolean images) {
		MathElement type = formula.getType();
		// An image node answers with disabled, while Sizer, MText and Nat nodes stop the search. A
		// table (which MathML and Word write only as markup around a formula) needs an image when
		// italicMath is set, or when fancyMath is set and it is not a one-cell framed table
		// (isTrivialFraction). Otherwise its children are searched like any other node.
		if (type == TagKeys.tagImage)
			return disabled;
		else if (formula instanceof Sizer || type == TagKeys.tagMText || type == TagKeys.tagNat)
			return false;
		else if (images && MathAtom.isLimitOperator(formula))
			return true;
		else if (MathAtom.isScriptOperator(formula)) {
			if (italicMath)
				return true;
			else if (fancyMath && !isTrivialFraction(formula))
				return true;
		}
		// A script operator that none of the checks above caught falls through to this search. The
		// children are searched in order and the search stops at the first true.
		MathElement list = formula.getFirst();
		while (list != null) {
			if (containsImageNode(ConsList.car(list), disabled, italicMath, fancyMath, images))
				return true;
			list = ConsList.cdr(list);
		}
		return false;
	} /* containsImageNode */

	// Renvoie vrai lorsque la fraction ne contient que des items simples.
	public static boolean isTrivialFraction(MathElement f) {
		// True only for a tagTableCadre with exactly one row holding exactly one cell.
		if (f.getType() == TagKeys.tagTableCadre && MathAtom.countChildren(f) == 1
				&& MathAtom.countChildren(MathAtom.firstChild(f)) == 1)
			return true;
		else
			return false;
	} /* isTrivialFraction */

	// Crée l'image correspondant à node, l'écrit dans le répertoire temporaire
	// et écrit la balise img qui l'affiche dans le navigateur.
	public static void writeFormulaImage(MathElement node, int level, int delta1,
			StringBuffer out) {
		// Null or a space node gives a single &nbsp;.
		if (node == null || MathAtom.isSpaceNode(node)) {
			out.append("&nbsp;");
			return;
		}
		MathElement item, imgNode;
		// first marks where this call's output begins, so that it can be cut back on failure.
		int j, first = out.length();
		// The size percent is the third part of the cache key.
		int delta2 = node.getSizePercent();
		boolean isErasing = false;

		try {
			int max = 0;
			MathElement rg = AppState.exportImages;
			imgNode = null;
			boolean exists = false;
			j = 1;
			// The cache is searched for an equal node at the same level (ignored for image nodes)
			// and size percent. j is the 1-based position of the match, and max takes that value.
			while (rg != null && !exists) {
				item = ConsList.car(rg);
				imgNode = ConsList.car(item);
				if (MathAtom.equalsWithFlag(node, imgNode) && (node.getType() == TagKeys.tagImage
						|| level == ConsList.secondInt(item))
						&& delta2 == ConsList.thirdInt(item)) {
					exists = true;
					max = j;
				}
				rg = ConsList.cdr(rg);
				j++;
			}
			// By default the file goes to the titleText directory as image<n>.png. A clipboard
			// export uses the pseudoLabel directory, the system separator and a name that includes
			// clipboardStamp.
			String dirPath = AppState.titleText;
			String dirPath2 = "/";
			String imagePath = "image";
			if (AppState.exportForClipboard) {
				dirPath2 = AppState.separator;
				dirPath = AppState.pseudoLabel + "epsi_clipboard";
				imagePath = "image" + AppState.clipboardStamp + "-";
			}
			String imgName = "";

			// In locked mode the image is rendered at zoom 65 and uploaded, and the returned name
			// becomes the source.
			if (AppState.locked)
				imgName = buildImageName(node, level, 65);
			else if (!exists) {
				// The cache key is the node with its level and maximum width. Its 1-based position
				// in AppState.exportImages becomes the number in the file name image<max>.png, so
				// reordering entries would make names point at other images.
				AppState.exportImages = ConsList.appendNewItem(AppState.exportImages, new ConsList(node, IntTerm
						.createFromCode(level), IntTerm.createFromCode(delta2)));
				max = ConsList.length(AppState.exportImages);
				// No PNG is written for a mail (sent as parts) or a web export (uploaded after).
				if (!AppState.exportForMail && !AppState.exportToWeb) {
					FileStore.ensureDirectory(dirPath);
					File imgFile = new File(dirPath + dirPath2 + imagePath + max + ".png");
					// The image is rendered at the current font height as zoom. A failed write
					// replaces the tag with the error marker.
					if (!saveFormulaPng(node, level, AppState.fontStyle.getHeight(), imgFile))
						isErasing = true;
				}
			}
			out.append("<img style=\"");
			if (delta1 != 32000)
				out.append("position:relative; bottom: " + delta1 + "px;\" ");
			out.append("alt=\"");
			// The alt text is the formula's text cut to 24 characters plus "...".
			writeTruncatedText(node, 24, out);

			// Source precedence is locked (uploaded name), then mail (cid: reference), then
			// clipboard (file URL), then the export's image directory as a URI path.
			String imgSrc = AppState.locked ? imgName
					: (AppState.exportForMail ? ("cid:" + imagePath + max) : AppState.exportForClipboard
							? "file:///" + dirPath + dirPath2 + imagePath + max + ".png"
									: StringUtil.toUriPath(dirPath) + "/" + imagePath + max + ".png");
			out.append("\"\nsrc=\"" + imgSrc + "\" />");
		} catch (Exception e) {
			StringUtil.log("Export image ");
			isErasing = true;
		}
		// On any failure everything appended by this call is cut back to the length saved in first
		// and replaced by an error marker. The trailing &nbsp; is written in both cases.
		if (isErasing) {
			out.setLength(first);
			out.append("<b> IMAGE ERROR </b>");
		} // écriture impossible on remet out au debut de cet item
		out.append("&nbsp;");
	} /* writeFormulaImage */

	// Construit le nom de l'image à partir de sommes de contrôle des données
	// encodées de l'image.
	private static String buildImageName(MathElement node, int level, int zoom) {
		// Two checksums are taken over the encoded PNG text, one over the even positions and one
		// over the odd positions, each mod 256. For "AB" they are 65 and 66. Both are sent with
		// the data, and the upload returns the name.
		int[] size = new int[2];
		BufferedImage image = renderFormula(node, level, zoom, size);
		int total0 = 0, total1 = 0;
		String data = ImageItem.encodePng(image, "\n");
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (i % 2 == 0)
				total0 = (total0 + c) % 256;
			else
				total1 = (total1 + c) % 256;
		}
		String imageName = WebPoster.uploadImage(total0 + "", total1 + "", data);
		return imageName;
	} /* buildImageName */

	// Retourne le buffer d'image correspondant au scale spécifié.
	public static BufferedImage renderFormula(MathElement formula, int level, int zoom, int[] size) {
		// size receives the image width and height and must have at least two slots. Width 50 at
		// zoom 150 gives 77. Ascent 10 and descent 4 at zoom 150 give 21 plus imageMargin plus 1.
		size[0] = formula.getWidth() * zoom / 100 + 2;
		size[1] = (formula.getAscent() + formula.getDescent()) * zoom / 100 + AppState.imageMargin + 1;
		int delta10 = formula.getAscent() * zoom / 100;
		BufferedImage buf = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) buf.getGraphics();
		// The image is cleared to transparent, and the formula is then drawn in its level's colour
		// with the baseline at the scaled ascent plus imageMargin minus 1.
		g.setColor(transparentColor);
		g.fillRect(0, 0, size[0], size[1]);
		g.setColor(TextFonts.colorForLevel(level));
		AppState.fontStyle.drawCell(g, formula, 0, null, 0, delta10 + AppState.imageMargin - 1, zoom,
				formula.getWidth(), formula.getAscent() + formula.getDescent());
		return buf;
	} /* renderFormula */

	// Crée l'image correspondant à node au format PNG.
	public static boolean saveFormulaPng(MathElement node, int level, int zoomLevel, File file) {
		// An IOException is logged and reported as false rather than thrown.
		int[] size = new int[2];
		BufferedImage buf = renderFormula(node, level, zoomLevel, size);
		try {
			ImageIO.write(buf, "png", file);
		} catch (IOException e) {
			StringUtil.log("Export fichier image :" + e.getMessage());
			return false;
		}
		return true;
	} /* saveFormulaPng */

	private static void writeTruncatedText(MathElement node, int maxLen, StringBuffer out) {
		// An empty brace is shown as "?".
		if (MathAtom.isEmptyBrace(node))
			out.append("?");
		else {
			String temp = FormulaInsertion.toText(node, 'V');
			// Text longer than maxLen is cut to maxLen characters plus "...", so at most maxLen +
			// 3 characters are escaped and written.
			if (temp.length() > maxLen)
				temp = temp.substring(0, maxLen) + "...";
			out.append(escapeForHtml(temp));
		}
	}

	private static void writeItalicText(MathElement node, int maxLen, StringBuffer out) {
		if (MathAtom.isEmptyBrace(node))
			out.append("?");
		else {
			// Only variables are put in italics; other nodes are written as plain truncated text.
			if (node.getType() == TagKeys.tagVar)
				out.append("<i>");
			writeTruncatedText(node, maxLen, out);
			if (node.getType() == TagKeys.tagVar)
				out.append("</i>");
		}
	}

} /* class MathMlHtmlExporter */
