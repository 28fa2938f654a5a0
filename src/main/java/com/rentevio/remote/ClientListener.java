/*
 * Callbacks that receive the RemoteSession when a client joins or leaves; registered through
 * RemoteSession.addClientListener.
 */
package com.rentevio.remote;

public interface ClientListener {
    void onClientJoined(RemoteSession session);

    void onClientLeft(RemoteSession session);
}
