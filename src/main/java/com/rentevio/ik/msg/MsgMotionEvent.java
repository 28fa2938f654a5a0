/*
 * Single-point touch message: the constructor fixes action and coordinates, and absolute stays
 * false until the sender sets it.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A touch on the peer's screen (action as MotionEvent's), in the peer's pixels when absolute.
 */
public class MsgMotionEvent extends Message2 {
    public int action;
    public float x;
    public float y;
    public boolean absolute;

    public MsgMotionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
