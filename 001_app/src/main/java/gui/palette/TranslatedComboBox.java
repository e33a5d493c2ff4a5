/*
 * Combo box whose entries are the translations of an array of message keys, rebuilt on each
 * refresh so a language change can be applied while the program runs.
 */
package gui.palette;

import app2.Messages;

import gui.Refreshable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class TranslatedComboBox extends JComboBox implements Refreshable {

   public String[] keys;
   public String[] labels;

   private String tooltipKey;

   public TranslatedComboBox(String[] keys, String[] labels) {

      this.setBorder(BorderFactory.createLineBorder(Color.black,1));

      BasicComboBoxUI ui = new BasicComboBoxUI();
      this.getComponent(0).setPreferredSize(new Dimension(5, 5));

      this.setUI(ui);
      this.keys = keys;
      this.labels = labels;
      refresh();
   }

   @Override
   public void refresh() {
      // The first action listener is detached during the rebuild because emptying and refilling
      // the model changes the selection and would fire it; any other listeners stay attached.
      ActionListener[] listeners =this.getActionListeners();
      if (listeners.length > 0) {
         this.removeActionListener(listeners[0]);
      }
      DefaultComboBoxModel model = ((DefaultComboBoxModel) this.getModel());
      // Every key is read in order from index 0, and empty keys are skipped.
      int count = keys.length;
      // Entry positions follow only the non-empty keys: keys {"a", "", "b"} give two entries, with
      // "b" at index 1.
      model.removeAllElements();

      for (int i = 0;i < count; i++) {
         String key = keys[i];
            if (key != null && !(key == "")) {
               model.addElement(Messages.translate(key));
            }
      }
      if (tooltipKey != null && !tooltipKey.isEmpty()) {
         this.setToolTipText(Messages.translate(tooltipKey));
      }
      this.validate();
      // The previous selection is not kept; after the rebuild the model has selected its first
      // entry.
      if (listeners.length > 0) {
         this.addActionListener(listeners[0]);
      }
   }

   /**
    * Takes effect at the next refresh.
    */
   public void setTooltipKey(String key) {
      tooltipKey = key;
   }

}
