package com.rentevio.remote;

/**
 * Told each time the peer reports the session's state.
 */
public interface SessionUpdateListener {
    void onSessionUpdate(RemoteSession session);
}
