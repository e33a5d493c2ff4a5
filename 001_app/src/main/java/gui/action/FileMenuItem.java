/*
 * A file-menu item that works on the active page's document container directly instead of building
 * a CommandProcessor. Write actions either stop early or change the container according to the
 * argument, with no dialog. Every other action opens the supplied JFileChooser, with a filter
 * picked from the action. On approval it adds the chosen path to the container under that action
 * name. The chooser comes from the caller and is reused, so an action with no matching filter
 * branch keeps whatever filter the chooser already has.
 */
package gui.action;

import rules.ImageFileFilter;
import rules.ReadFileFilter;

import app2.Messages;
import app2.AppState;

import gui.FocusManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Elément du menu fichier, sous classe de CommandMenuItem
 * 
 * L'action déclenché inclut une boîte de dialogue "choisir le fichier"
 * 
 *
 */
public class FileMenuItem extends CommandMenuItem
{

	private JFileChooser fileChooser;
	/**
	 * Both filters are created lazily on first use and reused on later clicks.
	 */
	private ReadFileFilter readFilter = null;
	private ImageFileFilter imageFilter = null;

	public FileMenuItem(String labelKey, FocusManager windowHolder, String action, String argument, JFileChooser fc)
	{
		super(labelKey, windowHolder, action, argument);
		fileChooser = fc;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{

		window = windowHolder.getActivePage();

		// A writefile on a non-empty text only calls isDirty() on the container and returns; no
		// dialog opens.
		if (action.equalsIgnoreCase("writefile") && !window.currentDocument.text.equals(""))
		{
			window.currentDocument.container.isDirty();
			return;
		}

		fileChooser.setDialogTitle("epsilonwriter - " + Messages.translate(labelKey));
		// Reached by writefile only when the text is empty. The argument picks the container call:
		// html closes it, xhtml resets it, and any other value becomes its label.
		if (action.equalsIgnoreCase("writefileAs") || action.equalsIgnoreCase("writefile"))
		{
			if (argument.equalsIgnoreCase("html"))
				window.currentDocument.container.close();
			else if (argument.equalsIgnoreCase("xhtml"))
				window.currentDocument.container.reset();
			else
				window.currentDocument.container.setLabel(argument);
			return;
		}
		else
		{
			// Starting selection: an empty argument keeps File(""). A directory argument becomes
			// that directory joined with the *.eplw pattern, e.g. "docs" gives "docs" + separator
			// + "*.eplw". Any other non-empty argument is replaced by an empty File.
			File currentChoice = new File(argument);

			if (!argument.equals(""))
			{
				if (currentChoice.isDirectory())
					currentChoice = new File(argument + AppState.separator + "*.eplw");
				else
				{
					currentChoice = new File("");
				}
			}

			int returnVal = -1;

			fileChooser.setSelectedFile(currentChoice);

			if (action.equalsIgnoreCase("readfile") || action.equalsIgnoreCase("importTexte"))
			{
				if (readFilter == null)
					readFilter = new ReadFileFilter();
				fileChooser.setFileFilter(readFilter);
			}
			else if (action.equalsIgnoreCase("importImage") || action.equalsIgnoreCase("upload_photo"))
			{
				if (imageFilter == null)
					imageFilter = new ImageFileFilter();
				fileChooser.setFileFilter(imageFilter);
			}
			else if (action.equalsIgnoreCase("deposer_fichier"))
			{
				fileChooser.setFileFilter(null);
			}
			// The chooser blocks until the user closes it, and it is parented to this menu item.
			returnVal = fileChooser.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				// Only an approved choice reaches the container; the path is passed with the
				// action name and two empty strings.
				window.currentDocument.container.addItem(fileChooser.getSelectedFile().getPath(), action, "",
						"");
			}

		}

	}
}
