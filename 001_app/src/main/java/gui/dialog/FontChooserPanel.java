/*
 * Lets the user pick a font family from those installed on the machine and a size from a fixed
 * list, then turns the choice into an editor command. OK sends "choixPolices" with a "family;size"
 * argument, and any other event sends "annuleChoixPolices". When the command processor accepts the
 * command and it came from OK, the cached layout of each open document is cleared before the
 * controller runs the command.
 */
package gui.dialog;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import app.editor.CommandProcessor;
import app.format.TextFonts;
import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;

public class FontChooserPanel extends BasePanel {

	private JList familyList;

	private JList sizeList;

	private DefaultListModel familyModel;

	private DefaultListModel sizeModel;

	private TranslatedButton okButton;

	private TranslatedButton cancelButton;

	private PalettePane palette;

	public FontChooserPanel(PalettePane parent) {
		super();
		initComponents();
		palette = parent;
		registerListener(this);
	}

	/**
	 * This method initializes the components.
	 */
	private void initComponents() {
		this.setLayout(null);
		// The panel uses absolute positioning, so each child's setBounds decides where it appears.
		this.setBounds(80, 100, 500, 400);
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		// The family list shows names in the order the local graphics environment returns them.
		String[] fontFamilies = ge.getAvailableFontFamilyNames();
		familyModel = new DefaultListModel();
		sizeModel = new DefaultListModel();
		for (int i = 0; i < fontFamilies.length; i++) {
			familyModel.add(i, fontFamilies[i]);
		}
		// Sizes are kept as strings so the selected value joins the command argument directly;
		// choosing Arial and 12 yields "Arial;12".
		String[] fontSizes = { "8", "9", "10", "11", "12", "14", "16", "18",
				"24" };
		for (int i = 0; i < fontSizes.length; i++) {
			sizeModel.add(i, fontSizes[i]);
		}
		this.add(getFamilyList(), null);
		this.add(getSizeList(), null);
		this.add(getOkButton());
		this.add(getCancelButton());
	}

	/**
	 * This method initializes sizeList
	 * 
	 * @return javax.swing.JList
	 */
	private JList getSizeList() {
		if (sizeList == null) {
			sizeList = new JList(sizeModel);
			sizeList.setBounds(260, 10, 200, 300);
			sizeList.setAutoscrolls(true);
		}
		return sizeList;
	}

	/**
	 * This method initializes familyList
	 * 
	 * @return javax.swing.JList
	 */
	private JList getFamilyList() {
		if (familyList == null) {
			familyList = new JList(familyModel);
			familyList.setBounds(20, 10, 200, 300);
			familyList.setAutoscrolls(true);
		}
		return familyList;
	}

	/**
	 * This method initializes okButton
	 */
	private TranslatedButton getOkButton() {
		if (okButton == null) {
			okButton = new TranslatedButton("ok");
			// Non-focusable buttons leave keyboard focus where it was when they are clicked.
			okButton.setFocusable(false);
			okButton.setBounds(100, 320, 75, 24);
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton
	 */
	private TranslatedButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new TranslatedButton("annuler");
			cancelButton.setFocusable(false);
			cancelButton.setBounds(180, 320, 75, 24);
		}
		return cancelButton;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		DocumentPanel panel = palette.getController();
		CommandProcessor command;
		if (event.getSource() == okButton) {
			// The argument is "family;size". A list left without a selection keeps the current
			// text family or size.
			Object family = familyList.getSelectedValue();
			Object size = sizeList.getSelectedValue();
			command = new CommandProcessor(panel.currentDocument,
					"choixPolices", (family == null ? TextFonts.serifFamily : family)
							+ ";" + (size == null ? TextFonts.defaultSize : size), "",
					0, 0);
		} else {
			command = new CommandProcessor(panel.currentDocument,
					"annuleChoixPolices", "", "", 0, 0);
		}
		// If the processor rejects the command, no layouts are cleared and the controller is not
		// called.
		if (command.process()) {
			// OK: the page's open documents are laid out again in the font chosen
			if (event.getSource() == okButton)
				for (app.editor.EditorCell open : panel.documents)
					if (open != null) app.format.MathAtom.forgetLayout(open.currentValue);
			panel.processAction(command);
		}

	}
}
