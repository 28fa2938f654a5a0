/*
 * Draws a single stroke as a round-capped, anti-aliased outline over whatever lies behind it.
 * startPath discards any earlier stroke and begins a new one, addPoint and endPath extend it with
 * straight segments, and clearPath empties it. Every change calls invalidate, so onDraw repaints
 * the whole path with the current paint. Colour and alpha share that one paint, which is why
 * setColor keeps the alpha.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Local preview of the stroke being drawn over the remote screen: one path, started, extended and
 * ended at view coordinates, painted with its own colour, width and alpha.
 */
public class MotionPathView extends View {
    /**
     * Holds only the current stroke; points are never removed, only dropped all at once by reset.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MotionPathView(Context context) {
        this(context, null);
    }

    public MotionPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps make the zero-length segment that startPath adds show as a dot as wide as the
        // stroke; with butt caps it would draw nothing.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void clearPath() {
        path.reset();
        invalidate();
    }

    /** The colour's own alpha is replaced by the one given to setAlpha(int). */
    public void setColor(int color) {
        // Paint.setColor also overwrites alpha with the colour's own. For example, after
        // setAlpha(128), setColor with an opaque colour would reset alpha to 255 without this save
        // and restore; with it, 128 stays.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    /** Paint alpha 0..255 (not the view's float alpha). */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    public void startPath(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        // a tap still shows a dot
        path.lineTo(x, y);
        invalidate();
    }

    public void addPoint(float x, float y) {
        path.lineTo(x, y);
        invalidate();
    }

    public void endPath(float x, float y) {
        // The end point is drawn like any other point; nothing marks the stroke as finished, so
        // more addPoint calls still extend it.
        addPoint(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
