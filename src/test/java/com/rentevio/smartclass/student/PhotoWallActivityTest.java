/*
 * Opens PhotoWallActivity on the middle of three image URLs and drags its drawing view sideways
 * with synthetic touch streams. After each drag it reads the current page back from the saved
 * instance state. A short pull keeps the page, a long pull to the right goes back one page, a long
 * pull to the left goes forward one, and a pull past the first page changes nothing.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.bdwmzz.student.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The photo wall turns pages when the picture is pulled past an edge and let go. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallActivityTest {

    private static void drag(View view, float dx) {
        // Each drag starts at (240, 300) and moves 30 times by dx. So dx 2 ends 60 px away and dx
        // 10 ends 300 px away, with y never changing.
        float x = 240, y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 30; i++) {
            x += dx;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the release posted to the main looper before the caller reads the page.
        ShadowLooper.idleMainLooper();
    }

    private static int index(ActivityController<PhotoWallActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Relies on the activity saving its current page under "index", the same key the intent
        // uses for the starting page.
        return state.getInt("index");
    }

    @Test
    public void pullingPastAnEdgeTurnsThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoWallActivity.class);
        intent.putExtra("urls", new String[]{"file:///sdcard/a.png", "file:///sdcard/b.png", "file:///sdcard/c.png"});
        intent.putExtra("index", 1);
        ActivityController<PhotoWallActivity> controller = Robolectric.buildActivity(PhotoWallActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        View drawingView = controller.get().findViewById(R.id.drawingView);

        drag(drawingView, 2);
        assertEquals("a short pull stays", 1, index(controller));
        drag(drawingView, 10);
        assertEquals(0, index(controller));
        drag(drawingView, 10);
        assertEquals("no page before the first", 0, index(controller));
        drag(drawingView, -10);
        assertEquals(1, index(controller));
        drag(drawingView, -10);
        assertEquals(2, index(controller));
    }
}
