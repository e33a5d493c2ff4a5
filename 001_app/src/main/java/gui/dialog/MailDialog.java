/*
 * Collects a mail's recipients, subject and an optional sender address, plus a font family and a
 * formula display mode, and passes them to the command layer. The radio buttons write
 * AppState.fontFamily and displayLevel as soon as they are clicked. restoreChoices, reached
 * through refresh, records those values and selects the matching buttons, and Cancel restores
 * them. Send copies the form into AppState and runs "envoiMessageMail", while Cancel runs
 * "annuleMessageMail". The controller processes either command only when process returns true, and
 * showAddressEdit or showAddressRead decide whether the sender is typed or fixed.
 */
package gui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import app2.AppState;
import app2.Messages;
import app.editor.CommandProcessor;
import gui.DocumentPanel;
import gui.LayoutMetrics;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;
import gui.palette.TranslatedRadioButton;

public class MailDialog
		extends BasePanel {
	private TranslatedLabel courrierLabel;
	private TranslatedLabel toLabel;
	private TranslatedLabel adviceLabel;
	private TranslatedLabel subjectLabel;
	private TranslatedLabel courrierDeLabel;
	private TranslatedLabel addressInputLabel;
	private JTextField addressField;
	private TranslatedLabel ccLabel;

	private TranslatedLabel bccLabel;

	private JTextField ccField;

	private JTextField bccField;

	private JTextField toField;

	public JTextField subjectField;

	private TranslatedButton sendButton;

	private TranslatedButton cancelButton;

	private PalettePane owner;

	private String messageFrom;

	/**
	 * Holds the sender shown by setCourrierDe. When the address is editable, Send replaces it with
	 * addressField's text, then copies it to AppState.cacheKey.
	 */
	private String recipient;

	private String currentAddress;

	/**
	 * True after showAddressEdit and false after showAddressRead; it decides where Send takes the
	 * sender from.
	 */
	private boolean addressEditable = false;

	/**
	 * These hold AppState.liveAvailable, fontFamily and displayLevel as they were at the last
	 * restoreChoices. If restoreChoices never ran, Cancel writes false, "" and 0.
	 */
	private boolean formulaAsImage = false;
	private String fontName = "";

	private int affiMode;
	private TranslatedRadioButton calibriButton = null;

	private TranslatedRadioButton arialButton = null;

	private TranslatedRadioButton timesButton = null;

	private TranslatedLabel policeWebLabel = null;

	private TranslatedLabel formulasLabel = null;

	private TranslatedRadioButton affiWordButton = null;

	private TranslatedRadioButton affiWebButton = null;

	private ButtonGroup fontGroup = null;

	private ButtonGroup affiGroup = null;

	private JLabel iconLabel;

	/**
	 * initLayout adds all form components before registerListener(this) is called; the icon label
	 * is added last, at the top left.
	 */
	public MailDialog(PalettePane modulePane) {
		setBackground(new Color(255, 255, 204));

		this.owner = modulePane;

		initLayout();

		registerListener(this);

		add(getIconLabel(), null);
	}

	/**
	 * Everything sits at fixed pixel bounds on a 688 by 398 panel. Adding the courrier label a
	 * second time moves it to the end of the child list, as Container.add does for a component it
	 * already holds.
	 */
	private void initLayout() {
		setSize(new Dimension(688, 398));

		setBorder(new LineBorder(new Color(128, 128, 128), 2, false));
		setLayout(null);
		add(getCourrierLabel(), null);
		add(getCourrierDeLabel(), null);
		add(getAddressInputLabel(), null);
		add(getAddressField(), null);
		add(getToLabel(), null);
		add(getToField(), null);
		add(getCcLabel(), null);
		add(getCcField(), null);
		add(getBccLabel(), null);
		add(getBccField(), null);
		add(getAdviceLabel(), null);
		add(getCourrierLabel(), null);
		add(getSubjectLabel(), null);
		add(getSubjectField(), null);
		add(getPoliceWebLabel(), null);
		add(getCalibriButton(), null);
		add(getArialButton(), null);
		add(getTimesButton(), null);
		add(getFormulasLabel(), null);
		add(getAffiWebButton(), null);
		add(getAffiWordButton(), null);
		add(getSendButton(), null);
		add(getCancelButton(), null);

		// The getters above must run first, since the groups use the button fields those getters
		// fill.
		this.fontGroup = new ButtonGroup();
		this.fontGroup.add(this.calibriButton);
		this.fontGroup.add(this.arialButton);
		this.fontGroup.add(this.timesButton);

		this.affiGroup = new ButtonGroup();
		this.affiGroup.add(this.affiWordButton);
		this.affiGroup.add(this.affiWebButton);
	}

	private TranslatedLabel getCourrierLabel() {
		if (this.courrierLabel == null) {
			this.courrierLabel = new TranslatedLabel("courrier");
			this.courrierLabel.setFont(new Font("Tahoma", 1, 14));
			// Preferred and minimum sizes come from LayoutMetrics scaling, but with the null
			// layout only setBounds decides where and how large a component is drawn.
			this.courrierLabel.setPreferredSize(LayoutMetrics.getScaledDimension(30, 20));
			this.courrierLabel.setBounds(new Rectangle(292, 3, 140, 28));
		}

		return this.courrierLabel;
	}

	/**
	 * courrierDeLabel and addressInputLabel share the spot at (14, 63). showAddressEdit and
	 * showAddressRead keep exactly one of them visible, and show addressField only with the input
	 * label.
	 */
	private TranslatedLabel getCourrierDeLabel() {
		if (this.courrierDeLabel == null) {
			this.courrierDeLabel = new TranslatedLabel("courrier_de");
			this.courrierDeLabel.setBounds(new Rectangle(14, 63, 280, 28));
		}

		return this.courrierDeLabel;
	}

	private TranslatedLabel getAddressInputLabel() {
		if (this.addressInputLabel == null) {
			this.addressInputLabel = new TranslatedLabel("courrier_saisie_ad");
			this.addressInputLabel.setBounds(new Rectangle(14, 63, 224, 28));
		}

		return this.addressInputLabel;
	}

	private JTextField getAddressField() {
		if (this.addressField == null) {
			this.addressField = new JTextField();
			this.addressField.setPreferredSize(LayoutMetrics.getScaledDimension(160, 20));
			this.addressField.setMinimumSize(this.addressField.getPreferredSize());
			this.addressField.setBounds(new Rectangle(182, 63, 490, 28));
		}

		return this.addressField;
	}

	private TranslatedLabel getToLabel() {
		if (this.toLabel == null) {
			this.toLabel = new TranslatedLabel("courrier_a");
			this.toLabel.setPreferredSize(LayoutMetrics.getScaledDimension(30, 20));
			this.toLabel.setMinimumSize(this.toLabel.getPreferredSize());
			this.toLabel.setBounds(new Rectangle(14, 102, 42, 28));
		}

		return this.toLabel;
	}

	private JTextField getToField() {
		if (this.toField == null) {
			this.toField = new JTextField();
			this.toField.setPreferredSize(LayoutMetrics.getScaledDimension(160, 20));
			this.toField.setMinimumSize(this.toField.getPreferredSize());
			this.toField.setBounds(new Rectangle(70, 102, 602, 28));
		}

		return this.toField;
	}

	private TranslatedLabel getCcLabel() {
		if (this.ccLabel == null) {
			this.ccLabel = new TranslatedLabel("courrier_cc");
			this.ccLabel.setPreferredSize(LayoutMetrics.getScaledDimension(30, 20));
			this.ccLabel.setMinimumSize(this.ccLabel.getPreferredSize());
			this.ccLabel.setBounds(new Rectangle(14, 141, 42, 28));
		}

		return this.ccLabel;
	}

	private Component getCcField() {
		if (this.ccField == null) {
			this.ccField = new JTextField();
			this.ccField.setPreferredSize(LayoutMetrics.getScaledDimension(160, 20));
			this.ccField.setMinimumSize(this.ccField.getPreferredSize());
			this.ccField.setBounds(new Rectangle(70, 141, 602, 28));
		}

		return this.ccField;
	}

	private TranslatedLabel getBccLabel() {
		if (this.bccLabel == null) {
			this.bccLabel = new TranslatedLabel("courrier_bcc");
			this.bccLabel.setPreferredSize(LayoutMetrics.getScaledDimension(30, 20));
			this.bccLabel.setMinimumSize(this.bccLabel.getPreferredSize());
			this.bccLabel.setBounds(new Rectangle(14, 180, 42, 28));
		}

		return this.bccLabel;
	}

	private Component getBccField() {
		if (this.bccField == null) {
			this.bccField = new JTextField();
			this.bccField.setPreferredSize(LayoutMetrics.getScaledDimension(160, 20));
			this.bccField.setMinimumSize(this.bccField.getPreferredSize());
			this.bccField.setBounds(new Rectangle(70, 180, 602, 28));
		}

		return this.bccField;
	}

	private TranslatedLabel getAdviceLabel() {
		if (this.adviceLabel == null) {
			this.adviceLabel = new TranslatedLabel("conseil_courrier");
			this.adviceLabel.setBounds(new Rectangle(14, 208, 658, 28));
		}

		return this.adviceLabel;
	}

	private TranslatedLabel getSubjectLabel() {
		if (this.subjectLabel == null) {
			this.subjectLabel = new TranslatedLabel("sujet", ":");
			this.subjectLabel.setPreferredSize(LayoutMetrics.getScaledDimension(30, 20));
			// The minimum size is taken from toLabel, so getToLabel must have run first;
			// initLayout calls it earlier.
			this.subjectLabel.setMinimumSize(this.toLabel.getPreferredSize());
			this.subjectLabel.setBounds(new Rectangle(17, 241, 70, 28));
		}

		return this.subjectLabel;
	}

	private JTextField getSubjectField() {
		if (this.subjectField == null) {
			this.subjectField = new JTextField();
			this.subjectField.setPreferredSize(LayoutMetrics.getScaledDimension(160, 20));
			this.subjectField.setMinimumSize(this.subjectField.getPreferredSize());
			this.subjectField.setBounds(new Rectangle(97, 241, 572, 28));
		}

		return this.subjectField;
	}

	private TranslatedButton getSendButton() {
		if (this.sendButton == null) {
			this.sendButton = new TranslatedButton("envoyer");
			// The button is not focusable, so clicking Send or Cancel leaves keyboard focus where
			// it was.
			this.sendButton.setFocusable(false);
			this.sendButton.setBounds(new Rectangle(561, 312, 105, 34));
		}

		return this.sendButton;
	}

	private TranslatedButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new TranslatedButton("annuler");
			this.cancelButton.setFocusable(false);
			this.cancelButton.setBounds(new Rectangle(561, 353, 105, 34));
		}

		return this.cancelButton;
	}

	/**
	 * A radio click changes AppState at once. affiWebButton (command affiweb) sets displayLevel 0,
	 * affiWordButton (command affiwebword) sets 2, and the font buttons store "calibri", "arial"
	 * or "times". Commands are compared without regard to case.
	 */
	public void actionPerformed(ActionEvent evt) {
		DocumentPanel controller = this.owner.getController();

		if (evt.getActionCommand().equalsIgnoreCase("affiweb")) {
			AppState.displayLevel = 0;

		} else if (evt.getActionCommand().equalsIgnoreCase("affiword")) {
			AppState.displayLevel = 1;

		} else if (evt.getActionCommand().equalsIgnoreCase("affiwebword")) {
			AppState.displayLevel = 2;

		} else if (evt.getActionCommand().equalsIgnoreCase("calibri")) {
			AppState.fontFamily = "calibri";

		} else if (evt.getActionCommand().equalsIgnoreCase("arialhelvetica")) {
			AppState.fontFamily = "arial";

		} else if (evt.getActionCommand().equalsIgnoreCase("timesnewroman")) {
			AppState.fontFamily = "times";
		}
		// cmd stays null for radio clicks, so only Send and Cancel reach the command layer, and
		// processAction runs only when process returns true.
		CommandProcessor cmd = null;

		if (evt.getSource() == this.sendButton) {
			if (this.addressEditable) {
				this.recipient = this.addressField.getText();
			}

			// The form values are handed over in these AppState fields. Only the mail target set
			// by "affichePanneauCourrier" goes as the command argument. usesSsl records whether the
			// address was editable.
			AppState.cacheKey = this.recipient;
			AppState.sessionId = this.toField.getText();
			AppState.userAgent = this.subjectField.getText();
			AppState.referer = this.messageFrom;
			AppState.hostName = this.ccField.getText();
			AppState.portText = this.bccField.getText();
			AppState.usesSsl = this.addressEditable;

			cmd = new CommandProcessor(controller.currentDocument, "envoiMessageMail", controller.currentDocument.authState.displayMode, "", 0, 0);

		} else if (evt.getSource() == this.cancelButton) {
			// Restores AppState from formulaAsImage, fontName and affiMode, taken by restoreChoices
			// when the dialog opened.
			applyOptions();

			cmd = new CommandProcessor(controller.currentDocument, "annuleMessageMail", "", "", 0, 0);
		}

		if ((cmd != null) && (cmd.process())) {
			controller.processAction(cmd);
		}
	}

	/**
	 * These one-line methods forward to the methods below; for example, refresh runs
	 * restoreChoices and finishEntry shows the error box.
	 */
	public void resetState(String element) { setCourrierDe(element); }

	public void setMessage(String address) { showAddressEdit(address); }

	public void setStatus(String address) { showAddressRead(address); }

	public void refresh() { restoreChoices(); }

	public void validateEntry() { showSentConfirmation(); }

	public void finishEntry() { showSendError(); }

	/**
	 * For element "x" the label reads the translated courrier_de text followed by " x". recipient
	 * takes the same value for Send.
	 */
	public void setCourrierDe(String element) {
		this.recipient = element;
		this.courrierDeLabel.setText(Messages.translate("courrier_de") + " " + this.recipient);
	}

	/**
	 * Hides the panel first; showMessageDialog then blocks until the user closes the box.
	 */
	public void showSentConfirmation() {
		setVisible(false);
		JOptionPane.showMessageDialog(null, Messages.translate("courrier_envoye"));
	}

	public void showSendError() {
		setVisible(false);
		// Message type 2 is JOptionPane.WARNING_MESSAGE, and the box is titled with the translated
		// avertissement text.
		JOptionPane.showMessageDialog(null, Messages.translate("erreur_courrier"), Messages.translate("avertissement"), 2);
	}

	/**
	 * The address goes into the To field. The sender is typed into addressField, which Send reads
	 * because addressEditable becomes true.
	 */
	public void showAddressEdit(String address) {
		this.currentAddress = address;
		this.toField.setText(address);
		this.addressField.setVisible(true);
		this.addressInputLabel.setVisible(true);
		this.courrierDeLabel.setVisible(false);
		this.addressEditable = true;
	}

	/**
	 * Hides the sender input and shows the courrier_de label instead, so Send keeps the recipient
	 * set by setCourrierDe.
	 */
	public void showAddressRead(String address) {
		this.currentAddress = address;
		this.toField.setText(address);
		this.addressField.setVisible(false);
		this.addressInputLabel.setVisible(false);
		this.courrierDeLabel.setVisible(true);
		this.addressEditable = false;
	}

	private TranslatedLabel getPoliceWebLabel() {
		if (this.policeWebLabel == null) {
			this.policeWebLabel = new TranslatedLabel("policeweb");
			this.policeWebLabel.setFont(new Font("Tahoma", 1, 12));
			this.policeWebLabel.setBounds(14, 277, 215, 28);
		}
		return this.policeWebLabel;
	}

	/**
	 * Each radio button reports to actionPerformed with an action command equal to a string tested
	 * there.
	 */
	private TranslatedRadioButton getCalibriButton() {
		if (this.calibriButton == null) {
			this.calibriButton = new TranslatedRadioButton("calibri");
			this.calibriButton.setBounds(14, 312, 203, 23);
			this.calibriButton.addActionListener(this);
			this.calibriButton.setActionCommand("calibri");
			this.calibriButton.setOpaque(false);
		}
		return this.calibriButton;
	}

	private TranslatedRadioButton getArialButton() {
		if (this.arialButton == null) {
			this.arialButton = new TranslatedRadioButton("arialhelvetica");
			this.arialButton.setBounds(14, 338, 203, 23);
			this.arialButton.addActionListener(this);
			this.arialButton.setActionCommand("arialhelvetica");
			this.arialButton.setOpaque(false);
		}
		return this.arialButton;
	}

	private TranslatedRadioButton getTimesButton() {
		if (this.timesButton == null) {
			this.timesButton = new TranslatedRadioButton("timesnewroman");
			this.timesButton.setBounds(14, 364, 203, 23);
			this.timesButton.addActionListener(this);
			this.timesButton.setActionCommand("timesnewroman");
			this.timesButton.setOpaque(false);
		}
		return this.timesButton;
	}

	private TranslatedLabel getFormulasLabel() {
		if (this.formulasLabel == null) {
			this.formulasLabel = new TranslatedLabel("representationformules");
			this.formulasLabel.setFont(new Font("Tahoma", 1, 12));
			this.formulasLabel.setBounds(239, 277, 182, 28);
		}
		return this.formulasLabel;
	}

	/**
	 * Its command is affiwebword, not affiword, so choosing it sets displayLevel 2.
	 */
	private TranslatedRadioButton getAffiWordButton() {
		if (this.affiWordButton == null) {
			this.affiWordButton = new TranslatedRadioButton("affimessageword");
			this.affiWordButton.setBounds(239, 312, 270, 23);
			this.affiWordButton.addActionListener(this);
			this.affiWordButton.setActionCommand("affiwebword");
			this.affiWordButton.setOpaque(false);
		}
		return this.affiWordButton;
	}

	private TranslatedRadioButton getAffiWebButton() {
		if (this.affiWebButton == null) {
			this.affiWebButton = new TranslatedRadioButton("affimessage");

			this.affiWebButton.setBounds(239, 338, 270, 23);
			this.affiWebButton.addActionListener(this);
			this.affiWebButton.setActionCommand("affiweb");
			this.affiWebButton.setOpaque(false);
		}
		return this.affiWebButton;
	}

	/**
	 * Puts back the three values recorded by restoreChoices; nothing else in AppState is changed.
	 */
	private void applyOptions() {
		AppState.liveAvailable = this.formulaAsImage;
		AppState.fontFamily = this.fontName;
		AppState.displayLevel = this.affiMode;
	}

	public void restoreChoices() {
		// Snapshot that Cancel puts back through applyOptions.
		this.formulaAsImage = AppState.liveAvailable;
		this.fontName = AppState.fontFamily;
		this.affiMode = AppState.displayLevel;

		// Level 0 selects affiWebButton, while 1, 2 and any other value select affiWordButton.
		// setSelected fires no action event, so AppState is not changed here.
		switch (AppState.getDisplayLevel()) {
			case 0:
				this.affiWebButton.setSelected(true);
				break;

			case 2:
				this.affiWordButton.setSelected(true);
				break;

			case 1:
			default:
				this.affiWordButton.setSelected(true);
		}

		// Families are matched without regard to case. An unknown family shows Calibri selected,
		// while AppState.fontFamily keeps its value until a button is clicked.
		if (AppState.fontFamily.equalsIgnoreCase("calibri")) {
			this.calibriButton.setSelected(true);
		} else if (AppState.fontFamily.equalsIgnoreCase("arial")) {
			this.arialButton.setSelected(true);
		} else if (AppState.fontFamily.equalsIgnoreCase("times")) {
			this.timesButton.setSelected(true);
		} else this.calibriButton.setSelected(true);
	}

	/**
	 * Shows the mail icon from a classpath resource at the top left, beside the title.
	 */
	private JLabel getIconLabel() {
		if (this.iconLabel == null) {
			this.iconLabel = new JLabel("");
			this.iconLabel.setIcon(new ImageIcon(MailDialog.class.getResource("/ressources/icocourrier.png")));
			this.iconLabel.setBounds(new Rectangle(10, 10, 95, 34));
		}
		return this.iconLabel;
	}
}
