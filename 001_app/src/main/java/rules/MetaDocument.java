/*
 * Reads, edits, creates and serializes a document's metadata, which is held as a table whose first
 * row is a "%meta" header and whose other rows carry a "%key" label in the first cell and the
 * value at child index 2. findMetaNode is the shared lookup behind the getters, setMetaText,
 * serializeMeta and createMetaTable, and replaceMetaNode builds a new table instead of changing
 * rows in place. findMetaBlock and wrapWithMeta find or insert that table as the first paragraph
 * of the document's first section, reached by following first children from the root and rebuilt
 * through ExprBuilder. serializeMeta and extractField convert the values to and from a flat string
 * split by two marker strings.
 */
package rules;

import app.format.BoardView;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.ExprBuilder;
import app.format.FormulaInsertion;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.WordTerm;
import app2.AppState;
import app2.Messages;

public class MetaDocument {
	/**
	 * Sets the row order of createMetaTable and serializeMeta; entry 0 is the header row, which
	 * gets column captions instead of a stored value, and each other key also selects its
	 * translated "_nom" and "_explication" texts.
	 */
	private static String[] metaKeys = {
			"meta", "titre", "auteur", "licence", "origine", "information", "mots_cles", "description",
			"langage", "pays", "sorte", "sous_sorte", "discipline", "theme", "niveau", "prerequis",
			"savoir_vise", "duree", "programme", "ref_socle_commun", "place_progression"};

	/**
	 * Delimiters of the flat form: each entry is entryStart, key, entrySeparator, value, and a
	 * final entryStart closes the last value.
	 */
	private static String entryStart = "||Wq8_9Ky||", entrySeparator = "--Wq8_9Ky--";

	/**
	 * The value cell is rendered with mode 'V' and trimmed of surrounding whitespace.
	 */
	public static String getMetaText(MathElement node, String key) {
		return FormulaInsertion.textOfTarget(findMetaNode(node, key), 'V').trim();
	}

	/**
	 * Returns null unless the node is a table and some row's label is '%' followed by the key,
	 * compared ignoring case, so key "Titre" matches label "%titre".
	 */
	public static MathElement findMetaNode(MathElement boardRoot, String key) {
		if (boardRoot == null || boardRoot.getType() != TagKeys.tagTableau) return null;
		// Starts at the second row, so the header row is never matched; the first matching row
		// wins.
		for (MathElement cursor = ConsList.cdr(boardRoot.getFirst()); cursor != null; cursor = ConsList.cdr(cursor)) {
			MathElement entry = ConsList.car(cursor);
			String label = MathElement.toVerbatimString(LayoutBox.firstLeaf(MathAtom.firstChild(entry)));
			// An empty label is skipped before charAt(0), which would otherwise throw.
			if (!label.equals(""))
				if (label.charAt(0) == '%')
					if (key.equalsIgnoreCase(label.substring(1, label.length()))) return MathAtom.childAt(entry, 2);
		}
		return null;
	}

	/** The metadata of the page's document (title, author...), or null when it has none yet. */
	public static MathElement getRoot(BoardView editorPanel) {
		return editorPanel instanceof app.editor.EditorCell ? ((app.editor.EditorCell) editorPanel).meta : null;
	}

	/**
	 * Only keys already present are changed; an unknown key returns the table unchanged, and the
	 * text is parsed with the table's own body before replacing.
	 */
	public static MathElement setMetaText(MathElement boardRoot, String key, String value) {
		if (findMetaNode(boardRoot, key) == null) return boardRoot;
		MathElement metaValueNode = MathElement.parseAsRow(null, value, true, true, "", boardRoot.getBody());
		return replaceMetaNode(boardRoot, key, metaValueNode);
	}

	/**
	 * Returns the input as is when it is not a table or the replacement is not a section;
	 * otherwise rows are consed onto a list that starts with the untouched header row and then
	 * reversed once, which restores their order.
	 */
	public static MathElement replaceMetaNode(MathElement boardRoot, String key, MathElement replacement) {
		if (boardRoot == null || boardRoot.getType() != TagKeys.tagTableau || replacement.getType() != TagKeys.tagSection) return boardRoot;
		MathElement originalRows = boardRoot.getFirst();
		MathElement rebuiltRows = new ConsList(ConsList.car(originalRows));
		for (MathElement cursor = ConsList.cdr(originalRows); cursor != null; cursor = ConsList.cdr(cursor)) {
			MathElement row = ConsList.car(cursor);
			String label = MathElement.toTextOrEmpty(LayoutBox.firstLeaf(MathAtom.firstChild(row)), '0', false);
			if (!label.equals(""))
				if (label.charAt(0) == '%')
					if (key.equalsIgnoreCase(label.substring(1, label.length()))) {
						// The matching row's cell list is copied first, so the original row keeps
						// its old value cell.
						MathElement reversedCells = ConsList.copy(row.getFirst());
						reversedCells = ConsList.setAt(reversedCells, 2, replacement);
						row = MathAtom.withChild(row, reversedCells);
					}
			rebuiltRows = ConsList.cons(row, rebuiltRows);
		}
		rebuiltRows = ConsList.reverseInPlace(rebuiltRows);
		return MathAtom.withChild(boardRoot, rebuiltRows);
	}

	/**
	 * Yields the document without its metadata table, or the input itself when none leads it.
	 */
	public static MathElement unwrapMetaBlock(MathElement document) {
		MathElement segments = findMetaBlock(document, false);
		if (segments instanceof ConsList) return ConsList.second(segments);
		return segments;
	}

	/**
	 * Returns the (table, document) pair from findMetaBlock, or the input when no metadata table
	 * leads it.
	 */
	public static MathElement stripMetaBlock(MathElement document) {
		return findMetaBlock(document, false);
	}

	/**
	 * Returns only the metadata table, or null when absent.
	 */
	public static MathElement stripMetaKeepAll(MathElement boardRoot) {
		return findMetaBlock(boardRoot, true);
	}

	// Looks for a leading "%meta" table; with keepAll the table alone is returned,
	// otherwise a pair of the table and the document without it.
	private static MathElement findMetaBlock(MathElement root, boolean keepAll) {
		MathElement fallback = keepAll ? null : root;
		MathElement path = null;
		MathElement cursor = root;
		// One marker per level descended lets ExprBuilder.rebuild later put the changed section
		// back at the same place in the root.
		while (cursor instanceof LayoutBox) {
			if (cursor.getType() == TagKeys.tagSection) break;
			path = ConsList.appendNewItem(path, IntTerm.marker);
			cursor = MathAtom.firstChild(cursor);
		}
		if (!(cursor instanceof LayoutBox)) return fallback;
		MathElement spine = cursor.getFirst();
		MathElement remainder = spine;
		// Empty paragraphs before the table are skipped; dropping the table's paragraph below
		// drops them as well.
		while (remainder != null && LayoutBox.isEmptyParagraph(ConsList.car(remainder))) {
			remainder = ConsList.cdr(remainder);
		}
		if (remainder != null) {
			MathElement firstParagraph = ConsList.car(remainder).getFirst();
			MathElement m1 = firstParagraph;
			while (m1 != null) {
				MathElement item = ConsList.car(m1);
				if (item.getType() != TagKeys.tagBlanc) break;
				m1 = ConsList.cdr(m1);
			}
			if (m1 != null) {
				MathElement firstWord = ConsList.car(m1);
				if (firstWord.getType() == TagKeys.tagTableau) {
					MathElement table = firstWord;
					// The table counts as metadata only when its first cell reads "%meta",
					// ignoring case; any other leading table ends the search with the fallback.
					String text = MathElement.toTextOrEmpty(CellLookup.lookupCell("(0 0 0 0)", table), '0', false);
					if (!text.equalsIgnoreCase("%meta")) return fallback; else if (keepAll) return table;
					// Removes the table's paragraph from the section, then rebuilds the root
					// around the shortened section.
					remainder = ConsList.cdr(remainder);
					cursor = MathAtom.withChild(cursor, remainder);
					cursor = ExprBuilder.rebuild(root, path, cursor);
					return new ConsList(table, cursor);
				}
			}
		}
		return fallback;
	}

	public static MathElement wrapWithMeta(MathElement metaNode, MathElement boardRoot) {
		// Does nothing if a metadata table already leads the document, so repeated calls add only
		// one table.
		if (findMetaBlock(boardRoot, true) != null) return boardRoot;
		MathElement path = null, cursor = boardRoot;
		while (cursor instanceof LayoutBox) {
			if (cursor.getType() == TagKeys.tagSection) break;
			path = ConsList.appendNewItem(path, IntTerm.marker);
			cursor = MathAtom.firstChild(cursor);
		}
		if (!(cursor instanceof LayoutBox)) return boardRoot;
		MathElement spine = cursor.getFirst();
		// The new paragraph holds the table followed by one empty word, takes the section's body
		// and label, and becomes the section's first child.
		MathElement firstParagraph = MathAtom.buildNode(TagKeys.tagParagraphe,
				cursor.getBody(), new ConsList(metaNode, WordTerm.ofRepeated(1, "")), cursor.getLabel());
		spine = ConsList.cons(firstParagraph, spine);
		cursor = MathAtom.withChild(cursor, spine);
		cursor = ExprBuilder.rebuild(boardRoot, path, cursor);
		return cursor;
	}

	public static MathElement create(MathElement body, MathElement size) { return createMetaTable(body, size); }

	public static MathElement createMetaTable(MathElement body, MathElement size) {
		// Widths use 80% of the given size: a width of 1000 gives w = 800, key cells 100 wide and
		// explanation cells 300 wide, while heights stay as given.
		int w = ConsList.carInt(size) * 8 / 10;
		int h = ConsList.secondInt(size);
		MathElement narrowSize = new ConsList(w / 8, h);
		MathElement wideSize = new ConsList(3 * w / 8, h);
		// The same empty section is reused for every value not found in the body.
		MathElement emptyRow = LayoutBox.makeSection(wideSize, "");
		MathElement rows = null;
		String explicationText = null;
		for (int i = 0; i < metaKeys.length; i++) {
			String key = metaKeys[i];
			MathElement keyCell = MathElement.parseAsRow(null, "%" + key + " ", true, true, "", narrowSize);
			MathElement labelText;
			// Row 0 gets translated column captions in bold, and the caption text is logged.
			if (i == 0) {
				explicationText = Messages.translate("nom_attribut");
				labelText = MathElement.parseParagraph(null, explicationText + " ", true, true, "", narrowSize);
				labelText = StyleUtil.boldCentered(labelText);
				FileStore.logLine("creerMeta, the value of text key \"nom_attribut\" is:" + explicationText);
			} else
				labelText = StyleUtil.boldCentered(MathElement.parseParagraph(null, Messages.translate(key + "_nom") + " ", true, true, "", narrowSize));
			MathElement nameCell = LayoutBox.wrapTopNode(labelText, size, false);
			MathElement valueCell;
			if (i == 0) {
				labelText = MathElement.parseParagraph(null, Messages.translate("valeur") + " ", true, true, "", narrowSize);
				labelText = StyleUtil.boldCentered(labelText);
				valueCell = LayoutBox.wrapTopNode(labelText, size, false);
			} else {
				// Values come from the metadata table passed as body, so rebuilding the table
				// keeps what was entered.
				valueCell = findMetaNode(body, key);
				// A blank author is filled from profile items 3 and 2 joined by a space; when both
				// are blank the empty section is used.
				if (key.equals("auteur") && LayoutBox.isBlank(valueCell)) {
					String firstName = MathElement.toTextOrEmpty(ConsList.nth(AppState.getUserProfile(), 3), 'V', false).trim();
					String lastName = MathElement.toTextOrEmpty(ConsList.nth(AppState.getUserProfile(), 2), 'V', false).trim();
					String fullName = firstName + " " + lastName;
					if (fullName.trim().equals("")) valueCell = emptyRow; else				    valueCell = MathElement.parseAsRow(null,
							fullName + " ", true, true, "", narrowSize);
				} else if (valueCell == null) valueCell = emptyRow;
			}
			MathElement explanationText;
			if (i == 0) {
				labelText = MathElement.parseParagraph(null, Messages.translate("explication") + " ", true, true, "", narrowSize);
				explanationText = StyleUtil.boldCentered(labelText);
			} else
				explanationText = MathElement.parseParagraph(null, Messages.translate(key + "_explication") + " ", true, true,
						"", wideSize);
			MathElement explanationCell = LayoutBox.wrapTopNode(explanationText, size, false);
			// Cells go key, name, value, explanation, which puts the value at the position the
			// lookups read.
			MathElement row = MathAtom.buildNode(TagKeys.tagMatLi, null,
					new ConsList(keyCell, nameCell, valueCell, explanationCell), "");

			rows = ConsList.cons(row, rows);
		}
		String keyWidth = " " + Math.max(Math.min(w / 10, 50), 100);
		String valueWidth = " " + Math.max(Math.min(3 * w / 10, 50), 300);
		String explanationWidth = " " + Math.max(Math.min(5 * w / 10, 50), 300);
		// Produces "%col-width:( a a b c);", the key width given twice, for the key and name
		// columns.
		String widthSpec = "%col-width:(" + keyWidth + keyWidth + valueWidth + explanationWidth + ");";
		rows = ConsList.reverseInPlace(rows);
		MathElement table = MathAtom.buildNode(TagKeys.tagTableau, null, rows, widthSpec);
		return table;
	}

	/**
	 * Returns a single space in place of an empty field.
	 */
	public static String getTextOrSpace(String body, String name) {
		String as = extractField(body, name);
		if (as.equals("")) as = " ";
		return as;
	}

	public static String extractField(String body, String name) {
		return StringUtil.extractTagged(body, name, entryStart, entrySeparator);
	}

	/**
	 * A null body yields just the closing marker; blank values are omitted and the rest are
	 * rendered with mode 'F'.
	 */
	public static String serializeMeta(MathElement body) {
		String text;
		MathElement node;
		StringBuffer sb = new StringBuffer();
		if (body != null)
			for (int i = 0; i < metaKeys.length; i++) {
				String key = metaKeys[i];
				if (key.equals("idauteur") || key.equals("chemin") || key.equals("nomfichier")) continue;
				node = findMetaNode(body, key);
				if (LayoutBox.isBlank(node)) continue;
				text = MathElement.toTextOrEmpty(node, 'F', true);
				appendEntry(sb, key, text);
			}
		sb.append(entryStart);
		return sb.toString();
	}

	private static void appendEntry(StringBuffer sb, String key, String value) {
		sb.append(entryStart);
		sb.append(key);
		sb.append(entrySeparator);
		sb.append(value);
	}

	public static MathElement getMetaContent(MathElement boardRoot, String key) {
		return LayoutBox.stripComment(findMetaNode(boardRoot, key));
	}

	/**
	 * Returns null for a blank value or one whose first leaf starts with "//".
	 */
	public static MathElement getNonEmptyMeta(MathElement boardRoot, String key) {
		MathElement node = findMetaNode(boardRoot, key);
		if (LayoutBox.isBlank(node)) return null;
		String text = MathElement.toVerbatimString(LayoutBox.firstLeaf(node));
		if (text.startsWith("//")) return null;
		return node;
	}

	public static MathElement createMetaValue(String key, String body, MathElement size) {
		// Falls back to a 200 by 65 size; the field is read from a string in the form
		// serializeMeta writes.
		if (size == null) size = new ConsList(200, 65);
		String value = extractField(body, key);
		return LayoutBox.stripComment(MathElement.parseOrPlaceholder(null,
				value, true, "", size));
	}
}
