/*
 * Shows the favorites list as a grid and lets the user open, remove or clear its entries. The
 * adapter is created in onCreateView, so every callback that touches it must run after the view
 * exists. A tap in normal mode passes an existing file to the host through OnFileSelectedListener,
 * or shows a snackbar when the file is missing. A long press turns on multi-select, where taps
 * remove entries; back turns it off. The clear menu item opens a confirmation dialog whose
 * positive button is routed back to onPositiveButtonClicked.
 */
package com.rentevio.ik.filemanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rentevio.remote.AppResources;
import com.rentevio.remote.RemoteSession;
import com.rentevio.remote.ServiceAwareFragment;

import java.io.File;

public class FavoritesFragment extends ServiceAwareFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, com.avast.android.dialogs.iface.IPositiveButtonDialogListener {

    /**
     * Implemented by the context of the tapped item view; if that context does not implement it, a
     * tap on an existing file does nothing.
     */
    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    private FavoritesAdapter adapter;
    /**
     * Captured in onCreateOptionsMenu and used only to redraw the menu when multi-select mode
     * changes.
     */
    private ActionBar actionBar;

    private int getSpanCount() {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The nominal column width of 144 dp converted to pixels, so at density 2.0 a column is
        // 288 px.
        int itemWidth = Math.round(144.0f * metrics.density);
        int menuWidth = res.getDimensionPixelSize(AppResources.DimenRes.menu_min_width); // 抽屉的宽度
        // The menu width is subtracted before dividing, and the integer division rounds down. For
        // example, 1080 px of screen minus a 300 px menu gives 780 px, which fits 2 columns of 288
        // px. A screen narrower than one column still gets one.
        return Math.max(1, (metrics.widthPixels - menuWidth) / itemWidth);
    }

    /**
     * Redrawing the menu makes onPrepareOptionsMenu run again, which shows or hides the clear item
     * for the current mode.
     */
    private void refreshOptionsMenu() {
        if (actionBar != null) {
            actionBar.invalidateOptionsMenu();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The request code matches the one passed to setTargetFragment in onOptionsItemSelected,
        // so only the clear-favorites dialog triggers a clear.
        if (AppResources.IdRes.action_clear == requestCode) {
            FavoritesManager.getInstance().clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRemoteConnected(RemoteSession session) {
        super.onRemoteConnected(session);
        // Redraws the list once the remote session is up, since item display may depend on it.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves multi-select mode and consumes the press; only a second press goes to
        // the base class.
        if (adapter.isMultiSelect()) {
            adapter.setMultiSelect(false);
            refreshOptionsMenu();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.MenuRes.menu_favorites, menu);
        FragmentActivity activity = getActivity();
        // The action bar is captured only when the host is an AppCompatActivity. Otherwise it
        // stays null and refreshOptionsMenu does nothing.
        if (activity != null && activity instanceof AppCompatActivity) {
            AppCompatActivity appActivity = (AppCompatActivity) activity;
            actionBar = appActivity.getSupportActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        GridLayoutManager layoutManager = new GridLayoutManager(activity, getSpanCount());
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        adapter = new FavoritesAdapter(this);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(AppResources.LayoutRes.recyclerview, container, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.isMultiSelect()) { // 多选模式
            // In multi-select mode a tap removes the entry instead of opening it.
            adapter.removeAt(position);
        } else {
            String path = adapter.getItem(position).path;
            File file = new File(path);
            // Favorites are stored as paths, so a file deleted since it was added is reported
            // instead of being opened.
            if (file.exists()) {
                Context context = view.getContext();
                if (context instanceof OnFileSelectedListener) {
                    OnFileSelectedListener listener = (OnFileSelectedListener) context;
                    listener.onFileSelected(file);
                }
            } else {
                View root = getActivity().findViewById(android.R.id.content);
                if (root != null) {
                    Snackbar.make(root, AppResources.StringRes.file_not_found, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so it does not also count as a normal tap.
        adapter.setMultiSelect(true);
        refreshOptionsMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppResources.IdRes.action_clear == itemId) { // 清除
            ((com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder) com.avast.android.dialogs.fragment.SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(AppResources.StringRes.message_clear_favorites)
                    .setPositiveButtonText(android.R.string.ok)
                    .setTargetFragment(this, AppResources.IdRes.action_clear))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem clearAll = menu.findItem(AppResources.IdRes.action_clear);
        if (clearAll != null) {
            // Clear-all is hidden while multi-select is active and shown again when it ends.
            clearAll.setVisible(!adapter.isMultiSelect()); // 多选模式下隐藏
        }
    }

}
