/*
 * Message carrying one rotation angle, in degrees, fixed at construction.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A rotation gesture, in degrees.
 */
public class MsgRotateEvent extends Message2 {
    public float degrees;

    public MsgRotateEvent(float degrees) {
        this.degrees = degrees;
    }
}
