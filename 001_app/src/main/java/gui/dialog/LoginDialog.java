/*
 * Provides a login panel with an identifier field and a password field. OK clears the controller's
 * container, puts the lowercased identifier into AppState.pendingDir and the password text into
 * AppState.pendingUrl, then runs a "connexion" command on the controller's document. Every action
 * then calls deleteCell on the container and empties the password field, and calls selectAll
 * unless an OK command failed. Pressing Enter in either field, or in the panel itself, clicks OK
 * through keyTyped.
 */
package gui.dialog;

import app.editor.CommandProcessor;
import app2.AppState;
import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class LoginDialog extends BasePanel {

    private PalettePane palette = null;
    private JPasswordField passwordField = null;
    public JTextField loginField = null;
    public TranslatedLabel titleLabel = null;
    private TranslatedLabel idLabel = null;
    private TranslatedLabel passwordLabel = null;
    private TranslatedButton okButton = null;
    private TranslatedButton cancelButton = null;

    public boolean submitted = false;

    public LoginDialog(PalettePane palette) {

        this.palette = palette;
        initComponents();
        registerListener(this);
    }

    private void initComponents() {

        setLayout(null);
        add(getTitleLabel());
        add(getIdLabel());
        add(getPasswordLabel());
        add(getLoginField());
        add(getPasswordField());
        add(getOkButton());
        add(getCancelButton());

        // Registering the panel itself as well as both fields means Enter is caught wherever focus
        // sits.
        addKeyListener(this);

        setBorder(new LineBorder(new Color(0, 0, 0), 2));
        setBackground(new Color(204, 255, 204));
        setSize(390, 140);
    }

    private TranslatedButton getOkButton() {

        if (okButton == null) {
            okButton = new TranslatedButton("Ok");
            okButton.setBounds(173, 106, 89, 26);
        }
        return okButton;
    }

    private TranslatedButton getCancelButton() {

        if (cancelButton == null) {

            cancelButton = new TranslatedButton("Annuler");
            cancelButton.setBounds(272, 106, 106, 26);
        }
        return cancelButton;
    }

    private JPasswordField getPasswordField() {

        if (passwordField == null) {

            passwordField = new JPasswordField();
            passwordField.setBounds(173, 78, 205, 20);
            passwordField.addKeyListener(this);
        }
        return passwordField;
    }

    private JTextField getLoginField() {

        if (loginField == null) {

            loginField = new JTextField();
            loginField.setBounds(173, 47, 205, 20);
            loginField.addKeyListener(this);
        }
        return loginField;
    }

    private TranslatedLabel getPasswordLabel() {

        if (passwordLabel == null) {
            passwordLabel = new TranslatedLabel("motdepasse");
            passwordLabel.setBounds(10, 81, 189, 14);
        }
        return passwordLabel;
    }

    private TranslatedLabel getIdLabel() {

        if (idLabel == null) {
            idLabel = new TranslatedLabel("identifiant");
            idLabel.setBounds(10, 50, 189, 14);
        }
        return idLabel;
    }

    private TranslatedLabel getTitleLabel() {

        if (titleLabel == null) {
            titleLabel = new TranslatedLabel("connexion");
            titleLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
            titleLabel.setBounds(10, 11, 300, 20);
        }
        return titleLabel;
    }

    public void actionPerformed(ActionEvent event) {

        CommandProcessor command;
        boolean ok;
        DocumentPanel controller = palette.getController();

        ok = true;

        if (event.getSource() == okButton) {

            controller.currentDocument.container.clearAll();

            // Only the identifier is lowercased, so "UserA" is stored as "usera", while the
            // password keeps its case.
            AppState.pendingDir = loginField.getText().toLowerCase();

            AppState.pendingUrl = charsToString(passwordField.getPassword());
            command = new CommandProcessor(controller.currentDocument, "connexion", "", "", 0, 0);
            ok = command.process();

            controller.currentDocument.container.deleteCell();

            passwordField.setText("");
        }

        controller.currentDocument.container.deleteCell();

        passwordField.setText("");

        // ok starts as true and only the OK branch changes it, so any other source always reaches
        // selectAll; after OK, selectAll runs only when process() returned true.
        if (ok == true) {
            controller.currentDocument.container.selectAll();
        }
    }

    /**
     * Copies each char in order, so an empty array gives "" and {'a','b'} gives "ab".
     */
    public String charsToString(char array[]) {

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            buffer.append(array[i]);
        }

        return buffer.toString();
    }

    public void prepare() { focusLoginField(); }

    public void focusLoginField() {

        // Selecting the existing text first means anything typed next replaces the last
        // identifier.
        loginField.selectAll();
        loginField.requestFocusInWindow();
    }

    /**
     * Enter clicks OK.
     */
    public void keyTyped(KeyEvent e) {

        // Enter arrives as the '\n' char; doClick then runs actionPerformed with okButton as its
        // source.
        if (e.getKeyChar() == '\n') {
            okButton.doClick();
        }
    }
}
