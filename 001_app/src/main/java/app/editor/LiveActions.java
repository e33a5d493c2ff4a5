/*
 * Runs a shared live editing session for an EditorCell: it starts or joins a session on the
 * server, takes and gives back the editing hand for a whole page or for a single paragraph, writes
 * the document or one paragraph to the server and to a local mirror folder, and polls the server
 * for changes made elsewhere. dispatchAction routes action names to the other methods, and every
 * name it does not handle itself first passes through leaveLive. All session state lives on the
 * EditorCell. depth selects the mode (10 chat, 5 per-paragraph live, 2 page live, 1 after the page
 * hand is released, 0 no session yet), locked records whether this client holds the hand, and
 * prefix, suffix and spacing identify the server session. Server calls are bracketed by
 * container.container.clearAll() and deleteCell(), and a server reply counts as success only when
 * it starts with "true".
 */
package app.editor;

import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.EquationClipboard;
import app.format.ImageNode;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StructureNumbering;
import app.format.TagKeys;
import app.format.TextFonts;
import app.format.TimeUtil;
import rules.FileStore;
import rules.MessageDialogs;

import java.util.Date;

public class LiveActions
{
	/**
	 * The return value is the handler's result. Taking the hand returns true only on success, and
	 * most other actions return false. Names starting with "live_sans_con" may carry parameters
	 * after a ':' for startLive.
	 */
	public static boolean dispatchAction(EditorCell container, String elem)
	{
		String reponse;
		String firstWord;
		String handMessage;
		MathElement p1;
		MathElement p2;
		boolean kase;
		int pointer;

		if (elem.startsWith("live_sans_con")) {
			return startLive(container, elem);
		} else if (elem.equals("infos")) {
			return showLiveInfos(container);
		} else if (elem.equals("url")) {
			return copyLiveUrl(container);
		} else if (elem.equals("modifier_pseudo")) {
			return modifyPseudo(container);
		} else if (elem.equals("nouveau_pseudo")) {
			return ensurePseudo(container);
		} else if (elem.equals("prendre_main_live")) {
			// In mode 5 the hand covers one paragraph, the one under the selection or span. Asking
			// for the paragraph already held does nothing, and a different held paragraph is saved
			// and released first.
			if (container.depth == 5) {
				// Stays true when there is no selection or the selection is not an expression.
				kase = true;
				p1 = resolveTarget(container.currentValue, container.spanValue, container.selection);
				if (container.locked  &&  (p1 != TagKeys.tagRien)  &&  MathElement.areEqual(p1, container.sourceValue))
					return false;  // paragraphe déjà détenu
				if (container.locked) {
					if (! leaveLive(container, elem))
						return false;
				}
				// An expression selection is accepted only when the resolved node is not itself a
				// paragraph and contains no paragraph.
				if (container.selection != TagKeys.tagRien) {
					p2 = ConsList.car(container.selection);
					if (p2 == TagKeys.tagExpression) {
						p2 = CellLookup.resolve(ConsList.cdr(container.selection), container.currentValue);
						kase = ( (p2.getType() != TagKeys.tagParagraphe)
							&&  (MathElement.combineNodes(p2, TagKeys.tagAvecParagraphe) == null) );
					}
				}
				if (! kase) {
					MessageDialogs.showMessage(Messages.translate("placer_curseur_dabord"));
					return false;
				}
				// tagRien here means there was neither a selection nor a span to locate a
				// paragraph from.
				if (p1 == TagKeys.tagRien)
					return false;
				// The paragraph's id value is its number on the server, and 0 means it has none,
				// so it cannot be taken.
				pointer = paragraphDistance(container.currentValue, p1);
				if (pointer == 0) {
					MessageDialogs.showMessage(Messages.translate("pas_prendre_main_ici"));
					return false;
				}
				container.container.clearAll();
				reponse = ServerApi.takeParagraphHand(
					true,container.prefix, container.suffix, AppState.getDisplayName(), container.spacing, pointer, container.limit );
				container.container.deleteCell();
				// On success the paragraph, its number (needed later to release it) and a text
				// fingerprint of it in the 'F' form are all kept on the container.
				if ((reponse).startsWith("true")) {
					container.touch();
					container.locked = true;
					container.sourceValue = p1;
					container.pointerPos = pointer;
				   	container.fingerprint = MathElement.toTextOrEmpty(CellLookup.resolve(p1, container.currentValue), 'F', true);
				   	return true;
				}

			} else {
				// The other modes take the hand for the whole page. A chat (depth 10) keeps its
				// depth, and every lower depth becomes 2.
				container.container.clearAll();
				reponse = ServerApi.takeControl(
					true,container.prefix, container.suffix, AppState.getDisplayName(), container.spacing, container.limit );
				container.container.deleteCell();
				if ((reponse).startsWith("true")) {
					container.touch();
					if (container.depth < 10)
						container.depth = 2;
					container.locked = true;
					return true;
				}
			}
			// An empty reply is dropped silently. Otherwise the "pseudo" field of the reply names
			// who holds the hand now and is added to the message.
			if ((reponse).equals("")) {
			} else {
				firstWord = StringUtil.fieldValue(reponse, (char) 124, "pseudo");  // pseudo de celui qui détient la main
				handMessage = "";
				if (! (firstWord).equals(""))
					handMessage = "\n" + Messages.translateWithArg("x_a_la__main", firstWord);
				// The message key depends on whether a paragraph or the page was refused.
				reponse = (container.depth == 5) ? "pas_prendre_main_ici" : "pas_prendre_main";
				MessageDialogs.showMessage(Messages.translate(reponse) + handMessage);
			}
			return false;

		} else {  // tous les autres cas demandent d'abord leaveLive
			// A failed release, such as a paragraph that could not be saved, cancels the action.
			if (! leaveLive(container, elem))
				return false;
			// Closing sends a "0" signal (which with l_prenb "0" skips setLiveBr) only while the
			// hand is held, then lowers hands for this site and closes the session on the server.
			if (elem.equalsIgnoreCase("fermer_live_sans_con")) {
				container.container.clearAll();
			   	if (container.locked)
					notifyLive(container,"0","0");
			   	setLiveBr(container,AppState.siteName);
			   	ServerApi.closeLive( true,container.prefix, container.suffix, container.label, container.spacing );
			   	container.container.deleteCell();
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * The selection wins over the span. A selection headed by tagExpression or tagOperateur is
	 * replaced by its tail, and without either a selection or a span the result is tagRien.
	 */
	public static MathElement resolveTarget(MathElement root, MathElement span, MathElement selection)
	{
		MathElement q;

		if (selection != TagKeys.tagRien) {
			q = ConsList.car(selection);
			if ((q == TagKeys.tagExpression)  |  (q == TagKeys.tagOperateur)) {
				q = ConsList.cdr(selection);
			} else {
				q = selection;
			}
		} else {
			if (span == TagKeys.tagRien)
				return TagKeys.tagRien;
			else
				q = span;
		}
		return CellLookup.paragraphOf(root, q);
	}

	/**
	 * Returns true when nothing was held or the hand was given back, and false when the caller
	 * must stop. Mode 5 saves the held paragraph if it changed and then releases only that
	 * paragraph, mode 2 writes the page before releasing it, and mode 10 releases without writing.
	 */
	public static boolean leaveLive(EditorCell container, String elem)
	{
		String reponse;

		// Not holding the hand counts as success, so callers can call this without checking first.
		if (! container.locked)
			return true;
		container.touch();
		// Clearing sourceValue and pointerPos below is what lets dispatchAction take another
		// paragraph afterwards.
		if (container.depth == 5) {
			if (container.checkParagraphChanged()) {
				container.container.clearAll();
				reponse = LiveActions.savePara(container, AppState.getDisplayName() );
				container.container.deleteCell();
				if (! (reponse).equals(""))
					return false;
			}
			container.container.clearAll();
			ServerApi.releaseParagraphHand( true,container.prefix, container.suffix, AppState.getDisplayName(), container.spacing, container.pointerPos );
			container.container.deleteCell();
			container.locked = false;
			container.sourceValue = TagKeys.tagRien;
			container.pointerPos = 0;
			return true;
		} else if ((container.depth == 2)  |  (container.depth == 10)) {
		} else
			return false;
		// The page is written before the release. A non-empty reply is an error message, and the
		// release is then skipped.
		if (container.depth == 2) {
			container.depth = 1;
			reponse = LiveActions.writeLive(container, "");
			if (! (reponse).equals(""))
				return false;
		}
		ServerApi.releasePageHand( true,container.prefix, container.suffix, AppState.getDisplayName(), container.spacing );
		if (container.depth != 10)
			container.depth = 1;
		// The sound and the "plus_main" message appear only for a positive cursorOrder and when
		// the user did not ask to leave through "laisser_main_live_demande".
		if (container.cursorOrder > 0  &&  ! (elem).equals("laisser_main_live_demande")) {
			SoundPlayer.playRessort();
			MessageDialogs.showMessage(Messages.translate("plus_main"));
		}
		container.locked = false;
		container.hint = "";
		return true;
	}

	private static int paragraphDistance(MathElement currentValue, MathElement sourceValue)
	// numéro du paragraphe de sourceValue dans currentValue
	{
		MathElement p;

		// The id value is read from the node that sourceValue resolves to inside currentValue.
		p = CellLookup.resolve(sourceValue, currentValue);
		return TextFonts.getIdValue(p);
	}

	/**
	 * Images not yet named on the server get names first. The XML of above is then appended to the
	 * file found by joining bookTree with cursorCode, and the result is true only on a "true"
	 * reply.
	 */
	public static boolean sendDocument(EditorCell container, MathElement above)
	{
		String s, resul;

		if (! saveParagraphs(container, above))
			return false;
		s = LayoutBox.toXml(above);
		resul = ServerApi.appendFile( true,BookPaths.toServerPath(BookPaths.join(AppState.bookTree, container.cursorCode)), container.prefix, container.suffix, s );
		return (resul).startsWith("true");
	}

	/**
	 * The prompt shows the site home and is filled in with the current userName.
	 */
	private static String askPseudo(EditorCell container)
	{
		return CommandProcessor.askText(container, "", Messages.translate("mon_pseudo") + " (" + Messages.translate("site") + ": " + AppState.siteHome + ")", AppState.userName, true, "pseudo");
	}

	/**
	 * Always returns false. An empty answer cancels, and only a "true" reply stores the new name,
	 * saves config and session, and refreshes the editor.
	 */
	private static boolean modifyPseudo(EditorCell container)
	{
		String tg;
		String depth;

		tg = askPseudo(container);
		if ((tg.equals(""))  |  (tg.equals("Globales.mon_pseudo_live")))
			return false;
		container.container.clearAll();
		depth = ServerApi.changePseudo(
			AppState.getDisplayName(), tg);
		container.container.deleteCell();
		if ((depth).startsWith("true")) {
			AppState.userName = tg;
			FileStore.saveConfig();
			FileStore.saveSession();
			container.container.copy();
			container.container.refreshAll(true);
			container.container.showMessage("refresh");
		}
		return false;
	}

	public static boolean ensurePseudo(EditorCell container)
	{
		String tg;
		String depth;

		// A pseudo already known skips the server round trip.
		if (AppState.hasPseudo())
			return true;
		// An existing userName is registered without asking. The prompt appears only when userName
		// is empty, and an empty answer returns false.
		tg = AppState.userName;
		if ((tg).equals("")) {
			tg = askPseudo(container);
			if ((tg).equals("")) {
				return false;
			}
		}
		container.container.clearAll();
		depth = ServerApi.registerPseudo(tg);
		container.container.deleteCell();
		if (! (depth).startsWith("true")) {
			MessageDialogs.showMessage(Messages.translate("erreur"));
			return false;
		}
		// The pseudo is the reply after its first five characters, which are the four letters of
		// "true" plus the following character.
		AppState.pseudo = (depth).substring(5);
		// The config is saved only when the name changed, but the session is always saved.
		if (! (AppState.userName).equals(tg)) {
			AppState.userName = tg;
			FileStore.saveConfig();
		}
		FileStore.saveSession();
		container.container.showMessage("refresh");
		return true;
	}

	/**
	 * Always returns false, so error paths can return its result directly. dirty is true only when
	 * a mode existed before (oldDepth above 0).
	 */
	private static boolean setLiveState(EditorCell ca, int oldDepth)
	// rétablit l'état précédent après une erreur
	{
		ca.depth = oldDepth;
		ca.locked = false;
		ca.dirty = (oldDepth > 0);
		ca.hasAnnotation = false;
		return false;
	}

	/**
	 * The action name selects the mode: a "-chat" suffix gives depth 10, "-live-N" gives depth 5
	 * with per-paragraph hands, and any other suffix gives depth 2 holding the page hand. Every
	 * failure path goes through setLiveState to restore the previous depth.
	 */
	private static boolean startLive(EditorCell container, String type)
	{
		String resul, erreur, p1, folder, fileName, account, extra;
		int firstInt, oldDepth;
		boolean sr;
		boolean done;
		MathElement one;
		MathElement eoc;
		MathElement[] found;
		int countValue;

		// Outside chat mode a registered pseudo is required before anything else.
		if ((! (AppState.isChat()))  &&  (! AppState.hasPseudo())) {
			if (! ensurePseudo(container))
				return false;
		}
		container.hasAnnotation = true;
		container.dirty = true;
		container.locked = false;
		eoc = null;
		countValue = 0;
		oldDepth = container.depth;
		p1 = "";
		// For example "live_sans_con-chat:C12" gives type "live_sans_con-chat" and p1 "C12", so
		// cursorStyle becomes "C" and cursorCode "12".
		firstInt = StringUtil.indexOfChar(type, ':');
		if (firstInt >= 0) {
			p1 = (type).substring(firstInt +1);
			type = (type).substring(0, firstInt);
		}
		sr = (type).endsWith("-chat");
		if (sr) {
			container.depth = 10;
			if (! (p1).equals("")) {
				container.cursorStyle = (p1).substring(0, 1);
				container.cursorCode = (p1).substring(1);
			}
		} else {
			// When switching from mode 5 with paragraphs still being edited, the user must
			// confirm. A refusal returns false with depth still 5 and locked set back to true.
			if (! (type).endsWith("-live-N")) {
				if (oldDepth == 5) {
					container.container.clearAll();
					loadLiveCursor(container);
					container.container.deleteCell();
					if (ConsList.length(container.cursorRange) > 0  &&  (! MessageDialogs.confirmYesNo("", Messages.translate("des_para_edites") + "\n" + Messages.translate("passer_quand_meme_live")) )) {
						container.hasAnnotation = false;
						container.locked = true;
						return false;
					}
				}
				container.depth = 2;
				container.locked = true;
				container.sourceValue = TagKeys.tagRien;
				container.pointerPos = 0;
				container.cursorRange = null;
			} else {
				// The tree is renumbered flat, and the leaf count becomes the number of paragraphs
				// to read. For example 120 leaves against a pageSize of 100 is refused.
				container.depth = 5;
				eoc = StructureNumbering.wrapFlatNumbering(container.currentValue);
				countValue = StructureNumbering.countLeaves(eoc);
				if (countValue > AppState.pageSize) {
					MessageDialogs.showMessage(Messages.translate("erreur") + ", " + Messages.translate("nb_paragraphes") + " : " + countValue + ", " + Messages.translate("maxi") + " " + AppState.pageSize);
					return setLiveState(container, oldDepth);
				}
			}
		}
		resul = "true";
		erreur = "";
		done = false;
		// Only a first start (old depth 0) creates a server file. Otherwise the existing prefix
		// and suffix are reused and resul stays "true".
		if (oldDepth == 0) {
			container.container.clearAll();
			if (! sr)
				type = "LIVE";
			else if (! AppState.isChat())
				type = "CHAT";
			else {
				// In chat mode, p1 without '-' starts a new dialogue (first letter "D") or
				// conversation. With '-' an existing live session is joined holding the hand, and
				// the text after '-' becomes the title, so "D-Notes" gives LIVEDIAL titled
				// "Notes".
				firstInt = (p1).indexOf("-");
				if (firstInt < 0) {
					if ((p1).substring(0, 1).equals("D"))
						type = "DIAL";
					else
						type = "CONV";
				} else {
					done = true;
					container.depth = 2;
					container.locked = true;
					container.symbol = (p1).substring(firstInt + 1);
					if ((p1).substring(0, 1).equals("D"))
						type = "LIVEDIAL";
					else
						type = "LIVECONV";
				}
			}
			fileName = ServerApi.createLiveFile(type);
			container.container.deleteCell();
			// Any name not ending in ".eplw" is taken as a failure.
			if (! (fileName).endsWith(".eplw")) {
				MessageDialogs.showMessage(Messages.translate("erreur"));
				return setLiveState(container, oldDepth);
			}
			folder = "";
			// The suffix starts at the index returned, so "../live/" + folder + suffix rebuilds
			// "../live/" followed by the full returned name.
			firstInt = StringUtil.lastSeparator(fileName);  // sépare dossier et nom de fichier
			if (firstInt >= 0) {
				folder = (fileName).substring(0, firstInt);
				fileName = (fileName).substring(firstInt);
			}
			container.prefix = "../live/" + folder;
			container.suffix = fileName;
			// The label is the display name only when the hand is already held (page live or
			// joined chat).
			if (container.locked) {
				container.label = AppState.getDisplayName();
			} else {
				container.label = "";
			}
			container.displayName = AppState.programsUrl;
			// A title is asked only for a new non-chat session that was not joined.
			if (! (done)  &&  (container.depth != 10))
				container.symbol = CommandProcessor.askText(container, "", Messages.translate("titre_doc"), "", true, "titre");
			container.symbol = StringUtil.cleanTitle(container.symbol);
			container.pendingPaste = true;
			container.container.clearAll();
			// The value returned by openSession is kept in spacing and passed to every later hand
			// call.
			container.spacing = ServerApi.openSession( true,container.prefix, container.suffix, container.label );
			extra = "";
			if (AppState.isChat()) {
				account = AppState.siteName;
				extra = p1;
			} else
				account = AppState.getDisplayName();
			if (done) {
				resul = ServerApi.joinLive( true,container.prefix, container.suffix, account, 1, extra ).trim();
			} else
				resul = ServerApi.enterLive( true,container.prefix, container.suffix, account, 1, extra ).trim();
			// An empty reply or one starting with "erreur" is an error. Any other reply is tested
			// for "true" below.
			if ((resul).equals("")  |  (resul).startsWith("erreur"))
				erreur = "erreur";
			container.container.deleteCell();
		}

		if ((resul).startsWith("true")) {
			if (container.depth == 5) {
				container.container.clearAll();
				try {
					// All paragraphs from 1 to countValue are read from the server into the
					// numbered tree. found[0] receives a list of (number, paragraph) pairs, each
					// fetched by syncParagraph, and the loop stops at the first failure.
					resul = ServerApi.readParagraphs(
						true,container.prefix, container.suffix, "0", 1, countValue ).trim();
					if ((resul).equals("")) {
						erreur = Messages.translate("erreur");
					} else {
						found = new MathElement[1];
						found[0] = null;
						container.currentValue = TreeEditor.parseTokens(eoc, resul, found);
						if (container.currentValue == null)
							container.leftOperand = null;
						else
							container.leftOperand = StructureNumbering.numberParagraphs(container.currentValue);
						if (container.leftOperand != null) {
							container.rightOperand = found[0];
							for (MathElement w1 = container.rightOperand; w1 != null  &&  erreur.equals(""); w1 = ConsList.cdr(w1)) {
								one = ConsList.car(w1);
								if (! syncParagraph(container, IntTerm.asString(ConsList.car(one)), ConsList.second(one)))
									erreur = Messages.translate("erreur");
							}
						} else
							erreur = Messages.translate("erreur");
					}
				} catch (Exception e) {
					// Any exception while reading restores the previous state instead of
					// propagating.
					container.container.deleteCell();
					MessageDialogs.showMessage(Messages.translate("erreur"));
					return setLiveState(container, oldDepth);
				}
				container.container.deleteCell();
			}
			// Page and chat modes simplify the numbering and write with the inactivity limit as
			// text. Mode 5 writes with an empty limit.
			if (erreur.equals("")) {
				resul = "";
				if (container.depth != 5) {
					container.currentValue = StructureNumbering.simplifyNumbering(container.currentValue);
					resul = String.valueOf(container.limit);
				}
				erreur = writeLive(container, resul);
			}
		}

		if (! (erreur).equals("")) {
			MessageDialogs.showMessage(erreur);
			return setLiveState(container, oldDepth);
		}
		// The session URL becomes defaultText and is recorded in the word entries only for a newly
		// created session.
		type = StringUtil.toUrl(container.displayName + container.prefix + container.suffix);
		if (oldDepth == 0)
			FileStore.addWordEntry(type, container.symbol);
		container.container.redoAll();
		container.defaultText = type;
		container.text = "";
		container.container.setPair(type, "");
		// The limit is reset after writeLive has already sent the previous one.
		container.limit = 60;  // par défaut
		container.initialLimit = container.limit;
		container.lastUpdate = new Date();
		container.hasAnnotation = false;
		AppState.isHovered = true;
		// A new non-chat session puts its URL on the clipboard. The result is false either way.
		if ((oldDepth == 0)  &&  (! AppState.isChat())) {
			return copyLiveUrl(container);
		}
		return false;
	}

	/**
	 * Always returns false. The text shows the mode, URL, connected users, the local user and the
	 * text length, plus the inactivity limit for page live or the last read time for mode 5.
	 */
	private static boolean showLiveInfos(EditorCell container)
	{
		String message, urlForAdmin, valeur, preposition, inactivity, p1, p2;
		int w3;

		preposition = "";
		inactivity = "";
		p2 = "users_live";
		if (container.depth == 10) {
			p1 = "CHAT";
			p2 = "participants";
		} else if (container.depth == 5) {
			p1 = "LIVE-multi";
			preposition = "\nDerni\u00e8re lecture \u00e0 " + TimeUtil.formatDate(container.startDate);
		} else {
			p1 = "LIVE";
			inactivity = Messages.translate("saisie_inactivityMax") + " : " + container.limit;
		}
		urlForAdmin = container.defaultText;
		valeur = Messages.translate("je_suis") + " " + AppState.userName;
		container.container.clearAll();
		message = ServerApi.listUsers( true,container.prefix, container.suffix );
		container.container.deleteCell();
		message = p1 + ", " + Messages.translate("URL") + ":\n" + urlForAdmin + "\n\n" + Messages.translate(p2) + " : \n" + message + "\n" + valeur + "\n\n";
		if (! (inactivity).equals("")) {
			message = message + inactivity + "\n\n";
		}
		w3 = CommandProcessor.textLength(container);
		message = message + Messages.translate("taille_texte_math") + " : " + StringUtil.formatNumber(w3) + preposition;
		CommandProcessor.showText(container, message);
		return false;
	}

	/**
	 * Always returns false, so the dispatcher reports no hand taken.
	 */
	private static boolean copyLiveUrl(EditorCell container)
	{
		EquationClipboard.copyLatex(container, container.defaultText);
		MessageDialogs.showMessage(Messages.translate("url_presse_papier"));
		return false;
	}

	/**
	 * Returns "" on success, or an error message. Exceptions are printed and turned into the
	 * "erreur" message.
	 */
	public static String writeLive(EditorCell container, String p2)
	{
		String reponse;

		container.container.clearAll();
		reponse = "";
		try {
			reponse = buildLiveText(container, p2, false);
			CommandProcessor.updateTitle(container);
		} catch (Exception e1) {
			System.out.println("write_live_sans_con " + e1.getMessage());
			reponse = Messages.translate("erreur");
		}
		// "." marks a write in progress and is cleared here, while an overflow hint such as
		// "debordement" is kept.
		if (container.hint.equals("."))
			container.hint = "";
		container.container.deleteCell();
		return reponse;
	}

	public static String liveFolderPath(EditorCell container)
	{
		String localPath;

		// The last character of prefix is dropped, then the part from the last separator on is
		// kept and placed under nameLabel, then "live".
		localPath = (container.prefix).substring(0, (container.prefix).length() - 1);
		localPath = (localPath).substring(StringUtil.lastSeparator(localPath));
		return AppState.nameLabel + AppState.separator + "live" + AppState.separator + localPath;
	}

	/**
	 * Returns false as soon as the server gives id 0. Images named before the failure keep their
	 * names.
	 */
	private static boolean saveParagraphs(EditorCell container, MathElement currentValue)
	// attribue un nom serveur aux images pas encore enregistrées
	{
		MathElement p2;
		String reponse;

		for (MathElement w1 = MathElement.combineNodes(currentValue, TagKeys.tagImage); w1 != null; w1 = ConsList.cdr(w1)) {
			p2 = ConsList.car(w1);
			// Only unmarked images get a new server id. Each renamed image is added to
			// previousValue unless already present.
			if (! ImageNode.isMarked(p2)) {
				reponse = Integer.toString(ServerApi.newImageId( true,container.prefix, container.suffix ));
				if ((reponse).equals("0"))
					return false;
				ImageNode.setName(p2, ImageNode.imagePrefix + reponse);
				container.previousValue = ConsList.addIfAbsent(container.previousValue, p2);
			}
		}
		return true;
	}

	/**
	 * The local copy is always built from currentValue, in the same XML form that buildLiveText
	 * sends.
	 */
	public static void sendLiveContent(EditorCell container)
	{
		String text;
		text = MathElement.toXmlDocument(container, '1', true, 1, container.authState.mode, container.currentValue, 'F', true, false, false);
		writeLiveFile(container, text);
	}

	public static void writeLiveFile(EditorCell container, String text)
	{
		String localPath;

		localPath = liveFolderPath(container);
		// When the directory cannot be ensured, nothing is written and no error is reported.
		if (FileStore.ensureDirectory(localPath)) {
			FileStore.writeFile(localPath + AppState.separator + container.suffix, text);
		}
	}

	/**
	 * Returns "" on success or an error message, and any error clears savedCurrent. The local
	 * copy, the page-size measure, the server write and the server timestamp all come from the
	 * same serialization.
	 */
	public static String buildLiveText(EditorCell container, String limitText, boolean siteImp)
	{
		MathElement tree;
		String s, resul, dateText, reponse;
		int w1;

		// Mode 5 sends the numbered tree leftOperand, and the other modes send currentValue.
		if (container.depth == 5) {
			tree = container.leftOperand;
		} else
			tree = container.currentValue;
		container.saveState();
		resul = "";
		if (! saveParagraphs(container, tree)) {
			resul = Messages.translate("erreur");
		} else {
			s = MathElement.toXmlDocument(container, '1', true, 1, container.authState.mode, tree, 'F', true, false, false);
			w1 = s.length();
			// For example a 250000-character document against a maxFileSize of 200000 sets the
			// "debordement" hint and sends nothing.
			if (w1 > AppState.maxFileSize) {
				container.hint = "debordement";
				resul = Messages.translate("erreur") + ", " + Messages.translate("taille_texte_math") + " : " + StringUtil.formatNumber(w1) + ", " + Messages.translate("maxi") + " " + StringUtil.formatNumber(AppState.maxFileSize);
			} else {
				container.hint = ".";
				if (container.depth == 5) {
					sendLiveContent(container);
				} else {
					writeLiveFile(container, s);
				}
				updatePageCount(container, w1);
				dateText = "";
				// Only mode 5 sends the date of the last read with the write.
				if (container.depth == 5) {
					dateText = TimeUtil.formatDate(container.startDate);
				}
				reponse = ServerApi.writeFileLive(true,container.prefix, container.suffix, AppState.getDisplayName(), container.spacing, limitText, dateText, s);
				// Without the lock, locked is forced true so that leaveLive does not return early
				// and goes through its release path.
				if (! container.locked) {
					container.locked = true;
					leaveLive(container, "");
				}
				// A "true" reply of at least 24 characters carries a timestamp in characters 5 to
				// 23, which becomes startDate. A shorter reply leaves startDate unchanged.
				if (! (reponse).startsWith("true"))
					resul = Messages.translate("erreur");
				else if (reponse.length() >= 24)  // horodatage renvoyé par le serveur
					container.startDate = TimeUtil.parseDate(reponse.substring(5, 24));
			}
		}
		if (! (resul).equals(""))
			container.savedCurrent = null;
		return resul;
	}

	/**
	 * Writes only the held paragraph (sourceValue) and returns "" or an error message. An error
	 * clears the fingerprint taken on entry.
	 */
	public static String savePara(EditorCell container, String author)
	{
		MathElement q;
		String resul, s, folder, fileName;
		int w1;

		container.storeFingerprint();
		resul = "";
		q = CellLookup.resolve(container.sourceValue, container.currentValue);
		// A paragraph that no longer resolves is treated as nothing to save, with no error.
		if (q == TagKeys.tagErr) {
			resul = "";
		} else if (! saveParagraphs(container, q)) {
			resul = Messages.translate("erreur");
		} else {
			s = MathElement.toText(q, 'F', true);
			w1 = s.length();
			// The size limit here is bufferSize, not the whole-document maxFileSize.
			if (w1 > AppState.bufferSize) {
				container.hint = "debordement";
				resul = Messages.translate("erreur") + ", " + Messages.translate("taille_texte_math") + " : " + StringUtil.formatNumber(w1) + ", " + Messages.translate("maxi") + " " + StringUtil.formatNumber(AppState.bufferSize);
			} else {
				container.hint = ".";
				// For example pointerPos 7 writes "para7.eplw" into the folder "_" + suffix + "/"
				// on the server.
				fileName = "para" + container.pointerPos;
				folder = "_" + container.suffix;
				fileName = fileName + ".eplw";
				// The whole document is mirrored locally before the paragraph is sent.
				sendLiveContent(container);
				if (! ServerApi.writeParagrapheLive(true,container.prefix, container.suffix, folder + "/", fileName, author, container.spacing, container.limit, s, container.pointerPos).startsWith("true"))
					resul = Messages.translate("erreur");
			}
		}
		if (! (resul).equals(""))
			container.fingerprint = "";
		return resul;
	}

	/**
	 * The local copy is written even if the server write later fails. The paragraph is marked only
	 * after a "true" reply.
	 */
	public static boolean saveParaFile(EditorCell container, MathElement para)
	{
		String fileName, p1;

		fileName = ImageNode.getDisplayName(para);
		p1 = container.prefix + "_" + container.suffix + "/";
		fileName = fileName + ".eplw";
		// The paragraph's lines are joined with CRLF for both the local and the server copy.
		String text = ImageNode.getValue(para, "\r\n");
		String localPath = liveFolderPath(container) + AppState.separator + "_" + container.suffix;
		if (FileStore.ensureDirectory(localPath)) {
			FileStore.writeFile(localPath + AppState.separator + fileName, text);
		}
		if (! ServerApi.sendWriteFile(true,p1, fileName, text).startsWith("true"))
			return false;
		ImageNode.setMarked(para, true);
		return true;
	}

	/**
	 * Uses the same "para<number>.eplw" naming as savePara, but with author "0" and spacing 0.
	 */
	public static boolean sendParaFile(EditorCell container, int numero, MathElement q)
	{
		String pa, p1;

		pa = "para" + numero;
		p1 = "_" + container.suffix + "/";
		pa = pa + ".eplw";
		String text = MathElement.toText(q, 'F', true);
		text = ServerApi.writeParagrapheLive(true,container.prefix, container.suffix, p1, pa, "0", 0, container.limit, text, numero);
		if (! text.startsWith("true"))
			return false;
		return true;
	}

	/**
	 * Downloads the paragraph file over HTTP from displayName + prefix + "_" + suffix + "/" + name
	 * + ".eplw". On success it is stored as saved, not loaded and marked, and hasSibling is set.
	 */
	public static boolean syncParagraph(EditorCell container, String paraNumber, MathElement para)
	{
		StringBuffer ss;
		String errfirst, errother, fileName, p1;

		fileName = ImageNode.getDisplayName(para);
		p1 = container.prefix + "_" + container.suffix + "/";
		fileName = fileName + ".eplw";
		p1 = StringUtil.toUrl(container.displayName + p1 + fileName);
		ss = ServerApi.fetchUrlBuffer(p1);
		errfirst = "\u00b5qError";
		errother = "&qw*8?+w=]#";
		// réponse vide ou marqueur d'erreur du serveur
		if ((ss.length() == 0)
		  ||  (ss.toString().startsWith(errfirst))
		  ||  (ss.toString().startsWith(errother))) {
			return false;
		}
		// A reply that is empty or starts with either server error marker has already returned
		// false above.
		ImageNode.markSaved(para, ss.toString());
		ImageNode.setLoaded(para, false);
		ImageNode.setMarked(para, true);
		container.hasSibling = true;
		return true;
	}

	/**
	 * Polls the server's modification time and reloads the document when it is newer than
	 * startDate or when force is set. Exceptions are printed and not rethrown.
	 */
	public static void refreshLiveStatus(EditorCell container, boolean force)
	{
		String reponse, siteImporte;
		int w2;
		Date currentDate;
		MathElement p1;

		// Mode 5, a missing display name and a page held in mode 2 are all skipped. The last
		// clause reduces to depth 2 with locked set, so the hand holder never reloads over its own
		// edits.
		if ((container.depth <= 0 || container.depth == 5) || !AppState.hasDisplayName() || !(container.depth != 2 || container.depth == 2 && !container.locked)) return;
		try {
			if (!(container.hint.equals("erreur"))) container.hint = ".";
			reponse = ServerApi.getModifiedAt( true,container.prefix, container.suffix );
			// The reply is "time|site". A '|' at index 0 or a missing one is an error.
			w2 = reponse.indexOf("|");
			if (w2 <= 0) {
				container.hint = "erreur";
			} else {
				// Without force, a startDate not earlier than the server time leaves the content
				// as it is and clears the hint.
				currentDate = TimeUtil.parseDate(reponse.substring(0, w2));
				if (TimeUtil.isNotAfterMin(currentDate)) {
					container.hint = "erreur";
				} else if (!force && container.startDate != null && !TimeUtil.isBefore(container.startDate, currentDate)) {
					container.hint = "";
				} else if (syncLiveContent(container)) {
					// In chat mode, a newer server time set by another site rings before
					// lastModified is updated.
					p1 = TimeUtil.parseTerm(reponse.substring(0, w2));
					siteImporte = (reponse.substring(w2 + 1)).trim();
					if ((container.depth == 10)  &&  MathElement.isBeforeNullable(container.lastModified, p1)  &&  ! siteImporte.equals(AppState.siteName)) {
						SoundPlayer.playSonnerie();
					}
					container.lastModified = p1;
					container.hint = "";
					container.wasActive = false;
					// maxValue is reset to one above the minimum computed by updatePageCount.
					container.maxValue = container.minValue + 1;
					container.timeStamp = new Date();
				} else {
					container.hint = "erreur";
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Downloads the whole live document into defaultText's URL and runs it through
	 * CommandProcessor into the cell, then refreshes the local mirror. hasChild and the result
	 * both reflect whether the buffer ran.
	 */
	public static boolean syncLiveContent(EditorCell container)
	{
		String capture;
		StringBuffer ss;
		String errfirst, errother;
		boolean okay;
		int oldDepth;

		capture = StringUtil.toUrl( container.displayName + container.prefix + container.suffix );
		container.defaultText = capture;
		ss = ServerApi.fetchUrlBuffer(capture);
		errfirst = "\u00b5qError";
		errother = "&qw*8?+w=]#";
		if ((ss.length() == 0
		  )
		  ||  (ss.substring(0, errfirst.length()).equals(errfirst))
		  ||  (ss.substring(0, errother.length()).equals(errother))) {
			return false;
		}
		okay = CommandProcessor.runBufferFor(null, container, "", ss, true, false, true, false);
		oldDepth = container.depth;
		sendLiveContent(container);
		container.hasChild = okay;
		return okay;
	}

	/**
	 * cursorRange is replaced only for a non-empty reply not starting with "false". The text is
	 * parsed from its first "(" on.
	 */
	public static void loadLiveCursor(EditorCell container)
	{
		String reponse;
		int firstInt;

		reponse = ServerApi.listEditedParagraphs(true, container.prefix, container.suffix, container.pointerPos);
		if ((!(reponse.equals(""))) && (!(reponse.startsWith("false")))) {
			firstInt = (reponse).indexOf("(");
			if (firstInt > 0) {
				reponse = (reponse).substring(firstInt);
			}
			container.cursorRange = MathElement.parseDefault(reponse, true);
		}
	}

	/**
	 * step keeps the last positive size. For example step 2500 with a timeoutMs of 1000 gives
	 * minValue 3, and any size gives at least 1.
	 */
	static public void updatePageCount(EditorCell currentEditor, int size)
	{
		if (size > 0) {
			currentEditor.step = size;
		}
		currentEditor.minValue = Math.max(1, (int) Math.ceil(currentEditor.step / (double) AppState.timeoutMs));
	}

	/**
	 * With l_prenb "1" the message is also used as the site name for lowering hands. The signal is
	 * sent in every case.
	 */
	public static void notifyLive(EditorCell container, String l_prenb, String message)
	{
		if (l_prenb.equals("1"))
			setLiveBr(container, message);
		ServerApi.sendLiveSignal( container.dirty, container.prefix, container.suffix, message );
	}

	/**
	 * Only cursorStyle "C" sends anything. A code "a-b" goes out as a live-document pair, and any
	 * other code as a single code, both with the value "-1".
	 */
	public static void setLiveBr(EditorCell container, String site)
	{
		int cpt;
		String code;

		if (!(container.cursorStyle.equals("C")))
			return;
		code = container.cursorCode;
		cpt = code.indexOf("-");
		if (cpt >= 0) {
			ServerApi.sendLivedocConnected(site, code.substring(0, cpt), code.substring(cpt + 1), "-1");
		} else
			ServerApi.sendConnected(site, code, "-1");
		AppState.isHovered = true;
		return;
	}

	/**
	 * Only flags "0" and "1" change flagAux. Any other flag is still sent but leaves flagAux as it
	 * was.
	 */
	public static void setLiveFlag(EditorCell container, String flag)
	{
		String bouton;
		int cpt;

		bouton = container.cursorCode;
		cpt = (bouton).indexOf("-");
		if (cpt >= 0) {
			ServerApi.sendLivedocConnected(AppState.siteName, (bouton).substring(0, cpt), (bouton).substring(cpt + 1), flag);
		} else {
			ServerApi.sendConnected(AppState.siteName, bouton, flag);
		}
		if ((flag).equals("0")) {
			container.flagAux = false;
		} else if ((flag).equals("1")) {
			container.flagAux = true;
		}
		// The refresh targets the active container, which need not be the container passed in.
		EditorCell.activeContainer.refreshAll(true);
		AppState.isHovered = true;
	}

	// CommandProcessor names
	public static boolean handle(EditorCell container, String elem)
	{
		return dispatchAction(container, elem);
	}

	public static void giveHand(EditorCell container, String l_prenb, String message)
	{
		notifyLive(container, l_prenb, message);
	}

	public static void lowerAllHands(EditorCell container, String site)
	{
		setLiveBr(container, site);
	}

	public static void raiseHand(EditorCell container, String flag)
	{
		setLiveFlag(container, flag);
	}

	public static boolean sendChat(EditorCell container, MathElement above)
	{
		return sendDocument(container, above);
	}

	/**
	 * Same as updatePageCount, under the name CommandProcessor uses.
	 */
	public static void setLength(EditorCell currentEditor, int size)
	{
		updatePageCount(currentEditor, size);
	}

	// joining a general live session needs a pseudo: false when the user declines to give one
	public static boolean confirmJoin(EditorCell container)
	{
		return ensurePseudo(container);
	}
}
