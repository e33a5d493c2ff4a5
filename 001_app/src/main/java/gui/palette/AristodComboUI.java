/*
 * Empty combo-box UI delegate that keeps every behaviour of BasicComboBoxUI unchanged.
 */
package gui.palette;

import javax.swing.plaf.basic.BasicComboBoxUI;

public class AristodComboUI extends BasicComboBoxUI {

}
