package gui;

import app.format.MathElement;
import gui.palette.PalettePane;

/**
 * Host of a DocumentPanel canvas; receives its scroll-bar values and layout requests.
 */
public interface ViewHost {

    public void setCanvas(DocumentPanel canvas);

    public void layoutComponents();

    public void setVerticalValues(MathElement values);

    public void setHorizontalValues(MathElement values);

    public void refreshTools();

    PalettePane getPalette();
}
