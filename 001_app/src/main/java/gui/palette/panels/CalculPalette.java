/*
 * Builds a toolbar of calculation controls with hand-placed positions, and turns each click or
 * selection into a command for the active document. The constructor lays out all controls once
 * through createToolBar and populateToolBar. These place the controls in two rows, then call
 * updateSize to record the panel's width and height at index 1 of the owning palette's size
 * arrays. actionPerformed looks up the active page on every event, maps the event source to a
 * CommandProcessor, and hands it to that page only when process() succeeds. syncFromOptions pushes
 * current Settings values back into the controls while their listeners are detached.
 */
package gui.palette.panels;

import app2.AppState;
import app2.Settings;
import gui.DocumentPanel;
import gui.FocusManager;
import gui.LayoutMetrics;
import gui.palette.PalettePane;
import gui.palette.PalettePanel;
import gui.palette.ToolButton;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedCheckBox;
import gui.palette.TranslatedComboBox;
import app.editor.CommandProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * Each control is created lazily by its create method, so a repeated call returns the same
 * instance and populateToolBar can re-add it after removeAll.
 */
public class CalculPalette extends PalettePanel {

    private TranslatedButton calculButton = null;
    private TranslatedButton approxButton = null;
    private ToolButton decimalFractionButton = null;
    private ToolButton toDecimalButton = null;
    private TranslatedButton duplicateButton = null;
    private TranslatedCheckBox simplifyButton = null;
    private TranslatedComboBox typeCombo = null;
    private TranslatedComboBox dynamicAlgebraCombo = null;
    private TranslatedComboBox explainCombo = null;
    private TranslatedCheckBox duplicateWhenButton = null;
    /**
     * Running x cursor for the top row during layout. After populateToolBar it holds the final
     * toolbar width (at least 440), and updateSize adds 16 to it for the panel width.
     */
    private int topX;
    /**
     * Running x cursor for the second row, reset to 2 when the tenth component is placed.
     */
    private int bottomX;
    private JToolBar toolBar = null;

    /**
     * Both fields are refreshed from the palette's owner window at the start of every
     * actionPerformed, so commands go to whichever page is active at click time.
     */
    private FocusManager context;
    private DocumentPanel session;
    /**
     * Returned by getTitle as this panel's title.
     */
    public static String paletteName = "calcul";
    
    public CalculPalette(PalettePane palette) {
        super();
        // Assigned before initLayout because the layout chain ends in updateSize, which writes
        // into the palette's width and height arrays through getPalette().
        this.palette = palette;
        // Null layout: every position below is set explicitly with setBounds or setLocation.
        this.setLayout(null);
        initLayout();
    }

    /**
     * Adds the toolbar to the panel.
     */
    private void initLayout() {
        this.add(this.createToolBar());
    }

    private JToolBar createToolBar() {
        // A second call returns the existing toolbar without rebuilding it.
        if (toolBar == null) {
            toolBar = new JToolBar();
            // Provisional bounds; populateToolBar replaces them with the measured width and a
            // height of 72.
            toolBar.setBounds(0, 0, 200, 80);
            toolBar.setLayout(null);
            Dimension size = new Dimension(LayoutMetrics.getMainWidth(),
                    LayoutMetrics.getSideWidth());
            toolBar.setPreferredSize(size);
            toolBar.setMaximumSize(size);
            toolBar.setFocusable(false);
            toolBar.setFloatable(false);
            toolBar.setBackground(ToolButton.BACKGROUND_COLOR);
            populateToolBar();
        }
        return toolBar;
    }

    private void populateToolBar() {
        // Clearing first keeps the fixed component order that the index-based row split below
        // depends on.
        toolBar.removeAll();
        toolBar.add(this.createTypeCombo());
        
        toolBar.add(this.createSimplifyButton());
        toolBar.add(this.createCalculButton());
        toolBar.add(this.createApproxButton());
        JSeparator firstDeco = new JSeparator(JSeparator.VERTICAL);
        firstDeco.setSize(LayoutMetrics.separatorSize);
        toolBar.add(firstDeco);
        toolBar.add(this.createDecimalFractionButton());
        toolBar.add(this.createToDecimalButton());
        
        JSeparator secondDeco = new JSeparator(JSeparator.VERTICAL);
        secondDeco.setSize(LayoutMetrics.separatorSize);
        toolBar.add(secondDeco);
        toolBar.add(this.createDuplicateButton());
        toolBar.add(this.createDuplicateWhenButton());
        
        JSeparator thirdDeco = new JSeparator(JSeparator.VERTICAL);
        thirdDeco.setSize(LayoutMetrics.separatorSize);
        toolBar.add(thirdDeco);
        toolBar.add(this.createDynamicAlgebraCombo());
        
        JSeparator fourthDeco = new JSeparator(JSeparator.VERTICAL);
        fourthDeco.setSize(LayoutMetrics.separatorSize);
        toolBar.add(fourthDeco);
        toolBar.add(this.createExplainCombo());
        
        int gapX = 3;
        // Both rows start at x = 2 (gapX - 1), and each component moves its row's cursor by its
        // width plus 3.
        topX = gapX - 1;
        JComponent comp;

        // the first nine components form the top row, the others the second row
        for (int index = 0; index < toolBar.getComponentCount(); index++) {
            comp = (JComponent) toolBar.getComponent(index);
            // No control can take keyboard focus.
            comp.setFocusable(false);
            if (index < 9) {
                if (comp == typeCombo) {
                    // The 24-pixel-high combo is placed (36 - 24) / 2 = 6 pixels down, which
                    // centers it against the 36-pixel buttons.
                    comp.setLocation(topX, 6);
                } else {
                    comp.setLocation(topX, 0);
                }
                topX += comp.getWidth() + 3;
            } else if (index == 9) {
                bottomX = gapX - 1;
                if (comp == dynamicAlgebraCombo) {
                    // On the second row, combos sit at y = 40, 4 pixels lower than the check box
                    // and separators at y = 36.
                    comp.setLocation(bottomX, 36 + 4);
                } else if (comp == explainCombo) {
                    comp.setLocation(bottomX, 36 + 4);
                } else {
                    comp.setLocation(bottomX, 36);
                }
                bottomX += comp.getWidth() + 3;
            } else {
                if (comp == dynamicAlgebraCombo) {
                    comp.setLocation(bottomX, 36 + 4);
                } else if (comp == explainCombo) {
                    comp.setLocation(bottomX, 36 + 4);
                } else {
                    comp.setLocation(bottomX, 36);
                }
                bottomX += comp.getWidth() + 3;
            }
        }
        // Width is the longer row but never under 440; rows ending at 400 and 380 give 440 and a
        // toolbar 442 wide.
        topX = Math.max(topX, bottomX);
        topX = Math.max(topX, 440);
        toolBar.setBounds(0, 0, topX + 2, 72);
        updateSize();
    }

    private TranslatedComboBox createDynamicAlgebraCombo() {
        if (dynamicAlgebraCombo == null) {
            // The same array serves as translation keys and as sent labels, so the option sent
            // equals the key. The index order is what syncFromOptions selects: 0 in compact mode,
            // otherwise retryLimit + 1.
            String[] choices = { "SansAlgDyn", "AlgDynBasique", "AlgDynFaible",
                    "AlgDynMoyen", "AlgDynFort" };
            DefaultComboBoxModel def = new DefaultComboBoxModel(choices);
            dynamicAlgebraCombo = new TranslatedComboBox(choices, choices);
            dynamicAlgebraCombo.setModel(def);
            // Only width and height matter here; populateToolBar overwrites the location.
            dynamicAlgebraCombo.setBounds(31, 0, 240, 24);
            dynamicAlgebraCombo.addActionListener(this);
        }
        return dynamicAlgebraCombo;
    }

    private TranslatedComboBox createTypeCombo() {
        if (typeCombo == null) {
            String[] simpleChoices = { "calculs_entiers", "calculs_decimaux",
                    "calculs_rationnels" };
            String[] choices = { "entiers", "decimaux", "rationnels" };
            DefaultComboBoxModel def = new DefaultComboBoxModel(simpleChoices);
            // The model is built from simpleChoices, which actionPerformed also sends (the
            // combo's labels); choices are the keys translated on refresh. Both arrays must keep
            // the same length and order.
            typeCombo = new TranslatedComboBox(choices, simpleChoices);
            typeCombo.setModel(def);
            typeCombo.setBounds(31, 0, 160, 24);
            typeCombo.addActionListener(this);
        }
        return typeCombo;
    }

    private TranslatedComboBox createExplainCombo() {
        if (explainCombo == null) {
            String[] simpleChoices = { "expliquer_algebre_dynamique0",
                    "expliquer_algebre_dynamique",
                    "expliquer_algebre_dynamique2",
                    "decrire_geste_algebre_dynamique" };
            // actionPerformed sends the label (simpleChoices); index 0 is translated from
            // "ne_pas_expliquer" while it sends "expliquer_algebre_dynamique0".
            String[] choices = { "ne_pas_expliquer",
                    "expliquer_algebre_dynamique",
                    "expliquer_algebre_dynamique2",
                    "decrire_geste_algebre_dynamique" };
            DefaultComboBoxModel def = new DefaultComboBoxModel(simpleChoices);
            explainCombo = new TranslatedComboBox(choices, simpleChoices);
            explainCombo.setModel(def);
            explainCombo.setBounds(31, 0, 280, 24);
            explainCombo.addActionListener(this);
        }
        return explainCombo;
    }

    private TranslatedCheckBox createSimplifyButton() {
        if (simplifyButton == null) {
            // Toggling sends the "traiter_termes_semblables" option from actionPerformed;
            // syncFromOptions sets its state from Settings.enableHints.
            simplifyButton = new TranslatedCheckBox("2x\u00b2+3x\u00b2=5x\u00b2"); //$NON-NLS-1$
            simplifyButton.setBounds(0, 0, 90, 36);
            simplifyButton.addActionListener(this);
            simplifyButton.setBackground(ToolButton.BACKGROUND_COLOR);
        }
        return simplifyButton;
    }

    private TranslatedCheckBox createDuplicateWhenButton() {
        if (duplicateWhenButton == null) {
            // Toggling sends the "dupliquer_quand_calculs" option; syncFromOptions sets its state
            // from Settings.smoothing.
            duplicateWhenButton = new TranslatedCheckBox(
                    "dupliquer_quand_calculs"); //$NON-NLS-1$
            duplicateWhenButton.setBounds(0, 0, 190, 36);
            duplicateWhenButton.addActionListener(this);
            duplicateWhenButton.setBackground(ToolButton.BACKGROUND_COLOR);
        }
        return duplicateWhenButton;
    }

    private TranslatedButton createDuplicateButton() {
        if (duplicateButton == null) {
            duplicateButton = new TranslatedButton(""); //$NON-NLS-1$
            // The icon is loaded as a classpath resource through MainToolBar.class, and the button
            // text stays empty.
            duplicateButton.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/dupliquer.png"))); //$NON-NLS-1$
            duplicateButton.setBounds(0, 0, 32, 36);
            duplicateButton.addActionListener(this);
            duplicateButton.setBackground(ToolButton.BACKGROUND_COLOR);
            duplicateButton.setTooltipKey("tip_dupliquer");
        }
        return duplicateButton;
    }

    private ToolButton createToDecimalButton() {
        if (toDecimalButton == null) {
            // Shows the text "toDec" instead of an icon and makes actionPerformed send calculer
            // with argument "-2".
            toDecimalButton = new ToolButton("toDec", "", 'M'); //$NON-NLS-1$
            toDecimalButton.setBounds(0, 0, 32, 36);
            toDecimalButton.addActionListener(this);
            this.toDecimalButton.setTooltip("tip_en_decimal");
        }
        return toDecimalButton;
    }

    private ToolButton createDecimalFractionButton() {
        if (decimalFractionButton == null) {
            decimalFractionButton = new ToolButton(
                    "", "", 'M'); //$NON-NLS-1$
            // Clicking sends calculer with argument "-3".
            decimalFractionButton.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/decFrac.png"))); //$NON-NLS-1$
            decimalFractionButton.setBounds(0, 0, 32, 36);
            decimalFractionButton.addActionListener(this);
            this.decimalFractionButton.setTooltip("tip_en_fraction");
        }
        return decimalFractionButton;
    }

    private TranslatedButton createApproxButton() {
        if (approxButton == null) {
            approxButton = new TranslatedButton(""); //$NON-NLS-1$
            // Sends calculer with "-1", where the calcul button below sends "1".
            approxButton.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/calcul_approche.png"))); //$NON-NLS-1$
            approxButton.setBounds(0, 0, 32, 36);
            approxButton.addActionListener(this);
            approxButton.setBackground(ToolButton.BACKGROUND_COLOR);
            approxButton.setTooltipKey("tip_calcul_approche");
        }
        return approxButton;
    }

    private TranslatedButton createCalculButton() {
        if (calculButton == null) {
            calculButton = new TranslatedButton(""); //$NON-NLS-1$
            calculButton.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/calcul.png"))); //$NON-NLS-1$
            calculButton.setBounds(0, 0, 32, 36);
            calculButton.addActionListener(this);
            calculButton.setBackground(ToolButton.BACKGROUND_COLOR);
            calculButton.setTooltipKey("tip_calcul_exact");
        }
        return calculButton;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The owner window and active page are fetched per event rather than cached at
        // construction.
        this.context = palette.getOwnerWindow();
        session = context.getActivePage();
        CommandProcessor slot = null;
        // The four calculation buttons share the calculer command and differ only by argument:
        // calcul "1", approx "-1", toDecimal "-2", decimalFraction "-3".
        if (source == calculButton) {
            slot = new CommandProcessor(session.currentDocument, "calculer", "1", "", 0, 0);
        } else if (source == approxButton) {
            slot = new CommandProcessor(session.currentDocument, "calculer", "-1", "", 0, 0);
        } else if (source == dynamicAlgebraCombo && dynamicAlgebraCombo.getSelectedIndex() > -1) {
            slot = new CommandProcessor(session.currentDocument, "options", dynamicAlgebraCombo.labels[dynamicAlgebraCombo.getSelectedIndex()], "", 0, 0);
        } else if (source == typeCombo && typeCombo.getSelectedIndex() > -1) {
            slot = new CommandProcessor(session.currentDocument, "options", typeCombo.labels[typeCombo.getSelectedIndex()], "", 0, 0);
        } else if (source == explainCombo && explainCombo.getSelectedIndex() > -1) {
            slot = new CommandProcessor(session.currentDocument, "options", explainCombo.labels[explainCombo.getSelectedIndex()], "", 0, 0);
        } else if (source == toDecimalButton) {
            slot = new CommandProcessor(session.currentDocument, "calculer", "-2", "", 0, 0);
        } else if (source == decimalFractionButton) {
            slot = new CommandProcessor(session.currentDocument, "calculer", "-3", "", 0, 0);
        } else if (source == simplifyButton) {
            slot = new CommandProcessor(session.currentDocument, "options", "traiter_termes_semblables", "", 0, 0);
        } else if (source == duplicateWhenButton) {
            slot = new CommandProcessor(session.currentDocument, "options", "dupliquer_quand_calculs", "", 0, 0);
        } else if (source == duplicateButton) {
            slot = new CommandProcessor(session.currentDocument, "edite", "dupliquer", "", 0, 0);
        }
        
        // Nothing happens when the source matched no branch (slot stays null) or when process()
        // returns false; only a processed command reaches the page.
        if (slot != null && slot.process()) {
            session.processAction(slot);
        }
        
    }
    
    public void updateSize() {
        // The panel is 16 pixels wider than topX; the palette records height 74 while the panel
        // itself is sized 83 high. Example: topX 440 gives width 456.
        Dimension dim = new Dimension(2 + this.topX + 14, 72 + 2);
        this.setSize(new Dimension(2 + this.topX + 14, 72 + 11));
        // On macOS the recorded height is fixed at 104 instead.
        if (AppState.macOs) {
            this.getPalette().heights[1] = 104;
        } else {
            this.getPalette().heights[1] = (int) dim.getHeight();
        }
        this.getPalette().widths[1] = (int) dim.getWidth();
    }

    @Override
    public String getTitle() {
        return paletteName;
    }

    
    /**
     * Sets the controls from the current options without notifying the listeners.
     */
    public void syncFromOptions() {
        // Combo setSelectedIndex fires action events, so without detaching them each sync would
        // send options commands back to the document.
        dynamicAlgebraCombo.removeActionListener(this);
        explainCombo.removeActionListener(this);
        typeCombo.removeActionListener(this);
        duplicateWhenButton.removeActionListener(this);
        simplifyButton.removeActionListener(this);
        
        duplicateWhenButton.setSelected(Settings.smoothing);
        simplifyButton.setSelected(Settings.enableHints);
        
        // A scale outside 0..2 falls back to index 1, and scale 2 with snapping on selects index
        // 3. Example: scale 5 gives index 1, scale 2 with snap gives 3.
        int scale = 1;
        if (Settings.scale < 3 && Settings.scale > -1) {
            scale = Settings.scale;
        }
        if (scale == 2 && Settings.snapEnabled) {
            explainCombo.setSelectedIndex(3);
        } else {
            explainCombo.setSelectedIndex(scale);
        }
        int decimals = Settings.decimals;
        // Compact mode picks the first entry; otherwise a retry limit of 0 selects index 1 and a
        // limit of 3 selects index 4, the last.
        if (Settings.compactMode) {
            dynamicAlgebraCombo.setSelectedIndex(0);
        } else {
            dynamicAlgebraCombo.setSelectedIndex(Settings.retryLimit + 1);
        }
        // Settings.decimals values 5, 6 and 7 select the three entries in order; 4 gives -1, which
        // clears the selection.
        typeCombo.setSelectedIndex(Settings.decimals - 5);
        
        // The same five listeners removed above are reattached, so later user changes are sent
        // again.
        dynamicAlgebraCombo.addActionListener(this);
        explainCombo.addActionListener(this);
        typeCombo.addActionListener(this);
        duplicateWhenButton.addActionListener(this);
        simplifyButton.addActionListener(this);
    }
}
