/*
 * Shows the saved favorites in a RecyclerView, one row per entry with a name, a selection mark and
 * an icon. The adapter reads the very list FavoritesManager keeps, so removals made through the
 * manager appear after a data-set notification. Each row view carries its position as a tag. Click
 * and long-click on a row are forwarded with that position to FavoritesFragment, which is held
 * through a SoftReference. When that reference has been cleared, clicks are ignored and icons are
 * not loaded.
 */
package com.rentevio.ik.filemanager;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.remote.AppResources;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView checkBox;
        TextView nameText;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(AppResources.IdRes.image);
            checkBox = itemView.findViewById(AppResources.IdRes.icon);
            nameText = itemView.findViewById(AppResources.IdRes.text);
        }
    }

    private boolean multiSelectMode;
    /**
     * Every use reads this reference and checks for null, since a soft reference can be cleared.
     */
    private SoftReference<FavoritesFragment> listenerRef;
    private List<FavoritesManager.Favorite> items;

    FavoritesAdapter(FavoritesFragment listener) {
        listenerRef = new SoftReference<>(listener);
        // This is the same list object the manager holds, not a copy, so getItemCount and getItem
        // follow its changes.
        items = FavoritesManager.getInstance().getFavorites();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, and the adapter itself listens for clicks and long
        // clicks on every row, finding the row's position through its tag.
        View view = View.inflate(parent.getContext(), AppResources.LayoutRes.item_favorite, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new FavoriteViewHolder(view);
    }

    public void removeAt(int position) {
        // The manager removes the entry from the shared list and saves it. notifyDataSetChanged
        // then redraws every row, because the position tag of each row after this one has shifted.
        FavoritesManager.getInstance().removeAt(position);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        FavoritesManager.Favorite entry = items.get(position);
        // onClick and onLongClick read this tag back, so it must be set again on every bind as
        // holders are reused for other positions.
        holder.itemView.setTag(position);
        // INVISIBLE rather than GONE keeps the row layout the same in both modes.
        holder.checkBox.setVisibility(multiSelectMode ? View.VISIBLE : View.INVISIBLE);
        holder.nameText.setText(entry.name);

        Fragment fragment = listenerRef.get();
        if (fragment != null) {
            final String suffix = FileUtils.getExtension(entry.path);
            final int resId = FileUtils.getIconForExtension(suffix);
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(resId).error(resId).centerCrop();
            if (AppResources.DrawableRes2.icon_image == resId
                    || AppResources.DrawableRes2.icon_video == resId
                    || AppResources.DrawableRes2.icon_mp4 == resId) {
                File file = new File(entry.path);
                // Keying the cache on the file's last-modified time makes an edited file load a
                // new thumbnail instead of a cached one.
                requestOptions = requestOptions.signature(new MediaStoreSignature("", file.lastModified(), 0));
                Glide
                        .with(fragment)
                        .load(file)
                        .apply(requestOptions)
                        .into(holder.icon);
            } else {
                Glide
                        .with(fragment)
                        .load(PasswordEncoder.resourceUri(holder.icon.getContext(), resId))
                        .apply(requestOptions)
                        .into(holder.icon);
            }
        }
    }

    void setMultiSelect(boolean multiSelect) {
        // Skips the full redraw when the mode does not change.
        if (this.multiSelectMode == multiSelect) return;
        this.multiSelectMode = multiSelect;
        notifyDataSetChanged();
    }

    boolean isMultiSelect() {
        return multiSelectMode;
    }

    public FavoritesManager.Favorite getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        FavoritesFragment fragment = listenerRef.get();
        if (fragment != null) {
            // The tag comes from onBindViewHolder. getItemId is not overridden here, so
            // RecyclerView's default id is passed, and the parent is null because there is no
            // AdapterView.
            int position = (int) v.getTag();
            fragment.onItemClick(/*parent=*/null, v, position, getItemId(position));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        FavoritesFragment fragment = listenerRef.get();
        if (fragment != null) {
            int position = (int) v.getTag();
            fragment.onItemLongClick(/*parent=*/null, v, position, getItemId(position));
            handled = true;
        }
        // This is true only when the fragment could be reached; otherwise the long press falls
        // through to default handling.
        return handled;
    }
}
