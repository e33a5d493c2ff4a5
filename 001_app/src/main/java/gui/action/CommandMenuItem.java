/*
 * A plain Swing menu item that runs a command when chosen. It turns its stored action, argument
 * and parameter into a CommandProcessor aimed at the document of the page the FocusManager reports
 * as active. It hands that processor back to the page only when process() returns true. Each
 * constructor registers the item as its own action listener, so a click reaches actionPerformed.
 * refresh() rebuilds the visible label from labelKey, choosing the translation source from the
 * key's first character.
 */
package gui.action;

import app.editor.CommandProcessor;

import app2.Messages;

import gui.DocumentPanel;
import gui.FocusManager;
import gui.Refreshable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;

/**
 * Elément d'un menu "classique" (pas radio)
 * 
 * Exécute la commande désignée par les paramètres <b>action</b> et <b>argument</b>.
 * CommandMenuItem est une sous-classe de JMenuItem.
 * 
 *
 */
public class CommandMenuItem extends JMenuItem implements Refreshable, ActionListener, ItemListener, MouseListener
{
	protected String action;
	protected String argument;
	protected DocumentPanel window;
	protected FocusManager windowHolder;
	protected String labelKey;
	/**
	 * Set to an empty string by the four-argument constructor rather than left null.
	 */
	protected String parameter;
	protected boolean flag;
	/**
	 * True only after the six-argument constructor has run; it decides which CommandProcessor
	 * constructor actionPerformed uses, so flag has no effect when it is false.
	 */
	private boolean hasFlag = false;

	public CommandMenuItem(String labelKey, FocusManager windowHolder, String action, String argument)
	{
		super(labelKey);
		registerActionListener();
		this.windowHolder = windowHolder;
		this.action = action;
		this.argument = argument;
		// The item cannot take keyboard focus, so choosing it does not pull focus away from the
		// active page.
		setFocusable(false);
		this.labelKey = labelKey;
		parameter = "";
		hasFlag = false;
	}

	public CommandMenuItem(String labelKey, FocusManager windowHolder, String action, String argument, String parameter)
	{
		super(labelKey);
		registerActionListener();
		this.windowHolder = windowHolder;
		this.action = action;
		this.argument = argument;
		setFocusable(false);
		this.labelKey = labelKey;
		this.parameter = parameter;
		hasFlag = false;
	}

	public CommandMenuItem(String labelKey, FocusManager windowHolder, String action, String argument, String parameter,
			boolean flag)
	{
		super(labelKey);
		registerActionListener();
		this.windowHolder = windowHolder;
		this.action = action;
		this.argument = argument;
		setFocusable(false);
		this.labelKey = labelKey;
		this.parameter = parameter;
		this.flag = flag;
		hasFlag = true;
	}

	private void registerActionListener()
	{
		this.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{

		// The active page is looked up on every click, not at construction, so one menu item
		// serves whichever page is active when it fires.
		window = windowHolder.getActivePage();
		CommandProcessor o = null;
		if (hasFlag) // le booléen est passé en argument à la commande
			o = new CommandProcessor(window.currentDocument, action, argument, parameter, 0, 0, flag);
		else
			o = new CommandProcessor(window.currentDocument, action, argument, parameter, 0, 0);

		// The page only handles the command when process() reports true; on false the click has no
		// further effect.
		if (o.process())
			window.processAction(o);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	public void refresh()
	{
		// Prefix rules: '@' goes through translateSpecialKey, '!' shows the rest of the key as is
		// (for example "!Abc" shows "Abc"), and any other key goes through translate.
		if (labelKey.startsWith("@"))
			setText(Messages.translateSpecialKey(labelKey)); // traduit depuis
																// les textes
																// spécifiques
																// du fichier de
																// langue
		else if (labelKey.startsWith("!"))
			setText(labelKey.substring(1)); // pas de traduction
		else
			setText(Messages.translate(labelKey));
		// The item is laid out again after the text change, since the new label can differ in
		// width.
		this.validate();
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

}
