/*
 * Copies an Android MotionEvent into plain arrays so it can travel as a message, one entry per
 * pointer, indexed alike across pointerIds, x and y.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

import android.view.MotionEvent;

/**
 * A whole Android MotionEvent for an Android peer: every pointer, scaled to the peer's pixels.
 */
public class MsgMotionEventAndroid extends Message2 {
    public int action;
    public int actionIndex;
    public long eventTime;
    public int[] pointerIds;
    public float[] x;
    public float[] y;

    /**
     * scaleX and scaleY map this view's pixels to the peer's: a 540-wide view showing a 1080-wide
     * screen passes 2, so x 100 becomes 200; eventTime is copied unscaled.
     */
    public MsgMotionEventAndroid(MotionEvent event, float scaleX, float scaleY) {
        action = event.getActionMasked();
        actionIndex = event.getActionIndex();
        eventTime = event.getEventTime();
        int count = event.getPointerCount();
        pointerIds = new int[count];
        x = new float[count];
        y = new float[count];
        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            x[i] = event.getX(i) * scaleX;
            y[i] = event.getY(i) * scaleY;
        }
    }
}
