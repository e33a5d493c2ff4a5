package gui;

import app2.AppState;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Centralizes the layout and scaling calculations of the application.
 */
public class LayoutMetrics {

	public static int entryHeight = 38;
	public static int entryWidth = 180;
	public static final Dimension separatorSize = new Dimension(2, 34);
	public static int paletteWidth = 200;
	/**
	 * These fields only keep the last result; every getter recomputes from AppState on each call.
	 */
	private static int extraSideWidth;
	private static int extraMainWidth;
	private static int scaledIconHeight;
	private static int scaledIconWidth;
	private static int scaledWidth;
	private static int scaledHeight;


	
	/**
	 * Calcula el ancho de los lados.
	 * @return ancho de lados.
	 */
	 public static int getSideWidth() {

		 // macOs is checked first, so it takes precedence over inDialog.
		 if (AppState.macOs)
			 extraSideWidth = 104;
		 else if(AppState.inDialog)
			 extraSideWidth = 100;
		 else
			 extraSideWidth = 120;

		return extraSideWidth;
	}

	/**
	 * Calcula el ancho de la ventana principal.
	 * @return ancho ventana principal.
	 */
	public static int getMainWidth() {
		if (AppState.macOs)
			extraMainWidth = 840;
		else if(AppState.inDialog)
			extraMainWidth = 640;
		else
			extraMainWidth = 650;
		return extraMainWidth;
	}

	/**
	 * Escala la altura de los iconos según el porcentaje dado.
	 * @return altura escalada de los iconos.
	 */
	public static int getScaledIconHeight(int UtilH) {
		if (AppState.macOs)
			scaledIconHeight = 34;
		else if (AppState.inDialog)
			scaledIconHeight = 36;
		else
			scaledIconHeight = 34;

		// Percentage scale with integer division; 34 × 150 / 100 = 51, and 34 × 75 / 100 = 25
		// after truncation.
		scaledIconHeight = scaledIconHeight * UtilH / 100;
		return scaledIconHeight;
	}
	
	/**
	 * Escala el ancho de los iconos según el porcentaje dado.
	 * @return ancho escalado de los iconos.
	 */
	public static int getScaledIconWidth(int UtilW) {
		if (AppState.macOs)
			scaledIconWidth = 34;
		else if (AppState.inDialog)
			scaledIconWidth = 34;
		else
			scaledIconWidth = 42;
		scaledIconWidth = scaledIconWidth * UtilW / 100;
		return scaledIconWidth;
	}

	/**
	 * Escala el tamaño.
	 * @return tamaño escalado.
	 */
	public static int scaleWidth(int a) {

		// Factor 1.3 on macOS, 1.0 in a dialog, otherwise 1.4, rounded; for example 1.4 × 25 = 35.
		if (AppState.macOs)
			scaledWidth = Math.round(1.3f*a);
		else if (AppState.inDialog)
			scaledWidth = Math.round(1.0f*a);
		else
			scaledWidth = Math.round(1.4f*a);
		return scaledWidth;
	}
	
	/**
	 * Escala el tamaño.
	 * @return tamaño escalado.
	 */
	public static int scaleHeight(int a) {

		if (AppState.macOs)
			scaledHeight = Math.round(1.3f*a);
		else if (AppState.inDialog)
			scaledHeight = Math.round(1.0f*a);
		else
			scaledHeight = Math.round(1.4f*a);
		return scaledHeight;
	}
	
	/**
	 * Escala un tamaño.
	 * @return tamaño escalado.
	 */
	public static Dimension getScaledDimension(int a, int b) {

		return new Dimension(scaleWidth(a), scaleHeight(b)) ;
	}
	
	/**
	 * Escala un rectángulo.
	 * @return rectángulo escalado.
	 */
	public static Rectangle getScaledBounds(int a,int b, int c, int d) {

		// x and y are scaled from a and b; width and height are scaled from c and d.
		return new Rectangle(getScaledDimension(a,b).width,getScaledDimension(a,b).height,getScaledDimension(c,d).width,getScaledDimension(c,d).height);
	}

	/**
	 * Calcula el tamaño del panel.
	 * @return tamaño del panel.
	 */
	public static Dimension getPanelDimension() {
		
		// Width is the main width and height is the side width.
		return new Dimension(getMainWidth(), getSideWidth());
	}

	/**
	 * Calcula el tamaño de la ventana principal.
	 * @return tamaño de la ventana principal.
	 */
	public static Dimension getWindowDimension() {
		
		Dimension w = null;
		// The macOS height adds 68 instead of 50; for example elsewhere the size is 655×170.
		if (AppState.macOs)
			w = new Dimension(getMainWidth() + 5, getSideWidth() + 68);	
		else
			w = new Dimension(getMainWidth() + 5, getSideWidth() + 50);
		return w;
	}
	
	public static Dimension paletteSize() { return getPanelDimension(); }

	public static Dimension toolbarSize() { return getWindowDimension(); }

	public static Dimension getToolbarDimension() {

		// The fixed height of 36 is not scaled and differs from entryHeight.
		return new Dimension(getMainWidth() + 5, 36);
	}
}
