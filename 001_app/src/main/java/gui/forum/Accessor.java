package gui.forum;

import app.editor.CommandProcessor;

import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;

public class Accessor extends BasePanel
{

	private PalettePane windowProvider;
	public JTextField messageField;
	private TranslatedButton postButton;

	/**
	 * Posts the text of messageField when postButton is the source; any other source cancels. The
	 * page is updated only when process() returns true.
	 */
	public void actionPerformed(ActionEvent e)
	{
		DocumentPanel w = windowProvider.getController();
		CommandProcessor o = null;

		if (e.getSource() == postButton)
			o = new CommandProcessor(w.currentDocument, "posteMessageForum", messageField.getText(), "", 0, 0);
		else
			o = new CommandProcessor(w.currentDocument, "annuleMessageForum", "", "", 0, 0);

		if (o.process())
		{
			w.processAction(o);
		}
	}

}
