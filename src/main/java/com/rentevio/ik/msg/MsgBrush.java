/*
 * Stroke message: type and pointRadius describe the stroke, and pointList carries its points
 * flattened as x,y pairs.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

import java.util.List;

/**
 * A brush stroke drawn on the peer: pointList holds x,y pairs in the peer's pixels.
 */
public class MsgBrush extends Message2 {
    public int type;
    public List<Float> pointList;
    public float pointRadius;

    public MsgBrush(int type) {
        this.type = type;
    }
}
