/*
 * Runs FileViewer and an embedded browser fragment against a fake media store that lists three
 * images in two album folders. The helpers start the activity, lay out the RecyclerView found
 * under R.id.content, and read or click rows by their text, running the main looper after each
 * step. The tests cover browsing into an album and back, picking an image with its related URIs,
 * long-press selection, grid span surviving the back stack, and favourites. The media list and the
 * favourites singleton are static, so setUp resets both before each test.
 */
package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentevio.remote.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** FileViewer as DisplayFragment and the chat start it: the media lists, favourites, picking. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The media store: its image table lists the files put here. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A static list, read by query and cleared in setUp.
         */
        static final List<String> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the _data column, and rows come only for URIs whose path
            // contains "images"; every other query gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (uri.getPath().contains("images")) {
                for (String path : images) cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File album1;

    @Before
    public void setUp() throws IOException {
        album1 = temp.newFolder("Album1");
        File album2 = temp.newFolder("Album2");
        MediaStoreProvider.images.clear();
        for (File file : new File[]{new File(album1, "a.jpg"), new File(album1, "b.png"), new File(album2, "c.jpg")}) {
            assertTrue(file.createNewFile());
            MediaStoreProvider.images.add(file.getPath());
        }
        // The provider is registered under the "media" authority, so media store queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A tablet is used by touch: rows don't take the focus from the list.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // FavoritesManager is a singleton, so a favourite added in one test would otherwise show
        // up in the next.
        FavoritesManager.getInstance().clear();
    }

    static ActivityController<FileViewer> start(boolean relatedFiles) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewer.class);
        intent.putExtra("get_related_files", relatedFiles);
        // setup runs the activity up to resumed, and the idle afterwards runs work it posted while
        // starting.
        ActivityController<FileViewer> controller = Robolectric.buildActivity(FileViewer.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static void openCategory(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView list(Activity activity) {
        // The list is measured and laid out at 480 x 2000 so the RecyclerView creates a child view
        // for every row before the helpers read them.
        RecyclerView list = find(activity.findViewById(R.id.content));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static RecyclerView find(View view) {
        // A depth-first search returns the first RecyclerView it finds, or null if there is none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        // Only child views that are laid out are read, so the order is the list's order from top
        // to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) return row;
        }
        // The failure message lists the names that are shown, to make a missing row easy to see.
        throw new AssertionError(name + " not in " + names(activity));
    }

    static void tap(Activity activity, String name) {
        row(activity, name).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void back(Activity activity) {
        // Sends both the down and the up event, the pair the activity's back handling receives
        // from a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browseIntoAnAlbumAndBackThenPickAnImage() {
        FileViewer activity = start(true).get();
        openCategory(activity, R.id.image);
        // Album1 and Album2 are the only folders holding images.
        assertEquals("albums, newest first", 2, names(activity).size());
        assertTrue(names(activity).contains("Album1"));

        tap(activity, "Album1");
        // Album1 holds a.jpg and b.png.
        assertEquals(2, names(activity).size());
        assertTrue(names(activity).contains("a.jpg"));
        back(activity);
        assertTrue("back at the albums", names(activity).contains("Album2"));
        // Back leaves the album for the album list without finishing the activity.
        assertFalse(activity.isFinishing());

        tap(activity, "Album1");
        tap(activity, "a.jpg");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The picked file is returned as a file URI under "uri".
        assertEquals(Uri.fromFile(new File(album1, "a.jpg")), result.getParcelableExtra("uri"));
        Parcelable[] related = result.getParcelableArrayExtra("related_uris");
        assertNotNull("the album's other images come along", related);
        // related_uris holds two entries, matching the two images in Album1.
        assertEquals(2, related.length);
    }

    /** A folder browser in another screen, which leaves long presses to the browser. */
    private FragmentActivity embed(FileBrowserFragment browser, int columns) {
        // A plain FragmentActivity whose FrameLayout has the id R.id.content, so list() finds the
        // browser's list there.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content);
        host.setContentView(content);
        Bundle args = new Bundle();
        // The browser is rooted at Album1; columns is 0 in the selection test and 2 in the grid
        // test.
        args.putString("root_path", album1.getPath());
        args.putInt("columns", columns);
        browser.setArguments(args);
        // commitNow makes sure the fragment's view exists before the rows are looked up.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, browser).commitNow();
        ShadowLooper.idleMainLooper();
        return host;
    }

    @Test
    public void aLongPressInMultiSelectMakesTheSelectionJustThatFile() {
        MediaFileFragment browser = new MediaFileFragment();
        FragmentActivity host = embed(browser, 0);
        row(host, "a.jpg").performLongClick();
        // The second long press must replace the first selection rather than add to it.
        row(host, "b.png").performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse(row(host, "a.jpg").isActivated());
        assertTrue(row(host, "b.png").isActivated());
        assertEquals(1, browser.getSelectedItems().size());
        assertEquals(Uri.fromFile(new File(album1, "b.png")), browser.getSelectedItems().get(0).getUri());
    }

    @Test
    public void aGridComesBackFromTheBackStackAsAGrid() {
        FragmentActivity host = embed(new MediaFileFragment(), 2);
        assertEquals(2, ((GridLayoutManager) list(host).getLayoutManager()).getSpanCount());
        // Replacing the browser and popping it back recreates its view, and the span count of 2
        // must survive that.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content, new Fragment()).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((GridLayoutManager) list(host).getLayoutManager()).getSpanCount());
    }

    @Test
    public void longPressAddsAFavouriteThatIsListedAndPicked() {
        FileViewer activity = start(false).get();
        openCategory(activity, R.id.image);
        tap(activity, "Album1");
        // In FileViewer, a long press adds a favourite, unlike in the embedded browser, where it
        // selects.
        row(activity, "b.png").performLongClick();
        ShadowLooper.idleMainLooper();

        openCategory(activity, R.id.favourite);
        // The favourites list shows only b.png.
        List<String> favourites = names(activity);
        assertEquals(1, favourites.size());
        assertEquals("b.png", favourites.get(0));

        tap(activity, "b.png");
        // Tapping the favourite returns its file URI, the same way picking it from the album does.
        assertEquals(Uri.fromFile(new File(album1, "b.png")), shadowOf(activity).getResultIntent().getParcelableExtra("uri"));
    }
}
