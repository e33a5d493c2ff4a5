/*
 * A modal dialog that reads an activation code and checks it with ServerApi.manageKey. When the
 * reply is accepted, it registers the installation and switches the application to online mode.
 * The OK handler works through the reply in order: an 'ok' prefix is stripped, then a version
 * field and a deadline field are checked. Only when both pass do removeText, registerInstall,
 * setOnlineMode and moveUp run. A 'ko' reply is mapped to a specific error key. Each OK press ends
 * with one message dialog, either the success text or a translated error.
 */
package gui.forum.dialog;

import app2.AppState;
import app2.Messages;

import app.editor.EditorCell;
import app.editor.Accessor;
import app.format.StringUtil;
import app.remote.ServerApi;

import rules.MessageDialogs;

import app.editor.DeadlineCheck;

import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * Boîte de dialogue demandant le code d'activation
 * 
 *
 */
public class ActivationDialog extends JDialog implements ActionListener, KeyListener, WindowListener
{

	private TranslatedLabel codeLabel;
	private JTextField codeField;
	private TranslatedButton okButton = null;
	private TranslatedButton cancelButton = null;
	public String activationCode = "";

	private EditorCell settings = null;
	private Accessor licenseManager = null;

	public ActivationDialog(Accessor m)
	{
		setTitle(Messages.translate("code_activation_titre"));
		setIconImage(Toolkit.getDefaultToolkit().getImage(ActivationDialog.class.getResource("/ressources/ficon.png")));
		licenseManager = m;
		getContentPane().setLayout(null);
		getContentPane().add(getCodeLabel());
		getContentPane().add(getCodeField());
		getContentPane().add(getOkButton());
		getContentPane().add(getCancelButton());
		// Modal, so a caller that shows the dialog is blocked until it is hidden by a successful
		// OK or by Cancel.
		setModal(true);
		addWindowListener(this);
		getContentPane().setBackground(new Color(204, 255, 204));
		setSize(390, 165);
	}

	private TranslatedLabel getCodeLabel()
	{
		if (codeLabel == null)
		{
			codeLabel = new TranslatedLabel("code_activation");
			codeLabel.setBounds(10, 39, 343, 14);
		}

		return codeLabel;
	}

	private JTextField getCodeField()
	{
		if (codeField == null)
		{
			codeField = new JTextField();
			codeField.setBounds(70, 64, 255, 20);
			codeField.setColumns(10);
			codeField.addKeyListener(this);
		}

		return codeField;
	}

	public void actionPerformed(ActionEvent e)
	{

		if (e.getSource() == okButton)
		{

			// The raw code is stored in AppState.pendingFile before the server is asked, so it is
			// kept even when the check fails.
			AppState.pendingFile = codeField.getText();
			String r = ServerApi.manageKey(codeField.getText(), "ordi");

			// errorKey starts as erreur_inconnue, so a reply that is neither accepted nor a
			// recognised 'ko' form shows that message, with errorCode left at 0.
			String errorKey = "erreur_inconnue";
			int errorCode = 0; // 2 : licence installée
			if (r.startsWith("ok"))
			{
				// Drops the two-character 'ok' prefix so that the rest can be searched for named
				// fields.
				r = r.substring(2);

				// Example: a reply whose Mega_version field reads 1 fails here and selects
				// mauvaise_version; a value of 2 or more goes on to the deadline check.
				if (2 > StringUtil.toInt(StringUtil.extractField(r, '|', "Mega_version"), 0, 0)) // Le
																	// numéro
																	// de
																	// version
																	// doit
																	// être
																	// égal
																	// ou
																	// supérieur
																	// à 2
				{
					errorKey = "mauvaise_version";
				}
				else
				{
					// The DateLimite field is kept in AppState.recentDir because the success
					// message below reads it again.
					AppState.recentDir = StringUtil.extractField(r, '|', "DateLimite");

					// Only when DeadlineCheck accepts the deadline is the licence installed;
					// otherwise date_code_depassee is reported.
					if (DeadlineCheck.checkDeadline(AppState.recentDir, 0))
					{
						licenseManager.removeText(r);

						// r now holds the registration reply, so the 'ko' test below looks at that
						// reply instead. Because errorCode is already 2, the success message is
						// shown whatever that reply contains.
						r = ServerApi.registerInstall(codeField.getText(), "ordi", "");

						errorCode = 2;
						AppState.setOnlineMode(true);
						setVisible(false);
						// The dialog is hidden before moveUp is called on the manager.
						licenseManager.moveUp();
					}
					else
					{
						errorKey = "date_code_depassee";
					}
				}

			}
			// 'ko' replies: "activation" found after the prefix gives plus_de_cle, otherwise
			// "erreurcle" gives cle_erronnee, otherwise the unknown-error key stays.
			if (r.startsWith("ko"))
			{
				if (r.indexOf("activation") > 0)
				{
					errorKey = "plus_de_cle";
				}
				else if (r.indexOf("erreurcle") > 0)
				{
					errorKey = "cle_erronnee";
				}
			}

			if (errorCode == 2)
			{
				String message = Messages.translate("licence_installee") + '\n';

				// A deadline equal to the literal 0000-00-00 adds the licence_permanente line; any
				// other value is inserted into licence_valide as its argument.
				if (AppState.recentDir.equals("0000-00-00"))
					message += Messages.translate("licence_permanente");
				else
				{
					message += Messages.translateWithArg("licence_valide", AppState.recentDir);
				}
				MessageDialogs.showMessage(message);
			}
			else
				MessageDialogs.showMessage(Messages.translate(errorKey));

		}
		else if (e.getSource() == cancelButton)
		{
			// Cancel only hides the dialog: no message, no server call and no AppState change.
			setVisible(false);
		}
	}

	/**
	 * Pressing Enter clicks okButton. This listener is attached to the code field and to the dialog.
	 */
	public void keyTyped(KeyEvent e)
	{
		if (e.getKeyChar() == '\n')
			okButton.doClick();
	}

	public void keyPressed(KeyEvent e)
	{
	}

	private TranslatedButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new TranslatedButton("Ok");
			okButton.setBounds(109, 95, 89, 23);
			okButton.addActionListener(this);
		}

		return okButton;
	}

	private TranslatedButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new TranslatedButton("Annuler");
			cancelButton.setBounds(208, 95, 89, 23);
			cancelButton.addActionListener(this);
			// The dialog itself gets the key listener here, inside the cancel button's lazy
			// getter, so this is registered once, when the constructor first calls it.
			addKeyListener(this);
		}

		return cancelButton;
	}

	public void keyReleased(KeyEvent e)
	{

	}

	public void windowActivated(WindowEvent e)
	{

	}

	public void windowClosed(WindowEvent e)
	{

	}

	public void windowClosing(WindowEvent e)
	{

	}

	public void windowDeactivated(WindowEvent e)
	{

	}

	public void windowDeiconified(WindowEvent e)
	{

	}

	public void windowIconified(WindowEvent e)
	{

	}

	public void windowOpened(WindowEvent e)
	{

	}

}
