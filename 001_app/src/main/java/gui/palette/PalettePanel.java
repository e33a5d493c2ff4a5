/*
 * Base class for the palette tab panels. It stores the PalettePane given by setPalette and returns
 * it through PaletteHolder, with an empty title and a no-op action handler that subclasses can
 * replace.
 */
package gui.palette;

import gui.LayoutMetrics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class PalettePanel extends JPanel implements PaletteHolder, ActionListener {

   protected PalettePane palette;

   public PalettePanel() {
      super();

      updateSize();
   }

   private void updateSize() {
      setSize(LayoutMetrics.getMainWidth(),LayoutMetrics.getSideWidth());
   }

   @Override
   public PalettePane getPalette() {
      return palette;
   }

   public void actionPerformed(ActionEvent e) {}

   public void setPalette(PalettePane palette) {
      this.palette = palette;
   }

   public String getTitle() {
      return "";
   }

}
