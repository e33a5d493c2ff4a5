package rules;

import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of "importImage" and "upload_photo": folders and the image files that
 * ImageIO can read, since the chosen file is loaded with ImageIO.read.
 */
public class ImageFileFilter extends FileFilter {

	private final String[] suffixes = ImageIO.getReaderFileSuffixes();

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (String suffix : suffixes) {
			if (name.endsWith("." + suffix.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		StringBuilder description = new StringBuilder("Images (");
		for (int i = 0; i < suffixes.length; i++) {
			if (i > 0)
				description.append(", ");
			description.append("*.").append(suffixes[i].toLowerCase());
		}
		return description.append(")").toString();
	}
}
