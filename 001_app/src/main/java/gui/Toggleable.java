/*
 * Lets a component be switched on or off through one boolean setter.
 */
package gui;

public interface Toggleable {
    public void setToggled(boolean t);
}
