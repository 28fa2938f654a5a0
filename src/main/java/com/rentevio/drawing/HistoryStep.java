/*
 * One entry in a drawing history: an action type, an optional stroke, and the time the entry was
 * created. getTimestamp prefers the stroke's first point time, so stroke steps are timed by their
 * first point rather than by when the step was added. Instances are parceled as time, then enum
 * ordinal, then stroke.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.rentevio.drawing.model.Action;
import com.rentevio.drawing.model.Point;

import java.util.List;

class HistoryStep implements Parcelable {
	public static final Creator<HistoryStep> CREATOR = new Creator<HistoryStep>() {
		public HistoryStep createFromParcel(Parcel p) {
			return new HistoryStep(p);
		}

		public HistoryStep[] newArray(int size) {
			return new HistoryStep[size];
		}
	};
	final ActionType action;
	final Action stroke;
	/**
	 * 时间戳
	 */
	private final long timestamp;

	private HistoryStep(Parcel p) {
		timestamp = p.readLong();
		// The action is stored as its ordinal, so reordering ActionType constants changes how
		// saved parcels are read back.
		action = ActionType.values()[p.readInt()];
		stroke = p.readParcelable(Action.class.getClassLoader());
	}

	HistoryStep(ActionType action, Action stroke) {
		// Milliseconds of uptime since boot.
		this.timestamp = SystemClock.uptimeMillis();
		this.action = action;
		this.stroke = stroke;
	}

	/**
	 * Falls back to the creation time for steps without a stroke or with an empty stroke.
	 */
	long getTimestamp() {
		if (stroke != null) {
			final List<Point> points = stroke.getStroke().getPoints();
			if (points.size() > 0) {
				return points.get(0).timestamp;
			}
		}
		return timestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(timestamp);
		out.writeInt(action.ordinal());
		out.writeParcelable(stroke, flags);
	}

	enum ActionType {
		Draw, // 画笔绘制
		Erase, // 橡皮绘制
		Undo, // 撤销当前步骤
		Redo, // 重做步骤
		Clear// 清空画板
	}
}
