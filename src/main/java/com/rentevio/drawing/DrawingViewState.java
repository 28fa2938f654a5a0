/*
 * Holds a drawing view's saved state beyond what View.BaseSavedState keeps: the step history, the
 * action session, the current brush, the content image Uri, and the transparent and cropped flags.
 * An instance is either built from explicit values or rebuilt from a Parcel by CREATOR, and the
 * getters expose the values. The parcel constructor and writeToParcel must handle the same fields
 * in the same order.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.ActionHistory;

/**
 * 保存画板的状态
 */
class DrawingViewState extends View.BaseSavedState {
	/** 历史记录 */
	private DrawingHistory history;
	/** 会话 */
	private ActionHistory session;
	/** 当前的画笔 */
	private Brush brush;
	/** 内容图片 */
	private Uri contentUri;
	/** 是否透明 */
	private boolean transparent;
	/** 是否裁剪 */
	private boolean cropped;

	public static final Creator<DrawingViewState> CREATOR = new Creator<DrawingViewState>() {
		@Override
		public DrawingViewState createFromParcel(Parcel source) {
			return new DrawingViewState(source);
		}

		@Override
		public DrawingViewState[] newArray(int size) {
			return new DrawingViewState[size];
		}
	};

	/**
	 * Fields are read in writeToParcel's order, after the superclass state; booleans are stored as
	 * 1 or 0.
	 */
	private DrawingViewState(Parcel p) {
		super(p);

		transparent = p.readInt() == 1;
		cropped = p.readInt() == 1;
		session = p.readParcelable(ActionHistory.class.getClassLoader());
		contentUri = p.readParcelable(Uri.class.getClassLoader());
		try {
			// The brush's concrete class name precedes it, so that class's loader can locate the
			// subclass CREATOR; on ClassNotFoundException the trace is printed and brush is left
			// null.
			Class<? extends Brush> brushClass = (Class<? extends Brush>) Class.forName(p.readString());
			brush = p.readParcelable(brushClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		history = p.readParcelable(DrawingHistory.class.getClassLoader());
	}

	DrawingViewState(Parcelable superState, DrawingHistory history, ActionHistory session, Brush brush, Uri contentUri, boolean cropped, boolean transparent) {
		super(superState);

		this.history = history;
		this.session = session;
		this.brush = brush;
		this.contentUri = contentUri;
		this.cropped = cropped;
		this.transparent = transparent;
	}

	DrawingHistory getHistory() {
		return history;
	}

	ActionHistory getSession() {
		return session;
	}

	Brush getBrush() {
		return brush;
	}

	Uri getContentUri() {
		return contentUri;
	}

	boolean isTransparent() {
		return transparent;
	}

	boolean isCropped() {
		return cropped;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeInt(transparent ? 1 : 0);
		out.writeInt(cropped ? 1 : 0);
		out.writeParcelable(session, flags);
		out.writeParcelable(contentUri, flags);
		// brush must be non-null here, because its class name is written first for the reader.
		out.writeString(brush.getClass().getName());
		out.writeParcelable(brush, flags);
		out.writeParcelable(history, flags);
	}

}
