package gui;

import java.awt.Dimension;

import javax.swing.JLayeredPane;

/**
 * Layered pane of the main window: the page layout on the default layer, the overlay panels and
 * dialogs above it. It takes the size of the page it shows.
 */
public class PageView extends JLayeredPane {

	private PageLayout page; // page shown on the default layer

	public PageView(PageLayout page) {
		this.page = page;
	}

	public Dimension getPreferredSize() {
		return page.getPreferredSize();
	}
}
