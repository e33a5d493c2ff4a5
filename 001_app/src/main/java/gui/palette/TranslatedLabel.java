/*
 * Label whose text is a message key translated on each refresh, with an optional suffix that is
 * not translated.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import javax.swing.JLabel;

public class TranslatedLabel extends JLabel implements Refreshable {

   private String textKey;

   private String suffix = "";

   public TranslatedLabel(String labelKey) {
      this.textKey = labelKey;
      refresh();
   }

   public TranslatedLabel(String labelKey,String suffix) {
      this.textKey = labelKey;
      this.suffix = suffix;
      refresh();
   }

   @Override
   public void refresh() {
      if (textKey != null && !textKey.equals(""))  {
         // A key starting with '#' is shown as literal text without that first character: "#x ="
         // displays "x =" and is never translated.
         if (textKey.charAt(0) == '#') {
            this.setText(textKey.substring(1));
         } else {
            this.setText(Messages.translate(textKey));
         }
      } else {
         // With no key, the current text is passed through translation.
         this.setText(Messages.translate(this.getText()));
      }

      if (!suffix.equals("")) {
         this.setText(this.getText() + suffix);
      }
      this.validate();
   }


}
