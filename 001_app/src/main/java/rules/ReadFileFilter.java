package rules;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of "readfile" and "importTexte": folders, documents (.eplw),
 * LaTeX files (.tex, converted by Tokens.convertLatex) and plain text (.txt), the files the
 * "readfile" command knows how to open.
 */
public class ReadFileFilter extends FileFilter {

	private static final String[] EXTENSIONS = { ".eplw", ".tex", ".txt" };

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (String extension : EXTENSIONS) {
			if (name.endsWith(extension))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "epsilonwriter, LaTeX, texte (*.eplw, *.tex, *.txt)";
	}
}
