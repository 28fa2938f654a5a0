/*
 * Key message with a modifier bit mask: each setter ORs in its own bit, so calls combine and can
 * repeat without effect; shift plus ctrl gives flags 3.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A key press on the peer with the modifier keys held (flags: FLAG_SHIFT, FLAG_CTRL, FLAG_ALT).
 */
public class MsgKeyEventEx extends Message2 {
    public static final int FLAG_SHIFT = 1, FLAG_CTRL = 2, FLAG_ALT = 4;

    public int keyCode;
    public int flags;

    public MsgKeyEventEx(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setShiftFlag() {
        flags |= FLAG_SHIFT;
    }

    public void setCtrlFlag() {
        flags |= FLAG_CTRL;
    }

    public void setAltFlag() {
        flags |= FLAG_ALT;
    }
}
