/*
 * Refreshes the Refreshable components inside a Swing container or menu by walking it depth-first.
 * A Refreshable's own children are not visited, and other containers are searched recursively.
 */
package gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Walks component trees and refreshes every Refreshable found.
 */
public class ComponentRefresher {
	
	public static void refreshAll(Container c){
		for(int n = 0 ; n < c.getComponentCount() ; n++){
			Component cp = c.getComponent(n);
			// A Refreshable component is refreshed instead of being descended into.
			if(cp instanceof Refreshable)((Refreshable)cp).refresh();
			else if(cp instanceof Container)refreshAll((Container)cp);
			else if(n == c.getComponentCount()-1)return;
		}
	}
	
	public static void refreshMenu(JMenu m){
		for(int n = 0 ; n < m.getItemCount() ; n++){
			JMenuItem cp = m.getItem(n);
			if(cp instanceof Refreshable)((Refreshable)cp).refresh();
			else if(cp instanceof Container)refreshAll((Container)cp);
			else if(n == m.getComponentCount()-1)return;
		}
	}
	
		
}
