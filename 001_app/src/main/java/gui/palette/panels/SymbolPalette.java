/*
 * Shows two rows of mathematical symbol buttons. The top toolbar holds the number-set letters, the
 * two interval buttons, membership, subset, union, intersection and infinity. The bottom one holds
 * logic and quantifier (∀, ∃) buttons plus four buttons drawn with SymbolPainter. initLayout
 * builds both toolbars; each places its buttons edge to edge from x = 2 and calls updateSize2.
 * updateSize2 sizes the panel to the wider row and records that size at index 4 of the palette's
 * arrays. updateSize then paints the symbol images into the buttons that carry no text, with
 * AppState.enableRotate switched on only for that painting.
 */
package gui.palette.panels;

import app.format.TagKeys;
import app2.AppState;
import gui.LayoutMetrics;
import gui.palette.PalettePane;
import gui.palette.PalettePanel;
import gui.palette.ToolButton;
import render.SymbolPainter;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JToolBar;

public class SymbolPalette extends PalettePanel {

    private JToolBar topBar = null;
    private JToolBar bottomBar = null;
    /**
     * Next free x on each toolbar after layout, which is that row's used width; updateSize2 takes
     * the larger of the two.
     */
    private int topNextX = 0;
    private int bottomNextX = 0;
    private ToolButton reals = null;
    private ToolButton rationals = null;
    private ToolButton naturals = null;
    private ToolButton integers = null;
    private ToolButton complexes = null;
    private ToolButton forall = null;
    private ToolButton exists = null;
    private ToolButton subset = null;
    private ToolButton element = null;
    private ToolButton notElement = null;
    private ToolButton intersection = null;
    private ToolButton union = null;
    private ToolButton pairInterval = null;
    private ToolButton closedInterval = null;
    private ToolButton infinity = null;
    private ToolButton andOperator = null;
    private ToolButton orOperator = null;
    private ToolButton logicAndButton = null;
    private ToolButton logicOrButton = null;
    private ToolButton trueButton = null;
    private ToolButton falseButton = null;
    private ToolButton emptySetButton = null;
    private ToolButton notButton = null;
    private ToolButton swapButton = null;
    private ToolButton transformButton = null;
    private ToolButton equivalenceButton = null;
    private ToolButton impliesButton = null;
    /**
     * Returned by getTitle as the panel title.
     */
    public static String symbolList = "\u2200 \u2208 \u211d [0;1] \u21d2";

     private Dimension symbolSize = null;

    public SymbolPalette(PalettePane rp) {
        super();
        // The palette is set before initLayout because updateSize2, reached while the toolbars are
        // built, writes into the palette's size arrays.
        this.setPalette(rp);
        initLayout();
    }

    /**
     * Builds the two toolbars of the panel.
     */
    private void initLayout() {
        // These initial sizes are replaced by updateSize2 once both rows are measured.
        symbolSize = new Dimension(32, 30);
        Dimension size = new Dimension(LayoutMetrics.getMainWidth(),
                LayoutMetrics.getSideWidth());
        this.setSize(size);
        this.setPreferredSize(size);
        this.setLayout(null);
        // updateSize dereferences buttons that only exist once both bars are built, so it must
        // come after these two adds.
        this.add(this.createTopBar());
        this.add(this.createBottomBar());
        updateSize();
        this.setBackground(ToolButton.BACKGROUND_COLOR);
    }

    private JToolBar createTopBar() {
        if (topBar == null) {
            topBar = new JToolBar();
            topBar.setFloatable(false);
            topBar.setLocation(0, 0);
            // The top bar is the main width plus 1 wide and 37 pixels high at y = 0.
            topBar.setBounds(new Rectangle(0, 0, LayoutMetrics.getMainWidth() + 1, 36 + 1));
            topBar.setLayout(null);
            topBar.add(this.createEmptySetButton());
            topBar.add(this.createNaturalsButton());
            topBar.add(this.createIntegersButton());
            topBar.add(this.createRationalsButton());
            topBar.add(this.createRealsButton());
            topBar.add(this.createComplexesButton());

            topBar.add(this.createPairIntervalButton());
            topBar.add(this.createClosedIntervalButton());

            topBar.add(this.createElementButton());
            topBar.add(this.createNotElementButton());
            topBar.add(this.createSubsetButton());
            topBar.add(this.createIntersectionButton());
            topBar.add(this.createUnionButton());
          
            topBar.add(this.createInfinityButton());

            topBar.setBackground(ToolButton.BACKGROUND_COLOR);
            // Buttons are placed edge to edge with no gap from x = 2, each advancing by its own
            // width. Explicitly sized buttons therefore shift everything after them: a 48-wide
            // interval button at x = 100 puts the next one at 148.
            topNextX = 2;
            ToolButton comp;
            for (int index = 0; index < topBar.getComponentCount(); index++) {
                comp = (ToolButton) topBar.getComponent(index);
                comp.setLocation(topNextX, 0);
                topNextX += comp.getWidth();
            }
            // bottomBar is still null here, so updateSize2 sizes the panel to the top row alone.
            updateSize2();
        }

        return topBar;
    }

    private JToolBar createBottomBar() {
        if (bottomBar == null) {
            bottomBar = new JToolBar();
            bottomBar.setFloatable(false);
            bottomBar.setLocation(0, 36 - 7);
            int y = 36;
            // Placed at y = 36, directly under the top bar, and 37 pixels high (y + 1).
            bottomBar.setBounds(new Rectangle(0, y, LayoutMetrics.getMainWidth() + 1, y + 1));
            bottomBar.setLayout(null);
            bottomBar.add(this.createAndButton());
            bottomBar.add(this.createLogicAndButton());
            bottomBar.add(this.createOrButton());
            bottomBar.add(this.createLogicOrButton());
            bottomBar.add(this.createNotButton());
            bottomBar.add(this.createTrueButton());
            bottomBar.add(this.createFalseButton());
            bottomBar.add(this.createForallButton());
            bottomBar.add(this.createExistsButton());

            bottomBar.add(this.createImpliesButton());
            bottomBar.add(this.createEquivalenceButton());
            bottomBar.add(this.createTransformButton());
            bottomBar.add(this.createSwapButton());
            bottomBar.setBackground(ToolButton.BACKGROUND_COLOR);
            bottomNextX = 2;
            ToolButton comp;
            for (int index = 0; index < bottomBar.getComponentCount(); index++) {
                comp = (ToolButton) bottomBar.getComponent(index);
                comp.setLocation(bottomNextX, 0);
                bottomNextX += comp.getWidth();
            }
        }
        // Runs on every call, even when the bar already existed; with both bars present the panel
        // width is the larger cursor.
        updateSize2();
        return bottomBar;
    }

    private ToolButton createFalseButton() {
        if (falseButton == null) {
            falseButton = new ToolButton("faux", "faxux", 'M');
            // Width fixed at 40 with the scaled height for 100; the layout loop advances the next
            // button's x by this width.
            falseButton.setSize(40, LayoutMetrics.getScaledIconHeight(100));
        }
        return falseButton;
    }

    private ToolButton createTrueButton() {
        if (trueButton == null) {
            trueButton = new ToolButton("vrai", "vraxix", 'M');
            // Width fixed at 74, the widest explicit size on the bottom row.
            trueButton.setSize(74, LayoutMetrics.getScaledIconHeight(100));
        }
        return trueButton;
    }

    private ToolButton createLogicOrButton() {
        if (logicOrButton == null) {
            // Empty text: the symbol is painted into this button later by updateSize.
            logicOrButton = new ToolButton("", "lxoyrx", 'M');
        }
        return logicOrButton;
    }

    private ToolButton createLogicAndButton() {
        if (logicAndButton == null) {
            logicAndButton = new ToolButton("", "lxaxnyd", 'M');
        }
        return logicAndButton;
    }

    private ToolButton createOrButton() {
        if (orOperator == null) {
            orOperator = new ToolButton("ou", "yoxrx", 'M');
        }
        return orOperator;
    }

    private ToolButton createAndButton() {
        if (andOperator == null) {
            andOperator = new ToolButton("et", "andnatxx", 'M');
        }
        return andOperator;
    }

    private ToolButton createInfinityButton() {
        if (infinity == null) {
            infinity = new ToolButton("", "ixnxfxy", 'M');
        }
        return infinity;
    }

    private ToolButton createEmptySetButton() {
        if (emptySetButton == null) {
            emptySetButton = new ToolButton("", "vxixd", 'M');
        }
        return emptySetButton;
    }

    private ToolButton createUnionButton() {
        if (union == null) {
            union = new ToolButton("", "uxnxion", 'M');
        }
        return union;
    }

    private ToolButton createTransformButton() {
        if (transformButton == null) {
            transformButton = new ToolButton("", "xlxyr", 'M');
        }
        return transformButton;
    }

    private ToolButton createEquivalenceButton() {
        if (equivalenceButton == null) {
            equivalenceButton = new ToolButton("", "exqxixv", 'M');
        }
        return equivalenceButton;
    }

    private ToolButton createImpliesButton() {
        if (impliesButton == null) {
            impliesButton = new ToolButton("", "ixmxp", 'M');
        }
        return impliesButton;
    }

    private ToolButton createSwapButton() {
        if (swapButton == null) {
            swapButton = new ToolButton("", "xrxr", 'M');
        }
        return swapButton;
    }

    private ToolButton createNotButton() {
        if (notButton == null) {
            notButton = new ToolButton("", "nxoxt", 'M');
        }
        return notButton;
    }

    private ToolButton createIntersectionButton() {
        if (intersection == null) {
            intersection = new ToolButton("", "ixnxtxexr", 'M');
        }
        return intersection;
    }

    private ToolButton createNotElementButton() {
        if (notElement == null) {
            notElement = new ToolButton("\u2209", "nmxxemx", 'M');
        }
        return notElement;
    }

    private ToolButton createComplexesButton() {
        if (complexes == null) {
            complexes = new ToolButton("\u2102", "cxpxl", 'M');
        }
        return complexes;
    }

    private ToolButton createIntegersButton() {
        if (integers == null) {
            integers = new ToolButton("\u2124", "ixnxtxe", 'M');
        }
        return integers;
    }

    private ToolButton createNaturalsButton() {
        if (naturals == null) {
            naturals = new ToolButton("\u2115", "nxaxt", 'M');
        }
        return naturals;
    }

    private ToolButton createRationalsButton() {
        if (rationals == null) {
            rationals = new ToolButton("\u211a", "rxaxt", 'M');
        }
        return rationals;
    }

    private ToolButton createRealsButton() {
        if (reals == null) {
            reals = new ToolButton("\u211d", "rxexaxl", 'M');
        }
        return reals;
    }

    private ToolButton createForallButton() {
        if (forall == null) {
            forall = new ToolButton("\u2200", "fxoxrxa", 'M');
        }
        return forall;
    }

    private ToolButton createExistsButton() {
        if (exists == null) {
            exists = new ToolButton("\u2203", "exxxi", 'M');
        }
        return exists;
    }

    private ToolButton createSubsetButton() {
        if (subset == null) {
            Dimension minSize = new Dimension(40, 20);
            subset = new ToolButton("\u2282", "ixnxc", 'M');
            subset.setMinimumSize(minSize);
        }
        return subset;
    }

    private ToolButton createElementButton() {
        if (element == null) {
            Dimension minSize = new Dimension(18, 26);
            element = new ToolButton("\u2208", "mxexm", 'M');
            element.setMinimumSize(minSize);
        }
        return element;
    }

    private ToolButton createPairIntervalButton() {
        if (pairInterval == null) {
            pairInterval = new ToolButton("{1 ; 2}", "sxext", 'M');
            // Width is 1.5 times the scaled icon width, truncated to int, so a scaled width of 33
            // gives 49 (from 49.5); height stays the scaled icon height.
            pairInterval
                    .setSize(
                            (int) (LayoutMetrics
                                    .getScaledIconWidth(pairInterval.size) * 1.5),
                            LayoutMetrics.getScaledIconHeight(pairInterval.size));
        }
        return pairInterval;
    }

    private ToolButton createClosedIntervalButton() {
        if (closedInterval == null) {
            closedInterval = new ToolButton("[0 ; 1]", "ixtxv", 'M');
            closedInterval
                    .setSize(
                            (int) (LayoutMetrics
                                    .getScaledIconWidth(closedInterval.size) * 1.5),
                            LayoutMetrics.getScaledIconHeight(closedInterval.size));
        }
        return closedInterval;
    }

    /**
     * Renders the symbols drawn on the buttons.
     */
    public void updateSize() {
        // The global rotate flag is set only around these renderings and reset at the end of the
        // method.
        AppState.enableRotate = true;
        // setTextAndRender takes a markup expression; the logic operators use 55 and the set
        // symbols 65.
        logicOrButton.setTextAndRender(
                "{logicOr a b}", 55);
        logicAndButton.setTextAndRender(
                "{logicAnd a b}", 55);
        notButton.setTextAndRender(
                "{logicNot a}", 55);
        infinity.setTextAndRender(
                "{infinity}", 65);
        emptySetButton.setTextAndRender(
                "{empty}", 65);
        union.setTextAndRender(
                "{union @ @}", 65);
        intersection.setTextAndRender(
                "{intersect @ @}", 65);
        // The drawing arguments come from the button's current size: width/4, height/2, width/2,
        // height/2, height/2, so a 32x30 button gives 8, 15, 16, 15, 15.
        SymbolPainter.drawBusBar(transformButton.getBufferGraphics(),
                TagKeys.tagGaucheDroite, transformButton.getWidth()
                        / 4, transformButton.getHeight() / 2,
                transformButton.getWidth() / 2, transformButton.getHeight() / 2,
                transformButton.getHeight() / 2, 1.0F, 1.0F,
                55);
        // Same size-derived values as the transform button, drawn with a different tag.
        SymbolPainter.drawBusBar(swapButton.getBufferGraphics(),
                TagKeys.tagDroite, swapButton.getWidth()
                        / 4, swapButton.getHeight() / 2,
                swapButton.getWidth() / 2, swapButton.getHeight() / 2,
                swapButton.getHeight() / 2, 1.0F, 1.0F,
                55);
        // drawTerminalPair takes the same size-derived values, without the two 1.0F factors.
        SymbolPainter.drawTerminalPair(impliesButton.getBufferGraphics(),
                TagKeys.tagImplique,impliesButton.getWidth()
                / 4, impliesButton.getHeight() / 2,
        impliesButton.getWidth() / 2, impliesButton.getHeight() / 2,
        impliesButton.getHeight() / 2, 
                55);
// Same call as for the implies button, with the equivalence tag.
SymbolPainter.drawTerminalPair(equivalenceButton.getBufferGraphics(),
        TagKeys.tagEquivalent,equivalenceButton.getWidth()
        / 4, equivalenceButton.getHeight() / 2,
equivalenceButton.getWidth() / 2, equivalenceButton.getHeight() / 2,
equivalenceButton.getHeight() / 2, 
        55);
        AppState.enableRotate = false;
    }

    @Override
    public String getTitle() {
        return symbolList;
    }

    /**
     * Resizes the panel to fit its toolbars and records the size in the palette.
     */
    public void updateSize2() {
        // Picks which cursor counts: only the bottom one while topBar is null, only the top one
        // while bottomBar is null, else the larger of the two.
        int bigX;
        if (topBar == null)
            bigX = bottomNextX;
        else if (bottomBar == null)
            bigX = topNextX;
        else
            bigX = Math.max(topNextX, bottomNextX);
        // Height is fixed at 74 whatever the rows contain.
        Dimension dim = new Dimension(bigX, 72 + 2);
        this.setSize(dim);
        // On macOS the recorded height is 104 instead; the width goes in at index 4 either way.
        if (AppState.macOs) {
            this.getPalette().heights[4] = 104;
        } else {
            this.getPalette().heights[4] = (int) dim.getHeight();
        }
       this.getPalette().widths[4] = (int)dim.getWidth();
    }
 }
