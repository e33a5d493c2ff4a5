/*
 * Scrolls an editor cell's view by changing its offsetX and offsetY. The change comes from a named
 * direction, from a fractional position, or from the need to bring the caret or the last
 * referenced box into view. Each path clamps the offsets with clampVertical and clampHorizontal,
 * and a change requests a redraw with mode 'T'. The vertical step is one text line scaled to the
 * cell size.
 */
package app.editor;

import app.format.ConsList;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.TextFonts;

public class KeyNavigation {

    public static void navigate(CommandProcessor processor) {
        var cell = processor.document;
        // One line of text: the default font size plus 6, scaled by the cell's size.
        int step = StyleUtil.scaleBy(cell.size, TextFonts.defaultSize + 6);
        if (processor.argument.equals("down") == true) {
            cell.offsetY += step;
        } else if (processor.argument.equals("up") == true) {
            cell.offsetY -= step;
        } else if (processor.argument.equals("pageup") == true) {
            // Paging moves by the view height less one step, so one line of the old view stays
            // visible.
            cell.offsetY = cell.offsetY - cell.height + step;
        } else if (processor.argument.equals("pagedown") == true) {
            cell.offsetY = cell.offsetY + cell.height - step;
        }
        // Vertical arguments also fall through this chain into the fraction branch, where they
        // contain no slash and so change nothing.
        if (processor.argument.equals("right") == true) {
            cell.offsetX += 15;
        } else if (processor.argument.equals("left") == true) {
            cell.offsetX -= 15;
        } else if (processor.argument.equals("pageleft") == true) {
            cell.offsetX = cell.offsetX - cell.width + 15;
        } else if (processor.argument.equals("pageright") == true) {
            cell.offsetX = cell.offsetX + cell.width - 15;
        } else {
            // Position given as a fraction "part/whole", 'H' for the horizontal axis
            int split = processor.argument.indexOf("/");
            if (split >= 0) {
                // The first character is the axis flag and is skipped, so "H1/4" gives part 1 and
                // whole 4, and offsetX becomes a quarter of the content width.
                int part = StringUtil.parseIntOrDefault(processor.argument.substring(1, split), 0, 1);
                int whole = StringUtil.parseIntOrDefault(processor.argument.substring(split + 1), 0, 2);
                if (processor.argument.charAt(0) == 'H') {
                    cell.offsetX = cell.currentValue.getWidth() * part / whole;
                } else {
                    cell.offsetY = (cell.currentValue.getAscent() + cell.currentValue.getDescent()) * part / whole;
                }
            }
        }
        clampVertical(cell);
        clampHorizontal(cell);
        processor.redrawMode = 'T';
    }

    public static void clampVertical(EditorCell cell) {
        int step = StyleUtil.scaleBy(cell.size, TextFonts.defaultSize + 6);
        MathElement value = cell.currentValue;
        // The upper limit lets the content plus two steps end at the bottom of the view. The -10
        // floor is applied afterwards, so it wins when the content is shorter than the view:
        // content 300, step 20 and view 500 give a limit of -160, which is raised to -10.
        cell.offsetY = Math.min(cell.offsetY, value.getAscent() + value.getDescent() + 2 * step - cell.height);
        cell.offsetY = Math.max(cell.offsetY, -10);
    }

    /**
     * Only the left edge is bounded; there is no right limit.
     */
    public static void clampHorizontal(EditorCell cell) {
        if (cell.offsetX < -10) {
            cell.offsetX = -10;
        }
    }

    public static void scrollToCaret(CommandProcessor processor) {
        var cell = processor.document;
        int step = StyleUtil.scaleBy(cell.size, TextFonts.defaultSize + 6);
        int oldX = cell.offsetX;
        int oldY = cell.offsetY;
        MathElement target = null;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // A caret box holds x, baseline y, ascent and descent, so it has zero width. A referenced
        // box holds x, y, width and height.
        if (cell.spanValue != TagKeys.tagRien) {
            target = cell.box;
            left = ConsList.carInt(target);
            top = ConsList.secondInt(target) - ConsList.intAt(target, 2);
            bottom = ConsList.secondInt(target) + ConsList.intAt(target, 3);
            right = left;
        } else if (cell.lastRef != TagKeys.tagRien) {
            target = ConsList.car(cell.lastRef);
            left = ConsList.carInt(target);
            top = ConsList.secondInt(target);
            right = left + ConsList.intAt(target, 2);
            bottom = top + ConsList.intAt(target, 3);
        }
        if (target != null) {
            // Coordinates are relative to the view. A bottom outside the view scrolls it to one
            // step above the view's bottom; otherwise a top above the view scrolls it to one step
            // below the top.
            if (bottom <= 0 || bottom >= cell.height) {
                cell.offsetY = cell.offsetY + bottom - cell.height + step;
            } else if (top <= 0) {
                cell.offsetY = cell.offsetY + top - step;
            }
            // A 10-pixel margin past the right edge is tolerated before scrolling horizontally.
            if (right <= 0 || right >= cell.width + 10) {
                cell.offsetX = cell.offsetX + right - cell.width + 15;
            } else if (left <= 0) {
                cell.offsetX = cell.offsetX + left - 15;
            }
            clampVertical(cell);
            clampHorizontal(cell);
            // A redraw is requested only when the offsets changed after clamping.
            if ((oldX != cell.offsetX) || (oldY != cell.offsetY)) {
                processor.redrawMode = 'T';
            }
        }
    }

    public static void requestRepaint(CommandProcessor processor) {
        processor.redrawMode = 'T';
    }

    // CommandProcessor names: "scroll" and "resize"
    public static void scroll(CommandProcessor processor) {
        navigate(processor);
    }

    public static void resize(CommandProcessor processor) {
        requestRepaint(processor);
    }
}
