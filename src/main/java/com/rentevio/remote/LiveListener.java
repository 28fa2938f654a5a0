/*
 * Pair of callbacks for the session's connection, used by RemoteSessionBinder's connection
 * listener.
 */
package com.rentevio.remote;

/**
 * Told when the connection that carries the session comes up or goes down; registered through
 * setConnectionListener, and told at once when it is already up.
 */
public interface LiveListener {
    void onRemoteConnected(RemoteSession session);

    void onRemoteDisconnected(RemoteSession session);
}
