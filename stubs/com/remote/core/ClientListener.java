package com.remote.core;

/**
 * Replacement for the maker's com.remote.core library: a session's view of its transport's
 * connection, joined to com.comm.net.ClientListener, which TcpClient calls.
 */
public interface ClientListener extends com.comm.net.ClientListener {
    void onClientConnected(String ip);

    void onConnectTimeout();

    void onClientDisconnected(String host, int reason);

    @Override
    default void onConnected(String host) {
        onClientConnected(host);
    }

    @Override
    default void onInitFailed() {
        onConnectTimeout();
    }

    @Override
    default void onDisconnected(String host, int reason) {
        onClientDisconnected(host, reason);
    }
}
