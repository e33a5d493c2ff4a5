/*
 * A modal dialog that lists the interface languages and, on OK with a selection, sets
 * Messages.currentLanguage and loads that language for the settings cell passed to the
 * constructor. The list is filled once in getLanguageList from LanguageLoader.collectLanguages,
 * turned into display entries by buildMenuItems. The OK handler maps the selected row index back
 * into the collected languages list. Row n shown to the user must therefore match element n of
 * languages. Both buttons end by disposing the dialog.
 */
package gui.forum.dialog;

import app2.Messages;

import app.editor.EditorCell;
import app.editor.LanguageLoader;
import app.format.ConsList;
import app.format.MathElement;
import app.format.StringUtil;

import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Boîte de dialogue pour le choix de la langue du logiciel
 * 
 *
 */
public class LanguageDialog extends JDialog implements ActionListener
{

	private JScrollPane listScrollPane = null;
	private JList languageList;
	private DefaultListModel listModel = null;

	private TranslatedButton okButton = null;
	private TranslatedButton cancelButton = null;
	private TranslatedLabel titleLabel = null;
	private EditorCell settings = null;
	private MathElement languages = null;

	public LanguageDialog(EditorCell f)
	{
		setTitle("epsilonwriter");
		setIconImage(Toolkit.getDefaultToolkit().getImage(LanguageDialog.class.getResource("/ressources/ficon.png")));
		settings = f;
		setSize(253, 336);
		// Modal, so the caller that shows the dialog waits until dispose() runs in
		// actionPerformed.
		setModal(true);
		getContentPane().setLayout(null);
		getContentPane().add(getListScrollPane());
		getContentPane().add(getOkButton());
		getContentPane().add(getCancelButton());
		getContentPane().add(getTitleLabel());
		getContentPane().setBackground(new Color(204, 255, 204));
	}

	private TranslatedButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new TranslatedButton("ok");
			okButton.setBounds(20, 264, 89, 23);
			okButton.addActionListener(this);
		}

		return okButton;
	}

	private TranslatedButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new TranslatedButton("annuler");
			cancelButton.setBounds(119, 264, 89, 23);
			cancelButton.addActionListener(this);
		}

		return cancelButton;
	}

	private TranslatedLabel getTitleLabel()
	{
		if (titleLabel == null)
		{
			titleLabel = new TranslatedLabel("#Language - Langue");
			titleLabel.setBounds(10, 26, 213, 23);

		}

		return titleLabel;
	}

	private JScrollPane getListScrollPane()
	{
		if (listScrollPane == null)
		{
			listScrollPane = new JScrollPane();
			listScrollPane.setBounds(10, 67, 213, 186);
			listScrollPane.setViewportView(getLanguageList());
		}
		return listScrollPane;
	}

	private JList getLanguageList()
	{
		if (languageList == null)
		{
			// The list, its model and the collected languages are built only on the first call;
			// later calls reuse them.
			languageList = new JList();
			listModel = new DefaultListModel();
			// customLoaded is cleared before the languages are collected and the display entries
			// are built.
			Messages.customLoaded = false;
			languages = LanguageLoader.collectLanguages(true, true);

			MathElement temp = LanguageLoader.buildMenuItems(null, languages, false, "", null);

			// Entries are added in order, so list row i holds element i of temp.
			for (int i = 0; i < ConsList.length(temp); i++)
			{
				listModel.addElement(ConsList.nthElement(temp, i));
			}

		}
		// setModel runs on every call, outside the null check, reattaching the same model.
		languageList.setModel(listModel);
		return languageList;
	}

	public void actionPerformed(ActionEvent e)
	{
		// OK with no language selected closes the dialog like Cancel.
		if (e.getSource() == okButton && languageList.getSelectedIndex() >= 0)
		{
			// Example: selecting the third row gives n=2, and element 2 of languages (not of temp)
			// is turned into plain text, normalized and stored as the current language.
			int n = languageList.getSelectedIndex();
			Messages.currentLanguage = StringUtil.normalize(MathElement.toPlainString(ConsList.nthElement(languages, n)));
			// currentLanguage is assigned first, then loadLanguage runs with the settings cell
			// given to the constructor.
			LanguageLoader.loadLanguage(settings, true);
		}
		// Reached for every source, so OK and Cancel both release the dialog and let the modal
		// caller resume.
		this.dispose();
	}
}
