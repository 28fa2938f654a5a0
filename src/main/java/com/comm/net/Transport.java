/*
 * Base class for a framed connection. Subclasses send; the receiver is stored here.
 */
package com.comm.net;

import java.util.List;

/**
 * A framed byte connection: each frame is a little-endian int32 length and that many bytes.
 * Received frames go to the DataListener set with setReceiver.
 */
public abstract class Transport {
    /**
     * The receiver is volatile, so a receiver set on one thread is seen by the thread that reads
     * frames.
     */
    private volatile DataListener receiver;

    /**
     * Sends one frame; returns the bytes sent, 0 when not connected or too large, below 0 on error.
     */
    public abstract int sendBytes(byte[] bytes, int offset, int length, String target);

    public abstract void sendBytesDefault(byte[] data, int offset, int length, List<String> macs, List<String> fields);

    public void setReceiver(DataListener receiver) {
        this.receiver = receiver;
    }

    public DataListener getDataListener() {
        return receiver;
    }
}
