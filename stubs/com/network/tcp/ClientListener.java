package com.network.tcp;

/**
 * Replacement for the maker's com.network.tcp library: a stream client's view of its connection,
 * joined to com.comm.net.ClientListener, which TcpClient calls (the port is not known there: 0).
 */
public interface ClientListener extends com.comm.net.ClientListener {
    void onConnected();

    void onConnectFailed(String host, int port);

    void onClosed(String host);

    void onRestartRequested(String from);

    @Override
    default void onConnected(String host) {
        onConnected();
    }

    @Override
    default void onConnectFailed(String host) {
        onConnectFailed(host, 0);
    }

    @Override
    default void onInitFailed() {
        onConnectFailed(null, 0);
    }

    /**
     * A connection lost rather than closed by its owner (reason 0) asks the owner to restart.
     */
    @Override
    default void onDisconnected(String host, int reason) {
        onClosed(host);
        if (reason != 0) {
            onRestartRequested(host);
        }
    }
}
