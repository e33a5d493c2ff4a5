package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for saving a document: folders and documents (.eplw), the
 * extension MainWindow gives the default name.
 */
public class DocumentFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return f.getName().toLowerCase().endsWith(".eplw");
	}

	@Override
	public String getDescription() {
		return "epsilonwriter (*.eplw)";
	}
}
