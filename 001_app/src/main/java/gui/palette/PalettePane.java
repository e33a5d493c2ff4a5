/*
 * Builds a six-tab palette strip and keeps its size matched to the selected tab. The constructor
 * builds the tabbed pane with one lazily created panel per tab, and each panel is given this pane
 * so its buttons can find the active document through getController. Each tab index maps to one
 * entry of widths and heights. Selecting a tab fires stateChanged, which passes that pair to
 * resizeTab to size both this pane and the tabbed pane. The other public methods forward refresh
 * and display requests to specific tab panels, and the one-line aliases at the end delegate to
 * them.
 */
package gui.palette;

import app.format.MathElement;

import app2.AppState;
import app2.Messages;

import gui.ActivatableComponent;
import gui.DocumentPanel;
import gui.FocusManager;
import gui.LayoutMetrics;
import gui.dialog.BasePanel;
import gui.dialog.ItemSelectorPanel;
import gui.dialog.LogoPanel;
import gui.palette.panels.CalculPalette;
import gui.palette.panels.FunctionPalette;
import gui.palette.panels.MainToolBar;
import gui.palette.panels.OperatorPalette;
import gui.palette.panels.SymbolPalette;
import gui.palette.panels.SymbolPanel;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PalettePane extends JPanel implements ActivatableComponent, ChangeListener {

   private DocumentPanel controller;

   private TranslatedTabbedPane tabs;

   private ItemSelectorPanel owner;

   /**
    * Source of the active page that getController returns; set only by the constructor.
    */
   private FocusManager ownerWindow = null;

   private MainToolBar expressionTab;

   private CalculPalette functionTab;

   private OperatorPalette operatorTab = null;

   private SymbolPanel alphanumericTab = null;

   private SymbolPalette setTab = null;

   private FunctionPalette logicTab = null;

   private BasePanel otherTab = null;

   /**
    * Per-tab content height and width, indexed like the tabs; on macOS createTabs raises every
    * height to 104.
    */
   public int[] heights = {82,82,82,82,82,82};
   public int[] widths = {620,620,620,620,620,620};

   /**
    * Left edge that resizeTab uses when placing this pane; the top edge is fixed at 55.
    */
   public int offsetX = 0;

   public PalettePane(FocusManager ownerWindow) {
      this.ownerWindow = ownerWindow;
      buildLayout();
      setOpaque(false);
   }

   private void buildLayout() {
      setPreferredSize(new Dimension(801,120));
      // Absolute positioning: the tabbed pane's bounds are set by hand here and in resizeTab.
      setLayout(null);
      add(createTabs());

      // Must follow add(createTabs()), because resizeTab sizes the tabs field, which stays null
      // until createTabs runs.
      resizeTab(widths[0], heights[0]);

   }

   private JTabbedPane createTabs() {
      if (tabs == null) {
         tabs = new TranslatedTabbedPane();
         if (AppState.macOs) {
            for (int i =0; i < heights.length; i++) {
               heights[i] = 104;
            }
            tabs.setBounds(0,0,LayoutMetrics.getMainWidth(),104);
         } else {
            // When called from the constructor the pane has no size yet, so the tabs start at zero
            // size until resizeTab gives them their real size.
            tabs.setBounds(0,0,getWidth(),getHeight());
         }
         // The order of these calls fixes the tab indices that stateChanged and refreshSelectedTab
         // use to read widths and heights.
         tabs.addTab(Messages.translate("accueil"),createExpressionTab());
         tabs.addTab(Messages.translate("calcul"),createFunctionTab());
         tabs.addTab(Messages.translate("operateurs"),createOperatorTab());
         tabs.addTab(Messages.translate("alphanumerique"),createAlphanumericTab());
         // This tab holds the SymbolPalette stored in setTab, and the next tab holds the
         // FunctionPalette stored in logicTab.
         tabs.addTab(Messages.translate("ensembles-logique"),createLogicTab());
         tabs.addTab(Messages.translate("fonctions-autres"),createOtherTab());
         // Registered after all tabs are added, so selecting the first tab while tabs are being
         // added does not call resizeTab.
         tabs.addChangeListener(this);
         tabs.setOpaque(false);
         tabs.setFocusable(false);
      }
      return tabs;
   }



   private OperatorPalette createOperatorTab() {
      if (operatorTab == null) {
         operatorTab = new OperatorPalette(this);
         operatorTab.setVisible(true);
      }
      return operatorTab;
   }

  public DocumentPanel getController() {
    // Returns the owner window's active page, not the controller field that setController sets.
    return ownerWindow.activePage;
  }

  /**
   * Lazily builds the LogoPanel kept in otherTab; only setPaletteBackground calls this, and the
   * panel is not added as a tab.
   */
  private BasePanel createLayoutTab() {
     if (otherTab == null) {
        otherTab = new LogoPanel(this);
     }
     return otherTab;
   }

   private SymbolPanel createAlphanumericTab() {
      if (alphanumericTab == null) {
         alphanumericTab = new SymbolPanel(this);
         alphanumericTab.setPalette(this);
         alphanumericTab.setVisible(true);
      }
      return alphanumericTab;
   }

   private FunctionPalette createOtherTab() {
      if (logicTab == null) {
         logicTab = new FunctionPalette(this);
         logicTab.setPalette(this);
      }
      return logicTab;
   }

 private SymbolPalette createLogicTab() {
     if (setTab == null) {
        setTab = new SymbolPalette(this);
        setTab.setPalette(this);
     }
     return setTab;
  }

 private MainToolBar createExpressionTab() {
    if (expressionTab == null) {
       expressionTab = new MainToolBar(this);
       expressionTab.setPalette(this);
       expressionTab.setVisible(true);
    }
    return expressionTab;
 }

 private CalculPalette createFunctionTab() {
    if (functionTab == null) {
       functionTab = new CalculPalette(this);
       functionTab.setPalette(this);
    }
    return functionTab;
 }


  @Override
  public void setActive(boolean active) {

  }

  public void setOwner(ItemSelectorPanel owner) {
    this.owner = owner;
  }

  public ItemSelectorPanel getOwner() {
    return owner;
  }


  /**
   * Colours this pane, the tabbed pane and the logo panel; createTabs returns the existing tabbed
   * pane once it is built, so nothing is rebuilt.
   */
  public void setPaletteBackground(Color color) {
    this.setBackground(color);
    this.createTabs().setBackground(color);
    createLayoutTab().setBackground(color);
  }

  public void refreshCurrentTab() {
     // Only the operator tab is updated, whichever tab is selected.
     operatorTab.updateSize();
  }

  /**
   * Clamps the width to a platform minimum and adds 24 to the height; decal is always 0. For
   * example, off macOS widths[0]=620 and heights[0]=82 give a 620 by 106 pane at (offsetX, 55),
   * while on macOS the width rises to 680 and the height becomes 104+24=128.
   */
  public void resizeTab(int w,int h) {
     int decal = 0;
     int minWidth;
     if (AppState.macOs) {
        minWidth = 680;
     } else {
        minWidth =440;
     }

     w = Math.max(w,minWidth);
     setMinimumSize(new Dimension(w,h+decal+24));
     setPreferredSize(new Dimension(w,h+decal+24));
     setBounds(offsetX,55,w,h+decal+24);
     setSize(w,h+decal+24);
     tabs.setSize(w,h+decal+24);
  }

   @Override
   public void stateChanged(ChangeEvent e) {
      // The index picks a pair from widths and heights, so both arrays need one entry per tab
      // (six).
      int index = ((TranslatedTabbedPane) e.getSource()).getSelectedIndex();
      resizeTab(widths[index],heights[index]);

   }

   public FocusManager getOwnerWindow() {
      return ownerWindow;
   }

   public void setExpression(MathElement element) {
      expressionTab.applyProperties(element);
   }

   public void refreshFunctionTab() {
      functionTab.syncFromOptions();

   }

   public void refreshSelectedTab() {
      // Reapplies the size of the selected tab, as stateChanged does, for the current selection.
      resizeTab(widths[tabs.getSelectedIndex()],heights[tabs.getSelectedIndex()]);
   }

   public void setController(DocumentPanel controller) {
      this.controller = controller;

   }

   /**
    * The five one-line methods below are aliases for the methods above.
    */
   public void setCanvas(DocumentPanel controller) { setController(controller); }

   public void refreshTools() { refreshCurrentTab(); }

   public void display(MathElement element) { setExpression(element); }

   public void refreshView() { refreshFunctionTab(); }

   public void resetLayout() { refreshSelectedTab(); }

}
