/*
 * A small absolute-layout Swing panel holds undo/redo icon buttons, an insert button and a size
 * field, each built lazily by a getter. A click is turned into a CommandProcessor for the
 * controller, which is fetched from the parent PalettePane on every event; only when process()
 * returns true is the command passed to processAction. Size and zoom actions fall through to a
 * shared tail that shows the size and issues a "reafficher" command, while the other buttons
 * return right after their own command. Pressing Enter in the size field parses it directly.
 */
package gui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.editor.CommandProcessor;
import app.editor.EditorCell;
import app.format.StringUtil;
import app.format.TagKeys;

/**
 * Petit panneau d'édition : taille des symboles, annuler/refaire et insertion
 * de texte ou de formule.
 */
public class EditToolbar extends BasePanel {

	// Les boutons du panneau
	private JButton undoButton = null;
	private JButton redoButton = null;
	private JButton editor = null;// modif taille
	private JButton rightButton = null;// modif taille
	private JButton insertButton = null;// insertion texte ou formule
	private JButton gButton = null;
	private JButton dButton = null;
	private JPanel buttonPanel = null;
	private JTextField valueField = null;// valeur courante taille
	private JLabel headerLabel = null;
	private JPanel insertPanel = null;
	/**
	 * Reassigned from the parent on every actionPerformed call, so it always holds the controller
	 * of the last handled event.
	 */
	private gui.DocumentPanel editor2;

	public EditToolbar() {
		buildUi();
	}

	private void buildUi() {
		// With a null layout, each child appears only where its getter places it with setBounds or
		// setLocation.
		setLayout(null);
		setSize(new Dimension(60, 90));
		setPreferredSize(new Dimension(140, 90));

		add(getHeaderLabel());
		add(getButtonPanel());

		add(getInsertPanel());// insertion texte ou formule

		registerListener(this);

		applyFonts();
		super.setOpaque(false);
	}

	/**
	 * Only direct children are visited: the header label and the two sub-panels. Buttons nested
	 * inside those panels get their focus setting in their own getters instead. Each child gets an
	 * 8-point font derived from this panel's font.
	 */
	private void applyFonts() {
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof JButton) {
				((JButton) c).setFocusable(false);
			}
			c.setFont(getFont().deriveFont(8f));
		}
	}

	@Override
	public void setEditor(gui.DocumentPanel newEditor) {
		// The superclass stores the editor first, so getEditor() below reads the new one.
		super.setEditor(newEditor);
		// When the field exists, the editor must already have a currentDocument, since its size is copied into it.
		if (valueField != null)
			valueField.setText(super.getEditor().currentDocument.size + "");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		CommandProcessor cCur = null;
		// The parent must be a PalettePane, or this cast throws ClassCastException.
		editor2 = ((gui.palette.PalettePane) getParent()).getController();
		EditorCell currentDocument = editor2.currentDocument;

		if (source == valueField) {
			// Continues to the shared tail, which writes the stored size back into the field and
			// redisplays.
			currentDocument.size = StringUtil.parseBounded(valueField.getText(), 0, 65);
		} else if (source == editor) {
			// The zoom buttons also reach the redisplay tail. Each click changes the zoom by 5 in
			// either direction.
			editor2.changeZoom(-5);

		} else if (source == rightButton) {
			editor2.changeZoom(5);
		} else if (source == gButton) {
			// The G and D commands, like undo and redo, return early and skip the size refresh and
			// redisplay.
			cCur = new CommandProcessor(editor2.currentDocument, "autrement", "G", "", 0, 0);

			if (cCur.process())
				editor2.processAction(cCur);
			return;
		} else if (source == dButton) {
			cCur = new CommandProcessor(editor2.currentDocument, "autrement", "D", "", 0, 0);

			if (cCur.process())
				editor2.processAction(cCur);
			return;
		} else if (source == undoButton) {
			cCur = new CommandProcessor(editor2.currentDocument, "undoredo", "undo_logique", "", 0, 0);

			if (cCur.process())
				editor2.processAction(cCur);
			return;
		} else if (source == redoButton) {
			cCur = new CommandProcessor(editor2.currentDocument, "undoredo", "redo_logique", "", 0, 0);

			if (cCur.process())
				editor2.processAction(cCur);
			return;
		} else if (source == insertButton) {

			// Toggles the insert mode. Any reference other than the text tag inserts text; the
			// text tag itself inserts math. The comparison is by identity, so only the exact
			// TagKeys.tagTexte object counts as text.
			if (currentDocument.rightRef != null) {
				if (currentDocument.rightRef != TagKeys.tagTexte) {
					cCur = new CommandProcessor(editor2.currentDocument, "insere", "texte", "", 0, 0);

					if (cCur.process())
						editor2.processAction(cCur);
					;
					// The field is already set, so the getter returns the same button and this
					// assignment changes nothing.
					insertButton = getInsertButton();
					return;
				}

				// texte : passe en math
				cCur = new CommandProcessor(editor2.currentDocument, "insere", "math", "", 0, 0);

				if (cCur.process())
					editor2.processAction(cCur);
				;
				insertButton = getInsertButton();
				return;

			} // insertion

		} else {
			// Events from any other source do nothing.
			return;
		}

		valueField.setText(currentDocument.size + "");
		cCur = new CommandProcessor(editor2.currentDocument, "reafficher", "", "", 0, 0);

		if (cCur.process())
			editor2.processAction(cCur);
	}

	// changement taille
	@Override
	public void keyTyped(KeyEvent e) {
		// This local editor hides the field of the same name.
		gui.DocumentPanel editor = ((gui.palette.PalettePane) getParent()).getController();
		EditorCell currentDocument = editor.currentDocument;
		// The background is reset on every keystroke, so a red error mark clears as soon as the
		// user types again.
		valueField.setBackground(Color.WHITE);
		if (e.getKeyChar() == '\n') {
			try {
				// No bounds apply here. "40" is stored as is, while "4x" throws; the field turns
				// red and the size stays unchanged.
				currentDocument.size = Integer.parseInt(valueField.getText());

				CommandProcessor cmd = new CommandProcessor(editor.currentDocument, "reafficher", "", "", 0, 0);
				if (cmd.process()) {
					editor.processAction(cmd);
				}
			} catch (Exception f) {
				valueField.setBackground(Color.RED);
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	private JButton getUndoButton() {
		if (undoButton == null) {
			undoButton = new JButton();
			// The coordinates are inside buttonPanel. Undo covers x 2–18 and redo, at 22, covers
			// 22–38, which fits the panel's 38-pixel width.
			undoButton.setBounds(2, 2, 16, 16);
			undoButton.setContentAreaFilled(false);
			undoButton.setBorder(BorderFactory.createEmptyBorder());
			undoButton.setIcon(new ImageIcon(getClass().getResource("/ressources/undo16b.png")));
			undoButton.setRolloverIcon(new ImageIcon(getClass().getResource("/ressources/undo16over.png")));
			undoButton.setPreferredSize(new Dimension(16, 16));
			undoButton.setMaximumSize(new Dimension(16, 16));
			undoButton.setFocusable(false);
		}
		return undoButton;
	}

	private JButton getRedoButton() {
		if (redoButton == null) {
			redoButton = new JButton();
			redoButton.setBounds(22, 2, 16, 16);
			redoButton.setContentAreaFilled(false);
			redoButton.setBorder(BorderFactory.createEmptyBorder());
			redoButton.setIcon(new ImageIcon(getClass().getResource("/ressources/redo16b.png")));
			redoButton.setMnemonic(KeyEvent.VK_UNDEFINED);
			redoButton.setRolloverIcon(new ImageIcon(getClass().getResource("/ressources/redo16over.png")));
			redoButton.setPreferredSize(new Dimension(16, 16));
			redoButton.setMaximumSize(new Dimension(16, 16));
			redoButton.setFocusable(false);
		}
		return redoButton;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			// At 38×24, the panel just holds both 16-pixel buttons side by side with a 4-pixel
			// gap.
			buttonPanel.setBounds(12, 30, 38, 24);
			buttonPanel.setLayout(null);

			buttonPanel.add(getUndoButton());
			buttonPanel.add(getRedoButton());

			buttonPanel.setOpaque(false);
		}
		return buttonPanel;
	}

	private JLabel getHeaderLabel() {
		if (headerLabel == null) {
			headerLabel = new JLabel("");
			headerLabel.setBounds(2, 2, 100, 22);
			headerLabel.setPreferredSize(new Dimension(60, 22));
		}
		return headerLabel;
	}

	private JButton getInsertButton() {
		if (insertButton == null) {
			insertButton = new JButton();
			insertButton.setBounds(10, 35, 60, 18);
			insertButton.setContentAreaFilled(false);
			insertButton.setPreferredSize(new Dimension(50, 18));
			insertButton.setFocusable(false);
		}
		return insertButton;
	}

	private JPanel getInsertPanel() {
		if (insertPanel == null) {
			insertPanel = new JPanel();
			// Placed at (2, 26), this panel covers the area of the undo/redo panel at (12, 30).
			insertPanel.setSize(85, 90);
			insertPanel.setPreferredSize(new Dimension(85, 90));
			insertPanel.setLocation(2, 26);
			insertPanel.setLayout(null);
			insertPanel.setOpaque(false);
			insertPanel.add(getInsertButton());
		}
		return insertPanel;
	}

}
