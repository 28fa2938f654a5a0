/*
 * Describes where an action's content sits: a rectangle, a scale, an angle, a label and an order
 * number used for sorting. Every numeric field uses -1 to mean unset, both after construction and
 * after setRect(null). containsPoint hit-tests against the rectangle grown or shrunk about its
 * centre by the scale. copy makes an independent instance through a Gson round trip, and the
 * parcel form stores all fields in one fixed order.
 */
package com.rentevio.drawing.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class Bounds implements Parcelable, Comparable {
    /**
     * 区分顺序，根据顺序编号排列
     */
    private int order;

    /**
     * 标签
     */
    private String label;

    private float left;
    private float top;
    private float right;
    private float bottom;
    // 放大比例
    private float scale;
    private float angle;

    public Bounds() {
        // The public constructor yields a Bounds with order -1 and every other numeric field -1.
        this(-1);
    }

    Bounds(int order) {
        reset();
        setOrder(order);
    }

    private Bounds(Parcel in) {
        order = in.readInt();
        label = in.readString();
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
        scale = in.readFloat();
        angle = in.readFloat();
    }

    private Bounds setLeft(float left) {
        this.left = left;
        return this;
    }

    private Bounds setTop(float top) {
        this.top = top;
        return this;
    }

    private Bounds setRight(float right) {
        this.right = right;
        return this;
    }

    private Bounds setBottom(float bottom) {
        this.bottom = bottom;
        return this;
    }

    /**
     * Label is left untouched, so it stays null after construction.
     */
    private void reset() {
        setOrder(-1);
        setLeft(-1);
        setTop(-1);
        setRight(-1);
        setBottom(-1);
        setScale(-1);
        setAngle(-1);
    }

    public int compareOrder(Bounds another) {
        // Returns the difference of orders: negative when this sorts first, zero on equal order.
        return this.getOrder() - another.getOrder();
    }

    public Bounds copy() {
        Gson gson = new Gson();
        // Serializing and parsing back yields a separate object with the same field values and the
        // same runtime class.
        return gson.fromJson(gson.toJson(this), this.getClass());
    }

    public Bounds setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public Bounds setOrder(int order) {
        this.order = order;
        return this;
    }

    /**
     * A null rectangle writes the -1 marker to all four edges, which getRect then reports as no
     * rectangle.
     */
    public void setRect(RectF r) {
        if (r == null) {
            setLeft(-1);
            setTop(-1);
            setRight(-1);
            setBottom(-1);
        } else {
            setLeft(r.left);
            setTop(r.top);
            setRight(r.right);
            setBottom(r.bottom);
        }
    }

    public boolean containsPoint(float x, float y) {
        boolean contains = false;
        RectF rect = getRect();
        if (rect != null) {
            // A scale of -1 (unset) is treated as 1, leaving the rectangle unchanged.
            float scale = this.scale == -1 ? 1 : this.scale;
            // Example: rect (0,0,100,50) with scale 2 gives dx -50 and dy -25, so the inset grows
            // it to (-50,-25,150,75); scale 0.5 shrinks it instead. Angle is not considered.
            float dx = (rect.width() - rect.width() * scale) / 2;
            float dy = (rect.height() - rect.height() * scale) / 2;
            // getRect returns a fresh RectF, so this inset does not alter the stored edges.
            rect.inset(dx, dy);
            contains = rect.contains(x, y);
        }
        return contains;
    }

    public RectF getRect() {
        // Only left is checked for the -1 marker; setRect and reset write it to all four edges
        // together.
        if (getLeft() == -1) {
            return null;
        }
        return new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    public Bounds setAngle(float angle) {
        this.angle = angle;
        return this;
    }

    public float getWidth() {
        return getRight() - getLeft();
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: a non-Bounds argument throws ClassCastException.
        return compareOrder((Bounds) o);
    }

    public float getHeight() {
        return getBottom() - getTop();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getScale() {
        return scale;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these eight fields back in exactly this order.
        dest.writeInt(order);
        dest.writeString(label);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(scale);
        dest.writeFloat(angle);
    }

    public static final Creator<Bounds> CREATOR = new Creator<Bounds>() {
        @Override
        public Bounds createFromParcel(Parcel source) {
            return new Bounds(source);
        }

        @Override
        public Bounds[] newArray(int size) {
            return new Bounds[size];
        }
    };
}
