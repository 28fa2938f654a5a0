/*
 * A per-gesture state machine: ACTION_DOWN picks a mode from the first pointer's tool type, moves
 * are reported through that mode, a second finger switches to two-finger scrolling until the
 * gesture ends, and up or cancel closes it with onGestureEnd. The scale and rotation detectors see
 * every event first, whatever the mode. The view keeps its own copy of the transform it hands to
 * TextureView, so the zoom level and the mapping back to texture coordinates match what is drawn.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.rentevio.common.touch.RotationGestureDetector;

/**
 * TextureView that shows the peer's screen and reports what the user does on it. One finger
 * reports touches while mouse events are enabled, and swipes (next/previous page) otherwise; a
 * mouse reports press/move/release; a stylus draws strokes; the stylus eraser clears the stroke
 * preview. Two fingers report scrolls, and go to the scale and rotation listeners when set. A pinch
 * also zooms the view itself when scaling is enabled and a scale focus was set in onScaleBegin.
 * <p>
 * Every point is given twice: local (in the parent's coordinates, where the stroke preview is
 * drawn) and remote (in the untransformed texture, so zoom does not move it).
 */
public class GestureTextureView extends TextureView {

    public interface OnGestureListener {
        void onGestureEnd();

        void onScroll(float dx, float dy);

        void onStrokeStart(float localX, float localY, float remoteX, float remoteY, float strokeWidth);

        void onStrokeMove(float localX, float localY, float remoteX, float remoteY);

        void onStrokeEnd(float localX, float localY, float remoteX, float remoteY);

        void onTouchDown(float localX, float localY, float remoteX, float remoteY);

        void onTouchMove(float localX, float localY, float remoteX, float remoteY);

        void onTouchUp(float localX, float localY, float remoteX, float remoteY);

        void onMousePress(float localX, float localY, float remoteX, float remoteY);

        void onMouseMove(float localX, float localY, float remoteX, float remoteY);

        void onMouseRelease(float localX, float localY, float remoteX, float remoteY);

        void onNextPage();

        void onPreviousPage();
    }

    public interface OnEraserListener {
        void onClearPath();
    }

    /**
     * NONE and SWIPE report no points, MULTI sends moves to scroll(), and TOUCH, MOUSE and STROKE
     * choose the listener calls in report().
     */
    private static final int NONE = 0, TOUCH = 1, STROKE = 2, MOUSE = 3, SWIPE = 4, MULTI = 5;
    /**
     * Pinch zoom stays between 1 and 4 times.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * A swipe must end within 800 ms of event time after its down.
     */
    private static final long SWIPE_TIME = 800;

    private OnGestureListener gestureListener;
    private OnEraserListener eraserListener;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private RotationGestureDetector.RotationListener rotateListener;
    private boolean mouseEventEnabled = true;
    private boolean scaleEnabled = true;

    private final ScaleGestureDetector scaleDetector;
    private final RotationGestureDetector rotationDetector;
    /**
     * Mirrors the matrix given to TextureView; inverse and point are scratch space reused on every
     * event.
     */
    private final Matrix transform = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] point = new float[2];

    private int mode = NONE;
    private float downX, downY;
    private long downTime;
    private float lastFocusX, lastFocusY;
    /**
     * False until a two-finger move has stored a midpoint, so the first move after a finger change
     * only seeds it instead of scrolling by the jump.
     */
    private boolean focusValid;
    /**
     * Cleared at each onScaleBegin; only a setScaleFocus call after that lets the pinch zoom the
     * view.
     */
    private boolean scaleFocusSet;
    private float scaleFocusX, scaleFocusY;

    public GestureTextureView(Context context) {
        this(context, null);
    }

    public GestureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaleFocusSet = false;
                // Returning false makes ScaleGestureDetector skip onScale for this pinch, so
                // without a scale listener that accepts, the view never zooms.
                return scaleListener != null && scaleListener.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                if (scaleEnabled && scaleFocusSet) {
                    zoomBy(detector.getScaleFactor());
                }
                // Returning true makes the detector measure the next factor from this event, so
                // zoomBy receives step-by-step factors that multiply into the total.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScaleEnd(detector);
                }
            }
        });
        rotationDetector = new RotationGestureDetector(context, new RotationGestureDetector.RotationListener() {
            @Override
            public boolean onRotationBegin(RotationGestureDetector detector) {
                return rotateListener != null && rotateListener.onRotationBegin(detector);
            }

            @Override
            public boolean onRotation(RotationGestureDetector detector) {
                return rotateListener != null && rotateListener.onRotation(detector);
            }

            @Override
            public void onRotationEnd(RotationGestureDetector detector) {
                if (rotateListener != null) {
                    rotateListener.onRotationEnd(detector);
                }
            }
        });
    }

    public void setOnGestureListener(OnGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnEraserListener(OnEraserListener listener) {
        eraserListener = listener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleListener = listener;
    }

    public void setOnRotateGestureListener(RotationGestureDetector.RotationListener listener) {
        rotateListener = listener;
    }

    public void setMouseEventEnabled(boolean enabled) {
        mouseEventEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** The point the current pinch zooms the view around; only a pinch that sets one zooms. */
    public void setScaleFocus(float x, float y) {
        scaleFocusX = x;
        scaleFocusY = y;
        scaleFocusSet = true;
    }

    /** Zoom of the view's own transform, 1 when untransformed. */
    public float getSurfaceScale() {
        // Reads only the X scale, taking the zoom as uniform, as zoomBy keeps it.
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void resetTransform() {
        setTransform(null);
    }

    @Override
    public void setTransform(Matrix matrix) {
        // null resets to identity; the stored copy is what getSurfaceScale and report() read.
        if (matrix == null) {
            transform.reset();
        } else {
            transform.set(matrix);
        }
        super.setTransform(transform);
    }

    private void zoomBy(float factor) {
        float scale = getSurfaceScale();
        // At zoom 3.5 a factor of 1.5 asks for 5.25, clamped to 4, so the post-scale is 4 / 3.5
        // around the focus; at zoom 1 a factor of 0.8 stays at 1 and scales by 1.
        float target = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
        transform.postScale(target / scale, target / scale, scaleFocusX, scaleFocusY);
        // keep the picture covering the view
        float[] v = new float[9];
        transform.getValues(v);
        // Translation is held in [size × (1 − zoom), 0]: a 1000-wide view at zoom 2 keeps x
        // between −1000 and 0, so no gap opens at an edge.
        v[Matrix.MTRANS_X] = Math.min(0, Math.max(v[Matrix.MTRANS_X], getWidth() * (1 - target)));
        v[Matrix.MTRANS_Y] = Math.min(0, Math.max(v[Matrix.MTRANS_Y], getHeight() * (1 - target)));
        transform.setValues(v);
        super.setTransform(transform);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view does not consume the event, so it can go elsewhere.
            return false;
        }
        // Both detectors get every event before the mode logic, including the downs and ups that
        // change the mode.
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                // The first pointer's tool decides the mode for the whole gesture.
                int tool = event.getToolType(0);
                if (tool == MotionEvent.TOOL_TYPE_ERASER) {
                    // The eraser only clears the preview; mode NONE keeps the rest of its gesture
                    // from being reported.
                    mode = NONE;
                    if (eraserListener != null) {
                        eraserListener.onClearPath();
                    }
                } else if (tool == MotionEvent.TOOL_TYPE_MOUSE) {
                    mode = MOUSE;
                } else if (tool == MotionEvent.TOOL_TYPE_STYLUS) {
                    mode = STROKE;
                } else {
                    // A finger gives touches while mouse events are on; otherwise it is only
                    // judged as a swipe at its up.
                    mode = mouseEventEnabled ? TOUCH : SWIPE;
                }
                report(MotionEvent.ACTION_DOWN, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MULTI) {
                    scroll(event);
                } else {
                    report(MotionEvent.ACTION_MOVE, event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger ends the one-pointer gesture where it stands
                report(MotionEvent.ACTION_UP, event);
                // MULTI lasts until up or cancel, even after fingers lift back to one, so the
                // single-pointer gesture does not resume.
                mode = MULTI;
                focusValid = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer indices 0 and 1 may now be other fingers, so the next move reseeds the
                // midpoint.
                focusValid = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never turns the page.
                if (mode == SWIPE && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    swipe(event);
                }
                report(MotionEvent.ACTION_UP, event);
                mode = NONE;
                // Called on every up or cancel, whatever the mode, including eraser and two-finger
                // gestures.
                if (gestureListener != null) {
                    gestureListener.onGestureEnd();
                }
                break;
        }
        return true;
    }

    private void report(int action, MotionEvent event) {
        if (gestureListener == null || mode == NONE || mode == SWIPE || mode == MULTI) {
            return;
        }
        // getX includes any translation, so local is the point in the parent's coordinates.
        float localX = event.getX() + getX();
        float localY = event.getY() + getY();
        point[0] = event.getX();
        point[1] = event.getY();
        // Inverted each time because zoom changes the transform: at zoom 2 with x translation
        // −500, view x 300 maps back to texture x (300 + 500) / 2 = 400.
        transform.invert(inverse);
        inverse.mapPoints(point);
        float x = point[0], y = point[1];
        OnGestureListener l = gestureListener;
        if (mode == TOUCH) {
            if (action == MotionEvent.ACTION_DOWN) l.onTouchDown(localX, localY, x, y);
            else if (action == MotionEvent.ACTION_MOVE) l.onTouchMove(localX, localY, x, y);
            else l.onTouchUp(localX, localY, x, y);
        } else if (mode == MOUSE) {
            if (action == MotionEvent.ACTION_DOWN) l.onMousePress(localX, localY, x, y);
            else if (action == MotionEvent.ACTION_MOVE) l.onMouseMove(localX, localY, x, y);
            else l.onMouseRelease(localX, localY, x, y);
        } else {
            // the stylus contact size, in texture pixels
            if (action == MotionEvent.ACTION_DOWN) l.onStrokeStart(localX, localY, x, y, event.getTouchMajor() / getSurfaceScale());
            else if (action == MotionEvent.ACTION_MOVE) l.onStrokeMove(localX, localY, x, y);
            else l.onStrokeEnd(localX, localY, x, y);
        }
    }

    /** A quick, mostly horizontal swipe of a quarter of the width turns the page. */
    private void swipe(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // With a width of 800, a 500 ms swipe with dx −250 and dy 60 passes: 250 > 200 and 250 >
        // 120, so the page goes forward.
        if (gestureListener != null && event.getEventTime() - downTime < SWIPE_TIME
                && Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > 2 * Math.abs(dy)) {
            // A leftward swipe (negative dx) means next page, a rightward one previous.
            if (dx < 0) {
                gestureListener.onNextPage();
            } else {
                gestureListener.onPreviousPage();
            }
        }
    }

    /** Two-finger move: the distance the fingers' midpoint moved, in texture pixels. */
    private void scroll(MotionEvent event) {
        // Only pointers 0 and 1 form the midpoint; a third finger is ignored.
        if (event.getPointerCount() < 2) {
            return;
        }
        float fx = (event.getX(0) + event.getX(1)) / 2;
        float fy = (event.getY(0) + event.getY(1)) / 2;
        if (focusValid && gestureListener != null) {
            float scale = getSurfaceScale();
            // Divided by zoom so the peer gets texture pixels: 20 view pixels at zoom 2 scroll 10.
            gestureListener.onScroll((fx - lastFocusX) / scale, (fy - lastFocusY) / scale);
        }
        lastFocusX = fx;
        lastFocusY = fy;
        focusValid = true;
    }
}
