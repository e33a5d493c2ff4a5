/*
 * Radio button whose text is translated from a message key each time refresh runs.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import javax.swing.JRadioButton;

public class TranslatedRadioButton extends JRadioButton implements Refreshable {

   private String textKey;

   private String suffix = "";

   /**
    * Does not call refresh, so the button shows no text until refresh runs.
    */
   public TranslatedRadioButton(String labelKey) {
      this.textKey = labelKey;
   }

   @Override
   public void refresh() {
      if (textKey != null && !(textKey == ""))  {
         this.setText(Messages.translate(textKey));
      } else {
         this.setText(Messages.translate(this.getText()));
      }

      if (!suffix.equals("")) {
         this.setText(this.getText() + suffix);
      }

      this.validate();
   }


}
