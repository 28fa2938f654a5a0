package com.rentevio.common.touch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 旋转手势识别器
 */
public class RotationGestureDetector extends MultiTouchGestureDetector {
    /** 识别事件 */
    private final RotationListener listener;
    /**
     * Holds the result of isSloppyGesture: true while a finger is in the screen edge zone.
     */
    private boolean sloppyGesture;

    public RotationGestureDetector(Context context, RotationListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void reset() {
        super.reset();
        sloppyGesture = false;
    }

    @Override
    protected void onActionStart(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a new gesture: earlier saved events are released and this
                // event becomes the reference.
                reset();
                downEvent = MotionEvent.obtain(event);
                timeDelta = 0;

                updateEvents(event);

                sloppyGesture = isSloppyGesture(event);

                // When no finger is near an edge, the return value of onRotationBegin decides
                // whether tracking starts.
                if (!sloppyGesture) {
                    inProgress = listener.onRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that began in the edge zone is rechecked on each move, and
                // onRotationBegin is asked once both fingers have left the zone.
                if (sloppyGesture) {
                    sloppyGesture = isSloppyGesture(event);

                    if (!sloppyGesture) {
                        inProgress = listener.onRotationBegin(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (sloppyGesture) return;
        }
    }

    /**
     * Angle in degrees between the reference finger vector and the current one. No wrapping is
     * done, so the value can exceed 180; e.g. start 170° and current -170° give 340.
     */
    public float getRotation() {
        return (float) ((Math.atan2(startDeltaY, startDeltaX) - Math
                .atan2(currentDeltaY, currentDeltaX)) * 180 / Math.PI);
    }

    @Override
    protected void onActionInProgress(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP: {
                updateEvents(event);

                if (!sloppyGesture) {
                    listener.onRotationEnd(this);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                updateEvents(event);

                // Pressure ratio against the reference event. A move reaches onRotation only
                // while the ratio stays above 0.67; e.g. 0.5 / 0.8 = 0.625 is skipped.
                final float scale = pressure / startPressure;
                final boolean validSyncScale = (scale > 0.67f);
                boolean updatePrevious = false;
                if (validSyncScale) {
                    updatePrevious = listener.onRotation(this);
                }

                // When the listener returns true, this event becomes the new reference, so the
                // next rotation is measured from here.
                if (updatePrevious) {
                    downEvent.recycle();
                    downEvent = MotionEvent.obtain(event);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel ends the gesture without updating the saved events.
                if (!sloppyGesture) {
                    listener.onRotationEnd(this);
                }
                reset();
                break;
            }
        }
    }

    /**
     * 旋转手势回调接口
     */
    public interface RotationListener {

        public boolean onRotationBegin(RotationGestureDetector detector);

        public boolean onRotation(RotationGestureDetector detector);

        public void onRotationEnd(RotationGestureDetector detector);
    }
}
