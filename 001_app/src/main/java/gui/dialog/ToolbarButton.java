/*
 * Draws a 32 by 32 panel-based button with a raised bevel, a white-to-background gradient and an
 * icon, and reacts to a mouse press by calling its TabBar owner. A press calls owner.cancel() when
 * AppState.isChat() is true and owner.openNewTab() otherwise; the other mouse and action callbacks
 * do nothing.
 */
package gui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app2.AppState;

public class ToolbarButton extends JPanel implements ActionListener,
		MouseListener {
	private TabBar owner;
	private JLabel iconLabel;

	public ToolbarButton(TabBar owner, ImageIcon icon, int x) {
		this.setFocusable(false);
		this.setBorder(new javax.swing.border.BevelBorder(
				javax.swing.border.BevelBorder.RAISED, new Color(224, 255, 255),
				null, null, null));
		this.owner = owner;
		Dimension dim = new Dimension(32, 32);

		this.setSize(dim);
		this.setMinimumSize(dim);
		this.setPreferredSize(dim);

		setLayout(null);
		iconLabel = new JLabel("");
		// The label is as wide as the panel, so a nonzero x shifts the icon right and clips it; x
		// = 8 leaves 24 pixels visible.
		iconLabel.setBounds(x, 0, 32, 32);
		iconLabel.setIcon(icon);
		iconLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 16));
		add(iconLabel);

		// Non-opaque, so super.paintComponent does not fill the background and the gradient drawn
		// first stays visible.
		this.setOpaque(false);
		this.addMouseListener(this);
	}

	// nothing needs to be done
	public void mouseClicked(java.awt.event.MouseEvent e) {

	}

	public void mouseEntered(java.awt.event.MouseEvent e) {

	}

	public void mouseExited(java.awt.event.MouseEvent e) {

	}

	// act on press
	public void mousePressed(java.awt.event.MouseEvent e) {
		if (AppState.isChat()) {
			owner.cancel();
		} else {
			// open new tab when clicked
			owner.openNewTab();
		}
	}

	public void mouseReleased(java.awt.event.MouseEvent e) {

	}

	public void actionPerformed(java.awt.event.ActionEvent e) {

	}

	public void paintComponent(Graphics graphics) {
		// Works on a copy so the gradient paint does not leak into later painting; the copy is
		// disposed before the superclass paints.
		Graphics2D g = (Graphics2D) graphics.create();
		Rectangle clip = new Rectangle(0, 0, this.getWidth(), this.getHeight());

		// vertical gradient from white to the background colour
		GradientPaint p = new GradientPaint(clip.x, clip.y, Color.WHITE,
				clip.x, clip.y + 2 * this.getHeight() / 3, this.getBackground());
		// The gradient ends two thirds of the way down by integer division (64 / 3 = 21 for height
		// 32), and below that the fill is the plain background colour.
		g.setPaint(p);
		g.fillRect(0, 0, clip.width, clip.height);
		g.dispose();
		super.paintComponent(graphics);
	}

}
