package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for the HTML export: folders and .html or .htm files.
 */
public class HtmlFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		return name.endsWith(".html") || name.endsWith(".htm");
	}

	@Override
	public String getDescription() {
		return "HTML (*.html, *.htm)";
	}
}
