/*
 * Declares, as one interface, the host operations the editor drives: messages and dialogs, undo
 * and redo, clipboard work, cell formatting, and sheet queries that hand back EditorCell objects.
 * It holds no state and imposes no call order of its own, so each implementation decides what a
 * call does. In this document InputZone reaches sheets through methods named sheetNamed and
 * setSheetVisible, fetching the input sheet by name and then making it visible.
 */
package app.editor;

import app.format.MathElement;
import java.awt.Color;

/**
 * Host-side operations the editor calls by name. Sheet-returning methods yield `EditorCell`
 * instances, which other methods take back for binding, attaching and visibility.
 */
public interface Accessor {
    void showMessage(String message);

    void refresh();

    void clearSelection();

    /**
     * Shows the link panel with a published address and, when not empty, the document it is made
     * from; "cachePanneauLien" (clearSelection) hides it.
     */
    void showLink(String link, String source);

    void hideDialog();

    void focus();

    void reset();

    void close();

    void setFieldEnabled(String fieldId, boolean enabled);

    void selectAll();

    void showInstallKey(String keyText);

    void removeText(String text);

    void setLabel(String text);

    void addItem(String label, String value, String key, String category);

    void replaceItem(String label, String value, String key, String category);

    void undo();

    /**
     * Both flags travel in a single call, so an implementation receives the repaint and selection
     * choices together.
     */
    void setFlags(boolean needsRepaint, boolean preserveSelection);

    void redo();

    void selectOption(String languageCode);

    void showGrid();

    void toggleTable();

    void widen();

    void enableEditing();

    void setSheetVisible(EditorCell sheet, boolean visible);

    void setActive(boolean active);

    void resetZoom();

    void bindSheet(EditorCell sheet);

    void clearSideEntries(EditorCell doc);

    void openEditor();

    void setPair(String primary, String secondary);

    boolean hasItem(String identifier);

    boolean isDirty();

    void removeNamed(String name);

    void apply();

    boolean isReadOnly();

    void setCellLabel(MathElement unit, String cellRef);

    /**
     * Unlike setCellLabel, this carries a row span from rowBegin to rowEnd along with the unit and
     * cell reference; how the bounds are counted is up to the implementation.
     */
    void setCellRange(MathElement unit, String cellRef, int rowBegin, int rowEnd);

    void setCellFlag(int columnIndex, int rowIndex, boolean saveState);

    void removeRow(int rowIndex);

    void clearAll();

    void deleteCell();

    /** Finishes the edit in progress in the active page before another document takes its place. */
    void commitEdits();

    EditorCell getDocument();

    EditorCell lastSheet();

    void setColor(Color color);

    EditorCell firstSheet();

    EditorCell sheetNamed(String name);

    EditorCell newSheet(boolean temporary);

    EditorCell nextSheet();

    EditorCell sheetAt(int index);

    int indexOf(String idPrefix, String idMiddle);

    int count();

    /**
     * The caller passes whether unsaved changes exist and reads the answer as a boolean.
     */
    boolean confirm(boolean hasUnsavedChanges);

    MathElement buildFormula(boolean horizontal, boolean withExcess, boolean grid);

    int size();

    EditorCell sheetForPair(String primary, String secondary);

    EditorCell previousSheet();

    /**
     * Hands a prepared CommandProcessor to the host, whereas InputZone runs its own processors
     * directly through process().
     */
    void runAction(CommandProcessor task);

    void undoAll();

    void redoAll();

    void copy();

    void paste();

    void attachSheet(EditorCell sheet);

    void cut();

    void selectEverything();

    void refreshAll(boolean fullRefresh);

    void setParticipantsVisible(boolean visible);

    void setFontSize(int fontSize);

    void alignLeft();

    void alignRight();

    void fitWidth();

    void setItalic(boolean italic);

    void moveUp();

    void moveDown();

    void shiftLeft();

    void showElement(MathElement element);

    void shiftRight();

    void setStatusColor(int status);

    void hideRow();

    void showChat(boolean temporary);

    void mergeCells();

    int[] columnWidths();

    int[] rowHeights();

    /**
     * Border values come in the order top, right, bottom, left, then the two corners, with the
     * color given as a string.
     */
    void setBorders(int top, int right, int bottom, int left, int topLeft, int bottomRight, String color);

    void hideBubble();

    void sortAscending();

    void setColumnWidth(int columnWidth);

    void setRowSpan(int rowSpan);
}
