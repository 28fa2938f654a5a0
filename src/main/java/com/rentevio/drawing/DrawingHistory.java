/*
 * Records drawing steps (draw, erase, undo, redo, clear) in call order and writes them as UTF-8
 * JSON. The add methods append HistoryStep objects, each stamped with its own time. toJson exports
 * only the steps after the last Clear, with times rebased to the first of those steps and idle
 * gaps between steps removed. Point coordinates are divided by the given width and height, and
 * long strokes are thinned. The history is Parcelable: the start time is written first, then the
 * step count and each step.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.Action;
import com.rentevio.drawing.model.ActionHistory;
import com.rentevio.drawing.model.Point;
import com.rentevio.drawing.util.DrawingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录绘制步骤，并可导出为JSON
 */
class DrawingHistory implements Parcelable {

	public static final Creator<DrawingHistory> CREATOR = new Creator<DrawingHistory>() {
		@Override
		public DrawingHistory createFromParcel(Parcel p) {
			return new DrawingHistory(p);
		}

		@Override
		public DrawingHistory[] newArray(int size) {
			return new DrawingHistory[size];
		}
	};
	/**
	 * Fallback base time for toJson when no step follows the last Clear; comes from the session's
	 * creation time or from the parcel.
	 */
	private final long startTime;
	private final List<HistoryStep> steps;

	/**
	 * Reads in the exact order writeToParcel writes: start time, step count, then each step.
	 */
	private DrawingHistory(Parcel p) {
		startTime = p.readLong();
		steps = new ArrayList<HistoryStep>();

		final int size = p.readInt();
		for (int i = 0; i < size; i++) {
			steps.add((HistoryStep) p.readParcelable(HistoryStep.class.getClassLoader()));
		}
	}

	/**
	 * Starts with an empty step list; only the session's creation time is kept.
	 */
	DrawingHistory(ActionHistory session) {
		startTime = session.getCreatedAt();
		steps = new ArrayList<HistoryStep>();
	}

	void addUndo() {
		steps.add(new HistoryStep(HistoryStep.ActionType.Undo, null));
	}

	void addDraw(Action stroke) {
		steps.add(new HistoryStep(HistoryStep.ActionType.Draw, stroke));
	}

	void addRedo() {
		steps.add(new HistoryStep(HistoryStep.ActionType.Redo, null));
	}

	void addErase(Action stroke) {
		steps.add(new HistoryStep(HistoryStep.ActionType.Erase, stroke));
	}

	void addClear() {
		steps.add(new HistoryStep(HistoryStep.ActionType.Clear, null));
	}

	/**
	 * Returns the JSON as UTF-8 bytes, or null if writing fails with an IOException; contentImage
	 * is written as given.
	 */
	byte[] toJson(int width, int height, int bgColor, String contentImage) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = null;
		JsonWriter jw = null;

		try {
			writer = new OutputStreamWriter(out, "UTF-8");
			jw = new JsonWriter(writer);

			jw.beginObject();

			jw.name("width").value(width);
			jw.name("height").value(height);
			jw.name("background").value(DrawingUtils.toHexString(bgColor));
			jw.name("contentImage").value(contentImage);

			// Works on a snapshot copy, so appends to steps do not change this export.
			final List<HistoryStep> _steps = new ArrayList<HistoryStep>(steps);

			// Scans backwards for the last Clear and exports only the steps after it. With no
			// Clear, startIndex stays 0; if Clear is the last step, the array is empty.
			int startIndex = 0;
			for (int i = _steps.size() - 1; i >= 0; i--) {
				HistoryStep step = _steps.get(i);
				if (step.action == HistoryStep.ActionType.Clear) {
					startIndex = i + 1;
					break;
				}
			}

			jw.name("steps");
			jw.beginArray();

			long previousTime, startTime;
			// Base time is the first exported step's time, or startTime when nothing follows the
			// last Clear, which makes duration 0.
			previousTime = startTime = startIndex < _steps.size() ? _steps.get(startIndex).getTimestamp() : DrawingHistory.this.startTime;
			// 累计步骤之间的空闲时间，从时间戳中扣除
			long timeOffset = 0;
			for (int i = startIndex; i < _steps.size(); i++) {
				HistoryStep step = _steps.get(i);
				// Adds the gap since the last written time to the offset, so each step begins
				// where the previous one ended. Example: base 1000, previous stroke's last point
				// at 1500, next step at 3000: offset becomes 1500 and pts is 3000-1000-1500 = 500.
				timeOffset += step.getTimestamp() - previousTime;

				jw.beginObject();
				jw.name("action").value(step.action.name());
				jw.name("pts").value(step.getTimestamp() - startTime - timeOffset);
				// Steps without a stroke move previousTime to their own time; stroke steps then
				// move it on to their last written point.
				previousTime = step.getTimestamp();

				if (step.stroke != null) {
					Brush brush = step.stroke.getTool();
					// Size is divided by height, the same as y.
					jw.name("size").value(brush.getSize() / height);
					jw.name("color").value(DrawingUtils.toHexString(brush.getColor()));

					final List<Point> points = step.stroke.getStroke().getPoints();

					jw.name("points");
					jw.beginArray();
					final int pointsCount = points.size();
					int drawnCount = 5;
					// With more than 5 points, only even indexes are written.
					if (pointsCount > drawnCount) {
						// 画面上的点大于指定的个数时，抽稀记录
						int j;
						for (j = 0; j < pointsCount; j += 2) {
							Point point = points.get(j);
							jw.beginObject();
							jw.name("x").value(point.x / width);
							jw.name("y").value(point.y / height);
							jw.name("pts").value(point.timestamp - startTime - timeOffset);
							jw.endObject();
							previousTime = point.timestamp;
						}
						// After the loop, j is past the end; for an even count, the last point is
						// at odd index j-1 and is appended here. Example: 6 points write 0, 2, 4,
						// then 5; 7 points write 0, 2, 4, 6 and skip this, since j-1 is 7.
						if (j - 1 < pointsCount) {
							Point point = points.get(j - 1);
							jw.beginObject();
							jw.name("x").value(point.x / width);
							jw.name("y").value(point.y / height);
							jw.name("pts").value(point.timestamp - startTime - timeOffset);
							jw.endObject();
							previousTime = point.timestamp;
						}
					} else {
						for (Point point : points) {
							jw.beginObject();
							jw.name("x").value(point.x / width);
							jw.name("y").value(point.y / height);
							jw.name("pts").value(point.timestamp - startTime - timeOffset);
							jw.endObject();
							previousTime = point.timestamp;
						}
					}
					jw.endArray();
				}

				jw.endObject();
			}
			jw.endArray();

			jw.name("startPTS").value(0);
			// Duration is the rebased time of the last written point or step, with gaps removed.
			jw.name("duration").value(previousTime - startTime - timeOffset);

			jw.endObject();

			jw.flush();
			return out.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (jw != null) {
				try {
					jw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after an IOException was caught.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(startTime);
		out.writeInt(steps.size());
		for (HistoryStep step : steps) {
			out.writeParcelable(step, flags);
		}
	}


}
