/*
 * Provides an options panel for HTML export, with a summary checkbox and two radio groups, one for
 * the font and one for the display mode. Each radio button writes its choice straight into
 * AppState as soon as it is clicked. loadSettings saves the current AppState values so that cancel
 * can put them back, and refreshControls sets the widgets from AppState. OK copies the checkbox
 * into AppState.liveAvailable, then calls toggleTable and setLabel("html") on the controller's
 * container; cancel restores the saved values and calls toggleTable. loadSettings has to run
 * before any radio click, or cancel will restore the field defaults of false, "" and 0.
 */
package gui.dialog;

import app2.AppState;
import gui.DocumentPanel;
import gui.palette.PalettePane;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedCheckBox;
import gui.palette.TranslatedLabel;
import gui.palette.TranslatedRadioButton;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class ExportDialog extends BasePanel {

    private PalettePane palette;
    private TranslatedButton okButton = null;
    private TranslatedButton cancelButton = null;
    private TranslatedLabel titleLabel = null;
    private TranslatedCheckBox summaryCheckBox = null;
    private TranslatedRadioButton calibriRadio = null;
    private TranslatedRadioButton arialRadio = null;
    private TranslatedRadioButton timesRadio = null;
    private TranslatedLabel policeLabel = null;
    private TranslatedLabel formulasLabel = null;
    private TranslatedRadioButton affiwebWordRadio = null;
    private TranslatedRadioButton affiwebRadio = null;
    private TranslatedRadioButton affiwordRadio = null;
    private ButtonGroup fontGroup = null;
    private ButtonGroup modeGroup = null;

    /**
     * These hold the snapshot taken by loadSettings, which restoreSettings writes back.
     */
    private boolean savedSummary = false;
    private String savedFont = "";
    private int savedMode;

    public ExportDialog(PalettePane palette) {

        this.palette = palette;
        initComponents();
        registerListener(this);

        // The picture label is added after initComponents, so it comes after the other children in
        // the panel's component order.
        JLabel label = new JLabel("");
        label.setIcon(new ImageIcon(ExportDialog.class.getResource("/ressources/exporthtml.png")));
        label.setBounds(10, 11, 76, 35);
        add(label);
    }

    private void initComponents() {

        setSize(525, 251);
        setBackground(new Color(204, 255, 204));
        setBorder(new LineBorder(new Color(128, 128, 128), 2));
        setLayout(null);

        add(getOkButton());
        add(getCancelButton());
        add(getTitleLabel());
        add(getSummaryCheckBox());
        add(getCalibriRadio());
        add(getArialRadio());
        add(getTimesRadio());
        add(getPoliceLabel());
        add(getFormulasLabel());
        add(getAffiwebWordRadio());
        add(getAffiwebRadio());
        add(getAffiwordRadio());

        // The getters called by the add lines above have already created the radio buttons, so
        // each group receives buttons that are not null. Each group allows only one selection at a
        // time within its three buttons.
        fontGroup = new ButtonGroup();
        fontGroup.add(calibriRadio);
        fontGroup.add(arialRadio);
        fontGroup.add(timesRadio);

        modeGroup = new ButtonGroup();
        modeGroup.add(affiwebWordRadio);
        modeGroup.add(affiwebRadio);
        modeGroup.add(affiwordRadio);
    }

    private TranslatedButton getOkButton() {

        if (okButton == null) {

            okButton = new TranslatedButton("ok");
            okButton.setBounds(317, 217, 89, 23);
        }
        return okButton;
    }

    private TranslatedButton getCancelButton() {

        if (cancelButton == null) {
            cancelButton = new TranslatedButton("annuler");
            cancelButton.setBounds(416, 217, 89, 23);
        }
        return cancelButton;
    }

    private TranslatedLabel getTitleLabel() {

        if (titleLabel == null) {

            titleLabel = new TranslatedLabel("exporterHTML");
            titleLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
            titleLabel.setBounds(115, 13, 339, 28);
        }
        return titleLabel;
    }

    private TranslatedCheckBox getSummaryCheckBox() {

        if (summaryCheckBox == null) {

            summaryCheckBox = new TranslatedCheckBox("avecsommaire");
            summaryCheckBox.setBounds(16, 53, 97, 23);
            summaryCheckBox.setOpaque(false);
        }
        return summaryCheckBox;
    }

    private TranslatedRadioButton getCalibriRadio() {

        if (calibriRadio == null) {

            calibriRadio = new TranslatedRadioButton("calibri");
            calibriRadio.setBounds(16, 114, 174, 23);
            // The action command matches the translation key, and actionPerformed matches these
            // commands without regard to case.
            calibriRadio.setActionCommand("calibri");
            calibriRadio.setOpaque(false);
            calibriRadio.addActionListener(this);
        }
        return calibriRadio;
    }

    private TranslatedRadioButton getArialRadio() {
        if (arialRadio == null) {

            arialRadio = new TranslatedRadioButton("arialhelvetica");
            arialRadio.setBounds(16, 140, 161, 23);
            // This command is stored in AppState.fontFamily as "arial" instead of its own text.
            arialRadio.setActionCommand("arialhelvetica");
            arialRadio.setOpaque(false);
            arialRadio.addActionListener(this);
        }
        return arialRadio;
    }

    private TranslatedRadioButton getTimesRadio() {
        if (timesRadio == null) {

            timesRadio = new TranslatedRadioButton("timesnewroman");
            timesRadio.setBounds(16, 166, 161, 23);
            timesRadio.setActionCommand("timesnewroman");
            timesRadio.setOpaque(false);
            timesRadio.addActionListener(this);
        }
        return timesRadio;
    }

    private TranslatedLabel getPoliceLabel() {
        if (policeLabel == null) {

            policeLabel = new TranslatedLabel("policeweb");
            policeLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
            policeLabel.setBounds(26, 94, 151, 14);
        }
        return policeLabel;
    }

    private TranslatedLabel getFormulasLabel() {
        if (formulasLabel == null) {

            formulasLabel = new TranslatedLabel("representationformules");
            formulasLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
            formulasLabel.setBounds(209, 94, 182, 14);
        }
        return formulasLabel;
    }

    private TranslatedRadioButton getAffiwebWordRadio() {
        if (affiwebWordRadio == null) {

            affiwebWordRadio = new TranslatedRadioButton("affiwebword");
            affiwebWordRadio.setBounds(192, 114, 309, 23);
            affiwebWordRadio.setActionCommand("affiwebword");
            affiwebWordRadio.setOpaque(false);
            affiwebWordRadio.addActionListener(this);
        }
        return affiwebWordRadio;
    }

    private TranslatedRadioButton getAffiwebRadio() {
        if (affiwebRadio == null) {

            affiwebRadio = new TranslatedRadioButton("affiweb");
            affiwebRadio.setBounds(192, 140, 309, 23);
            affiwebRadio.setActionCommand("affiweb");
            affiwebRadio.setOpaque(false);
            affiwebRadio.addActionListener(this);
        }
        return affiwebRadio;
    }

    private TranslatedRadioButton getAffiwordRadio() {
        if (affiwordRadio == null) {

            affiwordRadio = new TranslatedRadioButton("affiword");
            affiwordRadio.setBounds(192, 166, 309, 23);
            affiwordRadio.setActionCommand("affiword");
            affiwordRadio.setOpaque(false);
            affiwordRadio.addActionListener(this);
        }
        return affiwordRadio;
    }

    /**
     * The command chain and the two checks on the event source are separate ifs. For example,
     * clicking timesRadio sets fontFamily to "times", and the mode buttons map affiweb to level 0,
     * affiword to 1 and affiwebword to 2.
     */
    public void actionPerformed(ActionEvent event) {

        DocumentPanel controller = palette.getController();

        if (event.getActionCommand().equalsIgnoreCase("affiweb") == true) {
            AppState.displayLevel = 0;
        }
        else if (event.getActionCommand().equalsIgnoreCase("affiword") == true) {
            AppState.displayLevel = 1;
        }
        else if (event.getActionCommand().equalsIgnoreCase("affiwebword") == true) {
            AppState.displayLevel = 2;
        }
        else if (event.getActionCommand().equalsIgnoreCase("calibri") == true) {
            AppState.fontFamily = "calibri";
        }
        else if (event.getActionCommand().equalsIgnoreCase("arialhelvetica") == true) {
            AppState.fontFamily = "arial";
        }
        else if (event.getActionCommand().equalsIgnoreCase("timesnewroman") == true) {
            AppState.fontFamily = "times";
        }

        if (event.getSource() == okButton) {

            // Only OK copies the checkbox state into AppState; the radio buttons have already
            // written their values when they were clicked.
            AppState.liveAvailable = summaryCheckBox.isSelected() ? true : false;
            controller.currentDocument.container.toggleTable();
            controller.currentDocument.container.setLabel("html");
        }

        if (event.getSource() == cancelButton) {

            // Cancel has to undo the radio writes, because each click already changed AppState.
            restoreSettings();
            controller.currentDocument.container.toggleTable();
        }
    }

    public void prepare() { loadSettings(); }

    public void focusDefault() { refreshControls(); }

    public void loadSettings() {

        // Reads through the getters, so the snapshot holds whatever isLiveEnabled and
        // getDisplayLevel report.
        savedSummary = AppState.isLiveEnabled();
        savedFont = AppState.fontFamily;
        savedMode = AppState.getDisplayLevel();

        // Writes the level that getDisplayLevel reports into the displayLevel field, so later
        // writes and restores start from that value.
        AppState.displayLevel = AppState.getDisplayLevel();
    }

    private void restoreSettings() {

        AppState.liveAvailable = savedSummary;
        AppState.fontFamily = savedFont;
        AppState.displayLevel = savedMode;
    }

    /**
     * Any display level outside 0 to 2 selects affiwebWordRadio, and any font name that is not
     * recognised selects calibriRadio. Names are compared without regard to case, so "Arial"
     * selects arialRadio.
     */
    public void refreshControls() {

        summaryCheckBox.setSelected(AppState.isLiveEnabled() ? true : false);

        switch (AppState.getDisplayLevel()) {
            case 0:
                affiwebRadio.setSelected(true);
                break;
            case 1:
                affiwordRadio.setSelected(true);
                break;
            case 2:
                affiwebWordRadio.setSelected(true);
                break;
            default:
                affiwebWordRadio.setSelected(true);
                break;
        }

        if (AppState.fontFamily.equalsIgnoreCase("calibri") == true) {
            calibriRadio.setSelected(true);
        }
        else if (AppState.fontFamily.equalsIgnoreCase("arial") == true) {
            arialRadio.setSelected(true);
        }
        else if (AppState.fontFamily.equalsIgnoreCase("times") == true) {
            timesRadio.setSelected(true);
        }
        else {
            calibriRadio.setSelected(true);
        }
    }
}
