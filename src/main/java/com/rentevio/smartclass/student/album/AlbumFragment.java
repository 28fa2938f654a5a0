/*
 * Shows one list of album items as a vertical grid. newInstance sorts the list and stores it in
 * the arguments. onCreateView reads the list back, works out the column count from the screen
 * width, and attaches an AlbumAdapter with this fragment as its listener. A selection goes to the
 * host activity when it implements ImageSelectListener; otherwise the item's uri is opened
 * directly.
 */
package com.rentevio.smartclass.student.album;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.api.FileOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumFragment extends Fragment implements ImageSelectListener {

    public static AlbumFragment newInstance(ArrayList<AlbumItem> files) {
        // Sorts the caller's list in place by AlbumItem's own ordering, so the list the caller
        // holds is reordered too.
        Collections.sort(files);

        final Bundle args = new Bundle();
        args.putParcelableArrayList("data", files);

        final AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private AlbumAdapter adapter;

    @Override
    public void onItemSelected(List<AlbumItem> files, int position) {
        final Context context = getContext();
        if (context != null) {
            // ImagePicker takes this branch, so there a pick becomes the activity result instead
            // of opening the file.
            if (context instanceof ImageSelectListener) {
                ((ImageSelectListener) context).onItemSelected(files, position);
            } else {
                FileOpener.open(context, Uri.parse(files.get(position).uri));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layoutView = inflater.inflate(R.layout.album_fragment, container, false);
        final Bundle args = getArguments();
        if (args != null) {
            final List<AlbumItem> files = args.getParcelableArrayList("data");
            // With no arguments or an empty list, the layout is returned without an adapter and
            // the adapter field stays null.
            if (files != null && files.size() > 0) {
                // Recycler view
                final RecyclerView recyclerView = layoutView.findViewById(R.id.recyclerView);
                // Layout manager
                final Resources res = getResources();
                // The first item's MIME type decides for the whole list: video lists show names
                // and dates and use the video icon, while others hide them and use the image icon.
                final boolean isVideo = files.get(0).mimeType.startsWith("video");
                final int defaultIcon = isVideo ? R.mipmap.icon_video : R.mipmap.icon_image;
                final int imageSize = res.getDimensionPixelSize(isVideo ? R.dimen.video_thumbnail_width : R.dimen.video_thumbnail_height);
                final int screenWidth = res.getDisplayMetrics().widthPixels;
                // Integer division drops the remainder: a screen 1080 pixels wide with 240-pixel
                // thumbnails gives 4 columns.
                final int columns = screenWidth / imageSize;
                final int horizontalSpace = res.getDimensionPixelSize(R.dimen.item_horizontal_space);
                final int verticalSpace = res.getDimensionPixelSize(R.dimen.item_vertical_space);
                final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new GridSpacingDecoration(columns, horizontalSpace, verticalSpace));
                recyclerView.setFocusableInTouchMode(true);
                // The grid takes focus as soon as it is shown.
                recyclerView.requestFocus();
                // setup adapter
                adapter = new AlbumAdapter(this, files, defaultIcon, isVideo);
                adapter.setListener(this);
                recyclerView.setAdapter(adapter);
            }
        }
        return layoutView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Drops the adapter's link back to this fragment, so clicks arriving after the view is
            // gone do nothing.
            adapter.setListener(null);
        }
    }
}
