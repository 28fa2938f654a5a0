/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): the messages of a
 * MessagesList, newest first (the list is laid out from the bottom). addToStart adds a new
 * message at the bottom, addToEnd older ones at the top; scrolling near the oldest message asks
 * the OnLoadMoreListener for more.
 */
package com.stfalcon.chatkit.messages;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder> {

    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private OnMessageViewClickListener<MESSAGE> onMessageViewClickListener;
    private RecyclerView recyclerView;
    private int page;
    private int countAtLastLoad;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnMessageViewClickListener(OnMessageViewClickListener<MESSAGE> listener) {
        this.onMessageViewClickListener = listener;
    }

    /** Adds a new message at the bottom; scroll brings the list to it. */
    public void addToStart(MESSAGE message, boolean scroll) {
        // No date header is added when the day changes, unlike ChatKit's adapter, which puts one
        // between messages of different days.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /** Adds older messages above the others; reverse when they come oldest first. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    /** Redraws the message with the same id; false when it is not listed. */
    public boolean update(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(message.getId())) {
                items.set(i, message);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        items.clear();
        page = 0;
        countAtLastLoad = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @NonNull
    @Override
    public MessageHolders.BaseMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.create(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull MessageHolders.BaseMessageViewHolder holder, int position) {
        final MESSAGE message = items.get(position);
        holder.imageLoader = imageLoader;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMessageViewClickListener != null) {
                    onMessageViewClickListener.onMessageViewClick(v, message);
                }
            }
        });
        holder.onBind(message);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
        recyclerView = view;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (loadMoreListener != null && view.getLayoutManager() instanceof LinearLayoutManager) {
                    int last = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                    int count = getItemCount();
                    if (last + LOAD_MORE_THRESHOLD >= count && count > countAtLastLoad) {
                        countAtLastLoad = count;
                        loadMoreListener.onLoadMore(++page, count);
                    }
                }
            }
        });
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }
}
