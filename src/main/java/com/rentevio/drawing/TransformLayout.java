/*
 * A FrameLayout that turns touch input into drawing, erasing and pan/zoom, and draws its children
 * through a surface matrix. onTouchEvent classifies each gesture. A lone pointer feeds
 * onPointerStart and onPointerMove and ends with a Draw action. A second pointer makes it a
 * Transform. ERASE mode, a palm-sized contact or three fingers switch to erasing. Subclasses
 * receive these through overridable hooks, in surface coordinates obtained by inverting the
 * matrix. Pan and zoom apply only while the view sits at screen origin; panning clamps the surface
 * to the view bounds and converts left or right overshoot into an edge pull that springs back.
 */
package com.rentevio.drawing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.rentevio.drawing.util.DrawingUtils;

/**
 * 支持以及双指放大缩小的布局,以及带有边缘效果的容器
 */
class TransformLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * 画布的变换矩阵
     */
    private final Matrix surfaceMatrix = new Matrix();
    /**
     * 开启手指大小检测功能
     */
    protected boolean touchSizeEnabled = false;
    /**
     * 矩阵移动时 是否限制在可视区域内
     */
    protected boolean clampToBounds = true;
    /**
     * 本控件是否位于屏幕原点,只有此时才允许变换
     */
    private boolean atScreenOrigin;
    /**
     * 是否能绘制
     */
    private boolean drawingEnabled;
    /**
     * 待定的是否能绘制状态,等待触摸事件结束后应用
     */
    private Boolean pendingDrawingEnabled;
    /**
     * 正在触摸?
     */
    private boolean touching;
    /**
     * 是否能移动和放大缩小
     */
    private boolean transformEnabled;
    /**
     * 本次触摸的操作是否已经确定
     */
    private boolean operationStarted;
    /**
     * 取消绘制标识
     */
    private boolean cancelRequested;
    /**
     * 是否处于擦除状态
     */
    private boolean erasing;
    /**
     * 操作模式
     */
    private TransformLayout.OperationMode operationMode = TransformLayout.OperationMode.AUTO;
    /**
     * 上一次处理的 pointer 数量
     */
    private int lastPointerCount;
    /**
     * 上一次平移的x
     */
    private float lastPanX;
    /**
     * 上一次平移的y
     */
    private float lastPanY;
    /**
     * 是否有上一次平移
     */
    private boolean hasLastPan;
    /**
     * 最大像素距离, 从边缘滑动的计算时需要用到
     */
    private static final float maxEdgePull = DrawingUtils.dpToPx(72.0F);
    /**
     * 边缘方向
     */
    private int edgeDirection = Gravity.NO_GRAVITY;
    /**
     * 边缘拉力值
     */
    private float edgePull;
    /**
     * 当前跟踪的手指id
     */
    private int activePointerId;

    /**
     * 最新一次手指的输入坐标
     */
    private float touchX;
    /**
     * Last known raw position of the tracked pointer; it is kept when that pointer is absent from
     * an event, so the previous position is reused.
     */
    private float touchY;

    /**
     * 缩放中心点的原始坐标
     */
    private float scaleFocusX;
    /**
     * Set in surface coordinates at scale begin; it is the pivot for scaling and the reference for
     * the pan that follows.
     */
    private float scaleFocusY;
    private GestureDetector gestureDetector;
    /**
     * A contact above 48 dp on either axis counts as a palm; it is also the default edge of the
     * erase area.
     */
    private float palmThreshold;
    private ScaleGestureDetector scaleDetector;
    /**
     * Animates an edge pull back to 0 and is cancelled before any new animation starts.
     */
    private ValueAnimator snapAnimator;
    /**
     * 屏幕位置
     */
    private final int[] screenLocation = new int[2];
    /**
     * Draw:绘制时触发
     * Transform:缩放等操作
     */
    protected enum TouchAction {Draw, Transform, Erase, Cancel}
    /**
     * AUTO erases only on palm-sized or three-finger contact, ERASE erases on any touch, and DRAW
     * never enters erasing.
     */
    enum OperationMode {AUTO, DRAW, ERASE}

    /**
     * Static scratch buffers shared by all instances; toSurfaceCoords, rawCentroid and
     * mappedCentroid all return mappedPoint, so each result must be read before the next such
     * call.
     */
    private static final float[] inputPoint = new float[2];
    private static final float[] mappedPoint = new float[2];
    private static final float[] matrixValues = new float[9];
    private static final Matrix inverseMatrix = new Matrix();

    public TransformLayout(Context context) {
        this(context, null);
    }

    public TransformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No touch is in progress yet, so the value applies immediately.
        setDrawingEnabled(true);
        scaleDetector = new ScaleGestureDetector(context, this);

        // Double-tap-and-drag does not zoom; only a pinch drives onScale.
        scaleDetector.setQuickScaleEnabled(false);
        palmThreshold = DrawingUtils.dpToPx(48.0F);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 只有允许拖放时需要处理，不允许拖放时无法拖放画布，那么缩放也可以不用重置了
                if (transformEnabled && !drawingEnabled) {
                    resetTransform();
                }
                return true;
            }
        });
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    /**
     * During a touch the value waits in pendingDrawingEnabled until ACTION_UP or ACTION_CANCEL, so
     * a gesture keeps the mode it started with.
     */
    public void setDrawingEnabled(boolean value) {
        pendingDrawingEnabled = value;
        if (!touching) {
            // 没有触摸时，立即应用
            this.drawingEnabled = value;
            pendingDrawingEnabled = null;
        }
    }

    /**
     * Copies the given matrix, so later changes to the argument do not move the surface.
     */
    protected void setMatrix(final Matrix matrix) {
        surfaceMatrix.set(matrix);
        super.invalidate();
    }

    /**
     * Returns the live surface matrix rather than a copy; mutating it changes the transform
     * without a redraw.
     */
    @Override
    public Matrix getMatrix() {
        return surfaceMatrix;
    }

    boolean isTouching() {
        return touching;
    }

    /**
     * Called by panBy after each accepted pan, with the live matrix.
     */
    protected void onMatrixChanged(final Matrix matrix) {
    }

    void setOperationMode(final TransformLayout.OperationMode mode) {
        operationMode = mode;
    }

    void setTransformEnabled(final boolean value) {
        this.transformEnabled = value;
    }

    /**
     * Uses the same clamping and edge-pull rules as finger panning, then redraws.
     */
    protected void translateBy(final float dx, final float dy) {
        panBy(dx, dy);
        super.invalidate();
    }

    /**
     * Receives the pull in whole pixels, from 0 to 72 dp, both while dragging and while the snap
     * animation runs.
     */
    protected void onLeftEdgePull(final int offset) {
    }

    protected void onRightEdgePull(final int offset) {
    }

    /**
     * This hook and the ones below do nothing here; subclasses override them and receive surface
     * coordinates.
     */
    protected void onPointerStart(final float x, final float y) {
    }

    protected void onPointerMove(final float x, final float y) {
    }

    /**
     * Called on every ACTION_DOWN, before the gesture is classified as drawing or erasing.
     */
    protected void onPointerDown(final float x, final float y) {
    }

    protected void onEraseMove(final float x, final float y) {
    }

    protected void onEraseEnd(final float x, final float y) {
    }

    /**
     * Called from notifyEraseArea with the erase centroid and the erase area's width and height.
     */
    protected void onScaleChanged(float offsetX, float offsetY, float scaleX, float scaleY) {
    }

    /**
     * Run at the end of each touch to apply a value that was set while touching.
     */
    protected void applyPendingDrawingEnabled() {
        if (pendingDrawingEnabled != null) {
            this.drawingEnabled = pendingDrawingEnabled;
            pendingDrawingEnabled = null;
        }
    }

    /**
     * Receives at most one action per gesture, because each dispatch requires operationStarted to
     * be false and sets it.
     */
    protected void onTouchAction(final float x, final float y, final TouchAction action) {
    }

    /**
     * 重置画布大小和位置
     */
    protected void resetTransform() {
        surfaceMatrix.reset();
        super.invalidate();
    }

    /**
     * Takes effect on the next touch event while drawing is enabled, and sends Cancel only if no
     * other operation has taken the gesture.
     */
    protected void requestCancel() {
        cancelRequested = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes reported before layout are skipped.
        if (w > 0 && h > 0) {
            resetTransform();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pan, zoom and matrix drawing apply only when the view's top-left corner is at screen
        // position (0, 0).
        if (changed) {
            getLocationOnScreen(screenLocation);
            atScreenOrigin = screenLocation[0] == 0 && screenLocation[1] == 0;
        }
    }

    /**
     * 将原始坐标转换为surface坐标
     *
     * @param x x轴的坐标
     * @param y y轴的坐标
     * @return 返回转换后的坐标, 返回的数组不应该被缓存起来, 防止对结果产生影响.
     */
    protected float[] toSurfaceCoords(float x, float y) {
        // The inverse is recomputed on each call; at scale 2 with no translation, raw (100, 50)
        // maps to (50, 25).
        inputPoint[0] = x;
        inputPoint[1] = y;
        surfaceMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(mappedPoint, inputPoint);
        return mappedPoint;
    }

    private void dispatchTouchAction(final MotionEvent event, final TouchAction action) {
        // If the tracked pointer is missing from this event, the previous position is reused.
        final int idx = event.findPointerIndex(activePointerId);
        if (idx != -1) {
            touchX = event.getX(idx);
            touchY = event.getY(idx);
        }
        final float[] coords = toSurfaceCoords(touchX, touchY);
        onTouchAction(coords[0], coords[1], action);
    }

    /**
     * 平移操作
     *
     * @param dx 偏移的x值
     * @param dy 偏移的y值
     */
    private void panBy(final float dx, final float dy) {
        // The translation is applied first, then partly undone wherever a surface edge would move
        // inside the view.
        if (atScreenOrigin) {
            surfaceMatrix.postTranslate(dx, dy);
            if (clampToBounds) {
                // 画布滑到超过左边时,重新设置为填充满 其他边同理
                float[] coords = toSurfaceCoords(0, 0);
                if (coords[0] < 0) {
                    // Shifts back by the overshoot in screen pixels. For example, at scale 2 with
                    // translation +20, (0, 0) maps to -10, and -10 × 2 brings the translation back
                    // to 0.
                    surfaceMatrix.postTranslate(coords[0] * getSurfaceScale(), 0);
                    // A pull starts only with drawing off, one finger, no pull already in
                    // progress, and a drag of more than 5 px toward that edge.
                    if (!drawingEnabled && lastPointerCount == 1 && edgePull == 0 && dx > 5) {
                        edgeDirection = Gravity.START;
                    }
                }
                if (coords[1] < 0) surfaceMatrix.postTranslate(0, coords[1] * getSurfaceScale());

                float maxWidth = getWidth();
                float maxHeight = getHeight();
                // The far corner must map within the surface, whose width and height equal the
                // view's at scale 1.
                coords = toSurfaceCoords(maxWidth, maxHeight);
                if (coords[0] > maxWidth) {
                    surfaceMatrix.postTranslate((coords[0] - maxWidth) * getSurfaceScale(), 0);
                    if (!drawingEnabled && lastPointerCount == 1 && edgePull == 0 && dx < -5) {
                        edgeDirection = Gravity.END;
                    }
                }
                if (coords[1] > maxHeight) {
                    surfaceMatrix.postTranslate(0, (coords[1] - maxHeight) * getSurfaceScale());
                }

                // The pull grows by a third of a drag toward the edge and shrinks by a third of a
                // drag away, staying between 0 and maxEdgePull. For example, dragging 30 px right
                // at the left edge adds 10 px.
                if (edgeDirection == Gravity.START) {
                    if (dx > 0) {
                        if (edgePull < maxEdgePull) {
                            edgePull = Math.min(maxEdgePull, edgePull + dx / 3);
                            onLeftEdgePull(Math.round(edgePull));
                        }
                    } else {
                        if (edgePull > 0) {
                            edgePull = Math.max(0, edgePull + dx / 3);
                            onLeftEdgePull(Math.round(edgePull));
                        }
                    }
                } else if (edgeDirection == Gravity.END) {
                    if (dx > 0) {
                        if (edgePull > 0) {
                            edgePull = Math.max(0, edgePull - dx / 3);
                            onRightEdgePull(Math.round(edgePull));
                        }
                    } else {
                        if (edgePull < maxEdgePull) {
                            edgePull = Math.min(maxEdgePull, edgePull - dx / 3);
                            onRightEdgePull(Math.round(edgePull));
                        }
                    }
                }
            }
            // When the view is not at screen origin the pan is ignored and this is not called.
            onMatrixChanged(surfaceMatrix);
        }
    }

    /**
     * 获取缩放值
     */
    private float getSurfaceScale() {
        // Only the X scale is read; applyScale always sets X and Y to the same value.
        surfaceMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * 缩放功能
     *
     * @param scaleFactor 缩放值
     * @param pivotX      缩放参考点的x坐标
     * @param pivotY      缩放参考点的y坐标
     */
    private void applyScale(float scaleFactor, final float pivotX, final float pivotY) {
        // Sets an absolute uniform scale around the pivot, replacing any translation, and clamps
        // it to the range 1 to 2. For example, current 1.5 with factor 1.2 gives 1.8, and current
        // 1.9 with factor 1.2 gives 2.28, which is set to 2.
        if (atScreenOrigin) {
            float current = getSurfaceScale();
            float scale = current * scaleFactor;
            if (scale < 1) scaleFactor = 1;
            else if (scale > 2) scaleFactor = 2;
            else scaleFactor = scale;
            surfaceMatrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
        }
    }

    /**
     * 开始动画拉伸距离
     *
     * @param edge  哪条边
     * @param start 开始的值
     * @param end   结束的值
     */
    private void animateEdge(final int edge, final int start, final int end) {
        // A 100 ms ease-in-out run from start to end that reports each integer value to that
        // edge's hook.
        cancelAnimation();
        snapAnimator = ValueAnimator.ofInt(start, end);
        snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        snapAnimator.setDuration(100);
        snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (edge == Gravity.START) {
                    onLeftEdgePull(value);
                } else if (edge == Gravity.END) {
                    onRightEdgePull(value);
                }
            }
        });
        snapAnimator.start();
    }

    /**
     * 擦除时通知触摸中心点和擦除区域大小
     *
     * @param event 触摸事件
     * @param eraseWidth 擦除区域的宽度
     * @param eraseHeight 擦除区域的高度
     */
    private void notifyEraseArea(final MotionEvent event, float eraseWidth, float eraseHeight) {
        // The centroid of all pointers, in surface coordinates.
        final float[] center = mappedCentroid(event);
        onScaleChanged(center[0], center[1], eraseWidth, eraseHeight);
    }

    /**
     * 取消动画
     */
    private void cancelAnimation() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
    }

    /**
     * 重置拉伸距离
     */
    private void resetEdgePull() {
        // State is cleared at once so a new pull starts from 0; the animation only drives the edge
        // hook back down.
        if (edgePull > 0) {
            animateEdge(edgeDirection, Math.round(edgePull), 0);
            edgePull = 0;
            edgeDirection = Gravity.NO_GRAVITY;
        }
    }

    /**
     * 通知绑定的监听器 按下
     * @param event 移动事件
     */
    private void notifyPointerDown(final MotionEvent event) {
        // The first pointer of the down event becomes the tracked drawing pointer.
        activePointerId = event.getPointerId(0);
        touchX = event.getX(0);
        touchY = event.getY(0);
        final float[] coords = toSurfaceCoords(touchX, touchY);
        onPointerStart(coords[0], coords[1]);
    }

    /**
     * 通知绑定的监听器 滑动
     * @param event 移动事件
     */
    private void notifyPointerMove(final MotionEvent event) {
        final int idx = event.findPointerIndex(activePointerId);
        if (idx != -1) {
            touchX = event.getX(idx);
            touchY = event.getY(idx);
        }
        final float[] coords = toSurfaceCoords(touchX, touchY);
        onPointerMove(coords[0], coords[1]);
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        // Scales about the stored focus, then pans by how far the current raw focus lies from it;
        // nothing happens while erasing or when transforms are off.
        if (transformEnabled && !erasing) {
            applyScale(detector.getScaleFactor(), scaleFocusX, scaleFocusY);
            float dx = detector.getFocusX() - scaleFocusX;
            float dy = detector.getFocusY() - scaleFocusY;
            panBy(dx, dy);
            super.invalidate();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // The focus is stored in surface coordinates so scaling pivots on the same content point.
        final float[] coords = toSurfaceCoords(detector.getFocusX(), detector.getFocusY());
        scaleFocusX = coords[0];
        scaleFocusY = coords[1];
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A disabled view leaves the event unhandled; otherwise every event is consumed.
        if (!isEnabled()) return false;
        final int pc = event.getPointerCount();
        final int act = event.getActionMasked();

        if (act == MotionEvent.ACTION_DOWN) {
            touching = true;
            // From here until UP or CANCEL, setDrawingEnabled calls are deferred.
            final float[] coords = toSurfaceCoords(event.getX(), event.getY());
            onPointerDown(coords[0], coords[1]);
        }

        // A stylus in any pointer slot turns pan and zoom off until setTransformEnabled(true) is
        // called again.
        for (int i = 0; i < pc; i++) {
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                setTransformEnabled(false); // 使用触控笔时,禁用移动和缩放功能
                break;
            }
        }

        if (drawingEnabled) {
            // 判断是否进入擦除状态
            if (!erasing && (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE)) {
                // The default erase area is a palmThreshold square; the checks below may enlarge
                // it.
                float eraseWidth = palmThreshold;
                float eraseHeight = palmThreshold;

                if (operationMode == TransformLayout.OperationMode.ERASE) {
                    erasing = true;
                } else if (operationMode == TransformLayout.OperationMode.AUTO) {
                    // The first pointer whose contact exceeds palmThreshold on either axis starts
                    // erasing with twice its size; for example, a 100 px touch major gives a 200
                    // px wide area.
                    if (touchSizeEnabled) {
                        for (int i = 0; i < pc; i++) {
                            float cx = event.getTouchMajor(i);
                            float cy = event.getTouchMinor(i);
                            if (cx > palmThreshold || cy > palmThreshold) {
                                erasing = true;
                                eraseWidth = cx * 2;
                                eraseHeight = cy * 2;
                                break;
                            }
                        }
                    }
                    // Three or more pointers erase with a square three times palmThreshold,
                    // overriding any contact size.
                    if (pc > 2) { // 手指多于2根表明是手掌,增大擦除区域
                        erasing = true;
                        eraseWidth = palmThreshold * 3;
                        eraseHeight = palmThreshold * 3;
                    }
                }

                if (erasing) {
                    // 非按下事件中进入擦除时, 先通知一次擦除操作
                    if (!operationStarted && act != MotionEvent.ACTION_DOWN) {
                        operationStarted = true;
                        dispatchTouchAction(event, TouchAction.Erase);
                    }
                    // Reported only on the event where erasing begins; later events skip this
                    // block because erasing is already set.
                    notifyEraseArea(event, eraseWidth, eraseHeight);
                }
            }

            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    // A down that begins erasing skips onPointerStart and marks the gesture as
                    // taken.
                    if (erasing) {
                        operationStarted = true;
                    } else {
                        // Otherwise this is a fresh gesture: the flag is cleared and the first
                        // pointer begins a stroke.
                        operationStarted = false;
                        notifyPointerDown(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (erasing) {
                        notifyEraseMove(event);
                    } else {
                        // Moves stop reaching the stroke once another operation, such as
                        // Transform, has taken the gesture.
                        if (!operationStarted) {
                            notifyPointerMove(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: // 又有手指按下时, 转为变换操作
                    if (!operationStarted) {
                        operationStarted = true;
                        dispatchTouchAction(event, TouchAction.Transform);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Erasing ends on UP or CANCEL at the centroid of the event's pointers.
                    if (erasing) {
                        erasing = false;
                        notifyEraseEnd(event);
                    } else {
                        // A gesture that stayed a plain stroke ends with Draw, on CANCEL as well
                        // as UP.
                        if (!operationStarted) {
                            operationStarted = true;
                            dispatchTouchAction(event, TouchAction.Draw);
                        }
                    }
                    break;
            }

            // The request is consumed on this event even if the operation is already decided, in
            // which case no Cancel is sent.
            if (cancelRequested) {
                cancelRequested = false;
                if (!operationStarted) {
                    operationStarted = true;
                    dispatchTouchAction(event, TouchAction.Cancel);
                }
            }
        }

        // Both detectors see every event, including those used for drawing or erasing.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // A change in pointer count restarts panning, so the centroid jump from adding or lifting
        // a finger is not applied as a pan, and any edge pull springs back.
        if (lastPointerCount != pc) {
            lastPointerCount = pc;
            hasLastPan = false;
            resetEdgePull();
        }

        // Panning follows the pointer centroid when it is not erasing, transforms are on, and
        // drawing is off, the gesture is decided, or exactly two fingers are down. The first
        // qualifying event only records the centroid; later ones pan by the difference.
        if (!erasing && transformEnabled && (!drawingEnabled || operationStarted || pc == 2)) {
            final float[] coords = rawCentroid(event);
            final float x = coords[0];
            final float y = coords[1];
            if (hasLastPan) {
                translateBy(x - lastPanX, y - lastPanY);
            } else {
                hasLastPan = true;
            }
            lastPanX = x;
            lastPanY = y;
        } else {
            // Zeroing the count makes the next qualifying event start a fresh pan.
            lastPointerCount = 0;
            hasLastPan = false;
            resetEdgePull();
        }

        // At the end of the touch, any deferred drawing-enabled value is applied and any edge pull
        // springs back.
        if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP) {
            lastPointerCount = 0;
            hasLastPan = false;
            touching = false;
            applyPendingDrawingEnabled();
            resetEdgePull();
        }

        return true;
    }

    /**
     * The average raw position of all pointers, written into the shared mappedPoint buffer.
     */
    private float[] rawCentroid(final MotionEvent event) {
        final int pc = event.getPointerCount();
        float sx = 0, sy = 0;
        for (int i = 0; i < pc; i++) {
            sx += event.getX(i);
            sy += event.getY(i);
        }
        mappedPoint[0] = sx / pc;
        mappedPoint[1] = sy / pc;
        return mappedPoint;
    }

    private float[] mappedCentroid(final MotionEvent event) {
        final int pc = event.getPointerCount();
        float sx = 0, sy = 0;
        for (int i = 0; i < pc; i++) {
            // Each converted point is read at once, because the average is then written into the
            // same buffer toSurfaceCoords returns.
            final float[] coords = toSurfaceCoords(event.getX(i), event.getY(i));
            sx += coords[0];
            sy += coords[1];
        }
        mappedPoint[0] = sx / pc;
        mappedPoint[1] = sy / pc;
        return mappedPoint;
    }

    private void notifyEraseEnd(final MotionEvent event) {
        final float[] coords = mappedCentroid(event);
        onEraseEnd(coords[0], coords[1]);
    }

    private void notifyEraseMove(final MotionEvent event) {
        final float[] coords = mappedCentroid(event);
        onEraseMove(coords[0], coords[1]);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!atScreenOrigin) {
            // 本控件不允许滑动缩放,直接处理了
            super.dispatchDraw(canvas);
        } else {
            canvas.save();
            // setMatrix replaces the canvas matrix instead of concatenating it; save and restore
            // put the previous one back after the children draw.
            canvas.setMatrix(surfaceMatrix);  // 对画布进行变换
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
