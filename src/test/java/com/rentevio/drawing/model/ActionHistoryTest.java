/*
 * Pins down ActionHistory's undo/redo rules. The first action is a floor that undo never passes. A
 * new action after an undo discards the redo tail, and an uncommitted action is dropped by undo
 * rather than kept for redo. A clear restarts the id sequence and hides everything before it from
 * getActionsSinceClear.
 */
package com.rentevio.drawing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The undo/redo rules the drawing screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActionHistoryTest {

    /**
     * createAction already adds the action to the history; this helper only sets its type and
     * commits it.
     */
    private static Action committed(ActionHistory history, Action.ActionType type) {
        return history.createAction().setType(type).setCommitted(true);
    }

    @Test
    public void undoStopsAtFirstActionAndNewActionDropsRedo() {
        ActionHistory history = new ActionHistory();
        Action first = history.createFirstAction().setCommitted(true);
        Action second = committed(history, Action.ActionType.Draw);
        committed(history, Action.ActionType.Draw);

        // Two undos step back from the third action to the first.
        assertTrue(history.undo());
        assertTrue(history.undo());
        assertSame(first, history.getCurrent());
        assertFalse("the first action is never undone", history.undo());
        assertTrue(history.redo());
        assertSame(second, history.getCurrent());
        assertTrue(history.canRedo());

        // The history now holds first, second and replacement; the undone third action is
        // discarded, so the size is 3.
        Action replacement = committed(history, Action.ActionType.Draw);
        assertFalse("adding after an undo drops the redo tail", history.canRedo());
        assertEquals(3, history.getActions().size());
        assertSame(replacement, history.getCurrent());
    }

    @Test
    public void uncommittedActionIsRemovedOnUndo() {
        ActionHistory history = new ActionHistory();
        history.createFirstAction().setCommitted(true);
        // This draw is never committed.
        history.createAction().setType(Action.ActionType.Draw);

        // Undoing an uncommitted action removes it, leaving only the first action and nothing to
        // redo.
        assertTrue(history.undo());
        assertEquals(1, history.getActions().size());
        assertFalse(history.canRedo());
    }

    @Test
    public void clearResetsOrderAndHidesEarlierActions() {
        ActionHistory history = new ActionHistory();
        history.createFirstAction().setCommitted(true);
        committed(history, Action.ActionType.Draw);
        // The clear is built directly and added with addAction rather than through createAction.
        Action clear = new Action(2, 3).setType(Action.ActionType.Clear).setCommitted(true);
        history.addAction(clear);
        assertEquals("a clear restarts the order", 0, history.getNextId());
        assertSame(clear, history.getCurrent());
        // The list starts after the clear and does not include the clear itself.
        assertTrue(history.getActionsSinceClear().isEmpty());

        Action after = committed(history, Action.ActionType.Draw);
        assertEquals(1, history.getActionsSinceClear().size());
        assertSame(after, history.getActionsSinceClear().get(0));
        // The id after the clear's first action is 1, counting up again from 0.
        assertEquals(1, history.getNextId());
    }
}
