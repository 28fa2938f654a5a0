/*
 * Collects the points of one stroke as they are added, either raw or, while smooth is true,
 * resampled along quadratic curves. In smooth mode each new input ends a curve at the midpoint
 * between it and the previous input. The curve starts at the last emitted midpoint (anchor) and
 * uses the previous input as control point. Points are cut into pieces no longer than minDistance.
 * anchor and lastInput hold this state between calls and are parcelled with the points, so a
 * restored stroke can continue smoothly.
 */
package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.util.DrawingUtils;

import java.util.ArrayList;
import java.util.List;

public class Stroke implements Parcelable {
    /**
     * 最小距离
     */
    private static final float minDistance = DrawingUtils.dpToPx(5);

    private boolean smooth = true;

    // -------------- 采样点 --------------

    private float[] anchor;
    private float[] lastInput;

    public Stroke() {

    }

    private Stroke(Parcel in) {
        List<Point> points = getPoints();
        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            points.add((Point) in.readParcelable(Point.class.getClassLoader()));
        }
        smooth = in.readInt() == 1;

        len = in.readInt();
        // A written length of 0 stands for a null array, so the field stays null and the next
        // addPoint restarts smoothing.
        if (len > 0) {
            anchor = new float[len];
            // readFloatArray needs an array of the exact stored length, which is why writeToParcel
            // writes the length first.
            in.readFloatArray(anchor);
        }

        len = in.readInt();
        if (len > 0) {
            lastInput = new float[len];
            in.readFloatArray(lastInput);
        }
    }

    /**
     * 圆滑处理
     */
    private void appendSmoothed(float x, float y, List<Point> points) {
        // First point: the anchor and the control point both start at the input, and the point is
        // emitted as is.
        if (anchor == null) {
            anchor = new float[]{x, y};
            lastInput = new float[]{x, y};
            points.add(new Point(x, y));
            return;
        }
        float cx = (lastInput[0] + x) / 2;
        float cy = (lastInput[1] + y) / 2;

        float dx = cx - anchor[0];
        float dy = cy - anchor[1];
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Example: a distance of 2.5 × minDistance gives 3 steps, emitting curve points at t = 1/3
        // and 2/3 and then the midpoint itself; a distance of 0 gives 0 steps and only the
        // midpoint.
        int steps = (int) Math.ceil(distance / minDistance);

        for (int i = 1; i < steps; i++) {
            float t = (float) i / (float) steps;
            float tt = t * t;
            float mt = 1 - t;
            float mtt = mt * mt;

            // Quadratic Bezier from the anchor to the midpoint, with the previous raw input as
            // control point.
            float px = cx * tt + 2 * t * mt * lastInput[0] + anchor[0] * mtt;
            float py = cy * tt + 2 * t * mt * lastInput[1] + anchor[1] * mtt;
            points.add(new Point(px, py));
        }
        // The curve ends at the midpoint, so the latest raw input is never emitted itself; it
        // becomes the control point for the next curve.
        points.add(new Point(cx, cy));
        anchor[0] = cx;
        anchor[1] = cy;

        lastInput[0] = x;
        lastInput[1] = y;
    }

    /**
     * 按时间顺序排列的点
     */
    private List<Point> points;

    public List<Point> getPoints() {
        if (points == null) {
            points = new ArrayList<>();
        }
        return points;
    }

    public void addPoint(float x, float y) {
        List<Point> points = getPoints();
        int len = points.size();
        if (len > 0) {
            Point lastPoint = getPoints().get(len - 1);

            // 当只有极微移动时丢弃
            if (Math.abs(lastPoint.x - x) > DrawingUtils.TOUCH_TOLERANCE
                    || Math.abs(lastPoint.y - y) > DrawingUtils.TOUCH_TOLERANCE) {
                if (smooth) {
                    appendSmoothed(x, y, points);
                } else {
                    points.add(new Point(x, y));
                }
            }
        } else {
            if (smooth) {
                appendSmoothed(x, y, points);
            } else {
                points.add(new Point(x, y));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Point> points = getPoints();
        int len = points.size();

        dest.writeInt(len);
        for (Point point : points) {
            dest.writeParcelable(point, flags);
        }
        dest.writeInt(smooth ? 1 : 0);

        // A null array is written as length 0; the Parcel constructor reads that back as null.
        if (anchor != null) {
            dest.writeInt(anchor.length);
            dest.writeFloatArray(anchor);
        } else {
            dest.writeInt(0);
        }

        if (lastInput != null) {
            dest.writeInt(lastInput.length);
            dest.writeFloatArray(lastInput);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {
        @Override
        public Stroke createFromParcel(Parcel source) {
            return new Stroke(source);
        }

        @Override
        public Stroke[] newArray(int size) {
            return new Stroke[size];
        }
    };
}
