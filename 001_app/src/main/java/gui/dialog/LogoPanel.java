/*
 * Holds one borderless, unfilled, non-focusable button showing an image loaded from the class
 * path, in a panel with a 60 by 80 preferred and minimum size; presses trigger nothing here
 * because actionPerformed is empty.
 */
package gui.dialog;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class LogoPanel extends BasePanel {

	private JButton logoButton = null; // logo button

	public LogoPanel(gui.palette.PalettePane palette) {
		initComponents();

		registerListener(this);
	}

	private void initComponents() {
		setPreferredSize(new Dimension(60, 80));
		setMinimumSize(new Dimension(60, 80));
		add(getLogoButton());
	}

	private JButton getLogoButton() {
		if (logoButton == null) {
			logoButton = new JButton();
			logoButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/ressources/logoAristodEpsilon.png")));
			logoButton.setBorder(BorderFactory.createEmptyBorder());
			logoButton.setHorizontalTextPosition(SwingConstants.RIGHT);
			logoButton.setHorizontalAlignment(SwingConstants.RIGHT);
			// Not focusable, so clicking the logo leaves keyboard focus where it was.
			logoButton.setFocusable(false);
			logoButton.setContentAreaFilled(false);
		}
		return logoButton;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {

	}
}
