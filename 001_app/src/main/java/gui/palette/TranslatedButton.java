/*
 * Button whose text and tooltip come from message keys resolved through Messages on each refresh,
 * so a language change can be applied while the program runs; every constructor refreshes once.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import javax.swing.JButton;

public class TranslatedButton extends JButton implements Refreshable {

   private String textKey;

   private String tooltipKey;

   /**
    * Appended untranslated after the translated text, and only when a text key is set.
    */
   private String suffix = "";

   public TranslatedButton(String labelKey) {
      this.textKey = labelKey;
      refresh();
   }

   public TranslatedButton(String labelKey,String tooltipKey) {
      this.textKey = labelKey;
      this.tooltipKey = tooltipKey;
      refresh();
   }

   public TranslatedButton(String labelKey,String tooltipKey, String suffix) {
      this.textKey = labelKey;
      this.tooltipKey = tooltipKey;
      this.suffix = suffix;
      refresh();
   }

   @Override
   public void refresh() {
      if (textKey != null && !(textKey == ""))  {
         this.setText(Messages.translate(textKey) + suffix);
      } else {
         this.setText(Messages.translate(this.getText()));
      }
      if (tooltipKey != null && !(tooltipKey == "")) {
         this.setToolTipText(Messages.translate(tooltipKey));
      } else {
         // Without a tooltip key, the current tooltip text is itself passed through translation.
         this.setToolTipText(Messages.translate(this.getToolTipText()));
      }
      this.validate();
   }

   /**
    * Takes effect at the next refresh.
    */
   public void setTooltipKey(String tooltipKey) {
      this.tooltipKey = tooltipKey;
   }

   public String getSuffix() {
      return suffix;
   }

}
