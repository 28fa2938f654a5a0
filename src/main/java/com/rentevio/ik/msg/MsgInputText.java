/*
 * Message carrying one string, set once by the constructor, for the peer to type.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Text typed on this device, to be typed on the peer.
 */
public class MsgInputText extends Message2 {
    public String text;

    public MsgInputText(String text) {
        this.text = text;
    }
}
