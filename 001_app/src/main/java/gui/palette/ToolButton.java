/*
 * Palette button that inserts or applies a math element in the active document and also works as
 * an item in ItemSelectorPanel lists. Clicks are routed by the kind of its grandparent, which must
 * be a PaletteHolder. Inside an ItemSelectorPanel the button selects the item and runs its label
 * as a command; inside a plain palette it inserts the label through a CommandProcessor on the
 * controller's current document. A one-letter mode picks the fill and border colours, and hovering
 * and selection swap them. An off-screen ARGB buffer the size of the button receives rendered math
 * and is drawn centred over the normal button painting.
 */
package gui.palette;

import app.editor.CommandProcessor;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormats;
import app.format.Symbol;
import app.format.TextFonts;
import render.ExpressionPainter;

import app2.AppState;
import app2.Messages;

import gui.DocumentPanel;
import gui.LayoutMetrics;
import gui.Refreshable;
import gui.dialog.ItemSelectorPanel;
import gui.dialog.SearchReplacePanel;
import gui.palette.panels.MainToolBar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ToolButton extends JButton implements Refreshable, ActionListener, MouseListener {

   public static final Color HOVER_COLOR = new Color(0xFF, 0xFF, 0x66);
   public static final Color BLUE_GRAY = new Color(0xC7, 0xD8, 0xD8);
   public static final Color BACKGROUND_COLOR = BLUE_GRAY;
   public static final Color LIGHT_GRAY = new Color(0xF0, 0xF0, 0xF0);
   public static final Color DARK_GRAY = new Color(0x33, 0x33, 0x33);
   public static final Color LIGHT_GREEN = new Color(0xE1, 0xFF, 0xE6);
   public static final Color DARK_GREEN = new Color(0x00, 0x59, 0x00);
   public static final Color LIGHT_RED = new Color(0xFF, 0xE5, 0xE5);
   public static final Color DARK_RED = new Color(0x8C, 0x00, 0x00);
   public static final Color LIGHT_CYAN = new Color(0xd8, 0xFF, 0xFF);
   public static final Color BLUE = new Color(0x30, 0x30, 0xF3);
   public static final Color YELLOW = new Color(0xEC, 0xEC, 0x00);
   public static final Border DARK_RED_BORDER_THICK = BorderFactory.createLineBorder(DARK_RED, 2);
   public static final Border DARK_RED_BORDER = BorderFactory.createLineBorder(DARK_RED, 1);
   public static final Border BLUE_BORDER_THICK = BorderFactory.createLineBorder(BLUE, 2);
   public static final Border BLUE_BORDER = BorderFactory.createLineBorder(BLUE, 1);
   public static final Border DARK_GRAY_BORDER_THICK = BorderFactory.createLineBorder(DARK_GRAY, 2);
   public static final Border DARK_GRAY_BORDER = BorderFactory.createLineBorder(DARK_GRAY, 1);
   public static final Border DARK_GREEN_BORDER_THICK = BorderFactory.createLineBorder(DARK_GREEN, 2);
   public static final Border DARK_GREEN_BORDER = BorderFactory.createLineBorder(DARK_GREEN, 1);

   /**
    * Off-screen image matching the button size; createBuffer replaces it, so a graphics object
    * from getBufferGraphics goes stale after the buffer is rebuilt.
    */
   private BufferedImage buffer;

   private Graphics2D bufferGraphics;

   /**
    * Command text sent by actionPerformed and performAction; set by setLabelKey or setSymbol.
    */
   protected String label;

   private MathElement action = null;

   /**
    * Message key that refresh translates into the button text.
    */
   private String key;

   private String tooltipKey;

   /**
    * Position passed to ItemSelectorPanel.selectItem; stays -1 until setIndex is called.
    */
   private int index = -1;

   public Border defaultBorder;

   private Color borderColor;

   /**
    * Colour mode letter ('X', 'E', 'M', 'O', 'T' or any other), which applyModeColors,
    * setSelectedStyle and applyBorder each map to colours.
    */
   private char mode = 'O';

   /**
    * Scale value handed to LayoutMetrics to get the icon width and height; 100 unless the
    * five-argument constructor sets it.
    */
   public int size;

   public boolean bordered;

   /**
    * Set by setSelectedStyle and cleared by resetStyle; while it is set, mouseExited keeps the
    * thick selection border.
    */
   public boolean hovered = false;

   public ToolButton() {
      initialize(100);
   }

   public ToolButton(String key) {
      this.key = key;
      setText(key);
      initialize(100);
      bordered = false;
   }

   public ToolButton(String text, String key, char mode) {
      this.mode = mode;
      this.key = text;
      setText(text);
      setLabelKey(key);
      initialize(100);
      bordered = false;
   }

   /**
    * Only this constructor makes a bordered button and stores a math element; the thin border for
    * its mode is applied after initialize.
    */
   public ToolButton(MathElement action, String text, String key, char mode, int size) {
      this.mode = mode;
      this.key = text;
      setText(text);
      setAction(action);
      setLabelKey(key);
      initialize(size);
      bordered = true;
      applyBorder();
   }

   /**
    * Order matters: the size is set before createBuffer because the buffer takes the button's
    * current width and height, and an image with zero width or height cannot be created.
    */
   private void initialize(int size) {
      this.size = size;
      addMouseListener(this);
      setMargin(new Insets(0, 0, 0, 0));
      // At this point bordered is still false, so only the colours change; the constructors set up
      // the border.
      resetStyle();
      setFont(new Font(TextFonts.mathFamily, Font.PLAIN, 14));
      setButtonSize(LayoutMetrics.getScaledIconWidth(size), LayoutMetrics.getScaledIconHeight(size));
      createBuffer();
      setHorizontalTextPosition(SwingConstants.CENTER);
      setVerticalTextPosition(SwingConstants.CENTER);
      this.setFocusable(false);

      this.addActionListener(this);
   }

   public void setButtonSize(int width, int height) {
      Dimension dimension = new Dimension(width, height);
      setPreferredSize(dimension);
      setMinimumSize(dimension);
      setMaximumSize(dimension);
      // setBounds gives the button its real size at once, so getWidth and getHeight are valid
      // before any layout runs.
      setBounds(0, 0, width, height);
   }

   /**
    * Rebuilds the buffer only when the current size differs from the scaled icon size; it does not
    * change the size itself.
    */
   public void resize() {
      if (getWidth() != LayoutMetrics.getScaledIconWidth(size) || getHeight() != LayoutMetrics.getScaledIconHeight(size)) {
         createBuffer();
      }
   }

   public void paint(Graphics g) {
      super.paint(g);
      // Centres the buffer: a 50 by 30 button with a 40 by 30 buffer draws it at x = 25 - 20 = 5,
      // y = 0.
      g.drawImage(buffer, getWidth() / 2 - buffer.getWidth() / 2, getHeight() / 2
         - buffer.getHeight() / 2, this);
   }

   public void createBuffer() {
      buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
      bufferGraphics = (Graphics2D) buffer.getGraphics();
      bufferGraphics.setColor(Color.black);
      bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      bufferGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
   }

   public Graphics2D getBufferGraphics() {
      return bufferGraphics;
   }

   public void setLabelKey(String key) {
      this.label = key;
   }

   public void setSymbol(String key) { setLabelKey(key); }

   public MathElement getElement() {
      return action;
   }

   public void setAction(MathElement action) {
      this.action = action;
   }

   public void applyModeColors() {
      // borderColor set here is read only by the compound border in resetStyle.
      if (mode == 'X') {
         setBackground(YELLOW);
         borderColor = DARK_GRAY;
      } else if (mode == 'E') {
         setBackground(LIGHT_GREEN);
         borderColor = DARK_GREEN;
      } else if (mode == 'M') {
         setBackground(LIGHT_RED);
         borderColor = DARK_RED;
      } else if (mode == 'O') {
         setBackground(LIGHT_GRAY);
         borderColor = DARK_GRAY;
      } else if (mode == 'T') {
         setBackground(LIGHT_CYAN);
         borderColor = BLUE;
      } else {
         setBackground(LIGHT_CYAN);
         borderColor = DARK_GREEN;
      }
   }

   public void setSelectedStyle() {
      applyModeColors();
      hovered = true;

      // Thick border in the mode's colour; modes X and E and any other letter get dark green here,
      // while applyBorder gives X dark gray.
      if(mode == 'M') {
         setBorder(DARK_RED_BORDER_THICK);
      } else if(mode == 'O') {
         setBorder(DARK_GRAY_BORDER_THICK);
      } else if(mode == 'T') {
         setBorder(BLUE_BORDER_THICK);
      } else {
         setBorder(BorderFactory.createLineBorder(DARK_GREEN, 2));
      }

   }

   public void resetStyle() {

      applyModeColors();
      hovered = false;
      if (bordered) {

         // Two nested 1-pixel borders: the mode colour outside, white inside.
         setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor,
                     1), BorderFactory.createLineBorder(Color.white, 1)));
      }
   }

   /**
    * Thin border matching the mode; an unlisted mode removes the border by setting null.
    */
   public void applyBorder() {
      if (mode == 'M') {
         defaultBorder = DARK_RED_BORDER;
      } else if (mode == 'O' || mode == 'X') {
         defaultBorder = DARK_GRAY_BORDER;
      } else if (mode == 'T') {
         defaultBorder = BLUE_BORDER;
      } else if (mode == 'E') {
         defaultBorder = DARK_GREEN_BORDER;
      } else {
         defaultBorder = null;

      }
      setBorder(defaultBorder);
   }

   public void actionPerformed(ActionEvent e) {
      // The grandparent must implement PaletteHolder or this cast fails; ItemSelectorPanel and
      // SearchReplacePanel grandparents are handled on their own.
      PaletteHolder panel = (PaletteHolder) getParent().getParent();
      if (panel instanceof ItemSelectorPanel) {
         ((ItemSelectorPanel) panel).selectItem(index, true);
         performAction("action");
      } else if (panel instanceof SearchReplacePanel) {
         return;
      } else if (this.label == null || this.label.equals("")) {
         // Buttons without a label (chat send, calculation buttons) act through their own
         // listener and have nothing to insert.
         return;
      } else {
         DocumentPanel controller = getPaletteController();
         // Inserts the label into the current document; processAction runs only when process()
         // reports success.
         CommandProcessor fp = new CommandProcessor(controller.currentDocument, "insere", this.label, "", 0, 0);
         if (fp.process()) {
            controller.processAction(fp);
         }
      }
   }

   private DocumentPanel getPaletteController() {
      // Walks from the grandparent to its palette and then to the active page, so the
      // grandparent's palette must already be set.
      return ((PaletteHolder) getParent().getParent()).getPalette().getController();
   }

   public void performAction(String refresh) {
      DocumentPanel controller = getPaletteController();
      AppState.lastError = label;

      // For "arrow" the cell flag is cleared at the button's centre in screen coordinates; for
      // example, a 40-wide, 20-high button at screen (100, 200) gives (120, 210).
      if (refresh.equals("arrow")) {
         int x = getLocationOnScreen().x + getWidth() / 2;
         int y = getLocationOnScreen().y + getHeight() / 2;
         controller.frame.setCellFlag(x, y, false);
      }

      // The command runs unless the state is cancelled, but "action" always runs. When it runs
      // while cancelled, the saved candidates are restored and the popup is hidden first. A
      // "mouse" or "arrow" call while cancelled does nothing here.
      if (!AppState.cancelled || refresh.equals("action")) {
         if (AppState.cancelled) {
            controller.currentDocument.candidates = controller.currentDocument.savedCandidates;
            controller.currentDocument.popupVisible = false;
         }
         CommandProcessor fp = new CommandProcessor(controller.currentDocument, "autrement", this.label, "", 0, 0);
         if (fp.process()) {
            controller.processAction(fp);
         }
      }
   }

   @Override
   public void refresh() {
      // A non-empty key is translated; otherwise the current text is translated in place.
      if (key != null && !(key == ""))  {
         this.setText(Messages.translate(key));
      } else {
         this.setText(Messages.translate(this.getText()));
      }
      // The toDec key replaces its text with an icon chosen by whether the decimal separator
      // prints as a comma.
      if (key != null && key.equals("toDec")) {
         this.setText("");
         if (Symbol.toText(NumberFormats.decimalSeparator).equals(",")) {
            this.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/fracDec.png")));
          } else {
             this.setIcon(new ImageIcon(MainToolBar.class.getResource("/ressources/appicons/fracDec_coma.png")));

          }
      }
      // The tooltip changes only when setTooltip has given a key.
      if (tooltipKey != null && !tooltipKey.isEmpty()) {
         this.setToolTipText(Messages.translate(tooltipKey));
      }
      this.validate();
   }
   public void render(int styleId) {
      // Draws the element into the off-screen buffer, which paint then copies over the button.
      ExpressionPainter.drawCentered(getBufferGraphics(), getElement(), styleId, getWidth(), getHeight(), 2);
   }

   public void setTextAndRender(String text, int styleId) {
      // Parses the text into a math element, makes it the button's action and draws it.
      setAction(MathElement.parseMath(null, text, true, ""));
      render(styleId);
   }

   public void mouseClicked(MouseEvent e) {
      PaletteHolder panel = (PaletteHolder) getParent().getParent();
      // Outside an ItemSelectorPanel this handler does nothing; actionPerformed handles those
      // clicks.
      if (panel instanceof ItemSelectorPanel) {
         ((ItemSelectorPanel) panel).selectItem(index, false);
         performAction("action");
      }
   }

   public void mouseEntered(MouseEvent e) {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      // Sets the hover colour only; hovered is not changed, so mouseExited restores the colours
      // and, unless the button is selected, the border.
      this.setBackground(ToolButton.HOVER_COLOR);
      PaletteHolder panel = (PaletteHolder) getParent().getParent();
      if (panel instanceof ItemSelectorPanel) {
         ((ItemSelectorPanel) panel).selectItem(index, false);
         // In a list, hovering selects the item and takes the "mouse" path of performAction.
         performAction("mouse");
      }
   }

   public void mouseExited(MouseEvent e) {
      applyModeColors();
      // A selected button keeps its thick border when the pointer leaves.
      if (bordered && !hovered) {
         applyBorder();
      }
   }

   // Maps the pressed modifier keys to a code: "A", "S", "C" or "".
   private static String modifierKeys(MouseEvent e) {
      int modifiers = e.getModifiers();
      // On macOS the meta key stands in for Ctrl, and Alt is ignored.
      boolean ctrl = !AppState.macOs && (modifiers & InputEvent.CTRL_MASK) > 0 || AppState.macOs
         && (modifiers & InputEvent.META_MASK) > 0;
      boolean shift = (modifiers & InputEvent.SHIFT_MASK) > 0;
      boolean alt = !AppState.macOs && (modifiers & InputEvent.ALT_MASK) > 0;
      // Alt, or Shift together with Ctrl, gives "A"; Shift alone gives "S" and Ctrl alone gives
      // "C".
      if (shift && ctrl || alt) {
         return "A";
      } else if (shift) {
         return "S";
      } else if (ctrl) {
         return "C";
      } else {
         return "";
      }
   }

   public void mousePressed(MouseEvent e) {
      DocumentPanel controller = getPaletteController();
      PaletteHolder panel = (PaletteHolder) getParent().getParent();
      if (panel instanceof ItemSelectorPanel) {
         ((ItemSelectorPanel) panel).selectItem(index, false);
         performAction("action");
         // Hides the current document before the "expliquer" command, which receives the modifier
         // code from modifierKeys.
         controller.currentDocument.setVisible(false);
         CommandProcessor fp = new CommandProcessor(controller.currentDocument, "expliquer", "", modifierKeys(e), 0, 0);
         if (fp.process()) {
            controller.processAction(fp);
         }
      }
   }

   public void mouseReleased(MouseEvent e) {}

   public void setIndex(int index) {
      this.index = index;
   }

   public void setTooltip(String tooltip) {
      tooltipKey = tooltip;
   }

}
