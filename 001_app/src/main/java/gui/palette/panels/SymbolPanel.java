/*
 * Shows a grid of ToolButton characters, either Latin letters and digits or Greek letters and
 * digits, with two toggles to the right. One toggle switches the character set; the other switches
 * the labels to upper case. setCharSet rebuilds the buttons from the chosen array, then reapplies
 * the shift state through setUppercase. setUppercase relies on the button order matching
 * currentChars.
 */
package gui.palette.panels;

import app2.AppState;

import gui.LayoutMetrics;
import gui.palette.PalettePane;
import gui.palette.PalettePanel;
import gui.palette.ToolButton;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class SymbolPanel extends PalettePanel   {
	private JToggleButton shiftButton = null;
	private JToggleButton greekButton= null;
	private JToolBar charPanel = null;
	public static String sampleChars="a b 1 2 \u03b2 \u03b8";
	private String[] latinChars= new String []{"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s",
		"t","u","v","w","x","y","z","0","1","2","3","4","5","6","7","8","9"};
	private String[] greekChars= new String []{"\u03b1","\u03b2","\u03b3","\u03b4","\u03b5","\u03b6","\u03b7","\u03b8","\u03b9","\u03ba","\u03bb","\u03bc"
,"\u03bd","\u03be","\u03bf","\u03c0","\u03c1","\u03c2","\u03c3","\u03c4","\u03c5","\u03c6","\u03c7","\u03c8","\u03c9",
		"0","1","2","3","4","5","6","7","8","9"};

	
	/**
	 * This is the array the buttons were built from; setUppercase reads it by component index to
	 * restore lower case.
	 */
	private String[] currentChars= null;
	/**
	 * 0 selects latinChars and 1 selects greekChars; any other value leaves currentChars
	 * unchanged.
	 */
	private int mode=0;

	/**
	 * setCharSet reads shiftButton and writes palette slots, so the palette and both toggles must
	 * exist first. setUppercase(false) here meets an empty charPanel and does nothing.
	 */
	public SymbolPanel(PalettePane host) {
		super();
		setPalette(host);
		initialize();
		setUppercase(false);
		setCharSet(0);
	}

	private void initialize(){
		Dimension s = new Dimension(LayoutMetrics. getMainWidth(),  LayoutMetrics. getSideWidth());

		this.setSize(s);
		this.setPreferredSize(s);
		this.setMinimumSize(s);
		
		this.setLayout(null);
		this.add(getCharPanel());
		this.add(getShiftButton());
		this.add(getGreekButton());
	
	}

	/**
	 * This method initializes shiftButton	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	private JToggleButton getShiftButton() {
		if (shiftButton == null) {
			shiftButton = new JToggleButton();
			// x 400 places the toggles just right of the Latin grid: 18 buttons of 22 pixels from
			// x 2 end at 398, and 2 pixels of margin follow.
			shiftButton.setBounds(400,29, 26, 26);
			shiftButton.setMargin(new Insets(0,0,0,0));
			shiftButton.setFont(shiftButton.getFont().deriveFont(8f));
			shiftButton.setText("\u21e7");
			shiftButton.setFocusable(false);
			shiftButton.addActionListener(this);
			
		}
		return shiftButton;
	}

	/**
	 * This method initializes greekButton	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	private JToggleButton getGreekButton() {
		if (greekButton == null) {
			greekButton = new JToggleButton();
			greekButton.setBounds(400,1, 26, 26);
			greekButton.setMargin(new Insets(0,0,0,0));
			greekButton.setFont(greekButton.getFont().deriveFont(8f));
			greekButton.setText("\u03b1\u03b2");
			greekButton.setFocusable(false);
			greekButton.addActionListener(this);
		}
		return greekButton;
	}

	
	
	/**
	 * This method initializes charPanel	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getCharPanel() {
		if (charPanel == null) {
		
			charPanel = new JToolBar(); 
			charPanel.setBounds(0,0, 2, 72);
			charPanel.setLayout(null);
			charPanel.setFocusable(false);
			charPanel.setFloatable(false);
		}
		return charPanel;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) { 
		if (e.getSource()==shiftButton){
			setUppercase(shiftButton.isSelected());	
		}
	if (e.getSource()==greekButton){
		if (greekButton.isSelected())
			mode=1;else
				mode=0;
			setCharSet (mode);
	}
	}
	
	private void setUppercase(boolean b) {
		ToolButton c;
		for (int i=0;i<charPanel.getComponentCount();i++){
			c = (ToolButton)charPanel.getComponent(i);
			if (b)
				c.setText(c.getText().toUpperCase());else
				c.setText(currentChars[i]);
			// The symbol is kept in step with the displayed label, so the case shown is the case
			// the button carries.
			c.setSymbol(c.getText());
		}
		charPanel.validate();

	}

	private void setCharSet(int mode2) {
		charPanel.removeAll();
		ToolButton t;
		int x=2;
		if (mode2==0)
			currentChars=latinChars;else
				if (mode2==1)
			currentChars=greekChars;
		// 18 buttons in the first row, the rest in the second row
		for (int i=0;i<currentChars.length;i++){
			t=new ToolButton();
			t.setText(currentChars[i]);
			charPanel.add(t);
			t.setMargin(new Insets (0,0,0,0));
			t.setSize(22, 30);
		t.setFont( new Font("Cambria Math", 0, 12));
			if (i<18)
				t.setLocation(x,1);else{
				// Only the first second-row button resets x to 2; the location call runs for every
				// button from index 18 on.
				if (i==18)
					x=2;					t.setLocation(x,34);}
			x+=t.getWidth();
		}
		charPanel.setBounds(0,0, x+2, 72);

		// Reapplying the shift state means switching sets keeps upper case when the shift toggle
		// is on.
		this.setUppercase(shiftButton.isSelected());
		this.setSize( 430, charPanel.getHeight());
		// Slot 3 of the palette arrays belongs to this panel. Its height is 104 when
		// AppState.macOs is set, otherwise the grid's 72; its width is fixed at 430.
		if (AppState.macOs)
			this.getPalette().heights[3]=104;
		else
		this.getPalette().heights[3]=this.charPanel.getHeight();

		this.getPalette().widths[3]=430;
		
	}

	@Override
	public String getTitle() {
		return sampleChars;
	}

}
