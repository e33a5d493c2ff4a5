package gui.dialog;

import app.editor.CommandProcessor;
import app.editor.EditorCell;
import app.editor.Accessor;
import app.format.MathElement;
import app.format.Symbol;
import app.format.TagKeys;
import app2.AppState;
import app2.Messages;
import gui.palette.TranslatedLabel;
import gui.palette.TranslatedToggleButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.border.LineBorder;

/**
 * Barre d'état pour les modes live et chat.
 */
public class LiveStatusPanel extends BasePanel implements ActionListener {

	private Accessor session;
	private String status = "";

	// coloriage des libellés et boutons de la barre d'outils
	private Color liveDark = new Color(150, 0, 0);
	private Color liveLight = new Color(255, 204, 204);
	private Color writeDark = new Color(0, 120, 0);
	private Color writeLight = new Color(204, 255, 204);
	private Color readLight = new Color(255, 222, 108);
	private Color readDark = new Color(220, 110, 0);
	private Color chatLight = new Color(0, 250, 250);
	private Color chatDark = new Color(0, 160, 160);

	/**
	 * Initialise le panneau et ses contrôles.
	 * 
	 * @param session
	 *            session d'édition parente
	 */
	public LiveStatusPanel(Accessor session) {
		super.setLayout(null);
		super.setFocusable(false);
		super.setOpaque(true);

		// définit la vue parente
		this.session = session;

		// icône de statut
		liveIconLabel = new TranslatedLabel("");
		liveIconLabel.setIcon(
				new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/applications-internet.png")));
		liveIconLabel.setBounds(2, 3, 16, 16);
		super.add(liveIconLabel);

		// libellé du titre "LIVE"
		titleLabel = new TranslatedLabel("LIVE");
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		titleLabel.setBounds(22, 3, 130, 18);
		super.add(titleLabel);

		// bouton "recopier URL du document"
		urlButton = new TranslatedToggleButton("URL");
		urlButton.setBackground(new Color(255, 255, 102));

		urlButton.setBounds(88, 3, 34, 18);
		urlButton.setMargin(new Insets(0, 0, 0, 0));
		urlButton.setFocusable(false);
		urlButton.addActionListener(this);
		urlButton.setTooltipKey("copier_URL_presse_papier");
		super.add(urlButton);

		// bouton "information sur le document"
		infoButton = new TranslatedToggleButton("Info");
		infoButton.setBackground(new Color(255, 255, 102));
		infoButton.setBounds(122, 3, 36, 18);
		infoButton.setMargin(new Insets(0, 0, 0, 0));
		infoButton.setFocusable(false);
		infoButton.addActionListener(this);
		infoButton.setTooltipKey("information_doc");
		super.add(infoButton);

		// libellé du rédacteur
		editorLabel = new TranslatedLabel("redacteur");
		editorLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		editorLabel.setBounds(10, 21, 178, 19);
		editorLabel.setVisible(false);
		super.add(editorLabel);

		// libellé "moi"
		meLabel = new TranslatedLabel("moi");
		meLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		meLabel.setBounds(10, 35, 178, 19);
		meLabel.setVisible(false);
		super.add(meLabel);

		// bouton "prendre" / "rendre" la main
		underscoreButton = new TranslatedToggleButton("_");
		underscoreButton.setBackground(new Color(255, 255, 102));
		underscoreButton.setBounds(3, 52, 103, 19);
		underscoreButton.setMargin(new Insets(0, 0, 0, 0));
		underscoreButton.setFocusable(false);
		underscoreButton.addActionListener(this);
		super.add(underscoreButton);

		// bouton d'inactivité
		inactivityButton = new TranslatedToggleButton("");
		inactivityButton.setIcon(
				new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/appointment-new.png")));
		inactivityButton.setBounds(109, 54, 16, 16);
		inactivityButton.addActionListener(this);
		inactivityButton.setFocusable(false);
		inactivityButton.setVisible(false);
		inactivityButton.setTooltipKey("saisie_inactivityMax");
		super.add(inactivityButton);

		// bouton "reset"
		resetButton = new TranslatedToggleButton("");
		resetButton.setBackground(new Color(255, 255, 102));
		resetButton.setBounds(128, 53, 20, 17);
		resetButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setFocusable(false);
		resetButton.setTooltipKey("reset");
		resetButton.addActionListener(this);
		super.add(resetButton);

		// libellé d'erreur
		errorLabel = new TranslatedLabel("erreur");
		errorLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		errorLabel.setBounds(27, 76, 100, 19);
		errorLabel.setForeground(Color.white);
		super.add(errorLabel);

		// bouton "enregistrer"
		saveButton = new TranslatedToggleButton("");
		saveButton.setIcon(new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/save-internet.png")));
		saveButton.setBounds(4, 74, 22, 22);
		saveButton.setFocusable(false);
		saveButton.setTooltipKey("save_now");
		saveButton.addActionListener(this);
		saveButton.setVisible(false);
		super.add(saveButton);

		// bouton "rafraichir"
		refreshButton = new TranslatedToggleButton("");
		refreshButton
				.setIcon(new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/view-refresh.png")));
		refreshButton.setBounds(4, 74, 22, 22);
		refreshButton.setFocusable(false);
		refreshButton.setTooltipKey("rafraichir");
		refreshButton.addActionListener(this);
		refreshButton.setVisible(false);
		super.add(refreshButton);

		// bouton "pause"
		pauseButton = new TranslatedToggleButton("");
		pauseButton.setIcon(
				new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/media-playback-pause.png")));
		pauseButton.setBounds(136, 71, 22, 22);
		pauseButton.setFocusable(false);
		pauseButton.setTooltipKey("pause_expli");
		pauseButton.addActionListener(this);
		pauseButton.setVisible(false);
		super.add(pauseButton);

		// bouton "start"
		startButton = new TranslatedToggleButton("");
		startButton.setIcon(
				new ImageIcon(LiveStatusPanel.class.getResource("/ressources/appicons/media-playback-start.png")));
		startButton.setBounds(136, 71, 22, 22);
		startButton.setFocusable(false);
		startButton.setTooltipKey("start_expli");
		startButton.addActionListener(this);
		startButton.setVisible(false);
		super.add(startButton);

		// bouton "aide"
		helpButton = new TranslatedToggleButton("?");
		helpButton.setBackground(new Color(255, 255, 102));
		helpButton.setBounds(107, 76, 18, 18);
		helpButton.setMargin(new Insets(0, 0, 0, 0));
		helpButton.setFocusable(false);
		helpButton.addActionListener(this);
		helpButton.setVisible(false);
		super.add(helpButton);

		// couleurs et libellés génériques
		applyColors(liveDark, liveLight);
	}

	/**
	 * Détermine la couleur des libellés et du fond.
	 * 
	 * @param backColor
	 *            nouvelle couleur des fonds
	 * @param foreColor
	 *            nouvelle couleur des libellés
	 */
	private void applyColors(Color backColor, Color foreColor) {
		// This reads titleLabel, editorLabel and meLabel, so it must only run after the
		// constructor has created them.
		super.setBackground(backColor);
		super.setBorder(new LineBorder(backColor, 2));

		// libellés à modifier
		titleLabel.setForeground(foreColor);
		editorLabel.setForeground(foreColor);
		meLabel.setForeground(foreColor);
	}

	/**
	 * Choisit une couleur en fonction du mode d'écriture.
	 * 
	 * @param mode
	 *            mode d'écriture (3 en mode chat)
	 */
	private void applyMode(int mode) {
		// Mode 3 selects chat colors, 2 write, 1 read, and any other value selects the live
		// colors.
		if (mode == 3) {
			applyColors(chatDark, chatLight);
		} else if (mode == 2) {
			applyColors(writeDark, writeLight);
		} else if (mode == 1) {
			applyColors(readDark, readLight);
		} else {
			applyColors(liveDark, liveLight);
		}
	}

	/**
	 * Initialise les configurations gérées par le panneau.
	 */
	public static void initConfigs() {
		// configuration prendre la main
		liveConfig = parseConfig(
				"{[titre LIVE] [titre_bouton prendre_main_live] [numWrite 1] [commande traite_live] [info prendre_main_live]}");

		// passage mode inactif
		inactiveConfig = parseConfig(
				"{[titre LIVE] [titre_bouton prendre_main_live] [numWrite 0] [commande traite_live] [info prendre_main_live] [inactif vrai]}");

		// laisser la main
		leaveHandConfig = parseConfig(
				"{[titre LIVE] [titre_bouton laisser_main_live] [numWrite 2] [commande traite_live] [info laisser_main_live_demande]}");

		// lever / baisser la main
		raiseHandConfig = parseConfig(
				"{[titre LIVE] [titre_bouton lever_main] [numWrite 0] [commande lever_la_main] [info 1]}");
		// This uses the same command as raiseHandConfig; only info differs, -1 instead of 1.
		lowerHandConfig = parseConfig(
				"{[titre LIVE] [titre_bouton baisser_main] [numWrite 0] [commande lever_la_main] [info -1]}");

		// configuration chat
		chatConfig = parseConfig(
				"{[titre CHAT] [titre_bouton ecrire] [numWrite 2] [commande ecrire_chat] [info raz]}");
	}

	/**
	 * Convertit une chaîne en expression symbolique.
	 * 
	 * @param line
	 *            chaîne à convertir
	 * @return expression symbolique correspondante.
	 */
	private static MathElement parseConfig(String line) {
		return MathElement.parseDefault(line, true);
	}	

	/**
	 * Déclenche l'action suite à un clic sur un bouton de la barre.
	 * 
	 * @param event
	 *            source d'événement
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// référence le document ciblé par le panneau
		EditorCell document = session.lastSheet();

		// initialise la future commande
		CommandProcessor command = null;

		// The command to run depends on currentConfig, so the hand button acts according to the
		// last refresh.
		if (event.getSource() == helpButton) {
			// encapsule la commande d'affichage d'information
			command = new CommandProcessor(document, "webwriteas", "info-live:" + status, "", 0, 0);
		} else if (event.getSource() == pauseButton || event.getSource() == startButton) {
			// encapsule la commande de mise en pause
			command = new CommandProcessor(document, "webwriteas", "pause", "", 0, 0);
		} else if (event.getSource() == underscoreButton) {
			// masque le bouton puis lance la commande de la configuration
			// courante
			underscoreButton.setVisible(false);

			// encapsule la commande associée à l'action
			command = new CommandProcessor(document, MathElement.toVerbatimString(MathElement.combineNodes(currentConfig, TagKeys.tagCommande)),
					MathElement.toVerbatimString(MathElement.combineNodes(currentConfig, TagKeys.tagInfo)), "", 0, 0);
		} else if (event.getSource() == urlButton) {
			// encapsule la commande de copie d'URL dans le presse-papiers
			command = new CommandProcessor(document, "webwriteas", "url", "", 0, 0);
		} else if (event.getSource() == saveButton) {
			// demande l'enregistrement immédiat
			document.maxValue = 2;
		} else if (event.getSource() == refreshButton) {
			// lance une commande de rafraichissement
			command = new CommandProcessor(document, "rafraichir", "", "", 0, 0);
		} else if (event.getSource() == infoButton) {
			// appelle la fiche informative
			command = new CommandProcessor(document, "webwriteas", "infos", "", 0, 0);
		} else if (event.getSource() == resetButton) {
			// on repart à zéro
			document.touch();
			// prise de contrôle
			command = new CommandProcessor(document, "webwriteas", "prendre_main_live", "", 0, 0);
		} else if (event.getSource() == inactivityButton) {
			// commande d'inactivité live
			command = new CommandProcessor(document, "webwriteas", "live-inactivity", "", 0, 0);
		}

		// Nothing runs unless a command was built and its process() returns true.
		if (command != null) {
			// déclenche la commande si elle existe
			if (command.process()) {
				session.runAction(command);
			}
		}
	}

	/**
	 * Actualise l'affichage de la barre de statut live.
	 * 
	 * @param cell
	 *            cellule d'édition à étudier.
	 * @param textStatus
	 *            statut de liaison ("read", "write", "erreur", "idem"...)
	 * @return mode d'écriture appliqué.
	 */
	public int refresh(EditorCell cell, String textStatus) {
		// Every toggle is cleared on each refresh, so these buttons never stay pressed.
		underscoreButton.setSelected(false);
		urlButton.setSelected(false);
		infoButton.setSelected(false);
		pauseButton.setSelected(false);
		startButton.setSelected(false);
		resetButton.setSelected(false);
		inactivityButton.setSelected(false);
		saveButton.setSelected(false);
		refreshButton.setSelected(false);
		helpButton.setSelected(false);

		// pas de mode live
		if (cell.depth == 0) {
			editorLabel.setVisible(false);
			meLabel.setVisible(false);
			underscoreButton.setVisible(false);
			return 2;
		}

		int cursorOrder = cell.getCheckOrder();
		boolean cursorMismatch = cell.hasDashInCode();
		boolean isLive = AppState.isLive();
		boolean normalEditable = cell.isCheckPending();
		boolean specialEditable = cell.isCheckFlagged();

		// && binds tighter than ||, so this reads (cursorOrder >= 1 && !cursorMismatch) || depth
		// != 10. The else branch is reached only for depth 10 with an order below 1 or a mismatch.
		if (cursorOrder >= 1 && !cursorMismatch || cell.depth != 10) {
			if (normalEditable) {
				currentConfig = raiseHandConfig;
			} else if (specialEditable) {
				currentConfig = lowerHandConfig;
			} else if (cell.locked) {
				currentConfig = leaveHandConfig;
				if (cell.depth == 10) {
					// When locked in chat depth, the container is disabled.
					cell.container.setActive(false);
				}
			} else if (cell.depth == 10) {
				currentConfig = chatConfig;
			} else if (cell.depth == 5 || normalEditable || specialEditable || cell.locked || cell.inserted) {
				currentConfig = liveConfig;
			} else {
				currentConfig = inactiveConfig;
			}
		} else {
			currentConfig = chatConfig;
		}

		// traduit l'information de mode et applique les couleurs
		int writeMode = MathElement.compareNodes(currentConfig, Symbol.of("numWrite"));
		if (cell.depth == 5) {
			// mode multi-rédacteurs
			if (cell.isParagraphUnmarked()) {
				writeMode = 2;
			} else {
				writeMode = 1;
			}
		}
		if (cell.depth == 10) {
			if (writeMode == 2) {
				// mode chat
				writeMode = 3;
			}
		}
		applyMode(writeMode);

		// affiche le titre du bouton conforme au mode de travail
		underscoreButton.setText(Messages.translate(MathElement.describeNodes(currentConfig, TagKeys.tagTitreBouton)));
		// désactive le bouton en mode inactif
		underscoreButton.setEnabled(currentConfig != inactiveConfig);

		// bouton de réinitialisation
		boolean conditionA = resetButton.isVisible();

		// Grouping is cursorOrder == 1 || (cursorOrder <= 0 && depth < 10).
		boolean conditionB = cell.locked && (cell.cursorOrder == 1 || cell.cursorOrder <= 0 && cell.depth < 10);
		resetButton.setVisible(conditionB);

		// compteur affiché dans le bouton
		int inactivityCountdown = cell.initialLimit + 1;
		String inactivityLimitText = cell.limit <= 90 ? cell.limit + "" : "#";

		// compteur du seuil d'inactivité sur le bouton
		if (!conditionA || inactivityCountdown > cell.limit || inactivityCountdown % 5 == 0 || inactivityCountdown < 3) {
			resetButton.setText(inactivityCountdown <= 90 ? inactivityCountdown + "" : "#");
		}

		// bouton d'inactivité
		boolean showLowPriority = conditionB;
		inactivityButton.setVisible(showLowPriority);

		// titres de la barre
		if (cell.depth == 5) {
			titleLabel.setText("LIVE-multi");
		} else {
			String docLabel = cell.depth == 10 ? "CHAT" : "LIVE";

			String orderKey = "libre";
			// cursorOrder 2 means supervise, 1 means chronologique, and any other value means
			// libre.
			if (cursorOrder == 2) {
				orderKey = "supervise";
			} else if (cursorOrder == 1) {
				orderKey = "chronologique";
			}

			titleLabel.setText(docLabel + " (" + Messages.translate(orderKey) + ")");
		}

		// affichage option url & info
		urlButton.setVisible(!isLive);
		infoButton.setVisible(!isLive);

		// libellés propres au mode chat
		if (cell.depth == 10) {
			editorLabel.setText(cell.styleName);
			editorLabel.setVisible(true);
			meLabel.setText("");
			meLabel.setVisible(true);

			// bouton "main"
			underscoreButton.setVisible(true);

			// masque les autres boutons
			helpButton.setVisible(false);
			pauseButton.setVisible(false);
			startButton.setVisible(false);
			saveButton.setVisible(false);
			refreshButton.setVisible(false);
			errorLabel.setText("");

			// notifie le mode et le renvoie
			cell.container.setStatusColor(2);
			return 2;
		}

		// évalue la présence des libellés associés aux éditeurs
		boolean hasExistingLabel = cell.getTitle().equals("") ? false : true;

		// libellé éditeur
		editorLabel.setVisible(cell.depth == 2 && hasExistingLabel || cell.depth == 5);

		// libellé "moi"
		meLabel.setVisible(cell.depth == 2 && hasExistingLabel);

		String editorsName;
		if (cell.depth == 2) {
			editorsName = cell.locked ? Messages.translate("moi") : "";
			editorLabel.setText(Messages.translate("redacteur") + " : " + editorsName);

			// identité du rédacteur
			meLabel.setText(cell.getTitle());
		} else if (cell.depth == 5) {
			editorLabel.setText(Messages.translate("multi_redacteurs"));
		}

		// affichage dans la barre d'outils du statut connexion ou lecture
		boolean freezeText = false;
		// "idem" leaves status, the error label and the help, pause, start, save and refresh
		// buttons exactly as the last refresh set them.
		if (!"idem".equals(textStatus)) {
			// When minValue is below 3, the status message and the save button are hidden, except
			// on an error or a pause.
			boolean suppressRead = cell.minValue < 3;
			if (textStatus == null) {
				textStatus = "";
			}
			if (textStatus.equals("debordement") || textStatus.equals("erreur")) {
				// notifie une erreur de connexion dans l'en-tête en noir et
				// blanc
				freezeText = false;
				status = textStatus;
				helpButton.setVisible(true);
				pauseButton.setVisible(false);
				startButton.setVisible(false);
				// Black and white override the mode colors applied above. The next refresh calls
				// applyMode again before any new error.
				applyColors(Color.black, Color.white);
				errorLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
				suppressRead = false;
			} else {
				if (textStatus.equals(".")) {
					// fait grandir une suite de points précédés d'espaces
					int nt = status.length();
					// The dots grow by prepending spaces: ".", " .", "  .", and so on. After
					// length 8 the next "." starts again at ".". A previous status not ending in a
					// dot also restarts it.
					if (nt == 0 || status.charAt(nt - 1) != '.' || nt > 7) {
						status = ".";
					} else {
						status = ' ' + status;
					}
				} else {
					status = textStatus;
				}

				// masque le bouton "aide"
				helpButton.setVisible(false);
				// état de pause
				boolean hasStatusItem = status.equals("pause");
				freezeText = hasStatusItem;
				pauseButton.setVisible(cell.depth != 5 && !cell.locked && !hasStatusItem);
				// Pause and start share the same bounds. Exactly one is visible in this branch,
				// and neither is visible on an error.
				startButton.setVisible(hasStatusItem);
				if (hasStatusItem) {
					suppressRead = false;
				}
				if (hasStatusItem) {
					// accentue
					errorLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
				} else {
					// style normal
					errorLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
				}
			}

			// message de statut
			String statusMessage;
			if (suppressRead) {
				statusMessage = "";
			} else {
				// "read" and "write" are shown as they are; any other status is looked up through
				// Messages.translate.
				if (!status.equals("read") && !status.equals("write")) {
					statusMessage = Messages.translate(status);
				} else {
					statusMessage = status;
				}
			}

			// affiche le statut
			errorLabel.setBounds(27, 76, 100, 19);
			errorLabel.setText(statusMessage);

			// bouton de forçage d'enregistrement
			saveButton.setVisible(cell.depth != 5 && cell.locked && !suppressRead);

			// bouton de rafraichissement
			refreshButton.setVisible(cell.depth == 1 || cell.depth == 2 && !cell.locked || cell.depth == 5);
		}

		// masque le bouton "main" pendant la pause
		underscoreButton.setVisible(!freezeText);

		// notifie le mode au conteneur
		cell.container.setStatusColor(writeMode);

		return writeMode;
	}

	// ---------------------------------------------------------
	// Configurations de la barre et état courant
	// ---------------------------------------------------------
	private static MathElement currentConfig = null;
	private static MathElement raiseHandConfig = null;
	private static MathElement lowerHandConfig = null;
	private static MathElement leaveHandConfig = null;

	private static MathElement liveConfig = null;

	private static MathElement inactiveConfig = null;
	private static MathElement chatConfig = null;

	//
	// ---------------------------------------------------------
	// Composants de la barre
	// ---------------------------------------------------------
	//
	private TranslatedToggleButton underscoreButton;// utilisé pour prendre/lâcher
	// la main
	private TranslatedToggleButton resetButton;
	private TranslatedToggleButton inactivityButton;

	private TranslatedToggleButton urlButton;// clic pour url live dans
	// presse-papier

	private TranslatedToggleButton infoButton;// fiche informative du document
	private TranslatedToggleButton helpButton;
	private TranslatedToggleButton pauseButton;
	private TranslatedToggleButton startButton;
	private TranslatedToggleButton saveButton;
	private TranslatedToggleButton refreshButton;

	private TranslatedLabel editorLabel;
	private TranslatedLabel meLabel;
	private TranslatedLabel liveIconLabel;

	private TranslatedLabel titleLabel;

	private TranslatedLabel errorLabel;
}
