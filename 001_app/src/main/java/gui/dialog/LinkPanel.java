/*
 * Shows two text fields with copy buttons and a close button in a bordered box at fixed positions.
 * The copy buttons put the matching field's text on the system clipboard. Any other action asks
 * the document controller to hide the panel. Components are built lazily by private getters, all
 * called once from initComponents, and every bound passes through LayoutMetrics.getScaledBounds.
 * The public fields let other code fill the link and source text and show the source field, which
 * starts hidden.
 */
package gui.dialog;

import gui.LayoutMetrics;

public class LinkPanel extends BasePanel {
	/**
	 * actionPerformed needs this to reach the document controller; it is assigned after the
	 * components are built, which works because no getter reads it.
	 */
	private gui.palette.PalettePane styleSource; // current palette context

	// UI elements
	private gui.palette.TranslatedButton closeButton;
	private gui.palette.TranslatedButton copyLinkButton;
	public gui.palette.TranslatedButton copySourceButton;
	public javax.swing.JTextField linkField;
	public javax.swing.JTextField sourceField;
	public gui.palette.TranslatedLabel linkLabel;
	public gui.palette.TranslatedLabel sourceLabel;

	public LinkPanel(gui.palette.PalettePane styleSource) {
		initComponents();
		this.styleSource = styleSource;

		registerListener(this);
	}

	private void initComponents() {
		// Null layout means each child is placed only by its own setBounds, so the coordinates
		// below define the whole arrangement inside the unscaled 590 by 120 box.
		setLayout(null);
		this.setBounds(LayoutMetrics.getScaledBounds(80, 100, 590, 120));
		add(getLinkLabel());
		add(getSourceLabel());
		add(getLinkField());
		add(getSourceField());
		add(getCloseButton());
		add(getCopyLinkButton());
		add(getCopySourceButton());
		this.setBorder(new javax.swing.border.LineBorder(
				java.awt.Color.black));
	}

	private gui.palette.TranslatedLabel getLinkLabel() {
		if (linkLabel == null) {
			linkLabel = new gui.palette.TranslatedLabel("lien");
			linkLabel.setBounds(LayoutMetrics.getScaledBounds(10, 10, 80, 26));
		}
		return linkLabel;
	}

	private gui.palette.TranslatedLabel getSourceLabel() {
		if (sourceLabel == null) {
			sourceLabel = new gui.palette.TranslatedLabel("lien_source");
			sourceLabel.setBounds(LayoutMetrics.getScaledBounds(10, 52, 80, 26));
		}
		return sourceLabel;
	}

	private javax.swing.JTextField getLinkField() {
		if (linkField == null) {
			linkField = new javax.swing.JTextField("");
			linkField.setBounds(LayoutMetrics.getScaledBounds(85, 10, 420, 26));
		}
		return linkField;
	}

	private javax.swing.JTextField getSourceField() {
		if (sourceField == null) {
			sourceField = new javax.swing.JTextField("");
			sourceField.setBounds(LayoutMetrics.getScaledBounds(85, 52, 420, 26));
			// Only the field starts hidden; its label and copy button stay visible, and copying
			// still reads whatever text the field holds.
			sourceField.setVisible(false);
		}
		return sourceField;
	}

	private gui.palette.TranslatedButton getCopyLinkButton() {
		if (copyLinkButton == null) {
			copyLinkButton = new gui.palette.TranslatedButton("copier");
			copyLinkButton.setBounds(LayoutMetrics.getScaledBounds(510, 5, 70, 26));
		}
		return copyLinkButton;
	}

	private gui.palette.TranslatedButton getCopySourceButton() {
		if (copySourceButton == null) {
			copySourceButton = new gui.palette.TranslatedButton("copier");
			copySourceButton.setBounds(LayoutMetrics.getScaledBounds(510, 52, 70, 26));
		}
		return copySourceButton;
	}

	private gui.palette.TranslatedButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new gui.palette.TranslatedButton("fermer");
			closeButton.setBounds(LayoutMetrics.getScaledBounds(510, 90, 70, 26));
		}
		return closeButton;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		// This is fetched before the branch, so even the two copy actions need a non-null
		// styleSource.
		gui.DocumentPanel theCanvas = styleSource.getController();
		if (e.getSource() == copyLinkButton) {
			// copy link to clipboard
			java.awt.datatransfer.StringSelection data = new java.awt.datatransfer.StringSelection(
					linkField.getText());
			// With a null owner, no notice arrives when another program later replaces the
			// clipboard contents.
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(data, null);
		} else if (e.getSource() == copySourceButton) {
			// copy source to clipboard
			java.awt.datatransfer.StringSelection data = new java.awt.datatransfer.StringSelection(
					sourceField.getText());
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(data, null);
		} else { // hide the link panel
			// Every source other than the two copy buttons ends here. The hide request reaches the
			// canvas only when process() accepts it.
			app.editor.CommandProcessor parser = new app.editor.CommandProcessor(
					theCanvas.currentDocument, "cachePanneauLien", "", "", 0, 0);
			if (parser.process()) {
				theCanvas.processAction(parser);
			}
		}
	}
}
