/*
 * Holds the editing state of one board: the content tree in currentValue, the cursor path in
 * spanValue, the selection, snapshots for change detection, and the fields that the live-session
 * header and the registration checks read. Most of this state is exposed through the BoardView
 * accessors. paint lays out and draws the content, locateCursor turns a cursor path into a pixel
 * box kept in box, updateToolbarState refills outputBuffer from the cursor or selection, and
 * canEdit decides from kind and the ModeController modes whether a path may change. saveState
 * takes snapshots that hasChanged compares later, while storeFingerprint and checkParagraphChanged
 * track edits to one watched paragraph. The static fields are shared by every cell, and the first
 * constructor run sets activeContainer.
 */
package app.editor;

import app2.AppState;
import app2.Messages;
import app2.ModeController;
import app.format.CellLookup;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MapTerm;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.ConsList;
import app.format.StringUtil;
import app.format.StructureNumbering;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.TextFonts;
import app.format.TimeUtil;
import render.ExpressionPainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.JOptionPane;

public final class EditorCell implements app.format.BoardView {
   /**
    * Shared by all cells: set by the first constructor call and not replaced afterwards, since a
    * later cell built with a different accessor only prints a message.
    */
   public static Accessor activeContainer = null;
   public static EditorCell rootCell = null;
   public static EditorCell cursorCell = null;
   public static EditorCell selectedCell = null;
   public static EditorCell lastCell = null;
   public static EditorCell focusCell = null;
   public static EditorCell emptyCell = null;
   public app2.ModeController authState;
   public Font regularFont;
   public Font symbolFont;
   /**
    * Zoom percentage passed to StyleUtil.scaleBy and used as the font size when drawing; getHeight
    * returns it, and it starts at 65.
    */
   public int size;
   public int width;
   public int height;
   /**
    * Scroll offsets. paint draws at their negation, so the starting value of -10 puts the content
    * 10 pixels in from the top-left corner.
    */
   public int offsetX;
   public int offsetY;
   public String tag;
   public String kind;
   public String label;
   public int spacing;
   public int depth;
   public app.format.MathElement leftOperand;
   public app.format.MathElement rightOperand;
   public app.format.MathElement resultValue;
   public boolean resultSet;
   /**
    * List of paragraph numbers that checkParagraphChanged queued as changed; queuedCount returns
    * its length.
    */
   public app.format.MathElement pendingCursor;
   public boolean forced;
   /**
    * Path of the watched paragraph, resolved against currentValue by storeFingerprint and
    * checkParagraphChanged; it starts as tagRien.
    */
   public app.format.MathElement sourceValue;
   /**
    * Paragraph number passed to the painter; the value 0 turns off change tracking in
    * checkParagraphChanged.
    */
   public int pointerPos;
   /**
    * List of paragraph numbers passed to the painter and searched by isParagraphUnmarked.
    */
   public app.format.MathElement cursorRange;
   /**
    * Text form ('F') of the watched paragraph as of the last storeFingerprint; an empty string
    * until that first call.
    */
   public String fingerprint;
   public boolean dirty;
   public boolean hasAnnotation;
   public String hint;
   private String caption;
   public boolean locked;
   public boolean inserted;
   public boolean flagAux;
   public String prefix;
   public String suffix;
   public String symbol;
   public String displayName;
   public Date startDate;
   public Date endDate;
   public boolean modified;
   public app.format.MathElement pendingNode;
   public int minValue;
   public int maxValue;
   public Date timeStamp;
   public int limit;
   public int initialLimit;
   public int step;
   public Date lastUpdate;
   public boolean pendingPaste;
   public boolean wasActive;
   public String textBefore;
   public String textAfter;
   public boolean underlined;
   public String styleName;
   /**
    * List of participants that waitingCount walks; when it is null, the count is 0.
    */
   public app.format.MathElement parent;
   public int precedence;
   public int cursorOrder;
   public app.format.MathElement currentValue;
   public app.format.MathElement savedValue;
   public app.format.MathElement overrideValue;
   public app.format.MathElement nextValue;
   public app.format.MathElement previousValue;
   public boolean hasChild;
   public boolean hasSibling;
   public app.format.MathElement nodeRef;
   /**
    * Snapshots taken by saveState (savedCurrent is also set by markSaved and moved by paint),
    * which hasChanged compares against the live fields.
    */
   public app.format.MathElement savedCurrent;
   public app.format.MathElement savedSpan;
   public app.format.MathElement savedNode;
   /**
    * Characters typed while passwordMode is on; setVisible empties it and clear removes its last
    * character.
    */
   private String inputBuffer;
   private boolean passwordMode;
   private String comment;
   public app.format.MathElement cellA;
   public app.format.MathElement cellB;
   public app.format.MathElement cellC;
   public app.format.MathElement cellD;
   public app.format.MathElement cellE;
   /**
    * Cursor path: child indices followed by a side tag (tagLeft, tagMiddle or tagRight), or
    * tagRien when there is no cursor.
    */
   public app.format.MathElement spanValue;
   public app.format.MathElement cellF;
   public app.format.MathElement cellG;
   public app.format.MathElement cellH;
   /**
    * Cursor box (x, y, above, below, thickness) that a storing locateCursor writes; getCursorX and
    * getCursorY read it and need it set first.
    */
   public app.format.MathElement box;
   public app.format.MathElement styleValue;
   public int cellIndex;
   public boolean boxFixed;
   /**
    * True when the last storing locateCursor ended inside a text (non-math) layout box.
    */
   public boolean spanFlag;
   /**
    * Map rebuilt from scratch by each updateToolbarState call.
    */
   public app.format.MathElement outputBuffer;
   public boolean enabled;
   public Color background;
   /**
    * Box of the enclosing layout node that a storing locateCursor recorded, or null.
    */
   public app.format.MathElement contextRef;
   public app.format.MathElement prevCursor;
   public app.format.MathElement prevSpan;
   /**
    * tagRien, a Symbol, or a list: tagRange followed by a path, or tagCellRange followed by path
    * steps, an index and an info map as its last two items.
    */
   public app.format.MathElement selection;
   public app.format.MathElement extraRef;
   public boolean flagged;
   public boolean autoCommit;
   public boolean blinking;
   public boolean strict;
   public app.format.MathElement tailValue;
   public app.format.MathElement headValue;
   public app.format.MathElement rootRef;
   public app.format.MathElement anchor;
   public app.format.MathElement focusValue;
   public boolean insertMode;
   public boolean selectionActive;
   public app.format.MathElement lastRef;
   public boolean underlineFlag;
   public app.format.MathElement rowRef;
   public boolean editable;
   public app.format.MathElement rightRef;
   public app.format.MathElement leftRef;
   public int mode;
   public app.format.MathElement hitRef;
   public boolean selectable;
   public UndoHistory handler;
   public int minX;
   public int minY;
   public long startTime;
   public boolean bypassed;
   /**
    * Holds tagTrue, tagFalse or null (not computed) for isEditableCached; resetEditableCache
    * clears it.
    */
   public app.format.MathElement overrideCache;
   public Accessor container;
   public String cursorStyle;
   public String cursorCode;
   public String defaultText;
   public String text;
   public int documentIndex;
   public String styleText;
   public EditorCell parentCell;
   // Proposals of the last command (tree cursor selection label weight), the one shown, and the
   // list kept while the choice popup is open.
   public MathElement candidates;
   public int candidateIndex;
   public MathElement savedCandidates;
   public boolean popupVisible;
   public MathElement meta;
   public String pendingText = "";
   public boolean loading;
   public boolean liveFlag;
   public boolean unchanged;
   public boolean paused;
   public boolean inactivityAsked;
   public MathElement explanation;
   public boolean explaining;
   public boolean panelShown;
   public MathElement translationBase;
   public MathElement lastModified;
   /**
    * Starts at -1, so the first "document" cell is given index 0.
    */
   private static int documentCounter = -1;
   public static int cellCount = 0;
   private static boolean firstTime = true;

   /**
    * The usable area is 20 pixels smaller than the given size, matching the offsets of -10 below,
    * which inset the content by 10 on each side.
    */
   public EditorCell(int width, int height, Accessor accessor, String tag, String kind) {
      this.autoCommit = false;
      this.blinking = false;
      this.strict = false;
      this.bypassed = false;
      this.overrideCache = null;
      if(activeContainer == null) {
         activeContainer = accessor;
      } else if(activeContainer != accessor) {
         System.out.println("nouveau iGuiContainer");
      }

      // The first cell is also the board the exporters measure and draw formulas with.
      if(AppState.fontStyle == null) {
         AppState.fontStyle = this;
      }
      this.regularFont = new Font(TextFonts.serifFamily, 0, 24);
      this.symbolFont = new Font(TextFonts.mathFamily, 0, 24);
      this.width = width - 20;
      this.height = height - 20;
      this.container = accessor;
      this.tag = tag;
      this.kind = kind;
      this.authState = new ModeController();
      this.offsetX = -10;
      this.offsetY = -10;
      this.size = 65;
      this.currentValue = null;
      this.savedValue = null;
      this.inputBuffer = "";
      this.passwordMode = false;
      this.comment = "";
      this.overrideValue = null;
      this.nextValue = null;
      this.previousValue = null;
      this.nodeRef = null;
      this.cursorStyle = "";
      this.cursorCode = "";
      this.defaultText = "";
      this.text = "";
      // Only "document" cells take a number from the shared counter, as 0, 1, 2 and so on. Every
      // other kind gets 0, so index 0 does not by itself identify a cell.
      if(!kind.equals("document")) {
         this.documentIndex = 0;
      } else {
         ++documentCounter;
         this.documentIndex = documentCounter;
      }

      this.savedCurrent = null;
      this.savedSpan = null;
      this.savedNode = null;
      this.cellA = TagKeys.tagRien;
      this.cellB = TagKeys.tagRien;
      this.cellC = TagKeys.tagRien;
      this.cellD = TagKeys.tagRien;
      this.cellE = null;
      this.spanValue = TagKeys.tagRien;
      this.cellG = TagKeys.tagRien;
      this.cellH = TagKeys.tagRien;
      this.prevCursor = TagKeys.tagRien;
      this.prevSpan = TagKeys.tagRien;
      this.selection = TagKeys.tagRien;
      this.flagged = false;
      this.tailValue = TagKeys.tagRien;
      this.headValue = TagKeys.tagRien;
      this.rootRef = null;
      this.anchor = null;
      this.focusValue = null;
      this.insertMode = false;
      this.selectionActive = false;
      this.cellIndex = -10000;
      this.lastRef = null;
      this.underlineFlag = false;
      this.leftRef = null;
      this.rowRef = null;
      this.editable = false;
      this.mode = -1;
      this.hitRef = null;
      this.selectable = false;
      this.handler = null;
      this.startTime = 0L;
      this.minX = -1000;
      this.minY = -1000;
      this.styleText = "";
      this.suffix = "";
      this.symbol = "";
      this.hasAnnotation = false;
      this.leftOperand = null;
      this.rightOperand = null;
      this.resultValue = null;
      this.forced = false;
      this.pendingCursor = null;
      this.sourceValue = TagKeys.tagRien;
      this.pointerPos = 0;
      this.cursorRange = null;
      this.fingerprint = "";
      this.hint = "";
      this.caption = "";
      this.locked = false;
      this.inserted = false;
      this.textBefore = "";
      this.textAfter = "";
      this.minValue = 1;
      this.maxValue = 1;
      this.timeStamp = null;
      this.step = 1;
      // initialLimit keeps the starting limit of 10000 so it remains known after limit changes.
      this.limit = 10000;
      this.initialLimit = this.limit;
      this.hasChild = false;
      this.hasSibling = false;
      this.startDate = null;
      this.endDate = null;
      // touch refreshes this time.
      this.lastUpdate = new Date();
      this.styleName = "";
      this.parent = null;
      this.precedence = 2;
      this.cursorOrder = -1;
      this.modified = false;
      this.pendingNode = null;
      this.wasActive = false;
      this.pendingPaste = false;
      this.enabled = true;
      this.background = Color.blue;
      this.parentCell = null;
   }

   /**
    * Falls back to defaultText while text is empty.
    */
   public String getDisplayText() {
      if(this.text.equals("")) {
         return this.defaultText;
      }
      return this.text;
   }

   @Override
   public String getText() {
      return this.text;
   }

   /**
    * Only a tagRange selection yields a path. A cell range, a Symbol or tagRien each give tagRien.
    */
   public MathElement getSelectionCursor() {
      if(this.selection != TagKeys.tagRien && !(this.selection instanceof Symbol)) {
         if(ConsList.car(this.selection) == TagKeys.tagRange) {
            return ConsList.cdr(this.selection);
         }
         return TagKeys.tagRien;
      }
      return TagKeys.tagRien;
   }

   /**
    * A tagRange selection returns its path. An active cell range returns ConsList.tailFromEnd of
    * the range with count 2, and an inactive one gives tagRien.
    */
   public MathElement getSelectionAnchor() {
      MathElement selection = this.selection;
      if(selection != TagKeys.tagRien && !(selection instanceof Symbol)) {
         if(ConsList.car(selection) == TagKeys.tagRange) {
            return ConsList.cdr(selection);
         }
         if(!this.selectionActive) {
            return TagKeys.tagRien;
         }
         return ConsList.tailFromEnd(ConsList.cdr(selection), 2);
      }
      return TagKeys.tagRien;
   }

   // Turns a cell selection into a cursor on the given side ("droite" or the other one).
   public void collapseSelection(String side) {
      if(!(this.selection instanceof ConsList)) {
         return;
      }
      if(ConsList.car(this.selection) != TagKeys.tagCellRange) {
         return;
      }
      if(!this.selectionActive) {
         return;
      }
      // The last item of a cell range is its info map (count and direction), and the item before
      // it is the index used below.
      MathElement lastItem = ConsList.last(this.selection);
      int count = IntTerm.intValue(MathElement.combineNodes(lastItem, TagKeys.keyCount));
      int index = IntTerm.intValue(ConsList.penultimateElement(this.selection));
      boolean toRight = side.equals("droite");
      // Keeps the path steps without the trailing index and info map. For example, (tagCellRange
      // p1 p2 5 info) has length 5, and its cdr keeps 5 - 3 = 2 items, giving (p1 p2).
      this.spanValue = ConsList.takeFirst(ConsList.cdr(this.selection), ConsList.length(this.selection) - 3);
      // With one cell, the side and the direction flag choose between ending the path with the
      // side tag directly or with IntTerm.END followed by the tag; a reversed range swaps the two
      // forms.
      if(count == 1) {
         if(MathElement.combineNodes(lastItem, TagKeys.keyDirection) != TagKeys.valueReversed) {
            if(toRight) {
               this.spanValue = ConsList.append(this.spanValue, TagKeys.tagLeft);
            } else {
               this.spanValue = ConsList.appendNewList2(this.spanValue, IntTerm.END, TagKeys.tagLeft);
            }
         } else if(toRight) {
            this.spanValue = ConsList.appendNewList2(this.spanValue, IntTerm.END, TagKeys.tagRight);
         } else {
            this.spanValue = ConsList.append(this.spanValue, TagKeys.tagRight);
         }
      } else if(toRight) {
         this.spanValue = ConsList.appendNewList2(this.spanValue, IntTerm.createFromCode(index), TagKeys.tagRight);
      } else {
         this.spanValue = ConsList.appendNewList2(this.spanValue, IntTerm.createFromCode(index + 1), TagKeys.tagLeft);
      }
      // The selection is cleared afterwards, so a second call returns at the first check.
      this.selection = TagKeys.tagRien;
      this.selectionActive = false;
   }

   public void paint(Graphics graphics) {
      // prepareDisplay may return a new object. If the content was the saved snapshot, the
      // snapshot follows it, so hasChanged("E") does not report a change caused only by layout.
      if(this.currentValue instanceof LayoutBox) {
         boolean wasSaved = this.currentValue == this.savedCurrent;
         this.currentValue = LayoutBox.prepareDisplay(this.currentValue, this.width, this.size);
         if(wasSaved) {
            this.savedCurrent = this.currentValue;
         }
      }
      // The offsets are negated to turn the scroll position into a drawing origin.
      ExpressionPainter.drawExpression(graphics, this.currentValue, this.pointerPos, this.cursorRange, -this.offsetX, -this.offsetY, this.size, this.width, this.height);
   }

   public int scale(int value) {
      return StyleUtil.scaleBy(this.size, value);
   }

   /**
    * Reads the first two numbers of box, which a storing locateCursor must have set.
    */
   public int getCursorX() {
      return IntTerm.intValue(ConsList.car(this.box));
   }

   public int getCursorY() {
      return IntTerm.intValue(ConsList.second(this.box));
   }

   public void updateToolbarState() {
      MathElement content = this.currentValue;
      MathElement selection = this.selection;
      MathElement cursor;
      boolean inText;
      // A tagRange selection uses its own path, and text mode is worked out from the node: a
      // LayoutBox whose type has no keyMathMode. Otherwise the cursor and the flag come from the
      // last stored locateCursor.
      if(selection != TagKeys.tagRien && ConsList.car(selection) != TagKeys.tagCellRange) {
         cursor = ConsList.cdr(selection);
         MathElement node = CellLookup.resolve(cursor, content);
         inText = node instanceof LayoutBox && MathElement.combineNodes(node.getType(), TagKeys.keyMathMode) == null;
      } else {
         cursor = this.spanValue;
         inText = this.spanFlag;
      }
      // A fresh map is made before the early return, so with no cursor the toolbar receives an
      // empty map.
      this.outputBuffer = new MapTerm();
      if(cursor == TagKeys.tagRien) {
         return;
      }
      MathElement.insertNode(this.outputBuffer, StringUtil.fromBoolean(inText), TagKeys.keyText);
      try {
         MathElement paragraphPath = CellLookup.paragraphPath(content, cursor);
         MathElement paragraph;
         MathElement relativePath;
         // Without an enclosing paragraph, the node at the cursor itself is inspected and
         // relativePath stays null.
         if(paragraphPath != TagKeys.tagRien) {
            paragraph = CellLookup.resolve(paragraphPath, content);
            relativePath = ConsList.tailAt(cursor, ConsList.length(paragraphPath));
         } else {
            paragraph = CellLookup.resolve(cursor, content);
            relativePath = null;
         }
         this.collectParagraphStyle(paragraph);
         if(ConsList.last(relativePath) instanceof Symbol) {
            CellLookup.normalizeCursor(relativePath, paragraph);
         }
         this.collectFontFlags(paragraph, relativePath);
      } catch (Exception e) {
      }
   }

   // Bold and italic become 1 or 0 when all runs agree, 2 when they differ.
   private void collectFontFlags(MathElement paragraph, MathElement path) {
      // A run or group contributes its item list, and a single atom is wrapped into a one-item
      // list; any other node adds no font entries.
      MathElement node = CellLookup.resolve(path, paragraph);
      MathElement items;
      if(node.getType() != TagKeys.tagTextRun && node.getType() != TagKeys.tagTextGroup) {
         if(node.getType() != TagKeys.tagTextAtom) {
            return;
         }
         items = new ConsList(node);
      } else {
         items = node.getFirst();
      }
      // -1 means no run has been seen yet. With an empty list, both values stay -1 and are written
      // as false.
      int bold = -1;
      int italic = -1;
      for(; items != null; items = ConsList.cdr(items)) {
         // Bit 0 of the code is bold and the code divided by 2 is italic. For example, 3 gives
         // bold 1 and italic 1, while 2 gives bold 0 and italic 1.
         int flags = StyleUtil.flagCodeOf(ConsList.car(items).getLabel());
         int boldBit = flags % 2;
         if(bold == -1) {
            bold = boldBit;
         } else if(bold != boldBit) {
            bold = 2;
         }
         int italicBit = flags / 2;
         if(italic == -1) {
            italic = italicBit;
         } else if(italic != italicBit) {
            italic = 2;
         }
      }
      MathElement.insertNode(this.outputBuffer, TagKeys.tagTrue, TagKeys.keyStyled);
      MathElement.insertNode(this.outputBuffer, StringUtil.fromBoolean(bold == 1), Symbol.of("gras"));
      MathElement.insertNode(this.outputBuffer, StringUtil.fromBoolean(italic == 1), Symbol.of("italique"));
   }

   private void collectParagraphStyle(MathElement paragraph) {
      if(paragraph instanceof LayoutBox) {
         MathElement lines = paragraphsOf(paragraph);
         String format = null;
         String align = null;
         // The first line sets format and align. A later line that differs turns the value into
         // "melange", and an empty align counts as "left".
         for(; lines != null; lines = ConsList.cdr(lines)) {
            String style = StyleUtil.suffixStyle(ConsList.car(lines).getLabel());
            String lineFormat = StringUtil.getField(style, ';', "format", ':');
            if(format == null) {
               format = lineFormat;
            } else if(!format.equals(lineFormat)) {
               format = "melange";
            }
            String lineAlign = StringUtil.getField(style, ';', "align", ':');
            if(lineAlign.equals("")) {
               lineAlign = "left";
            }
            if(align == null) {
               align = lineAlign;
            } else if(!align.equals(lineAlign)) {
               align = "melange";
            }
         }
         MathElement formatValue;
         // One shared format becomes its symbol, an empty format becomes "normal", and a mixed or
         // missing format is stored as null.
         if(format != null && !format.equals("melange")) {
            if(format.equals("")) {
               formatValue = Symbol.of("normal");
            } else {
               formatValue = Symbol.of(format);
            }
         } else {
            formatValue = null;
         }
         MathElement.insertNode(this.outputBuffer, formatValue, Symbol.of("styleParagraphe"));
         MathElement.insertNode(this.outputBuffer, StringUtil.fromBoolean(align.equals("left")), TagKeys.keyAlignLeft);
         MathElement.insertNode(this.outputBuffer, StringUtil.fromBoolean(align.equals("center")), Symbol.of("centre"));
      }
   }

   /**
    * Wraps locateCursor. On any exception it logs, clears the stored cursor when store is set, and
    * returns tagRien.
    */
   public MathElement computeCursor(boolean store, MathElement node, MathElement path, int x, int y) {
      try {
         return this.locateCursor(store, node, path, x, y, null);
      } catch (Exception e) {
         StringUtil.log("erreur calculeCurseur");
         if(store) {
            this.spanValue = TagKeys.tagRien;
         }
         return TagKeys.tagRien;
      }
   }

   // Walks the path down the layout tree, adding offsets, and returns the cursor box (x, y, above, below, thickness).
   public MathElement locateCursor(boolean store, MathElement node, MathElement path, int x, int y, MathElement context) {
      // Offsets and sizes of a node that is not a LayoutBox are in unscaled units and pass through
      // scale; those of a LayoutBox are used as they are.
      boolean scaled = !(node instanceof LayoutBox);
      MathElement step = ConsList.car(path);
      // Any step that is not a side tag is a child index; recursion continues until a side tag is
      // reached.
      if(step != TagKeys.tagLeft && step != TagKeys.tagMiddle && step != TagKeys.tagRight) {
         MathElement caretMode = MathElement.combineNodes(node.getType(), TagKeys.keyCaretMode);
         // The first non-bare, non-row layout box that allows a caret is kept as the context.
         // Passing through a bare box, a row or a non-layout node resets the context to null.
         if(node instanceof LayoutBox && !MathAtom.isBare(node) && node.getType() != TagKeys.tagRow) {
            if(context == null && caretMode != TagKeys.valueNoCaret) {
               context = new ConsList(x, y, node.getWidthAt(this.size), node.getAscentAt(this.size), node.getDescentAt(this.size));
            }
         } else {
            context = null;
         }
         int index = MathElement.getKind(step);
         // Each entry of node.getRight() is (dx, dy, child); the offsets are added to x and y
         // before the child is visited.
         MathElement placement = ConsList.nth(node.getRight(), index);
         int dx = ConsList.firstInt(placement);
         int dy = ConsList.secondInt(placement);
         if(scaled) {
            dx = this.scale(dx);
            dy = this.scale(dy);
         }
         return this.locateCursor(store, ConsList.third(placement), ConsList.cdr(path), x + dx, y + dy, context);
      }
      boolean mathMode = MathElement.combineNodes(node.getType(), TagKeys.keyMathMode) != null;
      boolean inText = node instanceof LayoutBox && !mathMode;
      if(inText && context == null) {
         context = new ConsList(x, y, node.getWidthAt(this.size), node.getAscentAt(this.size), node.getDescentAt(this.size));
      }
      // A side step moves x within the node. With a width of 40, tagRight adds 40, tagMiddle adds
      // 20, and tagLeft adds nothing.
      if(step == TagKeys.tagRight) {
         x += node.getWidthAt(this.size);
      } else if(step == TagKeys.tagMiddle) {
         x += node.getWidthAt(this.size) / 2;
      }
      // In text or math, 6 is moved from the part above to the part below: above 12 and below 12,
      // instead of 18 and 6.
      int shift;
      if(!inText && !mathMode) {
         shift = 0;
      } else {
         shift = 6;
      }
      // These sizes follow the node's own size percentage and are scaled again by the board zoom
      // when scaled is set.
      int above = StyleUtil.scaleBy(node.getSizePercent(), 18 - shift);
      int below = StyleUtil.scaleBy(node.getSizePercent(), 6 + shift);
      int thickness = StyleUtil.scaleBy(node.getSizePercent(), 2);
      if(scaled) {
         above = this.scale(above);
         below = this.scale(below);
         thickness = this.scale(thickness);
      }
      ConsList cursorBox = new ConsList(x, y, above, below, thickness);
      // Only a storing call updates the cursor fields, and it resets boxFixed to false.
      if(store) {
         this.spanFlag = inText;
         this.contextRef = context;
         this.box = cursorBox;
         this.boxFixed = false;
      }
      return cursorBox;
   }

   @Override
   public int getHeight() {
      return this.size;
   }

   @Override
   public int getWidth() {
      return this.offsetX;
   }

   @Override
   public MathElement getRootElement() {
      return this.currentValue;
   }

   @Override
   public MathElement getSelection() {
      return this.selection;
   }

   @Override
   public MathElement getCurrentElement() {
      return this.spanValue;
   }

   @Override
   public String getStatus() {
      return this.kind;
   }

   @Override
   public int getDepth() {
      return this.depth;
   }

   @Override
   public boolean isEditable() {
      return this.locked;
   }

   @Override
   public String getDescription() {
      return this.prefix;
   }

   @Override
   public String getHint() {
      return this.suffix;
   }

   @Override
   public String getTitle() {
      return this.caption;
   }

   public void setCaption(String caption) {
      this.caption = caption;
   }

   // The live session written into the header: type (depth), server folder and file, writer,
   // inactivity limit in minutes and document title.
   @Override
   public int liveCount() {
      return this.depth;
   }

   @Override
   public String directoryLive() {
      return this.prefix;
   }

   @Override
   public String fileLive() {
      return this.suffix;
   }

   @Override
   public String writerLive() {
      return this.label;
   }

   @Override
   public int inactivityMax() {
      return this.limit;
   }

   @Override
   public String title() {
      return this.symbol;
   }

   @Override
   public MathElement cursorPosition() {
      return this.spanValue;
   }

   @Override
   public MathElement selectionRange() {
      return this.selection;
   }

   @Override
   public int getCount() {
      return this.limit;
   }

   @Override
   public String getSymbol() {
      return this.symbol;
   }

   @Override
   public MathElement getSelectedElement() {
      return this.overrideValue;
   }

   public void setOverrideValue(MathElement overrideValue) {
      this.overrideValue = overrideValue;
   }

   /**
    * A MathAtom first gets its paragraphs numbered and sets forced. Either way, the value goes
    * into resultValue with resultSet set, and currentValue is left unchanged.
    */
   @Override
   public void setCurrent(MathElement value) {
      if(value instanceof MathAtom) {
         value = StructureNumbering.numberParagraphs(value);
         this.forced = true;
         this.resultSet = true;
      } else {
         this.resultSet = true;
      }
      this.resultValue = value;
   }

   @Override
   public MathElement getParent() {
      return this.styleValue;
   }

   @Override
   public int getIndex() {
      return this.cellIndex;
   }

   public void resetEditableCache() {
      this.overrideCache = null;
   }

   /**
    * A false check returns false without touching the cache. Otherwise the first result is reused
    * until resetEditableCache, so cursor or selection moves are seen only after that reset.
    */
   public boolean isEditableCached(boolean check) {
      if(!check) {
         return false;
      }
      if(this.overrideCache == null) {
         if(this.isCursorEditable()) {
            this.overrideCache = TagKeys.tagTrue;
         } else {
            this.overrideCache = TagKeys.tagFalse;
         }
      }
      if(this.overrideCache == TagKeys.tagTrue) {
         return true;
      }
      return false;
   }

   /**
    * A cell range is reduced to its path by dropping the trailing index and info map, as
    * collapseSelection does.
    */
   public boolean isCursorEditable() {
      MathElement selection = this.selection;
      MathElement cursor;
      if(selection == TagKeys.tagRien) {
         cursor = this.spanValue;
      } else if(ConsList.car(selection) == TagKeys.tagRange) {
         cursor = ConsList.cdr(selection);
      } else {
         MathElement range = ConsList.cdr(selection);
         cursor = ConsList.takeFirst(range, ConsList.length(range) - 2);
      }
      return this.canEdit(this.currentValue, cursor);
   }

   // Decides from the cell kind and the active modes whether the given path may be edited.
   public boolean canEdit(MathElement root, MathElement path) {
      // bypassed is cleared on every call and set only when the result-mode score path grants the
      // edit.
      this.bypassed = false;
      if(!this.authState.isEditingAllowed()) {
         return false;
      }
      // An input-zone cell edits only inside a tableauCadre, and only when the step just below the
      // frame is an integer.
      if(this.kind.equals("zonedesaisie")) {
         MathElement framePath = CellLookup.findAncestorOfType(root, path, Symbol.of("tableauCadre"));
         if(framePath == TagKeys.tagRien) {
            return false;
         }
         return ConsList.car(ConsList.tailAt(path, ConsList.length(framePath))) instanceof IntTerm;
      }
      if(!this.kind.startsWith("meta-") && !this.kind.equals("traduction")) {
         // Result mode requires a non-empty score text and an annotation ancestor with no stop
         // node beneath it; otherwise nothing is editable.
         if(this.authState.resultMode) {
            if(!this.authState.getScoreText().equals("") && hasAncestorUntil(root, path, TagKeys.tagAnnotation, TagKeys.tagStop)) {
               MathElement annotationPath = ancestorPathUntil(root, path, TagKeys.tagAnnotation, TagKeys.tagStop);
               int annotationDepth = ConsList.length(annotationPath);
               MathElement annotation = CellLookup.resolve(annotationPath, root);
               int argIndex = MathElement.compareNodes(annotation.getType(), Symbol.of("noArgAnnotation"));
               // The argument slot is the index that compareNodes returns for noArgAnnotation; a
               // path whose step below the annotation equals it is editable.
               if(ConsList.intAt(path, annotationDepth) == argIndex) {
                  return true;
               }
               if(annotation.getType() != TagKeys.tagAnnotation) {
                  return false;
               }
               // Other paths qualify only when they start with the annotation's cheminScoreTuteur
               // path.
               MathElement scorePath = MathElement.combineNodes(annotation.getType(), Symbol.of("cheminScoreTuteur"));
               if(!ConsList.isPrefixOf(ConsList.tailAt(path, annotationDepth), scorePath)) {
                  return false;
               }
               this.bypassed = true;
               return true;
            }
            return false;
         }
         if(this.authState.questionMode || this.authState.testMode) {
            // Question and test modes require a stop zone inside an annotation, and rule out any
            // path under an exercise.
            if(!isInsideUntil(root, path, TagKeys.tagAnnotation, TagKeys.tagStop)) {
               return false;
            }
            if(CellLookup.hasAncestorOfType(root, path, TagKeys.tagExercise)) {
               return false;
            }
            // In exam or test mode, a path under an annotation is editable only when the
            // annotation's state (second of its mode, state, sign) is 0.
            if(CellLookup.hasAncestorOfType(root, path, TagKeys.tagAnnotation)) {
               if(ConsList.secondInt(CellLookup.resolve(CellLookup.findAncestorOfType(root, path, TagKeys.tagAnnotation), root).getBody()) == 0) {
                  return true;
               }
               return false;
            }
         }
         // Read mode under an exercise works on the path relative to it. Length 1 is editable and
         // lengths 2 to 4 are not. (1 0 2 a b) is editable. (0 0 …) needs at least 7 steps and a
         // nonzero ConsList.intAt(relative, 3).
         if(this.authState.readMode && CellLookup.hasAncestorOfType(root, path, TagKeys.tagExercise)) {
            MathElement relative = ConsList.tailAt(path, ConsList.length(CellLookup.findAncestorOfType(root, path, TagKeys.tagExercise)));
            int length = ConsList.length(relative);
            if(length < 2) {
               return true;
            }
            if(length < 5) {
               return false;
            }
            int first = ConsList.firstInt(relative);
            int second = ConsList.secondInt(relative);
            int third = ConsList.thirdInt(relative);
            if(first == 0 && second == 0) {
               if(length < 7) {
                  return false;
               }
               if(ConsList.intAt(relative, 3) == 0) {
                  return false;
               }
               return true;
            }
            if(first == 1 && second == 0 && third == 2) {
               return true;
            }
            return false;
         }
         // Ordinary kinds in no special mode edit anywhere once the global gate allowed it.
         return true;
      }
      // "meta-" and "traduction" cells edit only inside a tagMetaZone. "meta-" allows second step
      // 2; "traduction" allows second step 6 when Messages.entryCount is 1.
      MathElement zonePath = CellLookup.findAncestorOfType(root, path, TagKeys.tagMetaZone);
      if(zonePath == TagKeys.tagRien) {
         return false;
      }
      // The path is taken relative to the meta zone, and its first and second steps decide the
      // result.
      MathElement relative = ConsList.tailAt(path, ConsList.length(zonePath));
      MathElement head = ConsList.car(relative);
      // IntTerm.END as the first relative step never counts as a cell position.
      if(head instanceof IntTerm && head != IntTerm.END) {
         int second = ConsList.secondInt(relative);
         if(this.kind.startsWith("meta-")) {
            if(second == 2) {
               return true;
            }
            return false;
         }
         if(Messages.entryCount == 1 && second == 6) {
            return true;
         }
         return false;
      }
      return false;
   }

   // Path of the deepest node of type tag on path, unless a stop node lies below it; tagRien if none.
   private static MathElement ancestorPathUntil(MathElement root, MathElement path, MathElement tag, MathElement stop) {
      MathElement tagPath = CellLookup.findAncestorOfType(root, path, tag);
      MathElement stopPath = CellLookup.findAncestor(root, path, stop);
      if(tagPath != TagKeys.tagRien && stopPath != TagKeys.tagRien && ConsList.length(stopPath) > ConsList.length(tagPath)) {
         return TagKeys.tagRien;
      }
      return tagPath;
   }

   private static boolean hasAncestorUntil(MathElement root, MathElement path, MathElement tag, MathElement stop) {
      return ancestorPathUntil(root, path, tag, stop) != TagKeys.tagRien;
   }

   // Inside a node of type tag, in a stop zone (an input table) that lies within it.
   private static boolean isInsideUntil(MathElement root, MathElement path, MathElement tag, MathElement stop) {
      MathElement tagPath = CellLookup.findAncestorOfType(root, path, tag);
      MathElement stopPath = CellLookup.findAncestor(root, path, stop);
      return tagPath != TagKeys.tagRien && stopPath != TagKeys.tagRien && ConsList.length(stopPath) > ConsList.length(tagPath);
   }

   // The paragraph itself, or the paragraphs held by a section or a range of one.
   private static MathElement paragraphsOf(MathElement node) {
      if(node.getType() == TagKeys.tagParagraphe) {
         return new ConsList(node);
      }
      return node.getFirst();
   }

   /**
    * Asks at most four times: the first prompt uses a question dialog and later ones a warning
    * dialog. Cancelling (null) stops at once, and a valid entry is stored in authState and returns
    * true.
    */
   public boolean askPassword() {
      int attempts = 0;
      for(String password = JOptionPane.showInputDialog(null, Messages.translate("saisie_passe_ou_vide"), "epsilonWriter", 3); attempts < 4
            && password != null; attempts++, password = attempts < 4 ? JOptionPane.showInputDialog(null, Messages.translate("passe_lettre_chiffre"),
            Messages.translate("epsilonWriter"), 2) : null) {
         if(isValidPassword(password)) {
            this.authState.setPassword(password);
            return true;
         }
      }
      return false;
   }

   @Override
   public ModeController getController() {
      return this.authState;
   }

   // Empty, or letters and digits only.
   private static boolean isValidPassword(String password) {
      // Each loop pass tests the character at index and then advances. "a-b" stops with valid
      // false at index 2 and is rejected, while "ab1" ends with index 3 equal to the length and is
      // accepted.
      int index = 0;
      boolean valid = true;
      if(password.equals("")) {
         return true;
      }
      for(; index < password.length() && valid; valid = Character.isLetterOrDigit(password.charAt(index)), index++) {}
      if(index == password.length() && valid) {
         return true;
      }
      return false;
   }

   @Override
   public void drawCell(Graphics graphics, MathElement element, int pointer, MathElement range, int x, int y, int fontSize, int areaWidth, int areaHeight) {
      ExpressionPainter.drawExpression(graphics, element, pointer, range, x, y, fontSize, areaWidth, areaHeight);
   }

   /**
    * Normalisation works on a copy, leaving spanValue as it was. The three flags returned for the
    * style and node are merged into styleText.
    */
   public void toggleStyle(String style) {
      if(this.spanValue == TagKeys.tagRien) {
         return;
      }
      MathElement path = ConsList.copy(this.spanValue);
      CellLookup.normalizeCursor(path, this.currentValue);
      int[] flags = StyleUtil.styleFlagsFor(style, CellLookup.resolve(path, this.currentValue));
      this.styleText = StyleUtil.buildStyle(this.styleText, flags[0], flags[1], flags[2]);
   }

   /**
    * A selection takes precedence over the cursor. A cell range yields tagRien from
    * getSelectionCursor and so empties styleText. If an exception is caught, the previous
    * styleText stays.
    */
   public void refreshStyleText() {
      try {
         MathElement path = TagKeys.tagRien;
         if(this.selection != TagKeys.tagRien) {
            path = this.getSelectionCursor();
         } else if(this.spanValue != TagKeys.tagRien) {
            path = ConsList.copy(this.spanValue);
            CellLookup.normalizeCursor(path, this.currentValue);
         }
         if(path == TagKeys.tagRien) {
            this.styleText = "";
            return;
         }
         MathElement holder = MathAtom.styleCarrier(CellLookup.resolve(path, this.currentValue));
         this.styleText = holder.getLabel();
         // A style-override carrier gets its style rebuilt with flags -1, 0, -1.
         if(holder.getType() == TagKeys.tagStyleOverride) {
            this.styleText = StyleUtil.buildStyle(this.styleText, -1, 0, -1);
         }
      } catch (Exception e) {
         StringUtil.log("majStyleCurseur");
      }
   }

   /**
    * Checks the cursor, selection and extra paths against the current content through
    * MathAtom.repairPath.
    */
   public void repairPaths() {
      MathAtom.repairPath(this.currentValue, this.spanValue);
      MathAtom.repairPath(this.currentValue, this.selection);
      MathAtom.repairPath(this.currentValue, this.extraRef);
   }

   @Override
   public String getFormula() {
      return this.styleText;
   }

   @Override
   public String getName() {
      return this.tag;
   }

   @Override
   public boolean isBusy() {
      return this.passwordMode;
   }

   /**
    * Switching the mode either way empties the typed buffer.
    */
   @Override
   public void setVisible(boolean passwordMode) {
      this.inputBuffer = "";
      this.passwordMode = passwordMode;
   }

   @Override
   public String getInput() {
      return this.inputBuffer;
   }

   @Override
   public void appendChar(char c) {
      String inputBuffer = this.inputBuffer;
      this.inputBuffer = new StringBuilder(String.valueOf(inputBuffer)).append(c).toString();
   }

   /**
    * Removes the last typed character; an empty buffer is left as it is.
    */
   @Override
   public void clear() {
      if(this.inputBuffer.length() > 0) {
         this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
      }
   }

   @Override
   public String getComment() {
      return this.comment;
   }

   @Override
   public void setComment(String comment) {
      this.comment = comment;
   }

   /**
    * Also clears pendingPaste, so hasChanged("P") is true only for a paste after this call.
    */
   public void saveState() {
      this.savedCurrent = this.currentValue;
      this.savedSpan = this.spanValue;
      this.savedNode = this.selection;
      this.pendingPaste = false;
   }

   // Flags: E content, C cursor, S selection, P pending paste.
   public boolean hasChanged(String flags) {
      // Content is compared by identity, while cursor and selection use MathElement.areEqual. Only
      // the letters present are checked; for example, "EC" ignores the selection and the paste
      // flag.
      if(flags.contains("E") && this.savedCurrent != this.currentValue) {
         return true;
      }
      if(flags.contains("C") && !MathElement.areEqual(this.savedSpan, this.spanValue)) {
         return true;
      }
      if(flags.contains("S") && !MathElement.areEqual(this.savedNode, this.selection)) {
         return true;
      }
      if(flags.contains("P") && this.pendingPaste) {
         return true;
      }
      return false;
   }

   public boolean checkParagraphChanged() {
      // With pointerPos at 0, no paragraph is tracked and nothing is reported.
      if(this.pointerPos == 0) {
         return false;
      }
      MathElement node = CellLookup.resolve(this.sourceValue, this.currentValue);
      boolean changed = !this.fingerprint.equals(MathElement.toText(node, 'F', true));
      // The paragraph number is queued at most once, thanks to the member check. The fingerprint
      // is not refreshed here, so later calls keep reporting true until storeFingerprint.
      if(changed) {
         MathElement number = IntTerm.createFromCode(this.pointerPos);
         if(ConsList.member(number, this.pendingCursor) == null) {
            this.pendingCursor = ConsList.cons(number, this.pendingCursor);
         }
      }
      return changed;
   }

   public void storeFingerprint() {
      this.fingerprint = MathElement.toText(CellLookup.resolve(this.sourceValue, this.currentValue), 'F', true);
   }

   /**
    * Unlike saveState, only the content snapshot moves; the cursor, selection and paste flag are
    * left alone.
    */
   public void markSaved() {
      this.savedCurrent = this.currentValue;
   }

   // Paragraphs changed here and not yet sent to the live session.
   public int queuedCount() {
      return ConsList.length(this.pendingCursor);
   }

   @Override
   public int getMode() {
      return this.depth;
   }

   @Override
   public String getPendingText() {
      return this.pendingText;
   }

   @Override
   public void setPendingText(String text) {
      this.pendingText = text;
   }

   @Override
   public String getDefaultText() {
      return this.styleText;
   }

   @Override
   public boolean hasPendingEdit() {
      return this.checkParagraphChanged();
   }

   /**
    * Refreshing the fingerprint makes hasPendingEdit false until the paragraph changes again;
    * pendingCursor is not emptied here.
    */
   @Override
   public void commitEdit() {
      this.storeFingerprint();
   }

   @Override
   public void recordEdit(MathElement removed) {
      this.setCurrent(removed);
   }

   @Override
   public MathElement getMetadata() {
      return this.meta;
   }

   @Override
   public MathElement getImages() {
      return this.previousValue;
   }

   @Override
   public void setImages(MathElement images) {
      this.previousValue = images;
   }

   @Override
   public String getPath() {
      return this.text;
   }

   // A finished test or a shown result refuses quiz clicks unless correction was granted.
   @Override
   public int errorCount() {
      if(this.authState.endTestMode || this.authState.resultMode) {
         return 1;
      }
      return 0;
   }

   @Override
   public boolean isLenient() {
      return this.authState.answered;
   }

   public void touch() {
      this.lastUpdate = new Date();
   }

   @Override
   public MathElement getNextElement() {
      return this.nextValue;
   }

   @Override
   public void setText(MathElement nextValue) {
      this.nextValue = nextValue;
   }

   /**
    * Only tagRange selections are checked. A table is locked when the path ends on an integer or
    * when any of its items carries keyLocked; another node is locked by its own keyLocked.
    */
   public boolean isSelectionLocked() {
      if(this.selection != TagKeys.tagRien && ConsList.car(this.selection) != TagKeys.tagCellRange) {
         MathElement path = ConsList.cdr(this.selection);
         MathElement node = CellLookup.resolve(path, this.currentValue);
         if(node.getType() == TagKeys.tagTable) {
            if(ConsList.last(path) instanceof IntTerm) {
               return true;
            }
            for(MathElement items = node.getFirst(); items != null; items = ConsList.cdr(items)) {
               if(MathElement.combineNodes(ConsList.car(items), TagKeys.keyLocked) != null) {
                  return true;
               }
            }
            return false;
         }
         if(MathElement.combineNodes(node, TagKeys.keyLocked) != null) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * A locked tagRange selection gives 0. A cell range uses everything after its head, index and
    * info map included. With no selection, the cursor path is used, and 0 is returned when no
    * paragraph encloses it.
    */
   public int getParagraphNumber() {
      MathElement path = TagKeys.tagRien;
      if(this.selection != TagKeys.tagRien) {
         if(ConsList.car(this.selection) == TagKeys.tagRange) {
            if(this.isSelectionLocked()) {
               path = TagKeys.tagRien;
            } else {
               path = ConsList.cdr(this.selection);
            }
         } else {
            path = ConsList.cdr(this.selection);
         }
      } else if(this.spanValue != TagKeys.tagRien) {
         path = this.spanValue;
      }
      if(path != TagKeys.tagRien) {
         MathElement paragraphPath = CellLookup.paragraphPath(this.currentValue, path);
         if(paragraphPath != TagKeys.tagRien) {
            return TextFonts.paragraphNumber(CellLookup.resolve(paragraphPath, this.currentValue));
         }
      }
      return 0;
   }

   /**
    * True when the cursor's paragraph has a number and that number is not in cursorRange.
    */
   public boolean isParagraphUnmarked() {
      int number = this.getParagraphNumber();
      if(number != 0 && ConsList.member(IntTerm.createFromCode(number), this.cursorRange) == null) {
         return true;
      }
      return false;
   }

   public boolean hasDashInCode() {
      if(this.cursorCode.indexOf("-") >= 0) {
         return true;
      }
      return false;
   }

   // Participants other than this site whose hand is raised (their main_levee_a time is set).
   public int waitingCount() {
      int count = 0;
      // The walk skips this site's own entry and counts each participant whose photo node is not a
      // valid time term.
      for(MathElement scan = this.parent; scan != null; scan = ConsList.cdr(scan)) {
         MathElement participant = ConsList.car(scan);
         if(!ChatSortState.getIdText(participant).equals(AppState.siteName) && !TimeUtil.isValidTerm(ChatSortState.getPhotoNode(participant))) {
            ++count;
         }
      }
      return count;
   }

   /**
    * Needs an active registration, depth above 0 and cursorStyle "C". It then compares the hex
    * checksum of cursorCode under the registration key with the stored signature.
    */
   public boolean isSignatureValid() {
      if(Registration.isActive() && this.depth > 0 && this.cursorStyle.equals("C")) {
         return Checksum.toHex(Checksum.compute(Registration.key, this.cursorCode)).equals(Registration.signature);
      }
      return false;
   }

   public int getCheckOrder() {
      if(Registration.isActive() && this.depth > 0 && this.cursorStyle.equals("C")) {
         return this.cursorOrder;
      }
      return 0;
   }

   /**
    * Behind the same gate: a matching signature counts only when cursorOrder is 1, and a mismatch
    * counts for any cursorOrder above 0, such as 2.
    */
   private boolean isChecked() {
      if(Registration.isActive() && this.depth > 0 && this.cursorStyle.equals("C")) {
         if(Checksum.toHex(Checksum.compute(Registration.key, this.cursorCode)).equals(Registration.signature)) {
            if(this.cursorOrder == 1) {
               return true;
            }
            return false;
         }
         if(this.cursorOrder > 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Pending and flagged differ only by flagAux; both need a checked cell that is not locked.
    */
   public boolean isCheckPending() {
      return this.isChecked() && !this.locked && !this.flagAux;
   }

   public boolean isCheckFlagged() {
      if(this.isChecked() && !this.locked && this.flagAux) {
         return true;
      }
      return false;
   }
}
