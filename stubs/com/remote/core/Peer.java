package com.remote.core;

import android.os.Handler;

/**
 * Replacement for the maker's com.remote.core library: the other end of a session, as seen by the
 * code that handles its messages; post runs code on the session's (main) thread.
 */
public class Peer {
    private final Handler handler;

    public Peer(Handler handler) {
        this.handler = handler;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
