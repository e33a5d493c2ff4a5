package gui.dialog;

import gui.DocumentPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Base of the overlay panels and dialogs: a panel that listens to its own buttons and text
 * fields and knows the canvas it works on. The listener methods do nothing here; subclasses
 * override the ones they need.
 */
public class BasePanel extends JPanel implements ActionListener, KeyListener {

	private DocumentPanel editor = null; // canvas the panel acts on

	public BasePanel() {
		super();
	}

	public void setEditor(DocumentPanel editor) {
		this.editor = editor;
	}

	public DocumentPanel getEditor() {
		return editor;
	}

	public void setCanvas(DocumentPanel canvas) {
		setEditor(canvas);
	}

	/**
	 * Makes the listener hear every JButton and key presses in every text component inside this
	 * panel, nested panels included. Toggles, checkboxes and radios are left out: subclasses wire
	 * those by hand. Components that already have the listener are not registered twice.
	 */
	public void registerListener(BasePanel listener) {
		registerListener(this, listener);
	}

	private static void registerListener(Container parent, BasePanel listener) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton) {
				JButton button = (JButton) c;
				if (!Arrays.asList(button.getActionListeners()).contains(listener))
					button.addActionListener(listener);
			} else if (c instanceof JTextComponent) {
				if (!Arrays.asList(c.getKeyListeners()).contains(listener))
					c.addKeyListener(listener);
			} else if (c instanceof JPanel) {
				registerListener((Container) c, listener);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}
}
