/*
 * A radio-button menu item that runs the same command path as CommandMenuItem. When activated, it
 * builds a CommandProcessor from its action, argument and parameter for the active page's
 * document. It passes the processor to that page when process() returns true. Its only constructor
 * sets hasFlag to false and parameter to an empty string, so commands from this class are built
 * without the flag.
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

import javax.swing.JRadioButtonMenuItem;

/**
 * Elément d'un menu contenant des boutons radio
 *
 * Exécute la commande désignée par les paramètres <b>action</b> et
 * <b>argument</b>, comme CommandMenuItem. CommandRadioMenuItem est une
 * sous-classe de JRadioButtonMenuItem.
 *
 */
public class CommandRadioMenuItem extends JRadioButtonMenuItem implements Refreshable, ActionListener, ItemListener,
		MouseListener {
	protected String action;

	protected String argument;
	protected DocumentPanel window;

	protected String labelKey;

	protected String parameter;

	protected boolean flag;
	private boolean hasFlag = false;

	protected FocusManager windowHolder;

	public CommandRadioMenuItem(String labelKey, FocusManager windowHolder, String action, String argument) {
		super(labelKey);
		registerActionListener();
		this.windowHolder = windowHolder;
		this.action = action;
		this.argument = argument;
		setFocusable(false);
		this.labelKey = labelKey;
		// The command never receives a parameter from this constructor; only the empty string is
		// passed on.
		parameter = "";
		hasFlag = false;
	}

	private void registerActionListener() {
		this.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The page is fetched per click, so the command targets the page active at that moment.
		window = windowHolder.getActivePage();
		CommandProcessor o = null;
		if (hasFlag) // le booléen est passé en argument à la commande
			o = new CommandProcessor(window.currentDocument, action, argument, parameter, 0, 0, flag);
		else
			o = new CommandProcessor(window.currentDocument, action, argument, parameter, 0, 0);

		// Only a successful process() result is forwarded to the page.
		if (o.process())
			window.processAction(o);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void refresh() {
		// Unlike CommandMenuItem.refresh, the key always goes through translate, even when it
		// starts with '@' or '!'.
		setText(Messages.translate(labelKey));
		this.validate();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
