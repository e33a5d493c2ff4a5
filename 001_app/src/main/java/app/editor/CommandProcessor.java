/*
 * Runs one editor command, named by a string with a string argument, against an EditorCell and its
 * container. A CommandProcessor is built per command: the constructor records the mode letters and
 * resets the redraw and error outputs. process() then applies a few special cases and calls
 * processCommand's long if-else chain; when the command is accepted it records undo and refreshes
 * the image list and title. Edits return a list of candidate results, which processSelection
 * orders and adjusts before setFormulaState installs one as the document's value, cursor and
 * selection. Saving, reading, web export, mail, forum, search-and-replace, options and login share
 * much state through static AppState fields, such as writing, reading and the export flags each
 * export sets before serializing.
 */
package app.editor;

import app.format.Binder;
import app.format.ExprBuilder;
import app.format.CellLookup;
import app.format.DeletionHelper;
import app.format.NumberFormats;
import app.format.EquationClipboard;
import app.format.MathElement;
import app.format.FormulaInsertion;
import app.format.MathMlHtmlExporter;
import app.format.ImageItem;
import app.format.ImageNode;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.ConsList;
import app.format.QuizScoreBuilder;
import app.format.StringUtil;
import app.format.StructureNumbering;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.TextFonts;
import app.format.TimeUtil;
import app.format.WordTerm;
import app2.AppState;
import app2.Messages;
import app2.Settings;
import app.remote.ServerApi;
import app.remote.IdGenerator;
import rules.CtrlActions;
import rules.Explainer;
import rules.MessageDialogs;
import rules.FileStore;
import rules.MetaDocument;
import rules.Tokens;
import rules.PhraseFinder;
import rules.StepGenerator;
import rules.ExpressionUnifier;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class CommandProcessor {
    /**
     * The cell the command acts on. Several branches reassign it (donner_la_main, fermer,
     * openDocument, readFile), so every later step of the same command, including the undo record
     * in process(), works on the new cell.
     */
    public EditorCell document;
    public String command, argument;
    public boolean premium;
    /**
     * Set from the letters S, A and C of the mode string. processCommand passes commentMode and
     * answerMode to checkAccess as its two write flags, and flags() rebuilds the string for nested
     * commands.
     */
    public boolean summaryMode, answerMode, commentMode;
    public int indentLevel;
    public int optionIndex;
    /**
     * Redraw request left for the caller: a blank after construction, 'C' after caret-only changes
     * (moves, insert with no cursor), and 'T' after most other changes.
     */
    public char redrawMode;
    public boolean needsRedraw;
    /**
     * When it is still true after an accepted command, process() takes an UndoHistory snapshot.
     * Zoom, scroll, resize, mousemove, language and font commands clear it so they leave no undo
     * step.
     */
    public boolean saveUndo;
    public MathElement selectionStart, selectionEnd;
    public boolean modified;
    /**
     * Read by search (first element: the text searched, second: the replacement) and by the chat
     * send command. Only initWithArguments sets it; the other constructors leave it null, so
     * searches then find nothing.
     */
    public MathElement argList;
    /**
     * Message left for the caller after the command. Search commands set errorLevel to 0, 1 or 2
     * with it, and premium checks set only the message.
     */
    public String errorMessage;
    public int errorLevel;
	public CommandProcessor(EditorCell document, String command, String argument, String modeFlags, int indentLevel, int optionIndex, boolean isPremium, MathElement argList) {
		initWithArguments(document, command, argument, modeFlags, indentLevel, optionIndex, isPremium, argList);
	}
	public CommandProcessor(EditorCell document, String command, String argument, String modeFlags, int indentLevel, int optionIndex, boolean isPremium) {
		init(document, command, argument, modeFlags, indentLevel, optionIndex, isPremium);
	}
	public CommandProcessor(EditorCell document, String command, String argument, String modeFlags, int indentLevel, int optionIndex) {
		init(document, command, argument, modeFlags, indentLevel, optionIndex, false);
	}
	/**
	 * Same as init, but also stores argList. modeFlags must not be null, since indexOf is called
	 * on it; a letter anywhere in the string turns its mode on, for example "SA" enables summary
	 * and answer mode.
	 */
	public void initWithArguments(EditorCell document, String command, String argument, String modeFlags, int indentLevel, int optionIndex, boolean isPremium, MathElement argList) {
		this.document = document;
		this.command = command;
		this.argument = argument;
		this.premium = isPremium;
		summaryMode = modeFlags.indexOf("S") >= 0;
		answerMode = modeFlags.indexOf("A") >= 0;
		commentMode = modeFlags.indexOf("C") >= 0;
		this.indentLevel = indentLevel;
		this.optionIndex = optionIndex;
		redrawMode = ' ';
		needsRedraw = false;
		saveUndo = true;
		selectionStart = null;
		selectionEnd = null;
		modified = false;
		this.argList = argList;
		errorMessage = "";
	}
	public void init(EditorCell document, String command, String argument, String modeFlags, int indentLevel, int optionIndex, boolean isPremium) {
		this.document = document;
		this.command = command;
		this.argument = argument;
		this.premium = isPremium;
		summaryMode = modeFlags.indexOf("S") >= 0;
		answerMode = modeFlags.indexOf("A") >= 0;
		commentMode = modeFlags.indexOf("C") >= 0;
		this.indentLevel = indentLevel;
		this.optionIndex = optionIndex;
		redrawMode = ' ';
		needsRedraw = false;
		saveUndo = true;
		selectionStart = null;
		selectionEnd = null;
		modified = false;
		errorMessage = "";
	}
	/**
	 * Rebuilds a mode string from the three booleans, in the order A, S, C, so that the automatic
	 * "expliquer" run at the end of processCommand uses the same modes as the command that
	 * triggered it.
	 */
	private String flags() {
		String flags = "";
		if (answerMode) flags += "A";
		if (summaryMode) flags += "S";
		if (commentMode) flags += "C";
		return flags;
	}
	/**
	 * A formula model is a list of value, cursor and selection. A cursor that is not a list
	 * becomes tagRien; otherwise Binder.normalize fits it to the new value before the cursor is
	 * shown. A null model leaves the document unchanged.
	 */
	public void setFormulaState(EditorCell document, MathElement formulaModel) {
		if (formulaModel == null) return;
		document.currentValue = ConsList.car(formulaModel);
		document.spanValue = ConsList.second(formulaModel);
		if (document.spanValue instanceof ConsList) {
			document.spanValue = Binder.normalize(document.currentValue, document.spanValue);
		} else {
			document.spanValue = TagKeys.tagRien;
		}
		document.selection = ConsList.third(formulaModel);
		Binder.showCursor(document.currentValue, document.spanValue);
	}
	public void refreshSelection(EditorCell document) {
		// The candidate at candidateIndex is installed. processCommand resets that index to 0
		// before most commands, so after an edit the first candidate in the processed list wins
		// unless selectBlock picked another.
		setFormulaState(document, ConsList.nthElement(document.candidates, document.candidateIndex));
	}
	/**
	 * The tag passed in is the one processSelection received: tagExpression after edits,
	 * tagOperateur after a mouse down. A selection that already starts with either tag keeps its
	 * head, and a bare path gains the tag in front; entries shorter than three elements get
	 * tagRien as their selection.
	 */
	private static void updateLevels(MathElement formulaA, MathElement blocks) {
		while (blocks != null) {
			MathElement entry = ConsList.car(blocks);
			MathElement tuple;
			if (ConsList.length(entry) < 3) {
				tuple = TagKeys.tagRien;
			} else {
				tuple = ConsList.third(entry);
				if (tuple != TagKeys.tagRien) {
					MathElement format = ConsList.car(tuple);
					if (format != TagKeys.tagExpression && format != TagKeys.tagOperateur) {
						tuple = ConsList.cons(formulaA, tuple);
					}
				}
			}
			// Writes the rebuilt selection back into the entry, so the candidate list itself is
			// changed in place.
			ConsList.setAt(entry, 2, tuple);
			blocks = ConsList.cdr(blocks);
		}
	}
	/**
	 * Orders and annotates the candidates, stores them as document.candidates, then returns the
	 * pair (candidates, anchor). The anchor is the first candidate whose fourth element is
	 * tagOperation, else the first with tagCorps. It is only searched for when there are two or
	 * more candidates, so a single result returns a null anchor.
	 */
	private static MathElement processSelection(EditorCell document, String modifiers, MathElement blocks, MathElement middle, MathElement formulaA) {
		MathElement body = null;
		MathElement binder = null;
		// Unless the command is a mouse release, a list of two or more is sorted by
		// IntTerm.startIndex and then reversed, so the candidate with the highest start index
		// comes first.
		if (ConsList.length(blocks) > 1 && !modifiers.equals("mouseup")) {
			blocks = ConsList.reverse(ConsList.sortIfNeeded(TagKeys.tagInfEntierDansListe, IntTerm.startIndex, blocks));
		}
		document.candidates = blocks;
		if (ConsList.length(blocks) > 1) {
			while (blocks != null) {
				MathElement entry = ConsList.car(blocks);
				if (body == null && ConsList.nthElement(entry, 3) == TagKeys.tagCorps) body = entry;
				if (binder == null && ConsList.nthElement(entry, 3) == TagKeys.tagOperation) binder = entry;
				blocks = ConsList.cdr(blocks);
			}
		}
		// In result mode each candidate's formula goes through the same quiz preparation as loaded
		// content, so edits show scores the same way a freshly loaded file does.
		if (document.authState.resultMode) prepareCandidates(document, document.candidates);
		updateLevels(formulaA, document.candidates);
		updateBoxes(document.candidates);
		// Both flags are static, so the next repaint relays out and redraws the selection even if
		// another cell repaints first.
		AppState.selectionDirty = true;
		AppState.layoutDirty = true;
		MathElement anchor = binder != null ? binder : body;
		return new ConsList(document.candidates, anchor);
	}
	/**
	 * For each candidate that has a cursor, the box of the paragraph holding the cursor is
	 * rebuilt, with the cursor marked tagBas during the rebuild and tagHaut after it. When the
	 * paragraph path's last index is not IntTerm.lowerBound, the path goes through
	 * ConsList.appendLast with that index minus one (a last index of 4 gives 3), and the box at
	 * the resulting path is rebuilt too.
	 */
	private static void updateBoxes(MathElement blocks) {
		while (blocks != null) {
			MathElement entry = ConsList.car(blocks);
			MathElement formula = ConsList.car(entry);
			MathElement variable = ConsList.second(entry);
			if (variable != TagKeys.tagRien) {
				MathElement range = CellLookup.paragraphPath(formula, variable);
				if (range != TagKeys.tagRien) {
					Binder.setMark(formula, variable, TagKeys.tagBas);
					refreshBox(entry, formula, range);
					Binder.setMark(formula, variable, TagKeys.tagHaut);
					MathElement bound = ConsList.lastElement(range);
					if (bound != IntTerm.lowerBound) {
						ConsList.appendLast(range, IntTerm.of(IntTerm.intValueOf(bound) - 1));
						refreshBox(entry, formula, range);
					}
				}
			}
			blocks = ConsList.cdr(blocks);
		}
	}
	/**
	 * A paragraph ending with a blank is left alone. Otherwise the box is rebuilt from its children
	 * plus a blank in the last child's style, and the result replaces the entry's first element.
	 */
	private static void refreshBox(MathElement modifiers, MathElement formulaA, MathElement blocks) {
		// CellLookup.at resolves the path inside the formula. Anything other than a LayoutBox with
		// children leaves the candidate untouched.
		MathElement box = CellLookup.at(blocks, formulaA);
		if (box instanceof LayoutBox && box.getFirst() != null && ConsList.lastElement(box.getFirst()).getType() != TagKeys.tagBlanc) {
			MathElement children = ConsList.copy(box.getFirst());
			MathElement binder = ExprBuilder.build(formulaA, blocks, MathAtom.withChildren(box, ConsList.append(children, WordTerm.of(ConsList.lastElement(children).getLabel()))));
			ConsList.setCar(modifiers, binder);
		}
	}
	/**
	 * Replaces each candidate's first element in place with the quiz-prepared formula; the list's
	 * length and order stay the same.
	 */
	private static void prepareCandidates(EditorCell document, MathElement blocks) {
		MathElement current = blocks;
		while (current != null) {
			MathElement entry = ConsList.car(current);
			MathElement replacement = QuizScoreBuilder.prepare(document, ConsList.car(entry));
			ConsList.setCar(entry, replacement);
			current = ConsList.cdr(current);
		}
	}
	/**
	 * Returns true when no regular file exists at the name or the user agrees to replace it. A
	 * refusal also sets quitRequested, which makes an interactive findNextDocument stop closing
	 * sheets.
	 */
	public static boolean confirmOverwrite(EditorCell document, String name) {
		File file = new File(name);
		if (!file.isFile()) return true;
		boolean approved = MessageDialogs.confirm(Messages.get("enregistrer_sous"), Messages.get("enrg_fichier_existant") + "\n" + name);
		if (!approved) {
			quitRequested = true;
			return false;
		}
		return true;
	}
	private static boolean existsOnWeb(String name) {
		return ServerApi.exists(name);
	}
	/**
	 * Same check against the server's file list. A refusal only returns false and leaves
	 * quitRequested alone.
	 */
	private static boolean confirmWebOverwrite(EditorCell document, String name) {
		if (!existsOnWeb(name)) return true;
		return MessageDialogs.confirm(Messages.get("web_writeas"), Messages.get("enrg_fichier_existant") + "\n" + name);
	}
	/**
	 * Serializes the document and writes it locally or uploads it, returning the written name or
	 * "" on any refusal or failure; callers use "" as the failure signal. sizes[0] receives the
	 * size in thousands of characters, rounded up, with image uploads added for web HTML.
	 */
	private static String writeDocument(EditorCell document, boolean interactive, boolean toWeb, boolean quizScript, MathElement contents, String fileName, String typeDoc, String format, String linkPage, String baseUrl, int[] sizes) {
		// Only the main panel can be written; other panels log and return "" without touching the
		// export flags.
		if (!document.tag.equals("principal")) {
			System.out.println("writefile, l'etat n'est pas celui du panneau principal");
			return "";
		}
		String output;
		try {
			boolean isHtml = format.equalsIgnoreCase("HTML");
			boolean isXhtml = format.equalsIgnoreCase("XHTML");
			if (isHtml || isXhtml) {
				// HTML and XHTML exports only warn about licence-gated features in use (a summary,
				// or a Word-formula display level other than 0) and then continue writing.
				String message = "";
				if (!AppState.hasSummaryLicense() && AppState.hasSummary)
					message += Messages.format("pas_ceci_faut_licence", Messages.get("sommaire"));
				if (!AppState.hasWordLicense() && AppState.displayLevel != 0) {
					if (!message.equals("")) message += '\n';
					message += Messages.format("pas_ceci_faut_licence", Messages.get("formule_pour_word"));
				}
				if (!message.equals("")) MessageDialogs.show(message);
			}
			// Example: fileName "notes.eplw", typeDoc "test", format "html" gives base
			// "notes.test", textName "notes.test.eplw" and output "notes.test.html". titleText
			// then gets an underscore inserted before the last dot, giving "notes.test_.html",
			// which saveSeparateImages uses as its directory.
			String base = StringUtil.stripExtension(fileName);
			if (!typeDoc.equals("write"))
				base += "." + typeDoc;
			String textName = base + ".eplw";
			output = base + "." + format;
			int postfix = StringUtil.lastDotIndex(output);
			AppState.titleText = output.substring(0, postfix) + '_' + output.substring(postfix);
			// An eplw export carries no base link. A non-empty base for other formats gets
			// textName appended, so an HTML page links to its eplw twin, for example base +
			// "notes.test.eplw".
			if (format.equals("eplw")) {
				baseUrl = "";
			} else if (!baseUrl.equals("")) {
				baseUrl += textName;
			}
			// These static export fields are read while the text is serialized, so they must all
			// be set before toXmlDocument or renderPage runs. Every export in this file resets the
			// same group.
			AppState.exportDocument = document;
			AppState.exportStarted = false;
			AppState.exportToWeb = toWeb;
			AppState.exportHtml = isHtml;
			AppState.exportXhtml = isXhtml;
			AppState.exportForMail = false;
			AppState.exportForClipboard = false;
			AppState.exportImages = null;
			// Overwrite questions are asked only for interactive saves, after the export state is
			// set; a refusal returns "" and nothing is written.
			if (!toWeb && interactive && !confirmOverwrite(document, output)) return "";
			if (toWeb && interactive && !confirmWebOverwrite(document, output)) return "";
			AppState.exportTitle = "";
			String text;
			// The eplw and other non-HTML formats embed the meta block in the serialized document,
			// while HTML takes only the title from it, rendering either the quiz page or the
			// normal page.
			if (!isHtml && !isXhtml) {
				if (document.meta != null)
					contents = MetaDocument.wrapWithMeta(document.meta, contents);
				text = MathElement.toXmlDocument(document, '1', toWeb, 1, typeDoc, contents, 'F', true, false, false);
			} else {
				MathElement prologue = document.meta;
				if (prologue != null) AppState.exportTitle = MetaDocument.getMetaText(prologue, "titre");
				if (quizScript)
					text = HtmlExporter.renderQuiz(prologue, toWeb, typeDoc, linkPage, baseUrl);
				else
					text = HtmlExporter.renderPage(document, contents, toWeb, false, output, linkPage, baseUrl);
			}
			// Rounds up to thousands of characters: 1 character gives 1, 1000 gives 1, 1001 gives
			// 2.
			sizes[0] = (text.length() + 999) / 1000;
			if (toWeb) {
				// Live documents (depth above 0) are never uploaded through this path; the result
				// is "" as for a failed upload.
				if (document.depth > 0) {
					System.out.println("Erreur writeFileCommeCeci ecrire_ du live onTheWeb");
					output = "";
				} else if (!sendFile(output, text)) {
					output = "";
				} else {
					// After a successful upload, a directory named "_" + output + "/" is created.
					// For HTML, images are uploaded and their kilo-size is scaled by 20/25, so 10
					// becomes 8 before being added.
					ServerApi.createDirectory("_" + output + "/", false);
					if (isHtml || isXhtml) {
						int[] imageSizes = new int[1];
						writeImages(document, imageSizes);
						sizes[0] += imageSizes[0] * 20 / 25;
					}
				}
			} else {
				// Local files are written in UTF-8 with one trailing newline, then images are
				// saved as separate files unless AppState.skipImages is set.
				try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(output), "UTF-8"))) {
					writer.write(text);
					writer.write("\n");
				}
				if (!AppState.skipImages)
					saveSeparateImages(MathElement.combineNodes(contents, TagKeys.tagImages), AppState.titleText);
			}
		} catch (Exception exception) {
			MessageDialogs.show(exception.getMessage());
			output = "";
		}
		return output;
	}
	/**
	 * The second argument is a directory name, created first. Each image node that is not missing
	 * is written as its own name plus ".eplw" inside it, with CRLF line ends. A failure on one
	 * image shows a dialog and the loop goes on with the next.
	 */
	private static void saveSeparateImages(MathElement contents, String modifiers) {
		FileStore.ensureDirectory(modifiers);
		String lineArgument = "\r\n";
		while (contents != null) {
			try {
				MathElement textFile = ConsList.car(contents);
				if (!ImageNode.isMissing(textFile)) {
					String name = ImageNode.name(textFile);
					String fileName = modifiers + AppState.separator + name + ".eplw";
					String text = ImageNode.toText(textFile, lineArgument);
					try (BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
						writer.write(text);
					}
				}
			} catch (Exception exception) {
				MessageDialogs.show("enregistrerImagesSeparees " + exception.getMessage());
			}
			contents = ConsList.cdr(contents);
		}
	}
	/**
	 * Uploads each pair (formula, number) in AppState.exportImages as image1.png, image2.png and
	 * so on, in list order. payload[0] receives the total encoded length of the accepted uploads
	 * in thousands, rounded up: three images of 1200 characters give 3600, then 4. The result is
	 * the count of rejected uploads. An empty list returns 0 and leaves payload[0] untouched.
	 */
	public static int writeImages(EditorCell document, int[] payload) {
		MathElement current = AppState.exportImages;
		if (current == null) return 0;
		int number = 1;
		int failures = 0;
		int[] endpoints = new int[2];
		payload[0] = 0;
		while (current != null) {
			MathElement pair = ConsList.car(current);
			// The same endpoints array is reused for every render and the result is not read here.
			String content = ImageItem.encodePng(MathMlHtmlExporter.renderFormula(ConsList.car(pair), ConsList.secondInt(pair), document.size, endpoints), "\n");
			String fileName = "image" + number + ".png";
			if (ServerApi.uploadImage(fileName, content).startsWith("true"))
				payload[0] += content.length();
			else
				failures++;
			current = ConsList.cdr(current);
			number++;
		}
		payload[0] = (payload[0] + 999) / 1000;
		return failures;
	}
	/**
	 * A reply counts as success only when it starts with "true"; any other text, including an
	 * empty reply, is failure.
	 */
	private static boolean sendFile(String name, String content) {
		String reply = ServerApi.uploadFile(name, content);
		return reply.startsWith("true");
	}
	/**
	 * Compares typed text with authState.getScoreText(). At most four entries are compared, and
	 * cancelling any prompt (null input) ends the loop with false.
	 */
	private boolean checkPassword() {
		boolean accepted = false;
		String input = JOptionPane.showInputDialog(null, Messages.get("saisie_passe"),
			Messages.get("epsilonWriter"), JOptionPane.QUESTION_MESSAGE);
		int attempt = 0;
		while ((attempt < 4) && (input != null)) {
			if (document.authState.getScoreText().equals(input)) {
				accepted = true;
				break;
			}
			input = JOptionPane.showInputDialog(null, Messages.get("passe_incorrect"),
				Messages.get("epsilonWriter"), JOptionPane.WARNING_MESSAGE);
			attempt++;
		}
		return accepted;
	}
	/**
	 * Guards the save, paste and web-save paths: while another write has AppState.writing set, it
	 * tells the user and returns true so the caller stops.
	 */
	private static boolean warnIfWriting() {
		if (AppState.writing) {
			JOptionPane.showMessageDialog(null, Messages.get("ecritureFichierEnCours"));
			return true;
		}
		return false;
	}
	/**
	 * Registers an uploaded file on the server with its title and serialized meta. Callers pass
	 * the kilo-character size from writeDocument as the third argument.
	 */
	public static void sendResult(MathElement contents, String modifiers, int numberOfImages) {
		String title = MathElement.toText(MetaDocument.getMetaContent(contents, "titre"), 'F', true);
		ServerApi.registerDocument(modifiers, Integer.toString(numberOfImages), title, MetaDocument.serializeMeta(contents));
	}
	/**
	 * Saving needs a login and no write in progress. An eplw save of a document with answers asks
	 * for confirmation first. The save itself is delegated to WorkspaceExplorer, and every path
	 * returns false, so processCommand treats the command as not accepted.
	 */
	private boolean saveOnWeb(MathElement contents, String modifiers) {
		if (!AppState.isLoggedIn()) {
			MessageDialogs.show(Messages.get("etre_connecte"));
			return false;
		}
		if (warnIfWriting()) return false;
		document.spacing = 0;
		document.label = MathElement.toVerbatimString(ConsList.car(AppState.userInfo()));
		if (MathElement.combineNodes(contents, TagKeys.tagAvecReponse) != null && modifiers.indexOf("eplw") >= 0
				&& !MessageDialogs.confirm(Messages.get("web_writeas_eplw"), Messages.get("web_enreg_quand_meme"))) {
			return false;
		}
		WorkspaceExplorer.saveDocument(document, MetaDocument.getRoot(document), contents, modifiers);
		return false;
	}
	/**
	 * Returns updated metadata, or null when the title dialog ends with the "annuler_escape"
	 * result. The title prompt uses emptyOnCancel false, so dialogResult is still there to test.
	 * With paginated set, an author is asked too, and a blank author leaves the metadata
	 * unchanged.
	 */
	public static MathElement askTitle(EditorCell document, MathElement metadata, MathElement source, boolean paginated) {
		String value = "";
		String prompt = "donner_titre";
		if (metadata == null)
			metadata = MetaDocument.create(source, (MathElement) null);
		else
			value = MetaDocument.getMetaText(metadata, "titre");
		String response = askText(document, Messages.get("titre_nom"), Messages.get(prompt), value, false, "titre");
		if (AppState.dialogResult.equalsIgnoreCase("annuler_escape")) return null;
		metadata = MetaDocument.setMetaText(metadata, "titre", response);
		if (!paginated) return metadata;
		response = askText(document, Messages.get("auteur_nom"), Messages.get("auteur_nom"), "", true, "auteur");
		if (!response.trim().equals(""))
			metadata = MetaDocument.setMetaText(metadata, "auteur", response);
		return metadata;
	}
	/**
	 * The third argument names what to publish: it may contain "eplw" and/or "html", or be exactly
	 * "question" or "test". The fourth argument is the file name; an empty one returns "". Returns
	 * the user directory plus the last eplw-style file name written, or the directory alone when
	 * none was.
	 */
	public static String writeWeb(EditorCell document, MathElement metadata, MathElement prologue, String spacer, String modifiers) {
		if (modifiers.trim().equals("")) {
			return "";
		}
		document.container.clearAll();
		// The Word-formula level is saved and forced to 0 so writeDocument's licence warning for
		// it cannot appear during a web export; it is restored after the try block.
		int savedLevel = AppState.currentWordFormulas();
		AppState.displayLevel = 0;
		AppState.exportUpdate = false;
		AppState.writing = true;
		String linkPage = "";
		String inner = "";
		try {
			boolean withEplw = spacer.indexOf("eplw") >= 0;
			boolean withHtml = spacer.indexOf("html") >= 0;
			String local = AppState.localPath + AppState.userDirectory();
			int[] payload = new int[1];
			// The eplw copy is uploaded first and registered with its size; a failed upload
			// returns "" and skips the registration.
			if (withEplw) {
				inner = writeDocument(document, true, true, false, prologue, modifiers, "write", "eplw", "", "", payload);
				if (!inner.equals(""))
					sendResult(metadata, inner, payload[0]);
			}
			if (withHtml) {
				// With an eplw twin, the HTML page links to the viewer page and uses the user's
				// site directory as base; HTML alone gets no base, so no eplw link is added.
				if (withEplw) {
					linkPage = "visu_doc_epsilon";
				} else {
					local = "";
				}
				String page = writeDocument(document, true, true, false, MetaDocument.unwrapMetaBlock(prologue), modifiers, "write", "html", linkPage, local, payload);
				if (!page.equals("")) {
					sendResult(metadata, page, payload[0]);
				}
			}
			// Quizzes are published as an eplw file of that type, then, only if it succeeded, as a
			// quiz HTML page linked to the answer page (question) or the test page (test).
			if ((spacer.equals("question")) || (spacer.equals("test"))) {
				inner = writeDocument(document, true, true, false, prologue, modifiers, spacer, "eplw", "", "", payload);
				if (!inner.equals("")) {
					sendResult(metadata, inner, payload[0]);
					String linked = spacer.equals("question") ? "repondre_question" : "passer_test";
					String page = writeDocument(document, true, true, true, prologue, modifiers, spacer, "html", linked, local, payload);
					if (!page.equals("")) {
						sendResult(metadata, page, payload[0]);
					}
				}
			}
			// inner only receives eplw and quiz results, so an HTML-only publication does not
			// rewrite the index.
			if (!inner.equals(""))
				writeIndex(document);
		} catch (Exception exception) {
			StringUtil.log("web_writefile : " + exception.getMessage());
		}
		AppState.displayLevel = savedLevel;
		AppState.writing = false;
		document.container.deleteCell();
		return AppState.userDirectory() + inner;
	}
	/**
	 * The server parameter is parsed with -1 as default; an unparsable value or a missing site
	 * description leaves the stored root unchanged, otherwise it becomes the fifth element of
	 * AppState.siteInfo.
	 */
	private static void updateRootNode() {
		int code = StringUtil.parseIntOrDefault(ServerApi.getParameter("$%racine"), 0, -1);
		if ((code == -1) || (AppState.siteInfo == null))
			return;
		ConsList.setAt(AppState.siteInfo, 4, IntTerm.of(code));
	}
	/**
	 * Publishes the site index: first a small config file "_epsilon" holding "|key=value|" pairs
	 * (site type, site URL, script folder and path, user directory), then index.html rendered in
	 * dynamic or static form depending on whether the site is local. Only a successful index
	 * upload goes on to images and the root update.
	 */
	public static void writeIndex(EditorCell document) {
		document.container.clearAll();
		String cfgIndex = "_epsilon";
		String request = "|type="
			+ MathElement.toVerbatimString(ConsList.second(AppState.siteInfo))
			+ "|url_site=" + AppState.localPath
			+ "|url_php=" + AppState.folderPath
			+ "|path_php_site=" + AppState.phpPath
			+ "|user_dir=" + AppState.userDirName()
			+ "|";
		ServerApi.uploadFile(cfgIndex, request);
		try {
			String name = "index.html";
			AppState.exportDocument = document;
			AppState.exportStarted = false;
			AppState.exportToWeb = true;
			AppState.exportHtml = true;
			AppState.exportXhtml = false;
			AppState.exportForMail = false;
			AppState.exportForClipboard = false;
			AppState.exportImages = null;
			AppState.titleText = "_" + name;
			String serial;
			if (AppState.isLocalSite()) {
				serial = HtmlExporter.indexPage();
			} else {
				serial = HtmlExporter.indexPageStatic();
			}
			if (!sendFile(name, serial)) {
				MessageDialogs.show("err:" + Messages.get("echec_enreg_index"));
			} else {
				writeImages(document, new int[1]);
				updateRootNode();
			}
		} catch (Exception exception) {
			StringUtil.log("web_writefile : " + exception.getMessage());
		}
		document.container.deleteCell();
	}
	/**
	 * values has the form "options|format|name", fields dropping from the left: "a.eplw" is just a
	 * name saved as eplw, "write|html|a" saves a as HTML, and "html|a" takes "html" as options
	 * with the eplw format. The type of document comes from authState.resolveMode(options).
	 */
	private static void writeToFile(String values, boolean interactive) {
		if (warnIfWriting()) return;
		if (values.equals("")) return;
		EditorCell document = EditorCell.activeContainer.getDocument();
		MathElement doc = document.currentValue;
		document.container.clearAll();
		String options = "";
		String format = "eplw";
		String strValues = values;
		int pos = strValues.indexOf("|");
		if (pos >= 0) {
			options = strValues.substring(0, pos);
			strValues = strValues.substring(pos + 1);
		}
		pos = strValues.indexOf("|");
		if (pos >= 0) {
			format = strValues.substring(0, pos);
			strValues = strValues.substring(pos + 1);
		}
		String name = strValues;
		String typeDoc = document.authState.resolveMode(options);
		AppState.writing = true;
		AppState.exportUpdate = false;
		try {
			String result = writeDocument(document, interactive, false, false, doc, name, typeDoc, format, "", "", new int[1]);
			// Only a plain eplw save of type "write" marks the document saved, renames it to the
			// written file and adds it to the recent lists; exports and quiz copies leave the
			// document's own name alone.
			if (!result.equals("") && typeDoc.equals("write") && format.equals("eplw")) {
				document.markSaved();
				document.text = result;
				document.container.setPair(result, "");
				FileStore.updateLists(result, document.symbol);
				document.container.copy();
			}
		} catch (Exception exception) {
			StringUtil.log("writefile : " + exception.getMessage());
		}
		AppState.writing = false;
		document.container.deleteCell();
	}
	/**
	 * Returns null when the container refuses a new sheet; only a created sheet advances the
	 * counter, so default names run "document1", "document2" with the localized prefix.
	 */
	public static EditorCell newDocument(String argument, boolean fullContent) {
		EditorCell document = EditorCell.activeContainer.newSheet(fullContent);
		if (document != null) {
			EditorCell.cellCount++;
			document.defaultText = Messages.get("document") + EditorCell.cellCount;
			document.text = "";
			document.authState.setMode(argument, TagKeys.tagDocument);
		}
		return document;
	}
	/**
	 * Pending edits of the current cell are committed first. The new cell is initialised by
	 * running empty text through runBuffer with the header read, which yields an empty subsection,
	 * then marked saved, titled and shown. A refused sheet returns null and document keeps its old
	 * value.
	 */
	public EditorCell openDocument(String argument, boolean fullContent) {
		if (document != null) document.container.commitEdits();
		EditorCell created = newDocument(argument, fullContent);
		if (created != null) {
			document = created;
			runText("", "", true, false);
			document.markSaved();
			updateTitle(document);
			EditorCell.activeContainer.setSheetVisible(document, true);
			document.container.undoAll();
			document.container.refreshAll(true);
		}
		return created;
	}
	/**
	 * Opens the file named by the argument in a new sheet and returns true only when the text was
	 * loaded. "readstartfile" sets restore to 0, which silences the already-open, missing-file and
	 * unhandled-command messages. A file already open just brings its sheet forward.
	 */
	private boolean readFile() {
		document.container.commitEdits();
		int restore = command.equals("readstartfile") ? 0 : 1;
		boolean reached = false;
		boolean[] closed = new boolean[1];
		EditorCell.activeContainer.clearAll();
		AppState.reading = true;
		try {
			argument = StringUtil.cleanPath(argument);
			// Up to two leading "|"-separated fields are dropped, so "x|y|notes" and "notes" both
			// name notes.
			int pos = argument.indexOf("|");
			if (pos >= 0) {
				argument = argument.substring(pos + 1);
			}
			pos = argument.indexOf("|");
			if (pos >= 0) {
				argument = argument.substring(pos + 1);
			}
			String doc = argument;
			MathElement result = FileStore.findByName(doc);
			if (result != null) {
				EditorCell opened = document.container.sheetAt(IntTerm.intValueOf(result));
				if (opened != null) {
					returnToDocument(opened);
					EditorCell.activeContainer.deleteCell();
					if (restore != 0) {
						MessageDialogs.show(Messages.get("fic_deja_ouvert"));
					}
					return true;
				}
			}
			// A name with no extension that is not a file is retried with ".eplw"; an empty name
			// is left as is and then reported missing.
			if (!FileStore.isFile2(doc) && !doc.equals("") && StringUtil.indexOfExtensionMark(doc) == -1)
				doc += ".eplw";
			if (FileStore.isFile2(doc)) {
				StringBuffer data = readTextFile(doc);
				// The header test uses the start of the buffer, which readInto has already
				// stripped of leading blanks and control characters. LaTeX text is converted
				// before parsing, and Tokens.unhandled is cleared first so only this file's
				// unconverted commands are listed.
				boolean isLegacy = StringUtil.containsAt("\\documentclass", data, 0);
				boolean isEpsilon = StringUtil.containsAt("<?epsilon", data, 0);
				Tokens.unhandled = null;
				if (isLegacy) {
					data = Tokens.convertLatex(data);
				}
				if (data.length() > 0) {
					EditorCell created = document.container.newSheet(false);
					if (created != null) {
						document = created;
						document.text = doc;
						reached = runBuffer(doc, data, isEpsilon, isLegacy, true, true);
						if (reached) {
							if ((Tokens.unhandled != null) && (restore != 0)) {
								showPairs(Messages.get("commandes_non_traitees"), Tokens.unhandled);
							}
							document.defaultText = doc;
							// The file name is kept as the save name only for epsilon files
							// outside read and end-of-test modes; a LaTeX import or a quiz in
							// those modes keeps an empty name, so a later save asks for one, while
							// defaultText still shows the file name.
							if (isEpsilon && (!document.authState.readMode && !document.authState.endTestMode))
								document.text = doc;
							else
								document.text = "";
							FileStore.updateLists(doc, document.symbol);
							document.container.apply();
							document.container.copy();
							document.container.shiftRight();
							document.container.refreshAll(true);
						} else {
							// A failed load closes the sheet just created, so no empty sheet is
							// left behind.
							closeDocument(false, false, closed);
						}
					}
				}
			} else {
				if (restore != 0) {
					MessageDialogs.show(Messages.get("fic_existe_pas") + " : " + doc);
				}
				// A missing file is dropped from the recent-files list, and the list is saved at
				// once.
				AppState.recentFilesData = FileStore.remove(doc, AppState.recentFilesData);
				FileStore.saveDataFiles();
				document.container.copy();
			}
		} catch (Exception exception) {
			StringUtil.log("readfile : " + exception.getMessage());
			exception.printStackTrace();
		}
		AppState.reading = false;
		EditorCell.activeContainer.deleteCell();
		return reached;
	}
	/**
	 * True when either the epsilon header or a LaTeX \documentclass starts the buffer.
	 */
	private static boolean hasEpsilonHeader(StringBuffer body) {
		if ((StringUtil.containsAt("<?epsilon", body, 0)) || (StringUtil.containsAt("\\documentclass", body, 0)))
			return true;
		return false;
	}
	/**
	 * Chooses the charset from the first 500 characters. An ASCII read comes first. Without a
	 * header at the start, a UTF-8 read follows: a byte order mark or a UTF-8 charset declaration
	 * means UTF-8, and an ISO-8859-1 declaration rules it out. If it is still undecided, the
	 * dialog decides, and confirming reads Western (ISO-8859-1). The whole file is then read again
	 * with the chosen charset.
	 */
	private static StringBuffer readTextFile(String name) {
		String unicodeCharset = "charset=UTF-8";
		String unicodeHeader = "charset=UTF8";
		String latinText = "charset=ISO-8859-1";
		StringBuffer data = new StringBuffer();
		boolean unicode = readInto(name, "ASCII", 500, data);
		boolean latin = true;
		if (!hasEpsilonHeader(data)) {
			unicode = readInto(name, "UTF-8", 500, data) || (data.indexOf(unicodeCharset) >= 0) || (data.indexOf(unicodeHeader) >= 0);
			latin = !unicode && (data.indexOf(latinText) >= 0);
		}
		if (!hasEpsilonHeader(data) && !unicode && !latin) {
			unicode = !MessageDialogs.confirm("", Messages.get("ouvre_occidental"));
		}
		readInto(name, (unicode ? "UTF-8" : "ISO-8859-1"), 0, data);
		return data;
	}
	/**
	 * Reads the file with the given charset into output, replacing its contents. maximum 0 means
	 * the whole file; otherwise reading stops after that many characters, counting the dropped
	 * ones. Returns true only when the first character is the byte order mark U+FEFF (65279). Any
	 * read error leaves output empty and returns false.
	 */
	private static boolean readInto(String name, String charset, int maximum, StringBuffer output)	{
		int current;
		int total;
		BufferedReader reader = null;
		boolean containsUnicodeMarker;
		containsUnicodeMarker = false;
		output.setLength(0);
		total = 0;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(name), charset));
			current = reader.read();
			// skip a byte order mark
			if (current == 65279) {
				containsUnicodeMarker = true;
				current = reader.read();
			}
			// Leading characters from 0 to 32 (spaces, tabs, line ends and other control codes)
			// are skipped, so a header preceded by blank lines still starts at index 0.
			while ((current >= 0) && (current <= 32))
				current = reader.read();
			while ((current >= 0) && ((maximum == 0) || (total < maximum))) {
				// Control characters other than line feed and carriage return are dropped, but
				// each still counts toward maximum.
				if ((current >= 32) || ((char)current == '\n') || ((char)current == '\r'))
					output.append((char)current);
				total++;
				current = reader.read();
			}
			reader.close();
		} catch (Exception exception) {
			output.setLength(0);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception exception) {}
		}
		return containsUnicodeMarker;
	}
	/**
	 * Builds a tagContenu atom with the block's body and label holding a copy of its children, the
	 * form toXmlDocument receives for a mail check.
	 */
	private static MathElement wrapResult(MathElement block) {
		MathElement formula = block.getBody();
		MathElement content = block.getFirst();
		MathElement result = ConsList.copy(content);
		result = MathAtom.create(TagKeys.tagContenu, formula, result, block.getLabel());
		return result;
	}
	/**
	 * A document is returned as is; anything else is wrapped in a section and then in a one-child
	 * document with the same body and label.
	 */
	private static MathElement wrapAsParagraph(MathElement block) {
		if (block.getType() == TagKeys.tagDocument) return block;
		MathElement formula = block.getBody();
		MathElement result = LayoutBox.wrapInSection(block, formula);
		result = MathAtom.create(TagKeys.tagDocument, formula, new ConsList(result), block.getLabel());
		return result;
	}
	/**
	 * Sends the current document by mail through the server. The export flags are set for a mail
	 * HTML export. An empty serialization aborts before anything is sent, and the finally block
	 * still runs deleteCell on the container, even on that early return.
	 */
	private void sendMail(EditorCell document, String doctype) {
		AppState.exportDocument = document;
		AppState.exportStarted = false;
		AppState.exportToWeb = false;
		AppState.exportHtml = true;
		AppState.exportXhtml = false;
		AppState.exportForMail = true;
		AppState.exportForClipboard = false;
		AppState.titleText = "";
		AppState.exportImages = null;
		String type = document.authState.resolveMode(doctype);
		try {
			document.container.clearAll();
			MathElement item = wrapAsParagraph(document.currentValue);
			if (MathElement.toXmlDocument(document, '-', false, 1, type, wrapResult(item), 'F', true, true, false).equals("")) return;
			if (AppState.referer == null) AppState.referer = "1";
			// The mode is switched to "read" only while the mail version is built and then set
			// back, so the sender's editing mode survives.
			String items = document.authState.mode;
			document.authState.setMode("read", item.getType());
			MathElement built = QuizScoreBuilder.build(document, item, -1);
			document.authState.setMode(items, built.getType());
			String warning = "";
			String replyTo = "";
			String code = "";
			String sender;
			// With AppState.usesSsl the message goes out under a fixed anonymous sender with a
			// warning naming the real address; otherwise the address is the sender itself.
			if (AppState.usesSsl) {
				sender = "anonymous@mailer.example";
				warning = Messages.get("anon_message") + " " + AppState.cacheKey + " "
					+ Messages.get("avertissement_ad") + " "
					+ Messages.get("anon_via") + " " + sender;
			} else {
				sender = AppState.cacheKey;
			}
			if (!AppState.hostName.equals("")) replyTo = AppState.hostName;
			if (!AppState.portText.equals("")) code = AppState.portText;
			StringBuffer head = new StringBuffer();
			StringBuffer body = new StringBuffer();
			HtmlExporter.mailHeader(built, head, "", warning);
			HtmlExporter.mailBody(document, built, false, true, "", body, "", warning, "", "");
			// A fresh identifier ties the attached images to the body so they can be sent as one
			// message.
			String firstPart = IdGenerator.newId();
			HtmlExporter.attachImages(document, body, firstPart);
			try {
				String message = ServerApi.sendMail(AppState.sessionId, AppState.userAgent, head.toString(), body.toString(), sender, replyTo, code, firstPart, AppState.referer);
				// Exactly "ok" counts as sent; any other reply is passed on as the failure text,
				// and an exception uses the "erreur_envoi" key.
				if (message.equals("ok"))
					mailSent();
				else
					mailFailed(message);
			} catch (Exception exception) {
				mailFailed("erreur_envoi");
			}
		} catch (Exception exception) {
			StringUtil.log("erreur envoi");
			exception.printStackTrace();
			return;
		} finally {
			document.container.deleteCell();
		}
	}
	/**
	 * The forum post is typed "question" only in question mode with at least one question present,
	 * "read" otherwise. An empty serialization posts nothing. With the new-item flag set, the
	 * argument goes along with the post and editing is enabled again.
	 */
	private void postForum(EditorCell document) {
		MathElement item = MathAtom.content(document.currentValue);
		MathElement blocks = MathAtom.create(TagKeys.tagContenu, null, new ConsList(item), item.getLabel());
		String type = "read";
		if (document.authState.questionMode && QuizScoreBuilder.hasQuestions(blocks)) {
			type = "question";
		}
		String body = MathElement.toXmlDocument(document, '-', false, 1, type, blocks, 'F', true, true, false);
		if (body.equals("")) return;
		if (MathElement.combineNodes(document.authState.mainElements, TagKeys.tagNewItemForum) == TagKeys.tagVrai) {
			ServerApi.postForum(body, argument);
			document.container.enableEditing();
		} else {
			ServerApi.postForum(body, "");
		}
	}
	/** Closes a page other than a document (home, explorer, meta...) by going back to the document. */
	public static void closeDocument(EditorCell page) {
		returnToDocument(page);
	}
	/**
	 * Whatever cell is passed, the first sheet of its container is shown; errors are only logged.
	 */
	public static void returnToDocument(EditorCell document) {
		try {
			showPanel(document.container.firstSheet());
		} catch (Exception exception) {
			StringUtil.log("Erreur retourDocument : " + exception.getMessage());
			exception.printStackTrace();
		}
	}
	/**
	 * Gives the sheet write rights in mainElements, shows it and puts the current folder in its
	 * title pair, then runs a nested "afficherPanneau" command, which reaches showMainPanel. A
	 * null cell does nothing.
	 */
	public static void showPanel(EditorCell document) {
		if (document == null) return;
		MathElement.insertNode(document.authState.mainElements, TagKeys.tagVrai, TagKeys.tagCanWrite);
		EditorCell.activeContainer.redoAll();
		EditorCell.activeContainer.setSheetVisible(document, false);
		document.container.setPair(AppState.currentFolder, "");
		new CommandProcessor(document, "afficherPanneau", "", "", 0, 0).process();
	}
	public static void updateTitle(EditorCell document) {
		if (document.kind.equals("document")) {
			String notepad = document.getDisplayText();
			document.container.setPair(notepad, "");
		} else if (document.kind.startsWith("meta-")) {
			document.container.setPair("", "\u00a4");
		} else if (!document.kind.equals("explorateur")) {
			document.container.setPair("", "");
		}
	}
	/**
	 * With exitApplication and no live count the program exits at once. A connected session with
	 * no live count keeps the current cell. Otherwise findNextDocument picks the cell to show,
	 * which is then refreshed.
	 */
	private EditorCell closeDocument(boolean interactive, boolean exitApplication, boolean[] terminate) {
		int liveCount = EditorCell.activeContainer.count();
		if (exitApplication && (liveCount == 0)) {
			System.exit(0);
			return document;
		}
		if (AppState.isConnected() && (liveCount == 0)) {
			return document;
		}
		EditorCell next = findNextDocument(interactive, exitApplication, terminate);
		next.container.shiftRight();
		next.container.copy();
		next.container.refreshAll(true);
		return next;
	}
	/**
	 * Starts from the container's first sheet and closes sheets one by one until it can stop,
	 * returning the cell to show. terminate[0] ends true only when the search ran out of sheets.
	 * Live sheets are left through LiveActions, and a sheet without a "fermer" item stops the
	 * search. An interactive close also stops once an overwrite was refused (quitRequested).
	 */
	private EditorCell findNextDocument(boolean interactive, boolean exitApplication, boolean[] terminate) {
		EditorCell main = document.container.firstSheet();
		if (document != main)
			document = main;
		terminate[0] = true;
		while (true) {
			EditorCell panel = document.container.firstSheet();
			if (panel != document) {
				document = panel;
				if (document.depth == 0) showPanel(document);
			}
			// On every pass the current sheet is examined again after the close action, because
			// LiveActions or the container may have changed which sheet is first.
			if (document.depth > 0) {
				LiveActions.handle(document, "fermer_live_sans_con");
			} else if (!document.container.hasItem("fermer")) {
				terminate[0] = false;
				return document;
			}
			if (interactive && quitRequested) {
				terminate[0] = false;
				return document;
			}
			EditorCell candidate = document.container.nextSheet();
			// With no next sheet the program exits when quitting; otherwise a connected user gets
			// the home screen and anyone else a new empty document.
			if (candidate == null) {
				if (exitApplication) {
					System.exit(0);
					continue;
				}
				if (AppState.isConnected()) {
					document = EditorCell.selectedCell;
					HomeScreen.show(document, false, true);
				} else {
					document = openDocument("write", false);
				}
				return document;
			}
			document = candidate;
			updateTitle(document);
			// A non-interactive close stops after one step and shows the next sheet.
			if (!interactive) {
				returnToDocument(document);
				return document;
			}
		}
	}
	/**
	 * Returns an access code, and processCommand allows writing only when it is above 0. Live
	 * depth 0 gives 2. Depth 1 gives 0, and depth 2 gives 2 only when locked. Depth 10 gives 0 for
	 * the main panel and 2 elsewhere. Other depths such as 5 depend on where the cursor and
	 * selection are. For example, at depth 5, deleting a selected protected block outside
	 * sourceValue gives 1.
	 */
	public static int checkAccess(EditorCell document, String fieldSelector, String argument, boolean attemptWrite, boolean attemptSimpleWrite, MathElement argument2, MathElement argument3, MathElement argument4) {
		if (document.depth == 0) return 2;
		if (document.depth == 1) return 0;
		if (document.depth == 2) {
			if (document.locked) return 2;
			return 0;
		}
		if (document.depth == 10) {
			if (document.tag.equals("principal")) return 0;
			return 2;
		}
		// With no formula given, the document's own value, cursor copy and selection copy are
		// used.
		if (argument2 == null) {
			argument2 = document.currentValue;
			argument3 = ConsList.copy(document.spanValue);
			argument4 = ConsList.deepCopy(document.selection);
		}
		if (argument3 != TagKeys.tagRien) {
			// A plain Enter with both write flags off and nothing queued gets 1 before any source
			// check; callers pass commentMode and answerMode as those flags.
			if (argument.equals("\n") & !attemptWrite && !attemptSimpleWrite && document.queuedCount() == 0) return 1;
			if (CellLookup.access(document.sourceValue, argument3) == TagKeys.tagContient) return 2;
		}
		if (argument4 != TagKeys.tagRien) {
			if (CellLookup.access(document.sourceValue, argument4) == TagKeys.tagContient) return 2;
			// Deleting, cutting or pasting a layout box or a protected block gives 1 even outside
			// sourceValue.
			if ("suppr".equals(fieldSelector) && ("del".equals(argument) || "bs".equals(argument))
					|| "copiercoller".equals(fieldSelector) && ("couper".equals(argument) || "coller".equals(argument))) {
				MathElement block = CellLookup.at(argument4, argument2);
				if ((block instanceof LayoutBox) || (MathAtom.isProtected(block)))
					return 1;
			}
		}
		return 0;
	}
	/**
	 * Runs only while a hint is pending (AppState.waitingForHint); true means the command is fully
	 * handled, false lets process() go on, possibly with a rewritten command. escape, mousedown
	 * and doubleclic clear the choice, and become a logical undo when AppState.cancelled was set.
	 */
	private boolean handleSpecialCommand() {
		// the release only while the popup is still to be built; once shown, a drop's release goes on
		if (command.equals("mouseup") && AppState.waitingForAnswer) {
			document.popupVisible = false;
			redrawMode = 'T';
			return true;
		} else if (command.equals("escape") || command.equals("mousedown") || command.equals("doubleclic")) {
			boolean reopen = AppState.cancelled;
			document.savedCandidates = null;
			AppState.clearChoice();
			if (document.selection != TagKeys.tagRien) document.spanValue = TagKeys.tagRien;
			if (!reopen) return true;
			command = "undoredo";
			argument = "undo_logique";
		} else if (command.equals("insere")) {
			// AppState.lastError may carry a candidate number; -1 when it is not a number means no
			// candidate is selected.
			int searchFrom = StringUtil.parseIntOrDefault(AppState.lastError, 0, -1);
			// Enter accepts the pending choice: the saved list comes back, the chosen candidate is
			// selected, and the command turns into an explanation request.
			if (argument.equals("\n")) {
				AppState.waitingForAnswer = false;
				if (AppState.waitingForHint) {
					document.candidates = document.savedCandidates;
					document.popupVisible = false;
					if (searchFrom > -1) selectBlock(searchFrom);
				}
				command = "expliquer";
			} else {
				// Any other inserted text is swallowed until an earlier edit set AppState.sentOk.
				if (!AppState.sentOk) return true;
				AppState.waitingForAnswer = false;
				if (Settings.beta) document.container.removeNamed("home");
			}
		}
		return false;
	}
	/**
	 * Entry point of a command. It returns true when the command changed something worth
	 * recording. The live start date and left operand are captured before any work, because
	 * processCommand passes them to TreeEditor.mergeLive when merging a live edit.
	 */
	public boolean process() {
		Date saved = document.startDate;
		MathElement stored = document.leftOperand;
		quitRequested = false;
		// Quitting closes every sheet and returns false, so nothing is recorded.
		if (command.equals("quitter")) {
			boolean[] done = new boolean[1];
			closeDocument(true, true, done);
			return false;
		}
		// A zoom-style edit with no selection only toggles the document's style.
		if (command.equals("edite") && document.selectionRange() == TagKeys.tagRien && DeletionHelper.isZoomCommand(argument)) {
			document.toggleStyle(argument);
			return false;
		}
		if (argument == null) argument = "";
		// The argument is the new size; a non-numeric one falls back to 65. Layout is marked dirty
		// and no undo step is taken.
		if (command.equals("changezoom")) {
			document.size = StringUtil.parseIntOrDefault(argument, 0, 65);
			redrawMode = 'T';
			AppState.layoutDirty = true;
			needsRedraw = true;
			saveUndo = false;
			return true;
		}
		if (AppState.waitingForHint) {
			if (handleSpecialCommand()) {
				return true;
			}
		}
		if (command.equals("escape")) return false;
		// Snapshot of the state before the command: the cursor is copied and the selection
		// deep-copied, so access checks and edits see the pre-command positions even when the
		// command moves the document's own fields.
		MathElement formulaA = document.currentValue;
		MathElement formulaB = ConsList.copy(document.spanValue);
		MathElement formulaC = ConsList.deepCopy(document.selection);
		if (command.equals("insere")) {
			// Colour and frame names typed as text are handled as formatting edits.
			if (argument.equals("rouge") ||
				argument.equals("orange") ||
				argument.equals("bleu") ||
				argument.equals("vert") ||
				argument.equals("noir") ||
				argument.equals("xxx") ||
				argument.equals("cadre")) {
				command = "edite";
			}
		}
		// In a multi-user live sheet (depth 5) an editing command first takes the hand. Copying, a
		// plain Enter in a chat, and deleting a selection whose block is protected or locked
		// (canDelete) do not.
		if (document.depth == 5) {
			boolean canDelete = false;
			if (command.equals("suppr")) {
				if (document.selection != TagKeys.tagRien) {
					if (ConsList.car(document.selection) == TagKeys.tagExpression) {
						MathElement block = ConsList.cdr(document.selection);
						MathElement block2 = CellLookup.at(block, document.currentValue);
						if (MathAtom.isProtected(block2)) {
							canDelete = true;
						} else {
							canDelete = document.isSelectionLocked();
						}
					}
				}
			}
			boolean insertInChat = argument.equals("\n") & !commentMode && !answerMode && (document.queuedCount() == 0);
			if ((command.equals("insere") && (!insertInChat))
					|| command.equals("edite")
					|| (command.equals("suppr") && (!canDelete))
					|| command.equals("importImage")
					|| command.equals("calculer")
					|| (command.equals("copiercoller") && !argument.equals("copier"))
					|| command.equals("expliquer")) {
				LiveActions.handle(document, "prendre_main_live");
			}
		}
		boolean accepted = processCommand(formulaA, formulaB, formulaC, saved, stored);
		// A command that left no value is undone logically once more, but only while MouseEditor
		// is active; otherwise the command fails.
		if (document.currentValue == null) {
			if (!MouseEditor.active) return false;
			StringUtil.log("Traite : expression nulle");
			command = "undoredo";
			argument = "undo_logique";
			accepted = processCommand(document.currentValue, ConsList.copy(document.spanValue), ConsList.deepCopy(document.selection), saved, stored);
		}
		if (accepted) {
			if (saveUndo) UndoHistory.current(document);
			// The image list is rebuilt from the new value after every accepted command, so
			// exports always see the current images.
			document.setImages(MathElement.combineNodes(document.currentValue, TagKeys.tagImages));
			if (document.tag.equals("principal") && !command.equals("mousemove") && !command.equals("affiche"))
				updateTitle(document);
		}
		return accepted;
	}
	/**
	 * Runs the command through one long if-else chain. Branches that return early report their own
	 * result. The others leave a candidate list in output, which the common tail orders, installs
	 * and records. Any exception clears the cursor and selection and returns false.
	 */
	private boolean processCommand(MathElement formulaA, MathElement formulaB, MathElement formulaC, Date saved, MathElement stored) {
		try {
			StringUtil.trace("traite " + command);
			MathElement output = null;
			document.resetEditableCache();
			int access = checkAccess(document, command, argument, commentMode, answerMode, formulaA, formulaB, formulaC);
			// Writing needs editing allowed by the mode, an access code above 0, and a panel other
			// than "info".
			boolean canWrite = document.authState.isEditingAllowed() && access > 0 && !document.tag.equals("info");
			// While AppState.forceReload is set, every command except the mail, forum, font,
			// link-panel and connection ones is refused.
			if (isBlockedByDialog()) return false;
			// Only a vertical move keeps cellIndex; anything else resets it to -10000.
			if (!command.equals("mvt") || (!argument.equals("haut") && !argument.equals("bas"))) {
				document.cellIndex = -10000;
			}
			boolean editable = document.isEditableCached(canWrite);
			// A numeric argument selects that candidate directly. Without one, two or more
			// candidates open the choice popup. Fewer candidates return false.
			if (command.equals("autrement")) {
				int index = StringUtil.parseIntOrDefault(argument, 0, -1);
				if (index > -1) {
					return selectBlock(index);
				}
				if (ConsList.length(document.candidates) > 1) {
					AppState.waitingForAnswer = true;
					// the list the choice popup shows, and that Enter or a forced choice goes back to
					document.savedCandidates = document.candidates;
					needsRedraw = true;
					return true;
				}
				return false;
			}
			// While a hint is pending, a move removes the container item named by the argument;
			// with the experimental setting on, this happens only in answer mode.
			if (AppState.waitingForHint && command.equals("mvt")
					&& ((answerMode && Settings.experimental) || !Settings.experimental)) {
				document.container.removeNamed(argument);
				return true;
			}
			// Any command outside this list of passive ones drops the pending hint and the
			// candidate list.
			if (AppState.waitingForHint
					&& !command.equals("autrement")
					&& !command.equals("mousemove")
					&& !command.equals("mouseup")
					&& !command.equals("mousedrag")
					&& !command.equals("resize")
					&& !command.equals("scroll")
					&& !command.equals("petitscroll")
					&& !command.equals("rafraichir")
					&& !command.equals("options")) {
				AppState.waitingForHint = false;
				document.candidates = null;
			}
			// An argument that is not "annuler" and does not start with a digit is a transition
			// message, not a language number.
			if (command.equals("changelangue")) {
				saveUndo = false;
				if (!argument.equals("annuler") && (argument.length() < 1 || !Character.isDigit(argument.charAt(0)))) {
					return handleTransition(argument);
				}
				return LanguageLoader.load(document, argument);
			}
			if (command.equals("traitecontacts")) {
				ContactCommands.handle(document, argument, "", "", null);
				return false;
			}
			if (command.equals("options")) {
				return setOption(argument);
			}
			// The candidate index is reset to 0 so a new result list starts at its first entry. It
			// is restored only when a command produces no output or is a mouse move.
			int candidateIndex = document.candidateIndex;
			document.candidateIndex = 0;
			// A double click that MouseEditor does not use becomes an ordinary mouse down.
			if (command.equals("doubleclic")) {
				if (MouseEditor.doubleClick(this)) return true;
				command = "mousedown";
			}
			// Enter in a chat panel sends only when the main document has no members, holds the
			// hand, or needs no hand (free order or a valid signature, as for the send button).
			// Otherwise it is inserted as text.
			if (Settings.useSymbols && command.equals("insere") && argument.equals("\n")
					&& !summaryMode && !commentMode && !answerMode && document.tag.equals("chat")) {
				// owner is the container's first sheet; its members, lock, cursor order and
				// signature decide whether Enter sends. The send-on-Enter behaviour itself is
				// switched by the "envoi_chat_entree" option (Settings.useSymbols).
				EditorCell owner = document.container.firstSheet();
				if (ConsList.length(owner.parent) < 1 || owner.locked || owner.cursorOrder < 1 || owner.isSignatureValid()) {
					ChatWriter.send(document, owner);
					redrawMode = 'T';
					return true;
				}
			}
			// Without write access undoredo falls through to the final else, where it is logged as
			// unknown and refused.
			if (command.equals("undoredo") && canWrite) {
				return UndoHistory.undoRedo(this, document);
			}
			if (command.equals("mousemove")) {
				document.candidateIndex = candidateIndex;
				saveUndo = false;
				return MouseEditor.mouseMove(this);
			}
			// A mouse down that hits several candidates only stores and orders them, tagged as
			// operators, and waits for the choice. A single result goes on to the common tail like
			// an edit.
			if (command.equals("mousedown")) {
				output = MouseEditor.mouseDown(this);
				if (document.selection == TagKeys.tagRien) needsRedraw = true;
				document.handler = UndoHistory.record(document, command);
				if (output == null) return true;
				if (ConsList.cdr(output) != null) {
					processSelection(document, command, output, formulaA, TagKeys.tagOperateur);
					return true;
				}
			} else if (command.equals("mouseup")) {
				output = MouseEditor.mouseUp(this, editable);
			} else if (command.equals("mousedrag")) {
				MouseEditor.mouseDrag(this);
				document.handler = UndoHistory.record(document, command);
				needsRedraw = true;
				return true;
			} else if (command.equals("selectall")) {
				CaretNavigator.selectAll(this);
				return true;
			} else if (command.equals("mvt")) {
				if (!CaretNavigator.move(this)) return false;
				document.handler = UndoHistory.record(document, command);
				KeyNavigation.scrollToCaret(this);
				redrawMode = 'C';
				needsRedraw = true;
				return true;
			} else if (command.equals("rafraichir")) {
				return refresh();
			} else if (command.equals("resize")) {
				saveUndo = false;
				KeyNavigation.resize(this);
				document.container.selectEverything();
				document.container.shiftRight();
				return true;
			} else if (command.equals("scroll")) {
				saveUndo = false;
				KeyNavigation.scroll(this);
				return true;
			} else if (command.equals("petitscroll")) {
				saveUndo = false;
				return false;
			} else if (command.equals("reafficher")) {
				redisplay(argument);
				document.container.runAction(this);
				return false;
			} else if (command.equals("affiche")) {
				return runText("", argument, false, false);
			} else if (command.equals("afficherPanneau")) {
				return showMainPanel();
			} else if (command.equals("ajoutpara")) {
				insertCommand(argument, true);
				return true;
			} else if (command.equals("exemples")) {
				insertExamples(argument);
				return true;
			} else if (command.equals("message_accueil")) {
				HomeScreen.show(document, false, false);
				return false;
			} else if (command.equals("writefile")) {
				writeToFile(argument, false);
				return false;
			} else if (command.equals("writefileAs")) {
				writeToFile(argument, true);
				return false;
			} else if (command.equals("donner_la_main")) {
				if (!document.kind.equals("document")) return false;
				document = document.container.firstSheet();
				document.container.mergeCells();
				if (document.getTitle().equals("") && argument.equals("1") && document.waitingCount() == 0) return false;
				if (!document.getTitle().equals("")
						&& !MessageDialogs.confirm("", "Interrompre " + document.getTitle() + " ?")) return false;
				if (argument.equals("1")) {
					ContactCommands.handle(document, "donner_la_main", "", "", null);
				} else {
					LiveActions.giveHand(document, "0", "0");
				}
				AppState.handChanged = true;
				return false;
			} else if (command.equals("baisser_la_main")) {
				if (!document.kind.equals("document")) return false;
				document = document.container.firstSheet();
				if (argument.equals("all")) {
					LiveActions.lowerAllHands(document, argument);
					return false;
				}
				ContactCommands.handle(document, "baisser_la_main", "", "", null);
				return false;
			} else if (command.equals("lever_la_main")) {
				document = document.container.firstSheet();
				LiveActions.raiseHand(document, argument);
				return false;
			} else if (command.equals("traite_live")) {
				LiveActions.handle(document, argument);
				return false;
			} else if (command.equals("webwriteas")) {
				if (argument.equals("null")) return false;
				if (argument.startsWith("info-live:")) {
					showAnalysisError(document, argument);
					return false;
				}
				if (argument.equals("live-inactivity")) {
					setLiveInactivity();
					document.inactivityAsked = true;
					return false;
				}
				// Pausing sets maxValue to -2; resuming restores 1 for depth 1 and 2 otherwise.
				if (argument.equals("pause")) {
					if (document.paused) {
						document.paused = false;
						if (document.depth == 1) document.maxValue = 1;
						else document.maxValue = 2;
					} else {
						document.paused = true;
						document.maxValue = -2;
					}
					document.container.refreshAll(true);
					return false;
				}
				if (!argument.endsWith("pseudo") && !argument.startsWith("live_sans_con") && !document.dirty) {
					return saveOnWeb(formulaA, argument);
				}
				// A chat started without a connection first opens a fresh document and works on
				// it.
				if (argument.startsWith("live_sans_con-chat")) {
					EditorCell fresh = openDocument("write", false);
					if (fresh == null) return false;
					document = fresh;
				}
				LiveActions.handle(document, argument);
				needsRedraw = true;
				redrawMode = 'T';
				return true;
			} else if (command.equals("document")) {
				document.container.commitEdits();
				EditorCell doc = document.container.sheetAt(StringUtil.parseIntOrDefault(argument, 0, 0));
				if (doc == null) {
					MessageDialogs.show("Ce document n'existe pas");
					return false;
				}
				returnToDocument(doc);
				return false;
			} else if ((command.equals("readstartfile") ||
				command.equals("readfile") ||
				command.equals("importTexte")) && document.authState.isSolutionReady()) {
				return readFile();
			} else if (command.equals("editer") && document.authState.canEdit()) {
				output = replyEmail(document);
				needsRedraw = true;
			} else if (command.equals("nouveau")) {
				if (argument.equals("onglet")) {
					openDocument("write", true);
					return true;
				}
				openDocument("write", false);
				return true;
			} else if (command.equals("readIoW")) {
				if (argument.length() > 0)
					return runText("", argument, false, false);
				return false;
			} else if (command.endsWith("_favoris")) {
				return handleFavorites();
			} else if (command.equals("readURL-new")) {
				int id = argument.indexOf(" ");
				if (id >= 0) argument = argument.substring(0, id);
				return WorkspaceExplorer.openUrl(document, argument, true);
			} else if (command.equals("readURL")) {
				StringBuffer body = ServerApi.download(argument);
				String errorType = "\u00b5qError";
				String err2 = "&qw*8?+w=]#";
				String message = Messages.get("erreur");
				if (!body.substring(0, errorType.length()).equals(errorType)
					&& !body.substring(0, err2.length()).equals(err2)) {
					AppState.remoteRead = AppState.isRemote();
					if (!runBuffer("", body, true, false, true, false)) closeDocument(false, false, new boolean[1]);
					AppState.remoteRead = false;
					return true;
				}
				// On an error, a live unlocked sheet returns quietly. Otherwise, when the current
				// cell has no value, document moves to the next sheet and the error message is
				// shown.
				if (document.depth != 0 && !document.locked) return false;
				if (document.currentValue == null)
					document = document.container.nextSheet();
				MessageDialogs.show(message);
				return false;
			} else if (command.equals("expliquer")) {
				// The command's modes are widened by the document's own flags: strict counts as
				// answer mode, autoCommit as summary mode and blinking as comment mode.
				output = Explainer.explain(formulaA, document.spanValue, document.selection, UndoHistory.explainContext(document), answerMode || document.strict, summaryMode || document.autoCommit, commentMode || document.blinking);
				document.explanation = TagKeys.tagRien;
				document.explaining = false;
				redrawMode = 'T';
				needsRedraw = true;
				if (output != null) {
					UndoHistory.markExplained(document);
				}
			} else if (command.equals("imprimer")) {
				document.container.clearAll();
				new PrintManager().showPrintDialog();
				document.container.deleteCell();
				redrawMode = 'T';
				return true;
			} else if (command.equals("fermer")) {
				if (document.kind.equals("meta-upload")) {
					MathElement meta = MetaDocument.stripMetaKeepAll(document.currentValue);
					document = document.container.sheetNamed("explorateur");
					sendResult(meta, AppState.uploadedFile, AppState.uploadedSize);
					writeIndex(document);
					WorkspaceExplorer.show(document);
				} else if (!document.kind.equals("meta-save") && !document.kind.equals("meta-doc")) {
					if (document.kind.equals("document")) {
						document.container.commitEdits();
						closeDocument(false, false, new boolean[1]);
					} else if (document.kind.equals("accueil")) {
						returnToDocument(document);
					} else if (document.kind.equals("traduction")) {
						// The question is asked only when there is one translation entry and the
						// sheet differs from its base. Choice 2 keeps the sheet, choice 0 shows a
						// hint and keeps it, and any other choice closes it.
						boolean close = !(Messages.entryCount == 1 && document.translationBase != document.currentValue);
						if (!close) {
							int choice = MessageDialogs.confirmChoice("", Messages.get("enreg_traduc_avant"));
							if (choice == 2) {
								close = false;
							} else if (choice == 0) {
								MessageDialogs.show(Messages.get("utilise_menu_traduc"));
							} else {
								close = true;
							}
						}
						if (close) {
							returnToDocument(document);
						}
					} else {
						returnToDocument(document);
					}
				} else {
					MathElement meta = MetaDocument.stripMetaKeepAll(document.currentValue);
					document = document.container.firstSheet();
					document.meta = meta;
					showPanel(document);
				}
			} else if (command.equals("explorateur")) {
				// Offline, the explorer only shows the offline message; online, the explorer first
				// tries the argument as one of its own menu actions.
				if (AppState.offline) {
					MessageDialogs.show(AppState.offlineMessage);
				} else if (WorkspaceExplorer.handleAction(document, argument)) {
					// an action of the Explorer, Space or Connection menus, done by the explorer
				} else if (document.kind.equals("document")) {
					document.container.commitEdits();
					AppState.currentFolder = AppState.explorerHome;
					WorkspaceExplorer.show(document);
				} else {
					WorkspaceExplorer.showFolder(document, argument);
				}
				document.container.shiftRight();
				return false;
			} else if (command.equals("entrer_url")) {
				String url = askText(document, "", Messages.get("entrer_url"), "http://", true, "entrer_url");
				if (!url.equals("")) WorkspaceExplorer.openUrl(document, url, true);
				return true;
			} else if (command.equals("chargerweb")) {
				WorkspaceExplorer.openUrl(document, argument, true);
				return false;
			} else if (command.equals("envoiMessageMail") && document.authState.isAnswerReady()) {
				sendMail(document, argument);
				return false;
			} else if (command.equals("annuleMessageMail") && document.authState.isAnswerReady()) {
				cancelMail(document);
				return false;
			} else if (command.equals("lanceUrl")) {
				HelpLinks.open(argument);
				return false;
			} else if (command.startsWith("tri_")) {
				ChatSortState.sort(document, command, argument);
				return false;
			} else if (command.equals("nomprenom")) {
				ChatSortState.setName(document, argument);
				return false;
			} else if (command.equals("masquerpresence")) {
				ChatSortState.hidePresence(document);
				return false;
			} else if (command.equals("changer_mode")) {
				ChatSortState.changeMode(document, argument);
				return false;
			} else if (command.equals("affichePanneauForum")) {
				showForumPanel(document);
				return false;
			} else if (command.equals("annuleMessageForum")) {
				cancelForum(document);
				return false;
			} else if (command.equals("affichePanneauCourrier")) {
				showCoursPanel(document);
				return false;
			} else if (command.startsWith("choix_connexion")) {
				if (AppState.offline) {
					MessageDialogs.show(AppState.offlineMessage);
					return false;
				}
				// A command name ending in "explorateur" marks the connection as started from the
				// explorer.
				AppState.fromExplorer = command.endsWith("explorateur");
				chooseConnection(document, argument);
				return false;
			} else if (command.equals("connexion")) {
				boolean result = login(document);
				redrawMode = 'T';
				if (document.container != null) {
					document.container.runAction(this);
					// After a login attempt the sheet is rebound and redrawn, whether or not the
					// login succeeded.
					document.container.bindSheet(document);
					document.container.cut();
				}
				return result;
			} else if (command.equals("deconnexion")) {
				if (!AppState.offline && !MessageDialogs.confirm("", Messages.get("vous_deconnecter"))) return false;
				logout();
				return false;
			} else if (command.equals("affiche_install_cle")) {
				document.container.showInstallKey("");
				return false;
			} else if (command.equals("installcle")) {
				installKey(document, argument);
				return false;
			} else if (command.equals("afficheChoixPolices")) {
				showFontChoice(document);
				return false;
			} else if (command.equals("choixPolices")) {
				chooseFont(document, argument);
				redrawMode = 'T';
				AppState.layoutDirty = true;
				needsRedraw = true;
				saveUndo = false;
				return true;
			} else if (command.equals("annuleChoixPolices")) {
				cancelFontChoice(document);
				return false;
			} else if (command.equals("cachePanneauLien")) {
				hideLinkPanel(document);
				return false;
			} else if (command.equals("posteMessageForum") && document.authState.isSummaryReady()) {
				postForum(document);
				return false;
			} else if (command.equals("repondremail")) {
				output = replyEmail(document);
				needsRedraw = true;
			} else if (command.equals("metCitation")) {
				output = citeQuote(document);
				needsRedraw = true;
			} else if (command.equals("importImage") && canWrite) {
				output = importImage(argument);
				needsRedraw = true;
			} else if (command.equals("upload_photo")) {
				uploadPhoto(argument);
				return false;
			} else if (command.equals("resultat")) {
				output = showResults(argument);
				needsRedraw = true;
			} else if (command.equals("suppr")) {
				if (editable) {
					if (!isPremiumEdit(formulaA, formulaB, formulaC)) return true;
					output = DeletionHelper.handleDeletion(document, formulaA, formulaB, formulaC, argument, answerMode, commentMode);
					AppState.sentOk = true;
					needsRedraw = true;
				}
			} else if (command.equals("calculer")) {
				if (!editable) {
					return false;
				}
				if (!isPremiumEdit(formulaA, formulaB, formulaC)) return false;
				// A non-numeric argument becomes -1 as the calculation choice.
				output = StepGenerator.buildCalculationSteps(document, formulaA, document.selection, StringUtil.parseIntOrDefault(argument, 0, -1));
				needsRedraw = true;
			} else if (command.equals("CtrlSeul")) {
				if (editable) {
					output = CtrlActions.apply(document, formulaA, formulaB, formulaC);
					needsRedraw = true;
				}
			} else if (command.equals("copiercoller")) {
				// Copying for mail from a panel other than the main one takes the whole main
				// document, with no cursor and no selection.
				if (!document.tag.equals("principal") && argument.startsWith("copierpouremail")) {
					formulaA = EditorCell.activeContainer.getDocument().currentValue;
					formulaB = TagKeys.tagRien;
					formulaC = null;
				}
				output = pasteOrCut(formulaA, formulaB, formulaC, editable);
				// pasteOrCut answers tagVrai for "handled, nothing to install" and tagFaux for
				// "refused"; any other value is a candidate list.
				if (output == TagKeys.tagVrai) return true;
				if (output == TagKeys.tagFaux) return false;
			} else if (command.equals("envoyerEnBCC")) {
				output = MailTools.dispatchAction(document, argument, formulaA);
			} else if (command.equals("rechercher")) {
				output = search();
				needsRedraw = true;
			} else if (command.equals("ecrire_chat")) {
				return handleChat();
			} else if (command.equals("insere")) {
				if (editable && isPremiumEdit(formulaA, formulaB, formulaC)) {
					// With neither a cursor nor a selection there is nowhere to insert, so only
					// the caret is redrawn.
					if ((formulaB == TagKeys.tagRien) && (formulaC == TagKeys.tagRien)) {
						redrawMode = 'C';
						return true;
					}
					// Multi-character insert commands that name premium features need premium
					// mode; the message is left and the command counts as handled.
					if (!premium && argument.length() > 1 && MathAtom.isPremiumCommand(argument)) {
						errorMessage = Messages.get("mode_premium_necessaire");
						return true;
					}
					output = FormulaInsertion.insert(document, formulaA, formulaB, formulaC, argument, answerMode, commentMode, premium);
					if (argument.equals("texte") || argument.equals("math")) {
						document.setPendingText("");
					}
					if (output != null) {
						AppState.sentOk = true;
						if (!(ConsList.car(output) instanceof ConsList))
							output = new ConsList(output);
						// Outside multi-user live sheets, each resulting section is given a
						// trailing empty line.
						if (document.depth != 5) {
							fixLinks(output);
						}
					}
					needsRedraw = true;
				}
			} else if (command.equals("editer_meta")) {
				editMeta(document, argument);
				return true;
			} else if (command.equals("inserer_meta")) {
				output = DeletionHelper.insertAllMetadata(document, formulaA);
				needsRedraw = true;
			} else if (command.equals("edite")) {
				if (argument.startsWith("changer_operateur")) {
					output = ActionHelper.changeOperator(document, argument, formulaA, formulaB, formulaC);
				} else {
					if (argument.equals("analyse_reponses")) {
						MathElement analysis = QuizScoreBuilder.analyze(document, formulaA);
						document.container.setCellLabel(analysis, Messages.get("analyse_reponses"));
						return false;
					}
					if (argument.equals("nivComparaison")) {
						showHelpMessage("Message_niveau_comp_");
						return false;
					}
					if (argument.equals("scoreExplication")) {
						showHelpMessage("Message_score_");
						return false;
					}
					if (editable || argument.startsWith("to_choix_")) {
						output = DeletionHelper.handleCommand(document, formulaA, formulaB, formulaC, argument, answerMode, commentMode);
						needsRedraw = true;
					}
				}
			} else {
				StringUtil.log("traite, commande inconnue :" + command);
				return false;
			}
			// Common tail for commands that produce a result. No output restores the saved
			// candidate index. Otherwise the result is normalised to a list of candidates; a live
			// sheet merges it with the state captured in process(), and a locked live sheet sends
			// it. A translation sheet records insert, delete and paste changes.
			if (output == null) {
				document.candidateIndex = candidateIndex;
			} else {
				if (!(ConsList.car(output) instanceof ConsList))
					output = new ConsList(output);
				if (document.depth == 5) {
					output = TreeEditor.mergeLive(document, output, saved, stored);
				}
				if (document.kind.equals("traduction")
						&& ((command.equals("insere")) || (command.equals("suppr")) || (command.equals("copiercoller")))) {
					LanguageLoader.recordChange(document, output);
				}
				if ((document.depth == 5) && (document.locked)) {
					TreeEditor.sendLive(document, output);
				}
				// processSelection orders the candidates and finds an anchor. The anchor is
				// installed and recorded first, then the candidate at candidateIndex (0 here) is
				// installed and recorded again.
				MathElement nodeList = processSelection(document, command, output, formulaA, TagKeys.tagExpression);
				output = ConsList.car(nodeList);
				MathElement state = ConsList.second(nodeList);
				if (state != null) {
					setFormulaState(document, state);
					document.handler = UndoHistory.record(document, command);
				}
				refreshSelection(document);
				document.handler = UndoHistory.record(document, command);
			}
			// a single result carrying an explanation is explained right away
			if (ConsList.length(output) == 1 && MathElement.combineNodes(ConsList.firstOfFirst(output), TagKeys.tagExplication) != null) {
				// The nested explanation runs with the same mode letters. If it succeeds, its
				// redraw is handed to the container and this command reports false.
				CommandProcessor explainCommand = new CommandProcessor(document, "expliquer", "", flags(), 0, 0);
				if (explainCommand.process()) {
					redrawMode = 'T';
					needsRedraw = true;
					document.container.runAction(explainCommand);
					return false;
				}
			}
			redrawMode = 'T';
			return true;
		} catch (Exception exception) {
			StringUtil.log("traite : " + exception.getMessage() + "commande :" + command);
			exception.printStackTrace();
			// After an exception, cursor and selection are cleared so a half-applied command
			// cannot leave positions pointing into a changed tree.
			document.spanValue = TagKeys.tagRien;
			document.selection = TagKeys.tagRien;
			return false;
		}
	}
	private boolean handleFavorites() {
		boolean updated = true;
		if (document.defaultText.startsWith("http://")) {
			if (command.equals("ajout_favoris")) {
				FileStore.addSecondaryEntry(document.defaultText, document.symbol);
			} else if (command.equals("suppr_favoris")) {
				AppState.favoriteUrlTree = FileStore.remove(document.defaultText, AppState.favoriteUrlTree);
			}
		} else if (!document.text.equals("")) {
			if (command.equals("ajout_favoris")) {
				FileStore.updateSecondary(document.text, document.symbol);
			} else if (command.equals("suppr_favoris")) {
				AppState.favoriteFilesTree = FileStore.remove(document.text, AppState.favoriteFilesTree);
			} else {
				updated = false;
			}
		} else {
			updated = false;
		}
		if (updated) {
			FileStore.saveDataFiles();
			document.container.copy();
		}
		return false;
	}
	/**
	 * Redraws the active document from scratch. A multi-user live sheet drops its live cursor
	 * state and reloads from its URL, the home page is rebuilt, and any other sheet re-runs the
	 * panel display and a full refresh.
	 */
	public static boolean refresh() {
		EditorCell document = EditorCell.activeContainer.getDocument();
		AppState.clearChoice();
		if (document.depth == 5) {
			document.startDate = null;
			document.pendingCursor = null;
			document.rightOperand = null;
			document.cursorRange = null;
			document.textAfter = "";
			WorkspaceExplorer.openUrl(document, document.defaultText, false);
		} else if (document.kind.equals("accueil")) {
			HomeScreen.show(document, true, true);
		} else {
			EditorCell.activeContainer.redoAll();
			MathElement formula = document.currentValue;
			if (formula != null) {
				((MathAtom) formula).isTextReady();
			}
			openDocumentPanel(document);
			document.container.selectEverything();
			document.container.shiftRight();
			document.container.refreshAll(true);
		}
		return true;
	}
	/**
	 * The processor built here is never processed: it only carries needsRedraw and the 'T' mode to
	 * the container's runAction.
	 */
	public static void openDocumentPanel(EditorCell document) {
		if (document != null) {
			CommandProcessor openPanel = new CommandProcessor(document, "zz", "", "", 0, 0);
			openPanel.needsRedraw = true;
			openPanel.redrawMode = 'T';
			document.container.runAction(openPanel);
		}
	}
	/**
	 * Works only on the main panel. Pages that are not documents also lose their cursor and undo
	 * handler, the selection is always cleared, and the result is always false, so no undo step
	 * follows.
	 */
	public boolean showMainPanel() {
		if (!document.tag.equals("principal")) {
			StringUtil.log("reafficherPanneau, le type de panneau n'est pas principal : " + document.tag);
			return false;
		}
		if (!document.kind.equals("document")) {
			document.spanValue = TagKeys.tagRien;
			document.handler = null;
		}
		document.selection = TagKeys.tagRien;
		openDocumentPanel(document);
		document.panelShown = true;
		updateTitle(document);
		document.container.refreshAll(true);
		return false;
	}
	private void setLiveInactivity()	{
		String value = "" + document.limit;
		String source = Messages.get("parametre_live");
		String target = "";
		String prompt = Messages.get("saisie_inactivityMax");
		boolean mustEnter = true;
		// The prompt starts with the current limit; a blank answer keeps it.
		value = askText(document, source, prompt, value, mustEnter, target);
		if (value.trim().equals("")) return;
		// Clamped to at least 15 seconds and at most 90 in a multi-user live sheet or 60
		// elsewhere. "5" gives 15, "200" gives 60 at depth 1, and a non-number reads as 0 and
		// becomes 15.
		int seconds = Math.max(StringUtil.parseIntOrDefault(value, 0, 0), 15);
		if (document.depth == 5)
			seconds = Math.min(seconds, 90);
		else
			seconds = Math.min(seconds, 60);
		document.limit = seconds;
		LiveActions.handle(document, "prendre_main_live");
	}
	/**
	 * Length of the serialized "write" form, compared with AppState.maxFileSize.
	 */
	public static int textLength(EditorCell doc) {
		return MathElement.toXmlDocument(doc, '1', true, 1, "write", doc.currentValue, 'F', true, false, false).length();
	}
	/**
	 * Connection errors show a fixed message. Overflow reports show the size from textLength
	 * against AppState.maxFileSize only when it is over the limit.
	 */
	private static void showAnalysisError(EditorCell doc, String value) {
		if (value.contains("erreur")) {
			MessageDialogs.show(Messages.get("pas_connexion_internet") + "\n" + Messages.get("serveur_non_accessible"));
		} else if (value.contains("debordement")) {
			int textLength = textLength(doc);
			String complement = "";
			if (textLength > AppState.maxFileSize)
				complement += "\n" + Messages.get("taille_texte_math") + " "
					+ StringUtil.intToString(textLength) + ", "
					+ Messages.get("maxi") + " "
					+ StringUtil.intToString(AppState.maxFileSize);
			if (!complement.equals(""))
				MessageDialogs.show("warn:" + complement.substring(1));
		}
	}
	/**
	 * Cut and paste need an editable cell and a formula that passes the premium check. Copies need
	 * a selection, except for mail and "copy as" copies, which may take the whole document. The
	 * returned tags follow processCommand's convention, and the static writing, converting and
	 * pasting flags are cleared after the operation.
	 */
	private MathElement pasteOrCut(MathElement formulaA, MathElement formulaB, MathElement formulaC, boolean willBeEdited) {
		if (argument.equals("couper") || argument.startsWith("coller")) {
			if (!willBeEdited) return TagKeys.tagFaux;
			if (!isPremiumEdit(formulaA, formulaB, formulaC)) return TagKeys.tagVrai;
		}
		if (argument.startsWith("coller")) {
			if (warnIfWriting()) return TagKeys.tagFaux;
			AppState.writing = true;
			AppState.pasting = true;
			// Formatting is kept only for a plain "coller" outside input zones; every paste
			// variant then runs as "coller".
			AppState.keepFormat = argument.equals("coller") && !document.kind.equals("zonedesaisie");
			argument = "coller";
			AppState.pasteMessage = "";
		} else {
			if (formulaC == TagKeys.tagRien
				&& argument.indexOf("copierpouremail") != 0
				&& argument.indexOf("copiercomme") != 0) {
				return TagKeys.tagFaux;
			}
			if (formulaC == TagKeys.tagRien)
				formulaC = null;
			formulaB = TagKeys.tagRien;
			AppState.exportDocument = document;
			AppState.exportStarted = false;
			AppState.exportToWeb = false;
			AppState.exportHtml = true;
			AppState.exportXhtml = false;
			AppState.exportForMail = false;
			AppState.exportForClipboard = true;
			// Copies set up a clipboard HTML export stamped with the time (HHmmss) and display
			// level 2; the cursor is dropped so only the selection is exported.
			AppState.clipboardStamp = new SimpleDateFormat("HHmmss").format(new Date());
			AppState.exportImages = null;
			AppState.displayLevel = 2;
			AppState.converting = true;
		}
		document.container.clearAll();
		MathElement result = copyOrPaste(formulaA, formulaB, formulaC);
		document.container.deleteCell();
		AppState.writing = false;
		AppState.converting = false;
		AppState.pasting = false;
		needsRedraw = true;
		return result;
	}
	/**
	 * Renders the HTML form of the selected block for every copy, then lets EquationClipboard
	 * paste or copy with the argument. The document's size is forced to 65 for an HTML-source copy
	 * and restored on every exit path.
	 */
	private MathElement copyOrPaste(MathElement formulaA, MathElement formulaB, MathElement formulaC) {
		MathElement output = null;
		int size = document.size;
		try {
			if (argument.equals("copier_html_source")) {
				document.size = 65;
				AppState.htmlSource = true;
				AppState.htmlInline = true;
				AppState.bigImages = 0;
			} else {
				AppState.htmlSource = false;
				AppState.htmlInline = false;
			}
			if (!argument.startsWith("coller")) {
				EquationClipboard.htmlSource = HtmlExporter.renderPage(document, CellLookup.at(formulaC, formulaA), false, argument.startsWith("copierpouremail"), "", "", "");
				if (argument.equals("copier_html_source") && AppState.bigImages > 0) {
					MessageDialogs.show(Messages.get("big_image_del") + " : " + AppState.bigImages);
				}
			}
			if ((argument.startsWith("copierpouremail"))
					|| (argument.startsWith("copiercomme"))) {
				MathElement block = CellLookup.at(formulaC, formulaA);
				// A blank selection is dropped, so the whole document is copied.
				if (block.getType() == TagKeys.tagBlanc || LayoutBox.isBlank(block))
					formulaC = null;
				String tmpargument = "";
				// A suffix after the first underscore is a document type: "copiercomme_test"
				// becomes "copiercomme" plus "test", which first needs the password and is then
				// rebuilt as "copiercomme_" plus the resolved mode.
				int pos = argument.indexOf("_");
				if (pos >= 0) {
					tmpargument = argument.substring(pos + 1, argument.length());
					argument = argument.substring(0, pos);
				}
				if ((tmpargument.equals("test"))
					&& (!document.askPassword())) {
					document.size = size;
					return TagKeys.tagFaux;
				}
				argument += '_' + document.authState.resolveMode(tmpargument);
			}
			String sti = document.authState.mode;
			output = EquationClipboard.pasteWithMode(document, formulaA, formulaB, formulaC, argument);
			if (argument.startsWith("copierpouremail")) {
				MailTools.copyToClipboard(LayoutBox.plainText(formulaA, 80), Messages.get("SupprEtColler"));
			}
			if (argument.equals("coller")) {
				if (!AppState.pasteMessage.equals("")) {
					errorMessage = AppState.pasteMessage;
					errorLevel = 2;
				}
				// A paste that switched the mode detaches the document from its file name, keeping
				// it as defaultText when none was set, and empties the undo history.
				if (!sti.equals(document.authState.mode)) {
					if (document.defaultText.equals("")) {
						document.defaultText = document.text;
					}
					document.text = "";
					document.handler = UndoHistory.clear(document.handler);
				}
				document.container.bindSheet(document);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			StringUtil.log("copiercoller : " + exception.getMessage());
		}
		document.size = size;
		return output;
	}
	/**
	 * NumberFormats decides whether the edited formulas may change outside premium mode; a refusal
	 * leaves the premium-formula message in errorMessage.
	 */
	public boolean isPremiumEdit(MathElement changes, MathElement affect, MathElement splitFormula) {
		boolean flag = NumberFormats.isAllowed(changes, affect, splitFormula);
		if (!flag) {
			errorMessage = Messages.get("formule_premium_modif");
		}
		return flag;
	}
	/**
	 * Checks each candidate whose formula is a document with a section as content; when the
	 * section's last child is not blank, the candidate's first element is replaced with a rebuilt
	 * document whose attributes are copied from the old one.
	 */
	private static void fixLinks(MathElement output) {
		while (output != null) {
			MathElement label = ConsList.car(output);
			MathElement content = ConsList.car(label);
			MathElement original = content;
			if (content.getType() == TagKeys.tagDocument) {
				MathElement section = MathAtom.content(content);
				if (section.getType() == TagKeys.tagSection) {
					MathElement contents = section.getFirst();
					MathElement link = ConsList.last(contents);
					// a section not ending with an empty line gets one
					if (!LayoutBox.isBlank(link)) {
						MathElement line = LayoutBox.makeParagraph(link.getBody(), link.getLabel());
						MathElement newSection = MathAtom.withChildren(section, ConsList.append(ConsList.copy(contents), line));
						MathElement newDocument = MathAtom.withChildren(content, new ConsList(newSection));
						LayoutBox.copyAttributes(original, newDocument);
						ConsList.setCar(label, newDocument);
					}
				}
			}
			output = ConsList.cdr(output);
		}
	}
	/**
	 * The font chooser's OK sends "family;size": the text is measured and drawn in that family and
	 * size from now on, and the chooser closes. A size that is not a number keeps the current one.
	 */
	private void chooseFont(EditorCell document, String familyAndSize) {
		int cut = familyAndSize.lastIndexOf(';');
		if (cut > 0)
			TextFonts.setTextFont(familyAndSize.substring(0, cut), StringUtil.parseIntOrDefault(familyAndSize.substring(cut + 1), 0, TextFonts.defaultSize));
		document.container.openEditor();
	}
	/**
	 * Runs the quote command ("citer:...." plus the argument and the localized "said" text) on a
	 * copy of the document. The result is a single candidate: the new value, a cursor at its end,
	 * no selection, the command as a symbol and the edit marker.
	 */
	private MathElement citeQuote(EditorCell document) {
		MathElement pair = document.currentValue;
		MathElement model = MathAtom.create(TagKeys.tagDocument, pair.getBody(), ConsList.copy(pair.getFirst()), pair.getLabel());
		String item = "citer:...." + argument + " " + Messages.get("citation_adit");
		MathElement block = ConsList.firstOfFirst(DeletionHelper.handleCommand(document, model, TagKeys.tagRien, TagKeys.tagRien, item, false, false));
		MathElement markup = CellLookup.endCursor(block);
		return new ConsList(new ConsList(block, markup, TagKeys.tagRien, Symbol.of(item), IntTerm.editMarker));
	}
	/**
	 * Wraps the current value in a section inside a new document, puts the cursor at its start and
	 * switches to write mode before the quiz build, returning one candidate with no selection.
	 */
	private MathElement replyEmail(EditorCell document) {
		MathElement contents = LayoutBox.wrapInSection(document.currentValue, document.currentValue.getBody());
		MathElement model = MathAtom.create(TagKeys.tagDocument, contents.getBody(), new ConsList(contents), contents.getLabel());
		MathElement cursor = CellLookup.startCursor(document, model);
		this.document.authState.applyMode("write", "");
		this.document.authState.setMode("write", TagKeys.tagDocument);
		MathElement content = QuizScoreBuilder.build(document, model, -1);
		EditorCell.activeContainer.setSheetVisible(document, true);
		return new ConsList(new ConsList(content, cursor, TagKeys.tagRien, TagKeys.tagRien, IntTerm.editMarker));
	}
	private void cancelMail(EditorCell document) {
		document.container.showGrid();
	}
	private void cancelForum(EditorCell document) {
		document.container.enableEditing();
	}
	private void cancelFontChoice(EditorCell document) {
		document.container.openEditor();
	}
	private void hideLinkPanel(EditorCell document) {
		document.container.clearSelection();
	}
	/**
	 * With the new-forum-item flag set, only the dialog is hidden; otherwise the current document
	 * is posted directly.
	 */
	private void showForumPanel(EditorCell document) {
		if (MathElement.combineNodes(this.document.authState.mainElements, TagKeys.tagNewItemForum) == TagKeys.tagVrai) {
			document.container.hideDialog();
		} else postForum(this.document);
	}
	/**
	 * The key typed in the install panel (AppState.pendingDir holds the web identifier) is checked
	 * by the key server as ActivationDialog does: only an "ok" reply of version 2 or more whose
	 * DateLimite is not past installs the licence. Any other reply leaves the licence unchanged.
	 */
	private static void installKey(EditorCell document, String key) {
		String reply = ServerApi.manageKey(key, "web");
		String errorKey = "erreur_inconnue";
		if (reply.startsWith("ok")) {
			reply = reply.substring(2);
			String limit = StringUtil.extractField(reply, '|', "DateLimite");
			if (StringUtil.toInt(StringUtil.extractField(reply, '|', "Mega_version"), 0, 0) < 2) {
				errorKey = "mauvaise_version";
			} else if (!DeadlineCheck.checkDeadline(limit, 0)) {
				errorKey = "date_code_depassee";
			} else {
				AppState.recentDir = limit;
				document.container.removeText(reply);
				ServerApi.registerInstall(key, "web", AppState.pendingDir);
				MessageDialogs.show(Messages.get("licence_installee"));
				return;
			}
		} else if (reply.indexOf("activation") > 0) {
			errorKey = "plus_de_cle";
		} else if (reply.indexOf("erreurcle") > 0) {
			errorKey = "cle_erronnee";
		}
		MessageDialogs.show(Messages.get(errorKey));
	}
	public static void goToPanel(EditorCell document, String panelName) {
		document.container.setFieldEnabled(panelName, false);
	}
	/**
	 * The argument becomes the display mode; "test" shows the panel only after the password is
	 * accepted.
	 */
	private void showCoursPanel(EditorCell document) {
		this.document.authState.displayMode = argument;
		boolean show = true;
		if (argument.equals("test")) show = this.document.askPassword();
		if (show) {
			document.container.focus();
		}
	}
	private void showFontChoice(EditorCell document) {
		document.container.undo();
	}
	/**
	 * Shows the message and refreshes. A document then asks for a full redraw and returns true,
	 * the home page is rebuilt, and any other page returns false.
	 */
	public boolean handleTransition(String argument) {
		document.container.showMessage(argument);
		document.container.refresh();
		document.container.cut();
		document.container.paste();
		if (document.kind.equals("document")) {
			redrawMode = 'T';
			needsRedraw = true;
			return true;
		}
		if (document.kind.equals("accueil")) {
			HomeScreen.show(document, false, true);
		}
		return false;
	}
	/**
	 * Switches to candidate index (0-based) only when the undo handler is at its latest step, the
	 * current index is not negative, and there are two or more candidates. With 3 candidates, 2 is
	 * accepted and 3 or -1 return false.
	 */
	public boolean selectBlock(int index) {
		int count = ConsList.length(document.candidates);
		if (document.handler != null && document.handler.chronoNext == null && document.candidateIndex >= 0 && count >= 2) {
			if ((index <= count - 1) && (index >= 0)) {
				document.candidateIndex = index;
				refreshSelection(document);
				MathAtom.selectionChanged = true;
				document.handler = UndoHistory.recordSelection(document);
				redrawMode = 'T';
				needsRedraw = true;
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Wraps the text in a buffer and runs it as epsilon content, not LaTeX.
	 */
	public boolean runText(String filename, String text, boolean readHeader, boolean localFile) {
		return runBuffer(filename, new StringBuffer(text), true, false, readHeader, localFile);
	}
	public boolean runBuffer(String filename, StringBuffer text, boolean epsilonFormat, boolean fromLatex, boolean readHeader, boolean localFile) {
		boolean result = runBufferFor(this, document, filename, text, epsilonFormat, fromLatex, readHeader, localFile);
		// Images are loaded only for local files whose header was read and whose load succeeded.
		if ((readHeader) && (localFile) && (result))
			ImageNode.loadImages(document, document.currentValue);
		return result;
	}
	/**
	 * Loads text into doc. With readHeader, the header's live settings, title, date, cursor and
	 * selection are applied; embedded images are cut out first, then the rest is parsed,
	 * normalised to a document and installed. Returns false only when joining a live session is
	 * declined; other failures still install an empty subsection and return true.
	 */
	public static boolean runBufferFor(CommandProcessor handler, EditorCell doc, String filename, StringBuffer text, boolean epsilonFormat, boolean fromLatex, boolean readHeader, boolean localFile) {
		doc.loading = true;
		if (handler != null) {
			// A processor-driven load empties the undo history before parsing, so undo cannot go
			// back into the previous content.
			doc.handler = UndoHistory.clear(doc.handler);
			System.gc();
		}
		String dateText = "";
		try {
			boolean wasLive = false;
			boolean monoFromMulti = false;
			int liveType = 0;
			int cursorParagraph = 0;
			int selectionParagraph = 0;
			MathElement cursorTail = TagKeys.tagRien;
			MathElement selectionHead = null;
			MathElement selectionTail = TagKeys.tagRien;
			String header = "";
			if (readHeader) {
				int length = text.length();
				wasLive = doc.depth > 0;
				// remember cursor and selection relative to their paragraphs
				if (wasLive && doc.depth == 5) {
					if (doc.spanValue != TagKeys.tagRien) {
						MathElement path = CellLookup.paragraphPath(doc.currentValue, doc.spanValue);
						cursorParagraph = TextFonts.paragraphNumber(CellLookup.at(path, doc.currentValue));
						if (cursorParagraph > 0) {
							cursorTail = ConsList.tailAt(doc.spanValue, ConsList.length(path));
						}
					}
					if (doc.selection != TagKeys.tagRien) {
						selectionHead = ConsList.car(doc.selection);
						MathElement selected = ConsList.cdr(doc.selection);
						MathElement path = CellLookup.paragraphPath(doc.currentValue, selected);
						if (path != TagKeys.tagRien) {
							selectionParagraph = TextFonts.paragraphNumber(CellLookup.at(path, doc.currentValue));
							if (selectionParagraph > 0) {
								selectionTail = ConsList.tailAt(selected, ConsList.length(path));
							}
						}
					}
				}
				doc.authState.applyMode("write", "write");
				header = EquationClipboard.parseEncryptionHeader(doc, text, false, null);
				liveType = StringUtil.parseIntOrDefault(StringUtil.getParam(header, ' ', "Live", '='), 0, 0);
				String longKey = StringUtil.getParam(header, ' ', "DirectoryLive", '=');
				// A live file read from disk, or from a directory outside "../live/", is opened as
				// an ordinary document after a message; a multi-user file (type 5) opened that way
				// has its live parts stripped later.
				if (liveType > 0 && (localFile || !longKey.startsWith("../live/"))) {
					MessageDialogs.show(Messages.get("local_est_plus_live"));
					if (liveType == 5) {
						monoFromMulti = true;
					}
					liveType = 0;
				} else if (doc.depth != 1 && doc.depth != 2 || liveType != 5) {
					if (doc.depth == 5 && (liveType == 1 || liveType == 2)) {
						doc.locked = false;
						MessageDialogs.show(Messages.get("passe_en_live_mono"));
					}
				} else {
					doc.locked = false;
					MessageDialogs.show(Messages.get("passe_en_live_multi"));
				}
				// depth becomes the header's live type, or 0 after the downgrade above.
				doc.depth = liveType;
				doc.prefix = StringUtil.getParam(header, ' ', "DirectoryLive", '=');
				doc.dirty = doc.prefix.startsWith("../live/");
				if (doc.depth > 0 && !doc.dirty) {
					StringUtil.log("traiteAfficherStrBuffStatic, fichier live non g\u00e9n\u00e9ral");
				}
				doc.suffix = StringUtil.getParam(header, ' ', "FileLive", '=');
				dateText = StringUtil.getParam(header, ' ', "Date", '=');
				doc.startDate = TimeUtil.parse(dateText);
				// Anything but a multi-user reload resets the inactivity limit (60 when the header
				// has none) and the source, pointer and cursor range.
				if (liveType != 5) {
					doc.limit = StringUtil.parseIntOrDefault(StringUtil.getParam(header, ' ', "InactivityMax", '='), 0, 60);
					doc.sourceValue = TagKeys.tagRien;
					doc.pointerPos = 0;
					doc.cursorRange = null;
				}
				// A chat (type 10) keeps its previous title.
				if (liveType != 10) {
					doc.symbol = StringUtil.getParam(header, ' ', "Title", '=');
				}
				doc.liveFlag = false;
				if (doc.dirty) {
					doc.displayName = AppState.programsUrl;
					doc.label = AppState.userId();
				} else {
					doc.displayName = AppState.folderPath;
					doc.label = MathElement.toVerbatimString(ConsList.car(AppState.userInfo()));
				}
				// For live files the full path becomes the default name, and unchanged becomes
				// true only when both header and content match the previous load, so a reload can
				// tell that nothing moved.
				if (liveType > 0) {
					doc.defaultText = StringUtil.normalizePath(doc.displayName + doc.prefix + doc.suffix);
					LiveActions.setLength(doc, length);
					String content = text.toString();
					doc.unchanged = false;
					if (wasLive) {
						doc.unchanged = doc.textBefore.equals(header) && doc.textAfter.equals(content);
					}
					doc.textBefore = header;
					doc.textAfter = content;
				}
				// A live file outside "../live/" still set doc.depth above. The local liveType
				// drops to 0, so the content loads without joining and without live cursor
				// restoring.
				if (liveType > 0 && !doc.dirty) {
					liveType = 0;
				}
			}
			// The loop first removes each embedded image block from the text, then, when no image
			// start remains, parses the rest and installs it.
			int from = 0;
			// End markers for an image block are built from the page and message tag names, for
			// example "</" + name + ">".
			String pageEnd = "</" + MathElement.toText(MathElement.combineNodes(TagKeys.tagPage, TagKeys.tagNomBalise), '0', false) + ">";
			String messageEnd = "</" + MathElement.toText(MathElement.combineNodes(TagKeys.tagMessage, TagKeys.tagNomBalise), '0', false) + ">";
			while (true) {
				int start = text.indexOf(ImageNode.startTag, from);
				if (start < 0) {
					MathElement meta = null;
					ConsList size = new ConsList(doc.width, doc.size);
					String mark = "";
					// Empty text is marked "#" in the title pair and gives no content, which ends
					// as an empty subsection.
					if (text.length() == 0) {
						mark = "#";
					}
					// Live loads keep their title pair; other loads show the file name.
					if (liveType == 0) {
						doc.container.setPair(filename, mark);
					}
					AppState.converting = true;
					AppState.latexSource = fromLatex;
					MathElement content;
					if (text.length() == 0) {
						content = null;
					} else {
						try {
							// Text that is neither epsilon nor LaTeX goes through clipboard
							// conversion. The keep-format question is asked only when the text
							// lacks "<html " and the live type is not 0.
							if (!epsilonFormat && !fromLatex) {
								if (text.indexOf("<html ") < 0 && liveType != 0) {
									AppState.keepFormat = MessageDialogs.confirm("", Messages.get("ouvre_avecMEF"));
								} else {
									AppState.keepFormat = false;
								}
								content = LayoutBox.wrapSection(EquationClipboard.convertClipboardText(doc, text, size, StyleUtil.defaultStyle()), size, false);
							} else {
								// Epsilon and LaTeX text is parsed directly; whatever follows the
								// document's end is left in rest, and a chat reads its messages
								// from there.
								StringBuffer rest = new StringBuffer();
								int[] position = new int[1];
								LayoutBox.headTag = null;
								content = MathElement.parseBufferChecked(doc, text, rest, position, true, StyleUtil.defaultStyle(), size);
								// A chat's messages come after its document's end, in rest.
								if (liveType == 10) {
									content = StructureNumbering.withMessages(doc, content, rest, position, StyleUtil.defaultStyle(), size);
								}
								// A multi-user sheet keeps the raw parse in leftOperand and
								// installs numbered paragraphs; a null result from wrapSheet ends
								// in an empty subsection.
								if (doc.depth == 5) {
									doc.leftOperand = content;
									content = wrapSheet(doc, content);
								} else if (monoFromMulti) {
									content = StructureNumbering.stripLive(content);
								}
								if (content != null) {
									((MathAtom) content).isTextReady();
									if (handler != null && content.getType() == TagKeys.tagMessage) {
										handler.loadRecipients();
									}
									// The parse is promoted one level at a time, so a bare formula
									// becomes document(section(paragraph(formula))) and a section
									// becomes document(section).
									if (!(content instanceof LayoutBox)) {
										content = MathAtom.create(TagKeys.tagParagraphe, size, new ConsList(content), content.getLabel());
									}
									if (content.getType() == TagKeys.tagParagraphe) {
										content = MathAtom.create(TagKeys.tagSection, size, new ConsList(content), content.getLabel());
									}
									if (content.getType() == TagKeys.tagSection) {
										content = MathAtom.create(TagKeys.tagDocument, size, new ConsList(content), content.getLabel());
									}
									// The quiz build uses level 1 only for a live question
									// document, -1 otherwise. When stripMetaBlock returns a list,
									// its first element becomes the meta and its second the
									// content.
									MathElement parts = MetaDocument.stripMetaBlock(QuizScoreBuilder.finish(QuizScoreBuilder.build(doc, LayoutBox.normalize(content, fromLatex, false),
											liveType > 0 && doc.authState.mode.equals("question") ? 1 : -1)));
									if (parts instanceof ConsList) {
										meta = ConsList.car(parts);
										meta = MetaDocument.create(meta, meta.getBody());
										parts = ConsList.second(parts);
									}
									content = FormulaInsertion.install(doc, parts);
								}
							}
						} catch (Exception exception) {
							content = null;
							StringUtil.log("traiteAfficherStrBuff : " + exception.getMessage());
						}
					}
					// A connected chat records the header date on the server.
					if (AppState.isConnected() && doc.depth == 10) {
						ServerApi.saveLiveDate(String.valueOf(doc.prefix) + doc.suffix, dateText);
					}
					AppState.converting = false;
					AppState.latexSource = false;
					// A failed parse installs an empty subsection and clears readHeader and
					// liveType, so no cursor, selection or live join comes from the header.
					if (content == null) {
						content = LayoutBox.makeSubsection(size, "");
						LayoutBox.headTag = TagKeys.tagDocument;
						readHeader = false;
						liveType = 0;
					}
					if (doc.authState.resultMode) {
						content = QuizScoreBuilder.prepare(doc, content);
					}
					doc.currentValue = content;
					doc.meta = meta;
					MathElement cursor = null;
					MathElement selection = null;
					// On a first load of a general live file, a user without live rights must
					// confirm joining; declining returns false and installs nothing further.
					// Opening the session sets doc.spacing.
					if (readHeader && liveType > 0) {
						if (!wasLive) {
							if (doc.dirty && !AppState.hasLiveRights() && !LiveActions.confirmJoin(doc)) {
								return false;
							}
							doc.label = AppState.userId();
							doc.spacing = ServerApi.openLive(doc.dirty, doc.prefix, doc.suffix, doc.label);
						}
						if (liveType == 10) {
							// A chat has no numbered paragraphs: its message headings ("name date",
							// LayoutBox.toFileText) are set apart, the user's own in their colour.
							doc.currentValue = StructureNumbering.applyNumberPrefix(doc.currentValue, "");
							cursor = CellLookup.endCursor(doc.currentValue);
						} else if (wasLive && liveType == 5) {
							if (doc.pointerPos > 0) {
								doc.sourceValue = StructureNumbering.pathOf(content, doc.pointerPos);
							}
							cursor = TagKeys.tagRien;
							if (cursorTail != TagKeys.tagRien && cursorParagraph > 0) {
								MathElement path = StructureNumbering.pathOf(content, cursorParagraph);
								if (path != TagKeys.tagRien) {
									cursor = ConsList.concat(path, cursorTail);
								}
							}
							selection = TagKeys.tagRien;
							if (selectionTail != TagKeys.tagRien && selectionParagraph > 0) {
								MathElement path = StructureNumbering.pathOf(content, selectionParagraph);
								if (path != TagKeys.tagRien) {
									selection = ConsList.cons(selectionHead, ConsList.concat(path, selectionTail));
								}
							}
						}
					}
					// Outside multi-user reloads, a selection or cursor not already set comes from
					// the header's "selection" and "curseur" parameters.
					if (readHeader && liveType != 5 && selection == null) {
						String extra = StringUtil.getParam(header, ' ', "selection", '=');
						if (!extra.equals("")) {
							selection = MathElement.parseDefault(extra, true);
						}
					}
					if (selection != null) {
						doc.selection = selection;
					} else {
						doc.selection = TagKeys.tagRien;
					}
					if (readHeader && liveType != 5 && cursor == null) {
						String extra = StringUtil.getParam(header, ' ', "curseur", '=');
						if (!extra.equals("")) {
							cursor = MathElement.parseDefault(extra, true);
						}
					}
					if (cursor != null) {
						doc.spanValue = cursor;
					} else {
						// Without any stored cursor, the cursor goes to the start of the content.
						doc.spanValue = CellLookup.startCursor(doc, doc.currentValue);
					}
					if (liveType == 5) {
						System.out.println("Rechargement structure de " + TimeUtil.format(doc.startDate));
					}
					// The load ends by dropping old candidates, rebinding the sheet, resetting the
					// scroll offsets to -10, recording the new state as the first undo step and
					// marking the document saved.
					doc.candidates = null;
					EditorCell.activeContainer.refreshAll(false);
					EditorCell.activeContainer.bindSheet(doc);
					doc.offsetX = -10;
					doc.offsetY = -10;
					if (handler != null) {
						doc.handler = UndoHistory.record(doc, handler.command);
						handler.needsRedraw = true;
						handler.redrawMode = 'T';
					}
					doc.markSaved();
					break;
				}
				// an embedded image runs up to the next closing tag
				int end = text.indexOf(pageEnd, start);
				if (end < 0) {
					end = text.indexOf(messageEnd, start);
				}
				if (end < 0) {
					end = text.length();
				}
				// The image is parsed from its block, the block is removed from the text, and the
				// backtick conversion returns where the next search starts.
				MathElement image = ImageNode.parse(doc, text, start, end);
				text.delete(start, end);
				from = EquationClipboard.convertBackticks(text, image, from, start);
			}
		} catch (Exception exception) {
			StringUtil.log("traiteAfficherStrBuff FINAL : " + exception.getMessage());
		}
		doc.loading = false;
		return true;
	}
	/**
	 * Numbers the paragraphs, hands them to TreeEditor, then rebuilds the content from
	 * doc.rightOperand; any error is logged and returns null.
	 */
	private static MathElement wrapSheet(EditorCell doc, MathElement content) {
		try {
			TreeEditor.installParagraphs(doc, StructureNumbering.numberParagraphs(content));
			return StructureNumbering.withParagraphs(content, doc.rightOperand);
		} catch (Exception exception) {
			StringUtil.log("chargerEtInstallerParagraphes erreur : " + exception.getMessage());
			return null;
		}
	}
	/**
	 * A "live" redisplay only resets the title pair to the default name; any other records an undo
	 * step. Both ask for a full redraw.
	 */
	public void redisplay(String oldCommand) {
		if (!oldCommand.equals("live"))
			document.handler = UndoHistory.record(document, command);
		else document.container.setPair(document.defaultText, "");
		needsRedraw = true;
		redrawMode = 'T';
	}
	/**
	 * Builds a help page and shows it in a cell. "com" shows the LaTeX operator table in a
	 * paragraph 20 units wider than the table. "elem" and "autres" show a heading and the tagged
	 * examples 600 wide; other types show the examples with an empty heading.
	 */
	public void insertExamples(String type) {
		String masthead = "";
		ConsList dim;
		MathElement content;
		if (type.equals("com")) {
			ConsList rect = new ConsList(100, 65);
			MathElement computed = LayoutBox.makeSubsection(rect, "");
			masthead = Messages.get("operateurs_commandes");
			MathElement operators = LayoutBox.prepareDisplay(NumberFormats.buildLatexTable(rect), 100, 65);
			int width = operators.getWidthAt(65);
			dim = new ConsList(width + 20, 65);
			ConsList components = new ConsList(operators, WordTerm.of(1, ""));
			content = FormulaInsertion.appendParagraph(MathAtom.create(TagKeys.tagParagraphe, dim, components, ""), computed, dim, true);
		} else {
			String description = "";
			dim = new ConsList(600, 65);
			MathElement computed = LayoutBox.makeSubsection(dim, "");
			if (type.equals("elem")) {
				description = Messages.get("exemples_elementaires");
			}
			if (type.equals("autres")) {
				description = Messages.get("autres_exemples");
			}
			String layoutType = "<Eps8Par-1> \"" + description + "\" </Eps8Par-1>";
			MathElement sizing = FormulaInsertion.appendParagraph(MathElement.parseWithContext(document, layoutType, true, "", dim), computed, dim, true);
			StringBuffer styleSource = NumberFormats.buildTaggedOutput(type, Messages.get("comMaj"), Messages.get("nomMaj"), Messages.get("prioMaj"));
			content = FormulaInsertion.appendParagraph(MathElement.parseBuffer(document, styleSource, true, StyleUtil.defaultStyle(), dim), sizing, dim, true);
		}
		MathElement result = FormulaInsertion.appendParagraph(LayoutBox.makeParagraph(dim, ""), content, dim, true);
		// The page width comes from the first element of dim; 480 is the height passed along.
		document.container.setCellRange(result, masthead, ConsList.carInt(dim), 480);
	}
	/**
	 * The empty-text marker inserts a quoted space at the start of the document; other text is
	 * parsed as one paragraph and appended with the cursor at the end. The selection is cleared
	 * and an undo step recorded.
	 */
	public void insertCommand(String insertedText, boolean asLatex) {
		if (insertedText.equals(FormulaInsertion.EMPTY_TEXT)) {
			document.spanValue = CellLookup.startCursor(document, document.currentValue);
			insertedText = "\" \"";
		} else {
			document.spanValue = CellLookup.endCursor(document.currentValue);
		}
		ConsList rect = new ConsList(document.width, document.size);
		MathElement formatted = MathElement.parseParagraph(document, insertedText, false, true, "telQuel", rect);
		document.currentValue = FormulaInsertion.appendParagraph(formatted, document.currentValue, rect, asLatex);
		document.selection = TagKeys.tagRien;
		document.handler = UndoHistory.record(document, command);
		needsRedraw = true;
		redrawMode = 'T';
	}
	private void mailSent() {
		document.container.redo();
	}
	private void mailFailed(String serial) {
		document.container.selectOption(serial);
	}
	/**
	 * When the document has a score password it must be typed first. "corriger" (any case) marks
	 * the results as answered, which gives write rights in both element lists. The result is a
	 * single flat candidate with no cursor or selection, which processCommand wraps into a list.
	 */
	public MathElement showResults(String serial) {
		String password = document.authState.getScoreText();
		if (!password.equals("") && !checkPassword()) return null;
		boolean ok = serial.equalsIgnoreCase("corriger");
		document.authState.setMode("result", document.currentValue.getType());
		document.authState.ready = true;
		document.authState.setPassword(password);
		document.authState.answered = ok;
		if (document.authState.answered) {
			MathElement.insertNode(document.authState.modeElements, TagKeys.tagVrai, TagKeys.tagCanWrite);
			MathElement.insertNode(document.authState.mainElements, TagKeys.tagVrai, TagKeys.tagCanWrite);
		}
		MathElement block = QuizScoreBuilder.build(document, document.currentValue, -1);
		block = FormulaInsertion.install(document, block);
		EditorCell.activeContainer.setSheetVisible(document, false);
		return new ConsList(block, TagKeys.tagRien, TagKeys.tagRien, TagKeys.tagRien, IntTerm.editMarker);
	}
	/**
	 * The session identifier is the first ";"-separated field fetched from the mailing list, or ""
	 * when there is none.
	 */
	private void loadRecipients() {
		if (!AppState.mailingList.equals("")) {
			AppState.sessionId = StringUtil.firstField(ServerApi.fetch(AppState.mailingList), 0, ";");
		} else {
			AppState.sessionId = "";
		}
	}
	/**
	 * Loads the image file and pastes it at the cursor, replacing the selection; the loaded image
	 * is passed to pasteExpression through EquationClipboard.lastResult. A result headed by the
	 * "couple" symbol is unwrapped to its second element.
	 */
	private MathElement importImage(String fileName) {
		document.container.clearAll();
		MathElement output = ImageNode.load(document, fileName, true);
		document.container.deleteCell();
		if (output == null) {
			MessageDialogs.reportError(Messages.get("cannot_open_file"));
			return null;
		}
		EquationClipboard.lastResult = output;
		output = EquationClipboard.pasteExpression(document, document.currentValue, document.spanValue, document.selectionRange(), document.selectionRange(), true);
		if (ConsList.car(output) == Symbol.of("couple"))
			output = ConsList.second(output);
		return output;
	}
	/**
	 * The argument is "command:parameters", for example "F:params" or "ALL:params". An empty
	 * argument or "raz" shows the search bar, "raz" also resetting it, and returns the unchanged
	 * state as one candidate. Other commands run only when the container reports read-only, and an
	 * unknown command is printed and returns null.
	 */
	private MathElement search() {
		int pos = argument.indexOf(":");
		String com = "";
		String params = "";
		if (pos > 0) {
			com = argument.substring(0, pos);
			params = argument.substring(pos + 1, argument.length());
		}
		if ((argument.equals("")) || (argument.equals("raz"))) {
			document.container.setFlags(argument.equals("raz"), document.depth != 5);
			return new ConsList(document.currentValue, document.spanValue, document.selection);
		}
		if (!document.container.isReadOnly()) return null;
		if (com.equals("X")) {
			// the bar's close buttons: hide the bar, the page gets its height back
			document.container.apply();
			return null;
		}
		if (com.equals("C")) { return countOccurrencesCmd(params); }
		else if (com.equals("F")) { return findFirst(params); }
		else if (com.equals("R")) { return replaceOneOrFail(params); }
		else if (com.equals("RF")) { return replaceAndFind(params); }
		else if (com.equals("ALL")) { return replaceAllMatches(params); }
		System.out.println("rechercher, commande inconnue : com=" + com + " args=" + params);
		return null;
	}
	/**
	 * A failed search leaves the failure text, plus the count of searched items when available, at
	 * level 2.
	 */
	private MathElement findFirst(String params) {
		MathElement pair = findNext(params, true, false);
		if (pair == null) {
			errorMessage = Messages.get("echec_recherche");
			errorMessage = describeMatch(errorMessage, params);
			errorLevel = 2;
		}
		return pair;
	}
	/**
	 * Returns one candidate that selects the next match, or null. With no selection the search
	 * starts at the cursor; otherwise at the selection's left edge when forward is true and its
	 * right edge when it is false. When the first match is the current selection and swapped is
	 * false, the second match is taken, so repeated searches advance.
	 */
	private MathElement findNext(String params, boolean forward, boolean swapped) {
		String dir = forward ? "gauche" : "droite";
		if (!(argList instanceof ConsList))
			return null;
		MathElement text = CellLookup.resolve(ConsList.car(argList));
		if (text == null) return null;
		MathElement content = document.currentValue;
		MathElement end = document.selectionRange();
		MathElement initialRoot;
		if (end == TagKeys.tagRien) {
			initialRoot = document.spanValue;
			if (initialRoot == TagKeys.tagRien) return null;
		} else initialRoot = CellLookup.cursorAt(content, end, dir);
		MathElement result = PhraseFinder.find(text, content, initialRoot, TagKeys.tagRien, params);
		MathElement match = ConsList.car(ConsList.car(result));
		if (match == null) return null;
		// skip the match that is already selected
		if (!swapped && end != TagKeys.tagRien && CellLookup.relation(end, match) == TagKeys.tagEgal) {
			match = ConsList.car(ConsList.second(result));
		}
		if (match == null) return null;
		return new ConsList(new ConsList(content, CellLookup.cursorAt(content, match, "gauche"), match));
	}
	/**
	 * Replaces the current selection only when it is exactly the match found from its left edge.
	 * Bindings captured by the pattern are substituted into the replacement before it is pasted. A
	 * null result from pasting plain text over a text pattern leaves the "no text in a formula"
	 * message.
	 */
	private MathElement replaceOne(String params) {
		if (!(argList instanceof ConsList)) {
			return null;
		}
		MathElement text = CellLookup.resolve(ConsList.car(argList));
		MathElement repl = CellLookup.resolve(ConsList.second(argList));
		if ((text != null) && (repl != null)) {
			MathElement content = document.currentValue;
			MathElement end = document.selectionRange();
			if (end == TagKeys.tagRien) return null;
			MathElement found = PhraseFinder.find(text, content, CellLookup.cursorAt(content, end, "gauche"), TagKeys.tagRien, params);
			if (found == null) return null;
			if (CellLookup.relation(end, ConsList.car(ConsList.car(found))) != TagKeys.tagEgal) return null;
			MathElement bindings = ConsList.second(ConsList.car(found));
			if (bindings != null) {
				repl = ExpressionUnifier.substituteBindings(bindings, repl);
			}
			MathElement body = EquationClipboard.pasteInline(document, repl, content, end, false);
			if (ConsList.car(body) == Symbol.of("couple"))
				body = ConsList.second(body);
			if ((body == null) && (text instanceof LayoutBox) && !(repl instanceof LayoutBox))
				errorMessage = Messages.get("pas_texte_dans_formule");
			return body;
		}
		return null;
	}
	/**
	 * Prefixes the failure text to any message left by replaceOne, at level 0.
	 */
	private MathElement replaceOneOrFail(String params) {
		MathElement body = replaceOne(params);
		if (body == null) {
			errorMessage = Messages.get("echec_remplace") + "\n" + errorMessage;
			errorLevel = 0;
		}
		return body;
	}
	/**
	 * Installs the replaced state, re-tagging its selection as an expression, then searches again
	 * from the right edge of the new selection. When nothing remains, "termine" is left at level 1
	 * and the replacement itself is returned.
	 */
	private MathElement replaceAndFind(String params) {
		MathElement body;
		body = replaceOneOrFail(params);
		if (body == null) return body;
		if (ConsList.car(body) instanceof ConsList)
			body = ConsList.car(body);
		document.currentValue = ConsList.car(body);
		document.spanValue = ConsList.second(body);
		document.selection = ConsList.third(body);
		if (document.selection != TagKeys.tagRien)
			document.selection = ConsList.cons(TagKeys.tagExpression, document.selection);
		MathElement actionA = findNext(params, false, false);
		if (actionA == null) {
			errorMessage = Messages.get("termine");
			errorLevel = 1;
			return body;
		}
		return actionA;
	}
	/**
	 * More than 100 matches are refused. Without a selection, the search starts at the document
	 * start; with one, only matches inside it are replaced. Each match is selected, replaced and
	 * installed, and the search goes on from its right edge. The count message is left at level 1,
	 * for example "3 remplacements".
	 */
	private MathElement replaceAllMatches(String params) {
		int result = countMatches(params);
		if (result > 100) {
			errorMessage = Messages.count("Trop_occurrences", result);
			errorLevel = 2;
			return null;
		}
		result = 0;
		MathElement scope = document.selectionRange();
		if (scope == TagKeys.tagRien) {
			document.spanValue = CellLookup.startCursor(document, document.currentValue);
			document.selection = TagKeys.tagRien;
		}
		MathElement item = findNext(params, true, true);
		MathElement replaced = null;
		do {
			if (item != null) {
				if (ConsList.car(item) instanceof ConsList)
					item = ConsList.car(item);
				MathElement stamp = ConsList.third(item);
				if (scope != TagKeys.tagRien && !CellLookup.contains(scope, stamp)) {
					item = null;
				} else {
					document.spanValue = ConsList.second(item);
					if (stamp != TagKeys.tagRien)
						stamp = ConsList.cons(TagKeys.tagExpression, stamp);
					document.selection = stamp;
					replaced = replaceOne(params);
					if (replaced != null) {
						result++;
						if (ConsList.car(replaced) instanceof ConsList)
							replaced = ConsList.car(replaced);
						document.currentValue = ConsList.car(replaced);
						document.spanValue = ConsList.second(replaced);
						document.selection = ConsList.third(replaced);
						if (document.selection != TagKeys.tagRien)
							document.selection = ConsList.cons(TagKeys.tagExpression, document.selection);
					}
					item = findNext(params, false, false);
				}
			}
		} while (item != null);
		String s = Messages.count(result < 2 ? "remplacement" : "remplacements", result);
		if (scope != TagKeys.tagRien)
			s += " " + Messages.get("dans_selection");
		if (result == 0)
			s = describeMatch(s, params);
		errorMessage = s;
		errorLevel = 1;
		return (result == 0 ? item : replaced);
	}
	/**
	 * Counts the matches from the document start, or from the selection's left edge limited to the
	 * selection; no search text gives 0.
	 */
	private int countMatches(String params) {
		if (!(argList instanceof ConsList))
			return 0;
		MathElement text = CellLookup.resolve(ConsList.car(argList));
		if (text == null) return 0;
		MathElement end = document.selectionRange();
		MathElement content = document.currentValue;
		MathElement initialRange;
		MathElement initialRoot;
		if (end == TagKeys.tagRien) {
			initialRoot = CellLookup.startCursor(document, content);
			initialRange = null;
		} else {
			initialRoot = CellLookup.cursorAt(content, end, "gauche");
			initialRange = end;
		}
		return ConsList.length(PhraseFinder.find(text, content, initialRoot, initialRange, params));
	}
	/**
	 * Only reports: the count message goes to errorMessage at level 1 and null is returned, so
	 * nothing is installed.
	 */
	private MathElement countOccurrencesCmd(String params) {
		MathElement scope = document.selectionRange();
		int count = countMatches(params);
		String s = Messages.count(count < 2 ? "occurrence"
			: "occurrences", count);
		if (scope != TagKeys.tagRien) {
			s += " " + Messages.get("dans_selection");
		}
		if (count == 0) {
			s = describeMatch(s, params);
		}
		errorMessage = s;
		errorLevel = 1;
		return null;
	}

	/**
	 * Appends the number of items searched when PhraseFinder returns them as a list.
	 */
	private String describeMatch(String s, String params) {
		MathElement diagnostic = PhraseFinder.matchWords(CellLookup.resolve(ConsList.car(argList)), params);
		if (diagnostic instanceof ConsList)
			s += "\n" + Messages.count("n_items_cherche", ConsList.length(diagnostic));
		return s;
	}

	/**
	 * Applies one option or toggle named by the action, then saves the settings and refreshes the
	 * container; the result is always false, so no undo step follows. Some names set values:
	 * "math_auto_n" sets indentSize to n, "AlgDyn..." levels set retryLimit from 0 to 3, and the
	 * three calculation modes set decimals to 5, 6 or 7.
	 */
	private boolean setOption(String actionName) {
		String keyName;
		if (actionName.startsWith("math_auto")) {
			if (actionName.equals("math_auto_1")) {
				Settings.indentSize = 1;
			} else if (actionName.equals("math_auto_2"))
				Settings.indentSize = 2;
			else if (actionName.equals("math_auto_3"))
				Settings.indentSize = 3;
			keyName = "Message_math_auto_";
			showHelpMessage(keyName);
		} else if (actionName.startsWith("AlgDyn") || actionName.equals("SansAlgDyn")) {
			Settings.compactMode = false;
			if (actionName.equals("SansAlgDyn")) {
				Settings.compactMode = true;
			} else if (actionName.equals("AlgDynBasique")) {
				Settings.retryLimit = 0;
			} else if (actionName.equals("AlgDynFaible")) {
				Settings.retryLimit = 1;
			} else if (actionName.equals("AlgDynMoyen")) {
				Settings.retryLimit = 2;
			} else if (actionName.equals("AlgDynFort")) {
				Settings.retryLimit = 3;
			}
			if (!Settings.compactMode) {
				if (Settings.retryLimit == 0)
					keyName = "Message_AD_pedagogique_";
				else
					keyName = "Message_AD_autres_";
				showHelpMessage(keyName);
			}
		} else if (actionName.equals("traiter_termes_semblables")) {
			// Only access level 2 may toggle this setting; lower levels always switch it off.
			if (AppState.accessLevel == 2)
				Settings.enableHints = !Settings.enableHints;
			else
				Settings.enableHints = false;
		} else if (actionName.equals("combiner_exposants_positifs_negatifs")) {
			// Below access level 2 this setting is forced off; from level 2 it toggles.
			if (AppState.accessLevel < 2)
				Settings.enableUndo = false;
			else
				Settings.enableUndo = !Settings.enableUndo;
		} else if (actionName.equals("envoi_chat_entree")) {
			// Settings.useSymbols is the switch that lets Enter send in a chat panel.
			Settings.useSymbols = !Settings.useSymbols;
		} else if (actionName.equals("son_nouveau_message")) {
			Settings.useLabels = !Settings.useLabels;
		} else if (actionName.equals("son_avez_main")) {
			Settings.useTooltips = !Settings.useTooltips;
		} else if (actionName.equals("son_avez_plus_main")) {
			Settings.useShortcuts = !Settings.useShortcuts;
		} else if (actionName.equals("popup_avec_alt")) {
			Settings.experimental = !Settings.experimental;
		} else if (actionName.equals("popup_avec_validation")) {
			Settings.beta = !Settings.beta;
		} else if (actionName.equals("affi_latex_inconnu")) {
			Settings.enableRedo = !Settings.enableRedo;
		} else if (actionName.equals("expliquer_algebre_dynamique0")) {
			Settings.scale = 0;
			Settings.snapEnabled = false;
		} else if (actionName.equals("expliquer_algebre_dynamique")) {
			Settings.scale = 1;
			Settings.snapEnabled = false;
			Settings.smoothing = true;
		} else if (actionName.equals("expliquer_algebre_dynamique2")) {
			Settings.scale = 2;
			Settings.snapEnabled = false;
			Settings.smoothing = true;
		} else if (actionName.equals("decrire_geste_algebre_dynamique")) {
			Settings.scale = 2;
			Settings.snapEnabled = true;
			Settings.smoothing = true;
		} else if (actionName.equals("dupliquer_quand_calculs")) {
			Settings.smoothing = !Settings.smoothing;
			if (!Settings.smoothing) {
				Settings.scale = 0;
				Settings.snapEnabled = false;
			}
		} else if (actionName.equals("reduire_apres_action")) {
			Settings.antialias = !Settings.antialias;
		} else if (actionName.equals("calculs_entiers")) {
			Settings.decimals = 5;
		} else if (actionName.equals("calculs_decimaux")) {
			Settings.decimals = 6;
		} else if (actionName.equals("calculs_rationnels")) {
			Settings.decimals = 7;
		} else if (actionName.equals("basic")) {
			AppState.setBasic();
			document.container.resetZoom();
		} else if (actionName.equals("plus")) {
			AppState.setPlus();
			document.container.resetZoom();
		} else if (actionName.equals("premium")) {
			AppState.setPremium(true);
			document.container.resetZoom();
		}
		FileStore.saveSettings();
		document.container.cut();
		document.container.paste();
		return false;
	}
	/**
	 * Shows the assembled message in a cell labelled "epsilonwriter".
	 */
	public void showHelpMessage(String startName) {
		MathElement message = buildMessage(document, startName);
		document.container.setCellLabel(message, "epsilonwriter");
	}
	/**
	 * Assembles a message from the numbered entries startName1, startName2 and so on. For example,
	 * with parts 1, 2 and 4 present, part 3 is skipped because 4 exists, and the text stops at 5
	 * when 6 and 7 are also missing. The history lines follow after an empty paragraph. Any
	 * exception returns what was built so far.
	 */
	public static MathElement buildMessage(EditorCell doc, String startName) {
	    ConsList defaultList = new ConsList(600, 65);
	    MathElement output = LayoutBox.makeSubsection(defaultList, "");
	    try {
	        StringBuffer morePart = new StringBuffer();
	        boolean keepGoing = true;
	        int index = 1;
	        while (keepGoing) {
	            morePart.setLength(0);
	            String addition = Messages.optional(startName + index);
	            // a message ends after two missing parts in a row, or at part 30
	            if (addition.equals("")) {
	                keepGoing = !(Messages.optional(startName + (index + 1)).equals("")
	                    && Messages.optional(startName + (index + 2)).equals(""));
	            } else {
	                keepGoing = index < 30;
	            }
	            if (keepGoing) {
	                morePart.append(addition);
	                if (startName.equals("Standard_message_initial_")) {
	                    StringUtil.replaceVar(morePart, "^version", "2.3");
	                    StringUtil.replaceVar(morePart, "^date", "13/12/2013");
	                    StringUtil.replaceVar(morePart, "^dateLimite", DeadlineCheck.deadline());
	                    StringUtil.replaceVar(morePart, "^mode_exe", "");
	                    StringUtil.replaceVar(morePart, "^police_texte", TextFonts.textFont);
	                    StringUtil.replaceVar(morePart, "^police_math_lettres", TextFonts.mathLetterFont);
	                    StringUtil.replaceVar(morePart, "^police_math", TextFonts.mathFamily);
	                }
	                MathElement addedPart =
	                    MathElement.parseParagraph(doc, morePart.toString(),
	                        true, true, "", defaultList);
	                // Parts 1 and 2 are centred, up to part 5 for the initial message; part 1, and
	                // part 7 of that message, are also enlarged one step.
	                if (index <= 2 || (startName.equals("Standard_message_initial_") && index <= 5)) addedPart = StyleUtil.centered(addedPart);
	                if (index == 1 || (startName.equals("Standard_message_initial_") && index == 7)) {
	                    MathElement growth = StyleUtil.unwrap(addedPart);
	                    addedPart = MathAtom.withStyle(growth,
	                    	TextFonts.enlarge(growth.getLabel(), 1));
	                }
	                output = FormulaInsertion.appendParagraph(addedPart, output, defaultList, true);
	            }
	            index++;
	        }
	        output = FormulaInsertion.appendParagraph(LayoutBox.makeParagraph(defaultList, ""), output, defaultList, true);
	        for (int inactivityCounter = 0; inactivityCounter < AppState.history.size(); inactivityCounter++) {
	            String defaultMessage = (String) AppState.history.get(inactivityCounter);
	            MathElement growth = MathElement.parseParagraph(doc, defaultMessage, true, true, "telQuel", defaultList);
	            output = FormulaInsertion.appendParagraph(growth, output, defaultList, true);
	        }
	        return FormulaInsertion.appendParagraph(LayoutBox.makeParagraph(defaultList, ""), output, defaultList, true);
	    } catch (Exception exception) {
	    }
	    return output;
	}
	/**
	 * Builds a 250-wide page with the message and one "first : second" line per pair, and shows
	 * it; any error leaves nothing shown.
	 */
	public void showPairs(String message, MathElement tuples) {
		try {
			ConsList parentList = new ConsList(250, 65);
			MathElement output = LayoutBox.makeSubsection(parentList, "");
			if (!message.equals("")) {
				output = FormulaInsertion.appendParagraph(MathElement.parseParagraph(document, message, true, true, "", parentList), output, parentList, true);
			}
			while (tuples != null) {
				MathElement pair = ConsList.car(tuples);
				String line = MathElement.toText(ConsList.car(pair), '0', false) + " : "
					+ MathElement.toText(ConsList.second(pair), '0', false);
				output = FormulaInsertion.appendParagraph(MathElement.parseParagraph(document, line, true, true, "", parentList), output, parentList, true);
				tuples = ConsList.cdr(tuples);
			}
			MathElement result = FormulaInsertion.appendParagraph(LayoutBox.makeParagraph(parentList, ""), output, parentList, true);
			document.container.setCellLabel(result, "epsilonwriter");
		} catch (Exception exception) {
		}
	}
	/**
	 * Splits the text at line feeds into one paragraph per line, on a 600-wide page; an empty text
	 * gives just the closing empty paragraph.
	 */
	public static void showText(EditorCell doc, String argument)
	{
		try {
			ConsList parentList = new ConsList(600, 65);
			MathElement output = LayoutBox.makeSubsection(parentList, "");
			while (argument.equals("") == false) {
				String contenu;
				int itemStart = argument.indexOf("\n");
				if (itemStart < 0) {
					contenu = argument;
					argument = "";
				} else {
					contenu = argument.substring(0, itemStart);
					argument = argument.substring(itemStart + 1);
				}
				MathElement growth = MathElement.parseParagraph(doc, contenu, true, true, "", parentList);
				output = FormulaInsertion.appendParagraph(growth, output, parentList, true);
			}
			MathElement result = FormulaInsertion.appendParagraph(LayoutBox.makeParagraph(parentList, ""), output, parentList, true);
			doc.container.setCellLabel(result, "epsilonwriter");
		} catch (Exception exception) {
		}
	}
	/**
	 * Does nothing while the connection thread runs; an empty server reply fails. On success the
	 * main cell shows the home page, and another cell shows the explorer with an emptied cache
	 * when AppState.isConnected() is false.
	 */
	public static boolean login(EditorCell document) {
		if (ConnectionStateThread.isRunning()) return false;
		String reply = ServerApi.login(AppState.pendingDir, AppState.pendingUrl, true);
		FileStore.saveSettings();
		if (reply.equals("")) return false;
		boolean result = WorkspaceExplorer.connect(document, reply);
		if (result) {
			if (document == EditorCell.selectedCell) {
				HomeScreen.show(document, true, true);
			} else if (!AppState.isConnected()) {
				AppState.explorerCache = null;
				WorkspaceExplorer.show(document);
				document.container.showMessage("refresh");
			}
		}
		document.container.cut();
		return result;
	}
	/**
	 * Closing runs first, so the cell to show is chosen while still connected; the home page is
	 * shown after disconnecting.
	 */
	public void logout() {
		if (AppState.isConnected()) {
			document = closeDocument(true, false, new boolean[1]);
			AppState.disconnect();
			FileStore.saveSettings();
			HomeScreen.show(document, false, true);
		}
	}
	/**
	 * Lets through only the mail, forum, font, link-panel and connection commands while a reload
	 * is forced.
	 */
	private boolean isBlockedByDialog() {
		boolean mail = command.equals("envoiMessageMail") || command.equals("annuleMessageMail");
		boolean forum = command.equals("posteMessageForum") || command.equals("annuleMessageForum");
		boolean font = command.equals("choixPolices") || command.equals("annuleChoixPolices");
		boolean link = command.equals("cachePanneauLien");
		boolean connect = command.equals("connexion");
		if (AppState.forceReload && !mail && !forum && !font && !link && !connect) {
			return true;
		}
		return false;
	}
	/**
	 * The result starts as "annuler_escape" and is overwritten by the dialog. With emptyOnCancel,
	 * a cancelled dialog returns ""; without it, callers can compare the result with
	 * "annuler_escape" themselves.
	 */
	public static String askText(EditorCell noteDoc, String title, String instruction, String suggestion, Boolean emptyOnCancel, String fileName) {
		if (title.equals("")) title = AppState.appTitle();
		AppState.dialogResult = "annuler_escape";
		noteDoc.container.replaceItem(title, instruction, suggestion, fileName);
		if (emptyOnCancel && AppState.dialogResult.equalsIgnoreCase("annuler_escape")) return "";
		return AppState.dialogResult;
	}
	/**
	 * The argument is "site|directory"; the directory part becomes AppState.pendingDir. An empty
	 * site asks the user, starting from a built-in default address, and an empty answer ends the
	 * loop. A site that answers tagVrai is opened; tagFaux reports that it is not an epsilon site,
	 * and any other answer reports a wrong site version.
	 */
	private void chooseConnection(EditorCell document, String argument) {
		try {
			int i = argument.indexOf("|");
			String service = "http://publisher.example/";
			String suggestion;
			if (i >= 0) {
				suggestion = argument.substring(0, i);
				AppState.pendingDir = argument.substring(i + 1);
			} else {
				suggestion = argument;
				AppState.pendingDir = "";
			}
			boolean done = false;
			while (!done) {
				if (!suggestion.equals("")) service = suggestion;
				else {
					String title = Messages.get("connexion_site_epsilon");
					String subtitle = Messages.get("soustitre_saisie_site");
					service = askText(document, title, subtitle, service, true, "connexion");
				}
				if (service.equals("")) {
					done = true;
					if (AppState.reconnect)
						returnToDocument(this.document);
					AppState.reconnect = false;
				}
				if (!service.equals("")) {
					// Site addresses always end with "/", so later paths can be appended directly.
					if (!service.endsWith("/")) service += "/";
					AppState.localPath = service;
					this.document.container.clearAll();
					MathElement result = ServerApi.checkSite();
					this.document.container.deleteCell();
					if (result == TagKeys.tagVrai) {
						done = true;
						goToPanel(document, AppState.localPath);
						continue;
					}
					done = true;
					suggestion = "";
					if (result == TagKeys.tagFaux) {
						MessageDialogs.show("err:" + Messages.get("pas_site_epsilon"));
						continue;
					}
					MessageDialogs.show("err:" + Messages.get("bad_version_site"));
				}
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * Opens the metadata editor in the sheet named by the argument, creating metadata when the
	 * document has none. The sheet starts with no cursor or selection, one undo step, an empty
	 * name and write mode.
	 */
	private void editMeta(EditorCell document, String title) {
		MathElement content;
		if (document.currentValue != null) content = document.currentValue.getBody();
		else content = new ConsList(600, 65);
		MathElement metaInfo = document.meta;
		if (metaInfo == null) {
			metaInfo = MetaDocument.create(content, (MathElement) null);
		}
		document.translationBase = null;
		EditorCell metaDocument = document.container.sheetNamed(title);
		metaDocument.kind = title;
		metaDocument.currentValue = LayoutBox.wrapSection(metaInfo, content, false);
		metaDocument.spanValue = TagKeys.tagRien;
		metaDocument.selection = TagKeys.tagRien;
		metaDocument.handler = UndoHistory.clear(metaDocument.handler);
		metaDocument.handler = UndoHistory.record(metaDocument, command);
		metaDocument.candidates = null;
		metaDocument.container.setPair("", "\u00a4");
		metaDocument.defaultText = "";
		metaDocument.text = "";
		metaDocument.authState.setMode("write", TagKeys.tagDocument);
		EditorCell.activeContainer.setSheetVisible(metaDocument, false);
		metaDocument.container.undoAll();
		needsRedraw = true;
		redrawMode = 'T';
	}
	/**
	 * "" or "raz" shows the chat, "raz" also resetting it; "X" merges the cells; "E" sends the
	 * first element of argList. Any other argument returns false.
	 */
	private boolean handleChat() {
		if ((argument.equals("")) || (argument.equals("raz"))) {
			document.container.showChat(argument.equals("raz"));
			return true;
		} else if (argument.equals("X")) {
			document.container.mergeCells();
			return true;
		} else if (argument.equals("E")) {
			MathElement text = ConsList.car(argList);
			document.container.clearAll();
			boolean ok = LiveActions.sendChat(document, text);
			document.container.deleteCell();
			if (!ok) MessageDialogs.show(Messages.get("echec_envoyer"));
			return ok;
		}
		return false;
	}
	/**
	 * Reads the file as an image and uploads it as JPEG. An unreadable file or a reply not
	 * starting with "true" shows an error; otherwise the text after "true" becomes the profile
	 * image name.
	 */
	private void uploadPhoto(String photoURL) {
		BufferedImage image = null;
		File file = new File(photoURL);
		try {
			image = ImageIO.read(file);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		if (image == null) {
			MessageDialogs.show("err:" + Messages.get("fic_existe_pas") + " : " + photoURL);
			return;
		}
		String reply = ServerApi.uploadPhoto("PHOTO", ImageItem.encodeJpg(image, "\n"), "jpg", AppState.photoTarget);
		// the server answers "true" and the photo's name, which the profile shows from now on
		if (!reply.startsWith("true")) {
			MessageDialogs.reportError(reply);
			return;
		}
		AppState.profileImage = reply.substring(4);
	}
	/**
	 * Set when an overwrite question is refused and reset at the start of every process() call; an
	 * interactive findNextDocument stops closing sheets once it is set.
	 */
	private static boolean quitRequested = false;
}
