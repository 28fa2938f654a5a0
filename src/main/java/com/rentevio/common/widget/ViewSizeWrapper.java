/*
 * Gives property animators setWidth and setHeight to call by the names width and height, each
 * writing one dimension into the view's layout params.
 */
package com.rentevio.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Animator target that sets a view's layout width and height.
 */
public class ViewSizeWrapper {
    private final View view;

    public ViewSizeWrapper(View view) {
        this.view = view;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        // Setting the params again requests a new layout. The view must already have params, for
        // example from being added to a parent.
        view.setLayoutParams(lp);
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
