/*
 * Replays a recorded whiteboard session from a JSON file onto a DrawingView in real time. start()
 * reads the view's handler and size, then runs run() on a background thread. That thread parses
 * the file, picks a resume point, and sleeps until each step's and point's timestamp before
 * posting it. Updates from the playback thread are queued on the view's handler, so they execute
 * on the view's thread in posting order. Position is the uptime elapsed since parsing plus
 * startPts. stop() interrupts and joins the thread, and seekTo() restarts playback from a new
 * startPts.
 */
package com.rentevio.drawing;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.util.DrawingUtils;

/**
 * 回放白板数据的播放器
 */
class DrawingPlayer implements Runnable {
    private final File file;
    /**
     * Held softly so the view can still be reclaimed; each posted task rereads it and does nothing
     * if it has been cleared.
     */
    private SoftReference<DrawingView> viewRef;
    /**
     * Recording timestamp that playback begins from. A value of 0 means from the beginning, and
     * run() then replaces it with the file's startPTS; stop() resets it to 0.
     */
    private long startPts;           // 开始时间
    /**
     * Taken in run() after the file is parsed; getPosition() measures elapsed playback from it.
     */
    private long startUptime;            // 开始回放时的时间
    /**
     * Stays 0 until run() parses the file and is reset by stop(), so getPosition() returns 0 and
     * seekTo() rejects every position while it is 0.
     */
    private long durationMs;         // 总时长
    /**
     * Width and height are captured once in start(); recorded coordinates and brush sizes are
     * fractions that are multiplied by these.
     */
    private int viewWidth;           // 白板宽
    private int viewHeight;          // 白板高
    /**
     * The view's handler; every post* helper queues its task here, so view and listener calls from
     * playback run on the view's thread.
     */
    private Handler handler;
    /**
     * Non-null while playing; isPlaying() reports this, and start() creates no second thread while
     * it is set.
     */
    private Thread playThread;       // 播放线程
    private PlaybackListener listener; // 监听

    DrawingPlayer(File file) {
        this.file = file;
    }

    /**
     * Callbacks from run() arrive through the handler, but onStop and the size-check onError in
     * start() are called directly on the caller's thread.
     */
    interface PlaybackListener {
        void onStart(DrawingPlayer player);
        void onFinish(DrawingPlayer player);
        void onStop(DrawingPlayer player);
        void onError(DrawingPlayer player);
    }

    /**
     * Scans backward for the last Clear step whose pts is at or before pts, so replay can rebuild
     * the board from that clear instead of from step 0. For example, with steps at 0 (Draw), 3000
     * (Clear), 6000 (Clear) and pts 5000, it skips 6000 and returns 1. It returns 0 when there is
     * no such Clear or parsing throws.
     */
    private int findResumeIndex(JSONArray items, long pts) {
        try {
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject item = items.getJSONObject(i);
                long p = item.getLong("pts");
                if (p <= pts) {
                    final HistoryStep.ActionType act = HistoryStep.ActionType.valueOf(item.getString("action"));
                    if (act == HistoryStep.ActionType.Clear) { // 退回到清屏位置
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;

    }

    /**
     * Each post* helper captures its arguments and queues a task that looks up the view when it
     * runs, so a stroke's start, moves and end reach the view in the order they were posted.
     */
    private void postLinePoint(final float cx, final float cy) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.onPointerMove(cx, cy);
            }
        });
    }

    private void postStartPoint(final float cx, final float cy) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.onPointerStart(cx, cy);
            }
        });
    }

    /**
     * Ends the stroke by reporting a Draw touch action at the final point.
     */
    private void postEndPoint(final float cx, final float cy) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.onTouchAction(cx, cy, TransformLayout.TouchAction.Draw);
            }
        });
    }

    /**
     * Mutates the view's current brush object, then sets it back so the view applies the new size,
     * color and eraser flag.
     */
    private void postBrush(final float width, final int color, final boolean eraser) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) {
                    Brush brush = view.getBrush();
                    brush.setSize(width);
                    brush.setColor(color);
                    brush.setEraser(eraser);
                    view.setBrush(brush);
                }
            }
        });
    }

    private void postBackground(final int color) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.setBackgroundColor(color);
            }
        });
    }

    /**
     * Listener tasks run after any view tasks already queued before them.
     */
    private void postStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart(DrawingPlayer.this);
            }
        });
    }

    private void postFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFinish(DrawingPlayer.this);
            }
        });
    }

    private void postError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(DrawingPlayer.this);
            }
        });
    }

    private void postUndo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.undo();
            }
        });
    }

    private void postRedo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.redo();
            }
        });
    }

    private void postClear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView view = viewRef.get();
                if (view != null) view.clear();
            }
        });
    }

    DrawingPlayer setListener(final PlaybackListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * start() dereferences viewRef, so this must be called first.
     */
    DrawingPlayer setView(final DrawingView view) {
        viewRef = new SoftReference<>(view);
        return this;
    }

    /**
     * Reads 0 until run() has parsed the file, and again after stop().
     */
    long getDuration() {
        return durationMs;
    }

    /**
     * 开始播放
     */
    void start() {
        // The handler and size are read on the calling thread before the playback thread starts
        // and reads these fields.
        DrawingView view = viewRef.get();
        if (view != null) {
            handler = view.getHandler();
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();
            view.prepareForPlayback();
        }

        // A view that is not attached or not laid out yields no handler or a zero size; playback
        // is refused and onError is called directly.
        if (viewWidth <= 0 || viewHeight <= 0 || handler == null) {
            Log.e(getClass().getSimpleName(), "画板参数无效");
            if (listener != null) listener.onError(this);
            return;
        }

        // Calling start() while a thread already exists changes nothing further.
        if (playThread == null) {
            playThread = new Thread(this);
            playThread.start();
            Log.i(getClass().getSimpleName(), "start");
        }
    }

    /**
     * Only acts while playing and only for a position before the end. stop() clears startPts, so
     * pos is assigned between stop() and start() to make run() resume there. The listener sees
     * onStop, then onStart from the new thread.
     */
    void seekTo(long pos) {
        if (isPlaying() && pos < durationMs) {
            stop();
            startPts = pos;
            start();
        }
    }

    boolean isPlaying() {
        return playThread != null;
    }

    /**
     * 停止播放
     */
    void stop() {
        // The interrupt wakes run() from Thread.sleep, and join waits for it to exit, so the
        // thread posts nothing further once this returns.
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            playThread = null;
            durationMs = 0;
            startPts = 0;
            Log.i(getClass().getSimpleName(), "stopPlayback");
            if (listener != null) listener.onStop(this);
        }
    }

    /**
     * 获取播放进度
     * @return 返回毫秒
     */
    long getPosition() {
        // Example: with startPts 5000 and 2000 ms elapsed this gives 7000; with durationMs 6000 it
        // is capped at 6000.
        return durationMs > 0 ? Math.min(SystemClock.uptimeMillis() - startUptime + startPts, durationMs) : 0;
    }

    int getViewWidth() {
        return viewWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void run() {
        // Runs on the playback thread, so failures are reported through the handler.
        if (!file.exists() || !file.isFile()) {
            postError();
            return;
        }
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // The whole file is read in one call. A short read skips playback and reports onError.
            byte[] bytes = new byte[(int) file.length()];
            if (bytes.length == fin.read(bytes)) {
                // new String(bytes) decodes with the platform default charset.
                final JSONObject object = new JSONObject(new String(bytes));
                final JSONArray items = object.getJSONArray("steps");
                durationMs = object.getLong("duration");
                // The clock starts after reading and parsing, so that time does not count toward
                // the position.
                startUptime = SystemClock.uptimeMillis();
                postStart();
                postBackground(DrawingUtils.parseColor(object.getString("background")));
                if (items != null) {
                    // The resume index uses the requested seek position before startPts may be
                    // replaced. At 0 it is 0 unless a Clear is recorded at pts 0 or earlier.
                    int pos = findResumeIndex(items, startPts);
                    // 从头播放
                    if (startPts == 0) startPts = object.getLong("startPTS");
                    for (int i = pos; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);
                        final HistoryStep.ActionType act = HistoryStep.ActionType.valueOf(obj.getString("action"));
                        final long pts = obj.getLong("pts");
                        // Steps before startPts are posted without waiting, fast-forwarding the
                        // board from the resume Clear to the seek point. For example, a seek to
                        // 5000 with a Clear at 3000 replays steps 3000 to 4999 at once, then paces
                        // the rest.
                        if (pts >= startPts) {
                            // 计算等待时间
                            while (getPosition() < pts) Thread.sleep(Math.max(pts - getPosition(), 0));
                        }
                        // Undo, Redo and Clear carry no brush or points. Any other action is
                        // treated as a stroke, and Erase sets the eraser flag.
                        if (act == HistoryStep.ActionType.Undo) postUndo();
                        else if (act == HistoryStep.ActionType.Redo) postRedo();
                        else if (act == HistoryStep.ActionType.Clear) postClear();
                        else {
                            // 设置画笔
                            final float width = (float) obj.getDouble("size") * viewHeight;
                            final int color = DrawingUtils.parseColor(obj.getString("color"));
                            // The brush is posted before the points, with size as a fraction of
                            // view height; for example, 0.01 on a 1000 px tall view gives 10 px.
                            postBrush(width, color, act == HistoryStep.ActionType.Erase);
                            final JSONArray points = obj.getJSONArray("points");
                            if (points.length() > 0) {
                                // 按时间回放每个点
                                for (int j = 0; j < points.length(); j++) {
                                    final JSONObject point = points.getJSONObject(j);
                                    final long pointPts = point.getLong("pts");
                                    // Points inside a stroke are paced by their own pts in the
                                    // same way as steps.
                                    if (pointPts >= startPts) {
                                        while (getPosition() < pointPts) Thread.sleep(Math.max(pointPts - getPosition(), 0));
                                    }
                                    // The first point starts the stroke and the last ends it with
                                    // Draw; the points in between are posted as moves. A one-point
                                    // stroke gets both start and end.
                                    if (j == 0) postStartPoint((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                    // Coordinates are fractions of the view size; for example, x
                                    // 0.5 on an 800 px wide view maps to 400.
                                    if (j == points.length() - 1) postEndPoint((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                    else if (j >= 1) postLinePoint((float) point.getDouble("x") * viewWidth, (float) point.getDouble("y") * viewHeight);
                                }
                            }
                        }
                    }
                }
                // Reached only when every step has been replayed without an interrupt.
                postFinish();
            } else {
                postError();
            }
        } catch (InterruptedException ex) {
            // stop() interrupted the wait; it reports onStop itself.
            ex.printStackTrace();
        } catch (Exception ex) {
            // A recording with missing or malformed fields.
            ex.printStackTrace();
            // Covers a missing or malformed field, including an unknown action name rejected by
            // valueOf.
            postError();
        } finally {
            // The stream is closed on every exit path, including interruption.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
