package com.rentevio.remote;

/**
 * Peer connect and disconnect events; registered with addPeerListener.
 */
public interface PeerListener {
    void onPeerConnected(RemoteSession session);

    void onPeerDisconnected(RemoteSession session);
}
