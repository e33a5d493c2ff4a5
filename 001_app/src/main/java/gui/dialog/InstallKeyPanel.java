/*
 * Asks for an identifier and a key and installs them through an "installcle" command. Ok and
 * Cancel both hide the panel, clear forceReload, undo the document container and delete a cell. Ok
 * also clears the container, stores the lowercased identifier in AppState.pendingDir, runs the
 * command and empties the key field. In the "lancement" mode, Cancel ends the whole program.
 */
package gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import app2.AppState;
import app.editor.CommandProcessor;
import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

public class InstallKeyPanel
		extends BasePanel
		implements ActionListener {
	private TranslatedLabel identifiantLabel;
	private TranslatedLabel cleLabel;
	private JTextField identifiantField;
	private JTextField cleField;
	private TranslatedButton okButton = null;
	private TranslatedButton cancelButton = null;
	private PalettePane owner = null;

	public String mode = "";

	public InstallKeyPanel(PalettePane modulePane) {
		setLayout(null);

		owner = modulePane;

		add(getIdentifiantLabel(), null);
		add(getCleLabel(), null);
		add(getCleField(), null);
		add(getIdentifiantField(), null);
		add(getOkButton(), null);
		add(getCancelButton(), null);
		setSize(350, 110);

		registerListener(this);
	}

	/**
	 * Each getter builds its component once, at fixed bounds for the null layout. The constructor
	 * calls every getter, so the fields are set before any event arrives.
	 */
	private TranslatedLabel getIdentifiantLabel() {
		if (identifiantLabel == null) {
			identifiantLabel = new TranslatedLabel("identifiant");
			identifiantLabel.setBounds(10, 11, 46, 14);
		}
		return identifiantLabel;
	}

	private TranslatedLabel getCleLabel() {
		if (cleLabel == null) {
			cleLabel = new TranslatedLabel("cle");
			cleLabel.setBounds(10, 36, 46, 14);
		}
		return cleLabel;
	}

	private JTextField getCleField() {
		if (cleField == null) {
			cleField = new JTextField();
			cleField.setBounds(65, 33, 255, 20);
			cleField.setColumns(10);
		}
		return cleField;
	}

	private JTextField getIdentifiantField() {
		if (identifiantField == null) {
			identifiantField = new JTextField();
			identifiantField.setBounds(65, 8, 255, 20);
			identifiantField.setColumns(10);
		}
		return identifiantField;
	}

	public void actionPerformed(ActionEvent e) {
		DocumentPanel controller = owner.getController();
		// Ok and Cancel close the panel that showInstallKey opened: the page comes back and
		// commands, "installcle" first, get through again.
		setVisible(false);
		AppState.forceReload = false;
		controller.currentDocument.container.undoAll();
		controller.requestFocusInWindow();

		if (e.getSource() == this.okButton) {
			controller.currentDocument.container.clearAll();
			// pendingDir is written before process runs the command; for example, "User1" is
			// stored as "user1".
			AppState.pendingDir = (this.identifiantField.getText()).toLowerCase();

			CommandProcessor cmd = new CommandProcessor(controller.currentDocument, "installcle", this.cleField.getText(), "", 0, 0);
			if (cmd.process());
			this.cleField.setText("");
		}

		controller.currentDocument.container.deleteCell();

		// The program exits only on Cancel in launch mode; Ok in that mode, or any action in
		// another mode, leaves it running.
		if (this.mode.equals("lancement") && (e.getSource() == this.cancelButton)) System.exit(0);
	}

	public void prepare() { focusInput(); }

	/**
	 * Selecting the current identifier lets new typing replace it.
	 */
	public void focusInput() {
		this.identifiantField.selectAll();
		this.identifiantField.requestFocusInWindow();
	}

	/**
	 * Enter clicks Ok, so the same actionPerformed path runs as for a mouse click.
	 */
	public void keyTyped(KeyEvent event) {
		if (event.getKeyChar() == '\n') {
			this.okButton.doClick();
		}
	}

	private TranslatedButton getOkButton() {
		if (this.okButton == null) {
			this.okButton = new TranslatedButton("Ok");
			this.okButton.setBounds(151, 75, 89, 23);
		}

		return this.okButton;
	}

	private TranslatedButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new TranslatedButton("Annuler");
			this.cancelButton.setBounds(250, 75, 89, 23);
			addKeyListener(this);
		}

		return this.cancelButton;
	}
}
