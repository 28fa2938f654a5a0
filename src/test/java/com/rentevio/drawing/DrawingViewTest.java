/*
 * Tests DrawingView with native graphics. newView builds a 200 x 200 view with a red pen and a
 * listener that stores the latest undo/redo flags. stroke sends a single-finger touch sequence,
 * and pixel reads the stroke bitmap directly. The replay tests write the view's history as JSON to
 * a file, play it with DrawingPlayer onto a fresh view, and run the main looper until the listener
 * sets the expected end flag.
 */
package com.rentevio.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.util.DrawingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Drawing on the view: strokes, undo/redo/clear, eraser and replay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    private static final int RED = 0xFFFF0000;

    /**
     * Holds the last undo flag in [0] and the last redo flag in [1] passed to onCanvasChanged;
     * assertState compares against both.
     */
    private final boolean[] state = new boolean[2];

    private DrawingView newView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView view = new DrawingView(activity);
        activity.setContentView(view);
        // Measuring and laying out at exactly 200 px keeps every coordinate the tests use inside
        // the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.setBrush(new PenBrush(DrawingUtils.dpToPx(6), RED));
        view.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasChanged(DrawingView v, boolean enableUndo, boolean enableRedo) {
                state[0] = enableUndo;
                state[1] = enableRedo;
            }
        });
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0; the event has one pointer at (x, y).
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger stroke from (x0, y0) to (x1, y1) in 10 steps. */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            // Step i lands at the fraction i / 10 of the way; from (20, 100) to (180, 100), step 5
            // is at x = 100.
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private static int pixel(DrawingView view, int x, int y) {
        // This reads the stroke layer, not the composed screen, so an untouched pixel is
        // TRANSPARENT rather than the background colour.
        return view.strokes.getPixel(x, y);
    }

    private void assertState(boolean undo, boolean redo) {
        assertArrayEquals(new boolean[]{undo, redo}, state);
    }

    /**
     * Runs up to 500 rounds, each advancing the looper 20 ms and sleeping 5 ms of real time for
     * work done off the main thread. If the flag is still unset after that, the test fails.
     */
    private static void idleUntil(boolean[] done) {
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done[0]);
    }

    @Test
    public void strokesUndoRedoAndClearChangeThePictureAndTheButtons() {
        DrawingView view = newView();
        // Asking for a notification fills state before any stroke; with nothing drawn, both undo
        // and redo are off.
        view.notifyCanvasChanged();
        assertState(false, false);

        stroke(view, 20, 100, 180, 100);
        assertEquals(RED, pixel(view, 100, 100));
        assertState(true, false);

        view.undo();
        assertEquals(Color.TRANSPARENT, pixel(view, 100, 100));
        assertState(false, true);

        view.redo();
        assertEquals(RED, pixel(view, 100, 100));
        assertState(true, false);

        view.clear();
        assertEquals(Color.TRANSPARENT, pixel(view, 100, 100));
        // A clear is itself an undoable action, so undo stays enabled.
        assertState(true, false);
        view.undo();
        assertEquals("undoing the clear brings the stroke back", RED, pixel(view, 100, 100));

        // a second finger turns the stroke into a pan: nothing is drawn or kept
        touch(view, MotionEvent.ACTION_DOWN, 100, 40);
        touch(view, MotionEvent.ACTION_MOVE, 110, 40);
        // ACTION_POINTER_DOWN carries pointer index 1 in the action bits; the event lists pointer
        // ids 0 and 1 with their coordinates.
        MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, new int[]{0, 1}, new MotionEvent.PointerCoords[]{coords(110, 40), coords(150, 60)}, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(second);
        // (105, 40) lies on the segment drawn before the second finger came down, and it must be
        // gone.
        assertEquals(Color.TRANSPARENT, pixel(view, 105, 40));
        // After the earlier undo of the clear, the horizontal stroke is the current action again.
        view.undo();
        assertEquals("undo removes the earlier stroke, not the dropped one", Color.TRANSPARENT, pixel(view, 100, 100));
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        c.size = 1;
        return c;
    }

    @Test
    public void eraserErasesAndThePenDrawsAgainAfterIt() {
        DrawingView view = newView();
        stroke(view, 20, 100, 180, 100);
        // the same brush switched to eraser and back, as the replay does
        view.getBrush().setEraser(true);
        stroke(view, 100, 20, 100, 180);
        assertEquals(Color.TRANSPARENT, pixel(view, 100, 100));
        // The eraser only clears where it passes, so (40, 100) on the first stroke stays red.
        assertEquals(RED, pixel(view, 40, 100));

        view.getBrush().setEraser(false);
        stroke(view, 100, 20, 100, 180);
        // The pen stroke covers the erased crossing again.
        assertEquals(RED, pixel(view, 100, 100));
        assertEquals(RED, pixel(view, 100, 50));
    }

    /** Starts a replay of the file on the view; the flag is set when it ends with `end` ("finish" or "error"). */
    private static boolean[] play(File file, DrawingView view, final String end) {
        // The flag is an array so the anonymous listener can set it. |= means a callback of the
        // other kind leaves it false, and idleUntil then times out.
        final boolean[] done = new boolean[1];
        new DrawingPlayer(file).setView(view).setListener(new DrawingPlayer.PlaybackListener() {
            @Override
            public void onStart(DrawingPlayer player) {
            }

            @Override
            public void onFinish(DrawingPlayer player) {
                done[0] |= end.equals("finish");
            }

            @Override
            public void onStop(DrawingPlayer player) {
            }

            @Override
            public void onError(DrawingPlayer player) {
                done[0] |= end.equals("error");
            }
        }).start();
        return done;
    }

    @Test
    public void aRecordingCutShortEndsItsReplayWithAnError() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JSON is missing its closing brace, so the recording ends partway through.
            out.write("{\"steps\":[]".getBytes("UTF-8"));
        }
        idleUntil(play(file, newView(), "error"));
    }

    @Test
    public void aRecordedDrawingReplaysToTheSamePicture() throws Exception {
        DrawingView view = newView();
        stroke(view, 20, 60, 180, 60);
        stroke(view, 30, 150, 170, 110);
        stroke(view, 20, 20, 20, 190);
        // The undo removes the vertical stroke at x = 20, so the replay must not draw it either,
        // as the later check at (20, 100) shows.
        view.undo();
        // The eraser stroke at x = 100 cuts the first stroke at (100, 60).
        view.getBrush().setEraser(true);
        stroke(view, 100, 30, 100, 170);
        view.getBrush().setEraser(false);
        stroke(view, 60, 30, 60, 170);

        byte[] json = view.history.toJson(200, 200, Color.WHITE, null);
        assertNotNull(json);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drawing.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json);
        }

        DrawingView replay = newView();
        idleUntil(play(file, replay, "finish"));

        // Pixels are compared as opaque or not (alpha above 128). The painted > 500 check stops an
        // empty picture from passing, and the replay must match all but under a tenth of the
        // painted count.
        int differing = 0;
        int painted = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                boolean a = Color.alpha(pixel(view, x, y)) > 128;
                boolean b = Color.alpha(pixel(replay, x, y)) > 128;
                if (a) painted++;
                if (a != b) differing++;
            }
        }
        assertTrue("painted " + painted, painted > 500);
        assertTrue(differing + " of " + painted + " pixels differ", differing < painted / 10);
        assertEquals(Color.TRANSPARENT, pixel(replay, 100, 60));
        assertEquals(Color.TRANSPARENT, pixel(replay, 20, 100));
        // (60, 100) lies on the last pen stroke, drawn after the eraser.
        assertEquals(RED, pixel(replay, 60, 100));
    }
}
