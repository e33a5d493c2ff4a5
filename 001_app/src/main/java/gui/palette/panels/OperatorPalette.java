/*
 * Builds the operator palette tab: two hand-positioned tool bars of operator, relation, symbol and
 * colour buttons whose membership can change at run time. Each populate method clears its row,
 * re-adds cached buttons filtered through isAllowed and AppState.accessLevel, and places them left
 * to right. It then calls updateSize4, which sizes the panel and records that size in slot 2 of
 * the palette's arrays. The static buildingToolbars flag makes isAllowed accept every tag during
 * the first build, and updateSize later repopulates both rows under the real filter and re-renders
 * the templates.
 */
package gui.palette.panels;

import app.format.MathElement;
import app.format.MathAtom;
import app.format.TagKeys;

import gui.LayoutMetrics;

import gui.palette.PalettePanel;
import gui.palette.PalettePane;
import gui.palette.ToolButton;

import app2.AppState;

import java.awt.Dimension;

import javax.swing.JToolBar;

public class OperatorPalette extends PalettePanel {
	private ToolButton plusButton = null, minusButton = null, timesButton = null,
			pointButton = null,
			fractionButton = null,
			colonButton = null, slashButton = null, divButton;

	private ToolButton powerButton = null, subscriptButton = null;

	private ToolButton rootButton = null, parenButton = null, absButton = null;

	private ToolButton normButton = null;
	private ToolButton measureButton = null, vectorButton = null;

	private ToolButton angleButton = null, vectorProductButton = null;

	private ToolButton equalButton = null, differentButton = null, lessButton = null,
			lessEqualButton = null;
	private ToolButton greaterButton = null, greaterEqualButton = null,
			andButton = null, orButton = null;

	private ToolButton redButton = null, orangeButton = null,
			blueButton = null, greenButton = null, blackButton = null;

	private ToolButton piButton = null,
			infinityButton = null, xxxButton = null,
			frameButton = null;

	private ToolButton matchVarButton = null;
	
	/**
	 * The row widths start as main width plus 1 in the row getters but are replaced by the
	 * placement sums in the populate methods.
	 */
	private JToolBar topRow = null;
	int topRowWidth = 0;
	private JToolBar bottomRow = null;
	int bottomRowWidth = 0;
	
	// le texte de l'onglet, facultatif
	public static String symbolsText = "+ × ÷ √ =";

	// vrai pendant la construction des barres d'outils
	private static boolean buildingToolbars = true;
	
	/**
	 * constructeur, appelé depuis la construction de l'onglet
	 * 
	 * @param palette
	 *           le panneau d'onglets
	 */
	
	
	public OperatorPalette(PalettePane palette) {
		
		setPalette(palette);
		// Null layout, so the rows keep the explicit bounds set in the populate methods.
		setLayout(null);

		layoutPanel();
	}
	
	
	/**
	 * initialisation de l'affichage, ajout des composants
	 */
	
private void layoutPanel() {
		
		// Setting the flag before the row getters lets the first populate pass every isAllowed
		// check, so all tag-filtered buttons get created. Only the colour, frame and xxx buttons,
		// gated by accessLevel, can remain null, which is why updateButtonTexts checks each field.
		buildingToolbars = true;
		add(getTopRow());
		add(getBottomRow());
		// Two 36-high rows end at y 72 inside a 74-high panel as wide as the wider row;
		// updateSize4 has already set this same size inside each populate call.
		setSize(new Dimension(Math.max(topRowWidth, bottomRowWidth), 74));
		
		// Templates are rendered only after both rows exist and every permitted button has been
		// created.
		updateButtonTexts();
		
		setBackground(ToolButton.BACKGROUND_COLOR); 
		// From here on, isAllowed defers to MathAtom.isTerminal for every instance, because the
		// flag is static.
		buildingToolbars = false;
	}

	private ToolButton getPlusButton() {
		if (plusButton == null) {
			// Getters create each button once and return the cached one afterwards, so
			// repopulating a row re-adds the same objects with their rendered content.
			plusButton = new ToolButton("", "plusxx", 'M');
		}
		return plusButton;
	}

	private ToolButton getMinusButton() {
		if (minusButton == null) {
			minusButton = new ToolButton("", "moinsxx", 'M');
			// Several getters call createBuffer right after construction; where a size is set, as
			// in getParenButton or getAngleButton, it is set before createBuffer.
			minusButton.createBuffer();
		}
		return minusButton;
	}

	private ToolButton getTimesButton() {
		if (timesButton == null) {
			timesButton = new ToolButton("", "croixx", 'M');
			timesButton.createBuffer();
		}
		return timesButton;
	}

	private ToolButton getPointButton() {
		if (pointButton == null) {
			pointButton = new ToolButton("", "poxixnt", 'M');
			pointButton.createBuffer();
		}
		return pointButton;
	}

	
	private ToolButton getColonButton() {
		if (colonButton == null) {
			colonButton = new ToolButton("", "x2xpxt", 'M');
		}
		return colonButton;
	}
	
	
	private ToolButton getSlashButton() {
		if (slashButton == null) {
			slashButton = new ToolButton("", "sxlaxh", 'M');
		}
		return slashButton;
	}
	
	private ToolButton getFractionButton() {
		if (fractionButton == null) {
			fractionButton = new ToolButton("", "fxrxaxc", 'M');
			fractionButton.createBuffer();
		}
		return fractionButton;
	}
	
	
	private ToolButton getDivButton() {
		if (divButton == null) {
			divButton = new ToolButton("", "dxixv", 'M');
		}
		return divButton;
	}
	
	
	private ToolButton getPowerButton() {
		if (powerButton == null) {
			powerButton = new ToolButton("", "pxoxw", 'M');
			powerButton.createBuffer();
		}
		return powerButton;
	}

	private ToolButton getSubscriptButton() {
		if (subscriptButton == null) {
			subscriptButton = new ToolButton("", "sxuxb", 'M');
			subscriptButton.createBuffer();
		}
		return subscriptButton;
	}

	private ToolButton getRootButton() {
		if (rootButton == null) {
			rootButton = new ToolButton("", "rxoxoxt", 'M');
			rootButton.createBuffer();
		}
		return rootButton;
	}

	private ToolButton getParenButton() {
		if (parenButton == null) {
			parenButton = new ToolButton("", "pxaxrx", 'M');
			parenButton.setSize(parenButton.getPreferredSize());
			parenButton.createBuffer();
		}
		return parenButton;
	}

	private ToolButton getNormButton() {
		if (normButton == null) {
			normButton = new ToolButton("", "nxoxrxm", 'M');
			normButton.createBuffer();
		}
		return normButton;
	}

	private ToolButton getAbsButton() {
		if (absButton == null) {
			absButton = new ToolButton("", "axbxs", 'M');
			absButton.createBuffer();
		}
		return absButton;
	}

	private ToolButton getMeasureButton() {
		if (measureButton == null) {
			measureButton = new ToolButton("", "mxexsx", 'M');
			measureButton.createBuffer();
		}
		return measureButton;
	}
	
	private ToolButton getVectorButton() {
		if (vectorButton == null) {
			vectorButton = new ToolButton("", "vxexcxt", 'M');
			vectorButton.createBuffer();
		}
		return vectorButton;
	}

	private ToolButton getVectorProductButton() {
		if (vectorProductButton == null) {
			vectorProductButton = new ToolButton("", "vxprxd",
					'M');
			// The preferred width is fixed at 40 with a height scaled from 100, but the actual
			// size is copied from angleButton's preferred size, so angleButton must already exist.
			// populateBottomRow calls getAngleButton just before this getter.
			vectorProductButton.setPreferredSize(new java.awt.Dimension(40,
					LayoutMetrics.getScaledIconHeight(100)));
			vectorProductButton.setSize(angleButton.getPreferredSize());
			vectorProductButton.createBuffer();
		}
		return vectorProductButton;
	}

	private ToolButton getAngleButton() {
		if (angleButton == null) {
			angleButton = new ToolButton("", "axnxgxl", 'M');
			angleButton.setPreferredSize(new java.awt.Dimension(40,
					LayoutMetrics.getScaledIconHeight(100)));
			angleButton.setSize(angleButton.getPreferredSize());
			angleButton.createBuffer();
		}
		return angleButton;
	}

	private ToolButton getEqualButton() {
		if (equalButton == null) {
			equalButton = new ToolButton("", "=xx", 'M');
		}
		return equalButton;
	}

    private ToolButton getDifferentButton() {
		if (differentButton == null) {
			differentButton = new ToolButton("", "dxixf", 'M');
		}
		return differentButton;
	}
	
	private ToolButton getLessButton() {
		if (lessButton == null) {
			lessButton = new ToolButton("", "<xx", 'M');
		}
		return lessButton;
	}
	
	private ToolButton getLessEqualButton() {
		if (lessEqualButton == null) {
		lessEqualButton = new ToolButton("", "ixnxfxe", 'M');
		}
		return lessEqualButton;
	}
	
	private ToolButton getGreaterButton() {
		if (greaterButton == null) {
			greaterButton = new ToolButton("", ">xx", 'M');
		}
		return greaterButton;
	}
	
	private ToolButton getGreaterEqualButton() {
		if (greaterEqualButton == null) {
		greaterEqualButton = new ToolButton("", "sxuxpxe", 'M');
		}
		return greaterEqualButton;
	}

	private ToolButton getAndButton() {
		if (andButton == null) {
			andButton = new ToolButton("", "axnxd", 'M');
			// Fixed at 45 wide, compared with 40 for angle and vector product, with the same
			// scaled height.
			andButton.setPreferredSize(new java.awt.Dimension(45,
					LayoutMetrics.getScaledIconHeight(100)));
			andButton.setSize(andButton.getPreferredSize());
			andButton.createBuffer();
		}
		return andButton;
	}

	private ToolButton getRedButton() {
		if (redButton == null) {
			redButton = new ToolButton("", "rouge", 'M');
		}
		return redButton;
	}

	private ToolButton getOrangeButton() {
		if (orangeButton == null) {
			orangeButton = new ToolButton("", "orange", 'M');
		}
		return orangeButton;
	}

	private ToolButton getBlueButton() {
		if (blueButton == null) {
			blueButton = new ToolButton("", "bleu", 'M'); 
		}
		return blueButton;
	}
	
	private ToolButton getGreenButton() {
		if (greenButton == null) {
			greenButton = new ToolButton("", "vert", 'M');
		}
		return greenButton;
	}
	
	private ToolButton getBlackButton() {
		if (blackButton == null) {
			blackButton = new ToolButton("", "noir", 'M');
		}
		return blackButton;
	}
	
	
	
	private ToolButton getOrButton() {
		if (orButton == null) {
			// This is the only button in the class given a visible label, and updateButtonTexts
			// never renders a template into it.
			orButton = new ToolButton("ou", "yoxrx", 'M');
		}
		return orButton;
	}
	
	
	private ToolButton getPiButton() {
		if (piButton == null) {
			piButton = new ToolButton("", "pxix",'M');
		}
		return piButton;
	}
	
	private ToolButton getInfinityButton() {
		if (infinityButton  == null) {
			infinityButton  = new ToolButton("", "ixnxfxy",'M');
		}
		return infinityButton;
	}
	
	private ToolButton getXxxButton() {
		if (xxxButton  == null) {
			xxxButton  = new ToolButton("", "xxx",'M');
		}
		return xxxButton;
	}
	
	
	private ToolButton getFrameButton() {
		if (frameButton  == null) {
			frameButton  = new ToolButton("", "cadre",'M');
		}
		return frameButton;
	}
	
	private ToolButton getMatchVarButton() {
		if (matchVarButton  == null) {
			// Constructed with 'O' as the third argument, where every other button here passes
			// 'M'.
			matchVarButton  = new ToolButton("", "vxaxr",'O');
		}
		return matchVarButton;
	}


private JToolBar getTopRow() {
	if (topRow == null) {
		
		topRow = new JToolBar();
		// Temporary width and bounds; populateTopRow replaces both after placing the buttons.
		topRowWidth = LayoutMetrics.getMainWidth() + 1 ;
		int height = 36;
		
		topRow.setBounds(0, 0, topRowWidth, height);
		topRow.setLayout(null);

		topRow.setFloatable(false);
		
		populateTopRow();
		
	}
	return topRow;
}



private void populateTopRow() {
	
	// Clearing first lets updateSize call this repeatedly without duplicating buttons; the
	// conditions below decide which cached buttons come back.
	topRow.removeAll();
		
	topRow.add(getPlusButton());
	topRow.add(getMinusButton());
	topRow.add(getTimesButton());
	topRow.add(getPointButton());
	topRow.add(getFractionButton());
    topRow.add(getColonButton());
	topRow.add(getSlashButton());
	topRow.add(getDivButton());
	topRow.add(getPowerButton());
	// During construction isAllowed is true for every tag; afterwards subscript, root and abs
	// appear only if MathAtom.isTerminal accepts their tag.
	if (OperatorPalette.isAllowed(TagKeys.tagIndice))
		topRow.add(getSubscriptButton());
	
	if (OperatorPalette.isAllowed(TagKeys.tagRacine))
		topRow.add(getRootButton());
	
	topRow.add(getParenButton());
		
	if (OperatorPalette.isAllowed(TagKeys.tagAbs))
		topRow.add(getAbsButton());
	// Colour buttons depend only on accessLevel being above 0, not on isAllowed or the build flag,
	// so they may never be created.
	if(AppState.accessLevel>0) {
		topRow.add(getRedButton());
		topRow.add(getOrangeButton());
		topRow.add(getBlueButton());
		topRow.add(getGreenButton());
		topRow.add(getBlackButton());
	}
	
	// Placement starts at 2, adds each width, then adds 2 more as a right margin. Widths 30, 30
	// and 40 give positions 2, 32 and 62 and a total of 104.
	topRowWidth = 2;
	for (int i = 0; i < topRow.getComponentCount(); i++) {
		ToolButton toolButton = (ToolButton)topRow.getComponent(i);
		toolButton.setLocation(topRowWidth, 0);
		
		topRowWidth += toolButton.getWidth();
	}
	topRowWidth += 2;
	
	int height = 36;
	topRow.setBounds(0, 0, topRowWidth, height);
	// During the first build bottomRow is still null, so updateSize4 uses topRowWidth alone.
	updateSize4();
	
}

	
/**
 * This method initializes jToolBar2	
 * 	
 * @return javax.swing.JToolBar	
 */
private JToolBar getBottomRow() {
	if (bottomRow == null) {
		
		bottomRow = new JToolBar();
		bottomRowWidth = LayoutMetrics.getMainWidth() + 1;
		
		int height = 36;
		// y = 36 puts the bottom row directly under the 36-high top row.
		bottomRow.setBounds(0, height, bottomRowWidth, height);
		bottomRow.setLayout(null);

		bottomRow.setFloatable(false);
		
		populateBottomRow();
		
		
	}
	
	return bottomRow;
}

private void populateBottomRow() {
	bottomRow.removeAll();
	
	bottomRow.add(getEqualButton());
	bottomRow.add(getDifferentButton());
	bottomRow.add(getLessButton());
	bottomRow.add(getLessEqualButton());
	bottomRow.add(getGreaterButton());
	bottomRow.add(getGreaterEqualButton());
	bottomRow.add(getAndButton());
	bottomRow.add(getOrButton());
	
	// Measure, vector, angle, vector product, norm, pi, infinity and the match-variable button are
	// each gated by their own tag.
	if (OperatorPalette.isAllowed(TagKeys.tagMesureAlg))
		bottomRow.add(getMeasureButton());
	
	if (OperatorPalette.isAllowed(TagKeys.tagVecteur))
		bottomRow.add(getVectorButton());
	
	if (OperatorPalette.isAllowed(TagKeys.tagAngle))
		bottomRow.add(getAngleButton());
	if (OperatorPalette.isAllowed(TagKeys.tagProduitVectoriel))
		bottomRow.add(getVectorProductButton());
	if (OperatorPalette.isAllowed(TagKeys.tagNorme))
		bottomRow.add(getNormButton());

		if (OperatorPalette.isAllowed(TagKeys.tagPi))
      bottomRow.add(getPiButton());
		if (OperatorPalette.isAllowed(TagKeys.tagInfini))
		bottomRow.add(getInfinityButton());
	// Frame and xxx are gated by accessLevel, like the colour buttons in the top row.
	if(AppState.accessLevel>0) {
		bottomRow.add(getFrameButton());
		bottomRow.add(getXxxButton());
		
	}
	if (OperatorPalette.isAllowed(TagKeys.tagVarUnification))
		bottomRow.add(getMatchVarButton());
	
	bottomRowWidth = 2;
	for (int i = 0; i < bottomRow.getComponentCount(); i++){
		ToolButton toolButton = (ToolButton)bottomRow.getComponent(i);
		toolButton.setLocation(bottomRowWidth, 0);
		
		bottomRowWidth += toolButton.getWidth();
	}
	bottomRowWidth += 2;
	int height = 36;
	bottomRow.setBounds(0, height, bottomRowWidth, height);	
	updateSize4();
}


/**
 * Returns true for every term while buildingToolbars is set, and MathAtom.isTerminal(term)
 * otherwise. Being static and reading a static flag, it gives the same answer for every instance.
 */
private static boolean isAllowed(MathElement term) {
	
	// à la construction des boutons on doit mettre tous les boutons, même
	// les incompatibles
	if (OperatorPalette.buildingToolbars)
		return true;
	
	return MathAtom.isTerminal(term);
}

	
	/**
	 * Repopulates both rows under the current filter, with each populate resizing the panel. It
	 * then re-renders every button created so far, including ones now filtered out of the rows.
	 */
	public void updateSize(){
		populateTopRow();
		populateBottomRow();
		updateButtonTexts();
		
	}
	
/**
 * Construit les textes des boutons.
 */

private void updateButtonTexts() {

	// The shared enableRotate flag is on only while the templates below are rendered and is
	// cleared at the end.
	AppState.enableRotate = true;

	// Each render is guarded because the accessLevel-gated buttons may never have been created;
	// orButton is absent because it keeps its plain label.
	if (plusButton != null)
		plusButton.setTextAndRender("{plus @ @}", 65);

	if (minusButton != null)
		minusButton.setTextAndRender("{moins @}", 65);

	if (timesButton != null)
		timesButton.setTextAndRender("{croix @ @}", 65);

	if (fractionButton != null)
		fractionButton.setTextAndRender("{frac [a] [b]}", 55);
	
	if (colonButton != null)
		colonButton.setTextAndRender("{deuxpoints @ @}", 75);
	
	if (divButton != null)
    	divButton.setTextAndRender("{div @ @}", 75);
	
	if (slashButton != null)
		slashButton.setTextAndRender("{slash @ @}", 65);
	
	if (normButton != null)
	normButton.setTextAndRender("{norme [a]}", 65);
	
	if (vectorButton != null)
	vectorButton.setTextAndRender("{vecteur [AB]}", 55);
	
	if (measureButton != null)
	measureButton.setTextAndRender("{mesureAlg [AB]}", 55);
	
	if (rootButton != null)
	rootButton.setTextAndRender("{root a}", 65);
	
	if (powerButton != null)
	powerButton.setTextAndRender("a^n", 65);
	
	if (subscriptButton != null)
	subscriptButton.setTextAndRender("a_i", 65);
	
	if (pointButton != null)
	pointButton.setTextAndRender("{point a b}", 55);
	
	if (vectorProductButton != null)
	vectorProductButton.setTextAndRender("{vectorProduct {vector u} {vector v}}", 65);
	
	if (angleButton != null)
	angleButton.setTextAndRender("{angle {ABC}}", 50);
	
	if (equalButton != null)
	equalButton.setTextAndRender("{egal @ @}", 65);
	
	if (differentButton != null)
	differentButton.setTextAndRender("{different @ @}", 65);
	
	if (lessButton != null)
	lessButton.setTextAndRender("{inferieur @ @}", 65); 
	
	if (lessEqualButton != null)
	lessEqualButton.setTextAndRender("{inferieurEgal @ @}", 60);

	if (greaterButton != null)
	greaterButton.setTextAndRender("{superieur @ @}", 65);

	if (greaterEqualButton != null)
	greaterEqualButton.setTextAndRender("{superieurEgal @ @}", 60);
	
	if (piButton != null) 
	piButton.setTextAndRender("{pi}", 65);
	
	if (infinityButton != null)
	infinityButton.setTextAndRender("{infinity}", 65);
	
	if (parenButton != null)
	parenButton.setTextAndRender("(a)", 65);
	
	if (absButton != null)
	absButton.setTextAndRender("{abs a}", 65);

	if (andButton != null)
	andButton.setTextAndRender("{and x=b z=c}", 65);

	if (xxxButton != null)
		xxxButton.setTextAndRender("{xxx a-b}", 55);
	
	if ( matchVarButton != null)
		matchVarButton.setTextAndRender("{matchVar x}", 65);
	
	if ( frameButton != null)
		frameButton.setTextAndRender("{table {matLi [a]}}", 60);
	
	if ( redButton != null)
		redButton.setTextAndRender("{red a}", 65);
	
	if ( orangeButton != null)
		orangeButton.setTextAndRender("{orange a}", 65);
	
	if ( blueButton != null)
		blueButton.setTextAndRender("{bleu a}", 65);
	
	if (greenButton != null)
		greenButton.setTextAndRender("{vert a}", 65);
	
	if ( blackButton != null)
		blackButton.setTextAndRender("{noir a}", 65);

	AppState.enableRotate = false;
}

	

public void updateSize4() {
	
	int height = 0;
	
	int width = 0;
	 
	// With only one row built, its width is used; with both, the wider wins, so 104 and 90 give
	// 104.
	if (topRow == null)
		width = bottomRowWidth;
	else if (bottomRow == null)
		width = topRowWidth;
	else
		width = Math.max(topRowWidth, bottomRowWidth);
	
	Dimension panelSize = new Dimension(width, 74);
	
	setSize(panelSize);
	
	// On macOS the palette records a height of 104 instead of the panel's 74, while the width goes
	// into slot 2 in both cases.
	if (AppState.macOs)
		getPalette().heights[2] = 104;
	else
		getPalette().heights[2] = (int)panelSize.getHeight();
	
	getPalette().widths[2] = (int)panelSize.getWidth();
	
}



/** 
 * 	Le texte à mettre au niveau de de l'onglet
 */
	@Override
	public String getTitle() {
		// Returns the static symbolsText, so reassigning that field changes the title for every
		// instance.
		return symbolsText;
	}
}
