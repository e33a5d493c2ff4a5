/*
 * Builds a bordered input prompt with a title, a message, a preselected text field and OK/Cancel
 * buttons at fixed pixel positions. A caller can reuse it by swapping the texts through setContent
 * and the button listener through setActionListener. The owning dialog learns of button presses
 * only through the listener it installs, then reads the typed text with getText and the stored
 * action string from result. The components are made by lazy getters during construction, so the
 * methods that touch them assume the constructor has finished.
 */
package gui.dialog;

public class PromptPanel extends BasePanel {

	private javax.swing.JTextField inputField = null;
	private gui.palette.TranslatedLabel titleLabel = null;
	private gui.palette.TranslatedLabel messageLabel = null;
	private gui.palette.TranslatedButton okButton = null;
	private gui.palette.TranslatedButton cancelButton = null;
	private gui.palette.PalettePane styleSource = null;

	/**
	 * Holds the action string passed to setContent, not what the user typed; getText returns the
	 * typed text.
	 */
	public String result;

	private java.awt.event.ActionListener dialogListener = null; // set by setActionListener

	public PromptPanel(gui.palette.PalettePane styleSource, String title,
			String message, String content) {
		this.styleSource = styleSource;

		initComponents(title, message, content);

		registerListener(this);
	}

	private void initComponents(String title, String message, String content) {
		this.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0,
				0, 0), 2));
		this.setBackground(new java.awt.Color(204, 255, 204));
		setLayout(null);

		add(getTitleLabel(title));
		add(getMessageLabel(message));
		add(getInputField(content));
		add(getOkButton());
		add(getCancelButton());
	}

	private gui.palette.TranslatedLabel getTitleLabel(String text) {
		if (titleLabel == null) {
			titleLabel = new gui.palette.TranslatedLabel(text);
			titleLabel.setFont(new java.awt.Font("Tahoma",
					java.awt.Font.BOLD, 12));
			titleLabel.setBounds(100, 11, 283, 14);
		}
		return titleLabel;
	}

	private gui.palette.TranslatedLabel getMessageLabel(String text) {
		if (messageLabel == null) {
			messageLabel = new gui.palette.TranslatedLabel(text);
			messageLabel.setBounds(10, 44, 500, 14);
		}
		return messageLabel;
	}

	/**
	 * The text argument is used only on the first call, which creates the field; later calls
	 * return the existing field unchanged.
	 */
	public javax.swing.JTextField getInputField(String text) {
		if (inputField == null) {
			inputField = new javax.swing.JTextField();
			inputField.setBounds(10, 69, 487, 20);
			inputField.setText(text);
			// The content is preselected so the first keystroke replaces it instead of appending
			// to it.
			inputField.selectAll();
			inputField.setColumns(10);
		}
		return inputField;
	}

	public gui.palette.TranslatedButton getOkButton() {
		if (okButton == null) {
			okButton = new gui.palette.TranslatedButton("ok");
			okButton.setBounds(233, 111, 79, 27);
		}
		return okButton;
	}

	public gui.palette.TranslatedButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new gui.palette.TranslatedButton("annuler");
			cancelButton.setBounds(322, 111, 124, 27);
		}
		return cancelButton;
	}

	public void setFields(String title, String message, String content, String action) {
		setContent(title, message, content, action);
	}

	// update dialog box contents
	public void setContent(String title, String message, String content,
			String action) {

		titleLabel.setText(title);
		messageLabel.setText(message);
		// Assumes the constructor has run; before that these fields are null.
		inputField.setText(content);
		inputField.selectAll(); // select editbox contents
		result = action;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		Object buttonName = e.getSource(); // button parsed for meaning
		app.editor.CommandProcessor parser = null;

		styleSource.getController();
		if (buttonName != okButton) {
		}

		if (parser != null) {
			parser.process();
		}
	}

	/**
	 * Adds without removing anything, so calling this twice with one listener makes it fire twice
	 * per press; setActionListener avoids that.
	 */
	public void addActionListener(java.awt.event.ActionListener l) {
		okButton.addActionListener(l);
		cancelButton.addActionListener(l);
	}

	/**
	 * Like addActionListener, but first removes the listener of the previous call, so a panel
	 * reused by one dialog after another keeps only the current dialog as listener.
	 */
	public void setActionListener(java.awt.event.ActionListener l) {
		// On the first call there is no earlier listener to remove.
		if (dialogListener != null) {
			okButton.removeActionListener(dialogListener);
			cancelButton.removeActionListener(dialogListener);
		}
		dialogListener = l;
		addActionListener(l);
	}

	public String getText() {
		return inputField.getText();
	}

	public void setText(String text) {
		inputField.setText(text);
		inputField.selectAll();
	}

	public void reset() { resetButtons(); }

	public void resetButtons() {
		okButton.refresh();
		cancelButton.refresh();
	}
}
