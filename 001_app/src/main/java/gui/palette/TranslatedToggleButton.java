/*
 * Toggle button whose text, optional suffix and optional tooltip come from message keys applied on
 * refresh.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import javax.swing.JToggleButton;

public class TranslatedToggleButton extends JToggleButton implements Refreshable {

   private String textKey;

   private String tooltipKey;
   private String suffix = "";

   /**
    * Neither constructor calls refresh, so the text appears only once refresh runs.
    */
   public TranslatedToggleButton(String textKey) {
      this.textKey = textKey;
   }

   public TranslatedToggleButton(String textKey,String suffix) {
      this.textKey = textKey;
      this.suffix = suffix;
   }

   @Override
   public void refresh() {
      if (textKey != null && !(textKey == "")) {
         this.setText(Messages.translate(textKey));
      } else {
         this.setText(Messages.translate(this.getText()));
      }

      // The suffix is added after translation and is not translated itself.
      if (!suffix.equals("")) {
         this.setText(this.getText() + suffix);
      }

      if (tooltipKey != null && !tooltipKey.isEmpty()) {
         this.setToolTipText(Messages.translate(tooltipKey));
      }
      this.validate();
   }

   /**
    * Takes effect at the next refresh; while no key is set, refresh leaves the tooltip unchanged.
    */
   public void setTooltipKey(String key) {
      tooltipKey = key;
   }


}
