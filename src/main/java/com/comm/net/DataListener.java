/*
 * The data array is valid only during the call, so a listener that keeps the data must copy it.
 */
package com.comm.net;

/**
 * Receives each frame body a Transport reads; data is only valid during the call.
 */
public interface DataListener {
    void onDataReceived(String ip, byte[] data, int offset, int length);
}
