/*
 * Checks that ImagePicker shows images from the device media store grouped by folder and returns a
 * chosen image, and that it returns a camera photo even when the picker is recreated while the
 * camera is open. The nested MediaProvider takes the place of the media store, and each test fills
 * the shared paths list before registering it. The grid helper runs pending main-thread work and
 * lays out the RecyclerView so that its item views exist and can be clicked. Each test clears
 * paths first, because the list outlives a single test.
 */
package com.rentevio.smartclass.student.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The picker lists the media store's images by folder and returns the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Static because Robolectric creates MediaProvider itself, so the test can only reach it
     * through shared state; whatever is in this list when the picker queries is what the picker
     * sees.
     */
    static final List<String> paths = new ArrayList<>();

    /** The media store of the device: the images' paths. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every argument is ignored, so any query gets the same result: one DATA column with
            // one row per entry in paths, in the order they were added.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates an empty file at filesDir/folder/name, creating the folder if needed, and records
     * its path so the provider reports it; the folder name is what the picker groups by.
     */
    private static File image(String folder, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder + "/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        paths.add(file.getPath());
        return file;
    }

    private static RecyclerView grid(Activity activity) {
        // Runs the posts that are still queued, such as a media load that finishes on the main
        // thread, before the grid is read.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView creates no children, and then
        // getChildAt finds nothing to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1200);
        return grid;
    }

    @Test
    public void listsImagesByFolderAndReturnsTheChosenOne() throws Exception {
        paths.clear();
        image("Camera", "a.jpg");
        image("Camera", "b.jpg");
        File chosen = image("Screenshots", "c.png");
        // A path with no file behind it; the count of 4 below shows it is not listed.
        paths.add("/nowhere/gone.jpg");
        // Registering under MediaStore.AUTHORITY sends the picker's media queries to
        // MediaProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);

        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class).setup().get();
        // 1 camera entry plus a.jpg, b.jpg and c.png makes 4; gone.jpg is left out.
        assertEquals("the camera and all three images", 4, grid(picker).getAdapter().getItemCount());

        picker.findViewById(R.id.title).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, menu.getMenu().size());
        assertEquals("Screenshots", menu.getMenu().getItem(2).getTitle().toString());
        // The listener is called directly because the shadow menu is not actually shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));

        RecyclerView grid = grid(picker);
        // With Screenshots chosen, the grid holds the camera entry plus c.png.
        assertEquals(2, grid.getAdapter().getItemCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if ("c.png".equals(((TextView) item.findViewById(R.id.name)).getText().toString())) {
                item.performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(chosen), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void photoTakenWhileThePickerWasRecreatedIsReturned() throws Exception {
        paths.clear();
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ActivityController<ImagePicker> controller = Robolectric.buildActivity(ImagePicker.class).setup();
        // With paths cleared the store is empty, so child 0 is the camera entry.
        grid(controller.get()).getChildAt(0).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // Recreating the activity while the camera is open means the result reaches a new
        // instance; that it still returns a file URI shows the photo target survives recreation.
        ImagePicker picker = controller.recreate().get();
        // The camera result carries no data, so the returned URI can only come from the picker's
        // own state.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri photo = shadowOf(picker).getResultIntent().getData();
        assertNotNull(photo);
        assertEquals("file", photo.getScheme());
    }
}
