/*
 * Keeps the undo history of an editor cell as linked snapshots of its content, span and selection,
 * in two orders: chronoPrev/chronoNext and undoLink/redoLink. recordAction builds the next
 * snapshot and links it after cell.handler, which callers keep as the current state. undoOrRedo
 * follows one link and copies that snapshot back into the cell. A state whose content is null has
 * been unlinked and is skipped by undo and redo, and older states are trimmed as new ones are
 * added.
 */
package app.editor;

import app.format.CellLookup;
import app.format.ConsList;
import app.format.EquationClipboard;
import app.format.MathElement;
import app.format.TagKeys;

/**
 * Tracks the undo history of the equation and lets commands undo their changes.
 */
public final class UndoHistory {

    /**
     * content is kept by reference. selection holds a copy of the cell's spanValue, and cursor
     * holds a copy of the cell's selection.
     */
    public MathElement content;
    public MathElement selection;
    public MathElement cursor;
    public String label;
    public UndoHistory chronoNext;
    public UndoHistory redoLink;
    public UndoHistory chronoPrev;
    public UndoHistory undoLink;

    /**
     * Zero turns recording off; recordAction then returns the current handler.
     */
    private static int maxHistory = 100;

    public static UndoHistory recordAction(EditorCell cell, String actionLabel) {
        // Pointer, scroll, refresh and similar events are all recorded under the single label mvt,
        // and only other labels call touch().
        if ((actionLabel.equals("mousemove") == true) || (actionLabel.equals("mouseup") == true) ||
                (actionLabel.equals("mousedrag") == true) || (actionLabel.equals("resize") == true) ||
                (actionLabel.equals("scroll") == true) || (actionLabel.equals("petitscroll") == true) ||
                (actionLabel.equals("rafraichir") == true) || (actionLabel.equals("options") == true) ||
                (actionLabel.equals("doubleclic") == true) || (actionLabel.equals("mousedown") == true) ||
                (actionLabel.equals("selectall") == true)) {
            actionLabel = "mvt";
        }
        if (actionLabel.equals("mvt") == false) {
            cell.touch();
            if (cell.tag.equals("chat") == true) {
                cell.container.firstSheet().touch();
            }
        }
        if (maxHistory == 0) {
            return cell.handler;
        }
        MathElement savedContent = cell.currentValue;
        MathElement savedCursor = cell.selection;
        MathElement savedSelection;
        // An operator selection is not stored. A span is stored only when no selection is stored,
        // so at most one of the two is kept.
        if ((savedCursor instanceof ConsList) && (ConsList.car(savedCursor) == TagKeys.tagOperateur)) {
            savedSelection = TagKeys.tagRien;
        } else {
            savedSelection = ConsList.deepCopy(savedCursor);
        }
        MathElement savedZone;
        if (savedSelection != TagKeys.tagRien) {
            savedZone = TagKeys.tagRien;
        } else {
            savedZone = ConsList.deepCopy(cell.spanValue);
        }
        // With no history yet, the new state has no links and starts the history.
        if (cell.handler == null) {
            return new UndoHistory(savedContent, savedZone, savedSelection, actionLabel);
        }
        UndoHistory previous = cell.handler;
        // Successive movements update the current state instead of adding a new one
        if (actionLabel.equals("mvt") && previous.label.equals("mvt")) {
            if ((previous.undoLink != null) && previous.undoLink.label.equals("mvt")) {
                previous.content = savedContent;
                previous.selection = savedZone;
                previous.cursor = savedSelection;
                return previous;
            }
        }
        // Old states are trimmed, and every state chronologically after the current one is
        // discarded, before the new state is linked after it in both orders.
        trimHistory(cell.handler);
        discardChain(previous.chronoNext);
        UndoHistory state = new UndoHistory(savedContent, savedZone, savedSelection, actionLabel);
        state.chronoPrev = previous;
        previous.chronoNext = state;
        state.undoLink = cell.handler;
        cell.handler.redoLink = state;
        return state;
    }

    public static UndoHistory current(EditorCell cell) {
        UndoHistory state = cell.handler;
        // Only the chronologically newest state is refreshed, by reference, with the cell's live
        // values, so coming back to it restores the latest edit.
        if ((state != null) && (state.chronoNext == null)) {
            state.content = cell.currentValue;
            state.selection = cell.spanValue;
            state.cursor = cell.selection;
        }
        return state;
    }

    private UndoHistory(MathElement newContent, MathElement newSelection, MathElement newCursor, String actionLabel) {
        content = newContent;
        selection = newSelection;
        cursor = newCursor;
        label = actionLabel;
        chronoNext = null;
        redoLink = null;
        chronoPrev = null;
        undoLink = null;
    }

    /**
     * count starts at -1 because both loops count the start state, so it ends equal to the number
     * of states on the chronological chain. The oldest states are then unlinked, never the start
     * state itself, until no more than maxHistory remain. With 101 states, one is removed, leaving
     * 100 before the new state is added.
     */
    private static void trimHistory(UndoHistory state) {
        int count = -1;
        UndoHistory current = state;
        while (current != null) {
            count++;
            current = current.chronoNext;
        }
        UndoHistory older = state;
        UndoHistory previous = state;
        while (previous != null) {
            count++;
            older = previous;
            previous = previous.chronoPrev;
        }
        while ((older != null) && (older != state) && (count > maxHistory)) {
            UndoHistory newer = older.chronoNext;
            unlink(older);
            older = newer;
            count--;
        }
    }

    /**
     * Walks forward along chronoNext and unlinks each state, so the given state and all newer ones
     * are dropped.
     */
    private static void discardChain(UndoHistory state) {
        while (state != null) {
            UndoHistory next = state.chronoNext;
            unlink(state);
            state = next;
        }
    }

    /**
     * Cuts each neighbour's link back to this state and nulls its content, which marks it as dead
     * for undoOrRedo and stepUndo.
     */
    private static void unlink(UndoHistory state) {
        if (state.chronoNext != null) {
            state.chronoNext.chronoPrev = null;
        }
        if (state.redoLink != null) {
            state.redoLink.undoLink = null;
        }
        if (state.chronoPrev != null) {
            state.chronoPrev.chronoNext = null;
        }
        if (state.undoLink != null) {
            state.undoLink.redoLink = null;
        }
        state.content = null;
        state.selection = null;
        state.cursor = null;
        state.chronoNext = null;
        state.redoLink = null;
        state.chronoPrev = null;
        state.undoLink = null;
    }

    /**
     * Needs a non-null handler. Returns the content of the logical predecessor without moving to
     * it.
     */
    public static MathElement peekUndo(EditorCell cell) {
        UndoHistory target = cell.handler.undoLink;
        if (target == null) {
            return null;
        }
        return target.content;
    }

    /**
     * Moves cell.handler back one logical step without copying anything into the cell.
     */
    public static void stepUndo(EditorCell cell) {
        UndoHistory target = cell.handler.undoLink;
        if ((target == null) || (target.content == null)) {
            return;
        }
        cell.handler = target;
    }

    /**
     * Restores a recorded state. Returns false when there is nothing to restore.
     */
    public static boolean undoOrRedo(CommandProcessor processor, EditorCell cell) {
        cell.touch();
        if (cell.tag.equals("chat") == true) {
            cell.container.firstSheet().touch();
        }
        UndoHistory state = cell.handler;
        UndoHistory target = null;
        // A state with null content is passed over by following the same link from it. An unlinked
        // state has all its links nulled, so reaching one ends with false.
        while (target == null) {
            if (processor.argument.equals("undo_logique") == true) {
                target = state.undoLink;
            } else if (processor.argument.equals("redo_logique") == true) {
                target = state.redoLink;
            } else if (processor.argument.equals("undo_chrono") == true) {
                target = state.chronoPrev;
            } else if (processor.argument.equals("redo_chrono") == true) {
                target = state.chronoNext;
            } else {
                return false;
            }
            if (target == null) {
                return false;
            }
            if (target.content == null) {
                state = target;
                target = null;
            }
        }
        cell.currentValue = target.content;
        cell.spanValue = target.selection;
        cell.selection = target.cursor;
        // The restored cell starts with no active selection, no leftRef and mode -1, and the
        // restored span is relinked into the content before the redraw.
        cell.selectionActive = false;
        cell.leftRef = null;
        cell.mode = -1;
        cell.handler = target;
        CellLookup.relink(cell.currentValue, TagKeys.tagRien, cell.spanValue);
        processor.redrawMode = 'T';
        processor.needsRedraw = true;
        return true;
    }

    /**
     * Walks back to the oldest state and unlinks the whole chronological chain from there, and
     * also clears the clipboard's last result. The caller stores the returned null as the new
     * handler.
     */
    public static UndoHistory clearHistory(UndoHistory head) {
        UndoHistory oldest = head;
        while (head != null) {
            oldest = head;
            head = head.chronoPrev;
        }
        discardChain(oldest);
        EquationClipboard.lastResult = null;
        return null;
    }

    // CommandProcessor names
    public static UndoHistory record(EditorCell cell, String actionLabel) {
        return recordAction(cell, actionLabel);
    }

    public static boolean undoRedo(CommandProcessor processor, EditorCell cell) {
        return undoOrRedo(processor, cell);
    }

    public static UndoHistory clear(UndoHistory head) {
        return clearHistory(head);
    }

    // a new popup candidate replaces the newest state in place
    public static UndoHistory recordSelection(EditorCell cell) {
        return current(cell);
    }

    // "expliquer" explains the step from the previous state, then steps back for the next one
    public static MathElement explainContext(EditorCell cell) {
        return cell.handler == null ? null : peekUndo(cell);
    }

    public static void markExplained(EditorCell cell) {
        if (cell.handler != null) {
            stepUndo(cell);
        }
    }
}
