/*
 * Builds a two-row editing toolbar with fixed pixel positions and turns clicks on its buttons,
 * toggles and combo boxes into CommandProcessor commands for the current document of the active
 * page. The constructor creates each control lazily through its getter. populateToolBar then
 * places the controls row by row and records the resulting size in the host palette.
 * actionPerformed maps each event source to a command category and an action name. applyProperties
 * works the other way: it sets toggle and combo states from a MathElement's properties, with the
 * combo listeners detached so the refresh sends no commands back.
 */
package gui.palette.panels;

import app.editor.CommandProcessor;
import app.editor.EditorCell;

import app.format.MathElement;
import app.format.StringUtil;
import app.format.Symbol;
import app.format.TagKeys;

import app2.AppState;
import app2.Settings;

import gui.DocumentPanel;
import gui.FocusManager;
import gui.LayoutMetrics;
import gui.dialog.EditToolbar;
import gui.palette.PalettePane;
import gui.palette.PalettePanel;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedComboBox;
import gui.palette.TranslatedToggleButton;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class MainToolBar extends PalettePanel implements ActionListener {

	/**
	 * The plain buttons each send one command per click; every getter registers this panel as the
	 * control's action listener.
	 */
	private TranslatedButton undoButton, redoButton, cutButton, copyButton, pasteButton, findButton,
			sizePlusButton, sizeMinusButton, sizeResetButton;
	/**
	 * The selected states of these toggles are only set from document properties in
	 * applyProperties; a click on one sends an edit or insert command.
	 */
	private TranslatedToggleButton mathToggle, boldToggle, italicToggle, leftToggle, centerToggle, textToggle;
	private TranslatedComboBox mathAutoCombo, styleCombo;
	private JToolBar toolBar = null;
	/**
	 * Holds the top row's running x cursor during layout; after populateToolBar it holds the
	 * content width that updateSize turns into the panel and palette sizes.
	 */
	private int toolBarWidth = 0;
	/**
	 * getTitle returns this as the panel's title; because it is public and static, assigning it
	 * changes the title for every instance.
	 */
	public static String homeName="accueil"; 
/**
 * Both fields are read again from the palette on each action event, so commands go to whichever
 * page is active at click time.
 */
private FocusManager focusManager;
private DocumentPanel d;

	/**
	 * setPalette must run before initialize, because populateToolBar ends in updateSize, which
	 * writes into getPalette()'s arrays.
	 */
	public MainToolBar(PalettePane host) {
		super();
		setPalette(host);
		setLayout(null);
		initialize();
	}

	private void initialize() {

		this.add(getToolBar());
		// This runs after updateSize, so on construction the panel ends up toolBarWidth+2 wide and
		// 74 high instead of the 83 set by updateSize.
		this.setSize(new Dimension(toolBar.getWidth(),74));

	}

	
	/**
	 * This method initializes toolBar	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar(); 
			toolBarWidth=LayoutMetrics.getMainWidth()+1;
			// These are provisional bounds; populateToolBar replaces them once the real width is
			// known.
			toolBar.setBounds(0,0, 106, 57);
			toolBar.setLayout(null);
			toolBar.setFloatable(false);
			toolBar.setFocusable(false);
			populateToolBar();
		}
		return toolBar;
	}
	
	private void populateToolBar() {
		// The toolbar is cleared first so that a repeated call does not duplicate controls, since
		// the getters return the existing instances.
		toolBar.removeAll();

		toolBar.add(getUndoButton());
		toolBar.add(getRedoButton());
		JSeparator  separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setSize(LayoutMetrics.separatorSize);
		toolBar.add(separator);
		toolBar.add(getCutButton());
		toolBar.add(getCopyButton());
		toolBar.add(getPasteButton());
		toolBar.add(getFindButton());
		JSeparator  separator2 = new JSeparator(SwingConstants.VERTICAL); 
		separator2.setSize(LayoutMetrics.separatorSize);

		toolBar.add(separator2);
		toolBar.add(getMathButton());
		toolBar.add(getTextButton());
		
		
		JSeparator  separator3 = new JSeparator(SwingConstants.VERTICAL); 
		separator3.setSize(LayoutMetrics.separatorSize);

		toolBar.add(separator3);
		toolBar.add(getMathAutoCombo());
		toolBar.add(getBoldToggle());
		toolBar.add(getItalicToggle());
		// Adding separator3 a second time moves it from index 10 to the end. As a result,
		// mathAutoCombo sits at index 10 and ends the top row, and boldToggle opens the bottom row
		// at index 11.
		toolBar.add(separator3);
		toolBar.add(getSizePlusButton());
		toolBar.add(getSizeMinusButton());
		toolBar.add(getSizeResetButton());		
		JSeparator  separator4 = new JSeparator(SwingConstants.VERTICAL); 
		separator4.setSize(LayoutMetrics.separatorSize);

		toolBar.add(separator4);
		toolBar.add(getLeftToggle());
		toolBar.add(getCenterToggle());
		JSeparator  separator5 = new JSeparator(SwingConstants.VERTICAL); 
		separator5.setSize(LayoutMetrics.separatorSize);

		toolBar.add(separator5);
		toolBar.add(getStyleCombo());
		

		// the first 11 components form the top row, the rest the bottom row
		toolBarWidth=1;
		JComponent c;
		// Each component is placed 2 pixels after the previous one. For example, starting at 1
		// with 32-pixel buttons, undo goes at 1, redo at 35 and the first separator at 69. Every
		// getter's own bounds matter only for width and height, because every component is
		// relocated here.
		for (int i =0;i<toolBar.getComponentCount();i++){
			c=(JComponent)toolBar.getComponent(i);
			c.setFocusable(false);
			// Indexes 0 to 10 run from undo to mathAutoCombo. The 24-pixel combo goes at y 6
			// instead of 1, roughly centred against the 34-pixel buttons, since (34-24)/2 = 5.
			if (i<11){
				c.setLocation(toolBarWidth,1);
				if (c==mathAutoCombo)
					c.setLocation(toolBarWidth,6);
				else
					c.setLocation(toolBarWidth,1);
				toolBarWidth+=c.getWidth()+2;
			}else{
				
				// The first bottom-row component resets the shared cursor x to 1, because x still
				// holds its value from any earlier layout. The style combo gets y 41, which is 36
				// + 5, for the same centring.
				if (i==11){
					x=1;
					c.setLocation(x,36);
					x+=c.getWidth()+2;
				}else
				{
					if (c==styleCombo)
						c.setLocation(x,41);
					else
					c.setLocation(x,36);					
					x+=c.getWidth()+2;
				}
			}
		}
		// The wider row sets the width, never less than 440. The 72-pixel height covers rows at y
		// 1 and y 36 with 34-pixel buttons.
		toolBarWidth =Math.max(toolBarWidth, x);
		toolBarWidth = Math.max(toolBarWidth, 440);
		toolBar.setBounds(0,0, toolBarWidth+2, 72);

		updateSize();
	}
	
	/**
	 * This is the bottom-row cursor used only by populateToolBar; as a field it keeps its value
	 * between calls.
	 */
	private int x;
	
	/**
	 * This method initializes styleCombo	
	 * 	
	 * @return TranslatedComboBox	
	 */
	private TranslatedComboBox getStyleCombo() {
		if (styleCombo == null) {
			// The model holds items, whose order must match the indexes applyProperties selects: 0
			// none, 1 normal, 2 title, 3 h1, 4 h2. Reordering either array breaks that mapping.
			String[] items = new String[] {"aucun","normal","title","h1","h2"};
			String[] items2 = new String[] { " ","normal","titre","titre1","titre2"};

			DefaultComboBoxModel tmodel = new DefaultComboBoxModel(items);
			styleCombo = new TranslatedComboBox(items2,items);
			styleCombo.setModel(tmodel);
			styleCombo.setBounds(31,0,160,24);
			styleCombo.addActionListener(this);
			styleCombo.setTooltipKey("tip_combo_style");

		}
		return styleCombo;
	}

	/**
	 * This method initializes textToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getTextButton() {
		if (textToggle == null) {
			textToggle = new TranslatedToggleButton("");
			textToggle.setIcon(
					new ImageIcon(MainToolBar.class.getResource(
							 "/ressources/appicons/texte.png"))); 
			textToggle.setBounds(0,0, 32, 34);
			textToggle.addActionListener(this);
			textToggle.setTooltipKey("Texte");

		}
		return textToggle;
	}

	/**
	 * This method initializes mathToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getMathButton() {
		if (mathToggle == null) {
			mathToggle = new TranslatedToggleButton("");
			mathToggle.setIcon(
					new ImageIcon(MainToolBar.class.getResource(
							 "/ressources/appicons/math.png"))); 
			mathToggle.setBounds(0,0, 38, 36);
			mathToggle.addActionListener(this);
			mathToggle.setTooltipKey("Math");

		}
		return mathToggle;
	}

	/**
	 * This method initializes sizeResetButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getSizeResetButton() {
		if (sizeResetButton == null) {
			sizeResetButton = new TranslatedButton("","taille_100");
			sizeResetButton.setIcon(
					new ImageIcon(MainToolBar.class.getResource(
							"/ressources/appicons/taillenormale.png"))); 

			sizeResetButton.setBounds(31, 0, 32, 34);
			sizeResetButton.addActionListener(this);
		}
		return sizeResetButton;
	}

	/**
	 * This method initializes sizeMinusButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getSizeMinusButton() {
		if (sizeMinusButton == null) {
			sizeMinusButton = new TranslatedButton("","taille_moins");
			sizeMinusButton.setIcon(
					new ImageIcon(MainToolBar.class.getResource(
						"/ressources/appicons/txtpetit.png"))); 
				sizeMinusButton.setBounds(31, 0, 32, 34);
			sizeMinusButton.addActionListener(this);
		}
		return sizeMinusButton;
	}

	/**
	 * This method initializes sizePlusButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getSizePlusButton() {
		if (sizePlusButton == null) {
			sizePlusButton = new TranslatedButton("","taille_plus");
			sizePlusButton.setIcon(
					new ImageIcon(MainToolBar.class.getResource(
							"/ressources/appicons/txtgrand.png"))); 
			sizePlusButton.setBounds(31, 0, 32, 34);
			sizePlusButton.addActionListener(this);
		}
		return sizePlusButton;
	}

	/**
	 * Slot 0 of the palette's heights and widths belongs to this panel. The stored height is 74,
	 * or 104 when AppState.macOs is set. The width is toolBarWidth+6, for example 446 when the 440
	 * minimum applies.
	 */
	public void updateSize() {
		Dimension d = new Dimension(toolBarWidth+6, 74);
		this.setSize(new Dimension(toolBarWidth,83));
		if (AppState.macOs)
			this.getPalette().heights[0]=104;
		else
		this.getPalette().heights[0]=(int)d.getHeight();
			// This runs on both platforms; only the height depends on the if/else above.
			this.getPalette().widths[0]=(int)d.getWidth();

	}

	/**
	 * This method initializes cutButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getCutButton() {
		if (cutButton == null) {
			cutButton = new TranslatedButton("","couper");
			cutButton.setBounds(52, 0, 32, 34);

			cutButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-cut.png")));
			cutButton.addActionListener(this);
		
		}
		return cutButton;
	}

	/**
	 * This method initializes copyButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getCopyButton() {
		if (copyButton == null) {
			copyButton = new TranslatedButton("","copier");

			copyButton.setBounds(10, 0, 32, 34);

			copyButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-copy.png")));
			copyButton.addActionListener(this);
	
		}
		return copyButton;
	}

	/**
	 * This method initializes pasteButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getPasteButton() {
		if (pasteButton == null) {
			pasteButton = new TranslatedButton("","coller");

			pasteButton.setBounds(31, 0, 32, 34);

			pasteButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-paste.png")));
			pasteButton.addActionListener(this);
			
		}
		return pasteButton;
	}

	/**
	 * This method initializes findButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getFindButton() {
		if (findButton == null) {
			findButton = new TranslatedButton("","rechercher");

			findButton.setBounds(31, 0, 32, 34);

			findButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-find.png")));
			findButton.addActionListener(this);

		}
		return findButton;
	}

	
	/**
	 * This method initializes undoButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getUndoButton() {
		if (undoButton == null) {
			undoButton = new TranslatedButton("","defaire");

			undoButton.setBounds(31, 0, 32, 34);

			undoButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-undo.png")));

			undoButton.addActionListener(this);
			
		}
		return undoButton;
	}

	/**
	 * This method initializes redoButton	
	 * 	
	 * @return TranslatedButton	
	 */
	private TranslatedButton getRedoButton() {
		if (redoButton == null) {
			redoButton = new TranslatedButton("","refaire");

			redoButton.setBounds(31, 0, 32, 34);

			redoButton.setIcon(
					new ImageIcon(EditToolbar.class.getResource(

							"/ressources/appicons/edit-redo.png")));

			redoButton.addActionListener(this);
	
		}
		return redoButton;
	}

	/**
	 * This method initializes boldToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getBoldToggle() {
		if (boldToggle == null) {
			boldToggle = new TranslatedToggleButton("","");
			boldToggle.setIcon(
					new ImageIcon(EditToolbar.class.getResource( 
							"/ressources/appicons/bold.png"))); 
			boldToggle.setBounds(10,27, 32, 34);
			boldToggle.addActionListener(this);
			boldToggle.setTooltipKey("gras_normal");

		}
		return boldToggle;
	}

	/**
	 * This method initializes italicToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getItalicToggle() {
		if (italicToggle == null) {
			italicToggle = new TranslatedToggleButton("");
			italicToggle.setIcon(

					new ImageIcon(EditToolbar.class.getResource( 
					  		 "/ressources/appicons/format-text-italic.png")));
			italicToggle.setBounds(31,27, 32, 34);
			italicToggle.addActionListener(this);
			italicToggle.setTooltipKey("italique_normal");

		}
		return italicToggle;
	}

	/**
	 * This method initializes leftToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getLeftToggle() {
		if (leftToggle == null) {
			leftToggle = new TranslatedToggleButton("");

			leftToggle.setIcon(

					new ImageIcon(MainToolBar.class.
							getResource("/ressources/appicons/format-justify-left.png")));
			leftToggle.setBounds(31, 27, 32, 34);
			leftToggle.addActionListener(this);
			leftToggle.setTooltipKey("gauche");

		}
		return leftToggle;
	}

	/**
	 * This method initializes centerToggle	
	 * 	
	 * @return TranslatedToggleButton	
	 */
	private TranslatedToggleButton getCenterToggle() {
		if (centerToggle== null) {
			centerToggle = new TranslatedToggleButton("");
			centerToggle.setIcon(
					new ImageIcon(EditToolbar.class.getResource( 
							"/ressources/appicons/format-justify-center.png")));
			centerToggle.setBounds(52, 27, 32, 34);
			centerToggle.addActionListener(this);
			centerToggle.setTooltipKey("centrer");

		}
		return centerToggle;
	}

	/**
	 * This method initializes mathAutoCombo	
	 * 	
	 * @return TranslatedComboBox	
	 */
	private TranslatedComboBox getMathAutoCombo() {
		if (mathAutoCombo == null) {
			// Entry i corresponds to Settings.indentSize i+1 in applyProperties, so the order here
			// matters.
			String[] items = new String[] {"math_auto_1","math_auto_2",
			"math_auto_3"};
			DefaultComboBoxModel tmodel = new DefaultComboBoxModel(items);
			mathAutoCombo = new TranslatedComboBox(items, items);
			mathAutoCombo.setModel(tmodel);
			mathAutoCombo.setBounds(31,0,180,24);
			mathAutoCombo.addActionListener(this);
			mathAutoCombo.setTooltipKey("tip_combo_math_auto");

		}
		return mathAutoCombo;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) { 
		// The active page's current document is resolved again for each event. The source then
		// picks a command category and an action name; the empty string and the two zeros are the
		// same for every command.
		Object src = e.getSource();
		CommandProcessor p=null;
		focusManager= palette.getOwnerWindow();
		d =focusManager.getActivePage();
		EditorCell current = d.currentDocument;
		// A source that matches no branch leaves p null, and the event is ignored.
		if (src==copyButton){
			p=new CommandProcessor(current,"copiercoller","copier","",0,0);
		}else if (src==pasteButton){
			p=new CommandProcessor(current,"copiercoller","coller","",0,0);
	}else if (src==cutButton){
			p=new CommandProcessor(current,"copiercoller","couper","",0,0);
	}else if (src==undoButton){
		p=new CommandProcessor(d.currentDocument,"undoredo","undo_logique","",0,0);
}else if (src==redoButton){
	p=new CommandProcessor(d.currentDocument,"undoredo","redo_logique","",0,0);
}else if (src==findButton){
	p=new CommandProcessor(d.currentDocument,"rechercher","","",0,0);
}else if (src==mathToggle){
	p=new CommandProcessor(d.currentDocument,"insere","math","",0,0);
}else if (src==textToggle){
	p=new CommandProcessor(d.currentDocument,"insere","texte","",0,0);
}else if (src==mathAutoCombo &&mathAutoCombo.getSelectedIndex()>-1 ){
	p=new CommandProcessor(d.currentDocument,"options",mathAutoCombo.labels[mathAutoCombo.getSelectedIndex()],"",0,0);
}else if (src==styleCombo &&styleCombo.getSelectedIndex()>-1 ){
	p=new CommandProcessor(d.currentDocument,"edite",styleCombo.labels[styleCombo.getSelectedIndex()],"",0,0);
}else if (src==boldToggle ){
	p=new CommandProcessor(d.currentDocument,"edite","gras","",0,0);
}else if (src==italicToggle ){
	p=new CommandProcessor(d.currentDocument,"edite","italique","",0,0);
}else if (src==centerToggle ){
	p=new CommandProcessor(d.currentDocument,"edite","center","",0,0);
}else if (src==leftToggle ){
	p=new CommandProcessor(d.currentDocument,"edite","left","",0,0);
}else if (src==sizeMinusButton ){
	p=new CommandProcessor(d.currentDocument,"edite","zoomMoins","",0,0);
}else if (src==sizePlusButton ){
	p=new CommandProcessor(d.currentDocument,"edite","zoomPlus","",0,0);
}else if (src==sizeResetButton ){
	p=new CommandProcessor(d.currentDocument,"edite","zoom100","",0,0);
}
		// The page applies the command only when process() returns true.
		if(p!=null){
			if(p.process())
				d.processAction(p);
		}
	} 

	@Override
	public String getTitle() {
		return homeName;
	}

	public void applyProperties(MathElement msc) {

		
		// JComboBox.setSelectedIndex fires action events, so both combo listeners come off here
		// and go back on at the end. Without that, the refresh would send options and edite
		// commands. Toggle setSelected fires no action event, so the toggles keep their listeners.
		styleCombo.removeActionListener(this);
		mathAutoCombo.removeActionListener(this);
// indentSize is treated as 1-based, so 2 selects index 1, math_auto_2. A value of 0 clears the
// selection, and values above 3 or below 0 make setSelectedIndex throw.
mathAutoCombo.setSelectedIndex(Settings.indentSize-1);
		// For each property, combineNodes returning null clears the toggle and returning tagVrai,
		// compared by reference, selects it. Any other value only logs and leaves the toggle
		// unchanged.
		if (MathElement.combineNodes(msc, TagKeys.tagMath)==null)
			mathToggle.setSelected(false);else
				if (MathElement.combineNodes(msc, TagKeys.tagMath)==TagKeys.tagVrai)
			mathToggle.setSelected(true);

			else
				StringUtil.log("propriete incorrecte math");

		if (MathElement.combineNodes(msc,TagKeys.tagTexte)==null)
			textToggle.setSelected(false);else
				if (MathElement.combineNodes(msc,TagKeys.tagTexte)==TagKeys.tagVrai)
					textToggle.setSelected(true);
			else
				StringUtil.log("propriete incorrecte texte");
		
		if (MathElement.combineNodes(msc,Symbol.of("gras"))==null)
			boldToggle.setSelected(false);else
				if (MathElement.combineNodes(msc,Symbol.of("gras"))==TagKeys.tagVrai)
			boldToggle.setSelected(true);

			else
				StringUtil.log("propriete incorrecte gras");

		if (MathElement.combineNodes(msc,Symbol.of("italique"))==null)
			italicToggle.setSelected(false);else
				if (MathElement.combineNodes(msc,Symbol.of("italique"))==TagKeys.tagVrai)
			italicToggle.setSelected(true);

			else
				StringUtil.log("propriete incorrecte italique");

		if (MathElement.combineNodes(msc,TagKeys.tagGauche)==null)
			leftToggle.setSelected(false);else
				if (MathElement.combineNodes(msc,TagKeys.tagGauche)==TagKeys.tagVrai)
			leftToggle.setSelected(true);
			else
				StringUtil.log("propriete incorrecte gauche");

		if (MathElement.combineNodes(msc,Symbol.of("centre"))==null)
			centerToggle.setSelected(false);else
				if (MathElement.combineNodes(msc,Symbol.of("centre"))==TagKeys.tagVrai)
			centerToggle.setSelected(true);
			else
				StringUtil.log("propriete incorrecte centre");
		
		// The same pattern maps style symbols to combo indexes 0 to 4; an unknown style logs and
		// keeps the previous selection.
		if (MathElement.combineNodes(msc,Symbol.of("styleParagraphe"))==null)
			styleCombo.setSelectedIndex(0);else
			if (MathElement.combineNodes(msc,Symbol.of("styleParagraphe"))==Symbol.of("normal"))
			styleCombo.setSelectedIndex(1);else
			if (MathElement.combineNodes(msc,Symbol.of("styleParagraphe"))==Symbol.of("title"))
			styleCombo.setSelectedIndex(2);else
			if (MathElement.combineNodes(msc,Symbol.of("styleParagraphe"))==Symbol.of("h1"))
			styleCombo.setSelectedIndex(3);else
				if (MathElement.combineNodes(msc,Symbol.of("styleParagraphe"))==Symbol.of("h2"))
			styleCombo.setSelectedIndex(4);			else
				StringUtil.log("propriete incorrecte styleParagraphe");

			
			styleCombo.addActionListener(this);
			mathAutoCombo.addActionListener(this);
		
	}

}
