package app.format;

import app2.AppState;
import app2.Messages;
import app2.Settings;
import rules.MessageDialogs;
import rules.Tokens;

/** Handles insertion of new formula fragments and table line operations */
public final class FormulaInsertion {
	/**
	 * Marker spliced into serialized formula text at the cursor position; each buffer built here
	 * is searched for it with indexOf, and parseMathWithCursor turns its position back into a
	 * cursor path, so text containing it is read as holding the cursor.
	 */
	static public String
		CURSOR_MARK="\u00a6";
	/**
	 * The same mark as a char, for StringUtil.replaceAt in insertDispatch, which puts it in place
	 * of the first '?' of a multi-character insertion.
	 */
	static public char CURSOR_MARK_CHAR = '\u00a6';
	static public String
		CURSOR_MARK_QUERY="\u00a6?",
		QUERY_CURSOR_MARK="?\u00a6",
		CURSOR_MARK_AT="\u00a6@",
		AT_CURSOR_MARK="@\u00a6",
		LT_CURSOR_MARK="<\u00a6",
		CURSOR_BRACKET_QUERY="\u00a6][?]",
		BRACKET_CURSOR_BRACKET="[\u00a6][",
		BRACKET_QUERY_BRACKET_CURSOR="[?][\u00a6",
		CLOSE_BRACKET_CURSOR_BRACKET="][\u00a6]";
	/**
	 * Label passed to parseMathWithCursor when insertStringAt reparses edited buffers.
	 */
	static public String EMPTY_TEXT="";

	static public MathElement cachedNode=null;

	/**
	 * Thin alias: passes every argument to insertToken unchanged.
	 */
	public static MathElement insert(BoardView board, MathElement node, MathElement s1, MathElement s2, String texte,
			boolean numbering, boolean spaceAllowed, boolean topLevel) {
		return insertToken(board, node, s1, s2, texte, numbering, spaceAllowed, topLevel);
	}

	/** insert a tree at the marked position */
	public static MathElement insertToken(BoardView board, MathElement node, MathElement s1,
			MathElement s2, String texte, boolean numbering, boolean spaceAllowed,
			boolean topLevel) {
		// s1: curseur, s2: marqueur, texte: morceau a inserer
		if (s2 != TagKeys.tagRien && texte.startsWith("{linkxx"))
			s2 = CellLookup.nextCell(node, s2);

		// In board mode 5 the "taxblexaux" command needs a cursor on an empty paragraph: s3 is the
		// cell enclosing the cursor and s4 what lies at that path. A tagErr result gives null, and
		// a non-empty line shows a message and gives null.
		if (board.getMode() == 5 && texte.equals("taxblexaux")) {
			if (s1 == TagKeys.tagRien) return null;
			MathElement s3 = CellLookup.enclosingCell(node, s1);
			MathElement s4 = CellLookup.elementAt(s3, node);
			if (s4 == TagKeys.tagErr) return null;

			// le curseur doit etre sur une ligne vide, sinon on met un message
			if (!LayoutBox.isEmptyParagraph(s4)) {
				MessageDialogs.showMessage(Messages.translate("il_faut_ligne_vide"));
				return null;
			}
			// The cursor is moved to the front of item 0 of that cell, and the command is renamed
			// "l5taxblexaux" before the normal insertion runs.
			s1 = ConsList.appendTwo(s3, IntTerm.ZERO, TagKeys.tagDevant);
			texte = "l5taxblexaux";
		}
		// espace marks a lone space or newline; such keys are never recorded as input letters, but
		// they still count for the word check below.
		boolean espace = texte.equals(" ") || texte.equals("\n");
		// A single character is appended to the board's input, which later feeds isWordLike and
		// WordTerm.wordFromLetters; a longer command string hides the board instead.
		if (texte.length() == 1) {
			if (!espace) board.appendChar(texte.charAt(0));
		} else
			board.setVisible(false);

		// insertMain returns the suggestion list, or null when nothing applies or an exception was
		// logged.
		MathElement expr = insertMain(board,
				node, s1, s2, texte, numbering, spaceAllowed, topLevel);

		// On a busy board with a cursor, the item just before the cell holding the cursor is
		// examined: u1 is that cell's parent path and prev the path before it, which may name a
		// paragraph.
		if (board.isBusy() && s1 != TagKeys.tagRien) {
			MathElement u1 = CellLookup.parentCell(node, s1);
			if (u1 != TagKeys.tagRien) {
				MathElement prev = CellLookup.previousOf(u1);
				MathElement obj = CellLookup.elementAt(prev, node);

				// on ne releve que les paragraphes
				if (obj.getType() == TagKeys.tagParagraphe) {
					MathElement objContenu = ConsList.copy(obj.getFirst());
					// posMot is the last step of u1, the index within the paragraph of the item
					// being typed.
					int posMot = IntTerm.toInt(ConsList.last(u1));
					MathElement let0 = ConsList.nth(objContenu, posMot);
					// Only a formula item is replaced, and only if the typed input reads like a
					// whole word; the new word takes the formula's label as its style.
					if (let0 instanceof NumberFormula && isWordLike(board.getInput(), espace)) {
						MathElement word = WordTerm.wordFromLetters(board.getInput(), let0.getLabel());
						ConsList.setAt(objContenu, posMot, word);
						// un blanc est ajoute si le mot finit la ligne ou n'est pas suivi d'un blanc
						boolean dernierCar = false;
						// A blank follows the new word only when a space was typed and the word is
						// the paragraph's last item or is followed by a non-blank item. Example: a
						// paragraph of one formula (length 1, posMot 0) gives 0 == 1 - 1, so a
						// blank is inserted at index 1.
						if (espace) {
							if (posMot == ConsList.length(objContenu) - 1)
								dernierCar = true;
							else if (ConsList.nth(objContenu, posMot + 1).getType() != TagKeys.tagBlanc)
								dernierCar = true;
						}
						if (dernierCar)
							objContenu = ConsList.insertAt(objContenu,
									posMot + 1, WordTerm.blanks(1, let0.getLabel()));
						// After a space the cursor goes behind character 0 of item posMot + 1, the
						// blank; otherwise it goes behind the last letter of the new word, so a
						// 4-letter word at index 2 gives prev + (2 3 tagDerriere).
						MathElement curseur;
						if (espace) { // quand on insere un espace
							curseur = ConsList.appendThree(
									ConsList.copy(prev),
									IntTerm.of(posMot + 1),
									IntTerm.ZERO, TagKeys.tagDerriere);
						} else {
							curseur = ConsList.appendThree(
									ConsList.copy(prev),
									IntTerm.of(posMot),
									IntTerm.of(MathAtom.countChildren(word) - 1),
									TagKeys.tagDerriere);
						}
						MathElement replaced = ExprBuilder.replaceAt(node, prev,
								MathAtom.buildNode(TagKeys.tagParagraphe, obj.getBody(),
										objContenu, obj.getLabel()));
						MathElement texteLabel = WordTerm.wordFromLetters(Messages.translate("Texte"), "");
						// The word suggestion carries the translated "Texte" label and weight
						// 2000, and it is consed in front of insertMain's list so it comes first.
						ConsList dernier = new ConsList(replaced, curseur, TagKeys.tagRien, texteLabel, IntTerm.of(2000));
						// When insertMain offered exactly one suggestion, its operator slot (index
						// 3) is replaced by a parsed "Math" label, so the two choices read as text
						// against formula.
						if (ConsList.length(expr) == 1) {
							// on ajoute une formule a creer
							MathElement math = MathElement.parseMath(null,
									Messages.translate("Math"), true, "");
							ConsList.setAt(ConsList.car(expr), 3, math);
						}
						expr = ConsList.cons(dernier, expr);
					}
				}
			}
		}
		return expr;
	}

	/** retourne vrai si le texte tape donne l'impression d'un mot entier */
	private static boolean isWordLike(String prochain, boolean espace) {
		int nbChiffres = 0, nbLettres = 0, nbTirets = 0, nbPonctu = 0, nbAutre = 0;
		char lastChar = ' ';
		int length = prochain.length();
		for (int i = 0; i < length; i++) {
			lastChar = prochain.charAt(i);
			if (Character.isDigit(lastChar)) { nbChiffres++; continue; }
			if (Character.isLetter(lastChar)) { nbLettres++; continue; }
			if (lastChar == '-') { nbTirets++; continue; }
			if (",;:!?.'\"`".indexOf(lastChar) >= 0) { nbPonctu++; continue; }
			nbAutre++;
		}

		if (nbTirets == 1 && nbLettres > 4 && length == nbLettres + 1)
			return true;

		if (!espace)
			return false;

		// The last character is credited once more: final punctuation adds one, and a final ')'
		// adds two while removing its own count from the other class. Example: "x)" leaves other
		// at 0 and punctuation at 2, so it is true; "ok." gives punctuation 1 + 1 = 2, also true;
		// plain "ok" gives 0, so false.
		if (",;:!?.'\"`".indexOf(lastChar) >= 0)
			nbPonctu++;
		else if (lastChar == ')') {
			nbPonctu++;
			nbPonctu++;
			nbAutre--;
		}
		if (nbPonctu > 1 && nbAutre == 0)
			return true;
		return false;
	}

	/** insertion de symboles : construction de niveaux d'algebre a partir de texte */
	private static MathElement insertMain(BoardView board, MathElement node, MathElement s1, MathElement s2,
			String texte, boolean numerote, boolean spaceAllowed,
			boolean topLevel) {
		// Main router for one insertion. It strips math tags, rejects control characters at top
		// level, applies the unification-variable rule and handles table newlines and the
		// "nettoyerxx" and "separerxx" commands. It then handles edits over a marker s2, and
		// finally the ordinary cursor case through insertDispatch. A single entry is wrapped into
		// a list, so callers always get a list of suggestions.
		try {
			if (texte.equals("")) return null;
			String operAVANT = stripMathTags(texte);
			MathElement r2 = null;
			MathElement expAVANT = null;
			// Flags read from the stripped command: a "math" prefix asks for a formula, "texte"
			// for text, and "unicode" or "caractere" for the character-code tables built from the
			// marked element.
			boolean modeMath = operAVANT.startsWith("math");
			boolean modeTexte = operAVANT.equals("texte");
			boolean linkMode = operAVANT.equals("unicode") || operAVANT.equals("caractere");

			char premCar = operAVANT.charAt(0);
			// At top level, a control character other than newline yields no suggestion; only the
			// first character is checked.
			if (topLevel && premCar < ' ' && premCar != '\n')
				return null;

			// sp is the working position for the context checks: the cursor, or the marker when
			// there is no cursor.
			MathElement sp = s1;
			if (sp == TagKeys.tagRien) sp = s2;

			if (premCar != ' ' && premCar != '\n'
					&& sp != TagKeys.tagRien && CellLookup.hasKindAt(node, sp, TagKeys.tagVarUnification)) {
				// tail is the cursor path below the tagVarUnification ancestor. When its head is an
				// index, only one lowercase letter is accepted. The cursor must then be exactly at
				// (0) or have tagDedans as its second step.
				MathElement tail = ConsList.dropFirst(sp,
						ConsList.length(CellLookup.findAncestor(node, sp, TagKeys.tagVarUnification)));
				if (!(ConsList.car(tail) instanceof Symbol)) {
					if (operAVANT.length() != 1 || premCar < 'a' || premCar > 'z')
						return null;
					if ((ConsList.car(tail) != IntTerm.ZERO || ConsList.second(tail) != null)
							&& ConsList.second(tail) != TagKeys.tagDedans)
						return null;
				}
			}

			if (premCar == '\n'
					&& (numerote || spaceAllowed)
					&& sp != TagKeys.tagRien && CellLookup.hasPairAt(node, sp, TagKeys.tagRepeat, TagKeys.tagRepeat)) {
				// Worked case: a repeat pair at a path of length 3 and a content path of length 8
				// pass the test below (8 > 7 and 8 < 9), so the newline goes to insertNewlineAt.
				MathElement pair = CellLookup.pairAt(node, sp, TagKeys.tagRepeat, TagKeys.tagRepeat);
				MathElement content = CellLookup.contentOf(node, sp);
				int lonCH = ConsList.length(content);
				int lonC2 = ConsList.length(pair);
				// Holds only when the caret's row is exactly five steps deeper than the repeat
				// pair's path: a row of one of its items.
				if (lonCH > lonC2 + 4 && lonCH < lonC2 + 6)
					return insertNewlineAt(board, node, sp, pair, content, premCar, numerote, spaceAllowed);
			}

			// nettoyer le reste de la ligne
			if (operAVANT.equals("nettoyerxx"))
				return clearRightSide(node, s2);

			// separer l'objet en deux
			if (operAVANT.equals("separerxx"))
				return splitAtCursor(board, node, s1, s2);

			// With a marker s2 the text acts on the marked element: character-code tables in link
			// mode, the previous query for "interroxx", a text or formula conversion of the cell
			// for "texte" or "math", and otherwise typed text replacing the element.
			if (s2 != TagKeys.tagRien) {
				if (linkMode) {
					// "unicode" lists each character of the marked line with its code; "caractere"
					// builds a 16 by 16 table from a hexadecimal start code. In both cases the
					// cursor goes to the last leaf and a weight-1 entry is made.
					if (operAVANT.equals("unicode"))
						node = insertCharCodes(node, s2);
					else
						node = insertHexCharCodes(node, s2);
					if (node == null) return null;
					s1 = CellLookup.lastLeafOf(node);
					r2 = new ConsList(node, s1, TagKeys.tagRien,
							Symbol.ofLiteral(""), IntTerm.ONE);
				} else if (operAVANT.equals("interroxx")) {
					r2 = findLinkNode(node, s2);
				} else if (!modeTexte && !modeMath) {
					MathElement prochain = CellLookup.elementAt(s2, node);
					// A marked formula first looks for operators named by the typed text;
					// buildMatchingInsert returns tagRien when the name matches none. Otherwise
					// the text is parsed as math, or kept as a typed word inside a subscript
					// operator, and put in place of the formula with the cursor on its right.
					if (prochain instanceof NumberFormula) {
						// on transforme en mathematiques
						MathElement found = buildMatchingInsert(node, s2, operAVANT);
						if (found != TagKeys.tagRien)
							return found;
						MathElement nn;
						if (CellLookup.hasKindAt(node, s2, TagKeys.tagIndiceOperateur))
							nn = WordTerm.ofTyped(operAVANT, "");
						else
							nn = MathElement.parseMath(null, operAVANT, true, prochain.getLabel());

						MathElement replaced = ExprBuilder.replaceWithCursor(node, s2, nn, true);
						MathElement newNode = ConsList.car(replaced);
						MathElement cursor = CellLookup.cursorToSide(newNode, ConsList.second(replaced), "droite");
						ConsList entry = new ConsList(newNode, cursor,
								TagKeys.tagRien, TagKeys.tagMathConversion, IntTerm.FIVE);
						return new ConsList(entry);
					}
					expAVANT = CellLookup.elementAt(s2, node);
					// recupere la fin de l'expression
					MathElement deleted = DeletionHelper.handleDeletion(board,
							node, TagKeys.tagRien, s2, "del", false, false);
					if (deleted == null) return null;
					MathElement d1 = ConsList.car(deleted);
					// handleDeletion can return a list of entries or a single entry; when its head
					// is not a list, the result itself is the entry.
					if (!(d1 instanceof ConsList)) {
						d1 = deleted;
					}
					node = ConsList.car(d1);
					s1 = Binder.normalize(node, ConsList.second(d1));
				} else {
					// Text or formula conversion applies to the cell at the end of the marker; a
					// missing cell gives no suggestion.
					MathElement s4 = CellLookup.cellAtEnd(node, s2);
					if (s4 == TagKeys.tagRien) return null;

					r2 = applyPrefixMode(node, s4, operAVANT);
				}
			}

			// No result yet but a cursor exists, so this is ordinary typing. Link mode needs a
			// marker, so it ends here.
			if (r2 == null && s1 != TagKeys.tagRien) {
				if (linkMode)
					return null;

				boolean modeMotCle = operAVANT.equals("decaledroite");
				boolean modeMotCle2 = operAVANT.equals("decalebas");
				MathElement s3 = null;
				MathElement s4 = TagKeys.tagRien;
				// When the cursor lies in a repeat/all pair, s3 is that element and reaches
				// insertDispatch as its cellNode.
				MathElement cellPath = CellLookup.pairAt(node, s1, TagKeys.tagRepeat, TagKeys.tagTout);
				if (cellPath != TagKeys.tagRien)
					s3 = CellLookup.elementAt(cellPath, node);

				// A plain character inside a subscript operator edits the subscript text directly.
				// A plain character here means no mode, no numbering, no space handling and no
				// shift command.
				if (!modeMath && !modeTexte && !numerote && !spaceAllowed
						&& !modeMotCle && !modeMotCle2
						&& CellLookup.hasKindAt(node, s1, TagKeys.tagIndiceOperateur)) {
					return insertSubscriptText(board, node, s1, operAVANT);
				}

				if (!spaceAllowed)
					Binder.link(node, s1);

				// In numbered or space-handling mode, space and "decaledroite" look for an
				// ancestor declaring tagGereEspace, while newline and "decalebas" look for one
				// declaring tagGereEntree. The path found sets how deep insertDispatch descends.
				if ((premCar == '\n' || premCar == ' ' || modeMotCle || modeMotCle2)
						&& (numerote || spaceAllowed)) {
					s4 = findMatchingSpaceNode(node, s1,
							premCar != '\n' && !modeMotCle2 ? TagKeys.tagGereEspace : TagKeys.tagGereEntree);
				}
				MathElement unit = CellLookup.findAncestor(node, s1, TagKeys.tagProfondeurSaisie);
				// cell is the length of the tagProfondeurSaisie ancestor's path plus the depth
				// value compareNodes gives for that tag. Example: an ancestor path of length 2 and
				// a depth of 3 give 5. If step 4 of s1 is an integer and the next node's path is
				// shorter than 5, typing targets the first 4 steps of s1.
				int cell = unit == TagKeys.tagRien ? 0 : ConsList.length(unit)
						+ MathElement.compareNodes(CellLookup.elementAt(unit, node).getType(), TagKeys.tagProfondeurSaisie);
				// In a template, typing edits the cell its input depth (profondeurSaisie) below it, from that cell's row;
				// a cell holding text (a box of its own, as in a text table) takes typing as a paragraph does.
				if (s4 == TagKeys.tagRien && cell > 0 && ConsList.nth(s1, cell - 1) instanceof IntTerm
						&& ConsList.length(CellLookup.nextNode(node, s1)) < cell)
					s4 = ConsList.takeFirst(s1, cell - 1);
				// Without any of the above, the next node from the cursor is edited; if there is
				// none, there is no suggestion.
				if (s4 == TagKeys.tagRien) s4 = CellLookup.nextNode(node, s1);
				if (s4 == TagKeys.tagRien)
					return null;
				// "math" or "texte" typed in a row converts the row item instead of inserting.
				if (CellLookup.elementAt(s4, node).getType() == TagKeys.tagRow
						&& (operAVANT.startsWith("math") || operAVANT.equals("texte")))
					return insertMathFromText(node, s1, operAVANT.startsWith("math"));
				// The level is the length of s4, so insertDispatch follows that many steps of s1
				// before acting; expAVANT is the element a marker replaced, and s3 is the
				// enclosing repeat cell.
				r2 = insertDispatch(board, ConsList.length(s4), node, s1,
						operAVANT, numerote, spaceAllowed, topLevel, expAVANT, s3, 0);
			}
			if (r2 == null) return null;
			if (!(ConsList.car(r2) instanceof ConsList)) {
				r2 = new ConsList(r2);
			}

			// un espace ou une entree sont sans position definie
			if (ConsList.cdr(r2) == null && (operAVANT.equals(" ") || operAVANT.equals("\n"))) {
				MathElement first = ConsList.car(r2);
				CellLookup.adjustCellPair(ConsList.car(first), TagKeys.tagRien, ConsList.second(first));
			}
			return r2;
		} catch (Exception e) {
			StringUtil.log("insertionMain : " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/** coupe node en deux */
	public static MathElement splitAtCursor(BoardView board, MathElement node,
			MathElement s1, MathElement s2) {
		// Splits a formula in a text line into two formulas separated by a blank, at the cursor.
		// It needs a cursor and no marker, and a row as next node is refused. lienX is the cursor
		// below node s3; its first step posX picks the item, which must be a formula.
		if (s2 == TagKeys.tagRien && s1 != TagKeys.tagRien) {
			MathElement s3 = CellLookup.nextNode(node, s1);
			MathElement s4 = CellLookup.elementAt(s3, node);
			if (s4.getType() == TagKeys.tagRow) return null;

			MathElement lienX = ConsList.dropFirst(s1, ConsList.length(s3));
			int posX = ConsList.firstInt(lienX);
			MathElement parentX = ConsList.cdr(lienX);

			MathElement d1 = MathAtom.childAt(s4, posX);
			if (!(d1 instanceof NumberFormula)) return null;
			StringBuffer tmp = new StringBuffer();
			MathAtom.appendTo(d1, s4, parentX, CURSOR_MARK, 'F', true, tmp);
			// The formula is serialized with the cursor mark. ou > 0 and ou not last means the
			// cursor is strictly inside the text, since an end position would leave one side
			// empty.
			int ou = tmp.indexOf(CURSOR_MARK);
			if (ou > 0 && ou != tmp.length() - 1) {
				String operA = tmp.substring(0, ou);
				MathElement left;
				// Each side becomes a word when it contains punctuation, and is parsed as formula
				// text otherwise; a serialized result containing "ERROR" rejects the split.
				if (StringUtil.hasPunct(operA))
					left = WordTerm.wordFromLetters(operA, s4.getLabel());
				else
					left = MathAtom.parseText(board, operA, true, d1.getLabel());
				if (MathElement.toText(left, '0', false).indexOf("ERROR") >= 0) return null; // syntax error

				tmp.delete(0, ou + 1);
				// supprime les espaces initiaux
				while (tmp.length() > 0 && (MathAtom.isSpaceChar(tmp.charAt(0)) || tmp.charAt(0) == MathAtom.paragraphChar))
					tmp.delete(0, 1);
				String operB = tmp.toString();

				MathElement right;
				if (StringUtil.hasPunct(operB))
					right = WordTerm.wordFromLetters(operB, s4.getLabel());
				else
					right = MathAtom.parseText(board, operB, true, d1.getLabel());
				if (MathElement.toText(right, '0', false).indexOf("ERROR") >= 0) return null; // syntax error

				// insere les deux parts a l'endroit du X
				MathElement contenu = ConsList.setAt(ConsList.copy(s4.getFirst()), posX, right);
				contenu = ConsList.insertAt(contenu, posX, WordTerm.blanks(1, d1.getLabel()));
				contenu = ConsList.insertAt(contenu, posX, left);
				MathElement expr = ExprBuilder.replaceAt(node, s3, MathAtom.rebuildWith(s4, contenu));

				MathElement curseur = ConsList.appendTwo(s3, IntTerm.of(posX + 2), TagKeys.tagDevant);
				return new ConsList(expr, curseur, TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
			}
			return null;
		}
		return null;
	}

	/** ajoute ('\n') ou supprime ('D') une ligne d'un tableau */
	public static MathElement insertNewlineAt(BoardView board,
			MathElement node, MathElement s2, MathElement pair, MathElement content,
			char texte, boolean numerote, boolean spaceAllowed) {
		// Adds (texte '\n') or removes (texte 'D') a row in the "(0 0)" cell of the table at pair.
		// i3 is the route below the pair; its first step must be 0, and its third step is the row
		// index lig.
		MathElement i2 = CellLookup.elementAt(pair, node);
		MathElement i3 = ConsList.dropFirst(content, ConsList.length(pair));
		// Only a table declaring tagSansEntree is handled, and only when the first step under the pair is 0.
		// lig is the third index of that route, the row.
		if (MathElement.combineNodes(i2.getType(), TagKeys.tagSansEntree) == null) return null;
		if (ConsList.firstInt(i3) != 0) return null;
		MathElement cell = CellLookup.makeCellFrom("(0 0)", i2);
		MathElement lignes = ConsList.copy(cell.getFirst());
		int lig = ConsList.thirdInt(i3);
		int mm = 1;
		MathElement curseur = TagKeys.tagRien;
		MathElement zero = IntTerm.ZERO;
		// A new row is built from QuizScoreBuilder.fillVfLine("", "") and placed at lig, or after
		// it when spaceAllowed. mm records the question type, and the table is rescored below when
		// mm is not 1.
		if (texte == '\n') {
			// creation d'une ligne
			mm = QuizScoreBuilder.classifyQuestionType(i2);
			MathElement parsed = ConsList.car(MathElement.parseMathWithCursor(board, QuizScoreBuilder.fillVfLine("", ""), true, ""));
			MathElement ligne = ConsList.car(parsed);
			if (spaceAllowed) lig++;
			lignes = ConsList.insertAt(lignes, lig, ligne);
			curseur = ConsList.cons(IntTerm.of(lig), ConsList.second(parsed));
		}
		// Removal keeps at least one row, and if the removed row was last the cursor moves up one.
		// Example: with 3 rows and lig 2, 2 rows remain, lig becomes 1, and the cursor goes to the
		// front of that row.
		if (texte == 'D') {
			// suppression d'une ligne
			if (ConsList.length(lignes) < 2) return null;
			lignes = ConsList.removeAt(lignes, lig);
			if (lig == ConsList.length(lignes))
				lig--;
			curseur = new ConsList(IntTerm.of(lig), IntTerm.ONE,
					zero, zero, zero, zero, zero, TagKeys.tagDevant);
		}
		MathElement table = ExprBuilder.replaceCellText(i2, "(0 0)", MathAtom.rebuildWith(cell, lignes));
		if (mm != 1)
			table = QuizScoreBuilder.scoreQuestionWithLevel(board, table, 1, mm);
		MathElement expr = ExprBuilder.replaceAt(node, pair, table);
		// Cursor paths here are relative to the "(0 0)" cell, so the pair path and the steps 0 0
		// are put in front of them.
		if (curseur != TagKeys.tagRien) {
			curseur = ConsList.concatCopies(pair, ConsList.consTwo(zero, zero, curseur));
		}
		return new ConsList(expr, curseur, TagKeys.tagRien, TagKeys.tagRepeat, IntTerm.TWO);
	}

	/** passe un element d'une ligne de texte a formule ou inversement */
	private static MathElement insertMathFromText(MathElement node, MathElement s2, boolean modeMath) {
		// Converts the row item under the cursor: i1 is the path of the row content, i2 the row,
		// and lig the cursor step at depth length(i1). A subscript-operator item becomes plain
		// formula text only for "math", and any other item becomes a text box only for "texte";
		// other pairings return null.
		MathElement i1 = CellLookup.contentOf(node, s2);
		MathElement i2 = CellLookup.elementAt(i1, node);
		int lig = ConsList.intAt(s2, ConsList.length(i1));
		MathElement contenu = ConsList.copy(i2.getFirst());
		MathElement i3 = ConsList.nth(contenu, lig);
		MathElement suggestion;
		MathElement operator;
		if (i3.getType() == TagKeys.tagIndiceOperateur) {
			if (!modeMath) return null;
			suggestion = ConsList.firstEntry(plainTextSuggestion(i3, '0', false));
			operator = TagKeys.tagToMath;
		} else {
			if (modeMath) return null;
			suggestion = toTextBox(i3);
			operator = TagKeys.tagToText;
		}
		MathElement i4 = ConsList.setAt(contenu, lig, ConsList.car(suggestion));
		MathElement row = MathAtom.buildNode(TagKeys.tagRow, null, i4, i2.getLabel());
		MathElement curseur = ConsList.cons(IntTerm.of(lig), ConsList.second(suggestion));
		// The entry holds the rebuilt tree, the cursor i1 + lig + the suggestion's own cursor,
		// tagToMath or tagToText as operator, and weight 5.
		ConsList u1 = new ConsList(ExprBuilder.replaceAt(node, i1, row), ConsList.concatCopies(i1, curseur),
				TagKeys.tagRien, operator, IntTerm.FIVE);
		return new ConsList(u1);
	}

	/**
	 * Inserts cha into the text of the nearest subscript operator, working in coordinates relative
	 * to it: s2 is its path and s3 the operator. The total is capped at 20, so 18 children plus 3
	 * characters (21) is refused.
	 */
	private static MathElement insertSubscriptText(BoardView board,
			MathElement node,
			MathElement s1,
			String cha) {
		// texte insere dans l'indice
		MathElement s2 = CellLookup.findAncestor(node, s1, TagKeys.tagIndiceOperateur);
		MathElement s3 = CellLookup.elementAt(s2, node);
		int maxcar = 20;
		if (MathAtom.countChildren(s3) + cha.length() > maxcar) return null;
		MathElement s4 = ConsList.firstEntry(insertStringAtCursor(board, s3,
				ConsList.dropFirst(s1, ConsList.length(s2)), cha, false, false, true));
		MathElement s5 = ConsList.car(s4);
		MathElement s6 = ConsList.second(s4);
		// The first entry is rewritten in place, so its tree is the whole expression and its
		// cursor is s2 followed by the local cursor.
		ConsList.setCar(s4, ExprBuilder.replaceAt(node, s2, s5));
		ConsList.setAt(s4, 1, ConsList.concatCopies(s2, s6));
		return new ConsList(s4);
	}

	/**
	 * Replaces the marked cell by the previous query. The entry has no cursor, carries the marker
	 * path in its third slot, and has tagEdit as operator and weight 5.
	 */
	private static MathElement findLinkNode(MathElement node, MathElement s1) {
		MathElement replaced = ExprBuilder.replaceCell(node, s1,
				MathAtom.previousQuery(CellLookup.elementAt(s1, node)));
		return new ConsList(new ConsList(replaced, TagKeys.tagRien, s1, TagKeys.tagEdit, IntTerm.FIVE));
	}

	/**
	 * Same shape as findLinkNode, except that the marked cell is replaced by its simplified text;
	 * without a marker nothing is done.
	 */
	private static MathElement clearRightSide(MathElement node, MathElement s1) {
		if (s1 == TagKeys.tagRien) return null;
		MathElement replaced = ExprBuilder.replaceCell(node, s1,
				MathAtom.simplifyText(CellLookup.elementAt(s1, node)));
		return new ConsList(new ConsList(replaced, TagKeys.tagRien, s1, TagKeys.tagEdit, IntTerm.FIVE));
	}

	private static boolean hasMultipleChars(String texte) {
		if (texte.length() > 1) return true;
		return false;
	}

	/** descend dans node en suivant cursor */
	private static MathElement findLastMatch(MathElement node, MathElement cursor) {
		// Follows the integer steps of cursor down from node, stops early at a Sizer, and returns
		// the node reached; insertStringAt uses it as the operator of suggestions built from a
		// reparsed buffer.
		MathElement courant = null;
		for (MathElement op = ConsList.car(cursor); op instanceof IntTerm; op = ConsList.car(cursor)) {
			if (node instanceof Sizer)
				return node;
			node = MathAtom.childAtTerm(node, op);
			cursor = ConsList.cdr(cursor);
		}
		if (courant == null) return node;
		return courant;
	}

	/**
	 * Generate typing suggestions and the resulting formulas for a string
	 * inserted at the cursor.
	 * @return suggestions list
	 */
	protected static MathElement insertStringAt(BoardView board,
			MathElement node,
			MathElement cursor, String texte,
			boolean linkLog, boolean spaceAllowed,
			boolean interfaceRequest, boolean extractPrefix, MathElement parent,
			boolean allSuggestions, int decalor,
			boolean[] avoidLeftSide) {
		// start is 2, or 3 and 4 for the "chxoxixCase" and "chxoxixUnique" prefixes, which
		// collapse to "chxoxix"; it is later passed to QuizScoreBuilder.transformWithTemplate for
		// repeat operators.
		try {
			int start = 2;
			String caseKey = "chxoxixCase";
			String uniqueKey = "chxoxixUnique";
			if (texte.indexOf(caseKey) == 0) {
				texte = "chxoxix";
				start = 3;
			} else if (texte.indexOf(uniqueKey) == 0) {
				texte = "chxoxix";
				start = 4;
			}
			// nu is the typed length without the cursor mark; low marks a single lowercase letter
			// and causes the suggestion at the cursor to be lower-cased.
			int nu = texte.length();
			if (nu == 0) {
				StringUtil.log("insereDansAlgebre, rien n'est insere");
				return null;
			}
			char x1 = texte.charAt(0);
			boolean low = nu == 1 && x1 >= 'a' && x1 <= 'z';

			if (texte.indexOf(CURSOR_MARK) >= 0) nu--;
			// A lone backquote or double quote yields no suggestion.
			if (nu == 1 && (x1 == '`' || x1 == '"')) return null;

			StringBuffer buf = new StringBuffer();
			MathElement cursorType = null;
			// The original node's style flags are read now and applied to every tree built later,
			// so suggestions keep the look of the edited node.
			int[] ldebut = StyleUtil.styleFlags(node);
			boolean texteSimple = node instanceof NumberFormula;

			// Without a node, the typed text alone is the buffer, with the mark added at its end
			// when missing. Otherwise node is serialized with the text inserted at cursor, in mode
			// 'M' for a formula and '0' for other nodes, and the buffer must contain the mark.
			if (node == null) {
				// la boite est seule
				buf.append(texte);
				if (texte.indexOf(CURSOR_MARK) < 0) buf.append(CURSOR_MARK);
			} else {
				if (cursor == TagKeys.tagRien) {
					StringUtil.log("insereDansAlgebre, curseur=rien : " + buf.toString());
					return null;
				}
				if (texteSimple) {
					cursorType = CellLookup.elementAt(cursor, node).getType();
					MathAtom.appendMath(node, null, cursor, texte, 'M', false, true, buf);
				} else {
					cursorType = node.getType();
					MathAtom.appendMath(node, null, cursor, texte, '0', false, true, buf);
				}
			}
			// ou is the mark's index. Example of the ')' rule below: a buffer reading "(a)", mark,
			// ")" loses the second ')', so the typed ')' ends up closing the group.
			int ou = buf.indexOf(CURSOR_MARK);
			if (ou < 0) {
				StringUtil.log("insereDansAlgebre, pas de curseur : " + buf.toString());
				return null;
			}
			// A ')' typed in front of a group's closing sign closes the group: it steps over that sign.
			if (nu == 1 && x1 == ')' && buf.indexOf(CURSOR_MARK + ")", ou) == ou)
				buf.deleteCharAt(ou + CURSOR_MARK.length());

			MathElement r2 = null;
			MathElement renvoi = null;
			// avoidLeftSide is an out-parameter. It is set only when the fresh buffer matched an
			// operator, which later keeps long left text and lets suggestionWeight drop the
			// plain-letter weight to 0.
			avoidLeftSide[0] = false;
			if (!extractPrefix) {
				// Pending text holds the buffer from an earlier key that matched an operator. A
				// single new character is inserted before the mark in it and matched at its own
				// index. Example: pending "ab" plus mark, typing 'c', gives "abc" plus mark and
				// locateCursor at index 2, and a match replaces the working buffer.
				if (!board.getPendingText().equals("") && texte.length() == 1) {
					// on complete le texte en attente
					StringBuffer hauteur = new StringBuffer(board.getPendingText());
					int pos = hauteur.indexOf(CURSOR_MARK);
					hauteur.insert(pos, texte);
					pos++;
					r2 = MathAtom.locateCursor(hauteur, pos - 1);
					if (r2 != null) {
						buf = hauteur;
						ou = pos;
					}
				}
				if (r2 != null) {
					board.setPendingText(buf.toString());
				} else {
					// Otherwise the fresh buffer is matched at the character before the mark. A
					// match is kept as pending text. A miss clears the pending text and, when the
					// conditions shown hold, tries the deeper locateCursorDeep search.
					r2 = MathAtom.locateCursor(buf, ou - 1);
					if (r2 != null) {
						board.setPendingText(buf.toString());
						avoidLeftSide[0] = true;
					} else {
						board.setPendingText("");
						if (texteSimple && decalor > 0 || !spaceAllowed || Settings.indentSize > 1) {
							r2 = MathAtom.locateCursorDeep(buf, ou - 1, allSuggestions,
									decalor, ConsList.car(cursor) == TagKeys.tagDevant,
									spaceAllowed);
						}
					}
				}
			}

			// Each match d6 has the matched text at its head and the replacement second, with the
			// weight at index 3, the operator at 5 and an optional annotation at 6. With
			// AppState.ready set, only the first match, and later only the first parse, is used.
			if (r2 != null) {
				if (!Character.isLetter(x1) && nu == 1)
					interfaceRequest = false;
				StringBuffer hauteur = new StringBuffer();
				boolean op1 = false, op2 = false;
				if (AppState.ready) r2 = ConsList.takeFirst(r2, 1);
				while (r2 != null) {
					MathElement d6 = ConsList.car(r2);
					r2 = ConsList.cdr(r2);
					MathElement r1 = ConsList.nth(d6, 5);
					MathElement r3 = ConsList.nth(d6, 6);
					try {
						String curr = board.getText();
						if (!curr.startsWith("meta-") && !curr.equals("traduction")
								|| !MathAtom.isUnderOperator(r1)) {
							boolean repeated = MathElement.combineNodes(r1, TagKeys.tagRepeat) != null;
							// Repeat operators are skipped outside write mode, under a parent
							// cell, or when the cursor is on a word, digit or number.
							// tagOuReponse needs a parent and write mode.
							if (!board.settings().writeMode && repeated
									|| parent != null && repeated
									|| r1 == TagKeys.tagOuReponse
										&& (parent == null || !board.settings().writeMode)
									|| repeated
										&& (cursorType == TagKeys.tagMot
											|| cursorType == TagKeys.tagChiffre
											|| cursorType == TagKeys.tagNat
											|| cursorType == TagKeys.tagDec))
								continue;

							// The matched text and the mark are cut out of a copy of the buffer,
							// and the replacement goes in their place. Example: buffer "x+ab" plus
							// mark, with ou 4 and match "ab", gives debut 2; delete(2, 5) leaves
							// "x+", then the replacement follows, with the mark after it when it
							// has none.
							String joue = MathElement.toText(ConsList.car(d6), '0', false);
							hauteur.setLength(0);
							hauteur.append(buf);
							int debut = ou - joue.length();
							hauteur.delete(debut, ou + 1);
							// A match is dropped when text remains around an under-operator match.
							// It is also dropped when more than 4 characters remain for a letter
							// typed in a word (decalor > 0, not a formula) and the fresh buffer
							// found no match.
							if (hauteur.length() > 0 && MathAtom.isUnderOperator(r1)
									|| hauteur.length() > 4 && decalor > 0 && !texteSimple
										&& !avoidLeftSide[0] && Character.isLetter(x1))
								continue;

							// With automatic parentheses, op1 means a ')' just before the match
							// and op2 a '(' just after it, for keys other than parentheses;
							// applyParenAdjust then removes unneeded braces on those sides.
							if (Settings.autoParentheses) {
								op1 = x1 != '(' && x1 != ')' && debut > 0 && hauteur.charAt(debut - 1) == ')';
								op2 = x1 != '(' && x1 != ')' && debut < hauteur.length()
										&& hauteur.charAt(debut) == '(';
							}

							String remplacement = MathElement.toText(ConsList.second(d6), '0', false);
							hauteur.insert(debut, remplacement);
							if (remplacement.indexOf(CURSOR_MARK) < 0)
								hauteur.insert(debut + remplacement.length(), CURSOR_MARK);

							MathElement d9 = MathElement.parseMathWithCursor(board,
									hauteur.toString(), linkLog, EMPTY_TEXT);
							if (AppState.ready) d9 = ConsList.takeFirst(d9, 1);

							// Each parse of the edited buffer becomes a suggestion. Its cursor is
							// moved into an empty argument, and it is locked when under an
							// operator, simplified for fraction or simplifiable operators,
							// expanded through templates for repeat operators, and styled. Any
							// endpoint suggestion follows it.
							for (; d9 != null; d9 = ConsList.cdr(d9)) {
								MathElement dernier = ConsList.car(d9);
								adjustIfNeeded(r1, dernier);
								MathElement d2 = ConsList.car(dernier);
								if (MathAtom.isUnderOperator(r1))
									MathElement.insertNode(d2, TagKeys.tagLocked, TagKeys.tagState);
								MathAtom.trace("insereDansAlgebre1", d2);
								try {
									MathElement d12 = ConsList.second(dernier);
									if (d12 == TagKeys.tagRien)
										StringUtil.log("insereDansAlgebre1, on a perdu le curseur " + d2);

									if (r1 == TagKeys.tagSimplifiable || r1 == TagKeys.tagFraction)
										d2 = simplifyAlong(d2, d12, r1, 1);

									if (op1 || op2) {
										MathElement adjusted = applyParenAdjust(d2, d12, op1, op2);
										if (adjusted != null)
											d2 = adjusted;
									}
									if (repeated) {
										MathElement rows = QuizScoreBuilder.transformWithTemplate(board, d2, d12, start);
										d2 = ConsList.car(rows);
										d12 = ConsList.second(rows);
									}

									adjustCursorSpacing(d2, d12);
									d2 = StyleUtil.applyFlags(d2, ldebut);
									MathElement operator;
									if (r3 != null)
										operator = MathAtom.buildAnnotated(d2, d12, r1, r3);
									else
										operator = r1;
									renvoi = ConsList.cons(new ConsList(d2, d12, TagKeys.tagRien, operator, ConsList.nth(d6, 3)), renvoi);
									renvoi = ConsList.concat(renvoi, endpoint(d2, d12));
								} catch (Exception ex) {
									StringUtil.log("insereDansAlgebre exp = , " + d2);
									ex.printStackTrace();
								}
							}
						}
					} catch (Exception excep) {
						StringUtil.log("insereDansAlgebre, oper = " + r1);
						excep.printStackTrace();
					}
				}
			} else {
				// Without an operator match, the caller's request for raw-buffer suggestions is
				// adjusted. With decalor 0 it becomes true only for a single digit when the indent
				// setting exceeds 1; with decalor 1 such a digit forces it on; otherwise the flag
				// stays as given.
				boolean digit = Settings.indentSize > 1 && nu == 1 && Character.isDigit(texte.charAt(0));
				if (decalor == 0) {
					interfaceRequest = digit;
				} else if (decalor == 1 && digit)
					interfaceRequest = true;
			}

			// Without space handling, text with two or more 'x' characters gets only the operator
			// suggestions.
			if (!spaceAllowed && StringUtil.countChar('x', texte) >= 2)
				return renvoi;

			// A lone '_' or '^' tries to attach a subscript or superscript to the function before
			// the cursor.
			if (nu == 1 && (x1 == '_' || x1 == '^')) {
				// on essaie de combiner un texte eventuel avec l'indice
				renvoi = attachScript(node, cursor, x1, renvoi);
			} else if (interfaceRequest && (nu > 1 || x1 != '{' && x1 != '}' && x1 != '[' && x1 != ']')) {
				// Otherwise the buffer is parsed as it is, unless a lone brace or bracket was
				// typed. Each parse gives a weight-3 entry, followed by mixed-number suggestions.
				// Its operator is the parsed typed text when extractPrefix is set, and the node on
				// the cursor path otherwise.
				for (MathElement d6 = MathElement.parseMathWithCursor(board, buf.toString(), linkLog, EMPTY_TEXT);
						d6 != null; d6 = ConsList.cdr(d6)) {
					MathElement d1 = ConsList.car(d6);
					MathElement d2 = ConsList.car(d1);
					MathElement d9 = ConsList.second(d1);
					MathElement r1;
					if (extractPrefix)
						r1 = MathAtom.asSuggestionTag(MathElement.parseMath(null, texte, true, ""));
					else
						r1 = findLastMatch(d2, d9);
					MathAtom.trace("insereDansAlgebre2", d2);
					if (low) {
						d2 = lowerCase(d2, d9);
					}
					Binder.mark(d2, d9, TagKeys.tagHaut);
					MathElement styled = StyleUtil.applyFlags(d2, ldebut);
					renvoi = ConsList.concat(ConsList.cons(new ConsList(styled, d9, TagKeys.tagRien, r1, IntTerm.THREE), renvoi),
							mixedNumberSuggestion(styled, d9));
				}
				return renvoi;
			}
			return renvoi;
		} catch (Exception ex) {
			StringUtil.log("insereDansAlgebre : " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	/** propose de sortir le curseur d'un lieur a deux arguments */
	private static MathElement endpoint(MathElement node, MathElement s2) {
		// After an insertion inside the last argument of a two-child binder, offers to continue
		// outside it. A single-argument operator qualifies only with a cursor starting at step 0.
		// The copied cursor is marked upward and must end with tagDedans.
		if (MathAtom.getOperatorArity(node) == 1 && ConsList.car(s2) != IntTerm.ZERO)
			return null;
		MathElement cursor = ConsList.copy(s2);
		Binder.mark(node, cursor, TagKeys.tagHaut);
		if (ConsList.last(cursor) != TagKeys.tagDedans)
			return null;
		MathElement path = ConsList.tailFromEnd(cursor, 2);
		MathElement binder = CellLookup.elementAt(path, node);
		// The binder is replaced by its first child, and operator is its header's second item.
		// index, from indexOfPath, cuts path down to prefix; target is the node there and empty a
		// fresh brace.
		if (binder.getType() == TagKeys.tagBinder && MathAtom.countChildren(binder) == 2) {
			MathElement operator = ConsList.second(binder.getBody());
			MathElement replaced = ExprBuilder.replaceAt(node, path, MathAtom.firstChild(binder));
			int index = CellLookup.indexOfPath(replaced, path);
			if (index == -1)
				return null;
			MathElement prefix = ConsList.takeFirst(path, index);
			MathElement target = CellLookup.elementAt(prefix, replaced);
			MathElement empty = MathAtom.emptyBrace(target.getLabel());
			// If the target's parent is itself a binder, a new argument and the operator are
			// inserted at pos + 1 in it, with the cursor inside that argument. Otherwise target is
			// wrapped with the operator and an empty second argument, with the cursor inside
			// argument 1. Both entries weigh 5.
			if (index > 0) {
				MathElement outerPath = ConsList.takeFirst(prefix, index - 1);
				MathElement outer = CellLookup.elementAt(outerPath, replaced);
				if (outer.getType() == TagKeys.tagBinder) {
					int pos = IntTerm.toInt(ConsList.last(prefix));
					MathElement args = ConsList.insertAt(ConsList.copy(outer.getFirst()), pos + 1, empty);
					MathElement header = ConsList.insertAt(ConsList.copy(outer.getBody()), pos + 1, operator);
					MathElement expr = ExprBuilder.replaceAt(replaced, outerPath,
							MathAtom.buildStructured(TagKeys.tagBinder, header, args, outer.getLabel()));
					MathElement curseur = ConsList.appendTwo(outerPath, IntTerm.of(pos + 1), TagKeys.tagDedans);
					MathElement tag = MathAtom.buildNode(operator, null, new ConsList(target, empty), target.getLabel());
					return new ConsList(new ConsList(expr, curseur, TagKeys.tagRien, tag, IntTerm.FIVE));
				}
			}
			MathElement wrapped = MathAtom.buildNode(operator, null, new ConsList(target, empty), target.getLabel());
			MathElement expr = ExprBuilder.replaceAt(replaced, prefix, wrapped);
			MathElement curseur = ConsList.appendTwo(prefix, IntTerm.ONE, TagKeys.tagDedans);
			return new ConsList(new ConsList(expr, curseur, TagKeys.tagRien, wrapped, IntTerm.FIVE));
		}
		return null;
	}

	/** propose un nombre fractionnaire a partir de chiffres tapes */
	private static MathElement mixedNumberSuggestion(MathElement node, MathElement s2) {
		// Offers mixed-number forms when a digit is typed right after an item in a composite. The
		// cursor, marked downward, must end with tagDerriere after a digit. That digit must lie in
		// a natural number of at most one child, at position pos > 0 of a composite whose header
		// has no entry at pos.
		MathElement result = null;
		MathElement cursor = ConsList.copy(s2);
		Binder.mark(node, cursor, TagKeys.tagBas);
		if (ConsList.last(cursor) != TagKeys.tagDerriere)
			return null;
		MathElement digitPath = ConsList.butLast(cursor);
		if (CellLookup.elementAt(digitPath, node).getType() != TagKeys.tagChiffre)
			return null;
		MathElement natPath = ConsList.butLast(digitPath);
		MathElement nat = CellLookup.elementAt(natPath, node);
		if (natPath != null && nat.getType() == TagKeys.tagNat && MathAtom.countChildren(nat) <= 1) {
			MathElement compositePath = ConsList.butLast(natPath);
			MathElement composite = CellLookup.elementAt(compositePath, node);
			int pos = IntTerm.toInt(ConsList.last(natPath));
			if (composite.getType() == TagKeys.tagComposite && pos != 0
					&& ConsList.nth(composite.getBody(), pos) == null) {
				MathElement previous = MathAtom.childAt(composite, pos - 1);
				// The first entry (weight 4) is the composite with tagMarked in header slot pos.
				// The second (weight 5) uses a fraction node made from the previous item and the
				// number.
				MathElement marked = MathAtom.withHeader(composite,
						ConsList.setAt(ConsList.copy(composite.getBody()), pos, TagKeys.tagMarked));
				MathElement expr = ExprBuilder.replaceAt(node, compositePath, marked);
				MathElement tag = MathAtom.buildNode(TagKeys.tagComposite, new ConsList(null, TagKeys.tagMarked),
						new ConsList(previous, nat), marked.getLabel());
				MathElement first = ConsList.appendItem(result,
						new ConsList(expr, cursor, TagKeys.tagRien, tag, IntTerm.FOUR));
				MathElement fraction = MathAtom.buildNode(TagKeys.tagFraction, null,
						new ConsList(previous, nat), composite.getLabel());
				MathElement replacement;
				MathElement curseur;
				// With exactly two children, the whole composite becomes the fraction and the
				// cursor goes behind it. Otherwise items pos - 1 and pos are replaced by the
				// fraction. Example: 4 children and pos 2 remove item 2, put the fraction at 1,
				// and give cursor (…, 1, tagDerriere).
				if (MathAtom.countChildren(composite) == 2) {
					replacement = fraction;
					curseur = ConsList.appendItem(ConsList.copy(compositePath), TagKeys.tagDerriere);
				} else {
					replacement = MathAtom.rebuildWith(composite,
							ConsList.setAt(ConsList.removeAt(ConsList.copy(composite.getFirst()), pos), pos - 1, fraction));
					curseur = ConsList.appendTwo(ConsList.copy(compositePath), IntTerm.of(pos - 1), TagKeys.tagDerriere);
				}
				MathElement expr2 = ExprBuilder.replaceAt(node, compositePath, replacement);
				return ConsList.appendItem(first, new ConsList(expr2, curseur, TagKeys.tagRien, fraction, IntTerm.FIVE));
			}
			return null;
		}
		return null;
	}

	/** deplace le curseur hors d'un argument vide */
	private static void adjustIfNeeded(MathElement r1, MathElement dernier) {
		// Applies only to operators of arity 2 or more whose node sits two steps above the cursor
		// end. The cursor moves into the first argument when it is a placeholder, else into the
		// second when that one is. Example: cursor (…, 1, tagDerriere) with a placeholder first
		// argument becomes (…, 0, tagDedans); the cursor list is changed in place.
		if (MathAtom.getOperatorArity(r1) < 2)
			return;
		MathElement cursor = ConsList.second(dernier);
		int len = ConsList.length(cursor);
		if (len < 2)
			return;
		MathElement element = CellLookup.elementAt(ConsList.takeFirst(cursor, len - 2), ConsList.car(dernier));
		if (element.getType() != r1)
			return;
		MathElement pos = null;
		if (MathAtom.isPlaceholder(MathAtom.firstChild(element)))
			pos = IntTerm.ZERO;
		else if (MathAtom.countChildren(element) > 1 && MathAtom.isPlaceholder(MathAtom.secondChild(element)))
			pos = IntTerm.ONE;
		if (pos != null) {
			ConsList.setAt(cursor, len - 2, pos);
			ConsList.setAt(cursor, len - 1, TagKeys.tagDedans);
		}
	}

	/** retire les accolades autour de l'argument index si elles sont inutiles */
	private static MathElement unwrapBracesAt(MathElement node, int index) {
		// Returns node itself when its family does not brace, when argument index is not a brace
		// group, or when keepsBraces says the neighbours need the braces. Otherwise it builds a
		// new node with the braces' content in their place.
		MathElement args = node.getFirst();
		MathElement type = node.getType();
		if (MathAtom.familyOf(type) == MathAtom.familyOf(TagKeys.tagNoBracing))
			return node;
		MathElement braces = ConsList.nth(args, index);
		if (braces.getType() != TagKeys.tagEtAccolade)
			return node;
		MathElement before = ConsList.nth(args, index - 1);
		MathElement after = ConsList.nth(args, index + 1);
		MathElement inner = MathAtom.firstChild(braces);
		if (MathAtom.keepsBraces(type, index, before, MathAtom.leadingOperator(inner), MathAtom.leadingOperator(after)))
			return node;
		MathElement copy = ConsList.copy(args);
		ConsList.setAt(copy, index, inner);
		return MathAtom.buildNode(type, node.getBody(), copy, node.getLabel());
	}

	/**
	 * Normalizes argument index of the operator at the cursor end; a cursor shorter than 2 steps,
	 * or a path that does not match, leaves node unchanged.
	 */
	private static MathElement simplifyAlong(MathElement node, MathElement cursor, MathElement operator, int index) {
		if (ConsList.length(cursor) < 2)
			return node;
		MathElement result = simplifyAlongPath(node, cursor, operator, index);
		if (result == null)
			return node;
		return result;
	}

	/**
	 * Walks down the cursor. With 2 steps left, the node must be of type operator with the cursor
	 * in argument index, and the child reached with 1 step left is normalized. Example: cursor (0
	 * 1 tagDedans) with index 1 normalizes child 1 of child 0, and each ancestor is rebuilt with
	 * replaceChildCopy; a mismatch returns null.
	 */
	private static MathElement simplifyAlongPath(MathElement node, MathElement cursor, MathElement operator, int index) {
		int len = ConsList.length(cursor);
		if (len == 1)
			return StyleUtil.normalized(node);
		int pos = ConsList.firstInt(cursor);
		if (len == 2 && (node.getType() != operator || pos != index))
			return null;
		MathElement child = simplifyAlongPath(MathAtom.childAt(node, pos), ConsList.cdr(cursor), operator, index);
		if (child == null)
			return null;
		return ExprBuilder.replaceChildCopy(node, pos, child);
	}

	/**
	 * Lower-cases the upper-case node at the cursor end, as requested for a single lowercase
	 * letter; anything else leaves node unchanged.
	 */
	private static MathElement lowerCase(MathElement node, MathElement cursor) {
		if (ConsList.length(cursor) < 2)
			return node;
		MathElement result = lowerCaseAlongPath(node, cursor);
		if (result == null)
			return node;
		return result;
	}

	/**
	 * Descends through the integer steps. With one step left the node must be tagUpperCase, or
	 * null is returned, and parents are rebuilt on the way back.
	 */
	private static MathElement lowerCaseAlongPath(MathElement node, MathElement cursor) {
		if (ConsList.length(cursor) == 1) {
			if (node.getType() == TagKeys.tagUpperCase)
				return StyleUtil.lowerCased(node);
			return null;
		}
		int pos = ConsList.firstInt(cursor);
		MathElement child = lowerCaseAlongPath(MathAtom.childAt(node, pos), ConsList.cdr(cursor));
		if (child == null)
			return null;
		return ExprBuilder.replaceChildCopy(node, pos, child);
	}

	/** retire les parentheses de part et d'autre du curseur */
	private static MathElement applyParenAdjust(MathElement input, MathElement s1,
			boolean op1, boolean op2) {
		// Descends while the step after the current one is neither tagDevant nor tagDedans,
		// rebuilding each parent from a copied argument list. At the target, op1 unwraps the
		// argument before the cursor position and op2 the one at it. It returns null when nothing
		// changed, so the caller keeps its tree.
		MathElement head = ConsList.car(s1);
		if (!(head instanceof IntTerm))
			return null;
		if (ConsList.second(s1) != TagKeys.tagDevant && ConsList.second(s1) != TagKeys.tagDedans) {
			int pos = IntTerm.toInt(head);
			MathElement child = applyParenAdjust(MathAtom.childAt(input, pos), ConsList.cdr(s1), op1, op2);
			if (child == null)
				return null;
			MathElement args = ConsList.copy(input.getFirst());
			ConsList.setAt(args, pos, child);
			return MathAtom.rebuildWith(input, args);
		}
		int pos = IntTerm.toInt(head);
		MathElement result = input;
		if (op1 && pos > 0)
			result = unwrapBracesAt(result, pos - 1);
		if (op2 && pos < MathAtom.countChildren(input))
			result = unwrapBracesAt(result, pos);
		if (result != input)
			return result;
		return null;
	}

	/**
	 * Alias of expandDynamicLines.
	 */
	public static MathElement install(BoardView board, MathElement node) { return expandDynamicLines(board, node); }

	/**
	 * Rebuilds the tree bottom up and leaves Sizers, words and subscript operators alone. A node
	 * is rebuilt only when some child came back as a different object. A type declaring
	 * "lignesDyn" is then passed to QuizScoreBuilder.applyDynamicLines with -1.
	 */
	public static MathElement expandDynamicLines(BoardView board, MathElement node) {
		MathElement type = node.getType();
		if (!(node instanceof Sizer) && !(node instanceof WordTerm) && type != TagKeys.tagIndiceOperateur) {
			MathElement args = node.getFirst();
			MathElement newArgs = null;
			boolean changed = false;
			for (; args != null; args = ConsList.cdr(args)) {
				MathElement child = ConsList.car(args);
				MathElement expanded = expandDynamicLines(board, child);
				if (expanded != child)
					changed = true;
				newArgs = ConsList.appendItem(newArgs, expanded);
			}
			if (changed)
				node = MathAtom.buildNode(type, node.getBody(), newArgs, node.getLabel());
			if (MathElement.combineNodes(type, Symbol.lookup("lignesDyn")) != null)
				return QuizScoreBuilder.applyDynamicLines(board, node, -1);
			return node;
		}
		return node;
	}

	/** place le curseur dans un element vide */
	private static void adjustCursorSpacing(MathElement node, MathElement cursor) {
		// Edits cursor in place so it lands inside an empty slot. An empty node gets the cursor
		// (tagDedans). A cursor in front of or inside child 1 moves into child 0 when that child
		// is empty and accepted. A cursor behind a one-slot block with an empty first child moves
		// inside child 0. Otherwise the check repeats one level down along integer steps.
		if (cursor == TagKeys.tagRien)
			return;
		MathElement head = ConsList.car(cursor);
		if (MathAtom.isEmptyNode(node)) {
			if (head != TagKeys.tagDedans)
				ConsList.resetToSingle(cursor, TagKeys.tagDedans);
		} else if (head == IntTerm.ONE
				&& (ConsList.second(cursor) == TagKeys.tagDevant || ConsList.second(cursor) == TagKeys.tagDedans)
				&& MathAtom.acceptsAt(node.getType(), 0) && MathAtom.isEmptyNode(MathAtom.firstChild(node))) {
			ConsList.resetTo(cursor, IntTerm.ZERO, TagKeys.tagDedans);
		} else if (head == TagKeys.tagDerriere
				&& MathElement.combineNodes(node.getType(), TagKeys.tagDisplay) == TagKeys.tagBlock
				&& MathElement.combineNodes(node.getType(), TagKeys.tagSlots) == IntTerm.ONE
				&& MathAtom.isEmptyNode(MathAtom.firstChild(node))) {
			ConsList.resetTo(cursor, IntTerm.ZERO, TagKeys.tagDedans);
		} else if (head instanceof IntTerm) {
			adjustCursorSpacing(MathAtom.childAtTerm(node, head), ConsList.cdr(cursor));
		}
	}

	/** ajoute un indice ('_') ou un exposant ('^') a la fonction precedente */
	private static MathElement attachScript(MathElement node, MathElement s1, char op,
			MathElement renvoi) {
		// Adds an empty subscript ('_') or superscript ('^') to the single-argument plain function
		// before the cursor, with the cursor inside it. renvoi is returned unchanged when the
		// cursor ends behind an item, there is no previous item, the type forbids the script, or
		// the script slot is already filled.
		if (ConsList.last(s1) == TagKeys.tagDerriere)
			return renvoi;
		MathElement path = CellLookup.previousOf(s1);
		if (path == TagKeys.tagErr)
			return renvoi;
		MathElement function = CellLookup.elementAt(path, node);
		MathElement type = function.getType();
		int arity = MathAtom.getOperatorArity(type);
		if (arity == 1 && MathAtom.classOf(type) == TagKeys.tagPlainFunction) {
			if (op == '_' && (MathElement.combineNodes(type, TagKeys.tagNoSubscript) != null
					|| !MathAtom.isVacant(MathAtom.subscriptOf(function))))
				return renvoi;
			if (op == '^' && (MathElement.combineNodes(type, TagKeys.tagNoSuperscript) != null
					|| !MathAtom.isVacant(MathAtom.superscriptOf(function))))
				return renvoi;
			MathElement args = ConsList.copy(function.getFirst());
			MathElement empty = StyleUtil.normalized(MathAtom.emptyBrace(function.getLabel()));
			// The subscript sits at index arity and the superscript at arity + 1. For '^' on a
			// function without a subscript slot, an empty placeholder fills index arity first.
			// Example: arity 1 puts the subscript at 1 and the superscript at 2.
			if (op == '^' && MathAtom.countChildren(function) <= arity)
				ConsList.setAt(args, arity, MathAtom.emptyPlaceholder());
			int pos;
			MathElement operator;
			if (op == '_') {
				pos = arity;
				operator = TagKeys.tagSubscript;
			} else {
				pos = arity + 1;
				operator = TagKeys.tagSuperscript;
			}
			ConsList.setAt(args, pos, ExprBuilder.markCursor(TagKeys.tagDedans, empty));
			MathElement replaced = ExprBuilder.replaceWithCursorMoved(node, path,
					MathAtom.buildNode(type, function.getBody(), args, function.getLabel()), true, true);
			MathElement expr = ConsList.car(replaced);
			MathElement curseur = ConsList.second(replaced);
			return ConsList.cons(new ConsList(expr, curseur, TagKeys.tagRien, operator, IntTerm.FIVE), renvoi);
		}
		return renvoi;
	}

	/** coupe node au curseur : retourne (gauche droite) */
	public static MathElement splitNode(MathElement node, MathElement cursor, MathElement filler) {
		// Splits node's children at the cursor into (left right). An under-operator node cannot be
		// cut inside: the front gives (null node), the back gives (node null), and any other
		// position gives null.
		MathElement head = ConsList.car(cursor);
		if (MathAtom.isUnderOperator(node)) {
			if (head == TagKeys.tagDevant)
				return new ConsList(null, node);
			if (head == TagKeys.tagDerriere)
				return new ConsList(node, null);
			return null;
		}
		int pos;
		if (head == TagKeys.tagDevant) {
			pos = 0;
		} else if (head == TagKeys.tagDerriere) {
			pos = MathAtom.countChildren(node);
		} else {
			// An integer step counts the child as part of the left side unless sameCell says the
			// rest of the cursor matches that child. Example: children a b c with step 1 past b
			// give pos 2, so left is a b and right is c.
			pos = IntTerm.toInt(head);
			MathElement child = MathAtom.childAt(node, pos);
			if (!CellLookup.sameCell(ConsList.cdr(cursor), child))
				pos++;
		}
		MathElement args = node.getFirst();
		MathElement left;
		// An empty side gets the filler; with a null filler that side is null in the result.
		if (pos == 0)
			left = new ConsList(filler);
		else
			left = ConsList.takeFirst(args, pos);
		MathElement right = ConsList.dropFirst(args, pos);
		if (right == null)
			right = new ConsList(filler);
		MathElement leftNode;
		if (ConsList.car(left) == null)
			leftNode = null;
		else
			leftNode = MathAtom.rebuildWith(node, left);
		MathElement rightNode;
		if (ConsList.car(right) == null)
			rightNode = null;
		else
			rightNode = MathAtom.rebuildWith(node, right);
		return new ConsList(leftNode, rightNode);
	}

	/**
	 * True when texte holds any character of the punctuation set that isWordLike uses.
	 */
	private static boolean hasPunctuation(String texte) {
		for (int i = 0; i < texte.length(); i++) {
			if (",;:!?.'\"`".indexOf(texte.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	/** insere texte dans un mot au curseur */
	public static MathElement insertStringAtCursor(BoardView board, MathElement word, MathElement cursor,
			String texte, boolean extractPrefix, boolean multiChars, boolean topLevel) {
		// Inserts text into word at the cursor and conses the plain insertion in front of any
		// formula suggestions. pos is the insertion index: 0 for the front, the letter count for
		// the back, and one past the letter at an integer step unless the cursor ends with
		// tagDevant. Example: 4 letters and cursor (1 tagDerriere) give pos 2.
		if (texte.indexOf("taxblexaux") == 0)
			return null;
		boolean space = texte.charAt(0) == ' ';
		MathElement head = ConsList.car(cursor);
		MathElement letters = ConsList.copy(word.getFirst());
		int count = MathAtom.countChildren(word);
		int pos;
		if (head == TagKeys.tagDevant) {
			pos = 0;
		} else if (head == TagKeys.tagDerriere) {
			pos = count;
		} else {
			pos = IntTerm.toInt(head);
			if (ConsList.last(cursor) != TagKeys.tagDevant)
				pos++;
		}
		MathElement renvoi = null;
		boolean[] avoidLeftSide = new boolean[1];
		// Formula suggestions are tried only on a tagMot word, with text and word free of
		// punctuation; decalor is the word's letter count.
		if (word.getType() == TagKeys.tagMot && !hasPunctuation(texte) && !hasPunctuation(MathElement.toPlainString(word))) {
			renvoi = insertStringAt(board, word, cursor, texte, true, topLevel, false, extractPrefix, null, false,
					MathAtom.countChildren(word), avoidLeftSide);
		}
		int length = texte.length();
		// Below top level, text of 3 or more characters keeps only those suggestions.
		if (!topLevel && length >= 3)
			return renvoi;
		// A letter of the word (a blank letter for a space), not a word of its own.
		MathElement letter = space ? MathAtom.firstChild(WordTerm.blanks(1, board.getDefaultText()))
				: WordTerm.letterOf(texte.substring(0, 1), board.getDefaultText());
		MathElement operator;
		// A space inserts length blank letters, e.g. two for two spaces; any other text inserts
		// only its first character. The cursor ends behind the last inserted letter, at pos +
		// length - 1.
		if (space) {
			operator = WordTerm.blanks(1, "");
		} else {
			length = 1;
			operator = MathAtom.buildNode(TagKeys.tagMot, null, new ConsList(letter), "");
		}
		for (int i = 1; i <= length; i++)
			letters = ConsList.insertAt(letters, pos, letter);
		MathElement expr = MathAtom.rebuildWith(word, letters);
		// The plain entry is weighted by suggestionWeight with Settings.powerOperatorChars and the
		// flag insertStringAt set.
		return ConsList.cons(new ConsList(expr, new ConsList(IntTerm.of(pos + length - 1), TagKeys.tagDerriere),
				TagKeys.tagRien, operator,
				IntTerm.of(suggestionWeight(board, word, texte, Settings.powerOperatorChars, avoidLeftSide))), renvoi);
	}

	/** chemin vers l'ancetre qui gere la touche (tagRien si aucun, null si c'est ici) */
	public static MathElement findMatchingSpaceNode(MathElement node, MathElement cursor, MathElement key) {
		// Returns the integer path from node to the deepest node on the cursor route whose type
		// declares key. It returns null when node itself is that node and tagRien when no node
		// qualifies. A node reached by a non-integer cursor step, a Sizer or a word is never
		// chosen.
		if (!(node instanceof Sizer) && !(node instanceof WordTerm)) {
			MathElement head = ConsList.car(cursor);
			if (head instanceof IntTerm) {
				MathElement sub = findMatchingSpaceNode(MathAtom.childAtTerm(node, head), ConsList.cdr(cursor), key);
				if (sub != TagKeys.tagRien)
					return ConsList.cons(head, sub);
			}
			if (head instanceof Symbol)
				return TagKeys.tagRien;
			if (MathElement.combineNodes(node.getType(), key) != null)
				return null;
			return TagKeys.tagRien;
		}
		return TagKeys.tagRien;
	}

	/** ajoute une ligne (entree) ou decale une colonne (decalebas) */
	public static MathElement insertMatching(BoardView board, MathElement node,
			MathElement cursor, MathElement path, boolean numerote, boolean shift) {
		// Follows path (integer steps, null at the target) and rebuilds each parent with the
		// changed child. At the target, newline or "decalebas" acts on an argument list of type
		// tagSansSelectionOperateur or on a matrix; other node types give null.
		int row = ConsList.firstInt(cursor);
		if (path != null)
			return ExprBuilder.replaceChild(node, row,
					insertMatching(board, MathAtom.childAt(node, row), ConsList.cdr(cursor), ConsList.cdr(path), numerote, shift));
		MathElement renvoi = null;
		// The empty argument goes after the cursor row, or at it when numbered, with the cursor
		// inside it and weight 1.
		if (!shift && node.getType() == TagKeys.tagSansSelectionOperateur) {
			if (!numerote)
				row++;
			MathElement args = ConsList.insertAt(ConsList.copy(node.getFirst()), row, MathAtom.emptyBrace(node.getLabel()));
			ConsList entry = new ConsList(MathAtom.buildNode(node.getType(), null, args, node.getLabel()),
					new ConsList(IntTerm.of(row), TagKeys.tagDedans), TagKeys.tagRien,
					TagKeys.tagSansSelectionOperateur, IntTerm.ONE);
			return new ConsList(entry);
		}
		if (MathAtom.isMatrix(node)) {
			MathElement matrix = prepareMatrix(board, node, cursor);
			int rows = MathAtom.countChildren(matrix);
			int cols = MathAtom.countChildren(MathAtom.firstChild(matrix));
			int col = ConsList.secondInt(cursor);
			int defaultWeight = 4;
			// Without numbering or shift, the new row goes below the cursor row. It is added only
			// when its index is at least the value compareNodes gives for tagMinRows, and it holds
			// cols empty cells with weight 5.
			if (!numerote && !shift)
				row++;
			int minRows = MathElement.compareNodes(matrix.getType(), TagKeys.tagMinRows);
			if (!shift && row >= minRows) {
				MathElement lines = ConsList.copy(matrix.getFirst());
				MathElement empty = MathAtom.emptyBrace(matrix.getLabel());
				int weight = 5;
				MathElement newLines = ConsList.insertAt(lines, row, MatrixLayout.rowOf(cols, empty));
				renvoi = ConsList.cons(new ConsList(MathAtom.buildNode(matrix.getType(), null, newLines, matrix.getLabel()),
						matrixCursor(matrix, row, col), TagKeys.tagRien, Symbol.named("addLigneMatrice"), IntTerm.of(weight)),
						renvoi);
			}
			int minCols = MathElement.compareNodes(matrix.getType(), TagKeys.tagMinCols);
			// "decalebas" shifts column col down from row when any cell there is non-empty. Rows
			// above stay, row gets an empty cell, each later row takes the cell of the row above,
			// and the last row's old cell leaves the table. Example: with 3 rows and row 1, row 2
			// receives row 1's cell. Weight 3.
			if (shift && col >= minCols) {
				boolean allEmpty = true;
				for (int i = row; i < rows; i++) {
					if (!MathAtom.isEmptyNode(MathAtom.childAt(MathAtom.childAt(matrix, i), col)))
						allEmpty = false;
				}
				if (!allEmpty) {
					MathElement lines = null;
					for (int i = 0; i < rows; i++) {
						MathElement line = MathAtom.childAt(matrix, i);
						if (i < row) {
							lines = ConsList.appendItem(lines, line);
						} else {
							MathElement value;
							if (i == row)
								value = MathAtom.emptyBrace(matrix.getLabel());
							else
								value = MathAtom.childAt(MathAtom.childAt(matrix, i - 1), col);
							MathElement cells = ConsList.setAt(ConsList.copy(line.getFirst()), col, value);
							lines = ConsList.appendItem(lines, MathAtom.buildNode(TagKeys.tagRow, null, cells, matrix.getLabel()));
						}
					}
					return ConsList.cons(new ConsList(MathAtom.buildNode(matrix.getType(), null, lines, matrix.getLabel()),
							matrixCursor(matrix, row, col), TagKeys.tagRien, Symbol.named("decaleColMatrice"),
							IntTerm.THREE), renvoi);
				}
				return renvoi;
			}
			return renvoi;
		}
		return renvoi;
	}

	/**
	 * Cursor into cell (row col). For a plain matrix it goes inside the cell. Under an operator it
	 * is followed by three 0 steps and tagDevant.
	 */
	private static MathElement matrixCursor(MathElement matrix, int row, int col) {
		ConsList cursor = new ConsList(IntTerm.of(row), IntTerm.of(col));
		if (!MathAtom.isUnderOperator(matrix))
			return ConsList.appendItem(cursor, TagKeys.tagDedans);
		return ConsList.appendItem(ConsList.concat(cursor, new ConsList(0, 0, 0)), TagKeys.tagDevant);
	}

	/**
	 * In board mode 5, a matrix under an operator has its enclosing cell replaced by
	 * TextFonts.withNegativeId before editing; otherwise node is used as it is.
	 */
	private static MathElement prepareMatrix(BoardView board, MathElement node, MathElement cursor) {
		if (MathAtom.isUnderOperator(node) && board.getMode() == 5) {
			MathElement path = CellLookup.enclosingCell(node, cursor);
			MathElement cell = CellLookup.elementAt(path, node);
			if (cell != TagKeys.tagErr)
				return ExprBuilder.replaceAt(node, path, TextFonts.withNegativeId(cell));
		}
		return node;
	}

	/** ajoute une colonne (espace) ou decale une ligne (decaledroite) */
	public static MathElement insertMatchingSpace(BoardView board, MathElement node,
			MathElement cursor, MathElement path, boolean numerote, boolean shift, int depth) {
		// Space or "decaledroite" counterpart of insertMatching. A column list or group gets an
		// empty item after the cursor row, or at it when numbered. A matrix gets a new column or a
		// shifted row.
		int row = ConsList.firstInt(cursor);
		if (path != null)
			return ExprBuilder.replaceChild(node, row,
					insertMatchingSpace(board, MathAtom.childAt(node, row), ConsList.cdr(cursor), ConsList.cdr(path),
							numerote, shift, depth));
		MathElement renvoi = null;
		MathElement type = node.getType();
		if (!shift && (type == TagKeys.tagColumnList || type == TagKeys.tagColumnGroup)) {
			if (!numerote)
				row++;
			MathElement args = ConsList.insertAt(ConsList.copy(node.getFirst()), row, MathAtom.emptyBrace(node.getLabel()));
			ConsList entry = new ConsList(MathAtom.buildNode(type, null, args, node.getLabel()),
					new ConsList(IntTerm.of(row), TagKeys.tagDedans), TagKeys.tagRien, type, IntTerm.FIVE);
			return new ConsList(entry);
		}
		if (MathAtom.isMatrix(node)) {
			MathElement matrix = prepareMatrix(board, node, cursor);
			int rows = MathAtom.countChildren(matrix);
			MathElement line = MathAtom.childAt(matrix, row);
			int col = ConsList.secondInt(cursor);
			int defaultWeight = 4;
			// A new column goes to the right of the cursor unless numbered, as an empty cell
			// inserted at col in every row, with weight 5.
			if (!numerote && !shift)
				col++;
			if (!shift) {
				MathElement lines = null;
				MathElement empty = MathAtom.emptyBrace(matrix.getLabel());
				int weight = 5;
				for (int i = 0; i < rows; i++) {
					MathElement current = MathAtom.childAt(matrix, i);
					MathElement cells = ConsList.insertAt(ConsList.copy(current.getFirst()), col, empty);
					lines = ConsList.appendItem(lines, MathAtom.buildNode(TagKeys.tagRow, null, cells, current.getLabel()));
				}
				String style = matrix.getLabel();
				// Under an operator, the matrix style also lists column widths. A width of 50 at
				// depth 1, or 2 otherwise, is inserted at col, and the style is rebuilt from its
				// base with the widths key.
				if (MathAtom.isUnderOperator(type)) {
					MathElement widths = ConsList.insertAt(StyleUtil.styleList(matrix), col, IntTerm.of(depth == 1 ? 50 : 2));
					style = String.valueOf(StyleUtil.baseStyle(style)) + StyleUtil.widthsKey
							+ MathElement.toText(widths, '0', false) + ";";
				}
				renvoi = ConsList.cons(new ConsList(MathAtom.buildNode(type, null, lines, style), matrixCursor(matrix, row, col),
						TagKeys.tagRien, Symbol.named("addColMatrice"), IntTerm.of(weight)), renvoi);
			}
			if (!shift)
				return renvoi;
			// "decaledroite" shifts only the cursor row. When any cell from col on is non-empty,
			// the last cell is dropped and an empty one is inserted at col. Example: [a, b, c]
			// with col 1 becomes [a, empty, b]. Weight 3.
			boolean allEmpty = true;
			int cols = MathAtom.countChildren(line);
			for (int i = col; i < cols; i++) {
				if (!MathAtom.isEmptyNode(MathAtom.childAt(line, i)))
					allEmpty = false;
			}
			if (!allEmpty) {
				MathElement cells = ConsList.insertAt(ConsList.takeFirst(line.getFirst(), cols - 1), col,
						MathAtom.emptyBrace(matrix.getLabel()));
				MathElement newLine = MathAtom.buildNode(TagKeys.tagRow, null, cells, matrix.getLabel());
				MathElement lines = ConsList.copy(matrix.getFirst());
				ConsList.setAt(lines, row, newLine);
				renvoi = ConsList.cons(new ConsList(MathAtom.buildNode(type, null, lines, matrix.getLabel()),
						matrixCursor(matrix, row, col), TagKeys.tagRien, Symbol.named("decaleLigneMatrice"),
						IntTerm.THREE), renvoi);
			}
			return renvoi;
		}
		return renvoi;
	}

	/** coupe un paragraphe en deux au curseur */
	public static MathElement insertParagraphBreak(MathElement node, MathElement cursor, MathElement cellNode) {
		// Splits a paragraph at the cursor into a paragraph group of two, with the cursor at the
		// front of the second (1 tagDevant). A cursor inside a word that is not a formula splits
		// that word, whose halves end the first paragraph and start the second. Otherwise the
		// paragraph's items are split, with a blank as filler.
		if (node.getType() != TagKeys.tagParagraphe)
			return null;
		MathElement paragraph = TextFonts.withDefaultId(node);
		int pos = ConsList.firstInt(cursor);
		MathElement word = MathAtom.childAt(paragraph, pos);
		MathElement rest = ConsList.cdr(cursor);
		MathElement head = ConsList.car(rest);
		MathElement args = paragraph.getFirst();
		String style = paragraph.getLabel();
		String wordStyle = word.getLabel();
		MathElement first;
		MathElement second;
		if (head != TagKeys.tagDevant && head != TagKeys.tagDerriere && !(word instanceof NumberFormula)) {
			MathElement parts = splitNode(word, rest, WordTerm.blank(wordStyle));
			MathElement before = ConsList.takeFirst(args, pos);
			MathElement after = ConsList.copy(ConsList.dropFirst(args, pos + 1));
			first = MathAtom.buildNode(TagKeys.tagParagraphe, paragraph.getBody(), ConsList.appendItem(before, ConsList.car(parts)), style);
			second = MathAtom.buildNode(TagKeys.tagParagraphe, paragraph.getBody(), ConsList.cons(ConsList.second(parts), after), style);
		} else {
			MathElement parts = splitNode(paragraph, cursor, WordTerm.blank(wordStyle));
			first = ConsList.car(parts);
			second = ConsList.second(parts);
		}
		ConsList pair = new ConsList(first, second);
		// formatted means the style has a format field other than empty or "normal"; numbered
		// means there is no calling cell and the paragraph number is above 0. In either case, a
		// half holding only a blank gets its format reset to "normal" and, when numbered, the new
		// style. The first half is checked before the second.
		String format = StringUtil.getField(StyleUtil.styleAttributes(style), ';', "format", ':');
		boolean formatted = !format.equals("") && !format.equals("normal");
		int numbering = TextFonts.paragraphNumber(paragraph);
		boolean numbered = cellNode == null && numbering > 0;
		if (formatted || numbered) {
			String newStyle = style;
			if (formatted)
				newStyle = TextFonts.replaceValue(style, "normal", "format");
			if (MathAtom.countChildren(first) == 1 && MathAtom.firstChild(first).getType() == TagKeys.tagBlanc) {
				if (numbered)
					first = MathAtom.buildNode(TagKeys.tagParagraphe, paragraph.getBody(), first.getFirst(), newStyle);
				if (formatted)
					first = DeletionHelper.normalFormat(first);
				ConsList.setCar(pair, first);
			} else if (MathAtom.countChildren(second) == 1 && MathAtom.firstChild(second).getType() == TagKeys.tagBlanc) {
				if (numbered)
					second = MathAtom.buildNode(TagKeys.tagParagraphe, paragraph.getBody(), second.getFirst(), newStyle);
				if (formatted)
					second = DeletionHelper.normalFormat(second);
				ConsList.setAt(pair, 1, second);
			}
		}
		return new ConsList(MathAtom.buildNode(TagKeys.tagParagraphGroup, paragraph.getBody(), pair, ""),
				new ConsList(IntTerm.ONE, TagKeys.tagDevant), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
	}

	/** passe une cellule en mode texte ("texte") ou formule ("math...") */
	public static MathElement applyPrefixMode(MathElement expr, MathElement s1, String str) {
		// Converts the element at the cursor in its enclosing cell, only when the cursor is one
		// step below the cell. "math" on a non-formula gives formula suggestions from its text. A
		// math command other than plain "math" on a formula, or "texte" on a formula at an integer
		// step, gives a text node. Other cases give null.
		MathElement cellPath = CellLookup.enclosingCell(expr, s1);
		if (cellPath == TagKeys.tagRien) return null;
		MathElement cell = CellLookup.elementAt(cellPath, expr);
		MathElement inner = ConsList.dropFirst(s1, ConsList.length(cellPath));
		// on ne resout qu'en fin de node
		if (ConsList.cdr(inner) != null) return null;
		MathElement head = ConsList.car(inner);
		MathElement element = CellLookup.elementAt(inner, cell);
		MathElement r2 = null;
		MathElement renvoi = null;
		if (str.startsWith("math")) {
			if (element instanceof NumberFormula) {
				if (str.equals("math")) return null;
				str = "texte";
			} else {
				r2 = textNodeOf(element, 'U', true);
			}
		}
		// on passe en texte
		if (str.equals("texte")) {
			if (!(head instanceof IntTerm) || !(element instanceof NumberFormula))
				return null;
			r2 = new ConsList(makeTextNode(element, 'V', cell.getBody(), true));
		}
		for (; r2 != null; r2 = ConsList.cdr(r2)) {
			MathElement s5 = ConsList.car(r2);
			MathElement replaced = ExprBuilder.replaceWithCursor(cell, inner, ConsList.car(s5), true);
			MathElement dernier = ConsList.car(replaced);
			MathElement d2 = ConsList.second(replaced);
			// verifie que c'est un paragraphe
			if (dernier.getType() != TagKeys.tagParagraphe) {
				// A result that is not a paragraph is wrapped with a trailing blank and gets
				// cursor (0). Each entry keeps the cursor in its third slot along with the
				// suggestion's operator and weight, and is then placed back at cellPath.
				dernier = MathAtom.buildNode(TagKeys.tagParagraphe,
						cell.getBody(),
						new ConsList(dernier, WordTerm.blank(cell.getLabel())),
						cell.getLabel());
				d2 = new ConsList(0);
			}
			renvoi = ConsList.cons(new ConsList(dernier, TagKeys.tagRien, d2,
					ConsList.nth(s5, 3), ConsList.nth(s5, 4)), renvoi);
		}
		return ExprBuilder.replaceInSuggestionsAt(expr, cellPath, renvoi);
	}

	// si le caractere precedent est un backslash
	private static boolean precededByBackslash(MathElement node, MathElement child, MathElement cursor) {
		// Serializes child with the mark at cursor and scans left past ignorable characters. It is
		// true when the first other character is a backslash, e.g. "a\" right before the mark.
		StringBuffer buf = new StringBuffer();
		MathAtom.appendMath(child, node, cursor, CURSOR_MARK, '0', false, true, buf);
		int u;
		for (u = buf.indexOf(CURSOR_MARK) - 1; u >= 0 && StringUtil.isIgnorable(buf.charAt(u)); u--) {
		}
		if (u >= 0 && buf.charAt(u) == '\\')
			return true;
		return false;
	}

	/**
	 * insertion dans la structure, en descendant de level niveaux
	 * @param board
	 *            board receiving the typed text
	 * @param level
	 *            depth of the element to be modified
	 * @param node
	 *            expression tree root of the element to be modified
	 * @param cursor
	 *            route from node to the cursor position
	 * @param texte
	 *            texte a inserer
	 * @param target
	 *            element replaced by a link
	 * @param cellNode
	 *            cellule appelante
	 * @param depth
	 *            nesting under operators
	 */
	public static MathElement insertDispatch(BoardView board, int level,
			MathElement node,
			MathElement cursor,
			String texte, boolean numerote,
			boolean spaceAllowed,
			boolean topLevel,
			MathElement target,
			MathElement cellNode, int depth) {
		// Walks level steps down cursor, nesting each child's suggestions back at step s5 with
		// replaceInSuggestions, then edits at the node reached. depth counts the under-operator
		// nodes passed and is handed on to insertMatchingSpace.
		if (MathAtom.isUnderOperator(node))
			depth++;
		int len = texte.length();
		boolean space = texte.charAt(0) == ' ';
		boolean newline = texte.charAt(0) == '\n';
		CellLookup.normalizeCursor(cursor, node);
		int s5 = ConsList.firstInt(cursor);
		MathElement s3 = MathAtom.childAt(node, s5);
		MathElement s2 = ConsList.cdr(cursor);
		String operAVANT = board.getText();
		// Space and newline in numbered or space-handling mode do nothing while the board text
		// starts with "meta-" or is "traduction".
		if ((operAVANT.startsWith("meta-") || operAVANT.equals("traduction"))
				&& (numerote || spaceAllowed) && (space || newline))
			return null;

		// At level 2, a space or newline on a formula in a paragraph, outside numbered and space
		// modes, is handled at the paragraph itself rather than inside the formula.
		if (level == 2 && !numerote && !spaceAllowed && (space || newline)
				&& node.getType() == TagKeys.tagParagraphe && s3 instanceof NumberFormula) {
			level = 0;
		}
		if (level > 0) {
			return ExprBuilder.replaceInSuggestions(node, s5,
					insertDispatch(board, level - 1, s3, s2, texte, numerote, spaceAllowed, topLevel, target, cellNode, depth));
		}

		boolean onWord = node.getType() == TagKeys.tagParagraphe;
		boolean modeMath = texte.startsWith("math");
		boolean modeTexte = texte.equals("texte");
		boolean escapedSpace = false;
		// A space or newline right after a backslash becomes an escaped space inserted into the
		// formula. Otherwise, in a paragraph, the cursor may move to the neighbour that owns it,
		// and s5, s3 and s2 are read again. Landing on a blank shows the board and records a plain
		// character.
		if (!space && !newline || !precededByBackslash(node, s3, s2)) {
			if (onWord) {
				adjustCaseOfStar(cursor, node, texte);
				s5 = ConsList.firstInt(cursor);
				s3 = MathAtom.childAt(node, s5);
				s2 = ConsList.cdr(cursor);
				if (s3.getType() == TagKeys.tagBlanc) {
					board.setVisible(texte.length() == 1);
					if (texte.length() == 1 && !space && !newline)
						board.appendChar(texte.charAt(0));
				}
			}
		} else {
			texte = " ";
			escapedSpace = true;
		}
		boolean modeMotCle = texte.equals("decaledroite");
		boolean modeMotCle2 = texte.equals("decalebas");
		boolean shift = modeMotCle || modeMotCle2;
		boolean literal = false;
		boolean modeLien = texte.indexOf("linkxx") >= 0;
		// These command prefixes, like link mode, replace a whole word in a template rather than
		// being typed into it.
		boolean special = texte.startsWith("taxblexaux")
				|| texte.startsWith("enxtxetxe")
				|| texte.startsWith("chxoxix")
				|| texte.startsWith("rexpoxnxse")
				|| texte.startsWith("broxuxillxon")
				|| modeLien;
		// devant holds when the rest of the cursor sits at the child itself or at a matching kind.
		boolean devant = CellLookup.sameCell(s2, s3) || CellLookup.hasMatchingKind(s2, s3);

		// A math command on a non-blank element: a non-formula yields formula suggestions from its
		// text, plain "math" on a formula yields nothing, and other math commands on a formula go
		// on as a text conversion.
		if (modeMath && s3.getType() != TagKeys.tagBlanc) {
			if (!(s3 instanceof NumberFormula))
				return ExprBuilder.replaceInSuggestions(node, s5, textNodeOf(s3, 'U', false));
			if (texte.equals("math")) return null;
			modeTexte = true;
		}

		// formule en tant que texte
		if (modeTexte) {
			// Converting a word to text gives nothing; any other element is turned into text with
			// tagToText and weight 5.
			if (s3 instanceof WordTerm) return null;
			MathElement contenu = ConsList.appendTwo(makeTextNode(s3, 'V', node.getBody(), false), TagKeys.tagToText, IntTerm.FIVE);
			return ExprBuilder.replaceInSuggestions(node, s5, new ConsList(contenu));
		}

		boolean temp;
		// "collermath" inserts the last clipboard formula as literal text, without math tags and
		// surrounding backquotes, and "{image" is also literal. Otherwise, multi-character text
		// outside math mode and shift commands is treated as a template (temp).
		if (texte.equals("collermath")) {
			// on va chercher la copie
			texte = stripMathTags(MathElement.toText(EquationClipboard.lastResult, 'M', false));
			if (texte.charAt(0) == '`')
				texte = texte.substring(1, texte.length() - 1);
			temp = true;
			literal = true;
		} else if (texte.indexOf("{image") == 0) {
			temp = true;
			literal = true;
		} else {
			temp = !modeMath && !shift && hasMultipleChars(texte);
		}
		// A template without a cursor mark gets one in place of its first '?', else at its end:
		// "a?b" puts it between a and b, and "ab" puts it at the end.
		if (temp && texte.indexOf(CURSOR_MARK) < 0) {
			int ou = texte.indexOf("?");
			if (ou >= 0) {
				texte = StringUtil.replaceAt(texte, ou, CURSOR_MARK_CHAR);
			} else
				texte = texte + CURSOR_MARK;
		}

		// In numbered or space-handling mode, newline and "decalebas" need an ancestor declaring
		// tagGereEntree and give null without one. Space and "decaledroite" use a tagGereEspace
		// ancestor when found. Without one, "decaledroite" gives null and a plain space goes on.
		if (numerote || spaceAllowed) {
			if (texte.charAt(0) == '\n' || modeMotCle2) {
				MathElement path = findMatchingSpaceNode(node, cursor, TagKeys.tagGereEntree);
				if (path == TagKeys.tagRien) return null;
				return insertMatching(board, node, cursor, path, numerote, modeMotCle2);
			}
			if (space || modeMotCle) {
				MathElement path = findMatchingSpaceNode(node, cursor, TagKeys.tagGereEspace);
				if (path != TagKeys.tagRien)
					return insertMatchingSpace(board, node, cursor, path, numerote, modeMotCle, depth);
				if (modeMotCle)
					return null;
			}
		}

		// on sort des blocs
		if (texte.charAt(0) == '\n') {
			MathElement path = CellLookup.findAncestor(node, cursor, TagKeys.tagSansSelectionOperateur);
			// In a tagSansSelectionOperateur, newline adds an argument once the cursor is more
			// than two steps deep. Otherwise it splits the paragraph, but only outside question
			// and test mode, or inside a breakable cell.
			if (path != TagKeys.tagRien && ConsList.length(cursor) > 2)
				return insertMatching(board, node, cursor, path, numerote, modeMotCle2);
			if (!board.settings().questionMode && !board.settings().testMode
					|| cellNode != null && cellNode.getType() == TagKeys.tagBreakable) {
				// on ajoute un paragraphe
				return insertParagraphBreak(node, cursor, cellNode);
			}
			return null;
		}

		if (space && !devant && s3 instanceof NumberFormula) {
			// A space after a formula in a paragraph outside question mode replaces the formula by
			// itself followed by a blank, with the cursor after the blank.
			if (node.getType() == TagKeys.tagParagraphe && !board.settings().questionMode) {
				MathElement paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, node.getBody(),
						new ConsList(s3, WordTerm.blank(node.getLabel())), node.getLabel());
				return ExprBuilder.replaceInSuggestion(node, s5, new ConsList(paragraph,
						new ConsList(IntTerm.ONE, TagKeys.tagDerriere), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE));
			}
			return null;
		}

		// "interroxx" puts the previous query into an empty element under the cursor and keeps the
		// cursor; a filled element gives null.
		if (texte.indexOf("interroxx") == 0) {
			MathElement contenu = CellLookup.elementAt(cursor, node);
			if (MathAtom.isEmptyNode(contenu)) {
				MathElement query = MathAtom.previousQuery(contenu);
				MathElement replaced = ExprBuilder.replaceAt(node, ConsList.butLast(cursor), query);
				return new ConsList(replaced, cursor, TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
			}
			return null;
		}

		// si le curseur indique un mot dans un gabarit, on remplace tout le mot
		boolean pseudoMath = MathElement.combineNodes(s3.getType(), TagKeys.tagPseudoMath) != null;
		boolean remplaceJUSQDEBUT = special || pseudoMath;

		// Three cases enter the word branch: a command or pseudo-math element with the cursor not
		// inside it (for a non-space), a space on a blank, and a plain character on a word.
		// Ordinary words first try insertStringAtCursor, where a leading digit turns off template
		// handling.
		if (!space && remplaceJUSQDEBUT && ConsList.car(s2) != TagKeys.tagDedans
				|| space && s3.getType() == TagKeys.tagBlanc
				|| !shift && !modeMath && !space && s3.getType() == TagKeys.tagMot) {
			if (!remplaceJUSQDEBUT) {
				if (Character.isDigit(texte.charAt(0)))
					temp = false;
				MathElement r1 = insertStringAtCursor(board, s3, s2, texte, literal, temp, topLevel);
				if (r1 != null)
					return ExprBuilder.replaceInSuggestions(node, s5, collapseDuplicatesList(r1));
			}

			// insertion forcee : on coupe a l'endroit du mot
			MathElement args = node.getFirst();
			// Forced insertion cuts the element at the cursor and rebuilds the line as the earlier
			// items, the left part, a blank if needed, a new element, a blank if needed, the right
			// part, and the later items. pos is the new element's index.
			MathElement contenu = ConsList.takeFirst(args, s5);
			MathElement parts = splitNode(s3, s2, null);
			if (parts == null) return null;
			MathElement d1 = ConsList.car(parts);
			MathElement d2 = ConsList.second(parts);
			String style;
			if (d1 != null) {
				contenu = ConsList.appendItem(contenu, d1);
				style = d1.getLabel();
			} else
				style = d2.getLabel();
			// A blank precedes the new element when the left part is not a blank, or when there is
			// no left part, the right part is a blank and items come before it. A blank follows
			// the new element when the right part is not a blank, or when there is no right part
			// and the left part is a blank.
			if (s5 > 0 && d1 == null && d2.getType() == TagKeys.tagBlanc
					|| d1 != null && d1.getType() != TagKeys.tagBlanc)
				contenu = ConsList.appendItem(contenu, WordTerm.blank(style));
			int pos = ConsList.length(contenu);
			MathElement dernier = MathAtom.emptyBrace(style);
			// In link mode the new element is a link labelled with the target's text, or "http:"
			// without a target; its address is that text when the text begins with an http or
			// https scheme.
			if (modeLien) {
				String url = "";
				String linkText = target != null ? textOfTarget(target, 'V') : "http:";
				if (linkText.startsWith("http://") || linkText.startsWith("https://"))
					url = linkText;
				dernier = DelimiterLayout.fromLabel(linkText, url);
			}
			MathElement line = ConsList.appendItem(contenu, dernier);
			if (d2 == null && d1.getType() == TagKeys.tagBlanc
					|| d2 != null && d2.getType() != TagKeys.tagBlanc)
				line = ConsList.appendItem(line, WordTerm.blank(style));
			if (d2 != null)
				line = ConsList.appendItem(line, d2);
			line = ConsList.concat(line, ConsList.copy(ConsList.dropFirst(args, s5 + 1)));
			// A single character on a pseudo-math element becomes a letter at pos, and a link
			// returns with the cursor behind it. Otherwise the text is dispatched again into the
			// new empty element at level 0, with the cursor inside it.
			if (pseudoMath && len == 1) {
				MathElement letter = WordTerm.ofText(texte, style);
				MathElement letters = ConsList.setAt(line, pos, letter);
				return new ConsList(MathAtom.buildNode(TagKeys.tagParagraphe, node.getBody(), letters, node.getLabel()),
						new ConsList(IntTerm.of(pos), TagKeys.tagDerriere), TagKeys.tagRien, letter, IntTerm.FIVE);
			}
			MathElement paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, node.getBody(), line, node.getLabel());
			if (modeLien)
				return new ConsList(paragraph, new ConsList(IntTerm.of(pos), TagKeys.tagDerriere), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
			return collapseDuplicatesList(insertDispatch(board, 0, paragraph,
					new ConsList(IntTerm.of(pos), TagKeys.tagDedans), texte, numerote, spaceAllowed, topLevel,
					null, cellNode, depth));
		}

		// A space on a word, or a non-space character on a blank. The suggestions are an empty
		// brace in math mode, or blanks as long as the text for a space. Otherwise they are
		// formula suggestions from an empty brace, plus a one-letter word when those fail or a
		// single non-digit (or, at low indent, any) character was typed.
		if (space && s3.getType() == TagKeys.tagMot
				|| !shift && !space && s3.getType() == TagKeys.tagBlanc) {
			Object previous = null;
			MathElement suggestions;
			if (modeMath) {
				suggestions = new ConsList(new ConsList(MathAtom.emptyBrace(node.getLabel()),
						new ConsList(TagKeys.tagDedans), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE));
			} else if (space) {
				suggestions = new ConsList(new ConsList(WordTerm.blanks(texte.length(), node.getLabel()),
						new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE));
			} else {
				// on cree une ligne en sous-expression
				MathElement empty = MathAtom.emptyBrace(s3.getLabel());
				ConsList inside = new ConsList(TagKeys.tagDedans);
				boolean[] avoidLeftSide = new boolean[1];
				suggestions = insertStringAt(board, empty, inside, texte, true,
						topLevel, true, literal, cellNode, false, 0, avoidLeftSide);
				if (suggestions == null || len == 1
						&& (Settings.indentSize <= 1 || !Character.isDigit(texte.charAt(0)))) {
					MathElement letter = WordTerm.ofText(texte.substring(0, 1), board.getDefaultText());
					MathElement operator = WordTerm.ofText(texte.substring(0, 1), "");
					suggestions = ConsList.cons(new ConsList(letter, new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, operator,
							IntTerm.of(suggestionWeight(board, letter, texte, Settings.operatorChars, avoidLeftSide))), suggestions);
				}
			}
			MathElement dernier = collapseDuplicatesList(suggestions);
			if (dernier != null && board.getMode() == 5 && onWord
					&& MathAtom.isUnderOperator(ConsList.caar(dernier)))
				node = TextFonts.withNegativeId(node);
			// The element is split and the suggestions are inserted between its parts. ou is 0
			// when there is no left part and 1 otherwise, and a missing right part is dropped.
			MathElement parts = splitNode(s3, s2, null);
			int ou = 1;
			if (ConsList.car(parts) == null) {
				ou = 0;
				parts = ConsList.cdr(parts);
			} else if (ConsList.second(parts) == null)
				parts = new ConsList(ConsList.car(parts));
			return ExprBuilder.replaceInSuggestions(node, s5,
					ExprBuilder.insertSuggestions(MathAtom.buildNode(TagKeys.tagParagraphe, node.getBody(), parts, node.getLabel()),
							ou, dernier));
		}

		// On a formula, a plain character or an escaped space offers every formula suggestion,
		// with decalor 1; in mode 5, under an operator, the paragraph also gets a negative id.
		if (s3 instanceof NumberFormula && (escapedSpace || !shift && !space)) {
			MathElement dernier = collapseDuplicatesList(insertStringAt(board, s3, s2, texte, true, topLevel, true,
					literal, cellNode, true, 1, new boolean[1]));
			if (dernier != null && board.getMode() == 5 && onWord
					&& MathAtom.isUnderOperator(ConsList.caar(dernier)))
				node = TextFonts.withNegativeId(node);
			return ExprBuilder.replaceChild(node, s5, dernier);
		}

		// A template typed on another element: the element's text, with the mark at its end, is
		// parsed, and each parse receives the template with decalor set to the text length.
		if (temp) {
			boolean[] avoidLeftSide = new boolean[1];
			StringBuffer buffer = new StringBuffer(MathElement.toText(s3, 'U', false));
			buffer.append(CURSOR_MARK);
			MathElement parsed = MathElement.parseMathWithCursor(board, buffer.toString(), true, "");
			MathElement renvoi = null;
			for (; parsed != null; parsed = ConsList.cdr(parsed)) {
				MathElement entry = ConsList.car(parsed);
				renvoi = ConsList.concat(renvoi, insertStringAt(board, ConsList.car(entry), ConsList.second(entry), texte,
						true, topLevel, false, literal, cellNode, true, buffer.length() - 1, avoidLeftSide));
			}
			return ExprBuilder.replaceChild(node, s5, collapseDuplicatesList(renvoi));
		}

		// Fallback: the text becomes a word with the cursor behind it, inserted after s3, or at s3
		// when the cursor sits on it.
		ConsList entry = new ConsList(WordTerm.ofText(texte, board.getDefaultText()),
				new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
		if (!CellLookup.sameCell(s2, s3))
			s5++;
		return ExprBuilder.insertEntryAt(node, s5, entry);
	}

	/**
	 * Weight of the plain letter or word entry. Below indent level 3 it is always 1000. It drops
	 * to 0 only when the typed text matched an operator (avoidLeftSide) or is a single character
	 * from operatorChars. Example: with indent 3 and "+" listed in operatorChars, the weight is 0.
	 */
	private static int suggestionWeight(BoardView board, MathElement node, String texte, String operatorChars,
			boolean[] avoidLeftSide) {
		if (Settings.indentSize < 3)
			return 1000;
		if (!avoidLeftSide[0] && (texte.length() != 1 || operatorChars.indexOf(texte) < 0))
			return 1000;
		return 0;
	}

	/** retourne le contenu entre les balises math, s'il y en a */
	public static String stripMathTags(String texte) {
		// Example: "a<math>x+1</math>b" gives "x+1"; without both tags the text is returned whole.
		String open = "<math>";
		int start = texte.indexOf(open);
		int end = texte.indexOf("</math>");
		if (start >= 0 && end > 0)
			return texte.substring(start + open.length(), end);
		return texte;
	}

	/**
	 * Serializes node, skipping blanks when it is a paragraph, then reparses the text as non-math
	 * and simplifies it.
	 */
	public static MathElement toPlainText(MathElement node, char mode) {
		StringBuffer buffer = new StringBuffer();
		if (node.getType() == TagKeys.tagParagraphe) {
			for (MathElement args = node.getFirst(); args != null; args = ConsList.cdr(args)) {
				MathElement child = ConsList.car(args);
				if (child.getType() != TagKeys.tagBlanc)
					MathAtom.appendMath(child, node, TagKeys.tagRien, "", mode, true, true, buffer);
			}
		} else {
			MathAtom.appendMath(node, null, TagKeys.tagRien, "", mode, true, true, buffer);
		}
		return MathAtom.simplifyText(MathElement.parseMath(null, buffer.toString(), false, node.getLabel()));
	}

	/**
	 * Entry for node as plain text, with weight 1. The cursor is inside when the text is empty,
	 * absent (tagRien, null third slot) when noCursor, and behind the text otherwise.
	 */
	public static MathElement plainTextSuggestion(MathElement node, char mode, boolean noCursor) {
		MathElement text = toPlainText(node, mode);
		if (text == null)
			text = MathAtom.emptyBrace(node.getLabel());
		if (MathAtom.isEmptyNode(text))
			return new ConsList(text, new ConsList(TagKeys.tagDedans), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
		if (noCursor)
			return new ConsList(text, TagKeys.tagRien, null, Symbol.ofLiteral(""), IntTerm.ONE);
		return new ConsList(text, new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
	}

	/** suggestions de formule construites depuis le texte de node */
	public static MathElement textNodeOf(MathElement node, char mode, boolean noCursor) {
		// Formula reading of node's verbatim text: it is wrapped in '$' and parsed with
		// AppState.texMode on, and kept only when the result is a formula. It weighs 5 when the
		// text holds a backslash and 1 otherwise. A plain-text reading (weight 2) is added when
		// there is no backslash or no formula and it differs from the formula, and an empty text
		// also gets a cursor-inside entry.
		MathElement renvoi = null;
		StringBuffer buffer = new StringBuffer(MathElement.toVerbatimString(node));
		int backslashes = StringUtil.count("\\", buffer);
		MathElement weight = backslashes > 0 ? IntTerm.FIVE : IntTerm.ONE;
		buffer.insert(0, "$");
		buffer.append("$");
		AppState.texMode = true;
		MathElement formula = CellLookup.resolve(MathElement.parseBuffer(null, Tokens.tokenize(buffer), false,
				node.getLabel(), new ConsList(400, 65)));
		AppState.texMode = false;
		if (formula instanceof NumberFormula) {
			if (noCursor)
				renvoi = ConsList.cons(new ConsList(formula, TagKeys.tagRien, null, formula, weight), renvoi);
			else
				renvoi = ConsList.cons(new ConsList(formula, new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, formula, weight), renvoi);
		} else {
			formula = null;
		}
		MathElement text = toPlainText(node, mode);
		if (text == null)
			text = MathAtom.emptyBrace(node.getLabel());
		if ((backslashes == 0 || formula == null) && !MathAtom.equalsStrict(formula, text)) {
			if (MathAtom.isEmptyNode(text))
				renvoi = ConsList.cons(new ConsList(text, new ConsList(TagKeys.tagDedans), TagKeys.tagRien, text, IntTerm.TWO), renvoi);
			if (noCursor)
				renvoi = ConsList.cons(new ConsList(text, TagKeys.tagRien, null, text, IntTerm.TWO), renvoi);
			else
				renvoi = ConsList.cons(new ConsList(text, new ConsList(TagKeys.tagDerriere), TagKeys.tagRien, text, IntTerm.TWO), renvoi);
		}
		return renvoi;
	}

	/**
	 * Turns node into a paragraph built from its text, or a single-space word for an empty node,
	 * and sets MathAtom.textModeChanged. The cursor goes behind the last child unless noCursor.
	 */
	public static MathElement makeTextNode(MathElement node, char mode, MathElement header, boolean noCursor) {
		MathElement text;
		if (MathAtom.isEmptyNode(node))
			text = WordTerm.ofText(" ", node.getLabel());
		else
			text = MathElement.parseParagraph(null, textOfTarget(node, mode).toString(), true, true, node.getLabel(), header);
		MathAtom.textModeChanged = true;
		if (noCursor)
			return new ConsList(text, TagKeys.tagRien, null, text, IntTerm.ONE);
		return new ConsList(text, new ConsList(IntTerm.of(MathAtom.countChildren(text) - 1), TagKeys.tagDerriere),
				TagKeys.tagRien, text, IntTerm.ONE);
	}

	/**
	 * Wraps node's text in an mText source and parses it; the cursor goes in front for an empty
	 * node and behind otherwise.
	 */
	public static MathElement toTextBox(MathElement node) {
		String text;
		MathElement side;
		if (MathAtom.isEmptyNode(node)) {
			text = " ";
			side = TagKeys.tagDevant;
		} else {
			text = textOfTarget(node, 'V');
			side = TagKeys.tagDerriere;
		}
		MathElement box = MathElement.parseMath(null, "{mText \"" + text + "\"}", false, "");
		return new ConsList(box, new ConsList(side), TagKeys.tagRien, Symbol.ofLiteral(""), IntTerm.ONE);
	}

	public static String trimmedText(MathElement node) {
		return textOfTarget(node, 'V').trim();
	}

	public static String toText(MathElement node, char mode) { return textOfTarget(node, mode); }

	/**
	 * Serializes node after stripping text filters. Except for words and subscript operators,
	 * every '?' is deleted, so "a?b" becomes "ab". An empty result becomes "?", while an empty
	 * node or a failure gives "".
	 */
	public static String textOfTarget(MathElement node, char mode) {
		try {
			if (MathAtom.isEmptyNode(node))
				return "";
			node = MathAtom.stripTag(node, TagKeys.tagTextFilter, true);
			StringBuffer buffer = new StringBuffer();
			MathAtom.appendMath(node, null, TagKeys.tagRien, "", mode, true, true, buffer);
			if (!(node instanceof WordTerm) && node.getType() != TagKeys.tagIndiceOperateur) {
				for (int i = buffer.length() - 1; i >= 0; i--) {
					if (buffer.charAt(i) == '?')
						buffer.delete(i, i + 1);
				}
			}
			if (buffer.length() == 0)
				buffer.append('?');
			return buffer.toString();
		} catch (Exception e) {
			StringUtil.log("toTexteSTR " + node);
			return "";
		}
	}

	/** corrige le cote du curseur par rapport au mot qui se trouve a gauche */
	private static void adjustCaseOfStar(MathElement cursor, MathElement node, String texte) {
		// Decides which neighbour owns the cursor for text typed between two items. With no left
		// item gauche is true, and with no right item it is false. Otherwise the left item's
		// grouping decides for ordinary text, and the right item's for space or "taxblexaux". When
		// gauche holds and the cursor ends behind an item, it moves one item on to a front
		// position; when gauche fails and the cursor ends in front, it moves one item back to a
		// behind position. A newline changes nothing.
		if (texte.charAt(0) == '\n') return;
		MathElement pair = CellLookup.leftCellOf(node, cursor);
		if (pair == null) return;
		MathElement left = ConsList.car(pair);
		MathElement right = ConsList.second(pair);
		boolean gauche;
		if (left == null)
			gauche = true;
		else if (right == null)
			gauche = false;
		else if (!texte.equals(" ") && !texte.equals("taxblexaux"))
			gauche = TagKeys.isGroupNode(left);
		else
			gauche = TagKeys.isGroupNode(right);

		if (gauche && ConsList.last(cursor) == TagKeys.tagDerriere)
			CellLookup.shiftCell(cursor, 1, TagKeys.tagDevant);
		else if (!gauche && ConsList.last(cursor) == TagKeys.tagDevant)
			CellLookup.shiftCell(cursor, -1, TagKeys.tagDerriere);
	}

	/**
	 * Merges without dropping a trailing empty paragraph.
	 */
	public static MathElement insertParagraphText(MathElement node, MathElement s1,
			MathElement s2, boolean atEnd) {
		return insertParagraphTextTrim(node, s1, s2, atEnd, false);
	}

	/**
	 * Alias of insertParagraphText.
	 */
	public static MathElement insertNodeAfter(MathElement node, MathElement s1, MathElement s2, boolean atEnd) { return insertParagraphText(node, s1, s2, atEnd); }

	/**
	 * Alias of insertParagraphText.
	 */
	public static MathElement appendParagraph(MathElement node, MathElement s1, MathElement s2, boolean atEnd) { return insertParagraphText(node, s1, s2, atEnd); }

	/**
	 * When s1's first child is a paragraph group, node's paragraphs are merged into the first
	 * group (at the front) or the last (at the end). A non-box node is first wrapped in a
	 * paragraph with header s2. A paragraph is merged as itself and a group as its items, and
	 * atEnd with dropEmpty first removes a trailing empty paragraph. Other boxes are searched
	 * through their first child, and anything else returns s1.
	 */
	public static MathElement insertParagraphTextTrim(MathElement node, MathElement s1,
			MathElement s2, boolean atEnd, boolean dropEmpty) {
		if (MathAtom.firstChild(s1).getType() == TagKeys.tagParagraphGroup) {
			MathElement ai = null;
			if (!(node instanceof LayoutBox))
				node = MathAtom.buildNode(TagKeys.tagParagraphe, s2, new ConsList(node), s1.getLabel());
			if (node.getType() == TagKeys.tagParagraphe)
				ai = new ConsList(node);
			else if (node.getType() == TagKeys.tagParagraphGroup)
				ai = ConsList.copy(node.getFirst());

			MathElement groups = s1.getFirst();
			MathElement group;
			if (atEnd)
				group = ConsList.last(groups);
			else
				group = ConsList.car(groups);
			MathElement contenu = ConsList.copy(group.getFirst());
			MathElement merged;
			if (atEnd) {
				if (dropEmpty && LayoutBox.isEmptyParagraph(ConsList.last(contenu)))
					contenu = ConsList.butLast(contenu);
				merged = ConsList.concat(contenu, ai);
			} else
				merged = ConsList.concat(ai, contenu);

			MathElement newGroup = MathAtom.buildNode(group.getType(), group.getBody(), merged, group.getLabel());
			MathElement newGroups;
			if (atEnd)
				newGroups = ConsList.appendItem(ConsList.butLast(groups), newGroup);
			else
				newGroups = ConsList.cons(newGroup, ConsList.cdr(groups));
			return MathAtom.buildNode(s1.getType(), s1.getBody(), newGroups, s1.getLabel());
		}
		if (s1.getType() != TagKeys.tagParagraphGroup && s1.getType() != TagKeys.tagParagraphe) {
			// appel recursif
			if (s1 instanceof LayoutBox) {
				MathElement inner = insertParagraphTextTrim(node, MathAtom.firstChild(s1), s2, atEnd, dropEmpty);
				return MathAtom.buildNode(s1.getType(), s1.getBody(), new ConsList(inner), s1.getLabel());
			}
			return s1;
		}
		return s1;
	}

	/** concatenates the contents of a tree */
	private static void appendText(MathElement me, StringBuffer s3) {
		// Concatenates the text of every leaf under nested boxes, depth first.
		if (me instanceof LayoutBox) {
			for (MathElement u = me.getFirst(); u != null; u = ConsList.cdr(u))
				appendText(ConsList.car(u), s3);
			return;
		}
		s3.append(MathElement.toText(me, '0', false));
	}

	private static String textOfNode(MathElement me) {
		StringBuffer s3 = new StringBuffer();
		appendText(me, s3);
		return s3.toString();
	}

	/** ajoute une ligne par caractere avec son code hexadecimal */
	private static MathElement insertCharCodes(MathElement me, MathElement s2) {
		// Appends to me one paragraph per character of the marked line: the character, a two-wide
		// blank, and Integer.toHexString of its code. A line longer than 60 characters is cut to
		// its first 59.
		MathElement ligne = CellLookup.elementAt(s2, me);
		MathElement blanc = WordTerm.blanks(2, "");
		String str = textOfNode(ligne);
		if (str.length() > 60)
			str = str.substring(0, 59);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			MathElement note = WordTerm.wordFromLetters(String.valueOf(c), "");
			MathElement sc = WordTerm.wordFromLetters(Integer.toHexString(c), "");
			me = insertParagraphText(MathAtom.buildNode(TagKeys.tagParagraphe, me.getBody(),
					new ConsList(note, blanc, sc), ""), me, me.getBody(), true);
		}
		return me;
	}

	/** ajoute une table de 16x16 caracteres a partir du code hexadecimal selectionne */
	private static MathElement insertHexCharCodes(MathElement me, MathElement a2) {
		// Parses the marked text as hexadecimal start code col and appends 16 paragraphs.
		// Paragraph i starts with the hex of col + 16i and lists the 16 characters from that code.
		// Example: "100" starts the rows at 100, 110, … 1f0. A box as selection, or unparsable
		// text, gives null.
		try {
			MathElement ligne = CellLookup.elementAt(a2, me);
			MathElement blanc = WordTerm.blanks(1, "");
			if (ligne instanceof LayoutBox)
				return null;
			String spos = MathElement.toText(ligne, '0', false);
			int col = Integer.parseInt(spos, 16);
			char first = (char) Integer.parseInt(spos, 16);
			for (int i = 0; i < 16; i++) {
				MathElement u2 = new ConsList(WordTerm.wordFromLetters(Integer.toHexString(col + i * 16), ""),
						WordTerm.blanks(2, ""));
				for (int j = 0; j < 16; j++)
					u2 = ConsList.appendTwo(u2, WordTerm.wordFromLetters("" + (char) (col + i * 16 + j), ""), blanc);
				me = insertParagraphText(MathAtom.buildNode(TagKeys.tagParagraphe, me.getBody(), u2, ""),
						me, me.getBody(), true);
			}
			return me;
		} catch (Exception ez) {
			return null;
		}
	}

	/**
	 * Collects, without duplicates, the arity descriptors of every entry in
	 * NumberFormats.sortedEntries whose word equals str ignoring case; the descriptor is item 5,
	 * or its tagArite value when it has one.
	 */
	public static MathElement buildMatchingInsertAll(String str) {
		MathElement cursor = null;
		for (MathElement u = NumberFormats.sortedEntries; u != null; u = ConsList.cdr(u)) {
			MathElement ou = ConsList.car(u);
			MathElement mot = ConsList.car(ou);
			if (mot != null) {
				String alpha = MathElement.toText(mot, '0', false);
				MathElement arite = ConsList.nth(ou, 5);
				MathElement e1 = MathElement.combineNodes(arite, TagKeys.tagArite);
				if (e1 != null)
					arite = e1;
				if (alpha.equalsIgnoreCase(str))
					cursor = ConsList.addIfAbsent(cursor, arite);
			}
		}
		return cursor;
	}

	/** suggestions d'operateurs dont le nom est s2, appliques au texte du curseur */
	public static MathElement buildMatchingInsert(MathElement node, MathElement cursor, String s2) {
		// Gives one suggestion per operator named s2, applied to the element at cursor. tagRien
		// means no name matched, while null means every match was skipped, which ends insertMain
		// with no suggestion. Weights count down from 10 + 2 × matches, so 3 matches start at 16.
		MathElement s4 = buildMatchingInsertAll(s2);
		MathElement r2 = null;
		if (s4 == null) return TagKeys.tagRien;
		int courant = 10 + 2 * ConsList.length(s4);
		while (s4 != null) {
			MathElement modeMatch = ConsList.car(s4);
			s4 = ConsList.cdr(s4);
			if (MathElement.combineNodes(modeMatch, TagKeys.tagRepeat) != null)
				continue;
			// Interval kinds count as two-argument operators.
			boolean modeListe = MathElement.combineNodes(modeMatch, TagKeys.tagKind) == TagKeys.tagIntervalle;
			int mm;
			if (modeListe) mm = 2;
			else
				mm = MathAtom.getOperatorArity(modeMatch);

			MathElement s5 = CellLookup.elementAt(cursor, node);
			// tagSansDecalage returns at once with wrapLeftSide's single result.
			if (modeMatch == TagKeys.tagSansDecalage)
				return wrapLeftSide(node, cursor);
			// Arity 0 replaces the element by the bare operator.
			if (mm == 0) {
				MathElement expr = MathAtom.buildNode(modeMatch, null, null, s5.getLabel());
				MathElement d1 = ExprBuilder.replaceWithCursor(node, cursor, expr, true);
				ConsList entry = new ConsList(ConsList.car(d1), TagKeys.tagRien, ConsList.second(d1), expr,
						IntTerm.of(courant--));
				r2 = ConsList.cons(entry, r2);
				continue;
			}
			// Two-argument operators (2 or 102) give two entries: the element first with an empty
			// second, and the reverse. Intervals wrap both arguments in a tagPointVirgule, and an
			// operator with a header operator uses that operator with the match in the header.
			// Arities other than 0, 1, 101, 2 and 102 are skipped.
			if (mm != 1 && mm != 101) {
				if (mm != 2 && mm != 102)
					continue;
				// creation d'un operateur a 2 arguments
				MathElement header = MathElement.combineNodes(modeMatch, TagKeys.tagHeaderOperator);
				ConsList pent = null;
				if (header != null) {
					pent = new ConsList(null, modeMatch);
					modeMatch = header;
				}
				ConsList s3 = new ConsList(s5, MathAtom.emptyBrace(s5.getLabel()));
				if (modeListe)
					s3 = new ConsList(MathAtom.buildNode(TagKeys.tagPointVirgule, null, s3, s5.getLabel()));
				MathElement expr = MathAtom.buildNode(modeMatch, pent, s3, s5.getLabel());
				MathElement dernier = ExprBuilder.replaceWithCursor(node, cursor, expr, true);
				ConsList entry = new ConsList(ConsList.car(dernier), TagKeys.tagRien, ConsList.second(dernier), expr,
						IntTerm.of(courant--));
				MathElement list = ConsList.cons(entry, r2);
				ConsList s6 = new ConsList(MathAtom.emptyBrace(s5.getLabel()), s5);
				if (modeListe)
					s6 = new ConsList(MathAtom.buildNode(TagKeys.tagPointVirgule, null, s6, s5.getLabel()));
				MathElement expr2 = MathAtom.buildNode(modeMatch, pent, s6, s5.getLabel());
				MathElement dernier2 = ExprBuilder.replaceWithCursor(node, cursor, expr2, true);
				ConsList entry2 = new ConsList(ConsList.car(dernier2), TagKeys.tagRien, ConsList.second(dernier2), expr2,
						IntTerm.of(courant--));
				r2 = ConsList.cons(entry2, list);
				continue;
			}
			// un operateur sur une case
			if (modeMatch == TagKeys.tagToggle) {
				MathElement d2 = CellLookup.previousOf(cursor);
				if (CellLookup.elementAt(d2, node).getType() == TagKeys.tagToggle) {
					// on deplace juste l'operateur
					MathElement moved = ExprBuilder.replaceWithCursor(node, d2, s5, true);
					return ConsList.cons(new ConsList(ConsList.car(moved), TagKeys.tagRien, ConsList.second(moved), s5,
							IntTerm.of(courant)), r2);
				}
				if (s5.getType() == TagKeys.tagToggle) {
					MathElement d1 = MathAtom.firstChild(s5);
					if (d1.getType() == TagKeys.tagEtAccolade)
						d1 = MathAtom.firstChild(d1);
					MathElement unwrapped = ExprBuilder.replaceWithCursor(node, cursor, d1, true);
					return ConsList.cons(new ConsList(ConsList.car(unwrapped), TagKeys.tagRien, ConsList.second(unwrapped), d1,
							IntTerm.of(courant)), r2);
				}
			}
			// Fraction-like operators wrap the element in a row, and every one except tagMatrice
			// becomes tagTable.
			if (MathAtom.isFractionLike(modeMatch)) {
				s5 = MathAtom.buildNode(TagKeys.tagRow, null, new ConsList(s5), s5.getLabel());
				if (modeMatch != TagKeys.tagMatrice)
					modeMatch = TagKeys.tagTable;
			}
			MathElement expr = MathAtom.buildNode(modeMatch, null, new ConsList(s5), s5.getLabel());
			MathElement d1 = ExprBuilder.replaceWithCursor(node, cursor, expr, true);
			ConsList entry = new ConsList(ConsList.car(d1), TagKeys.tagRien, ConsList.second(d1), expr,
					IntTerm.of(courant--));
			r2 = ConsList.cons(entry, r2);
		}
		return r2;
	}

	/**
	 * Wraps or unwraps tagSansDecalage around the element at s1 and returns the replacement with
	 * tagRien inserted at index 1, which pushes the replacement's second item to index 2.
	 */
	private static MathElement wrapLeftSide(MathElement node, MathElement s1) {
		MathElement i1 = CellLookup.elementAt(s1, node);
		return ConsList.insertAt(ExprBuilder.replaceWithCursor(node, s1,
				copyNodeTree(i1, !MathAtom.sameType(TagKeys.tagSansDecalage, i1)), true), 1, TagKeys.tagRien);
	}

	/**
	 * With base false, every tagSansDecalage node is unwrapped; with base true, each subtree that
	 * DelimiterLayout.startsLowercaseStrict accepts is wrapped. Other nodes are rebuilt from
	 * converted children, stopping at Sizers and natural numbers.
	 */
	private static MathElement copyNodeTree(MathElement me, boolean base) {
		if (!base && me.getType() == TagKeys.tagSansDecalage)
			return MathAtom.firstChild(me);
		if (base && DelimiterLayout.startsLowercaseStrict(me))
			return MathAtom.buildNode(TagKeys.tagSansDecalage, null, new ConsList(me), me.getLabel());
		if (!(me instanceof Sizer) && me.getType() != TagKeys.tagNat) {
			MathElement cursor = me.getFirst();
			MathElement dernier = null;
			for (; cursor != null; cursor = ConsList.cdr(cursor))
				dernier = ConsList.appendItem(dernier, copyNodeTree(ConsList.car(cursor), base));
			return MathAtom.rebuildWith(me, dernier);
		}
		return me;
	}

	/** trie les suggestions et supprime les doublons */
	private static MathElement collapseDuplicatesList(MathElement mTokens) {
		// Orders entries by weight (index 4) through sortBy and reverse, then keeps the first
		// entry of each group of strictly equal trees, in that order. A dropped duplicate carrying
		// tagToMath or tagToText passes that operator to the kept entry.
		MathElement sorted = ConsList.reverse(ConsList.sortBy(TagKeys.tagSortKey, IntTerm.FOUR, mTokens));
		MathElement dernier = null;
		int count = 0;
		for (; sorted != null; sorted = ConsList.cdr(sorted)) {
			MathElement entry = ConsList.car(sorted);
			MathElement expr = ConsList.car(entry);
			MathElement kept = dernier;
			boolean found = false;
			Object previous = null;
			while (kept != null && !found) {
				MathElement other = ConsList.car(kept);
				if (MathAtom.equalsStrict(expr, ConsList.car(other))) {
					found = true;
					// l'operateur de conversion est conserve
					if (ConsList.nth(entry, 3) == TagKeys.tagToMath)
						ConsList.setAt(other, 3, TagKeys.tagToMath);
					if (ConsList.nth(entry, 3) == TagKeys.tagToText)
						ConsList.setAt(other, 3, TagKeys.tagToText);
					continue;
				}
				kept = ConsList.cdr(kept);
			}
			if (!found)
				dernier = ConsList.cons(entry, dernier);
		}
		return ConsList.reverse(dernier);
	}
}
