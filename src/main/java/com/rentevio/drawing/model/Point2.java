package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * 一个点
 */
public class Point2 implements Parcelable {
    public final float x;
    public final float y;
    /**
     * Uptime at creation; parceling keeps the original value.
     */
    public final long timestamp;

    /**
     * The origin, stamped with the current uptime.
     */
    public Point2() {
        this(0, 0);
    }

    Point2(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = SystemClock.uptimeMillis();
    }

    private Point2(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeLong(timestamp);
    }

    public static final Creator<Point2> CREATOR = new Creator<Point2>() {
        @Override
        public Point2 createFromParcel(Parcel source) {
            return new Point2(source);
        }

        @Override
        public Point2[] newArray(int size) {
            return new Point2[size];
        }
    };
}
