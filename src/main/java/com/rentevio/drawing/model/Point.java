/*
 * Immutable sample of a touch position together with the uptime in milliseconds at which it was
 * created. The parcel form carries the timestamp, so a restored point keeps its original time
 * instead of being stamped again.
 */
package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * 一个点
 */
public class Point implements Parcelable {
    public final float x;
    public final float y;
    public final long timestamp;

    public Point() {
        this(0, 0);
    }

    Point(float x, float y) {
        this.x = x;
        this.y = y;
        // Stamped with uptimeMillis, milliseconds since boot, not wall-clock time.
        this.timestamp = SystemClock.uptimeMillis();
    }

    private Point(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        // Read in the same order writeToParcel writes: x, y, then timestamp.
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

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
