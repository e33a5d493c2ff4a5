package gui.action;

import app2.Messages;

import gui.ComponentRefresher;
import gui.Refreshable;

import javax.swing.JMenu;

/**
 * Menu whose title is a translation key, like CommandMenuItem: "@key" is read from the specific
 * texts of the language file, "!text" is shown untranslated. Refreshing the menu also refreshes
 * its items.
 */
public class CommandMenu extends JMenu implements Refreshable
{
	protected String labelKey;

	public CommandMenu(String labelKey)
	{
		super(labelKey);
		this.labelKey = labelKey;
	}

	public void refresh()
	{
		if (labelKey.startsWith("@"))
			setText(Messages.translateSpecialKey(labelKey));
		else if (labelKey.startsWith("!"))
			setText(labelKey.substring(1));
		else
			setText(Messages.translate(labelKey));
		ComponentRefresher.refreshMenu(this);
		this.validate();
	}
}
