/*
 * Base class that routes touch events to one of two abstract hooks depending on whether a gesture
 * is in progress, and keeps shared state: a copy of the reference event, a copy of the latest
 * event, their time gap and the two pressures. Subclasses set downEvent and inProgress;
 * updateEvents and reset manage the copies, recycling each before it is replaced or dropped.
 */
package com.rentevio.common.touch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 多点触摸手势识别器
 */
public abstract class TouchGestureDetector {
    protected final Context context;
    /**
     * 是否正在识别手势
     */
    protected boolean inProgress;
    /**
     * 手势识别起始时保存的事件
     */
    protected MotionEvent downEvent;
    /**
     * 最后一次识别手势后保存的事件
     */
    protected MotionEvent prevEvent;
    /**
     * 当前事件压力
     */
    protected float pressure;
    /**
     * 起始事件压力
     */
    protected float startPressure;
    /**
     * downEvent事件和prevEvent事件之间的时间差
     */
    protected long timeDelta;


    public TouchGestureDetector(Context context) {
        this.context = context;
    }

    /**
     * 重置
     */
    protected void reset() {
        // The events are copies obtained by this class, so they are recycled here before being
        // dropped.
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        inProgress = false;
    }

    /**
     * 未在识别手势时收到事件被回调
     */
    protected abstract void onActionStart(int action, MotionEvent event);

    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any finger.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!inProgress) {//没有在识别手势
            onActionStart(action, event);
        } else {
            onActionInProgress(action, event);
        }
        // Always reports the event as consumed.
        return true;
    }

    /**
     * 当前手势识别过程中被回调
     */
    protected abstract void onActionInProgress(int action, MotionEvent event);

    /**
     * 更新事件
     */
    protected void updateEvents(MotionEvent event) {
        MotionEvent drag0;
        // downEvent must be set before this is called, since its event time and pressure are read
        // below.
        drag0 = downEvent;
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        prevEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - drag0.getEventTime();
        final int pointerIndex = event.getActionIndex();
        // Pressure of the pointer that triggered this event, paired with the same reading from the
        // reference event.
        pressure = event.getPressure(pointerIndex);
        startPressure = drag0.getPressure(drag0.getActionIndex());
    }
}
