package gui.dialog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Accessory of the image file chooser: shows a thumbnail of the selected file. A file that is not
 * a readable image shows nothing.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	private static final int SIZE = 150; // thumbnail box, in pixels

	private ImageIcon thumbnail = null;

	public ImagePreview() {
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
	}

	/**
	 * Follows the chooser: a new selection or a change of directory replaces the thumbnail.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property)) {
			thumbnail = null;
			repaint();
		} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(property)) {
			File file = (File) e.getNewValue();
			thumbnail = null;
			if (file != null && file.isFile()) {
				ImageIcon icon = new ImageIcon(file.getPath());
				if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
					// Scaled down to fit the box, keeping the proportions; small images stay as is.
					double scale = Math.min(1.0, Math.min((double) SIZE / icon.getIconWidth(),
							(double) SIZE / icon.getIconHeight()));
					int w = Math.max(1, (int) (icon.getIconWidth() * scale));
					int h = Math.max(1, (int) (icon.getIconHeight() * scale));
					thumbnail = new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
				}
			}
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (thumbnail != null) {
			int x = Math.max(0, (getWidth() - thumbnail.getIconWidth()) / 2);
			int y = Math.max(0, (getHeight() - thumbnail.getIconHeight()) / 2);
			thumbnail.paintIcon(this, g, x, y);
		}
	}
}
