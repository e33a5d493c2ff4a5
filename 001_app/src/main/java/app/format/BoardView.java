package app.format;

import java.awt.Graphics;

import app2.ModeController;

/**
 * A view over MathElement items. It exposes the root, current and selected elements, and text,
 * size and state accessors.
 */
public interface BoardView {

    ModeController getController();
    MathElement getRootElement();
    MathElement getCurrentElement();
    MathElement getSelectedElement();
    String getTitle();
    String getText();
    MathElement getNextElement();
    void setCurrent(MathElement item);
    int getIndex();
    boolean isEditable();
    String getName();
    String getDescription();
    String getHint();
    int getCount();
    String getSymbol();
    void setText(MathElement item);
    MathElement getParent();
    String getFormula();
    MathElement getSelection();
    int getHeight();
    int getWidth();
    int getDepth();
    String getStatus();
    boolean isBusy();
    void setVisible(boolean visible);
    String getInput();
    void appendChar(char c);
    void clear();
    String getComment();
    void setComment(String text);

    /* The live session written into a document's header. */
    int liveCount();
    String directoryLive();
    String fileLive();
    String writerLive();
    int inactivityMax();
    String title();
    /* The caret and the selection's other end, as tree paths. */
    MathElement cursorPosition();
    MathElement selectionRange();

    /* Declared for the app.format callers (FormulaInsertion, DeletionHelper, ImageNode, QuizScoreBuilder). */
    /** The cell's display mode (5 for a live document, whose edits are recorded). */
    int getMode();
    /** The formula text being typed, with its cursor mark, kept between two keystrokes. */
    String getPendingText();
    void setPendingText(String text);
    /** The label (style) given to newly typed words. */
    String getDefaultText();
    /** Whether a text edit is in progress, and its completion. */
    boolean hasPendingEdit();
    void commitEdit();
    /** Records, in a live document, the node or the paragraph ids an edit removes. */
    void recordEdit(MathElement removed);
    /** The document's metadata (title, author, licence...). */
    MathElement getMetadata();
    /** The image nodes of the document (ImageNode puts each new one at the head). */
    MathElement getImages();
    void setImages(MathElement images);
    /** The document's file path. */
    String getPath();
    /** Errors found in the document, and whether clicks are accepted despite them. */
    int errorCount();
    boolean isLenient();
    /** The mode controller, under the name the scoring code uses. */
    default ModeController settings() { return getController(); }

    /**
     * Paints one item into g. The remaining integers control offset, widths, depth and mode.
     */
    void drawCell(Graphics g, MathElement item, int deltaY, MathElement positionItem, int width, int totalWidth, int depth, int mode, int dy1);
}
