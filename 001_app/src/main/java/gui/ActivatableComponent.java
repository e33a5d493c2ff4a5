/*
 * Contract for components whose parents switch them on or off through setActive.
 */
package gui;

public interface ActivatableComponent
{ public abstract void setActive(boolean b);

}
