/*
 * Draws a circular swatch. onDraw clips the ImageView drawing to a circle inset by the border
 * width, then strokes a ring outside it with borderPaint, whose width and color the setters
 * change.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round swatch: its drawable clipped to a circle, with a ring of the border colour and width.
 */
public class ColorSwatchView extends ImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public ColorSwatchView(Context context) {
        this(context, null);
    }

    public ColorSwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // FIT_XY stretches the drawable over the whole view, so the circle is filled from edge to
        // edge.
        setScaleType(ScaleType.FIT_XY);
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float border = borderPaint.getStrokeWidth();
        // Take a 48 px square with a 4 px border: the center is 24 and the clip radius is 20. The
        // ring is drawn at 22 and is 4 px wide, covering 20 to 24, so it meets the image and ends
        // at the view's edge. A border wider than half the view would make the radius negative, so
        // the clip radius is held at 0.
        float radius = Math.min(cx, cy) - border;
        clip.reset();
        clip.addCircle(cx, cy, Math.max(radius, 0), Path.Direction.CW);
        // save and restore keep the clip from cutting off the ring that is drawn afterwards.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (border > 0) {
            canvas.drawCircle(cx, cy, radius + border / 2, borderPaint);
        }
    }
}
