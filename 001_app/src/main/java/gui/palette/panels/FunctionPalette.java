/*
 * Builds a palette tab of function and template buttons laid out by hand in two non-floating tool
 * bars, one above the other. The constructor creates the rows through lazy getters, and each
 * getter creates its buttons once and places them left to right. Each row getter then calls
 * updateSize3, which sizes the panel to the wider row at a fixed height of 74 and writes that size
 * into slot 5 of the palette's width and height arrays. updateSize then renders template text into
 * some of the buttons.
 */
package gui.palette.panels;

import gui.LayoutMetrics;

import gui.palette.PalettePanel;
import gui.palette.PalettePane;
import gui.palette.ToolButton;

import app2.AppState;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.JToolBar;

public class FunctionPalette extends PalettePanel {


	/**
	 * Created once in getTopRow; its content width ends up in topRowWidth, which updateSize3
	 * compares with bottomRowWidth.
	 */
	private JToolBar topRow = null;
	private int topRowWidth = 0;
	
		
	private ToolButton factorialButton = null;
	private ToolButton functionButton = null, integralButton = null;
	
	private ToolButton sumButton = null, matrixButton = null;

	private ToolButton productButton = null,
			doubleIntegralButton = null,
			tripleIntegralButton = null,
			circularIntegralButton = null;
	
	
	private ToolButton sinButton = null,
		cosButton = null,
		tanButton;
	private ToolButton arcsinButton = null,
		arccosButton = null,
		arctanButton;
	private ToolButton cotanButton = null;
	private ToolButton limButton = null,
		supButton = null,
		infButton = null;
	private ToolButton logButton = null;
	private ToolButton lnButton = null;
	private ToolButton expButton = null;
	
	private ToolButton minButton = null,
			maxButton = null;

	/**
	 * Lower tool bar from getBottomRow, placed directly under the top row; bottomRowWidth stays 0
	 * until that row has been built.
	 */
	private JToolBar bottomRow = null;
	private int bottomRowWidth = 0;
	
	
	// le texte de l'onglet, facultatif
	public static String sampleText = "\u2211 \u222B sin lim [2 4 8]";
	
	
	/**
	 * Order matters: layoutPanel creates every button through the row getters, and updateSize
	 * calls setTextAndRender on those fields directly, so running updateSize first would
	 * dereference null fields.
	 */
	public FunctionPalette(PalettePane palette) {
		
		setPalette(palette);
		layoutPanel();
		updateSize();
		setBackground(ToolButton.BACKGROUND_COLOR);
	}
	
	
	/**
	 * Construit les textes des boutons.
	 */
	public void updateSize() {

		// The shared AppState.enableRotate flag is set only around the render calls below and
		// cleared at the end of the method.
		AppState.enableRotate = true;
		
	
		// Only buttons built with an empty label get a template here; the named-function buttons
		// such as sin or lim keep the label passed to their constructor. The second argument
		// differs per button, for example 65 here and 50 for the integrals.
		factorialButton.setTextAndRender("{factorial n}", 65);
		

		functionButton.setTextAndRender("{rightbar @ @}", 60);
		
		sumButton.setTextAndRender("{sum @}", 65);
		
		productButton.setTextAndRender("{product @}", 65);
		
		integralButton.setTextAndRender("{integral @}", 50);

		doubleIntegralButton.setTextAndRender("{doubleIntegral @}", 50);
		tripleIntegralButton.setTextAndRender("{tripleIntegral @}", 50);
		circularIntegralButton.setTextAndRender("{circularIntegral @}", 50);

		matrixButton.setTextAndRender("{matrice [{matLi [1] [0]}] [{matLi [0] [1]}]}", 45);
		
		AppState.enableRotate = false;
	}
	
	/**
	 * Initialisation de l'affichage, création des composants
	 */
	
	private void layoutPanel() {
		
		
		// Null layout: every child needs explicit bounds, so any button added or resized must be
		// repositioned the way the row getters do it.
		setLayout(null);
		
		// This initial main-width by side-width size does not last. updateSize3, called from both
		// row getters below, replaces it with the row-derived width and a height of 74 before
		// resizeTab reads getWidth and getHeight.
		Dimension dimension = new Dimension(LayoutMetrics.getMainWidth(), LayoutMetrics.getSideWidth());
		setSize(dimension);
		setPreferredSize(dimension);
		setMinimumSize(dimension);
		
		
		
		add(getTopRow());
		add(getBottomRow());
		
		
		
		// resize explicite de l'onglet
		getPalette().resizeTab(this.getWidth(), this.getHeight());
	}
	
	
	
	  /**
 * This method initializes jToolBar	
 * 	
 * @return javax.swing.JToolBar	
 */
private JToolBar getTopRow() {
	// The row is built only once; later calls go straight to updateSize3 and return the same tool
	// bar.
	if (topRow == null) {
		
		topRow = new JToolBar();
		topRow.setBackground(SystemColor.control);
		
		// The top row spans y 0 to 37, and the bottom row starts at y 37 with height 37, so
		// together the two rows reach the panel height of 74.
		int width = LayoutMetrics.getMainWidth() + 1;
		int height = 36 + 1;
		
		topRow.setLayout(null);
		topRow.setBounds(new Rectangle(0, 0, width, height));
		topRow.setLocation(new Point(0, 0));
		topRow.setLayout(null);
		
		
		// Insertion order becomes the left-to-right order, because the placement loop below walks
		// the components by index.
		topRow.add(getSumButton());
        topRow.add(getProductButton());
		topRow.add(getIntegralButton());
  	    topRow.add(getDoubleIntegralButton());
	    topRow.add(getTripleIntegralButton());
	    topRow.add(getCircularIntegralButton());
		
		
		topRow.add(getLimButton());
		topRow.add(getSupButton());
		topRow.add(getInfButton());

		topRow.add(getMinButton());
		topRow.add(getMaxButton());
		topRow.add(getMatrixButton());
	
		topRow.setFloatable(false);
				
		topRow.setBackground(ToolButton.BACKGROUND_COLOR);
		// Placement starts at x = 2 and advances by each button's current width. For example,
		// buttons 40, 30 and 30 wide land at x 2, 42 and 72, leaving topRowWidth at 102. Buttons
		// must already be sized when they are added.
		topRowWidth = 2;
		for (int i = 0; i < topRow.getComponentCount(); i++){
			// The cast assumes every component in the row is a ToolButton; any other component
			// added here would throw ClassCastException.
			ToolButton toolButton = (ToolButton)topRow.getComponent(i);
			toolButton.setLocation(topRowWidth, 0);
			
			topRowWidth += toolButton.getWidth();
		}
		
		
	}
	
	// This runs on every call, not only at creation. On the first call from layoutPanel, bottomRow
	// is still null, so the panel takes topRowWidth alone.
	updateSize3();
	
	return topRow;
}
	
	

/**
 * This method initializes jToolBar2	
 * 	
 * @return javax.swing.JToolBar	
 */
private JToolBar getBottomRow() {
	if (bottomRow == null) {
		
		bottomRow = new JToolBar();
		bottomRow = new JToolBar();
		
		int width = LayoutMetrics.getMainWidth() + 1;
		int height = 36;

		bottomRow.setLayout(null);
		// Placed at y = 37 with height 37, immediately below the 37-pixel top row.
		bottomRow.setBounds(new Rectangle(0, height + 1, width, height + 1));

		bottomRow.setLayout(null);
		// Left-to-right order is factorial, the trigonometric group, then log, ln and exp, then
		// the function template.
		bottomRow.add(getFactorialButton());
		
		bottomRow.add(getSinButton());
		bottomRow.add(getCosButton());
		bottomRow.add(getTanButton());
		bottomRow.add(getCotanButton());
		bottomRow.add(getArcsinButton());
		bottomRow.add(getArccosButton());
		bottomRow.add(getArctanButton());
	

		
		bottomRow.add(getLogButton());
		bottomRow.add(getLnButton());
		bottomRow.add(getExpButton());
		
		bottomRow.add(getFunctionButton());
		
   
		bottomRow.setFloatable(false);
				
		bottomRow.setBackground(ToolButton.BACKGROUND_COLOR);
		bottomRowWidth = 2;
		for (int i = 0; i < bottomRow.getComponentCount(); i++){
			ToolButton toolButton = (ToolButton)bottomRow.getComponent(i);
			toolButton.setLocation(bottomRowWidth, 0);
			
			bottomRowWidth += toolButton.getWidth();
		}
		
		
	}
	
	// topRow already exists here, so updateSize3 takes the larger of the two row widths.
	updateSize3();
	
	return bottomRow;
}
	
	
	/**
	 * 
	 * @return the factorialButton
	 */
	private ToolButton getFactorialButton() {
		// Each getter creates its button on the first call and returns the cached instance
		// afterwards, so the row getters and updateSize always work on the same objects.
		if (factorialButton == null) {
			factorialButton = new ToolButton("", "fxaxcxt", 'M');
		}
		return factorialButton;
	}
	

	private ToolButton getProductButton() {
		if (productButton == null) {
			productButton = new ToolButton("", "pxrxoxd", 'M');
		}
		return productButton;
	}

	
	private ToolButton getCircularIntegralButton() {
		if (circularIntegralButton == null) {
			circularIntegralButton = new ToolButton("", "ixtxgxc", 'M');
		}
		return circularIntegralButton;
	}
	
	private ToolButton getTripleIntegralButton() {
		if (tripleIntegralButton == null) {
			tripleIntegralButton = new ToolButton("", "ixtxgxt", 'M');
		}
		return tripleIntegralButton;
	}
	

	
	private ToolButton getDoubleIntegralButton() {
		if (doubleIntegralButton == null) {
			doubleIntegralButton = new ToolButton("", "ixtxgxd", 'M');
		}
		return doubleIntegralButton;
	}
	
	/**
	 * 
	 * @return the integralButton
	 */
	private ToolButton getIntegralButton() {
		if (integralButton == null) {
			integralButton = new ToolButton("", "ixtxg", 'M');
		}
		return integralButton;
	}
	
	
	/**
	 * 
	 * @return the functionButton
	 */
	private ToolButton getFunctionButton() {
		if (functionButton == null) {
			functionButton = new ToolButton("", "fxoncx", 'M');
		}
		return functionButton;
	}

	
	
	
	/**
	 * 
	 * @return the sumButton
	 */
	private ToolButton getSumButton() {
		if (sumButton == null) {
			sumButton = new ToolButton("", "sxuxm", 'M');
		}
		return sumButton;
	}
	
	private ToolButton getMatrixButton() {
		if (matrixButton == null) {
			matrixButton = new ToolButton("", "mxaxt", 'M');
		}
		return matrixButton;
	}
	

	private ToolButton getExpButton() {
		if (expButton == null) {
			// Named-function buttons pass their visible label as the first argument, while the
			// template buttons above pass an empty string and receive their text later in
			// updateSize.
			expButton = new ToolButton("exp", "exxxp", 'M');
		}
		return expButton;
	}
	
	private ToolButton getLnButton() {
		if (lnButton == null) {
			lnButton = new ToolButton("ln", "lxnx", 'M');
		}
		return lnButton;
	}
	
	private ToolButton getLogButton() {
		if (logButton == null) {
			logButton = new ToolButton("log", "lxoxg", 'M');
		}
		return logButton;
	}
	

    /**
	This method initializes InfButton	
	
	*/
	private ToolButton getInfButton() {
		if (infButton == null) {
			infButton = new ToolButton("inf", "ixnxf", 'M');
		}
		return infButton;
	}

    /**
	 This method initializes minButton	
	
	*/
	private ToolButton getMinButton() {
		if (minButton == null) {
			minButton = new ToolButton("min", "mxixn", 'M');
		}
		return minButton;
	}

	/**
	 This method initializes maxButton	
	
	*/
	private ToolButton getMaxButton() {
		if (maxButton == null) {
			maxButton = new ToolButton("max", "mxaxx", 'M');
		}
		return maxButton;
	}

	/**
	SupButton	
	
	*/
	private ToolButton getSupButton() {
		if (supButton == null) {
			supButton = new ToolButton("sup", "sxuxp", 'M');
		}
		return supButton;
	}

    /**
	 limButton	
	*/
	private ToolButton getLimButton() {
		if (limButton == null) {
			limButton = new ToolButton("lim", "lxixm", 'M');
		}
		return limButton;
	}

	/**
	cotanButton	
	
	*/
	private ToolButton getCotanButton() {
		if (cotanButton == null) {
			cotanButton = new ToolButton("cotan", "cxoxt", 'M');
			// Cotan and the arc buttons are widened to 1.5 times the scaled icon width for their
			// size, and the int cast truncates: a scaled width of 25 gives 37. The size must be
			// set here because the row placement loop reads getWidth.
			cotanButton.setSize((int)(LayoutMetrics.getScaledIconWidth(cotanButton.size) * 1.5),
					LayoutMetrics.getScaledIconHeight(cotanButton.size));
		}
		return cotanButton;
	}

	/**
	arctanButton
	
	*/
	private ToolButton getArctanButton() {
		if (arctanButton == null) {
			arctanButton = new ToolButton("arctan", "axrxcxt", 'M');
			arctanButton.setSize((int)(LayoutMetrics.getScaledIconWidth(arctanButton.size) * 1.5), LayoutMetrics.getScaledIconHeight(arctanButton.size));
		}
		return arctanButton;
	}


	
	/**
	 arccosButton	
	
	*/
	private ToolButton getArccosButton() {
		if (arccosButton == null) {
			arccosButton = new ToolButton("arccos", "axrxcxc", 'M');
			arccosButton.setSize((int)(LayoutMetrics.getScaledIconWidth(arccosButton.size) * 1.5), LayoutMetrics.getScaledIconHeight(arccosButton.size));
		}
		return arccosButton;
	}
	
	
	/**
	arcsinButton	
	
	*/
	private ToolButton getArcsinButton() {
		if (arcsinButton == null) {
			arcsinButton = new ToolButton("arcsin", "axrxcxs", 'M');
			arcsinButton.setSize((int)(LayoutMetrics.getScaledIconWidth(arcsinButton.size) * 1.5), LayoutMetrics.getScaledIconHeight(arcsinButton.size));
		}
		return arcsinButton;
	}


	/**
	 * tanButton
	 * 
	 */
	private ToolButton getTanButton() {
		if (tanButton == null) {
			// Unlike cotan and the arc functions, tan keeps whatever size the ToolButton
			// constructor gave it.
			tanButton = new ToolButton("tan", "txaxn", 'M');			
		}
		return tanButton;
	}
	
	/**
	cosButton

	*/
	private ToolButton getCosButton() {
		if (cosButton == null) {
			cosButton = new ToolButton("cos", "cxoxs", 'M');
		}
		return cosButton;
	}

	/**
	sinButton	
	
	*/
	private ToolButton getSinButton() {
		if (sinButton == null) {
			sinButton = new ToolButton("sin", "sxixn", 'M');
		}
		return sinButton;
	}
	
	
	/** 
	 * Le texte à afficher dans l'onglet
	 */
	@Override
	public String getTitle() {
		// Returns the static sampleText, so reassigning that field changes the title for every
		// instance.
		return sampleText;
	}
	
	
	public void updateSize3() {
		int height = 0;
	
		int width = 0;
		 
		// With only one row built, that row's width is used; with both, the wider wins, so 102 and
		// 140 give 140.
		if (topRow == null)
			width = bottomRowWidth;
		else if (bottomRow == null)
			width = topRowWidth;
		else
			width = Math.max(topRowWidth, bottomRowWidth);
		
		Dimension panelSize = new Dimension(width, 74);
		
		setSize(panelSize);
		
		// On macOS the palette records a height of 104 instead of the panel's 74, although the
		// panel itself keeps 74; the width goes into slot 5 in both cases.
		if (AppState.macOs)
			getPalette().heights[5] = 104;
		else
			getPalette().heights[5] = (int)panelSize.getHeight();
		
		getPalette().widths[5] = (int)panelSize.getWidth();
		
	}
	
}
