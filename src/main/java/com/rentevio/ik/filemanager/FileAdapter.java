package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.remote.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a FileBrowserFragment: icon (a thumbnail for local images and videos), name, size or
 * item count; a selected row is shown activated. Taps and long presses go to the fragment's
 * AdapterView callbacks with the row's position.
 */
final class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    static class FileViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView summary;

        FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(AppResources.IdRes.icon);
            name = itemView.findViewById(AppResources.IdRes.text);
            summary = itemView.findViewById(AppResources.IdRes.summary);
            itemView.setTag(this);
        }
    }

    private final FileBrowserFragment fragment;
    private final boolean gridLayout;
    private final boolean gridMode;
    private final List<FileEntry> items = new ArrayList<>();
    private boolean onlyFileSelect;

    /**
     * gridLayout picks the tile row layout; gridMode says the list is laid out in columns.
     */
    FileAdapter(FileBrowserFragment fragment, boolean gridLayout, boolean gridMode) {
        this.fragment = fragment;
        this.gridLayout = gridLayout;
        this.gridMode = gridMode;
    }

    boolean isGridMode() {
        return gridMode;
    }

    /** A row shows its entry's own selection; entering or leaving select mode redraws the rows. */
    void setSelectMode(boolean selectMode) {
        notifyDataSetChanged();
    }

    void setOnlyFileSelect(boolean onlyFileSelect) {
        this.onlyFileSelect = onlyFileSelect;
    }

    boolean isOnlyFileSelect() {
        return onlyFileSelect;
    }

    void setItems(List<FileEntry> entries) {
        items.clear();
        items.addAll(entries);
        notifyDataSetChanged();
    }

    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    FileEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                gridLayout ? AppResources.LayoutRes.item_file_grid : AppResources.LayoutRes.item_file, parent, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileEntry entry = items.get(position);
        holder.itemView.setActivated(entry.isSelected());
        holder.name.setText(entry.getName());
        if (!entry.isDirectory()) {
            holder.summary.setText(FileUtils.formatSize(entry.size));
        } else if (entry.childCount > 0) {
            holder.summary.setText(holder.itemView.getResources()
                    .getString(AppResources.StringRes.file_child_count, entry.childCount));
        } else {
            holder.summary.setText(null);
        }

        int icon = FileUtils.getIconResource(entry);
        Uri displayUri = entry.getDisplayUri();
        boolean thumbnail = icon == AppResources.DrawableRes2.icon_image
                || icon == AppResources.DrawableRes2.icon_video
                || icon == AppResources.DrawableRes2.icon_mp4;
        if (thumbnail && "file".equals(displayUri.getScheme())) {
            Glide.with(fragment)
                    .load(displayUri)
                    .apply(new RequestOptions().placeholder(icon).error(icon).centerCrop())
                    .into(holder.icon);
        } else {
            Glide.with(fragment).clear(holder.icon);
            holder.icon.setImageResource(icon);
        }
    }

    /**
     * Rebinds the row shown by this item view.
     */
    void refreshItemView(View view) {
        FileViewHolder holder = (FileViewHolder) view.getTag();
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onClick(View v) {
        int position = ((FileViewHolder) v.getTag()).getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            fragment.onItemClick(null, v, position, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = ((FileViewHolder) v.getTag()).getAdapterPosition();
        return position != RecyclerView.NO_POSITION && fragment.onItemLongClick(null, v, position, position);
    }
}
