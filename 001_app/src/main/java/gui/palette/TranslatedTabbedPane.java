/*
 * Tabbed pane that, on refresh, retitles each tab from its panel's getTitle and refreshes the
 * components inside that panel.
 */
package gui.palette;

import app2.Messages;

import gui.ComponentRefresher;
import gui.Refreshable;

import javax.swing.JTabbedPane;

public class TranslatedTabbedPane extends JTabbedPane implements Refreshable {

  @Override
  public void refresh() {
      for (int i = 0; i < this.getTabCount(); i++) {
         // Every child component must be a PalettePanel or this cast fails.
         PalettePanel pp = (PalettePanel) this.getComponent(i);
         // Replaces the title given at addTab time with the translation of the panel's own
         // getTitle key.
         this.setTitleAt(i,Messages.translate(pp.getTitle()));
         ComponentRefresher.refreshAll(pp);
      }
   }


}
