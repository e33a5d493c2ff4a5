package app.editor;

import app.format.MathElement;
import java.awt.Color;

/**
 * Host-side operations the editor calls by name. Sheet-returning methods yield `CaretState`
 * instances, which other methods take back for binding, attaching and visibility.
 */
public interface Accessor {
    void showMessage(String message);

    void refresh();

    void clearSelection();

    void hideDialog();

    void focus();

    void reset();

    void close();

    void setFieldEnabled(String fieldId, boolean enabled);

    void selectAll();

    void insertText(String text);

    void removeText(String text);

    void setLabel(String text);

    void addItem(String label, String value, String key, String category);

    void replaceItem(String label, String value, String key, String category);

    void undo();

    /**
     * Two independent switches: whether to repaint and whether the current selection is kept.
     */
    void setFlags(boolean needsRepaint, boolean preserveSelection);

    void redo();

    void selectOption(String languageCode);

    void showGrid();

    void toggleTable();

    void widen();

    void enableEditing();

    void setSheetVisible(CaretState sheet, boolean visible);

    void setActive(boolean active);

    void resetZoom();

    void bindSheet(CaretState sheet);

    void unbindSheet(CaretState sheet);

    void openEditor();

    void setPair(String primary, String secondary);

    boolean hasItem(String identifier);

    boolean isDirty();

    void removeNamed(String name);

    void apply();

    boolean isReadOnly();

    void setCellLabel(MathElement unit, String cellRef);

    /**
     * Scopes a cell label to rows `rowBegin` through `rowEnd` for the given unit.
     */
    void setCellRange(MathElement unit, String cellRef, int rowBegin, int rowEnd);

    void setCellFlag(int columnIndex, int rowIndex, boolean saveState);

    void removeRow(int rowIndex);

    void clearAll();

    void deleteCell();

    CaretState currentSheet();

    CaretState lastSheet();

    void setColor(Color color);

    CaretState firstSheet();

    CaretState sheetNamed(String name);

    CaretState newSheet(boolean temporary);

    CaretState nextSheet();

    CaretState sheetAt(int index);

    /**
     * The identifier is passed in two parts, a prefix and a middle segment.
     */
    int indexOf(String idPrefix, String idMiddle);

    int count();

    /**
     * The caller says whether unsaved changes exist. The boolean returned is the user's answer.
     */
    boolean confirm(boolean hasUnsavedChanges);

    /**
     * The three flags select layout direction, whether excess is included, and grid output.
     */
    MathElement buildFormula(boolean horizontal, boolean withExcess, boolean grid);

    int size();

    CaretState sheetForPair(String primary, String secondary);

    CaretState previousSheet();

    void runAction(ActionTask task);

    void undoAll();

    void redoAll();

    void copy();

    void paste();

    void attachSheet(CaretState sheet);

    void cut();

    void selectEverything();

    void setGrid(boolean paintGrid);

    void setBold(boolean bold);

    void setFontSize(int fontSize);

    void alignLeft();

    void alignRight();

    void fitWidth();

    void setItalic(boolean italic);

    void moveUp();

    void moveDown();

    void shiftLeft();

    void insertExpression(MathElement specCell);

    void shiftRight();

    void setRowHeight(int rowHeight);

    void hideRow();

    void setUnderline(boolean underline);

    void mergeCells();

    int[] columnWidths();

    int[] rowHeights();

    /**
     * Edge widths in clockwise order from the top, then two corners, then a color string.
     */
    void setBorders(int top, int right, int bottom, int left, int topLeft, int bottomRight, String color);

    void unmergeCells();

    void sortAscending();

    void setColumnWidth(int columnWidth);

    void setRowSpan(int rowSpan);
}
