package gui.dialog;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLayeredPane;
import javax.swing.JToolBar;

import app2.AppState;
import app.editor.EditorCell;
import app.format.ConsList;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.WordTerm;
import gui.DocumentPanel;
import gui.LayoutMetrics;
import gui.palette.PaletteHolder;
import gui.palette.PalettePane;
import gui.palette.ToolButton;

/**
 * Floating chooser that lays out the candidate items as buttons in one to three rows next to the
 * editor cursor. It is driven by the AppState flags.
 */
public class ItemSelectorPanel extends BasePanel implements PaletteHolder {

	private JToolBar toolBar;

	private PalettePane palette;

	private EditorCell view;

	private DocumentPanel window;

	private ArrayList items;

	private int selectedIndex;

	private int previousIndex;

	/**
	 * X position used when navigating with up/down arrows.
	 */
	private int anchorX;

	private int itemWidth = 100;

	private JLayeredPane layer;

	/**
	 * Creates the item selector shown next to the cursor.
	 */
	public ItemSelectorPanel(PalettePane palette, JLayeredPane layer) {
		this.palette = palette;
		this.layer = layer;
		setLayout(null);
		setSize(new Dimension(400, 300));
		add(getToolBar());
		toolBar.setLocation(1, 1);
		palette.setOwner(this);
		view = palette.getController().currentDocument;
		window = palette.getController();
		items = new ArrayList();
		selectedIndex = 0;
		previousIndex = 0;
	}

	public void refresh() {
		view = palette.getController().currentDocument;
		window = palette.getController();
		// The list is rebuilt only while an answer is awaited. The flag is cleared at the end of
		// refresh, so each request rebuilds once.
		if (AppState.waitingForAnswer) {
			// Builds the list of items to choose from
			MathElement node;
			if (AppState.readyToSend) {
				node = view.savedCandidates;
			} else {
				node = view.hitRef;
			}
			// Item width scales with zoom and never drops below 50. For example, zoom 65 gives 100
			// and zoom 130 gives 200.
			itemWidth = Math.max(50, view.size * 100 / 65);
			items.clear();
			toolBar.removeAll();
			// In send mode the selector needs at least two choices. In hint mode it is shown for
			// any non-empty list.
			if (node != null && (!AppState.readyToSend || ConsList.length(node) >= 2)) {
				int itemCount = 0;
				while (node != null) {
					// Each entry's displayed element is element 3 of its sub-list. When that is
					// missing, an empty brace is shown instead.
					MathElement elem = ConsList.nthElement(ConsList
							.car(node), 3);
					if (elem == null) {
						elem = MathAtom.emptyBrace("");
					}
					char filter;
					if (elem.getType() == TagKeys.EMPTY) {
						filter = 'O';
					} else if (elem instanceof MathAtom) {
						filter = ' ';
					} else {
						if (MathElement.combineNodes(elem,
								TagKeys.SORTE_DE) == TagKeys.OPERATEUR) {
							// displays the operator's symbol in the item
							elem = MathAtom.simplifyNode(elem);
							filter = 'M';
						} else {
							elem = MathAtom.emptyBrace("");
							filter = ' ';
						}
					}
					if (MathAtom.isUnderOperator(elem)) {
						filter = 'T';
					}
					// The label is the item's index. selectItem stores that same index in
					// lastError.
					addItem(elem, "" + itemCount, filter);
					node = ConsList.cdr(node);
					itemCount++;
				}
				layoutItems(view.size);
				toolBar.setVisible(true);
				toolBar.setLocation(1, 1);
				selectedIndex = 0;
				previousIndex = 0;
				// This presets the first item as the current choice.
				AppState.lastError = "0";
				AppState.waitingForHint = true;
			} else {
				// fewer than two items in the list: don't display selector
				AppState.waitingForHint = false;
			}
		}

		if (AppState.waitingForAnswer && AppState.waitingForHint) {
			// placement of the item selector on the screen
			switchSelection(AppState.readyToSend);
			int minX = (int) layer.getLocationOnScreen().getX();
			int maxX = (int) layer.getLocationOnScreen().getX()
					+ layer.getWidth();
			int myWidth = layer.getWidth();
			int minY = (int) layer.getLocationOnScreen().getY();
			int maxY = (int) layer.getLocationOnScreen().getY()
					+ layer.getHeight();
			int offsetX = window.getX();
			int offsetY = window.getY();
			int myHeight = layer.getHeight();
			int cursorX = view.getCursorX();
			int cursorY = view.getCursorY();
			int selWidth = getWidth();
			int selHeight = getHeight();
			// Cursor coordinates are converted into the layer's coordinates, then offset 20 to the
			// right and 10 below the cursor.
			int newX = cursorX + offsetX + 20
					+ (int) window.getLocationOnScreen().getX() - minX;
			int newY = cursorY + offsetY + 10
					+ (int) window.getLocationOnScreen().getY() - minY;
			// horizontal placement of the item selector
			if (newX + selWidth > myWidth) {
				if (selWidth > myWidth) {
					// too wide to position - starts from the left of the editor
					newX = 0;
				} else {
					newX = newX - 20;
				}
				// The selector goes before the cursor only when there is more room on that side
				// and it fits there. Otherwise it sticks to the left edge.
				if (newX > myWidth - newX && newX > selWidth) {
					// positions the selector before the cursor
					newX = newX - selWidth
							- (int) Math.ceil(10.0 * view.size / 65.0);
				} else {
					// alignment on the left side
					newX = 0;
				}
			}
			// vertical placement of the item selector
			if (newY + selHeight > myHeight) {
				if (selHeight > myHeight) {
					// too high to position - starts from the top of the editor
					newY = 0;
				}
				// This is the vertical counterpart: it goes above the cursor when there is more
				// room above and it fits. Otherwise it sticks to the top edge.
				if (newY > myHeight - newY && newY > selHeight) {
					// positions the selector above the cursor
					newY = newY - selHeight
							- (int) Math.ceil(14.0 * view.size / 65.0);
				} else {
					// alignment on the top side
					newY = 0;
				}
			}
			if (AppState.waitingForHint) {
				setLocation(newX, newY);
			}
			// line positioning relative to selector position
			if (AppState.waitingForHint && AppState.readyToSend) {
				view.container.setCellFlag(newX + 10, newY + 10, true);
			}
		}
		// The selector stays visible only while a hint is awaited. Otherwise all flags are reset.
		setVisible(AppState.waitingForHint);
		if (!AppState.waitingForHint) {
			AppState.resetFlags();
		}
		if (AppState.waitingForHint && AppState.readyToSend) {
			switchSelection(AppState.readyToSend);
		}
		AppState.waitingForAnswer = false;
	}

	/**
	 * Splits the cumulative widths in array into the given number of parts,
	 * adjusting array in place; puts the smallest and the largest part width
	 * in splitPoints[0] and splitPoints[1].
	 */
	private void computeSplit(int[] array, int totalWidth, int count,
			int parts, int[] splitPoints) {
		int baseIndex;
		int endIndex;
		// Example with cumulative widths [30,60,90,120] and 2 parts: the target is 60, the cut
		// falls after index 1, and the array becomes [30,60,30,60], giving smallest and largest
		// row widths of 60 and 60.
		int targetWidth = totalWidth / parts;
		int width1;
		int width2;
		int width;
		// This starts above any possible width, so the first min() always takes a real row width.
		splitPoints[0] = 2 * totalWidth;
		splitPoints[1] = 0;
		baseIndex = 0;
		// Stops at the end or at the first width reaching the target,
		// then keeps whichever of the two neighbouring cut points is closer
		for (int i = 0; i < parts - 1; i++) {
			endIndex = baseIndex;
			while (endIndex < count && array[endIndex] < targetWidth) {
				endIndex++;
			}
			// If no item reaches the target, the cut is at the last item.
			if (endIndex >= count) {
				endIndex--;
			}
			int previousIndex = Math.max(baseIndex, endIndex - 1);
			width1 = array[endIndex];
			width2 = array[previousIndex];
			int cutIndex = Math.abs(targetWidth - width1) < Math
					.abs(targetWidth - width2) ? endIndex : previousIndex;
			width = array[cutIndex];
			splitPoints[0] = Math.min(splitPoints[0], width);
			splitPoints[1] = Math.max(splitPoints[1], width);
			baseIndex = cutIndex + 1;
			// needs to adjust the other splits
			for (int j = baseIndex; j < count; j++) {
				// After this step, widths restart from zero at each cut. Each row is cumulative on
				// its own, and both findRowEnd and layoutItems rely on that.
				array[j] -= width;
			}
		}
		width = array[count - 1];
		splitPoints[0] = Math.min(splitPoints[0], width);
		splitPoints[1] = Math.max(splitPoints[1], width);
	}

	/**
	 * Computes the number of items and the cumulative width at the end of
	 * the row starting with the item at itemIndex.
	 */
	private void findRowEnd(ArrayList items, int[] splitPoints, int itemIndex,
			int[] values) {
		int rowSize;
		int totalSize;
		int count = items.size();
		ToolButton item;
		// A row starts where an item's left edge (cumulative width minus its own width) fails to
		// increase. Starting at -1 lets the row's first item at 0 through.
		int border = -1;
		for (rowSize = itemIndex; rowSize < count; rowSize++) {
			item = (ToolButton) items.get(rowSize);
			totalSize = splitPoints[rowSize] - item.getWidth();
			if (totalSize <= border) {
				values[0] = rowSize - itemIndex; // number of items
				values[1] = splitPoints[rowSize - 1]; // width at the row end
				return;
			}
			border = totalSize;
		}
		values[0] = rowSize - itemIndex; // number of items
		values[1] = splitPoints[rowSize - 1]; // width at the row end
	}

	/**
	 * Sizes the item buttons, arranges them in one to three rows and sizes
	 * the toolbar.
	 * 
	 * @param size
	 *            the zoom level used for the view
	 */
	private void layoutItems(int size) {
		ToolButton item;
		int maxWidth;
		int totalWidth;
		int iconH;
		int iconW;
		int count = items.size();
		iconH = LayoutMetrics.getScaledIconHeight(itemWidth);
		iconW = LayoutMetrics.getScaledIconWidth(itemWidth);
		// Elements taller than iconH - 4 are drawn at a reduced level. For example, with iconH 40
		// and a combined size of 72, the percentage passed to scaleBy is 50.
		maxWidth = iconH - 4;
		totalWidth = 0;
		int bestRowCount = 1;
		int[] splits = new int[count];
		int[] splitPoints2 = new int[count];
		int[] splitPoints3 = new int[count];
		int[] computed2 = new int[2];
		int[] computed3 = new int[2];
		int[] shiftRow = new int[2];
		MathElement elem;
		int itemWidth;
		int usedLevel;
		int myMinWidth = 0;
		for (int i = 0; i < count; i++) {
			item = (ToolButton) items.get(i);
			elem = item.getElement();
			if (elem.getAscentAt(size)
					+ elem.getDescentAt(size) <= maxWidth) {
				usedLevel = size;
			} else {
				usedLevel = StyleUtil.scaleBy(size, 
					100 * maxWidth / (elem.getAscentAt(size)
							+ elem.getDescentAt(size)));
			}
			// Each button gets at least the icon width. Single-row tables are capped at 16 icon
			// widths, everything else at 4.
			itemWidth = Math.max(elem.getWidthAt(usedLevel) + 4,
					iconW);
			if (elem.getType() == TagKeys.TABLE
					&& MathAtom.countChildren(elem) == 1) {
				// single-row matrix
				itemWidth = Math.min(itemWidth, 16 * iconW);
				myMinWidth = Math.max(myMinWidth, itemWidth);
			} else {
				itemWidth = Math.min(itemWidth, 4 * iconW);
			}
			totalWidth += itemWidth;
			splits[i] = totalWidth;
			splitPoints2[i] = totalWidth;
			splitPoints3[i] = totalWidth;
			item.setButtonSize(itemWidth, iconH);
		}
		// Chooses between one, two and three rows
		maxWidth = totalWidth; // width of the widest row
		// Splitting is considered only with four or more items, or with two or more when a
		// single-row table is present.
		if (count >= 4 || (count >= 2 && myMinWidth > 0)) {
			int rowSpread = 0;
			int minWidthToSplit;
			if (myMinWidth > 0 && count <= 3) {
				// With three or fewer items and a single-row table, splitting starts above 9/8 of
				// the widest table. For example, 160 gives 180.
				minWidthToSplit = myMinWidth * 9 / 8;
			} else {
				int paletteWidth = LayoutMetrics.getMainWidth();
				// This uses the zoom-based field itemWidth, not the per-button local variable of
				// the same name.
				if (this.itemWidth <= 120) {
					minWidthToSplit = paletteWidth / 3;
				} else if (this.itemWidth <= 200) {
					minWidthToSplit = paletteWidth / 2;
				} else {
					minWidthToSplit = 2 * paletteWidth / 3;
				}
			}
			// Computes width if two rows
			computeSplit(splitPoints2, maxWidth, count, 2, computed2);
			int minimumWidth2 = computed2[1] - computed2[0];
			if (maxWidth > minWidthToSplit) {
				bestRowCount = 2;
				rowSpread = minimumWidth2;
				maxWidth = computed2[1];
			}
			// Computes width if three rows
			computeSplit(splitPoints3, totalWidth, count, 3, computed3);
			int minimumWidth3 = computed3[1] - computed3[0];
			// Three rows are used if two rows are still too wide, or if two rows are uneven by
			// more than an icon and three rows cut that unevenness by more than a third. && binds
			// before ||.
			if (maxWidth > minWidthToSplit
					|| rowSpread > iconW
					&& minimumWidth3 < 2 * rowSpread / 3) {
				bestRowCount = 3;
				minimumWidth2 = minimumWidth3;
				maxWidth = computed3[1];
			}
			// computeSplit rewrote both arrays in place. Only the one matching the chosen row
			// count becomes the per-row widths.
			if (bestRowCount == 2) {
				splits = splitPoints2;
			} else if (bestRowCount == 3) {
				splits = splitPoints3;
			}
		}
		int myRowWidth = maxWidth + 2;
		int myRowHeight = bestRowCount * iconH + 1;
		findRowEnd(items, splits, 0, shiftRow);
		int shiftSize = shiftRow[0];
		int myRowSlack = maxWidth - shiftRow[1];
		// Each row is at least one item long, so shiftSize is never 0 here.
		int shiftDelta = myRowSlack / shiftSize;
		int precedingRight = -1;
		int x = 0;
		int y = 0;
		toolBar.setSize(myRowWidth, myRowHeight);
		for (int i = 0; i < count; i++) {
			item = (ToolButton) items.get(i);
			// Handling logic to resize and split the toolbar into multiple rows.
			int currentRight = splits[i] - item.getWidth();
			// This uses the same new-row rule as findRowEnd: the left edge did not advance.
			if (currentRight <= precedingRight) {
				// The current item doesn't fit in the row, we start a new one
				y += iconH;
				// Computes size of next row for possible readjustment
				findRowEnd(items, splits, i, shiftRow);
				x = 0;
				shiftSize = shiftRow[0];
				myRowSlack = maxWidth - shiftRow[1];
				shiftDelta = myRowSlack / shiftSize;
			}
			precedingRight = currentRight;
			// Row slack is spread evenly and the last item takes the remainder. For example, slack
			// 10 over 3 items adds 3, 3 and 4.
			if (shiftSize > 0 && myRowSlack > 0) {
				// Widens the current element to spread the row's slack
				if (shiftSize == 1) {
					// the last item of the row takes the remaining slack
					shiftDelta = myRowSlack;
				} else {
					myRowSlack -= shiftDelta;
				}
				shiftSize--;
				item.setButtonSize(item.getWidth() + shiftDelta, iconH);
			}
			item.setLocation(x, y);
			x += item.getWidth();
			item.resize();
			item.render(size);
			toolBar.add(item);
		}
		setSize(myRowWidth, myRowHeight);
	}

	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.setLayout(null);
		}
		return toolBar;
	}

	/**
	 * inserts the menu item
	 */
	private void addItem(MathElement elem, String label, char filter) {
		if (AppState.cancelled) {
			filter = 'X';
		} else if (MathElement.combineNodes(elem,
				TagKeys.EQUIVALENT) != null) {
			filter = 'E';
		} else if (filter == ' ') {
			if (elem instanceof NumberFormula) {
				filter = 'M';
			} else if (elem instanceof WordTerm) {
				filter = 'T';
			} else {
				filter = 'I';
			}
		}
		ToolButton b = new ToolButton(elem, "", label, filter, itemWidth);
		items.add(b);
		b.setIndex(StringUtil.parseIntOrDefault(label, 0, -1));
	}

	@Override
	public PalettePane getPalette() {
		return palette;
	}

	/**
	 * Sets selected attribute for the selected button
	 */
	private void switchSelection(boolean displayed) {
		((ToolButton) items.get(previousIndex)).resetStyle();
		if (displayed) {
			((ToolButton) items.get(selectedIndex)).setSelectedStyle();
		}
		previousIndex = selectedIndex;
	}

	/**
	 * Handles right and left arrows, home and end.
	 */
	private void moveSelection(int step) {
		// Clearing the anchor makes the next up or down move start from this item's centre.
		anchorX = -1;
		int itemCount = items.size();
		// -1000 and 1000 stand for Home and End. Other steps wrap around at both ends.
		if (step == -1000) {
			selectedIndex = 0;
		} else if (step == 1000) {
			selectedIndex = itemCount - 1;
		} else {
			int newSelection = selectedIndex + step;
			if (newSelection < 0) {
				newSelection = itemCount - 1;
			} else if (newSelection >= itemCount) {
				newSelection = 0;
			}
			selectedIndex = newSelection;
		}
		((ToolButton) items.get(selectedIndex)).performAction("arrow");
	}

	private void moveSelectionVertically(int direction) {
		// Handles up and down arrows.
		int itemCount = items.size();
		ToolButton fromItem = (ToolButton) items.get(selectedIndex);
		int fromRowTop = fromItem.getY();
		int rowTolerance = fromItem.getHeight() / 2;
		// The anchor is kept across vertical moves, so repeated up and down presses stay in the
		// same column.
		if (anchorX == -1) {
			anchorX = fromItem.getX() + fromItem.getWidth() / 2;
		}
		int targetIndex = -1;
		int minDeltaX = 10000;
		int targetRowDelta = 10000;
		for (int i = 0; i < itemCount; i++) {
			if (i == selectedIndex) {
				continue;
			}
			ToolButton candidate = (ToolButton) items
					.get(i);
			int candidateTop = candidate.getY();
			int candidateCenterX = candidate.getX()
					+ candidate.getWidth() / 2;
			int deltaX = Math.abs(anchorX - candidateCenterX);
			int deltaRow = Math.abs(fromRowTop - candidateTop);
			// Items within half a button height of the current top count as the same row and are
			// skipped.
			if (deltaRow <= rowTolerance) {
				continue;
			}
			boolean rightDirection = (direction == 1 && candidateTop > fromRowTop)
					|| (direction == -1 && candidateTop < fromRowTop);
			if (!rightDirection) {
				continue;
			}
			// The nearest row in the given direction wins. Within that row, the item whose centre
			// is closest to the anchor is chosen.
			if (targetIndex == -1
					|| deltaRow < targetRowDelta) {
				targetIndex = i;
				minDeltaX = deltaX;
				targetRowDelta = deltaRow;
				continue;
			}
			if (Math
					.abs(deltaRow
							- targetRowDelta) >= rowTolerance) {
				continue;
			}
			if (deltaX < minDeltaX) {
				targetIndex = i;
				minDeltaX = deltaX;
				targetRowDelta = deltaRow;
			}
		}
		// With no row in that direction, the selection stays where it is.
		if (targetIndex == -1) {
			return;
		}
		selectedIndex = targetIndex;
		((ToolButton) items.get(selectedIndex)).performAction("arrow");
	}

	/**
	 * Handles cursor movements.
	 */
	public void handleKey(String key) {
		// Keys are ignored unless the selector is in send mode.
		if (!AppState.readyToSend) {
			return;
		}
		if (key.equals("droite")) {
			moveSelection(1);
		} else if (key.equals("gauche")) {
			moveSelection(-1);
		} else if (key.equals("home")) {
			moveSelection(-1000);
		} else if (key.equals("end")) {
			moveSelection(1000);
		} else if (key.equals("haut")) {
			moveSelectionVertically(-1);
		} else if (key.equals("bas")) {
			moveSelectionVertically(1);
		}
	}

	public void addEntry(String key) { handleKey(key); }

	public void clearEntries() { refresh(); }

	public void selectItem(int index, boolean clicked) {
		if (!AppState.readyToSend) {
			return;
		}
		anchorX = -1;
		// A click ends hint waiting. Arrow selection does not.
		if (clicked) {
			AppState.waitingForHint = false;
		}
		selectedIndex = index;
		AppState.lastError = "" + index;
		switchSelection(true);
	}

}
