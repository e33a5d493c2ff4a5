/*
 * A fixed-layout panel with a subject label, a text field and two buttons. Its actionPerformed
 * turns a button press into a forum command for the document of the controller page given by the
 * PalettePane. The post button sends posteMessageForum with the field's text as argument, and any
 * other source sends annuleMessageForum. Children come from lazy getters called once by the
 * constructor.
 */
package gui.forum;

import app.editor.CommandProcessor;

import gui.DocumentPanel;
import gui.dialog.BasePanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Forum post panel opened by the Forum menu: the subject of the post and Post/Cancel buttons.
 * The document itself is the body of the post.
 */
public class Accessor extends BasePanel
{

	private PalettePane windowProvider;
	public JTextField messageField;
	private TranslatedButton postButton;
	private TranslatedButton cancelButton;
	private TranslatedLabel subjectLabel;

	public Accessor(PalettePane windowProvider)
	{
		this.windowProvider = windowProvider;

		// Null layout: every child is placed with setBounds, so the 500x90 size set below must
		// contain them; the field and the cancel button both end at x=490, and the buttons end at
		// y=80.
		setLayout(null);
		add(getSubjectLabel());
		add(getMessageField());
		add(getPostButton());
		add(getCancelButton());
		setBorder(new LineBorder(new Color(128, 128, 128), 2));
		setBackground(new Color(255, 255, 204));
		setSize(500, 90);

		// Called last, after all four children exist, handing this panel to the inherited
		// registerListener.
		registerListener(this);
	}

	private TranslatedLabel getSubjectLabel()
	{
		if (subjectLabel == null)
		{
			subjectLabel = new TranslatedLabel("sujet", ":");
			subjectLabel.setBounds(10, 14, 70, 20);
		}
		return subjectLabel;
	}

	private JTextField getMessageField()
	{
		if (messageField == null)
		{
			messageField = new JTextField();
			messageField.setBounds(85, 14, 405, 22);
		}
		return messageField;
	}

	private TranslatedButton getPostButton()
	{
		if (postButton == null)
		{
			postButton = new TranslatedButton("publier");
			postButton.setBounds(292, 54, 96, 26);
		}
		return postButton;
	}

	private TranslatedButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new TranslatedButton("Annuler");
			cancelButton.setBounds(394, 54, 96, 26);
		}
		return cancelButton;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The controller page is fetched at press time, so the command applies to the document
		// current then.
		DocumentPanel w = windowProvider.getController();
		CommandProcessor o = null;

		// Any source other than postButton, not only cancelButton, is handled as a cancel.
		if (e.getSource() == postButton)
			o = new CommandProcessor(w.currentDocument, "posteMessageForum", messageField.getText(), "", 0, 0);
		else
			o = new CommandProcessor(w.currentDocument, "annuleMessageForum", "", "", 0, 0);

		// The page only handles the command when process() returns true.
		if (o.process())
		{
			w.processAction(o);
		}
	}

}
