/*
 * Shows the remote presentation's slides as a horizontal strip of thumbnails, and a tap jumps to
 * that slide. The session reports 1-based slide numbers; these become 0-based list positions when
 * shown and turn back into slide numbers on click. The fragment registers itself as the session's
 * slide listener in onRemoteConnected and clears it in onPause, and each slide change rebuilds the
 * adapter.
 */
package com.rentevio.remote;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.SoftReference;

public class PPTControllerFragment extends ServiceAwareFragment implements PermissionResultListener {

    private RecyclerView thumbnailList;

    private void showThumbnails(String[] paths, int current) {
        // The old adapter is dropped first, so a null path array leaves the strip empty instead of
        // showing stale slides.
        thumbnailList.setAdapter(null);
        if (paths != null) {
            thumbnailList.setAdapter(new ThumbnailAdapter(this, paths, current));
            // Example: at density 2 an item is 512 px, and a 1080 px wide screen gives 2 columns,
            // so current 5 scrolls to position 4. A current of -1, from a reported slide 0, skips
            // the scroll.
            if (current >= 0) {// Scroll the current slide to the middle
                int itemWidth = Math.round(getDensity() * 256);// Measure 256dp in pixel
                int columnCount = getResources().getDisplayMetrics().widthPixels / itemWidth;
                int position = current - columnCount / 2;
                thumbnailList.scrollToPosition(position);
            }
        }
    }

    @Override
    protected void onRemoteConnected(RemoteSession remote) {
        super.onRemoteConnected(remote);
        remote.setPptListener(this);
        showThumbnails(remote.getSlidePaths(), remote.getCurrentSlide() - 1);
    }

    // ================================================= PermissionResultListener ================================================= //

    @Override
    public void onSlidesChanged(String[] slidePaths, int currentSlide) {
        showThumbnails(slidePaths, currentSlide - 1);
    }

    // ================================================= RecyclerView ================================================= //

    private static class ThumbnailAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * Held softly so the adapter does not keep the fragment alive. Once the reference is
         * cleared, rows still show their numbers but no image is loaded.
         */
        private SoftReference<PPTControllerFragment> fragmentRef;
        private String[] paths;
        private int current;

        ThumbnailAdapter(PPTControllerFragment fragment, String[] thumbnailPaths, int current) {
            this.fragmentRef = new SoftReference<>(fragment);
            this.paths = thumbnailPaths;
            this.current = current;
        }

        public ThumbnailHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row takes no layout params from the RecyclerView.
            View view = View.inflate(parent.getContext(), AppResources.LayoutRes.item_ppt_thumbnail, null);
            view.setOnClickListener(this);
            return new ThumbnailHolder(view);
        }

        /**
         * The position is stored as the row's tag for onClick, the current slide's row is marked
         * activated, and the number shown is 1-based.
         */
        public void bindHolder(ThumbnailHolder holder, int position) {
            holder.itemView.setTag(position);
            holder.title.setText(String.valueOf(position + 1));
            holder.image.setActivated(current == position);
            Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .placeholder(AppResources.DrawableRes.ic_load_image_default)
                        .error(AppResources.DrawableRes.ic_load_image_error);
                // Glide is tied to the fragment's lifecycle and loads each path parsed as a URI.
                // The placeholder shows while loading and the error drawable if loading fails.
                Glide.with(fragment)
                        .load(Uri.parse(paths[position]))
                        .apply(options)
                        .into(holder.image);
            }
        }

        @Override
        public int getItemCount() {
            // paths is not null here, because showThumbnails creates an adapter only for a
            // non-null array.
            return paths.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bindHolder((ThumbnailHolder) vh, position);
        }

        @Override
        public void onClick(View v) {
            RemoteSession remote = AppGlobals.getRemoteService();
            // Taps are ignored unless a session is bound and running. The tag holds the 0-based
            // position, so 1 is added to get the slide number.
            if (remote != null && remote.isRunning()) {
                remote.setSlide((Integer) v.getTag() + 1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private static class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;

        ThumbnailHolder(View view) {
            super(view);
            image = view.findViewById(AppResources.IdRes.image);
            title = view.findViewById(AppResources.IdRes.name);
        }
    }

    // ================================================= Fragment life cycle ================================================= //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_ppt_controller, container, false);
        thumbnailList = view.findViewById(AppResources.IdRes.recyclerView);
        LinearLayoutManager mgr = new LinearLayoutManager(getContext());
        mgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(mgr);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        RemoteSession remote = AppGlobals.getRemoteService();
        if (remote != null) {// Remove listener when fragment on pause
            remote.setPptListener(null);
        }
    }
}
