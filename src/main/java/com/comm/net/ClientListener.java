/*
 * Callbacks for a connection's life: connected, failed to connect, failed to set up and
 * disconnected with a numbered reason.
 */
package com.comm.net;

/**
 * What a TcpClient reports about its connection, on its own thread.
 * reason of onDisconnected: 0 close(), 1 no heartbeat for 30 s, 2 read/write error.
 */
public interface ClientListener {
    void onConnected(String host);

    void onConnectFailed(String host);

    void onInitFailed();

    void onDisconnected(String host, int reason);
}
