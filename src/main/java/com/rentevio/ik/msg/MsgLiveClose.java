/*
 * Message with one flag telling which stream ends: microphone sound or picture.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Ends a live stream (audio: the microphone sound).
 */
public class MsgLiveClose extends Message2 {
    public boolean audio;
}
