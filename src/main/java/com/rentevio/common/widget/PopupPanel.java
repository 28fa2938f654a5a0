/*
 * Builds a dismissible popup around a caller's view. The content sits inside a private ArrowFrame,
 * which reserves padding on the arrow's side and paints both the panel background and a triangular
 * arrow from the same drawable. On dismissal, fragments whose views live in the frame are removed
 * first, and then the PanelCallback is told. setArrowPosition and setBackgroundResource only
 * change the frame's drawing, so they work before or after show.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * A popup with a background and an arrow on one side that points at its anchor. It is dismissed
 * by a touch outside it; the panel callback hears of the dismissal.
 */
public class PopupPanel extends PopupWindow {

    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public interface PanelCallback {
        void onDismissed();
    }

    private final ArrowFrame frame;
    private PanelCallback panelCallback;

    public PopupPanel(View content, int width, int height) {
        // The last argument makes the popup focusable, so it takes key input until setup turns
        // that off.
        super(new ArrowFrame(content.getContext()), width, height, true);
        frame = (ArrowFrame) getContentView();
        // The content fills the frame inside its padding, which leaves the arrow strip free.
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // a background lets a touch outside dismiss the panel
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent popup background set above draws nothing, which leaves the look to
        // ArrowFrame. Together with this flag it lets an outside touch dismiss the panel.
        setOutsideTouchable(true);
        // Runs on every dismissal, whether it comes from an outside touch or a call to dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                removeFragments();
                if (panelCallback != null) {
                    panelCallback.onDismissed();
                }
            }
        });
    }

    /**
     * Fragments the content inflated (through fragment tags) leave with the panel, so that the
     * same layout can be shown again.
     */
    private void removeFragments() {
        Context context = frame.getContext();
        // The frame's context may wrap the activity, for example in a themed context, so wrappers
        // are unwrapped until a FragmentActivity appears. Any other context means there are no
        // support fragments to remove.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            // Walks up from the fragment's view through its parents, and the fragment counts if
            // the frame is one of them. The break ends only this inner walk.
            for (View v = fragment.getView(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v == frame) {
                    transaction.remove(fragment);
                    break;
                }
            }
        }
        // Lets the removal go through even after the activity has saved its state, since a
        // dismissal can come late.
        transaction.commitAllowingStateLoss();
    }

    /** For a panel over another app's window: it leaves key input to the window beneath. */
    public void setup() {
        setFocusable(false);
    }

    public void setWindowType(int type) {
        setWindowLayoutType(type);
    }

    public void setBackgroundResource(int resId) {
        frame.setPanelBackground(frame.getContext().getResources().getDrawable(resId));
    }

    public void setArrowPosition(Position position) {
        frame.setArrow(position);
    }

    /** How far the arrow sticks out of the panel, in pixels. */
    public int getArrowHeight() {
        // The same value is the padding on the arrow's side, so callers can offset show by it.
        return frame.arrowSize;
    }

    public void setPanelCallback(PanelCallback callback) {
        panelCallback = callback;
    }

    /** Shows the panel at x, y from the anchor's bottom-left corner. */
    public void show(View anchor, int x, int y) {
        showAsDropDown(anchor, x, y);
    }

    /** Draws the background over the panel and, clipped to a triangle, over the arrow. */
    private static class ArrowFrame extends FrameLayout {
        /**
         * 12 dp in pixels, for example 24 at density 2. It is both how far the arrow reaches and
         * half the width of its base.
         */
        final int arrowSize;
        private Position arrow;
        private Drawable background;
        private final Path path = new Path();

        ArrowFrame(Context context) {
            super(context);
            arrowSize = Math.round(12 * context.getResources().getDisplayMetrics().density);
            // A FrameLayout without a background normally skips onDraw; this turns drawing on.
            setWillNotDraw(false);
        }

        void setPanelBackground(Drawable drawable) {
            background = drawable;
            invalidate();
        }

        void setArrow(Position position) {
            arrow = position;
            // Only the arrow's side gets padding. The other three sides are set to 0, which
            // replaces any earlier padding.
            setPadding(position == Position.LEFT ? arrowSize : 0, position == Position.TOP ? arrowSize : 0,
                    position == Position.RIGHT ? arrowSize : 0, position == Position.BOTTOM ? arrowSize : 0);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (background == null) {
                return;
            }
            int w = getWidth(), h = getHeight(), a = arrowSize;
            // The body is drawn inside the padding and leaves the arrow strip uncovered.
            background.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
            background.draw(canvas);
            if (arrow == null) {
                return;
            }
            path.reset();
            // Each triangle has its base a pixels in from the outer edge and its tip on that edge,
            // centered on the side. For RIGHT with w 200, h 100 and a 24, the points are (176,
            // 26), (200, 50) and (176, 74). TOP is handled by the last branch.
            if (arrow == Position.RIGHT) {
                path.moveTo(w - a, h / 2f - a);
                path.lineTo(w, h / 2f);
                path.lineTo(w - a, h / 2f + a);
            } else if (arrow == Position.LEFT) {
                path.moveTo(a, h / 2f - a);
                path.lineTo(0, h / 2f);
                path.lineTo(a, h / 2f + a);
            } else if (arrow == Position.BOTTOM) {
                path.moveTo(w / 2f - a, h - a);
                path.lineTo(w / 2f, h);
                path.lineTo(w / 2f + a, h - a);
            } else {
                path.moveTo(w / 2f - a, a);
                path.lineTo(w / 2f, 0);
                path.lineTo(w / 2f + a, a);
            }
            path.close();
            canvas.save();
            canvas.clipPath(path);
            // The drawable is drawn again at full size but clipped to the triangle. The arrow thus
            // shows the same drawable as the body and joins it at the padding line.
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
            canvas.restore();
        }
    }
}
