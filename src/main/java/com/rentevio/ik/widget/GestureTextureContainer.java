/*
 * Forwards the touches this layout itself receives, which Android delivers only when no child took
 * them, to the first visible GestureTextureView.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the GestureTextureView. Touches that start beside the picture (in the letterbox bars)
 * are handed to it, shifted into its coordinates, so gestures work over the whole layer.
 */
public class GestureTextureContainer extends RelativeLayout {

    public GestureTextureContainer(Context context) {
        super(context);
    }

    public GestureTextureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GestureTextureView && child.getVisibility() == VISIBLE) {
                MotionEvent shifted = MotionEvent.obtain(event);
                // A child's x and y are its position in this layout, so subtracting them puts the
                // event in the child's coordinates.
                shifted.offsetLocation(-child.getX(), -child.getY());
                boolean handled = child.dispatchTouchEvent(shifted);
                // The copy is this method's to recycle; the original event stays the system's.
                shifted.recycle();
                return handled;
            }
        }
        return super.onTouchEvent(event);
    }
}
