/*
 * Callbacks for a server session starting, stopping or changing to a new state.
 */
package com.rentevio.remote;

public interface ServerEventListener {
    void onStarted(RemoteSession server);

    void onStopped(RemoteSession server);

    void onStateChanged(RemoteSession server, int state);
}
