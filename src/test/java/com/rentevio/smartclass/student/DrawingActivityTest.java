/*
 * Walks the drawing screen end to end in one test: the main menu launches it, a palette swatch
 * changes the pen colour, undo and redo toggle each other's enabled state, the image button chains
 * the picker into the cropper, and Save writes a JPEG that is decoded again. The steps build on
 * one another, because the final pixels must show both the cropped picture and the earlier stroke.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.api.FileOpener;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The drawing screen, from the main menu: pen colour from the palette, undo/redo buttons, pick and crop an image, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {
    private ClassroomFixture classroom;

    @After
    public void tearDown() {
        classroom.close();
    }

    /**
     * Draws a horizontal stroke at height y from x 20 to x 180: a down, ten moves 16 pixels apart
     * (36, 52, and so on to 180) and an up at the last point.
     */
    private static void stroke(View view, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20 + 16 * i, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, y, 0));
    }

    @Test
    public void drawWithThePaletteUndoPickCropAndSave() throws Exception {
        classroom = new ClassroomFixture();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_drawing);
        Intent open = shadowOf(main).getNextStartedActivity();
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, open).setup().get();
        // Idling the main looper lets layout run, so the canvas has the width checked below.
        ShadowLooper.idleMainLooper();
        DrawingView canvas = activity.findViewById(R.id.drawingView);
        View pen = activity.findViewById(R.id.pen);
        View undo = activity.findViewById(R.id.undo);
        View redo = activity.findViewById(R.id.redo);
        assertTrue(canvas.getWidth() > 200 && pen.isActivated());
        // Nothing has been drawn yet, so undo starts disabled.
        assertFalse(undo.isEnabled());

        // the pen again opens the palette; a swatch sets the pen colour
        pen.performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup swatches = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.paletteFragment).getView();
        // The fifth swatch; the last pixel check shows that it set a blue-dominant pen colour.
        View blue = swatches.getChildAt(4);
        blue.performClick();
        stroke(canvas, 30);
        // One stroke enables undo and leaves redo off; undoing flips both, and redo turns undo on
        // again.
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertTrue(undo.isEnabled());

        // pick an image, crop it, and it becomes the canvas's picture
        File photo = new File(activity.getFilesDir(), "photo.png");
        activity.findViewById(R.id.image).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImagePicker.class.getName(), pick.getComponent().getClassName());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen is started only when the picker's result is received, so its intent is
        // read after that.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop screen never runs: the test writes a 40 by 40 opaque PNG at the crop's output
        // Uri and returns that Uri as the result.
        Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00C853);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // Fifty rounds move the main looper on by 20 ms each (1 s of looper time), and real 10 ms
        // sleeps let the background load finish.
        for (int i = 0; i < 50; i++) { // Glide loads it in the background
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        activity.findViewById(R.id.save).performClick();
        // Waits for any toast, up to 300 rounds, and then checks that it is the success text.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.drawing_screenshot_successful), ShadowToast.getTextOfLatestToast());
        File[] saved = FileOpener.drawingsDir.listFiles();
        // Exactly one file, so the drawings folder must be empty before this test.
        assertEquals(1, saved.length);
        byte[] data = Files.readAllBytes(saved[0].toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // ORing both sides with 0x0F0F0F0F ignores the low four bits of each channel to absorb
        // JPEG error: 0xFF00C853 becomes 0xFF0FCF5F, and so does a decoded 0xFF02C650.
        assertEquals("the cropped image", 0xFF00C853 | 0x0F0F0F0F, picture.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2) | 0x0F0F0F0F);
        // (100, 30) lies on the stroke drawn from x 20 to 180 at y 30; blue must beat red by more
        // than 100 and green by more than 40.
        int stroke = picture.getPixel(100, 30);
        assertTrue("the palette's blue, not the first green: " + Integer.toHexString(stroke),
                Color.blue(stroke) > Color.red(stroke) + 100 && Color.blue(stroke) > Color.green(stroke) + 40);
    }
}
