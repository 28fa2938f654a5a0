/*
 * Spaces grid cells. Every cell gets the vertical gap above it and the horizontal gap on its left,
 * except first-column cells, which get no left gap so rows start flush with the edge.
 */
package com.rentevio.smartclass.student.album;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int horizontalSpace;
    private final int verticalSpace;

    GridSpacingDecoration(int spanCount, int horizontalSpace, int verticalSpace) {
        this.spanCount = spanCount;
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpace;
        outRect.top = verticalSpace;
        // With 3 columns, positions 0, 3 and 6 start rows.
        if ((parent.getChildLayoutPosition(view)) % spanCount == 0) {
            outRect.left = 0;
        }
    }
}
