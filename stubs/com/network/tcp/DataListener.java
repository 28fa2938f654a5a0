package com.network.tcp;

/**
 * Replacement for the maker's com.network.tcp library: receives frames, joined to
 * com.comm.net.DataListener, which TcpClient calls.
 */
public interface DataListener extends com.comm.net.DataListener {
    void onData(String host, byte[] data, int offset, int length);

    @Override
    default void onDataReceived(String ip, byte[] data, int offset, int length) {
        onData(ip, data, offset, length);
    }
}
