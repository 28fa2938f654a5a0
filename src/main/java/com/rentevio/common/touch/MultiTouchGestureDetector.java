/*
 * Adds two-finger geometry to the base detector for subclasses such as rotation detection.
 * updateEvents records the vector from finger 0 to finger 1 both at the reference downEvent and at
 * the current event, so subclasses can compare the two. isSloppyGesture tests whether either
 * finger lies within edgeSlop pixels of a screen edge, using raw screen coordinates.
 */
package com.rentevio.common.touch;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 多点触摸手势识别器
 */
public abstract class MultiTouchGestureDetector extends TouchGestureDetector {
    protected float currentDeltaX;
    protected float currentDeltaY;
    protected float startDeltaX;
    protected float startDeltaY;
    private float maxX;
    private float maxY;
    /**
     * 边界碰撞误差
     */
    private final float edgeSlop;
    private float prevFocusX;
    private float prevFocusY;

    public MultiTouchGestureDetector(Context context) {
        super(context);
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * 获取第index个手指的X坐标，index超出手指数时返回0
     */
    protected static float getPointerX(MotionEvent event, int index) {
        // Converts a pointer's view-relative X to screen X with the first pointer's
        // raw-minus-local offset; e.g. rawX 300 and x 100 give offset 200, so getX(1) = 150 maps
        // to 350.
        final float offsetX = event.getRawX() - event.getX();
        return (index < event.getPointerCount()) ? offsetX + event.getX(index) : 0;
    }

    /**
     * 获取第index个手指的Y坐标，index超出手指数时返回0
     */
    protected static float getPointerY(MotionEvent event, int index) {
        final float offsetY = event.getRawY() - event.getY();
        return (index < event.getPointerCount()) ? offsetY + event.getY(index) : 0;
    }

    @Override
    protected abstract void onActionStart(int action, MotionEvent event);

    @Override
    protected abstract void onActionInProgress(int action, MotionEvent event);

    @Override
    protected void updateEvents(MotionEvent event) {
        super.updateEvents(event);
        // Both downEvent and event must hold at least two pointers, since index 1 is read from
        // each; super.updateEvents also needs downEvent set.
        MotionEvent drag0 = downEvent;
        prevFocusX = -1;
        prevFocusY = -1;

        float x0 = drag0.getX(0);
        float y0 = drag0.getY(0);
        float x1 = drag0.getX(1);
        float y1 = drag0.getY(1);

        // Vector from finger 0 to finger 1 at the reference event; currentDelta below is the same
        // vector for the current event.
        startDeltaX = x1 - x0;
        startDeltaY = y1 - y0;

        x0 = event.getX(0);
        y0 = event.getY(0);
        x1 = event.getX(1);
        y1 = event.getY(1);

        currentDeltaX = x1 - x0;
        currentDeltaY = y1 - y0;
    }

    /**
     * 任一手指位于屏幕边缘区域时返回true
     */
    protected boolean isSloppyGesture(MotionEvent event) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // maxX and maxY are recomputed on every call from the current display size; the allowed
        // box is [edgeSlop, size - edgeSlop], e.g. width 1080 with edgeSlop 24 allows X from 24 to
        // 1056.
        maxX = dm.widthPixels - edgeSlop;
        maxY = dm.heightPixels - edgeSlop;
        final float minimumX = edgeSlop;
        final float minimumY = edgeSlop;
        final float maximumX = maxX;
        final float maximumY = maxY;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        // With a single pointer these return 0, which counts as sloppy whenever edgeSlop is
        // positive.
        final float x1 = getPointerX(event, 1);
        final float y1 = getPointerY(event, 1);

        final boolean p0sloppy = ((x0 < minimumX) || (y0 < minimumY) || (x0 > maximumX) || (y0 > maximumY));
        final boolean p1sloppy = ((x1 < minimumX) || (y1 < minimumY) || (x1 > maximumX) || (y1 > maximumY));

        return p0sloppy || p1sloppy;
    }
}
