package com.remote.core;

import com.comm.net.msg.Message2;

/**
 * Replacement for the maker's com.remote.core library: a module added to a session binder with
 * addHandler. onMessage runs on the main thread and returns true when it took the message.
 */
public interface MessageHandler {
    boolean onMessage(Peer peer, String sessionId, Message2 message);
}
