/*
 * Runs a drawing surface with undo. TransformLayout delivers touches to onPointerStart,
 * onPointerMove and onTouchAction, which grow the current Action and paint it straight into the
 * strokes bitmap. A finished stroke is committed to the ActionHistory session and logged in the
 * DrawingHistory. Undo, redo, clear and resizing repaint the bitmap from the session instead of
 * patching it. render flattens the background, image and strokes, which capture and saveToFile
 * then encode on a new thread before posting the result to the main thread.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rentevio.common.util.FileUtils;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.Action;
import com.rentevio.drawing.model.ActionHistory;
import com.rentevio.drawing.util.DrawingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 画板: a content image with a layer of strokes on top, both moved and zoomed by TransformLayout.
 * Strokes are kept as actions in an ActionHistory (undo, redo, clear) and recorded with their
 * times in a DrawingHistory that DrawingPlayer replays.
 * <p>
 * The DrawingListener callbacks are fired in the roles the screens use them for: onUndo when a
 * touch begins and onRedo when it is released, onColorChanged / onSizeChanged with the left /
 * right edge pull, and onDrawStroke / onEraseStroke / onStrokeStarted / onStrokeFinished when a
 * stroke goes down, moves, is lifted or is cancelled.
 */
public class DrawingView extends TransformLayout {
    /**
     * Bound to the main looper, so export listeners run on the UI thread even though encoding runs
     * on its own thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ImageView contentView;
    private final View surfaceView;
    /**
     * Package-visible so that DrawingPlayer and the saved state can reach it. history is built on
     * session, so the two are only replaced together, in newSession and on restore.
     */
    ActionHistory session;
    DrawingHistory history;
    /**
     * A 3 dp black pen by default. Each stroke takes a copy, so later brush changes leave earlier
     * strokes as they were drawn.
     */
    private Brush brush = new PenBrush(DrawingUtils.dpToPx(3), Color.BLACK);
    private Uri contentUri;
    /**
     * Saved with the state so that a restore shows the image with the same scale type; FIT_XY is
     * recorded as cropped.
     */
    private boolean cropped;
    /**
     * Saved so that a restore turns mark mode back on.
     */
    private boolean transparent;
    /** The strokes, drawn over the content image; the eraser clears its pixels. */
    Bitmap strokes;
    private Canvas strokeCanvas;
    /** The stroke being drawn, until it is lifted or cancelled. */
    private Action currentAction;
    private CanvasListener canvasListener;
    private DrawingListener listener;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = new ImageView(context);
        contentView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Sits above the image and only copies the strokes bitmap onto the screen, so the image
        // itself is never painted over.
        surfaceView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (strokes != null) canvas.drawBitmap(strokes, 0, 0, null);
            }
        };
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setTransformEnabled(true);
        // Called here so that the session and history exist before the first touch or layout.
        newSession();
    }

    private void newSession() {
        session = new ActionHistory();
        session.createFirstAction().setCommitted(true);
        history = new DrawingHistory(session);
        currentAction = null;
    }

    /** Draws the strokes since the last clear again from the history. */
    private void redraw() {
        // Before the first layout there is no bitmap, so only the invalidate runs. Eraser strokes
        // replay as well, as Draw actions whose tool clears pixels.
        if (strokes != null) {
            strokes.eraseColor(Color.TRANSPARENT);
            for (Action action : session.getActionsSinceClear()) {
                Brush tool = action.getTool();
                if (action.getType() == Action.ActionType.Draw && tool != null) {
                    tool.drawAll(strokeCanvas, action.getStroke(), false);
                }
            }
        }
        surfaceView.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped because a 0 by 0 bitmap cannot be made. Each size change makes a
        // fresh bitmap and replays the strokes into it at the same view coordinates.
        if (w > 0 && h > 0) {
            strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            strokeCanvas = new Canvas(strokes);
            redraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the listener calls happen here. super still does the transform and pointer handling
        // whether or not a listener is set.
        if (listener != null && isEnabled()) {
            final int act = event.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                listener.onUndo();
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                listener.onRedo();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPointerStart(float x, float y) {
        // A stroke left open because its end was missed is dropped before a new one begins.
        if (currentAction != null) {
            dropStroke();
        }
        // The action joins the session at once, which is how dropStroke can find it as the
        // session's current action.
        currentAction = session.createAction().setType(Action.ActionType.Draw).setTool(brush.copy());
        addStrokePoint(x, y);
        if (listener != null) listener.onDrawStroke(currentAction);
    }

    @Override
    protected void onPointerMove(float x, float y) {
        if (currentAction != null) {
            addStrokePoint(x, y);
            if (listener != null) listener.onEraseStroke(currentAction);
        }
    }

    @Override
    protected void onTouchAction(float x, float y, TouchAction action) {
        if (currentAction == null) return;
        if (action == TouchAction.Draw) {
            final Action stroke = currentAction;
            addStrokePoint(x, y);
            final Brush tool = stroke.getTool();
            // drawAll with a null canvas is used only for the area it returns, which is stored as
            // the stroke's bounds before the stroke is committed.
            stroke.getBounds().setRect(tool.drawAll(null, stroke.getStroke(), false));
            stroke.setCommitted(true);
            // Cleared before the history calls, because undo, redo and clear do nothing while a
            // stroke is open.
            currentAction = null;
            // The same Action is logged as an erase or a draw, depending on its tool.
            if (tool.isEraser()) {
                history.addErase(stroke);
            } else {
                history.addDraw(stroke);
            }
            if (listener != null) listener.onStrokeStarted(stroke);
            notifyCanvasChanged();
        } else {
            // A second finger, a palm or a cancel: the stroke is not kept.
            dropStroke();
        }
    }

    private void addStrokePoint(float x, float y) {
        currentAction.getStroke().addPoint(x, y);
        // Before the first layout there is no canvas; the point is still kept, and redraw paints
        // it later. drawLast adds only the newest segment, so each move costs the same however
        // long the stroke is.
        if (strokeCanvas != null) {
            Brush tool = currentAction.getTool();
            tool.drawLast(strokeCanvas, currentAction.getStroke(), false);
        }
        surfaceView.invalidate();
    }

    private void dropStroke() {
        final Action stroke = currentAction;
        currentAction = null;
        // The stroke is removed only while it is still the session's current action, so a later
        // action is never taken off.
        if (session.getCurrent() == stroke) {
            session.removeCurrent();
        }
        // A stroke with no points gets no onStrokeFinished.
        if (listener != null && !stroke.getStroke().getPoints().isEmpty()) {
            listener.onStrokeFinished(stroke);
        }
        // Repaints from the session, which wipes the pixels the dropped stroke had drawn.
        redraw();
    }

    @Override
    protected void onLeftEdgePull(int offset) {
        if (listener != null) listener.onColorChanged(offset);
    }

    @Override
    protected void onRightEdgePull(int offset) {
        if (listener != null) listener.onSizeChanged(offset);
    }

    @Override
    protected void onMatrixChanged(Matrix matrix) {
        if (listener != null) listener.onTransformChanged(matrix);
    }

    public Brush getBrush() {
        return brush;
    }

    /** The next strokes use this brush (the view keeps the object, so later changes apply). */
    public boolean setBrush(Brush brush) {
        // A null brush is refused and the current one is kept.
        if (brush == null) return false;
        this.brush = brush;
        return true;
    }

    public void undo() {
        // Does nothing while a stroke is open or when the session has nothing to undo. Only an
        // undo that actually happens is logged and repainted.
        if (currentAction == null && session.undo()) {
            history.addUndo();
            redraw();
            notifyCanvasChanged();
        }
    }

    public void redo() {
        if (currentAction == null && session.redo()) {
            history.addRedo();
            redraw();
            notifyCanvasChanged();
        }
    }

    /** Clears the strokes as one action, so it can be undone. */
    public void clear() {
        // With no strokes since the last clear, nothing is added, so clears never stack.
        if (currentAction == null && !session.getActionsSinceClear().isEmpty()) {
            final List<Action> actions = session.getActions();
            // The id follows the last action: after an action with id 7, the clear gets 8.
            final int id = actions.get(actions.size() - 1).getId() + 1;
            session.addAction(new Action(id, 0).setType(Action.ActionType.Clear).setCommitted(true));
            history.addClear();
            // redraw then paints only the actions after this clear, which leaves the bitmap empty.
            redraw();
            notifyCanvasChanged();
        }
    }

    /** Drops every stroke, the history, the image and the zoom (next photo). */
    public void reset() {
        // A new session also drops any stroke in progress.
        newSession();
        resetTransform();
        setImage(null, ImageView.ScaleType.FIT_CENTER);
        redraw();
        notifyCanvasChanged();
    }

    /** Called by DrawingPlayer before a replay: the replay starts on an empty canvas. */
    void prepareForPlayback() {
        newSession();
        redraw();
        notifyCanvasChanged();
    }

    public DrawingView setCanvasListener(CanvasListener canvasListener) {
        this.canvasListener = canvasListener;
        return this;
    }

    public void notifyCanvasChanged() {
        if (canvasListener != null) {
            canvasListener.onCanvasChanged(this, session.canUndo(), session.canRedo());
        }
    }

    public void setOnDrawingStateListener(DrawingListener listener) {
        this.listener = listener;
    }

    /** Mark mode: a transparent canvas over other content, not moved or zoomed. */
    public void setMarkMode(boolean mark) {
        // Turning mark mode off enables transforms again but keeps the transparent background.
        transparent = mark;
        setTransformEnabled(!mark);
        if (mark) {
            resetTransform();
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setImageURI(Uri uri) {
        setImage(uri, ImageView.ScaleType.FIT_CENTER);
    }

    /** Shows the image (file, content, resource or http Uri) under the strokes. */
    public void setImage(Uri uri, ImageView.ScaleType scaleType) {
        contentUri = uri;
        // The flag is only read when the state is saved.
        cropped = scaleType == ImageView.ScaleType.FIT_XY;
        contentView.setScaleType(scaleType);
        if (uri == null) {
            // Clearing the Glide request stops a pending load from setting an old image later.
            Glide.with(contentView).clear(contentView);
            contentView.setImageDrawable(null);
        } else {
            Glide.with(contentView).load(uri).into(contentView);
        }
    }

    /** The timed history since the last clear as JSON (the teacher's review replays it), or null. */
    public String exportHistory() {
        // A background that is not a plain color is recorded as white. Width and height are at
        // least 1, so a view that has not been laid out can still export.
        final int background = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE;
        final byte[] json = history.toJson(Math.max(1, getWidth()), Math.max(1, getHeight()), background,
                contentUri != null ? contentUri.toString() : null);
        // A null from toJson is passed on as null.
        return json != null ? new String(json, StandardCharsets.UTF_8) : null;
    }

    /** The picture without zoom: background, image and strokes. */
    private Bitmap render() {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // White goes first, so transparent areas come out white in a JPEG and under a transparent
        // background.
        canvas.drawColor(Color.WHITE);
        if (getBackground() != null) getBackground().draw(canvas);
        // The child is drawn straight onto this canvas, outside TransformLayout's matrix, so zoom
        // and pan are left out.
        contentView.draw(canvas);
        if (strokes != null) canvas.drawBitmap(strokes, 0, 0, null);
        return bitmap;
    }

    /**
     * Writes the picture as a JPEG in the cache folder. maxLength is the most the file may hold, in
     * KB (0: no limit): the quality, then the size, is lowered until it fits.
     */
    public void capture(final int maxLength, final ExportListener listener) {
        // render runs here on the calling thread because it draws views. Only encoding and writing
        // move to the new thread.
        final Bitmap bitmap = render();
        final File file = new File(getContext().getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap picture = bitmap;
                int quality = 90;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
                // With maxLength 200 the limit is 204800 bytes. Quality steps through 90, 70, 50
                // and 30, and once it reaches 30, each further pass halves the width and height
                // instead. The loop ends when the data fits or the width is 16 or less, so the
                // file may still exceed the limit.
                while (maxLength > 0 && out.size() > maxLength * 1024 && picture.getWidth() > 16) {
                    if (quality > 30) {
                        quality -= 20;
                    } else {
                        picture = Bitmap.createScaledBitmap(picture, picture.getWidth() / 2, picture.getHeight() / 2, true);
                    }
                    out.reset();
                    picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                final byte[] data = out.toByteArray();
                // A failed write is reported through onExportFailed.
                report(listener, FileUtils.write(file, data) ? file : null);
            }
        }).start();
    }

    /** Saves the picture to the file, PNG for a .png name, else JPEG at the given quality. */
    public void saveToFile(final File file, final int quality, final ExportListener listener) {
        final Bitmap bitmap = render();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name's case is ignored, and the quality only affects JPEG.
                final Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final boolean ok = bitmap.compress(format, quality, out) && FileUtils.write(file, out.toByteArray());
                report(listener, ok ? file : null);
            }
        }).start();
    }

    private static void report(final ExportListener listener, final File file) {
        // Without a listener the result goes unreported, but the file is still written.
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    listener.onExportComplete(file);
                } else {
                    listener.onExportFailed();
                }
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The strokes bitmap is not saved; on restore it is rebuilt from the session.
        return new DrawingViewState(super.onSaveInstanceState(), history, session, brush, contentUri, cropped, transparent);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of any other class is passed to super unchanged.
        if (!(state instanceof DrawingViewState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final DrawingViewState s = (DrawingViewState) state;
        super.onRestoreInstanceState(s.getSuperState());
        session = s.getSession();
        history = s.getHistory();
        // Any stroke in progress is not carried over.
        currentAction = null;
        // Only a true flag has an effect; otherwise the view keeps its current settings.
        if (s.isTransparent()) setMarkMode(true);
        if (s.getContentUri() != null) {
            setImage(s.getContentUri(), s.isCropped() ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        }
        // Repaints from the restored session. If the bitmap does not exist yet, onSizeChanged will
        // repaint once the view has a size.
        redraw();
        notifyCanvasChanged();
    }
}
