/*
 * Base for brushes: holds size, color and an eraser flag, keeps a lazily built Paint in step with
 * them, and computes bounding rectangles of stroke points. PenBrush does its drawing in drawAll
 * and drawLast after calling these base versions, which record in drawnCount how many points have
 * been drawn; getDirtyBounds then covers only the points added since. Size, color and eraser are
 * parceled in that order. They are also the only Brush fields that copy carries over, because
 * paint, bounds and drawnCount are transient.
 */
package com.rentevio.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.model.Point;
import com.rentevio.drawing.model.Stroke;
import com.google.gson.Gson;

public abstract class Brush implements Parcelable {
	/**
	 * Reused by every computeBounds call, so a caller that keeps a result must copy it before the
	 * next call.
	 */
	private final transient RectF bounds = new RectF();
	private float size;
	private int color;
	private boolean eraser;

	private transient Paint paint;

	/**
	 * Point count at the last drawAll or drawLast; read by getDirtyBounds and PenBrush.drawLast.
	 */
	transient int drawnCount = 0;

	/**
	 * @param size 画笔大小
	 */
	Brush(float size, int color) {
		this.size = size;
		this.color = color;
	}

	/**
	 * Calls the overridable readFromParcel, then syncs the Paint with the values read.
	 */
	Brush(Parcel in) {
		readFromParcel(in);
		updatePaint();
	}

	/**
	 * 根据最新的生成的点集，准确的生成一个Bounds
	 *
	 * @param stroke   路径
	 * @param rawCount 多少动划点集要参与Bounds的生成活动
	 * @return 包含笔画的长方形 （注意：返回的Bounds是一个可重用的对象）
	 */
	private RectF computeBounds(Stroke stroke, int rawCount) {
		// An empty stroke or a non-positive count yields an empty rect.
		if (stroke.getPoints().size() < 1 || rawCount <= 0) {
			bounds.setEmpty();
			return bounds;
		}

		final int pointsSize = stroke.getPoints().size();
		// Takes the last rawCount points, or all of them when fewer exist.
		final int startIndex = pointsSize - Math.min(stroke.getPoints().size(), rawCount);
		Point point0 = stroke.getPoints().get(startIndex);
		bounds.left = point0.x;
		bounds.top = point0.y;
		bounds.right = point0.x;
		bounds.bottom = point0.y;
		for (int i = startIndex; i < pointsSize; i++) {
			Point bp = stroke.getPoints().get(i);
			bounds.left = Math.min(bp.x, bounds.left);
			bounds.top = Math.min(bp.y, bounds.top);
			bounds.right = Math.max(bp.x, bounds.right);
			bounds.bottom = Math.max(bp.y, bounds.bottom);
		}

		// Pads each side by half the brush size so the stroke width fits. Example: points (10,10)
		// and (30,20) with size 4 give left 8, top 8, right 32, bottom 22.
		bounds.left -= getSize() / 2f;
		bounds.top -= getSize() / 2f;
		bounds.right += getSize() / 2f;
		bounds.bottom += getSize() / 2f;

		return bounds;
	}

	/**
	 * 使用画笔画线，并返回一个最小的包围矩形
	 *
	 * @param canvas         画板
	 * @param stroke         准备绘制的点集
	 * @param realTimeRender 是否正采用实时渲染的方式绘制
	 * @return Bounds
	 */
	public RectF drawAll(Canvas canvas, Stroke stroke, boolean realTimeRender) {
		// Marks every point as drawn and bounds them all; PenBrush paints after this call.
		drawnCount = stroke.getPoints().size();
		return computeBounds(stroke, drawnCount);
	}

	public RectF getDirtyBounds(Stroke stroke) {
		// Covers the points added since the last draw plus one already drawn, so the segment
		// joining old and new is included. Example: drawnCount 5 and 8 points gives 4, the last
		// four points.
		int rawCount = stroke.getPoints().size() - drawnCount;
		rawCount = rawCount + 1;
		return computeBounds(stroke, rawCount);
	}

	/**
	 * 只将最近的路径画到画布上
	 *
	 * @param canvas         画板
	 * @param stroke         准备绘制的点集
	 * @param realTimeRender 是否正采用实时渲染的方式绘制
	 * @return 包含笔画的长方形 （注意：返回的Bounds是一个可重用的对象）
	 */
	public RectF drawLast(Canvas canvas, Stroke stroke, boolean realTimeRender) {
		// Same bookkeeping as drawAll: drawnCount becomes the full count, and the bounds cover all
		// points.
		drawnCount = stroke.getPoints().size();
		return computeBounds(stroke, drawnCount);
	}

	public <T extends Brush> T copy() {
		// The Gson round trip copies only non-transient fields, so the copy starts with drawnCount
		// 0 and builds its Paint on first getPaint.
		final Gson gson = new Gson();
		final String json = gson.toJson(this);
		return (T) gson.fromJson(json, this.getClass());
	}

	public float getSize() {
		return size;
	}

	/**
	 * Setters return this, cast to the caller's type for chaining, and refresh the Paint.
	 */
	public <T extends Brush> T setSize(float size) {
		this.size = size;
		updatePaint();
		return (T) this;
	}

	public int getColor() {
		return color;
	}

	public <T extends Brush> T setColor(int color) {
		this.color = color;
		updatePaint();
		return (T) this;
	}

	public boolean isEraser() {
		return eraser;
	}

	public <T extends Brush> T setEraser(boolean eraser) {
		this.eraser = eraser;
		updatePaint();
		return (T) this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match readFromParcel: size, color, then eraser as 1 or 0.
		out.writeFloat(size);
		out.writeInt(color);
		out.writeInt(eraser ? 1 : 0);
	}

	protected void readFromParcel(Parcel in) {
		size = in.readFloat();
		color = in.readInt();
		eraser = in.readInt() == 1;
	}

	protected void updatePaint() {
		getPaint().setStrokeWidth(getSize());
		getPaint().setColor(getColor());
		// An eraser uses CLEAR to wipe pixels under the stroke; otherwise the transfer mode is
		// reset to none.
		getPaint().setXfermode(isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
	}

	final Paint getPaint() {
		// paint is assigned before updatePaint runs, so updatePaint's own getPaint calls return it
		// instead of recursing.
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			updatePaint();
		}
		return paint;
	}

}
