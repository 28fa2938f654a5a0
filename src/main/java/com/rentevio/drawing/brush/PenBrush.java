/*
 * Pen brush that paints a stroke as rounded line segments, or as a filled dot when the stroke has
 * a single point. It reuses one Path, resetting it on each draw, and relies on Brush for the
 * bounds and the drawn-point count. With realTimeRender, the path is shifted by minus the bounds'
 * left and top, so the bounds' top-left lands at the canvas origin; otherwise the stroke is drawn
 * at its own coordinates. Parceling adds nothing to Brush's fields.
 */
package com.rentevio.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;

import com.rentevio.drawing.model.Point;
import com.rentevio.drawing.model.Stroke;

import java.util.List;

public class PenBrush extends Brush {
	public static final Creator<PenBrush> CREATOR = new Creator<PenBrush>() {
		@Override
		public PenBrush createFromParcel(Parcel p) {
			return new PenBrush(p);
		}

		@Override
		public PenBrush[] newArray(int size) {
			return new PenBrush[size];
		}
	};
	/**
	 * Lazily created and reset on every draw; being transient, it is skipped by Gson copies.
	 */
	private transient Path path;

	/**
	 * Size 0 and color 0 until set.
	 */
	public PenBrush() {
		this(0, 0);
	}

	/**
	 * @param size  画笔大小
	 * @param color 画笔颜色
	 */
	public PenBrush(float size, int color) {
		super(size, color);
	}

	private PenBrush(Parcel p) {
		super(p);
	}

	private void drawPoints(Canvas canvas, List<Point> points, int fromIndex, float dx, float dy) {
		if (path == null) {
			path = new Path();
		}
		// A lone point becomes a filled circle whose diameter is the brush size.
		if (points.size() == 1) {
			getPaint().setStyle(Paint.Style.FILL);
			Point point = points.get(0);
			path.reset();
			path.addCircle(point.x, point.y, getSize() / 2f, Path.Direction.CW);
			path.offset(dx, dy);
			canvas.drawPath(path, getPaint());
		} else if (points.size() > 1) {
			getPaint().setStyle(Paint.Style.STROKE);

			// Draws from fromIndex to the end as one polyline in STROKE style.
			Point prevPoint = points.get(fromIndex);
			path.reset();
			path.moveTo(prevPoint.x, prevPoint.y);

			Point point;
			int i;
			for (i = fromIndex + 1; i < points.size(); i++) {
				point = points.get(i);
				path.lineTo(point.x, point.y);
			}
			path.offset(dx, dy);
			canvas.drawPath(path, getPaint());
		}
	}

	@Override
	public RectF drawAll(Canvas canvas, Stroke stroke, boolean realTimeRender) {
		RectF bounds = super.drawAll(canvas, stroke, realTimeRender);
		// With a null canvas, drawnCount is still updated and the bounds are returned, but nothing
		// is painted.
		if (canvas != null) {
			if (realTimeRender) {
				drawPoints(canvas, stroke.getPoints(), 0, -bounds.left, -bounds.top);
			} else {
				drawPoints(canvas, stroke.getPoints(), 0, 0, 0);
			}
		}
		return bounds;
	}

	@Override
	public RectF drawLast(Canvas canvas, Stroke stroke, boolean realTimeRender) {
		// Read before super.drawLast updates drawnCount, so it is the last point drawn on the
		// previous call; starting there joins the new segment to the old. Example: 5 drawn and 8
		// now draws points 4 to 7.
		int fromIndex = Math.max(0, drawnCount - 1);
		RectF bounds = super.drawLast(canvas, stroke, realTimeRender);
		if (realTimeRender) {
			drawPoints(canvas, stroke.getPoints(), fromIndex, -bounds.left, -bounds.top);
		} else {
			drawPoints(canvas, stroke.getPoints(), fromIndex, 0, 0);
		}
		return bounds;
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}

	@Override
	protected void updatePaint() {
		super.updatePaint();
		Paint paint = getPaint();

		// Round caps and joins are set again on every updatePaint, which every setter calls.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}
}
