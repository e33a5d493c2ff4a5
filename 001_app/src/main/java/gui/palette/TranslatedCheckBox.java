/*
 * Check box whose label and optional tooltip are translated from message keys when refresh runs.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import java.awt.Insets;

import javax.swing.JCheckBox;

public class TranslatedCheckBox extends JCheckBox implements Refreshable {

   private String textKey;

   private String tooltipKey;
   private String suffix = "";

   /**
    * Does not call refresh, so the box shows no text until refresh runs; the margins are set to
    * zero.
    */
   public TranslatedCheckBox(String labelKey) {
      this.textKey = labelKey;
      this.setMargin(new Insets(0,0,0,0));
   }

   @Override
   public void refresh() {
      if (textKey != null && !(textKey == ""))  {
         this.setText(Messages.translate(textKey));
      } else {
         // Without a key, the text already shown is passed through translation instead.
         this.setText(Messages.translate(this.getText()));
      }

      if (!suffix.equals("")) {
         this.setText(this.getText() + suffix);
      }

      if (tooltipKey != null && !tooltipKey.isEmpty()) {
         this.setToolTipText(Messages.translate(tooltipKey));
      }
      this.validate();
   }


}
