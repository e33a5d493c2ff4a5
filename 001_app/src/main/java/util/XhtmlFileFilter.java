package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for the XHTML export: folders and .xhtml files.
 */
public class XhtmlFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return f.getName().toLowerCase().endsWith(".xhtml");
	}

	@Override
	public String getDescription() {
		return "XHTML (*.xhtml)";
	}
}
