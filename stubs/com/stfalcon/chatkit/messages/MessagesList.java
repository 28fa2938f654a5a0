/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): a RecyclerView for a
 * MessagesListAdapter, laid out from the bottom so the newest message is the last line.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any Adapter is accepted here; ChatKit's MessagesList throws on this method and takes only a
     * MessagesListAdapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        super.setAdapter(adapter);
    }
}
