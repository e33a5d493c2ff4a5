/*
 * A dialog whose buttons drive the supplied manager object and a few AppState settings. Apply,
 * reset, close and skip each call one manager method, and close and skip also hide the dialog.
 * Quit and closing the window both end the process with System.exit(0).
 */
package gui.forum.dialog;

import app2.AppState;

import app.editor.Accessor;

import gui.Refreshable;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class ForumConfirmDialog extends JDialog implements Refreshable, ActionListener, WindowListener
{

	private TranslatedButton applyButton;
	private TranslatedButton closeButton;
	private TranslatedButton resetButton;
	private TranslatedButton skipButton;
	private TranslatedButton quitButton;
	private TranslatedLabel messageLabel;

	private Accessor licenseManager;

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == applyButton)
		{
			// After shiftLeft, the label and every button except applyButton are refreshed, so
			// their displayed text is rebuilt.
			licenseManager.shiftLeft();
			messageLabel.refresh();
			closeButton.refresh();
			resetButton.refresh();
			skipButton.refresh();
			quitButton.refresh();
		}
		else if (source == resetButton)
		{
			// folderPath is set to localFolder before moveDown is called.
			AppState.folderPath = AppState.localFolder;
			licenseManager.moveDown();
		}
		else if (source == closeButton)
		{
			// The dialog is hidden before moveUp runs, in the same order as in ActivationDialog.
			setVisible(false);
			licenseManager.moveUp();
		}
		else if (source == skipButton)
		{
			// Same as close, but showGuides is set to true first.
			AppState.showGuides = true;
			setVisible(false);
			licenseManager.moveUp();
		}
		else if (source == quitButton)
			System.exit(0);
	}

	public void refresh()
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
		// Closing the window exits the application instead of only hiding the dialog.
		System.exit(0);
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
