/*
 * Turns a drag on the frame into target positions. onInterceptTouchEvent records the touch-down
 * point and the frame's start position, and decides when the finger has moved past the touch slop.
 * From then on, events arrive at onTouchEvent, which adds the raw finger movement to the start and
 * reports the result to the listener. The fields below are the state these two methods share for
 * one gesture.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame the user can drag. It does not move itself: it reports the position the drag asks for
 * (relative to its parent, or on the screen when it is a window's root) to its listener, which
 * places it. Taps on its children still reach them.
 */
public class FloatFrameLayout extends FrameLayout {

    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(View sender, int x, int y);
    }

    private OnUpdateViewPositionListener listener;
    private final int touchSlop;
    /**
     * Screen coordinates of the touch-down. Raw coordinates are used because the frame moves under
     * the finger, so coordinates local to it would shift during the drag.
     */
    private float downRawX, downRawY;
    private int startX, startY;
    private boolean dragging;

    public FloatFrameLayout(Context context) {
        this(context, null);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                int[] self = new int[2];
                getLocationOnScreen(self);
                // A window's root has a parent that is not a View, so its screen position is used
                // as it is.
                if (getParent() instanceof View) {
                    int[] parent = new int[2];
                    ((View) getParent()).getLocationOnScreen(parent);
                    self[0] -= parent[0];
                    self[1] -= parent[1];
                }
                startX = self[0];
                startY = self[1];
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is tested against the slop on its own.
                if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        // Returns false on touch-down and on small moves, so children still get taps. Returning
        // true takes over the gesture, and the child that had it receives a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // This branch is reached when no child took the touch-down. The same bookkeeping runs,
            // and returning true keeps the rest of the gesture coming here.
            onInterceptTouchEvent(event);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && !dragging) {
            onInterceptTouchEvent(event);
        }
        if (dragging && listener != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            // For example, start (100, 200), touch-down at raw (500, 800) and a move to (530, 790)
            // report (130, 190). The lift is reported too, so the final position is delivered.
            listener.onUpdateViewPosition(this, Math.round(startX + event.getRawX() - downRawX),
                    Math.round(startY + event.getRawY() - downRawY));
        }
        return true;
    }
}
