/*
 * Message carrying a single key code, fixed at construction, with no modifier flags.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A key press on the peer, by key code.
 */
public class MsgKeyEvent extends Message2 {
    public int keyCode;

    public MsgKeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }
}
