/*
 * Copies a selected part of the document to the system clipboard and pastes clipboard content back
 * into the document tree. A copy serialises the selection as an XML document and hands three
 * flavours to ExpressionSelection: XML, a text version and htmlSource. A paste reads the clipboard
 * text, taking the text/eplw flavour first, then the plain string, and keeps any HTML in
 * htmlSource. Headered or tagged content is decrypted if needed and parsed; other text goes
 * through convertClipboardText, which with enableSelect wraps formula-like tokens in $ first. The
 * parsed element is stored in lastResult and spliced in at the position given by navPrefix and
 * keys, and the result is a list of paste choices. The static fields are shared between these
 * steps, so readClipboardText must run before restoreImageDelimiters reads htmlSource.
 */
package app.format;

import app2.AppState;
import app2.Messages;
import app2.Settings;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import rules.ExpressionRules;
import rules.MessageDialogs;
import rules.Tokens;

/**
 * Copier, couper et coller des expressions via le presse-papiers système.
 */
public class EquationClipboard {

	/**
	 * Element of the last copy or paste; pasteExpression called with reuse true pastes it again
	 * without reading the clipboard.
	 */
	public static MathElement lastResult = null;
	/**
	 * HTML flavour read by readClipboardText and read again by restoreImageDelimiters; a copy
	 * clears it unless the mode asks for HTML.
	 */
	public static String htmlSource = null;
	/**
	 * Text flavour handed to the clipboard by the last copy.
	 */
	public static String clipboardText = "";
	/**
	 * Characters that classifyToken counts as symbols; one of them is enough to make a token kind
	 * 2, unless the digit test or the dollar count decides first.
	 */
	private static String mathOperators = "+*/_^<>={}";
	/**
	 * Counted by classifyToken only to tell a one-character punctuation token (kind 0) from a
	 * one-character doubtful token (kind 1).
	 */
	private static String punctuation = ",.:;?";

	public static MathElement copyPaste(BoardView handler, MathElement node, MathElement keys, MathElement navPrefix, String mode) { return pasteWithMode(handler, node, keys, navPrefix, mode); }

	/**
	 * Mode "coller" pastes; any other mode copies the selection, and "couper" then deletes it.
	 * Returns the paste choice list, the deletion result for a cut, or null for a plain copy or
	 * when navPrefix is tagRien.
	 */
	public static MathElement pasteWithMode(BoardView handler, MathElement node, MathElement keys, MathElement navPrefix, String mode) {
		MathElement paste = null;
		if (mode.equals("coller")) {
			// reuse is false, so the clipboard is read again rather than reusing lastResult.
			paste = pasteExpression(handler, node, keys, navPrefix, TagKeys.tagRien, false);
			// When pasteExploded built the result it is a ("couple", choices, simplified) triple;
			// only element 1, the choice list, is handed back.
			if (ConsList.car(paste) == Symbol.of("couple"))
				paste = ConsList.second(paste);
		}
		else {
			// With navPrefix tagRien there is no selection: nothing is copied and null is
			// returned.
			if (navPrefix != TagKeys.tagRien) {
				MathElement parent = CellLookup.resolveNode(navPrefix, node);
				// The selected node, with its numbering simplified, is what gets serialised and
				// stored in lastResult.
				parent = StructureNumbering.simplifyNumbering(parent);
				// True when the selection is a paragraph reached by an integer index; it is passed
				// on to toXmlDocument.
				boolean inParagraph =
					parent.getType() == TagKeys.tagParagraphe &&
					(ConsList.lastElement(navPrefix) instanceof IntTerm);
				// resetNode is only used for the verbatim text flavour in the non-email copy
				// modes.
				MathElement resetNode = QuizScoreBuilder.resetAndProcess(handler, parent, -2);
				// A text node is copied as its raw text, and that same text also fills the XML
				// flavour.
				boolean innerText = parent.getType() == TagKeys.tagMText;
				StringBuffer txt = new StringBuffer();
				StringBuffer xml = new StringBuffer();
				if (innerText) {
					txt.append(MathElement.toTextOrEmpty(parent, '0', false));
					xml.append(txt);
				}
				else {
					// Render mode for toXmlDocument. For modes starting with "copierpouremail" or
					// "copiercomme", whatever follows the first underscore replaces it:
					// "copiercomme_abc" gives "abc", while "copierpouremail" with no underscore
					// keeps "write".
					String rendu = "write";
					if (mode.startsWith("copierpouremail") || mode.startsWith("copiercomme")) {
						// htmlSource is kept only when the mode contains "html".
						if (mode.indexOf("html") < 0)
							htmlSource = "";
						int i = mode.indexOf("_");
						if (i >= 0)
							rendu = mode.substring(i + 1, mode.length());
					}
					int level = TextFonts.getLevel(parent);
					// A paragraph with a positive text level is wrapped in the "citer" paragraph
					// format before it is serialised.
					if (level > 0)
						parent = DeletionHelper.applyParagraphFormat(parent, null, "citer", false, false);
					final boolean associationsPermisesPourEmail = true;
					final boolean palindromePermisPourEmail = false;
					// The XML document becomes the XML flavour and, in email mode, the tail of the
					// text flavour too.
					xml.append(MathElement.toXmlDocument(handler,'1',false,1,rendu, parent, 'F', associationsPermisesPourEmail, palindromePermisPourEmail, inParagraph));
					// indexOf equal to 0 means the mode starts with "copierpouremail".
					if (mode.indexOf("copierpouremail") == 0) {
						txt.append("\r\n");
						// The email text holds translated instructions, then an English copy of
						// them when the interface language is not "en", then a line of asterisks
						// and the whole XML. The receiving side can find the document again
						// through the header that pasteExpression searches for.
						txt.append(Messages.translate("message_epsilon1") + "\r\n");
						txt.append("    " + Messages.translate("message_epsilon2") + "\r\n");
						txt.append("    " + Messages.translateWithArg("message_epsilon4", "http://www.formulapad.example/download/") + "\r\n\r\n");
						if (!AppState.languageCode.equals("en")) {
							txt.append("READ THIS MESSAGE WITH FORMULAPAD, application or applet (free).\r\n");
							txt.append("    Select and copy all (Ctrl+A then Ctrl+C) then paste in formulapad (Ctrl+V).\r\n");
							txt.append("    To download the formulapad application, go to http://www.formulapad.example/download/\r\n\r\n");
						}
						txt.append("***********************************************\r\n");
						txt.append(xml);
					}
					else
						txt.append(MathElement.toVerbatimString(resetNode));
				}
				// Stored so that a later paste with reuse set can insert it without reading the
				// clipboard.
				lastResult = parent;
				// When copying the HTML source, the text flavour carries it and htmlSource is
				// reset.
				if (AppState.htmlSource) {
					clipboardText = htmlSource;
					htmlSource = "";
				} else
					clipboardText = txt.toString();
				// The XML string, the text chosen above and htmlSource go to the clipboard
				// together as one transferable.
				copyToClipboard(xml.toString(), clipboardText, htmlSource);
				// the selection is deleted as the delete key does it, the whole document included
				if (mode.equals("couper"))
					return DeletionHelper.handleDeletion(handler, node, TagKeys.tagRien, navPrefix, "del", true, false);
			}
		}
		// Null for every copy mode; set only on the "coller" path.
		return paste;
	}

	/**
	 * Retire l'en-tête epsilon ou Eps8 en tête de buf et le retourne ("" si absent).
	 */
	private static String consumeEpsilonHeader(StringBuffer buf) {
		// The three marker forms are tried in order and only the first found is used.
		String header = "";
		int j = 0;
		// Processing-instruction form: header runs from the prefix up to, but not including, "?>",
		// and j is moved past "?>" so the whole instruction is removed from buf.
		String s1 = MathElement.headerPrefix;
		int i = buf.indexOf(s1);
		if (i >= 0) {
			j = buf.indexOf("?>", i + s1.length());
			header = buf.substring(i, j);
			j += 2;
		}
		else {
			// Element form: header is the text of the opening tag up to ">", but j stays at the
			// tag start, so only the text before it is removed and the element itself stays in buf
			// for the parser.
			String s2 = "<Eps8Doc-1";
			i = buf.indexOf(s2);
			if (i >= 0) {
				header = buf.substring(i, buf.indexOf(">", i + s2.length()));
				j = i;
			}
			else {
				String s3 = "<Eps8Corps-1";
				i = buf.indexOf(s3);
				if (i >= 0) {
					header = buf.substring(i, buf.indexOf(">", i + s3.length()));
					j = i;
				}
			}
		}
		// Removes everything before the cut point, then any leading whitespace or control
		// characters (code 32 or below).
		if (i >= 0) {
			buf.delete(0, j);
			while (buf.length() > 0 && buf.charAt(0) <= 32)
				buf.delete(0,1);
			return header;
		}
		// No marker found: buf is left unchanged.
		return "";
	}

    public static String readHeader(BoardView handler, StringBuffer text, boolean collerSurTexteVide, MathElement target) { return parseEncryptionHeader(handler, text, collerSurTexteVide, target); }

    /**
     * Consumes a first header, decrypts the text with a key read from it, then consumes a second
     * header from the decrypted text and reads its mode. Returns both headers joined by a space;
     * the result holds that space even when both are empty. When pasting into a non-blank target
     * while the mode is not "write", the text is emptied and a message is set instead.
     */
    public static String parseEncryptionHeader(BoardView handler,StringBuffer text, boolean collerSurTexteVide, MathElement target) {
        String firstHeader = consumeEpsilonHeader(text);
        String encryptHeader = "";
        String mode = "write";
        if (!firstHeader.equals("")) {
            String header = StringUtil.firstToken(firstHeader, ' ', "encrypt");
            // The first character of the encrypt value is the key; '0' is used when the value is
            // empty.
            char key = header.equals("") ? '0' : header.charAt(0);
            // Decryption stops at the image start marker, so image data appended after it is left
            // as it is.
            int end = text.indexOf(ImageNode.imageStartMarker);
            if (end < 0)
                end = text.length();
            MathElement.decryptRange(key, text, 0, end);
            // The second header only appears after decryption, which is why it is consumed second.
            encryptHeader = consumeEpsilonHeader(text);
            if (!encryptHeader.equals("")) {
                mode = StringUtil.firstToken(encryptHeader, ' ', "mode");
            }
        }
        String header = firstHeader + ' ' + encryptHeader;
        if (!collerSurTexteVide)
            return header;
        // Emptying text makes pasteExpression return null at its empty-buffer check, so nothing is
        // pasted.
        if (!mode.equals("write") && !LayoutBox.isBlank(target)) {
            text.setLength(0);
            AppState.selectionText = Messages.translate("coller_sur_doc_vide");
        }
        return header;
    }

    /**
     * Only when node combines with tagAvecReponse: each choice's first element, the new tree, is
     * replaced in place with its resetAndProcess result. The same list object is returned in both
     * cases.
     */
    private static MathElement applyCollerToList(BoardView handler, MathElement node, MathElement list) {
		if (MathElement.combineNodes(node, TagKeys.tagAvecReponse) == null)
			return list;
		for(MathElement c = list; c != null; c = ConsList.cdr(c)) {
			MathElement x = ConsList.car(c);
			MathElement y = ConsList.car(x);
			ConsList.setCar(x, QuizScoreBuilder.resetAndProcess(handler, y, -1));
		}
		return list;
	}

	public static MathElement insertImage(BoardView handler, MathElement node, MathElement keys, MathElement navPrefix, MathElement pasteCas, boolean reuse) { return pasteExpression(handler, node, keys, navPrefix, pasteCas, reuse); }

	/**
	 * Gets the element to paste, either freshly from the clipboard or lastResult when reuse is
	 * set, then inserts it. With a selection in navPrefix the selection is replaced; otherwise the
	 * element goes into the mixed node at keys. Returns a choice list or a couple, and null when
	 * nothing can be pasted.
	 */
	public static MathElement pasteExpression(BoardView handler, MathElement node, MathElement keys, MathElement navPrefix, MathElement pasteCas, boolean reuse) {
		boolean plainText = false;
		StringBuffer buffer = new StringBuffer();
		String style = node.getLabel();
		MathElement body = node.getBody();
		if (node instanceof MathAtom) ((MathAtom) node).isTextReady();
		// With reuse set the clipboard is not read, and lastResult from the previous copy or paste
		// is pasted.
		if (!reuse) {
			buffer.append(readClipboardText());
			if (buffer.length() > 0) {
				int start = buffer.indexOf("<?epsilon");
				// Headered content: text before the header is dropped and the rest is decrypted in
				// place; an empty buffer after that (no body, or a paste refused on a non-blank
				// target) pastes nothing.
				if (start >= 0) {
					buffer.delete(0, start);
					parseEncryptionHeader(handler, buffer, true, node);
					if (buffer.length() == 0)
						return null;
				}
				else {
					// A "<Eps8" or "<math" start only counts when a matching closing tag follows
					// it, so a stray start tag in plain text leaves the text plain.
					int eps = buffer.indexOf("<Eps8");
					if (eps >= 0 && buffer.indexOf("</Eps8", eps + 1) < 0)
						eps = -1;
					int math = buffer.indexOf("<math");
					if (math >= 0 && buffer.indexOf("</math", math + 1) < 0)
						math = -1;
					plainText = eps < 0 && math < 0;
					// The earlier of the two valid starts wins: with "<math" at 10 and "<Eps8" at
					// 40, eps becomes 10 and the first 10 characters are deleted.
					if (eps < 0 || math >= 0 && math < eps)
						eps = math;
					if (!plainText)
						buffer.delete(0, eps);
				}
				if (plainText) {
					// Plain text is converted with the node's body as prefix and its label as
					// style.
					lastResult = convertClipboardText(handler, buffer, body, style);
				}
				else {
					MathElement images = null;
					// Image data after the marker is parsed into images and then cut off, so
					// parseBuffer only sees the expression.
					int imgStart = buffer.indexOf(ImageNode.imageStartMarker);
					if (imgStart >= 0) {
						images = ImageNode.parseImages(handler, buffer, imgStart, buffer.length());
						buffer.setLength(imgStart);
					}
					// Backticks become math tags and {image name} references take their sources
					// from images before the parse.
					convertBackticks(buffer, images, 0, buffer.length());
					// parseBuffer may switch the controller out of "write"; when that happens, the
					// paste becomes a single formula choice, returned without updating lastResult.
					String modeBefore = handler.getController().mode;
					MathElement parsed = MathElement.parseBuffer(handler, buffer, true, StyleUtil.defaultStyle(), body);
					// With enableSelect, simple words inside the parsed tree are turned into
					// delimiter layouts by simplify.
					if (AppState.enableSelect)
						parsed = simplify(parsed);
					if (parsed == null)
						return null;
					String modeAfter = handler.getController().mode;
					boolean modeChanged = modeBefore.equals("write") && !modeAfter.equals("write");
					MathElement wrapped = LayoutBox.mergeSections(parsed, body);
					if (wrapped == null)
						return null;
					// In handler mode 5 the numbering is simplified, and a paragraph whose single
					// child is under an operator is replaced by that child.
					if (handler.getMode() == 5) {
						wrapped = StructureNumbering.simplifyNumbering(wrapped);
						if (wrapped.getType() == TagKeys.tagParagraphe) {
							MathElement child = MathAtom.singleChild(wrapped);
							if (MathAtom.isUnderOperator(child))
								wrapped = child;
						}
					}
					if (modeChanged) {
						MathElement formula = FormulaInsertion.expandDynamicLines(handler, QuizScoreBuilder.finish(QuizScoreBuilder.resetAndProcess(handler, wrapped, -1)));
						return applyCollerToList(handler, node, new ConsList(new ConsList(formula, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagColler, IntTerm.choiceAlternative)));
					}
					lastResult = wrapped;
				}
			}
			else {
				// No clipboard text: an image flavour is tried and wrapped in a tagImage node;
				// without one, nothing is pasted.
				MathElement image = readClipboardImage(handler);
				if (image == null)
					return null;
				lastResult = MathAtom.buildNode(TagKeys.tagImage, null, new ConsList(image), "");
			}
		}
		MathElement lastPaste = lastResult;
		// When the paste carries marks, the marked nodes are processed and their count is shown in
		// the selection text.
		int premium = LayoutBox.countMarks(lastPaste);
		if (premium > 0) {
			lastPaste = LayoutBox.markNodes(lastPaste);
			AppState.selectionText = Messages.translate("formules_premium_chargees") + " " + premium;
		}
		// Only the handler named "principal" pastes the element unchanged; other handlers get an
		// adapted copy.
		if (lastPaste != null && !handler.getName().equals("principal"))
			lastPaste = MathAtom.adaptForSecondary(lastPaste);
		if (navPrefix != TagKeys.tagRien) {
			// An element under an operator cannot go in just before a NumberFormula; nothing is
			// pasted.
			if (MathAtom.isUnderOperator(lastPaste) && CellLookup.resolveNext(navPrefix, node) instanceof NumberFormula)
				return null;
			// When neither the node before the selection nor the paste is a LayoutBox, the paste
			// is done inline.
			if (!(CellLookup.resolvePrev(navPrefix, node) instanceof LayoutBox) && !(lastPaste instanceof LayoutBox))
				return pasteInline(handler, lastPaste, node, navPrefix, reuse);
			// Otherwise the selection is deleted first, and pasting continues on the resulting
			// tree and cursor; the pair is either the result's first element or the result itself.
			MathElement deleted = DeletionHelper.deleteFromPosition(handler, node, navPrefix, true);
			if (deleted == null)
				return null;
			MathElement pair = ConsList.car(deleted);
			if (!(pair instanceof ConsList))
				pair = deleted;
			node = ConsList.car(pair);
			keys = ConsList.second(pair);
			Binder.bind(node, keys);
		}
		// Pasting needs a cursor; with keys tagRien nothing is pasted.
		if (keys != TagKeys.tagRien) {
			if (CellLookup.isBlockedBy(node, keys, TagKeys.tagMText))
				return null;
			if (node instanceof LayoutBox) {
				Binder.bind(node, keys);
				// A non-paragraph LayoutBox paste is inserted as rows, one level below the node
				// path; anything else is spliced into words and blanks by pasteExploded.
				if (lastPaste instanceof LayoutBox && lastPaste.getType() != TagKeys.tagParagraphe) {
					// The depth of the path from resolveBetween tells pasteRows how many levels to
					// descend before inserting.
					MathElement rows = pasteRows(handler, ConsList.length(CellLookup.resolveBetween(node, keys)), node, keys, lastPaste);
					if (rows != null)
						rows = new ConsList(ConsList.appendNewItem(rows, TagKeys.tagRien));
					if (MathElement.combineNodes(node, TagKeys.tagAvecReponse) != null)
						rows = ConsList.setAt(rows, 1, applyCollerToList(handler, node, rows));
					return rows;
				}
				return pasteExploded(handler, lastPaste, node, keys, pasteCas, reuse);
			}
			// Logs when keys are set but the node is not a LayoutBox; null is returned.
			StringUtil.logError("coller : l'expression globale n'est pas mixte");
		}
		return null;
	}

    /**
     * Only a NumberFormula is pasted here; anything else returns null. With simplifier set and a
     * paste value, the result comes from simplifierCas instead.
     */
    public static MathElement pasteMath(BoardView handler, boolean simplifier, MathElement node, MathElement navPrefix, MathElement keys, MathElement paste, boolean editeur) {
        if (!(node instanceof NumberFormula)) {
            return null;
        }
        if (simplifier && paste != TagKeys.tagRien) {
            return ExpressionRules.simplifierCas(navPrefix, paste, keys, node);
        }
        // A Symbol at the end of keys marks a cursor between tokens rather than on a token.
        boolean infixPoint = ConsList.lastElement(keys) instanceof Symbol;
        if (infixPoint) {
            // pasteWithTarget is tried first; when it fails and editeur is set, a "collermath"
            // token is inserted without parentheses, deletion or moving.
            MathElement result = ExprBuilder.pasteWithTarget(navPrefix, keys, node, null, null, true);
            if (result != null) return result;
            if (!editeur) return null;
            boolean parenthesise = false;
            boolean deleteContents = false;
            boolean moveMathExpression = false;
            MathElement pos = FormulaInsertion.insertToken(handler, navPrefix, keys, TagKeys.tagRien, "collermath", parenthesise, deleteContents, moveMathExpression);
            if (pos != null) {
                MathElement first = ConsList.car(pos);
                // insertToken may return its (tree, cursor) pair nested as its first element; the
                // pair itself is what is appended.
                if (first instanceof ConsList)
                    pos = first;
                result = ConsList.appendNewItem(result, pos);
            }
            return result;
        }
        // With the cursor on a token, the token's tree is replaced through pasteTree.
        return ExprBuilder.pasteTree(navPrefix, keys, node, true);
    }

	/**
	 * Pastes a NumberFormula into a matrix-type node as a new row or column. Returns a one-choice
	 * list, or null when node or the addressed element is not of matrix type.
	 */
	public static MathElement pasteVector(BoardView hg, MathElement node, MathElement navPrefix, MathElement keys) {
		if (MathElement.combineNodes(node.getType(), TagKeys.tagGroupe) != TagKeys.tagMatrice)
			return null;
		// While more than one key is left, it descends into child x and rebuilds navPrefix with
		// that child replaced by the result.
		if (ConsList.cdr(keys) != null) {
			int x = ConsList.carInt(keys);
			MathElement child = MathAtom.childAt(navPrefix, x);
			MathElement vec = pasteVector(hg, node, child, ConsList.cdr(keys));
			return ExprBuilder.replaceChildAt(navPrefix, x, vec);
		}
		MathElement type = navPrefix.getType();
		if (MathElement.combineNodes(type, TagKeys.tagGroupe) != TagKeys.tagMatrice)
			return null;
		// The matrix's children are taken from the deletion helper's result, unwrapping one more
		// level when its first element is itself a list.
		MathElement result = ConsList.car(DeletionHelper.deleteRowOrColumn(hg, navPrefix, null, keys, 'L'));
		if (result instanceof ConsList)
			result = ConsList.car(result);
		MathElement mat = ConsList.copy(result.getFirst());
		MathElement s = ConsList.car(keys);
		int i;
		// The index is the second element of a list key, otherwise the key itself.
		if (s instanceof ConsList)
			i = ConsList.secondInt(s);
		else
			i = IntTerm.toInt(s);
		// The node's children are spliced in at i: with i = 2, mat [a, b, c] and node children [x,
		// y], the vector becomes [a, b, x, y, c].
		MathElement vector = ConsList.concat3(ConsList.takeFirst(mat, i), ConsList.copy(node.getFirst()), ConsList.copy(ConsList.tailAt(mat, i)));
		result = MathAtom.buildNode(type, navPrefix.getBody(), vector, navPrefix.getLabel());
		// The cursor goes before position i, on the column marker, and the choice is labelled
		// choiceVector.
		ConsList position = new ConsList(IntTerm.createFromCode(i), IntTerm.columnMarker, TagKeys.tagDevant);
		ConsList choice = new ConsList(result, position, TagKeys.tagRien, TagKeys.tagColler, IntTerm.choiceVector);
		return new ConsList(choice);
	}

	/**
	 * Inserts the children of vectors as rows of a section, going down one child per key while
	 * cumulPlace is above 1. Returns (new matrix, cursor), where the cursor is the last inserted
	 * row followed by tagDerriere, or null when the bottom node is not a section or the split
	 * fails.
	 */
	public static MathElement pasteRows(BoardView hg, int cumulPlace, MathElement matrix, MathElement keys, MathElement vectors) {
		// A list is unwrapped to its single child first.
		if (vectors.getType() == TagKeys.tagListe)
			vectors = MathAtom.singleChild(vectors);
		int i = ConsList.carInt(keys);
		if (cumulPlace > 1) {
			MathElement child = MathAtom.childAt(matrix, i);
			MathElement result = pasteRows(hg, cumulPlace - 1, child, ConsList.cdr(keys), vectors);
			if (result == null) {
				return null;
			}
			// Each level rebuilds its own node with the new child at column i and puts its key in
			// front of the cursor returned from below.
			return new ConsList(ExprBuilder.insertAtColumn(matrix, i, ConsList.car(result)), ConsList.cons(ConsList.car(keys), ConsList.second(result)));
		}
		if (matrix.getType() != TagKeys.tagSection)
			return null;
		// A cursor in the middle of the section is first split with a "\n" token, moving the math
		// expression, and the new tree and keys replace the old ones.
		if (!CellLookup.isFirstIn(keys, matrix) && !CellLookup.isLastIn(keys, matrix)) {
			boolean parenthesise = false;
			boolean deleteContents = false;
			boolean moveMathExpression = true;
			MathElement result = FormulaInsertion.insertToken(hg, matrix, keys, TagKeys.tagRien, "\n", parenthesise, deleteContents, moveMathExpression);
			if (result == null)
				return null;
			MathElement pair = ConsList.car(result);
			if (!(pair instanceof ConsList))
				pair = result;
			matrix = ConsList.car(pair);
			keys = ConsList.second(pair);
			Binder.bind(matrix, keys);
			i = ConsList.carInt(keys);
		}
		// A cursor ending in tagDerriere inserts after row i rather than before it.
		if (ConsList.lastElement(keys) == TagKeys.tagDerriere)
			i++;
		MathElement body = matrix.getBody();
		MathElement v = null;
		// Each inserted row is rebuilt with the matrix's body. They are collected in reverse and
		// reversed back, so the original order is kept.
		for (MathElement vector0 = vectors.getFirst(); vector0 != null; vector0 = ConsList.cdr(vector0)) {
			MathElement vector1 = ConsList.car(vector0);
			v = ConsList.cons(MathAtom.buildNode(vector1.getType(), body, ConsList.copy(vector1.getFirst()), vector1.getLabel()), v);
		}
		MathElement rows = ConsList.concat(ConsList.takeFirst(matrix.getFirst(), i), ConsList.reverseInPlace(v));
		// With rows [r0, r1, r2], i = 1 and two vectors, the list becomes [r0, v0, v1, r1, r2] and
		// last is 2, the index of v1.
		int last = ConsList.length(rows) - 1;
		rows = ConsList.concat(rows, ConsList.copy(ConsList.tailAt(matrix.getFirst(), i)));
		return new ConsList(MathAtom.replaceChildren(matrix, rows), new ConsList(IntTerm.createFromCode(last), TagKeys.tagDerriere));
	}

    /**
     * Returns a new list of the tokens restyled with the flags ia[0], ia[1] and ia[2];
     * NumberFormula tokens get 0 in place of ia[1], as in pasteInline.
     */
    private static MathElement buildTokenSegments(int[] ia, MathElement tokens) {
        MathElement segments = null;
        while (tokens != null) {
            MathElement token = ConsList.car(tokens);
            int v2 = ia[1];
            if (token instanceof NumberFormula) {
                v2 = 0;
            }
            token = StyleUtil.applyFlagsToNode(token, ia[0], v2, ia[2]);
            segments = ConsList.appendNewItem(segments, token);
            tokens = ConsList.cdr(tokens);
        }
        return segments;
    }

    /**
     * Runs pasteExploded and unwraps the couple to its choice list. When the first choice is
     * itself a list, the list is cut down to that first choice.
     */
    public static MathElement pasteCouple(BoardView hg, MathElement subTree, MathElement navPrefix, MathElement keys, MathElement paste, boolean simplifier) {
        MathElement result = pasteExploded(hg, subTree, navPrefix, keys, paste, simplifier);
        if (ConsList.car(result) == Symbol.of("couple"))
            result = ConsList.second(result);
        MathElement lme1 = ConsList.car(result);
        if (lme1 instanceof ConsList) {
            ConsList.setCdr(result, null);
        }
        return result;
    }

	/**
	 * Insère base dans le mot ou le blanc désigné par keys, en le coupant si besoin.
	 * Retourne un couple dont l'élément 1 est la liste des choix de collage.
	 */
	public static MathElement pasteExploded(BoardView handler, MathElement base, MathElement prefix, MathElement keys, MathElement explode, boolean computeToken) {
		// The pair starts as ("couple", null, null): element 1 gets the plain choices, element 2
		// the simplified math choices when they are computed.
		MathElement result = new ConsList(Symbol.of("couple"), null, null);
		try {
			// A selection as stored (pasteInline's) keeps its tagExpression head, which is no index.
			if (ConsList.car(keys) == TagKeys.tagExpression)
				keys = ConsList.cdr(keys);
			// A Symbol at the end of keys means the cursor sits between tokens; keys are then
			// bound to the prefix before they are resolved.
			boolean mot = ConsList.lastElement(keys) instanceof Symbol;
			boolean sousMot = MathAtom.isUnderOperator(base);
			if (mot) {
				Binder.bind(prefix, keys);
			}
			// word is the key path to the mixed node holding the cursor, target that node,
			// mixedNodes its children, and postfix the keys below word.
			MathElement word = CellLookup.resolveBetween(prefix, keys);
			MathElement target = CellLookup.resolvePrev(word, prefix);
			MathElement mixedNodes = target.getFirst();
			MathElement postfix = ConsList.tailAt(keys, ConsList.length(word));
			MathElement leftOut = null;
			MathElement rightOut = null;
			MathElement px2 = ConsList.car(postfix);
			int startIndex;
			int endIndex;
			// A list at the head of postfix is a range (tag, start, ..., end), and all children
			// from startIndex to endIndex are replaced.
			if (px2 instanceof ConsList) {
				MathElement range = ConsList.cdr(px2);
				startIndex = ConsList.carInt(range);
				endIndex = IntTerm.toInt(ConsList.lastElement(range));
			}
			else {
				// Otherwise one child is addressed; px0 is that child and px3 says where inside it
				// the cursor is.
				startIndex = ConsList.carInt(postfix);
				endIndex = startIndex;
				MathElement px0 = ConsList.nthElement(mixedNodes, startIndex);
				int existingLen = MathAtom.countChildren(px0);
				int side = -1;
				MathElement px3 = ConsList.second(postfix);
				boolean destMot = MathAtom.isUnderOperator(px0);
				boolean destEstMotVide = px0 instanceof NumberFormula;
				boolean sourceEstMotVide = base instanceof NumberFormula;
				// Empty word into empty word, neither under an operator: when computeToken is set
				// and compact mode is off, a simplified paste goes in element 2 first. The plain
				// paste is then always put in element 1 and returned.
				if (computeToken && (!Settings.compactMode) && destEstMotVide
						&& sourceEstMotVide && (!destMot)
						&& (!sousMot)) {
					MathElement px1 = pasteMath(handler, true, base, prefix, keys, explode, true);
					result = ConsList.setAt(result,2,applyCollerToList(handler,prefix,px1));
				}
				if (destEstMotVide && sourceEstMotVide && (!destMot)
						&& (!sousMot)) {
					MathElement px1 = pasteMath(handler, false, base, prefix, keys, explode, true);
					return ConsList.setAt(result,1,applyCollerToList(handler,prefix,px1));
				}
				int lastBefore;
				int firstAfter;
				// Integer position: chars up to lastBefore stay on the left and chars from
				// firstAfter on stay on the right. With px3 = 3 and tagDevant this gives 2 and 3;
				// with tagDerriere 3 and 4; otherwise 2 and 4, which replaces the char at index 3.
				if (px3 instanceof IntTerm) {
					lastBefore = IntTerm.toInt(px3) - 1;
					MathElement px4 = ConsList.lastElement(postfix);
					if (px4 == TagKeys.tagDevant)
						firstAfter = lastBefore + 1;
					else if (px4 == TagKeys.tagDerriere) {
						lastBefore++;
						firstAfter = lastBefore + 1;
					}
					else
						firstAfter = lastBefore + 2;
				} else if (px3 instanceof ConsList) {
					// Range position: the chars from the range start to the range end are
					// replaced.
					MathElement range = ConsList.cdr(px3);
					lastBefore = ConsList.carInt(range) - 1;
					firstAfter = IntTerm.toInt(ConsList.lastElement(range)) + 1;
				}
				else {
					// Symbol position: tagDevant inserts before the whole child (side 2),
					// tagDerriere after it (side 1), and anything else replaces it (side 0).
					int count = MathAtom.countChildren(px0);
					if (px3 == TagKeys.tagDevant) {
						lastBefore = -1;
						firstAfter = 0;
						side = 2;
					} else if (px3 == TagKeys.tagDerriere) {
						lastBefore = count - 1;
						firstAfter = count;
						side = 1;
					} else {
						lastBefore = -1;
						firstAfter = count;
						side = 0;
					}
				}
				// An empty-word target addressed by an integer or range position pastes nothing,
				// and the couple comes back with no choices.
				if (destEstMotVide && side == -1 && sousMot) {
					return result;
				}
				// An empty-word target is kept whole on the left for side 1, on the right for side
				// 2, and dropped for side 0.
				if (destEstMotVide) {
					if (side == -1) {
						return result;
					}
					if (side == 1) {
						leftOut = px0;
					}
					if (side == 2) {
						rightOut = px0;
					}
				} else {
					// A word target is split: the kept chars before and after the cut become
					// separate fragments through a tagM range lookup.
					if (lastBefore >= 0) {
						leftOut = CellLookup.resolveAfter(new ConsList(ConsList.cons(TagKeys.tagM, ConsList.rangeOf(0, lastBefore))), px0);
					}
					if (firstAfter <= existingLen - 1) {
						rightOut = CellLookup.resolveAfter(new ConsList(ConsList.cons(TagKeys.tagM, ConsList.rangeOf(firstAfter, existingLen - 1))), px0);
					}
				}
			}
			// mixedNodes0 holds the children before the replaced span and h2 a copy of those after
			// it; the fragments are added at the facing ends.
			MathElement mixedNodes0 = ConsList.takeFirst(mixedNodes, startIndex);
			MathElement h2 = ConsList.copy(ConsList.tailAt(mixedNodes, endIndex + 1));
			MathElement mixedNodes2 = null;
			int[] format_f = null;
			String format = "";
			if (leftOut != null) {
				mixedNodes0 = ConsList.appendNewItem(mixedNodes0, leftOut);
				mixedNodes2 = leftOut;
			}
			if (rightOut != null) {
				h2 = ConsList.cons(rightOut, h2);
				// The pasted style follows the right fragment, unless it is a blank and a left
				// fragment exists, in which case it follows the left one.
				if (rightOut.getType() != TagKeys.tagBlanc || leftOut == null)
					mixedNodes2 = rightOut;
			}
			if (mixedNodes2 != null) {
				format = StyleUtil.baseStyle(mixedNodes2.getLabel());
				format_f = StyleUtil.styleFlags("", mixedNodes2);
			}
			MathElement px = ConsList.lastElement(mixedNodes0);
			MathElement sp0 = ConsList.car(h2);
			MathElement newList;
			// A pasted paragraph contributes its children; any other element is inserted as a
			// single item.
			if (base.getType() == TagKeys.tagParagraphe) {
				newList = ConsList.copy(base.getFirst());
			}
			else {
				newList = new ConsList(base);
			}
			MathElement combination = ConsList.car(newList);
			MathElement cmbBack = ConsList.lastElement(newList);
			// space, the number of pasted items, sets the size of the selection over them.
			int space = ConsList.length(newList);
			// un blanc sépare le texte existant d'un mot vide collé, et inversement
			if ((px != null)
					&& (combination != null)
					&& (((px instanceof NumberFormula) && (combination.getType() != TagKeys.tagBlanc))
							|| ((px.getType() != TagKeys.tagBlanc) && (combination instanceof NumberFormula))))
			{
				px = WordTerm.setAnswer(format);
				mixedNodes0 = ConsList.appendNewItem(mixedNodes0, px);
			}
			if ((cmbBack != null)
					&& (sp0 != null)
					&& (((cmbBack.getType() != TagKeys.tagBlanc) && (sp0 instanceof NumberFormula))
							|| ((cmbBack instanceof NumberFormula) && (sp0.getType() != TagKeys.tagBlanc)))) {
				sp0 = WordTerm.setAnswer(format);
				h2 = ConsList.cons(sp0, h2);
			}
			// p2 is the index where the pasted items start, after any blank just inserted.
			int p2 = ConsList.length(mixedNodes0);
			// Plain splice, used when each edge is empty or joins a blank to a non-blank;
			// otherwise the same-kind merging below is used.
			if ((px == null || combination == null
					|| (px.getType() != TagKeys.tagBlanc && combination.getType() == TagKeys.tagBlanc)
					|| (px.getType() == TagKeys.tagBlanc && combination.getType() != TagKeys.tagBlanc))
					&& (cmbBack == null || sp0 == null
					|| (cmbBack.getType() != TagKeys.tagBlanc && sp0.getType() == TagKeys.tagBlanc)
					|| (cmbBack.getType() == TagKeys.tagBlanc && sp0.getType() != TagKeys.tagBlanc))) {
				MathElement t1f = MathAtom.replaceChildren(target, ConsList.concatCopies(mixedNodes0, ConsList.concatCopies(newList, h2)));
				// In mode 5, a paste under an operator needs an empty paragraph; otherwise a
				// message is shown and null is returned.
				if ((handler.getMode() == 5) && (sousMot)) {
					if (!LayoutBox.isEmptyParagraph(target)) {
						MessageDialogs.showMessage(Messages.translate("il_faut_ligne_vide"));
						return null;
					}
					t1f = TextFonts.withNegativeId(t1f);
				}
				MathElement t2f = ExprBuilder.placeNodes(prefix, word, t1f);
				MathElement lme1;
				// Selection over the pasted items: one index, or a tagM range from p2 to
				// p2+space-1, for example 3 to 4 when p2 is 3 and space is 2.
				if (space == 1)
					lme1 = ConsList.appendNewItem(ConsList.copy(word), IntTerm.createFromCode(p2));
				else
					lme1 = ConsList.appendNewItem(ConsList.copy(word),
							ConsList.cons(TagKeys.tagM, ConsList.rangeOf(p2, p2 + space - 1)));
				MathElement choix;
				// Cursor choice: none in mode 5 under an operator; after a between-token paste,
				// the right side with no selection; otherwise the left side, keeping the
				// selection.
				if ((handler.getMode() == 5) && (sousMot)) {
					choix = TagKeys.tagRien;
				}
				else if (mot) {
					choix = CellLookup.selectSide(t2f, lme1, "droite");
					lme1 = TagKeys.tagRien;
				}
				else {
					choix = CellLookup.selectSide(t2f, lme1, "gauche");
				}
				// Default choice, labelled "B"; it keeps the pasted items' own style.
				MathElement t1 = new ConsList(new ConsList(t2f, choix, lme1, WordTerm.wordFromLetters("B", ""), IntTerm.choiceDefault));
				// When the pasted style differs from the neighbour's, an alternative "A" with the
				// pasted items restyled to the neighbour's flags is put first in the list.
				if (combination != null && !StyleUtil.baseStyle(combination.getLabel()).equals(format)) {
					MathElement text3 = MathAtom.replaceChildren(target, ConsList.concatCopies(mixedNodes0, ConsList.concatCopies(buildTokenSegments(format_f, newList), h2)));
					if ((handler.getMode() == 5) && (sousMot))
						text3 = TextFonts.withNegativeId(text3);
					MathElement text4 = ExprBuilder.placeNodes(prefix, word, text3);
					t1 = ConsList.cons(new ConsList(text4, choix, lme1, WordTerm.wordFromLetters("A", ""), IntTerm.choiceAlternative), t1);
				}
				return ConsList.setAt(result,1,applyCollerToList(handler,prefix,t1));
			}
			MathElement leftExploded;
			MathElement keptLeft;
			// When the last existing item and the first pasted item are both words or both blanks,
			// they are merged into one. leftExploded builds the restyled version and keptLeft the
			// unstyled one, and the merged item is removed from newList.
			if (px != null && combination != null
					&& (px.getType() == TagKeys.tagMot || px.getType() == TagKeys.tagBlanc)
					&& combination.getType() == px.getType()) {
				// fusion du dernier mot existant avec le premier mot collé
				MathElement text1 = ConsList.concatCopies(px.getFirst(), buildTokenSegments(format_f, ConsList.copy(combination.getFirst())));
				leftExploded = ConsList.appendLast(ConsList.copy(mixedNodes0), MathAtom.replaceChildren(px, text1));
				keptLeft = ConsList.appendLast(mixedNodes0, MathAtom.replaceChildren(px, ConsList.concatCopies(px.getFirst(), combination.getFirst())));
				newList = ConsList.cdr(newList);
			}
			else {
				keptLeft = mixedNodes0;
				leftExploded = ConsList.copy(mixedNodes0);
			}
			// p3 counts the pasted items left after a possible left merge.
			int p3 = ConsList.length(newList);
			MathElement text3 = ConsList.concat(keptLeft, newList);
			MathElement text4 = ConsList.concat(leftExploded, buildTokenSegments(format_f, ConsList.copy(newList)));
			MathElement motFin = ConsList.lastElement(text3);
			// lastLen is taken before any right merge, so the cursor lands at the end of the
			// pasted text even when the following word is joined to it.
			int lastLen = MathAtom.countChildren(motFin);
			// Same merge on the right edge: the following word or blank is appended to the last
			// pasted item, and it is removed from h2.
			if (motFin != null && sp0 != null
					&& (motFin.getType() == TagKeys.tagMot || motFin.getType() == TagKeys.tagBlanc)
					&& sp0.getType() == motFin.getType()) {
				// fusion du dernier mot collé avec le premier mot suivant
				MathElement text1 = ConsList.concatCopies(motFin.getFirst(), sp0.getFirst());
				MathElement text2 = ConsList.concatCopies(ConsList.lastElement(text4).getFirst(), sp0.getFirst());
				text3 = ConsList.appendLast(text3, MathAtom.replaceChildren(motFin, text1));
				text4 = ConsList.appendLast(text4, MathAtom.replaceChildren(motFin, text2));
				h2 = ConsList.cdr(h2);
			}
			// Cursor after the last pasted char: item index p2+p3-1, char index lastLen-1, then
			// tagDerriere.
			MathElement keysFin = ConsList.appendNewList3(ConsList.copy(word), IntTerm.createFromCode(p2 + p3 - 1), IntTerm.createFromCode(lastLen - 1), TagKeys.tagDerriere);
			MathElement t2f = ExprBuilder.placeNodes(prefix, word, MathAtom.replaceChildren(target, ConsList.concatCopies(text3, h2)));
			MathElement t1 = new ConsList(new ConsList(t2f, keysFin, TagKeys.tagRien, WordTerm.wordFromLetters("B", ""), IntTerm.choiceDefault));
			// Restyled alternative "A", as above, sharing the same cursor.
			if (combination != null && !StyleUtil.baseStyle(combination.getLabel()).equals(format)) {
				MathElement text1 = ExprBuilder.placeNodes(prefix, word, MathAtom.replaceChildren(target, ConsList.concatCopies(text4, h2)));
				t1 = ConsList.cons(new ConsList(text1, keysFin, TagKeys.tagRien, WordTerm.wordFromLetters("A", ""), IntTerm.choiceAlternative), t1);
			}
			return ConsList.setAt(result,1,applyCollerToList(handler,prefix,t1));
		} catch (Exception x) {
			x.printStackTrace();
			System.out.println("Erreur collerCeciExploseMotOuBlancSiBesoin");
			return result;
		}
	}

    /**
     * Pastes into the mixed node at keys without deleting a selection. The paste is restyled to
     * the node at the cursor, then either goes through pasteTree when the two items join as the
     * same kind, or through pasteCouple.
     */
    public static MathElement pasteInline(BoardView hg, MathElement paste, MathElement navPrefix, MathElement keys, boolean enableSelect) {
        if (paste == null) {
            return null;
        }
        // A paragraph with one child is pasted as that child.
        if (paste.getType() == TagKeys.tagParagraphe && MathAtom.countChildren(paste) == 1) {
            paste = MathAtom.singleChild(paste);
        }
        if (CellLookup.isBlockedBy(navPrefix,keys,TagKeys.tagMText))
            return null;
        MathElement nodeAvant = CellLookup.resolveAfter(keys, navPrefix);
        MathElement nodeSuivant = CellLookup.resolveNext(keys, navPrefix);
        // isSmepf: the node at the cursor is not a LayoutBox but the next node is.
        boolean isSmepf = !(nodeAvant instanceof LayoutBox) && nodeSuivant instanceof LayoutBox;
        // Only a NumberFormula can be pasted in front of a NumberFormula; anything else pastes
        // nothing.
        if (nodeSuivant instanceof NumberFormula && !(paste instanceof NumberFormula))
            return null;
        // A NumberFormula on a NumberFormula at an adjacent prefix is inserted as a matrix row or
        // column.
        if (nodeAvant instanceof NumberFormula && paste instanceof NumberFormula && DeletionHelper.isAdjacentPrefix(navPrefix, keys))
            return applyCollerToList(hg, navPrefix, pasteVector(hg, paste, navPrefix, keys));
        // Style flags come from the node at the cursor, or from its second child when it is not a
        // NumberFormula; flag 1 is cleared whenever a NumberFormula is involved.
        int[] f = StyleUtil.styleFlags("", nodeAvant instanceof NumberFormula ? nodeAvant : MathAtom.secondChild(nodeAvant));
        if (nodeAvant instanceof NumberFormula || paste instanceof NumberFormula) {
            f[1] = 0;
        }
        MathElement styled = StyleUtil.applyFlags(paste, f);
        // True when the paste and the node at the cursor are the same kind (word with word, blank
        // with blank, NumberFormula with NumberFormula), or across the LayoutBox edge; such pastes
        // replace through pasteTree.
        boolean temPasMotAvant =
            ((nodeAvant instanceof NumberFormula) && (styled instanceof NumberFormula))
            || ((isSmepf) && (nodeAvant.getType() == TagKeys.tagMot) && (styled instanceof NumberFormula))
            || ((isSmepf) && (nodeAvant instanceof NumberFormula) && (styled.getType() == TagKeys.tagMot))
            || ((nodeAvant.getType() == TagKeys.tagMot) && (styled.getType() == TagKeys.tagMot))
            || ((nodeAvant.getType() == TagKeys.tagBlanc) && (styled.getType() == TagKeys.tagBlanc));
        if (temPasMotAvant) {
            MathElement motAvant = ExprBuilder.pasteTree(navPrefix, keys, styled, true);
            // The tree from pasteTree becomes a single choice with cursor tagRien, keeping the
            // second element of the pasteTree result.
            motAvant = new ConsList(new ConsList(ConsList.car(motAvant), TagKeys.tagRien, ConsList.second(motAvant)));
            return applyCollerToList(hg, navPrefix, motAvant);
        }
        return pasteCouple(hg, styled, navPrefix, keys, TagKeys.tagRien, enableSelect);
    }

    /**
     * Returns a rebuilt copy or null, where null means nothing changed. A WordTerm whose text is
     * simple becomes a DelimiterLayout labelled with that text. A container is rebuilt only when
     * at least one child changed; a node that does not combine with tagAvecParagraphe returns
     * null.
     */
    public static MathElement simplifyRecursive(MathElement node) {
        if ((node instanceof WordTerm)) {
            String s = FormulaInsertion.toText(node, 'V');
            if (StringUtil.isSimpleText(s)) {
                return DelimiterLayout.fromLabel(s,s);
            }
            return null;
        }
        if (MathElement.combineNodes(node, TagKeys.tagAvecParagraphe) == null)
            return null;
        MathElement newNode = null;
        MathElement nodeOrg = node.getFirst();
        // push stays true while no child has changed; in that case null tells the caller to keep
        // the original node.
        boolean push = true;
        while (nodeOrg != null) {
            MathElement obj = ConsList.car(nodeOrg);
            MathElement sub = simplifyRecursive(obj);
            if (sub != null) {
                obj = sub;
                push = false;
            }
            newNode = ConsList.appendNewItem(newNode,obj);
            nodeOrg = ConsList.cdr(nodeOrg);
        }
        if (push) {
            return null;
        }
        return MathAtom.replaceChildren(node, newNode);
    }

    /**
     * Falls back to the unchanged element when simplifyRecursive returns null.
     */
    public static MathElement simplify(MathElement newNode) {
        MathElement oldNode = newNode;
        newNode = simplifyRecursive(newNode);
        if (newNode == null)
            newNode = oldNode;
        return newNode;
    }

    public static MathElement parseText(BoardView handler, StringBuffer text, MathElement prefix, String style) { return convertClipboardText(handler, text, prefix, style); }

    /**
     * Turns plain clipboard text into document elements. With enableSelect the text is marked up
     * and parsed as math-bearing text. Otherwise it is split into words and blanks by hand. Either
     * way, a single word or paragraph is returned bare, and more paragraphs are wrapped in a
     * section.
     */
    public static MathElement convertClipboardText(BoardView handler, StringBuffer text, MathElement prefix, String style) {
        int textLength = text.length();
        if (AppState.enableSelect) {
            // doubleNewlines must run before processLines, so that every line ending counts as a
            // block break.
            doubleNewlines(text);
            escapeLongDollars(text);
            if (AppState.enablePaste) {
                restoreImageDelimiters(text);
            }
            processLines(text);
            // hasProfile is set only while parseBuffer runs on the tokenized text.
            AppState.hasProfile = true;
            MathElement tokens = simplify(MathElement.parseBuffer(handler, Tokens.tokenize(text), false, style, prefix));
            AppState.hasProfile = false;
            return tokens;
        }
        StringBuffer pendingWord = new StringBuffer();
        int indexInSentence = 0;
        MathElement sentence = null;
        MathElement tokens = null;
        for (int i = 0; i < textLength; ++i) {
            int c = text.charAt(i);
            // Control characters other than tab and newline are dropped, so "\r\n" behaves like
            // "\n".
            if (c < 32 && c != 9 && c != '\n') {
                continue;
            }
            // Any char other than space or tab first closes the pending run of blanks as a single
            // WordTerm.
            if (c != 32 && c != '\t' && indexInSentence > 0) {
                sentence = ConsList.appendNewItem(sentence, WordTerm.ofRepeated(indexInSentence, style));
                indexInSentence = 0;
            }
            // A space, tab or newline first closes the pending word.
            if (c <= 32 && pendingWord.length() > 0) {
                sentence = ConsList.appendNewItem(sentence, textToNode(pendingWord.toString()));
                pendingWord.setLength(0);
            }
            if (c == 10) {
                // An empty line still gives a paragraph holding a blank of width 1.
                if (sentence == null) {
                    sentence = ConsList.appendNewItem(sentence, WordTerm.ofRepeated(1, style));
                }
                MathElement paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, prefix, sentence, style);
                tokens = ConsList.appendNewItem(tokens, paragraph);
                sentence = null;
            }
            // A tab adds 4 to the blank run and a space 1; "a\t b" gives word "a", a blank of 5,
            // then word "b".
            if (c == 9) {
                indexInSentence += 4;
            } else if (c == 32) {
                indexInSentence += 1;
            } else if (c >= 32) {
                pendingWord.append((char) c);
            }
        }
        if (indexInSentence > 0) {
            sentence = ConsList.appendNewItem(sentence, WordTerm.ofRepeated(indexInSentence, style));
        }
        if (pendingWord.length() > 0) {
            sentence = ConsList.appendNewItem(sentence, textToNode(pendingWord.toString()));
        }
        // With no newline, a single item is returned as is: "ab" gives just the word node.
        if (tokens == null) {
            if (sentence == null) {
                return WordTerm.ofRepeated(1, style);
            }
            if (ConsList.length(sentence) == 1) {
                return ConsList.car(sentence);
            }
        }
        if (sentence != null) {
            MathElement paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, prefix, sentence, "");
            tokens = ConsList.appendNewItem(tokens, paragraph);
        }
        if (tokens == null) {
            return WordTerm.ofRepeated(1, style);
        }
        // "ab c" gives one paragraph of three items, returned without a section; "a\nb" gives two
        // paragraphs inside a section.
        if (ConsList.length(tokens) == 1) {
            return ConsList.car(tokens);
        }
        return MathAtom.buildNode(TagKeys.tagSection, prefix, tokens, "");
    }

    /**
     * Entoure de $ chaque suite de tokens de type formule (2).
     * Retourne vrai si un token à nombre impair de $ a été rencontré.
     */
    private static boolean escapeDollars(MathElement tokenList, StringBuffer text) {
        // Each token is (kind, start, end). A run of kind 2 tokens is closed by the next kind 0
        // token or by the final sentinel, and at that point it is wrapped in $.
        boolean includeNeighbours = true;
        boolean changed = false;
        int tokenCount = ConsList.length(tokenList);
        int dollarOpen = -1;
        int dollarClose = -1;
        int tokenIndex = 0;
        int inserted = 0;
        MathElement cursor = tokenList;
        while (cursor != null) {
            MathElement token = ConsList.car(cursor);
            cursor = ConsList.cdr(cursor);
            int tokenType = ConsList.carInt(token);
            // Kind 4 and kind 1 tokens go through without ending a run, so "x+1 ab y-2" is wrapped
            // as one run from x to 2.
            if (tokenType != 4) {
                // Kind 5 skips every token up to the next kind 5 and drops any open run.
                if (tokenType == 5) {
                    changed = true;
                    boolean closed = false;
                    while (!closed && cursor != null) {
                        MathElement nextToken = ConsList.car(cursor);
                        cursor = ConsList.cdr(cursor);
                        closed = ConsList.carInt(nextToken) == 5;
                        tokenIndex++;
                    }
                    dollarOpen = -1;
                    dollarClose = -1;
                } else if (tokenType == 2) {
                    if (dollarOpen == -1) {
                        dollarOpen = tokenIndex;
                    }
                    dollarClose = tokenIndex;
                } else if (tokenType == 0) {
                    int added = 0;
                    if (dollarOpen > -1) {
                        // A kind 1 token touching either end of the run is pulled into it.
                        if (includeNeighbours && dollarClose < tokenCount - 1
                                && ConsList.carInt(ConsList.nthElement(tokenList, dollarClose + 1)) == 1) {
                            dollarClose++;
                        }
                        // The closing $ goes first, at the end of the last token; a backslash just
                        // before that point is replaced by $ rather than adding one.
                        int dollarEndPosition = ConsList.intAt(ConsList.nthElement(tokenList, dollarClose), 2) + inserted;
                        if (dollarEndPosition > 0 && text.charAt(dollarEndPosition - 1) == '\\') {
                            text.setCharAt(dollarEndPosition - 1, '$');
                        } else {
                            text.insert(dollarEndPosition, '$');
                            added++;
                        }
                        if (includeNeighbours && dollarOpen > 0
                                && ConsList.carInt(ConsList.nthElement(tokenList, dollarOpen - 1)) == 1) {
                            dollarOpen--;
                        }
                        // Token positions refer to the text before any insertion, so inserted adds
                        // the number of $ already placed: "a x+1 b" becomes "a $x+1$ b".
                        text.insert(ConsList.intAt(ConsList.nthElement(tokenList, dollarOpen), 1) + inserted, '$');
                        added++;
                        inserted += added;
                    }
                    dollarOpen = -1;
                    dollarClose = -1;
                }
            }
            tokenIndex++;
        }
        return changed;
    }

    /**
     * Tokenizes sb between startIndex and endIndex and lets escapeDollars mark it up. The cursor
     * is held in a one-element array so classifyToken can move it forward.
     */
    private static boolean processRange(StringBuffer sb, int startIndex, int endIndex) {
        MathElement tokensList = null;
        int[] cursor = new int[1];
        cursor[0] = startIndex;
        while (cursor[0] < endIndex) {
            while (cursor[0] < endIndex && sb.charAt(cursor[0]) <= ' ') {
                cursor[0] = cursor[0] + 1;
            }
            if (cursor[0] < endIndex) {
                int firstIndex = cursor[0];
                int tokenType = classifyToken(sb, cursor);
                int lastIndex = cursor[0];
                tokensList = ConsList.appendNewItem(tokensList, new ConsList(tokenType, firstIndex, lastIndex));
            }
        }
        // The (0, 0, 0) sentinel is a kind 0 token, so a run that reaches the end of the range is
        // still closed.
        return escapeDollars(ConsList.appendNewItem(tokensList, new ConsList(0, 0, 0)), sb);
    }

    /**
     * Traite le texte bloc par bloc, de la fin vers le début ; les blocs sont
     * séparés par au moins deux sauts de ligne.
     */
    private static boolean processLines(StringBuffer sb) {
        // Blocks are handled from the end back, so the $ inserted in a later block do not shift
        // the offsets of earlier ones.
        boolean changed = false;
        int len = sb.length();
        int offset = len - 1;
        while (len > 0) {
            // lastPart is the last line break at or before offset, and wnl walks back over the
            // whole run of "\r" and "\n" before it.
            int lastPart = StringUtil.lastIndexOfAny("\r\n", sb, offset);
            int wnl = lastPart;
            int newlines = 0;
            boolean found = false;
            while (wnl >= 0 && !found) {
                if (sb.charAt(wnl) == '\r') {
                    --wnl;
                    continue;
                }
                if (sb.charAt(wnl) == '\n') {
                    --wnl;
                    newlines++;
                    continue;
                }
                found = true;
            }
            // A run with fewer than two "\n" is not a block break; the search goes on before it.
            if (lastPart > -1 && newlines < 2) {
                offset = wnl;
                continue;
            }
            // For "A\n\nB" the range after the break, "B", is processed first and len becomes 1;
            // the next pass finds no break and processes "A".
            boolean changedRange = processRange(sb, lastPart + 1, len);
            changed = changed || changedRange;
            len = wnl + 1;
            offset = len - 1;
        }
        return changed;
    }

	private static void doubleNewlines(StringBuffer sb) {
		// Each "\n" gets a second one after it; the loop stops above 0, so a newline at index 0 is
		// not doubled.
		for (int i = sb.length() - 1; i > 0; i--) {
			if (sb.charAt(i) == '\n')
				sb.insert(i + 1, '\n');
		}
	}

	/**
	 * Échappe un $ sans fermeture, ou ouvrant un passage long avec peu de symboles mathématiques.
	 */
	private static void escapeLongDollars(StringBuffer sb) {
		int i = 0;
		int len = sb.length();
		while (i < len) {
			// Escaped "$" are skipped; for any other "$", the next unescaped "$" is searched for
			// as its partner.
			if (sb.charAt(i) != '$') {
				i++;
				continue;
			}
			if (i > 0 && sb.charAt(i - 1) == '\\') {
				i++;
				continue;
			}
			int i2 = i + 1;
			boolean found = false;
			while (i2 < len && !found) {
				found = sb.charAt(i2) == '$' && sb.charAt(i2 - 1) != '\\';
				if (!found)
					i2++;
			}
			// With no partner, this "$" is escaped and processing stops.
			if (!found) {
				sb.insert(i,'\\');
				return;
			}
			int i1 = i2 - i - 1;
			int symbols = StringUtil.countCharsIn("\\^*/+-=<>\u221a(){}",
					sb, i + 1, i2 - 1);
			// Text of 5 chars or more is escaped when symbols*10 < length (waived from 200 chars)
			// and symbols*7 < length (waived from 400). For example 50 chars with 4 symbols are
			// escaped but with 6 symbols kept, while 250 chars with 30 symbols are escaped.
			if (i1 >= 5 && (i1 >= 200 || symbols * 10 < i1)
					&& (i1 >= 400 || symbols * 7 < i1)) {
				sb.insert(i, '\\');
				len++;
				i = i2 + 1;
				continue;
			}
			i = i2 + 1;
		}
	}

	/**
	 * Entoure de $ les textes alternatifs d'images HTML retrouvés dans sb s'ils ressemblent à des formules.
	 */
	private static void restoreImageDelimiters(StringBuffer sb) {
		// htmlSource is searched on a normalised copy, so readClipboardText must have filled it
		// during the same paste.
		StringBuffer modified = new StringBuffer(htmlSource);
		StringBuffer img = new StringBuffer();
		StringUtil.normalizeRange(modified, 0, modified.length()-1);
		String altAttr = " alt=\"";
		int imgStart = modified.indexOf(altAttr);
		int i = 0;
		int next;
		while (imgStart >= 0) {
			int attrStart = imgStart + altAttr.length();
			int attrEnd = modified.indexOf("\"",attrStart);
			if (attrEnd >= 0) {
				String altText = modified.substring(attrStart,attrEnd);
				// The alt texts are matched in order: each search starts after the last match, so
				// repeated texts pair up with successive places.
				int idx = sb.indexOf(altText,i);
				if (idx >= 0) {
					img.setLength(0);
					img.append(altText);
					int idxEnd = idx + altText.length();
					// Wrapped only when the alt text holds no $ and has at least one of the listed
					// formula characters.
					if (StringUtil.countIn("$",img) == 0 && StringUtil.countIn("\\^+=<>\u221a\u03c0", img) > 0) {
						sb.insert(idxEnd,"$");
						sb.insert(idx,"$");
					}
					// Moves past the match, allowing for the two $ that may have been inserted.
					i = idxEnd + 2;
				}
				next = attrEnd + 1;
			}
			else
				next = attrStart;
			imgStart = modified.indexOf(altAttr,next);
		}
	}

	private static MathElement textToNode(String text) {
		// With enableSelect, a plain word is parsed as a decimal math value; otherwise it stays a
		// word.
		if (AppState.enableSelect && StringUtil.isPlainWord(text)) {
			return MathElement.parseMathDecimal(null, text, false, "");
		}
		return WordTerm.wordFromLetters(text, "");
	}

	public static void copyToClipboard(String xml, String texte, String html) {
		// The XML goes in as bytes in the platform default charset; any failure is only printed.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
		try {
			ExpressionSelection ts = new ExpressionSelection(texte,bais,html);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ts, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void copyLatex(BoardView handler, String texte) {
		// texte is parsed as a paragraph and serialised as XML, while the text flavour is texte
		// itself and the HTML flavour is empty.
		MathElement nn = MathElement.parseParagraph(handler, texte, true, false, "", new ConsList(600, 65));
		copyToClipboard(MathElement.toXmlDocument(handler, '1', false, 1, "write", nn, 'F', true, false, true), texte, "");
	}

	/**
	 * Cherche un DataFlavor de type MIME type/stylet.
	 */
	private static DataFlavor findFlavor(DataFlavor[] flavors, String type, String stylet) {
		// Returns the first flavour whose primary type and subtype both match, or null.
		for (int k = 0; k < flavors.length; k++) {
			if (flavors[k].getPrimaryType().equals(type) && flavors[k].getSubType().equals(stylet))
				return flavors[k];
		}
		return null;
	}

	/**
	 * Retourne le texte du presse-papiers. Priorité : "text/eplw", puis texte brut ;
	 * le HTML éventuel est conservé dans htmlSource.
	 */
	public static String readClipboardText() {
		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable contents = cb.getContents(null);
			// An empty clipboard gives "", and htmlSource keeps its earlier value.
			if (contents == null)
				return "";
			DataFlavor[] flavors = cb.getAvailableDataFlavors();

			// 1) format interne text/eplw (non vide)
			DataFlavor fInterne = findFlavor(flavors, "text", "eplw");
			// Internal data is read as UTF-8 up to the first NUL; when it is empty, the plain text
			// is tried.
			if (fInterne != null && contents.isDataFlavorSupported(fInterne)) {
				String cf = readStreamUtf8(contents.getTransferData(fInterne));
				if (!cf.equals("")) {
					return cf;
				}
			}

			// 2) texte brut
			String texte = "";
			if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) 
				texte = (String) contents.getTransferData(DataFlavor.stringFlavor);
			// Text holding an encrypt header is returned at once, and htmlSource is left as it
			// was.
			if ((texte.indexOf("<?epsilon encrypt=") >= 0)) 
				return texte;

			// 3) html
			DataFlavor f = findFlavor(flavors, "text", "html");
			if (f != null && contents.isDataFlavorSupported(f))
				htmlSource = readReader(contents.getTransferData(f));
			else
				htmlSource = "";
			
			return texte;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Récupère une image du presse-papiers et la convertit en noeud image.
	 */
	public static MathElement readClipboardImage(BoardView handler) {
		try {
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			// Only the image flavour is read; the image is cast to BufferedImage and passed to
			// ImageNode.getOrCreate.
			if (contents == null || !contents.isDataFlavorSupported(DataFlavor.imageFlavor))
				return null;
			return ImageNode.getOrCreate(handler, (BufferedImage) contents.getTransferData(DataFlavor.imageFlavor));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Remplace les backquotes de sb[b0..b1) par des balises math, puis les références d'images.
	 * Retourne la nouvelle fin de zone.
	 */
	public static int reinsert(StringBuffer sb, MathElement imagesFlu, int b0, int b1) { return convertBackticks(sb, imagesFlu, b0, b1); }

	/**
	 * Quoted text and escapes are left alone while each backtick outside quotes alternately
	 * becomes "<math>" and "</math>". b1 grows with every tag: "`x`" with b1 = 3 becomes
	 * "<math>x</math>" with b1 = 14.
	 */
	public static int convertBackticks(StringBuffer sb, MathElement imagesFlu, int b0, int b1) {
		int bi = b0;
		boolean open = false, inGuillemets = false;
		String eCode = "~005c";
		while (bi < b1) {
			char ch = sb.charAt(bi);
			String dep = null;
			// A backslash skips itself and the next char.
			if (ch == '\\') {
				bi += 2;
				continue;
			} else if (StringUtil.matchesAt(eCode,sb,bi)) { 
				bi += 5;
				if (sb.charAt(bi) != '~') {
					bi++;
					continue;
				}
				bi += 5;
				continue;
			} else if (ch == '"') {
				inGuillemets = !inGuillemets;
				bi += 1;
				continue;
			} else if (inGuillemets)
				bi += 1;
			else {
				if (ch == '`') {
					dep = open ? "</math>" : "<math>";
					open = !open;
				}
				if (dep == null) {
					bi++;
					continue;
				}
				sb.deleteCharAt(bi);
				sb.insert(bi, dep);
				int i3 = dep.length() - 1;
				// bi lands on the last char of the tag, and the next pass moves past it.
				bi += i3;
				b1 += i3;
			}
		}
		// Image references are replaced within the updated range, and the new end is returned.
		if (imagesFlu != null)
			return replaceImageRefs(sb,imagesFlu, b0, b1);
		return b1;
	}

	/**
	 * Cherche nummail parmi les couples (nom, source) de imagesFlu et retourne la source.
	 */
	private static String findImageSource(MathElement imagesFlu,String nummail) {
		// Each entry is a pair (name, source); names are compared by their text, and the source of
		// the first match is returned.
		MathElement cmm = imagesFlu;
		while (cmm != null) {
			MathElement e = ConsList.car(cmm);
			MathElement e1 = ConsList.car(e);
			String s1 = MathElement.toTextOrEmpty(e1, '0', false);
			if (nummail.equals(s1)) {
				e1 = ConsList.second(e);
				s1 =MathElement.toTextOrEmpty(e1, '0', false);
				return s1;
			}
			cmm = ConsList.cdr(cmm);
		}
		return null;
	}

	/**
	 * Remplace dans sb[b0..b1) chaque {image nom} par la source trouvée dans imagesFlu.
	 * Retourne la nouvelle fin de zone.
	 */
	private static int replaceImageRefs(StringBuffer sb, MathElement imagesFlu, int b0, int b1) {
		// In "{image name}", with spaces allowed around the name, only the name is replaced by its
		// source, and the tag and braces stay. Returns b1 shifted by the total change in length.
		int bi = b0;
		String startTag = "{image ";
		while (true) {
			int idx = sb.indexOf(startTag, bi);
			if (idx < 0)
				return b1;
			for (bi = idx + startTag.length(); bi < b1 && sb.charAt(bi) == ' '; bi++)
				;
			if (bi == b1)
				return b1;
			int a1;
			for (a1 = bi; a1 < b1 && sb.charAt(a1) != '}' && sb.charAt(a1) != ' '; a1++)
				;
			int a2;
			for (a2 = a1; a2 < b1 && sb.charAt(a2) == ' '; a2++)
				;
			if (a2 == b1)
				return b1;
			// When the name is not followed by "}", the search resumes from there.
			if (sb.charAt(a2) != '}') {
				bi = a2;
				continue;
			}
			String sImage = findImageSource(imagesFlu, sb.substring(bi, a1));
			// An unknown name is left unchanged, and the next search starts at it.
			if (sImage != null) {
				sb.delete(bi, a1);
				sb.insert(bi, sImage);
				// d is the change in length, applied to both the search position and the end of
				// the range.
				int d = sImage.length() - (a1 - bi);
				bi += d;
				b1 += d;
			}
		}
	}

	/**
	 * Lit un flux en utf-8 jusqu'au premier caractère nul.
	 */
	private static String readStreamUtf8(Object o) {
		StringBuffer sb = new StringBuffer();
		int c = 0;
		InputStream st = (InputStream) o;
		try {
			// A failed reset is ignored, and reading starts wherever the stream is.
			st.reset();
		} catch (IOException ex) {
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(st, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
		}
		try {
			c = r.read();
			// Stops at a NUL or at the end of the stream, since read returns -1 there.
			while (c > 0) {
				sb.append((char) c);
				c = r.read();
			}
		} catch (Exception ex) {
		}
		return sb.toString();
	}

	/**
	 * Lit un lecteur de caractères (format HTML) jusqu'au premier caractère nul.
	 */
	private static String readReader(Object o) {
		// The HTML flavour found first may hand its data as a String, a stream or any Reader.
		if (o instanceof String) {
			String s = (String) o;
			// A String is cut at its first NUL, if it has one.
			return s.indexOf('\0') < 0 ? s : s.substring(0, s.indexOf('\0'));
		}
		if (o instanceof InputStream)
			return readStreamUtf8(o);
		StringBuffer sb = new StringBuffer();
		int c = 0;
		Reader st = (Reader) o;
		try {
			st.reset();
		} catch (IOException ex) {
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(st);
		} catch (Exception ex) {
		}
		try {
			c = r.read();
			while (c > 0) {
				sb.append((char) c);
				c = r.read();
			}
		} catch (Exception ex) {
		}
		return sb.toString();
	}

    /**
     * Classifie le token commençant à sb[i[0]] et avance i[0] jusqu'à sa fin.
     * Retourne 5 si nombre impair de $, 4 si nombre pair non nul,
     * 2 pour une formule, 1 pour un cas douteux, 0 pour un mot ordinaire.
     */
	private static int classifyToken(StringBuffer sb, int[] i) {
		// Reads one token from i[0] up to the next char at or below space, leaves i[0] on that
		// char, and picks the kind from the character counts.
		int i0 = i[0];
		int b = i0;
		int length = sb.length();
		int symbols = 0,
			letters = 0,
			xCount = 0,
			lettersMinusDigits = 0,
			punctuations = 0,
			minusSigns = 0,
			parenthesis = 0,
			dollars = 0;
		// The simple-text test looks at up to ten chars from the token start; when it passes, the
		// token is kind 0 whatever the counts say.
		boolean isAllDigitsOrMinus = StringUtil.isSimpleText(sb.substring(b, Math.min(b + 10, sb.length())));
		boolean finish = false;
		while (b < length && !finish) {
			char cx = sb.charAt(b);
			if (cx <= ' ')
				finish = true;
			else if (cx == '\\') {
				// A backslash counts as a symbol, so any token holding one is at least kind 2 when
				// it has no $.
				symbols++;
				if (!StringUtil.isLetter(cx))
					b++;
				else {
					while (b < length && StringUtil.isLetter(sb.charAt(b)))
						b++;
				}
			} else if (cx == '$') {
				dollars++;
				b++;
			} else if (StringUtil.isLetter(cx)) {
				if (cx == 'x' || cx == 'x' || cx == 'X' || cx == 'Y')
					xCount++;
				letters++;
				b++;
			} else {
					// lettersMinusDigits counts the token's digits.
					if (Character.isDigit(cx)) {
					lettersMinusDigits++;
					b++;
				} 
				else
				{
					if (cx == '-') {
						minusSigns++;
						b++;
					} 
					else
					{
						if (cx == '(' || cx == ')') {
							parenthesis++;
							b++;
						} 
						else
							if (mathOperators.indexOf(cx) >= 0) {
								symbols++;
								b++;
							} 
							else
								if (punctuation.indexOf(cx) >= 0) {
									punctuations++;
									b++;
								} 
								else
									b++;

					}
				}
			}
		}
		int n = b - i[0];
		int kind = 0;
		i[0] = b;
		// Order of checks: the digit test, then the $ count (odd gives 5, even gives 4), then any
		// symbol (2).
		if (isAllDigitsOrMinus) {
			kind = 0;
		} 
		else if (dollars > 0 && dollars % 2 == 1)
			kind = 5;
		else {
			if (dollars > 0 && dollars % 2 == 0)
				kind = 4;
			else {
				if (symbols > 0)
					kind = 2;
				else {
					// Minus signs and brackets filling half the token make it a formula: "(a)" has
					// 2 of 3 chars, and 4 >= 3 gives kind 2.
					if ((minusSigns + parenthesis) * 2 >= n)
						kind = 2;
					else {
						// Letters only: "xy" has 1 x or y against (2+1)/2 = 1, giving kind 2; "ab"
						// is short and doubtful, kind 1; "the" is a word, kind 0.
						if (n == letters) {
							if (xCount >= (n + 1) / 2)
								kind = 2;
							else {
								if (n <= 2)
									kind = 1;
								else
									kind = 0;
							}
						} 
						else {
							// Only digits and minus signs, with no other chars, give kind 2.
							if (n == lettersMinusDigits + minusSigns) {
								kind = 2;
							} 
							else {
								if ((minusSigns + parenthesis) * 3 >= n)
									kind = 1;
								else {
									// "a1b2" has 2 digits, and 2 >= 4/2 gives kind 1.
									if (n > 1 && lettersMinusDigits + xCount + minusSigns >= n / 2)
										kind = 1;
									else {
										// A lone "-" is a formula, and a lone char that is not
										// punctuation is doubtful.
										if (n == 1 && sb.charAt(i0) == '-')
											kind = 2;
										else
											if (n == 1 && punctuations == 0)
												kind = 1;
											else
												kind = 0;
									}
								}
							}
						}
					}
				}
			}
		}
		return kind;
	}
}
