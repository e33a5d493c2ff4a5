/*
 * Collects the XHTML export options (whether to add a summary and which web font family to use)
 * and writes them into AppState. prepare() records the current settings and focusDefault() copies
 * them into the controls. Picking a radio button changes AppState.fontFamily at once. OK then
 * commits the summary checkbox and labels the document container "xhtml", while Cancel puts back
 * what prepare() recorded. Controls are built lazily by their getters and placed at fixed pixel
 * bounds, because the panel uses no layout manager.
 */
package gui.dialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import app2.AppState;
import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedCheckBox;
import gui.palette.TranslatedLabel;
import gui.palette.TranslatedRadioButton;

/**
 * Dialog for exporting to XHTML.
 */
public class ExportXhtmlPanel extends BasePanel {

	private TranslatedLabel xhtmlOption = null;

	private TranslatedCheckBox summaryOption = null;

	private TranslatedLabel webFontOption = null;

	private TranslatedRadioButton calibriOption = null;

	private TranslatedRadioButton arialOption = null;

	private TranslatedRadioButton timesOption = null;

	private ButtonGroup fontGroup = null;

	private PalettePane palette = null;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Summary setting captured by saveState so that Cancel can put it back.
	 */
	private boolean summaryWas = false;

	/**
	 * Font family captured by saveState; it stays empty until the first save.
	 */
	private String fontWas = "";

	private JLabel iconLabel;

	public ExportXhtmlPanel(PalettePane palette) {
		this.palette = palette;
		// The controls must exist before loadSelection reads their fields, so the layout is built
		// first in the constructor.
		initLayout();
		registerListener(this);
		add(getIconLabel());
	}

	/**
	 * This method initializes xhtmlOption
	 */
	private TranslatedLabel getXhtmlOption() {
		if (xhtmlOption == null) {
			xhtmlOption = new TranslatedLabel("exporterXHTML");
			xhtmlOption.setFont(new Font("Tahoma", Font.BOLD, 14));
			xhtmlOption.setBounds(106, 11, 351, 28);
		}
		return xhtmlOption;
	}

	/**
	 * This method initializes summaryOption
	 */
	private TranslatedCheckBox getSummaryOption() {
		if (summaryOption == null) {
			summaryOption = new TranslatedCheckBox("avecsommaire");
			summaryOption.setBounds(16, 62, 206, 23);
			summaryOption.setOpaque(false);
		}
		return summaryOption;
	}

	/**
	 * This method initializes webFontOption
	 */
	private TranslatedLabel getWebFontOption() {
		if (webFontOption == null) {
			webFontOption = new TranslatedLabel("policeweb");
			webFontOption.setFont(new Font("Tahoma", Font.BOLD, 12));
			webFontOption.setBounds(19, 107, 215, 18);
		}
		return webFontOption;
	}

	/**
	 * This method initializes calibriOption
	 */
	private TranslatedRadioButton getCalibriOption() {
		if (calibriOption == null) {
			calibriOption = new TranslatedRadioButton("calibri");
			calibriOption.setBounds(16, 132, 296, 23);
			calibriOption.setActionCommand("calibri");
			calibriOption.setOpaque(false);
			calibriOption.addActionListener(this);
		}
		return calibriOption;
	}

	/**
	 * This method initializes arialOption
	 */
	private TranslatedRadioButton getArialOption() {
		if (arialOption == null) {
			arialOption = new TranslatedRadioButton("arialhelvetica");
			arialOption.setBounds(16, 158, 296, 23);
			arialOption.setActionCommand("arialhelvetica");
			arialOption.setOpaque(false);
			arialOption.addActionListener(this);
		}
		return arialOption;
	}

	/**
	 * This method initializes timesOption
	 */
	private TranslatedRadioButton getTimesOption() {
		if (timesOption == null) {
			timesOption = new TranslatedRadioButton("timesnewroman");
			timesOption.setBounds(16, 184, 301, 23);
			timesOption.setActionCommand("timesnewroman");
			timesOption.setOpaque(false);
			timesOption.addActionListener(this);
		}
		return timesOption;
	}

	private void initLayout() {
		setSize(459, 252);
		setBackground(new Color(204, 255, 204));
		setBorder(new LineBorder(new Color(128, 128, 128), 2));
		// With a null layout each child appears only at the bounds its getter set, so moving or
		// resizing a control means editing those numbers.
		setLayout(null);
		add(getXhtmlOption());
		add(getSummaryOption());
		add(getWebFontOption());
		add(getCalibriOption());
		add(getArialOption());
		add(getTimesOption());
		// The group lets only one font option be selected at a time. It reads the fields directly,
		// which works only because the getters above have already created them.
		fontGroup = new ButtonGroup();
		fontGroup.add(calibriOption);
		fontGroup.add(arialOption);
		fontGroup.add(timesOption);
		add(getOkButton());
		add(getCancelButton());
	}

	/**
	 * This method initializes okButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new TranslatedButton("ok");
			okButton.setBounds(251, 218, 89, 23);
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new TranslatedButton("annuler");
			cancelButton.setBounds(350, 218, 89, 23);
		}
		return cancelButton;
	}

	/**
	 * Interprets user choices for XHTML export.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		DocumentPanel panel = palette.getController();

		// Each radio button's action command is mapped to the family name stored in AppState, so
		// "arialhelvetica" becomes "arial". An event whose command matches none of the three
		// leaves the family unchanged.
		if (event.getActionCommand().equalsIgnoreCase("calibri")) {
			AppState.fontFamily = "calibri";
		} else if (event.getActionCommand().equalsIgnoreCase("arialhelvetica")) {
			AppState.fontFamily = "arial";
		} else if (event.getActionCommand().equalsIgnoreCase("timesnewroman")) {
			AppState.fontFamily = "times";
		}

		if (event.getSource() == okButton) {
			// The checkbox is read only here on OK, whereas the font family was already updated
			// when its radio button was clicked.
			AppState.liveAvailable = summaryOption.isSelected();
			panel.currentDocument.container.widen();
			panel.currentDocument.container.setLabel("xhtml");
		}

		if (event.getSource() == cancelButton) {
			// Undoes any font chosen by radio clicks since the last saveState, as well as the
			// summary setting.
			restoreState();
			panel.currentDocument.container.widen();
		}
	}

	/**
	 * Must run before the user changes anything, so that Cancel has a snapshot to return to.
	 */
	public void prepare() { saveState(); }

	public void focusDefault() { loadSelection(); }

	public void saveState() {
		summaryWas = AppState.isLiveEnabled();
		fontWas = AppState.fontFamily;
	}

	private void restoreState() {
		AppState.liveAvailable = summaryWas;
		AppState.fontFamily = fontWas;
	}

	public void loadSelection() {
		summaryOption.setSelected(AppState.isLiveEnabled());
		// Maps the stored family back to a radio button; any value other than calibri, arial or
		// times selects the Calibri option.
		if (AppState.fontFamily.equalsIgnoreCase("calibri")) {
			calibriOption.setSelected(true);
		} else if (AppState.fontFamily.equalsIgnoreCase("arial")) {
			arialOption.setSelected(true);
		} else if (AppState.fontFamily.equalsIgnoreCase("times")) {
			timesOption.setSelected(true);
		} else {
			calibriOption.setSelected(true);
		}
	}

	/**
	 * This method initializes iconLabel
	 */
	private JLabel getIconLabel() {
		if (iconLabel == null) {
			iconLabel = new JLabel("");
			iconLabel.setIcon(new ImageIcon(ExportXhtmlPanel.class
					.getResource("/ressources/exportXHTML.png")));
			iconLabel.setBounds(10, 11, 76, 33);
		}
		return iconLabel;
	}

}
