package com.rentevio.remote;

/**
 * Notified when a RemoteSession starts or stops; registered with addPeerListener.
 */
public interface SessionListener {
    void onSessionStarted(RemoteSession session);

    void onSessionStopped(RemoteSession session);
}
