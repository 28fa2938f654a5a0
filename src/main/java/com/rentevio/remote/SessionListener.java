package com.rentevio.remote;

/**
 * Notified when a RemoteSession starts or stops; registered with addSessionListener.
 */
public interface SessionListener {
    void onStarted(RemoteSession session);

    void onStopped(RemoteSession session);
}
