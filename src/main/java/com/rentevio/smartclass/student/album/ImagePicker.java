/*
 * Lets the user pick one image from the device and returns its uri as the activity result.
 * onCreate scans the media store and groups images by folder name. It puts a camera placeholder
 * first in each list and an all-images entry first among the folders, then shows that entry.
 * Tapping the title opens a menu to switch folders, and each switch replaces the AlbumFragment.
 * Picking an image finishes with its uri, while picking the placeholder starts the camera; on
 * success it returns the photo's uri kept in cameraUri, which survives recreation through the
 * saved state.
 */
package com.rentevio.smartclass.student.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.smartclass.student.BaseActivity;
import com.stfalcon.chatkit.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 利用系统图库挑选一张图片
 */
public class ImagePicker extends BaseActivity implements ImageSelectListener {
    /**
     * One tag serves every folder's fragment, and each replace swaps the current one out.
     */
    private static final String fragmentTag = AlbumFragment.class.getName();

    /**
     * The time as text that sorts as the time does whatever the locale (as the portal's dates):
     * albums compare dates as text, newest first, and the camera's "9999" before all.
     */
    private static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(time);
    }

    // 扫描设备上的全部图片，并按所在文件夹分组
    private static HashMap<File, ArrayList<AlbumItem>> scanImagesByFolder(Context context) {
        final HashMap<File, ArrayList<AlbumItem>> filesByFolder = new HashMap<>();
        final ContentResolver resolver = context.getContentResolver();
        // Only the DATA file-path column is requested, with no selection or sort order, so rows
        // come in the provider's order.
        final Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                final int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    final String filepath = c.getString(columnIndex);
                    // Rows with no path, or whose file no longer exists, are skipped.
                    if (filepath != null) {
                        final File file = new File(filepath);
                        if (file.exists()) {
                            final String path = Uri.fromFile(file).toString();
                            final File parent = file.getParentFile();
                            // Grouped by the full parent directory, so folders with the same name
                            // in different places are still separate at this point.
                            ArrayList<AlbumItem> files = filesByFolder.get(parent);
                            if (files == null) {
                                files = new ArrayList<AlbumItem>();
                                filesByFolder.put(parent, files);
                            }
                            files.add(new AlbumItem(file.getName(), "image/*", path, path, formatDate(file.lastModified()), null));
                        }
                    }
                } while (c.moveToNext());
            }
            // Closed only when the query returned a cursor; a null cursor yields an empty map.
            c.close();
        }
        return filesByFolder;
    }

    private TextView titleView;
    private Map<String, ArrayList<AlbumItem>> folderImages;
    private List<String> folderNames;
    private Uri cameraUri;

    private void showFolder(int index) {
        final String folderName = folderNames.get(index);
        titleView.setText(folderName);
        final ArrayList<AlbumItem> files = folderImages.get(folderName);
        final AlbumFragment fragment = AlbumFragment.newInstance(files);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, fragmentTag)
                .commit();
    }

    private void returnResult(Uri uri) {
        final Intent data = new Intent();
        data.setData(uri);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showFolderMenu(View anchor) {
        final PopupMenu popup = new PopupMenu(this, anchor);
        final Menu menu = popup.getMenu();
        for (int i = 0; i < folderNames.size(); i++) {
            menu.add(0, 0, i, folderNames.get(i));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every menu item shares id 0, but its order was set to the folder's index, so
                // that order is read back to find the folder.
                final int index = menuItem.getOrder();
                showFolder(index);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onItemSelected(List<AlbumItem> files, int position) {
        final AlbumItem item = files.get(position);
        // The camera placeholder starts the camera with request code 1, keeping the uri the photo
        // will be written to for onActivityResult.
        if ("device://camera".equals(item.uri)) {
            cameraUri = CaptureActivityAnyOrientation.startCamera(this, 1);
        } else {
            returnResult(Uri.parse(item.uri));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // finish() inside returnResult only schedules the close, so the media scan below still
            // runs and registers the new photo.
            returnResult(cameraUri);
            FileUtils.scanFile(this, new File(cameraUri.getPath()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本页面可能被系统回收，重建后还要知道照片的位置
        outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera target saved in onSaveInstanceState, so a photo taken while this
            // activity was recreated can still be returned.
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }

        setContentView(com.rentevio.bdwmzz.student.R.layout.student_activity_image_picker);

        // Toolbar
        final Toolbar toolbar = findViewById(com.rentevio.bdwmzz.student.R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // This custom title view replaces the hidden action bar title and is set up only when
            // the action bar exists.
            titleView = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleView.getLayoutParams();
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleView.setLayoutParams(layoutParams);
            // The drop-down arrow at the end of the title shows that tapping it opens the folder
            // menu.
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.rentevio.bdwmzz.student.R.mipmap.ic_arrow_drop_down_white_24dp, 0);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFolderMenu(view);
                }
            });
        }

        // 相机照片占位符
        final AlbumItem cameraItem = new AlbumItem(
                "Camera", "image/*", "device://camera",
                PasswordEncoder.resourceUri(this, com.rentevio.bdwmzz.student.R.mipmap.ic_camera_place_holder).toString(),
                "9999",
                null
        );

        // 扫描手机图片
        final HashMap<File, ArrayList<AlbumItem>> filesByFolder = scanImagesByFolder(this);

        final ArrayList<AlbumItem> allFiles = new ArrayList<>();
        final Set<File> folders = filesByFolder.keySet();

        folderNames = new ArrayList<>();
        folderImages = new HashMap<>();

        for (File folder : folders) {
            final ArrayList<AlbumItem> files = filesByFolder.get(folder);
            // 把所有文件夹内的文件都加到汇总文件里
            allFiles.addAll(files);

            // 不同位置的同名文件夹合为一项，免得一个覆盖另一个
            final ArrayList<AlbumItem> sameName = folderImages.get(folder.getName());
            // Only the first folder seen with a given name gets the placeholder and a menu entry;
            // later ones append their images after it.
            if (sameName != null) {
                sameName.addAll(files);
                continue;
            }
            files.add(0, cameraItem);
            folderImages.put(folder.getName(), files);
            folderNames.add(folder.getName());
        }
        // Sorted before the all-images label is inserted, so the label stays first and index 0
        // means all images.
        Collections.sort(folderNames);
        folderNames.add(0, getString(com.rentevio.bdwmzz.student.R.string.all_images));

        allFiles.add(0, cameraItem);
        folderImages.put(folderNames.get(0), allFiles);

        // Index 0 is the all-images list, shown each time the activity is created.
        showFolder(0);
    }
}
