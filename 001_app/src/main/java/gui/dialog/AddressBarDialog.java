/*
 * Shows a prompt and returns the user's answer through shared AppState fields. Ok on the prompt
 * panel takes the panel's text, after trimming it first when it is an address-bar entry. Any other
 * action stores the string "annuler_escape" instead. Both paths then dispose the dialog, and
 * setCommand or setPromptPanel must run before any action arrives.
 */
package gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

import app2.AppState;
import gui.palette.TranslatedButton;

public class AddressBarDialog
		extends JDialog
		implements ActionListener, PropertyChangeListener {
	private TranslatedButton okButton = null;

	private TranslatedButton cancelButton = null;

	private PromptPanel command = null;

	public AddressBarDialog(boolean modal) {
		setDefaultCloseOperation(2);

		setModal(modal);
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == this.command.getOkButton()) {
			applyAddressBarUrl();
			AppState.pendingBody = this.command.getText();
			AppState.dialogResult = AppState.pendingBody; // CommandProcessor.askText reads the answer there
			dispose();
		} else {
			AppState.pendingBody = "annuler_escape";
			AppState.dialogResult = AppState.pendingBody;
			dispose();
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	public void setPromptPanel(PromptPanel command) { setCommand(command); }

	public void setCommand(PromptPanel command) {
		this.command = command;
	}

	/**
	 * This only applies to a "barre_adresse" prompt: "view?urldoc=a.html" becomes "a.html". If the
	 * marker is absent or sits at index 0, the text is left as it is.
	 */
	private void applyAddressBarUrl() {
		if (this.command.result.equals("barre_adresse")) {
			String marker = "urldoc=";
			String value = this.command.getText();
			int index = value.indexOf(marker);
			if (index > 0) value = value.substring(index + marker.length());
			this.command.setText(value);
		}
	}
}
