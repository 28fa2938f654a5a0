/*
 * Frame message: the constructor puts the encoded bytes in the inherited binary tail via setData,
 * and keyFrame marks a starting point.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * One encoded frame of a live stream, in the binary tail (audio: one ADTS frame of the sound).
 */
public class MsgLiveData extends Message2 {
    public boolean audio;
    public boolean keyFrame;

    public MsgLiveData(byte[] data, boolean keyFrame) {
        setData(data);
        this.keyFrame = keyFrame;
    }
}
