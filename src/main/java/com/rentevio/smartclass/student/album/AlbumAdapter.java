/*
 * Binds album entries to grid cells. Each cell shows a thumbnail that Glide loads through the
 * owning fragment, and its name and date lines are hidden unless details are on. The adapter is
 * also the click listener for every cell. Binding stores the item's position in the cell's tag,
 * and a click reads it back and passes the whole list and that position to the current
 * ImageSelectListener.
 */
package com.rentevio.smartclass.student.album;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.bdwmzz.student.R;

import java.lang.ref.SoftReference;
import java.util.List;

class AlbumAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameView;
        TextView timeView;

        ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameView = itemView.findViewById(R.id.name);
            timeView = itemView.findViewById(com.stfalcon.chatkit.R.id.time);
        }
    }

    /**
     * When false, the name and time views are hidden once at creation, so binding still sets their
     * text but nothing shows.
     */
    private final boolean showDetails;
    private final int placeholderRes;
    private final List<AlbumItem> items;
    /**
     * Fragment that Glide loads through; once the soft reference is cleared, bindItem leaves the
     * thumbnail unloaded.
     */
    private SoftReference<Fragment> fragmentRef;
    private ImageSelectListener listener;

    AlbumAdapter(Fragment fragment, List<AlbumItem> items, int placeholderRes, boolean showDetails) {
        this.fragmentRef = new SoftReference<>(fragment);
        this.showDetails = showDetails;
        this.placeholderRes = placeholderRes;
        this.items = items;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so layout_ attributes on the item layout's root are not
        // applied.
        final View view = View.inflate(parent.getContext(), R.layout.album_item, null);
        view.setOnClickListener(this);
        final ItemViewHolder holder = new ItemViewHolder(view);
        if (!showDetails) {
            holder.nameView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
        }
        return holder;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        final AlbumItem item = items.get(position);
        // The tag is set on each bind and read back by onClick, so a rebind is what keeps it
        // current after items shift.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.nameView.setText(item.name);
        holder.timeView.setText(item.date);
        final Fragment fragment = fragmentRef.get();
        if (fragment != null) {
            // The placeholder shows while loading and the error drawable if the load fails;
            // centerCrop fills the square of the cell.
            final RequestOptions options = new RequestOptions().centerCrop().placeholder(placeholderRes).error(R.drawable.ic_load_image_error);
            Glide.with(fragment).load(item.thumbnail).apply(options).into(holder.thumbnail);
        }
    }

    void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Integer) {
            int position = (int) view.getTag();
            // The range check guards against a tag left over after the list shrank.
            if (position >= 0 && position < items.size()) {
                // Null after the fragment's view is destroyed, so late clicks are ignored.
                if (listener != null) {
                    listener.onItemSelected(items, position);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
