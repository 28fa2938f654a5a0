/*
 * Mouse message whose type code, fixed at construction, decides how x and y are read; absolute
 * defaults to false.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A mouse event on the peer: type 1 press, 2 move, 3 release, 5 wheel (y is the delta).
 */
public class MsgMouseEvent extends Message2 {
    public int type;
    public float x;
    public float y;
    public boolean absolute;

    public MsgMouseEvent(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
