/*
 * Holds one drawing step: an id, a kind (clear, draw or transform), a committed flag, the touch
 * stroke, the bounds and the brush used. ActionHistory builds these through the (id, order)
 * constructor, which attaches a Bounds carrying the order number. writeToParcel and the private
 * Parcel constructor must keep the same field order. The brush is written after its class name, or
 * after the text "null" when there is none, so the reader can choose its class loader.
 */
package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.brush.Brush;

public class Action implements Parcelable {
    public enum ActionType {
        Clear, Draw, Transform
    }

    private int id;
    private ActionType type;
    private boolean committed;
    /**
     * Set by ActionHistory.removeCurrent when an uncommitted action is dropped; it is not written
     * to the parcel, so a restored action reads false.
     */
    private boolean dirty;

    private Stroke stroke;
    private Bounds bounds;

    /**
     * transient keeps the brush out of Java serialization and out of Gson by default;
     * writeToParcel still writes it explicitly.
     */
    private transient Brush tool;

    public Action() {
    }

    /**
     * Creating the bounds here means actions made by ActionHistory always have a non-null Bounds
     * holding their order number.
     */
    public Action(int id, int boundsOrder) {
        this.id = id;
        ensureBounds(boundsOrder);
    }

    private Action(Parcel in) {
        id = in.readInt();
        int typeIndex = in.readInt();
        // -1 is the marker writeToParcel uses for a null type; any other value indexes values(),
        // so reordering the enum changes how existing parcels decode.
        if (typeIndex != -1) {
            type = ActionType.values()[typeIndex];
        }
        committed = in.readInt() == 1;
        stroke = in.readParcelable(Stroke.class.getClassLoader());
        bounds = in.readParcelable(Bounds.class.getClassLoader());
        String toolClassName = in.readString();
        // The class name comes first so Class.forName can supply the loader for readParcelable;
        // "null" means no brush was written.
        if (!toolClassName.equals("null")) {
            try {
                Class cls = Class.forName(toolClassName);
                tool = in.readParcelable(cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                // The trace is printed and the brush stays null.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only fills in a missing Bounds, so an existing one keeps its order.
     */
    private Bounds ensureBounds(int order) {
        if (getBounds() == null) {
            setBounds(new Bounds(order));
        }
        return getBounds();
    }

    public Action setTool(Brush tool) {
        this.tool = tool;
        return this;
    }

    public Action setBounds(Bounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public Action setType(ActionType type) {
        this.type = type;
        return this;
    }

    public Action setCommitted(boolean committed) {
        this.committed = committed;
        return this;
    }

    public boolean isClear() {
        return getType() == ActionType.Clear;
    }

    public int getId() {
        return id;
    }

    public Action setDirty(boolean dirty) {
        this.dirty = dirty;
        return this;
    }

    public ActionType getType() {
        return type;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the result,
     * not here.
     */
    public <T extends Brush> T getTool() {
        return (T) tool;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public Stroke getStroke() {
        // Lazy creation means callers never see null, but writeToParcel reads the field directly
        // and writes null for a stroke never requested.
        if (stroke == null) {
            stroke = new Stroke();
        }
        return stroke;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeInt(committed ? 1 : 0);
        dest.writeParcelable(stroke, flags);
        dest.writeParcelable(bounds, flags);

        if (tool != null) {
            dest.writeString(tool.getClass().getName());
            dest.writeParcelable(tool, flags);
        } else {
            dest.writeString("null");
        }
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

}
