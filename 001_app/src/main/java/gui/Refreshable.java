/*
 * Lets a component redraw itself when ComponentRefresher reaches it.
 */
package gui;

public interface Refreshable {
    public void refresh();
}
