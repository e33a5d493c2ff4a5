/*
 * Hands a component's PalettePane to its children; ToolButton reaches it by casting its
 * grandparent to this type.
 */
package gui.palette;

public interface PaletteHolder {
    public PalettePane getPalette();
}
