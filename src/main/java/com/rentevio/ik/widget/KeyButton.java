/*
 * Describes one key of the peer's keyboard, a key code plus shift, ctrl and alt flags. The values
 * are read once from layout or style attributes when the view is built. The getters only report
 * them, and there are no setters, so a button's key is fixed by its layout.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.rentevio.remote.R;

/**
 * A button that stands for one key of the peer's keyboard: its key code and the modifier keys
 * held with it come from the layout (app:keyCode, app:shift, app:ctrl, app:alt).
 */
public class KeyButton extends Button {
    private int keyCode;
    private boolean shift;
    private boolean ctrl;
    private boolean alt;

    public KeyButton(Context context) {
        this(context, null);
    }

    public KeyButton(Context context, AttributeSet attrs) {
        // Passing the platform buttonStyle gives a KeyButton built from a layout the same theme
        // look as a plain Button.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public KeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes come from the layout first, then from the style that defStyleAttr points to.
        // An attribute missing from both leaves key code 0 with no modifiers held.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyButton, defStyleAttr, 0);
        keyCode = a.getInt(R.styleable.KeyButton_keyCode, 0);
        shift = a.getBoolean(R.styleable.KeyButton_shift, false);
        ctrl = a.getBoolean(R.styleable.KeyButton_ctrl, false);
        alt = a.getBoolean(R.styleable.KeyButton_alt, false);
        // The TypedArray is returned to the system here, so it must not be read after this call;
        // all four values are copied into fields first.
        a.recycle();
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public boolean isAlt() {
        return alt;
    }
}
