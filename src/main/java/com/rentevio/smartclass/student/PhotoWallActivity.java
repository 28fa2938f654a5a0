/*
 * Shows a list of image URL strings one at a time in a DrawingView, with drawing turned off and
 * the tools layer hidden. The list and current position come from the launching intent, or from
 * saved state after recreation, and are normalised so that either both are set or urls is null and
 * index is -1. Two arrow views are built on first use and start just outside the left and right
 * edges through a negative margin equal to their size. The DrawingListener callbacks move them:
 * onColorChanged slides the left arrow in, onSizeChanged slides the right one, onUndo updates
 * their visibility, and onRedo steps to the neighbouring image when an activated arrow has a
 * neighbour on its side. The stroke callbacks only log.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.drawing.DrawingListener;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.model.Action;
import com.rentevio.drawing.model.Point;
import com.rentevio.drawing.util.DrawingUtils;

import java.util.List;

public class PhotoWallActivity extends android.support.v7.app.AppCompatActivity implements DrawingListener {
    /**
     * Null means there is nothing to show, and in that case index is -1.
     */
    private String urls[];
    private int index;

    // region Widgets
    private DrawingView drawingView;
    // endregion

    private ImageView leftArrow, rightArrow;

    /**
     * Built and added to the content frame only on the first call; later calls return the same
     * view. The negative left margin equal to its size places the arrow wholly past the left edge.
     * For example, a 96 px arrowSize gives leftMargin -96.
     */
    private View getLeftArrow() {
        if (leftArrow == null) {
            final int arrowSize = Math.round(DrawingUtils.dpToPx(48f));
            final int arrowPadding = Math.round(DrawingUtils.dpToPx(8f));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(arrowSize, arrowSize);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            lp.leftMargin = -arrowSize;

            leftArrow = new ImageView(this);
            leftArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            // The icon drawable comes from PasswordEncoder.getTintedDrawable, called with the
            // arrow icon and the arrow colour resource.
            leftArrow.setImageDrawable(PasswordEncoder.getTintedDrawable(this, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            leftArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            leftArrow.setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding);
            leftArrow.setLayoutParams(lp);

            final FrameLayout contentLayer = findViewById(R.id.content);
            contentLayer.addView(leftArrow);
        }
        return leftArrow;
    }

    /**
     * Mirrors getLeftArrow on the right edge, using END gravity and a negative right margin.
     */
    private View getRightArrow() {
        if (rightArrow == null) {
            final int arrowSize = Math.round(DrawingUtils.dpToPx(48f));
            final int arrowPadding = Math.round(DrawingUtils.dpToPx(8f));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(arrowSize, arrowSize);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.rightMargin = -arrowSize;

            rightArrow = new ImageView(this);
            rightArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            rightArrow.setImageDrawable(PasswordEncoder.getTintedDrawable(this, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rightArrow.setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding);
            rightArrow.setLayoutParams(lp);
            // Rotated 180 degrees so that the icon shared with the left arrow points the other
            // way.
            rightArrow.setRotation(180f);

            final FrameLayout contentLayer = findViewById(R.id.content);
            contentLayer.addView(rightArrow);
        }
        return rightArrow;
    }

    /**
     * Both checks return false when there is no list, so neither navigation step can index into a
     * null array.
     */
    private boolean hasPrevious() {
        return urls != null && index > 0;
    }

    private boolean hasNext() {
        return urls != null && index < urls.length - 1;
    }

    /**
     * Decrements index before reading the array, so callers must check hasPrevious first. The view
     * is reset before the new image loads.
     */
    private void showPrevious() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(urls[--index]));
    }

    /**
     * Increments index before reading the array; callers must check hasNext first.
     */
    private void showNext() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(urls[++index]));
    }

    /**
     * Shows each arrow only when a neighbour exists on its side. Calling the getters also creates
     * the arrows if they do not exist yet.
     */
    @Override
    public void onUndo() {
        getLeftArrow().setVisibility(hasPrevious() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(hasNext() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An arrow counts only when it is activated, meaning fully slid in, and has a neighbour on its
     * side. The left arrow wins if both qualify.
     */
    @Override
    public void onRedo() {
        if (getLeftArrow().isActivated() && hasPrevious()) {
            showPrevious();
        } else if (getRightArrow().isActivated() && hasNext()) {
            showNext();
        }
    }

    @Override
    public void onTransformChanged(Matrix matrix) {
    }

    /**
     * The incoming value sets how far the left arrow slides in, and the margin is capped at 0. For
     * example, with width 96, a value of 40 gives min(-56, 0) = -56, so the arrow is partly hidden
     * and not activated. A value of 150 gives 0, so it is fully in and activated.
     */
    @Override
    public void onColorChanged(int color) {
        final View leftArrow = getLeftArrow();
        final FrameLayout.LayoutParams lpLeft = (FrameLayout.LayoutParams) leftArrow.getLayoutParams();
        lpLeft.leftMargin = Math.min(color - lpLeft.width, 0);
        leftArrow.setActivated(lpLeft.leftMargin == 0);
        leftArrow.setLayoutParams(lpLeft);
    }

    /**
     * Same rule for the right arrow using its right margin. With width 96, a size of 96 gives a
     * margin of 0 and activates the arrow.
     */
    @Override
    public void onSizeChanged(int size) {
        final View rightArrow = getRightArrow();
        final FrameLayout.LayoutParams lpRight = (FrameLayout.LayoutParams) rightArrow.getLayoutParams();
        lpRight.rightMargin = Math.min(size - lpRight.width, 0);
        rightArrow.setActivated(lpRight.rightMargin == 0);
        rightArrow.setLayoutParams(lpRight);
    }

    /**
     * Logs the last point of the stroke. This and the next two callbacks expect at least one
     * point, because get(size - 1) on an empty list throws.
     */
    @Override
    public void onDrawStroke(Action action) {
        final List<Point> points = action.getStroke().getPoints();
        final Point p = points.get(points.size() - 1);
        Log.e("down " + action.getId(), p.toString());
    }

    @Override
    public void onEraseStroke(Action action) {
        final List<Point> points = action.getStroke().getPoints();
        final Point p = points.get(points.size() - 1);
        Log.e("move " + action.getId(), p.toString());
    }

    @Override
    public void onStrokeStarted(Action action) {
        final List<Point> points = action.getStroke().getPoints();
        final Point p = points.get(points.size() - 1);
        Log.e("up " + action.getId(), p.toString());
    }

    /**
     * Reads the last point the same way, but logs only a fixed marker instead of the point.
     */
    @Override
    public void onStrokeFinished(Action action) {
        final List<Point> points = action.getStroke().getPoints();
        final Point p = points.get(points.size() - 1);
        Log.e("cancelled " + action.getId(), "----");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives a black backdrop around images that do not fill the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.fragment_drawing);
        drawingView = findViewById(R.id.drawingView);
        drawingView.setOnDrawingStateListener(this);
        // Turning off drawing and hiding the tools layer make this a viewer only.
        drawingView.setDrawingEnabled(false);

        final FrameLayout toolsLayer = findViewById(R.id.toolsLayer);
        toolsLayer.setVisibility(View.GONE);

        // Saved values are taken as they are; they were written by onSaveInstanceState from fields
        // that were already normalised.
        if (savedInstanceState != null) {
            urls = savedInstanceState.getStringArray("urls");
            index = savedInstanceState.getInt("index", -1);
        } else {
            final Intent intent = getIntent();
            urls = intent.getStringArrayExtra("urls");
            index = intent.getIntExtra("index", -1);
            // An absent or empty array clears both fields. A position out of range falls back to
            // the first image. For example, 3 urls with index 5 give index 0, and a missing index
            // (-1) also gives 0.
            if (urls == null || urls.length <= 0) {
                urls = null;
                index = -1;
            } else if (index < 0 || index >= urls.length) {
                index = 0;
            }
        }

        // With no urls, nothing is loaded and the view stays empty.
        if (urls != null && index != -1) {
            drawingView.setImageURI(Uri.parse(urls[index]));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the view's callbacks.
        drawingView.setOnDrawingStateListener(null);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fields as they are; a null urls array is saved as null and restored as null.
        outState.putStringArray("urls", urls);
        outState.putInt("index", index);
    }
}
