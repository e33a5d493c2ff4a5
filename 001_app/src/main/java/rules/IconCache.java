/*
 * Holds a static list of name and icon pairs; addIcon appends one, and getIcon scans them in
 * insertion order and returns null when none matches.
 */
package rules;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public class IconCache {

	private String name;
	private ImageIcon icon;
	
	private static ArrayList entries = new ArrayList();
	
	private IconCache(String name,ImageIcon icon) {
		this.name = name;
		this.icon = icon;
	}
	
	public static ImageIcon getIcon(String name) {
		int s = entries.size();
		for (int i=0;i<s;i++) {
			// Duplicate names are kept, and the first one added is returned.
			if(((IconCache)entries.get(i)).name.equals(name)) {
				return ((IconCache)entries.get(i)).icon;
			}
		}
		return null;
	}
	
	public static void addIcon(String name, ImageIcon icon) {
		entries.add(new IconCache(name,icon));
	}
}
