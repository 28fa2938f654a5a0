/*
 * Shows a remote screen stream on a gesture-aware TextureView and turns local touches, gestures
 * and toolbar taps into messages for the current RemoteSession. A LiveDecoder is created into a
 * Surface wrapped around the view's SurfaceTexture once the texture exists and a session is open
 * or connected. Pausing, losing the texture or closing the session stops it again. Most session
 * callbacks lead to refreshControls, which syncs button states and, 500 ms later, reapplies the
 * touch and gesture settings through refreshInputModeTask. View coordinates are turned into remote
 * screen coordinates with the scaleX/scaleY ratios that updateScale keeps current, while
 * fitTextureToAspect letterboxes the texture to the remote aspect ratio. Activity results chain a
 * file picker into album or single-file display, and a camera shot into EXIF rotation, cropping
 * and display.
 */
package com.rentevio.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.touch.RotationGestureDetector;
import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupPanel;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMotionEventAndroid;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgRotateEvent;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.stream.LiveDecoder;
import com.rentevio.ik.widget.GestureTextureContainer;
import com.rentevio.ik.widget.GestureTextureView;
import com.rentevio.ik.widget.MotionPathView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public final class DisplayFragment extends ServiceAwareFragment implements ScaleGestureDetector.OnScaleGestureListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, RotationGestureDetector.RotationListener,
        ControlPanelFragment.KeyboardFullscreenListener, MediaControllerFragment.ControllerVisibilityListener,
        PaletteFragment.PresetColorListener, InputMethodFragment.InputMethodHost, SessionUpdateListener,
        StateChangeListener, SessionListener, PeerListener, ServerEventListener, GestureTextureView.OnGestureListener,
        GestureTextureView.OnEraserListener, ScreenListener, ClientListener {

    /**
     * Forwards raw MotionEvents unchanged for Android remote devices, with ratios that map view
     * pixels to remote pixels. The ratios are fixed at ACTION_DOWN and reused for the rest of the
     * gesture. For example, a remote 1080x1920 screen on a 540x960 view gives 2.0 on both axes.
     */
    private static class TouchMapper implements View.OnTouchListener {
        /**
         * Only checked for reachability before sending; the fragment itself is never used
         * otherwise.
         */
        private SoftReference<DisplayFragment> fragmentRef;
        /**
         * Looked up lazily on the first touch and kept once found, so later touches reuse the same
         * session object.
         */
        private RemoteSession session;
        private float scaleX;
        private float scaleY;

        TouchMapper(DisplayFragment fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (session == null) {
                session = AppGlobals.getRemoteService();
            }

            DisplayFragment fragment = fragmentRef.get();
            if (session != null && fragment != null) {
                // Ratios are recomputed only on a down event and only for a view with a nonzero
                // size, which avoids dividing by zero. Move and up events reuse the values from
                // the last down, and they stay 0 until the first qualifying down.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && view.getWidth() > 0 && view.getHeight() > 0) {
                    scaleX = (float) session.getScreenWidth() / view.getWidth();
                    scaleY = (float) session.getScreenHeight() / view.getHeight();
                }
                // Nothing is sent unless both the session and the fragment are available.
                session.send(null, new MsgMotionEventAndroid(event, scaleX, scaleY));
            }

            // Always consumes the event, so the view's own onTouchEvent, and with it the
            // GestureTextureView gesture handling, never runs while this listener is set.
            return true;
        }
    }

    /**
     * Static so the capture target survives recreation of the fragment while the camera activity
     * is in front. Set when the camera is launched, and possibly replaced by a rotated copy in
     * onActivityResult.
     */
    private static Uri pendingPhotoUri = null; // 拍照的图片的Uri

    private ViewGroup rootLayout; // 包含纹理布局和设置栏
    private RelativeLayout contentLayer; // 包含纹理
    private GestureTextureView textureView; // 投屏的内容
    private MotionPathView pathView; // 画笔
    private View miracastHint;

    // 控制按钮
    private View recorderButton;
    private View brushButton;
    private View paletteButton;
    private View shapeButton;
    private View glassButton;
    private View spotButton;
    private View clearButton;
    private View pptControlButton;
    private View drawingBoardButton;
    private View controlPanelButton;

    private FloatFrameLayout floatingTools; // 悬浮工具栏

    private PopupPanel controlPanelPopup; // 控制面板弹出框
    private PopupPanel recorderPopup; // 录制弹出框
    private PopupPanel palettePopup; // 颜色盘弹出框
    private PopupPanel pptPopup;

    private SurfaceTexture surfaceTexture; // 用于播放的纹理
    private Surface previewSurface; // 根据纹理创建用于播放的Surface
    private LiveDecoder renderer; // 通过Surface渲染到textureView上

    private String host; // 指定的服务端地址
    /**
     * Remote pixels per texture-view pixel, recomputed by updateScale and reset to 1 when either
     * size is unknown. Every remote coordinate sent by the gesture callbacks is multiplied by
     * these.
     */
    private float scaleX; // 以下两个变量用于触屏的坐标转换
    private float scaleY;
    /**
     * Cumulative pinch factor, clamped to 0.1..10, and its current bucket in 0.1 steps.
     * onScaleBegin resets them to 1 and 10.
     */
    private float zoom;
    private int zoomStep;
    /**
     * Start at 0, so the first frame after the view is created always counts as a size change in
     * onSurfaceTextureUpdated.
     */
    private int lastWidth, lastHeight; // contentLayer的宽和高
    /**
     * Set by onTouchDown only in brush mode; decides whether the touch move and up callbacks
     * extend the local path.
     */
    private boolean penDown; // 是否正在写字
    /**
     * The stroke-callback counterpart of penDown, fixed at onStrokeStart for the whole stroke.
     */
    private boolean brushActive; // 是否能画画
    private float rotateAccum; // 用于计算旋转角度
    /**
     * Flat x, y, x, y list in remote coordinates for the current stroke. Cleared at stroke start
     * and handed as-is to MsgBrush at stroke end.
     */
    private ArrayList<Float> brushPoints = new ArrayList<>();
    /**
     * Stroke width captured at stroke start; half of it becomes the brush point radius.
     */
    private float brushWidth; // 画笔宽度
    /**
     * Activity-private preferences holding the floating toolbar's last dragged position.
     */
    private SharedPreferences prefs;

    /**
     * A non-null host hides the recorder and live buttons, is passed to setServerHost on connect,
     * and makes onDestroyView disconnect that server.
     */
    private boolean hasHost() {
        return host != null;
    }

    /**
     * The tag must match the one used in showInputMethodFragment and close, because the fragment
     * is found only by tag.
     */
    private boolean isInputMethodShown() {
        return getChildFragmentManager().findFragmentByTag("inputmetod") != null;
    }

    /**
     * Dismisses only a popup that is showing, but always drops the reference, so the next open
     * builds a fresh panel.
     */
    private void dismissControlPanel() {
        if (controlPanelPopup != null && controlPanelPopup.isShowing()) {
            controlPanelPopup.dismiss();
        }
        controlPanelPopup = null;
    }

    private void dismissRecorder() {
        if (recorderPopup != null && recorderPopup.isShowing()) {
            recorderPopup.dismiss();
        }
        recorderPopup = null;

        // Also re-syncs the recorder button with the session's recording state, and shows it
        // inactive when there is no session.
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isRecording()) {
            recorderButton.setActivated(true);
        } else {
            recorderButton.setActivated(false);
        }
    }

    private void dismissPalette() {
        if (palettePopup != null && palettePopup.isShowing()) {
            palettePopup.dismiss();
        }
        palettePopup = null;
    }

    private void dismissPptController() {
        if (pptPopup != null && pptPopup.isShowing()) {
            pptPopup.dismiss();
        }
        pptPopup = null;
    }

    /**
     * Drawing-board mode drops any local zoom or pan first. Mouse events stay enabled unless
     * tablet mode is on without touch mode.
     */
    private void applyInputState(RemoteSession peerService) {
        if (peerService.isDrawingBoardMode()) {
            textureView.resetTransform();
        }

        // 触屏控制
        final boolean touchMode = peerService.isTouchMode();
        textureView.setMouseEventEnabled(!SettingsActivity.isTabletMode() || touchMode);
        // Pinch and rotate reach the remote only in touch mode, and not in brush mode unless
        // drawing-board mode is also on. For example, touch plus brush without the drawing board
        // gives false, and both gesture listeners are cleared.
        final boolean gestureEnabled = touchMode && !(peerService.isBrushMode() && !peerService.isDrawingBoardMode());
        textureView.setOnScaleGestureListener(gestureEnabled ? this : null);
        textureView.setOnRotateGestureListener(gestureEnabled ? this : null);
    }

    private void showInputMethodFragment() {
        // The transaction is committed asynchronously, so the tag lookup in isInputMethodShown
        // finds the fragment only after it has executed.
        getChildFragmentManager().beginTransaction().add(rootLayout.getId(), new InputMethodFragment(), "inputmetod").commit();
    }

    /**
     * With no session the size sync runs on the next loop; with a disconnected session it runs
     * after 1 s; a connected session schedules nothing. Removing the callbacks first keeps at most
     * one sync pending.
     */
    private void scheduleSync() {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session == null) {
            getHandler().removeCallbacks(syncTextureSizeTask);
            getHandler().post(syncTextureSizeTask);
        } else if (!session.isConnected()) {
            getHandler().removeCallbacks(syncTextureSizeTask);
            getHandler().postDelayed(syncTextureSizeTask, 1000);
        }
    }

    private void refreshControls() {
        RemoteSession session = AppGlobals.getRemoteService();
        // With no session only the five activation states are cleared; visibilities and the
        // input-mode refresh are left as they are.
        if (session == null) {
            brushButton.setActivated(false);
            spotButton.setActivated(false);
            glassButton.setActivated(false);
            drawingBoardButton.setActivated(false);
            recorderButton.setActivated(false);
            return;
        }

        if (session.isBrushMode()) { // 是否开启画笔模式
            brushButton.setActivated(true);
            paletteButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            brushButton.setActivated(false);
            paletteButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }

        if (session.isSpotMode()) { // 是否开启激光模式
            spotButton.setActivated(true);
            shapeButton.setVisibility(View.VISIBLE);
        } else {
            spotButton.setActivated(false);
            shapeButton.setVisibility(View.GONE);
        }

        if (session.isGlassMode()) { // 是否开启玻璃模式
            glassButton.setActivated(true);
            // Glass mode turns off local scaling and resets any zoom already applied.
            textureView.setScaleEnabled(false);
            textureView.resetTransform();
        } else {
            glassButton.setActivated(false);
            textureView.setScaleEnabled(true);
        }

        if (session.isDrawingBoardMode()) { // 是否开启涂鸦模式
            drawingBoardButton.setActivated(true);
        } else {
            drawingBoardButton.setActivated(false);
        }

        if (session.isMiracastMode()) { // 是否是miracast模式
            // INVISIBLE rather than GONE keeps the layer's size, so size-dependent layout keeps
            // working while the hint is shown.
            contentLayer.setVisibility(View.INVISIBLE);
            miracastHint.setVisibility(View.VISIBLE);
        } else {
            contentLayer.setVisibility(View.VISIBLE);
            miracastHint.setVisibility(View.INVISIBLE);
        }

        if (session.isRecording()) {
            recorderButton.setActivated(true);
        } else {
            recorderButton.setActivated(false);
        }

        // The PPT button appears only in PPT mode and is hidden while the drawing board is on.
        if (session.isPptMode() && !session.isDrawingBoardMode()) {
            pptControlButton.setVisibility(View.VISIBLE);
        } else {
            pptControlButton.setVisibility(View.GONE);
        }

        // 输入模式控制
        getHandler().removeCallbacks(refreshInputModeTask);
        // Repeated refreshes within 500 ms collapse into one applyInputState call, because the
        // pending task is removed before re-posting.
        getHandler().postDelayed(refreshInputModeTask, 500);
    }

    /**
     * Ratios come from the remote screen size over the texture view's own size, not the
     * container's, so letterboxing does not skew them. For example, a 1920x1080 remote on a
     * 960x540 texture gives 2.0 and 2.0.
     */
    private void updateScale() {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            float videoW = session.getScreenWidth();
            float videoH = session.getScreenHeight();
            if (videoW > 0 && videoH > 0) {
                float surfaceW = textureView.getWidth();
                float surfaceH = textureView.getHeight();
                if (surfaceW > 0 && surfaceH > 0) {
                    scaleX = videoW / surfaceW;
                    scaleY = videoH / surfaceH;
                    return;
                }
            }
        }

        scaleX = 1;
        scaleY = 1;
    }

    /**
     * 调整textureView的大小
     */
    private Runnable syncTextureSizeTask = new Runnable() {
        // Animates the texture from its explicit size to fill contentLayer over 150 ms. Only
        // positive layout sizes count, so a texture already at MATCH_PARENT (a negative constant)
        // is not animated. The local transform is reset right away, not when the animation ends,
        // and nothing happens once the fragment is inactive.
        @Override
        public void run() {
            if (!isActive()) {
                return;
            }
            final int layoutW = contentLayer.getWidth();
            final int layoutH = contentLayer.getHeight();
            final ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            if (layoutW > 0 && layoutH > 0 && lp.width > 0 && lp.height > 0) {
                if (lp.width != layoutW || lp.height != layoutH) {
                    // 属性动画改变大小
                    ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    ObjectAnimator widthAnim = ObjectAnimator.ofInt(wrapper, "width", lp.width, layoutW);
                    ObjectAnimator heightAnim = ObjectAnimator.ofInt(wrapper, "height", lp.height, layoutH);

                    AnimatorSet animSet = new AnimatorSet();
                    animSet.setDuration(150);
                    animSet.playTogether(widthAnim, heightAnim);
                    animSet.start();
                }
            }
            textureView.resetTransform();
        }
    };

    /**
     * 延时更新输入模式
     */
    private Runnable refreshInputModeTask = new Runnable() {
        @Override
        public void run() {
            // Skipped when the fragment is inactive or no session exists, so late posts after
            // teardown do nothing.
            if (isActive()) {
                RemoteSession session = AppGlobals.getRemoteService();
                if (session != null) {
                    applyInputState(session);
                }
            }
        }
    };

    @Override
    public boolean close() {
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("inputmetod");
        if (fragment != null) {
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    getChildFragmentManager().beginTransaction().remove(fragment).commit();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the input method fragment, and only when none is shown does the base
        // handling run.
        return close() || super.onBackPressed();
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-reads the session state whenever focus returns, so changes made while another window
        // was on top are reflected.
        if (hasFocus) {
            refreshControls();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // 创建真实的缩放脉冲
        zoom *= detector.getScaleFactor();
        zoom = Math.max(0.1f, Math.min(zoom, 10.0f));

        int step = (int) (zoom / 0.1f);
        if (step != zoomStep) {
            if (step > zoomStep) { // 放大
                sendRequest(new MsgKeyEvent(254));
            } else { // 缩小
                sendRequest(new MsgKeyEvent(255));
            }
            zoomStep = step;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isDrawingBoardMode()) {
            textureView.setScaleFocus(detector.getFocusX(), detector.getFocusY());
        }
        zoom = 1;
        zoomStep = 10;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onResize(RemoteSession client, int width, int height) {
        // Refits the letterbox for the new remote resolution, then recomputes the ratios. The fit
        // animates, so updateScale runs again through onSurfaceTextureSizeChanged as the texture
        // actually resizes.
        if (isActive()) { // 屏幕分辨率改变时上下左右黑边
            textureView.invalidate();
            fitTextureToAspect(width, height);
            updateScale();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isConnected()) {
            createRenderer();
            fitTextureToAspect(session.getScreenWidth(), session.getScreenHeight());
            updateScale();
        }
    }

    /**
     * 创建surface，来显示画面
     */
    private void createRenderer() {
        // Idempotent: it does nothing while a decoder exists or before a texture is available, so
        // every caller can invoke it freely.
        if (renderer == null && surfaceTexture != null) {
            previewSurface = new Surface(surfaceTexture);
            renderer = new LiveDecoder(previewSurface);
            renderer.start();

            if (isActive()) {
                scheduleSync();
            }
        }
    }

    /**
     * 冻结画面
     */
    private void destroyRenderer() {
        // The decoder is stopped before its Surface is released, so it never renders into a
        // released Surface.
        if (renderer != null) { // 冻结画面
            renderer.stop();
            renderer = null;
            previewSurface.release();
            if (isActive()) {
                scheduleSync();
            }
        }
    }

    private boolean hasRenderer() {
        return renderer != null;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // 黑屏
        destroyRenderer();
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSessionOpened(RemoteSession session) {
        createRenderer();
        if (session.isAndroidDevice()) {
            textureView.resetTransform();

            // 直接转发触摸事件
            textureView.setOnTouchListener(new TouchMapper(this));
        } else {
            textureView.setOnTouchListener(null);
        }

        if (contentLayer instanceof GestureTextureContainer) {
            // Child clipping inside a GestureTextureContainer is turned on only for Android remote
            // devices.
            contentLayer.setClipChildren(session.isAndroidDevice());
        }
    }

    @Override
    public void onClientJoined(RemoteSession session) {
        // This and the other session callbacks below mostly just re-sync the controls, and only
        // while the fragment is active and its views exist.
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onSpotModeChanged(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onGlassModeChanged(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onSessionClosed(RemoteSession session) {
        // 黑屏
        destroyRenderer();
    }

    @Override
    public void onClientLeft(RemoteSession client) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onBrushModeChanged(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onRecordingStateChanged(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onDrawingBoardModeChanged(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onStarted(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onStopped(RemoteSession session) {
        // On stop the PPT popup is closed before the controls are refreshed, since the PPT button
        // may become hidden.
        if (isActive()) {
            dismissPptController();
            refreshControls();
        }
    }

    @Override
    public void onPeerConnected(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onPeerDisconnected(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    public void onStateChanged(RemoteSession session, int state) {
        // State changes only close the PPT popup; button states are not refreshed here.
        if (isActive()) {
            dismissPptController();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for every decoded frame but does layout work only when the container size changes.
        // It also stops once releaseTextureListeners has cleared contentLayer.
        if (contentLayer == null || !hasRenderer()) {
            return;
        }

        int width = contentLayer.getWidth();
        int height = contentLayer.getHeight();
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            RemoteSession sessionServer = AppGlobals.getRemoteService();
            if (sessionServer != null) {
                fitTextureToAspect(sessionServer.getScreenWidth(), sessionServer.getScreenHeight());
            }

            // The Rect tag holds the toolbar's drag bounds, with left and top staying 0. For
            // example, at density 2 on a 1080x720 layer the margin is 168, giving right 912 and
            // bottom 552, and a default position of x 456, y 552 unless a dragged position was
            // saved.
            Rect r = (Rect) floatingTools.getTag();
            int margin = Math.round(getDensity() * 84);
            r.right = lastWidth - margin;
            r.bottom = lastHeight - margin;
            floatingTools.setX(prefs.getInt("floating_tools_x1", (r.left + r.right) / 2));
            floatingTools.setY(prefs.getInt("floating_tools_y1", r.bottom));
            boolean found = false;
            // The toolbar is attached to rootLayout only on the first size change and skipped
            // later if it is already a child.
            for (int i = 0, childCount = rootLayout.getChildCount(); i < childCount; i++) {
                if (rootLayout.getChildAt(i) == floatingTools) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                rootLayout.addView(floatingTools);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Fires repeatedly while fitTextureToAspect animates the size, keeping the coordinate
        // ratios in step with the visible texture.
        updateScale();
    }

    @Override
    public boolean onFullscreenToggle() {
        dismissControlPanel();
        return true;
    }

    @Override
    public boolean onKeyboardToggle() {
        // The control panel is closed first, and a second input method fragment is not added while
        // one is found by tag.
        dismissControlPanel();
        if (!isInputMethodShown()) {
            showInputMethodFragment();
        }
        return true;
    }

    @Override
    public void onShowController() {
        close();
    }

    @Override
    public void onHideController() {
    }

    @Override
    public void onClick(View v) {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session == null || !session.isConnected()) {
            return;
        }

        final int id = v.getId();
        if (AppResources.IdRes.pptControl == id) {
            showPptController(v);
        } else if (AppResources.IdRes.controlPanel == id) {
            showControlPanel(v);
        } else if (AppResources.IdRes.recorder == id) {
            showRecorder(v);
        } else if (AppResources.IdRes.palette == id) {
            showPalette(v);
        } else if (AppResources.IdRes.resources == id) {
            // 启动资源浏览
            Intent intent = new Intent(getActivity(), FileViewer.class);
            intent.putExtra("get_related_files", true);
            startActivityForResult(intent, 1);
        } else if (AppResources.IdRes.camera == id) {
            // 启动拍照功能
            pendingPhotoUri = CaptureActivityAnyOrientation.startCamera(this, 2);
        } else if (AppResources.IdRes.live == id) {
            Intent intent = new Intent(getActivity(), CameraLiveActivity.class);
            startActivity(intent);
        } else if (AppResources.IdRes.settings == id) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == AppResources.IdRes.brush) {
            session.toggleBrush();
        } else if (id == AppResources.IdRes.glass) {
            session.toggleGlass();
        } else if (id == AppResources.IdRes.spot) {
            session.toggleSpot();
        } else if (id == AppResources.IdRes.drawingBoard) {
            session.toggleDrawingBoard();
        } else if (id == AppResources.IdRes.shape) {
            session.switchSpotShape();
        } else if (id == AppResources.IdRes.clear) {
            session.clearBrush();
        }
    }

    /**
     * 投屏画面适应手机屏幕
     * 
     * @param videoWidth
     *            投屏画面宽度
     * @param videoHeight
     *            投屏画面高度
     */
    private void fitTextureToAspect(float videoWidth, float videoHeight) {
        // Cancels any pending full-size sync so it cannot undo this fit a moment later.
        getHandler().removeCallbacks(syncTextureSizeTask);
        if (SettingsActivity.keepDisplayRatio()) {
            int viewW = contentLayer.getWidth();
            int viewH = contentLayer.getHeight();
            // Unknown container or video sizes leave the texture unchanged.
            if (viewW <= 0 || viewH <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                return;
            }

            float videoAspect = videoWidth / videoHeight;
            float layoutAspect = (float) viewW / viewH;
            int width;
            int height;
            if (layoutAspect > videoAspect) { // 超宽屏
                height = viewH;
                width = (int) (height * videoAspect);
            } else { // 超级高屏
                width = viewW;
                height = (int) (width / videoAspect);
            }

            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            if (lp.width != width || lp.height != height) {
                Log.i("窗口大小调整", String.format("%dx%d->%dx%d", viewW, viewH, width, height));
                // 属性动画改变大小
                ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                // Animation starts from the current explicit size, or from the container size when
                // the layout still holds a MATCH_PARENT or WRAP_CONTENT constant.
                ObjectAnimator widthAnim = ObjectAnimator.ofInt(wrapper, "width", lp.width > 0 ? lp.width : viewW, width);
                ObjectAnimator heightAnim = ObjectAnimator.ofInt(wrapper, "height", lp.height > 0 ? lp.height : viewH, height);

                AnimatorSet animSet = new AnimatorSet();
                animSet.setDuration(150);
                animSet.playTogether(widthAnim, heightAnim);
                animSet.start();
            }
        } else { // 全屏显示时
            // Without aspect keeping the texture simply fills the container, stretching the remote
            // image.
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing arguments leave host null, which hasHost treats as no fixed server.
            host = arguments.getString("host", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutRes.fragment_main, container, false);

        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        rootLayout = rootView.findViewById(AppResources.IdRes.rootLayout);
        miracastHint = rootView.findViewById(AppResources.IdRes.miracastHint);
        recorderButton = rootView.findViewById(AppResources.IdRes.recorder);
        recorderButton.setOnClickListener(this);
        drawingBoardButton = rootView.findViewById(AppResources.IdRes.drawingBoard);
        drawingBoardButton.setOnClickListener(this);
        spotButton = rootView.findViewById(AppResources.IdRes.spot);
        spotButton.setOnClickListener(this);
        glassButton = rootView.findViewById(AppResources.IdRes.glass);
        glassButton.setOnClickListener(this);
        brushButton = rootView.findViewById(AppResources.IdRes.brush);
        brushButton.setOnClickListener(this);
        controlPanelButton = rootView.findViewById(AppResources.IdRes.controlPanel);
        controlPanelButton.setOnClickListener(this);
        pptControlButton = rootView.findViewById(AppResources.IdRes.pptControl);
        pptControlButton.setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.resources).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.camera).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.live).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.settings).setOnClickListener(this);
        // A long press on the control panel button sends a screenshot request instead of opening
        // the panel. Returning true consumes the press so the click does not follow.
        controlPanelButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 开始截屏
                RemoteSession serverService = AppGlobals.getRemoteService();
                if (serverService != null && serverService.isConnected()) {
                    sendRequest(new MsgScreenshot());

                    View view = getView();
                    if (view != null) {
                        Snackbar.make(view, AppResources.StringRes.screenshot_tip, Snackbar.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        // The 16 dp top padding goes to whichever button is topmost: the drawing-board button when
        // a host hides the recorder, otherwise the recorder.
        int margin = Math.round(16 * getDensity());

        if (hasHost()) {
            recorderButton.setVisibility(View.GONE);
            padViewTop(drawingBoardButton, margin);

            // 投屏
            if (hasHost()) {
                rootView.findViewById(AppResources.IdRes.live).setVisibility(View.GONE);
            }
        } else {
            padViewTop(recorderButton, margin);
        }

        bindTextureView((RelativeLayout) rootView.findViewById(AppResources.IdRes.contentLayer), savedInstanceState);

        // 悬浮按钮
        floatingTools = (FloatFrameLayout) inflater.inflate(AppResources.LayoutRes.floating_tools, rootLayout, false);
        (paletteButton = floatingTools.findViewById(AppResources.IdRes.palette)).setOnClickListener(this);
        (clearButton = floatingTools.findViewById(AppResources.IdRes.clear)).setOnClickListener(this);
        (shapeButton = floatingTools.findViewById(AppResources.IdRes.shape)).setOnClickListener(this);
        // The Rect is filled in onSurfaceTextureUpdated; until then every bound is 0. The toolbar
        // is inflated with rootLayout only for layout parameters and is attached later.
        floatingTools.setTag(new Rect());
        floatingTools.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View sender, int x, int y) {
                // Drag positions are clamped into the Rect, so with right 912 an x of 1000 becomes
                // 912 and an x of -20 becomes 0. The result is saved under the same keys that
                // onSurfaceTextureUpdated reads.
                Rect rect = (Rect) floatingTools.getTag();
                floatingTools.setX(Math.min(Math.max(rect.left, x), rect.right));
                floatingTools.setY(Math.min(Math.max(rect.top, y), rect.bottom));
                prefs.edit() //
                        .putInt("floating_tools_x1", (int) floatingTools.getX()) //
                        .putInt("floating_tools_y1", (int) floatingTools.getY()) //
                        .apply();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 释放引用
        releaseTextureListeners();
        dismissPalette();
        dismissRecorder();
        dismissControlPanel();
        dismissPptController();

        // 以用户主动方式关闭; a session already moved on to another host stays
        if (hasHost()) {
            RemoteSession service = AppGlobals.getRemoteService();
            if (service != null && host.equals(service.getServerAddress())) {
                service.disconnectAll();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        destroyRenderer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Matrix m = new Matrix();
        textureView.getTransform(m);

        final float[] values = new float[9];
        m.getValues(values);
        outState.putFloatArray("matrix", values);
    }

    @Override
    public void onSessionUpdate(RemoteSession session) {
        if (isActive()) {
            refreshControls();
        }
    }

    @Override
    protected void onRemoteConnected(final RemoteSession session) {
        super.onRemoteConnected(session);

        session.addSessionUpdateListener(this);
        session.addClientListener(this);
        session.addSessionListener(this);
        session.addStateChangeListener(this);
        session.addServerEventListener(this);
        session.addScreenListener(this);
        session.addPeerListener(this);
        session.addMarkerListener(new Marker() {
        });

        refreshControls();
        scheduleSync();

        if (hasHost()) {
            session.setServerHost(host);
        }
    }

    /**
     * Clearing contentLayer is what stops onSurfaceTextureUpdated from touching views after they
     * are destroyed.
     */
    private void releaseTextureListeners() {
        contentLayer = null;
        textureView.setOnGestureListener(null);
        textureView.setOnScaleGestureListener(null);
        textureView.setOnRotateGestureListener(null);
    }

    @Override
    public boolean onRotation(RotationGestureDetector detector) {
        rotateAccum += detector.getRotation();
        if (Math.abs(rotateAccum) >= 15) {
            sendRequest(new MsgRotateEvent(rotateAccum));
            rotateAccum = 0;
        }
        return true;
    }

    @Override
    public boolean onRotationBegin(RotationGestureDetector detector) {
        rotateAccum = 0;
        return true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
    }

    @Override
    public boolean onColorPicked(int color) {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            session.setBrushColor(color);
        }

        dismissPalette();
        return true;
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    public void onScroll(float dx, float dy) {
        if (Math.abs(dy) > Math.abs(dx)) {
            sendRequest(new MsgMouseEvent(5, 0, scaleY * dy));
        }
    }

    @Override
    public void onClearPath() {
        pathView.clearPath();
        pathView.invalidate();
    }

    @Override
    public void onStrokeStart(float localX, float localY, float remoteX, float remoteY, float strokeWidth) {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isBrushMode()) {
            brushActive = true;
            brushWidth = strokeWidth;
            pathView.setColor(session.getBrushColor());
            pathView.setStrokeWidth(brushWidth * textureView.getSurfaceScale() / scaleX);
            pathView.setAlpha(128);
        } else {
            brushActive = false;
        }

        if (brushActive) {
            pathView.startPath(localX, localY);
            // Each stroke starts a new point list, with the first point converted into remote
            // coordinates.
            brushPoints.clear();
            brushPoints.add(scaleX * remoteX);
            brushPoints.add(scaleY * remoteY);
        }
    }

    @Override
    public void onStrokeMove(float localX, float localY, float remoteX, float remoteY) {
        if (brushActive) {
            pathView.addPoint(localX, localY);
            brushPoints.add(scaleX * remoteX);
            brushPoints.add(scaleY * remoteY);
        }
    }

    @Override
    public void onStrokeEnd(float localX, float localY, float remoteX, float remoteY) {
        if (brushActive) {
            pathView.endPath(localX, localY);
            brushPoints.add(scaleX * remoteX);
            brushPoints.add(scaleY * remoteY);

            MsgBrush msg = new MsgBrush(4);
            msg.pointList = brushPoints;
            msg.pointRadius = brushWidth / 2;
            sendRequest(msg);
        }
    }

    @Override
    public void onTouchDown(float localX, float localY, float remoteX, float remoteY) {
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isBrushMode()) {
            penDown = true;
            pathView.setColor(session.getBrushColor());
            pathView.setStrokeWidth(session.getBrushWidth() * textureView.getSurfaceScale() / scaleX);
            pathView.setAlpha(255);
            pathView.startPath(localX, localY);
        } else {
            penDown = false;
        }

        MsgMotionEvent event = new MsgMotionEvent(MotionEvent.ACTION_DOWN, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onTouchMove(float localX, float localY, float remoteX, float remoteY) {
        if (penDown) {
            pathView.addPoint(localX, localY);
        }

        MsgMotionEvent event = new MsgMotionEvent(MotionEvent.ACTION_MOVE, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onTouchUp(float localX, float localY, float remoteX, float remoteY) {
        if (penDown) {
            pathView.endPath(localX, localY);
        }

        MsgMotionEvent event = new MsgMotionEvent(MotionEvent.ACTION_UP, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onMouseRelease(float localX, float localY, float remoteX, float remoteY) {
        MsgMouseEvent event = new MsgMouseEvent(3, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onMousePress(float localX, float localY, float remoteX, float remoteY) {
        MsgMouseEvent event = new MsgMouseEvent(1, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onMouseMove(float localX, float localY, float remoteX, float remoteY) {
        MsgMouseEvent event = new MsgMouseEvent(2, scaleX * remoteX, scaleY * remoteY);
        event.absolute = true;
        sendRequest(event);
    }

    @Override
    public void onNextPage() { // 调到后面一页
        if (SettingsActivity.isTabletMode() && !drawingBoardButton.isActivated()) {
            sendRequest(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_DOWN));
        }
    }

    @Override
    public void onPreviousPage() { // 调到前面一页
        if (SettingsActivity.isTabletMode() && !drawingBoardButton.isActivated()) {
            sendRequest(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_UP));
        }
    }

    /**
     * The panel is 348 dp tall, or 100 dp for Android remote devices. It is centred vertically on
     * the anchor, so a 48 px anchor with a 696 px panel gives a y offset of -324.
     */
    private void showControlPanel(final View anchor) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View contentView = inflater.inflate(AppResources.LayoutRes.view_control_panel, null);
        int height = Math.round(348 * getDensity());

        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null && session.isAndroidDevice()) {
            height = Math.round(100 * getDensity());
        }

        controlPanelPopup = new PopupPanel(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, height);
        controlPanelPopup.setBackgroundResource(AppResources.DrawableRes.bg_control_panel);
        controlPanelPopup.setArrowPosition(PopupPanel.Position.RIGHT);
        controlPanelPopup.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - controlPanelPopup.getArrowHeight(), (anchor.getHeight() - height) / 2);
    }

    /**
     * The recorder popup sits beside the anchor, aligned to the anchor's top.
     */
    private void showRecorder(final View anchor) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View contentView = inflater.inflate(AppResources.LayoutRes.view_media_recorder, null);
        recorderPopup = new PopupPanel(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recorderPopup.setBackgroundResource(AppResources.DrawableRes.bg_recorder);
        recorderPopup.setArrowPosition(PopupPanel.Position.RIGHT);
        recorderPopup.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - recorderPopup.getArrowHeight(), anchor.getTop());
    }

    /**
     * While the full-width bottom panel is open, the PPT button moves down by its own height. Its
     * original Y is kept in the tag and restored on dismiss.
     */
    private void showPptController(final View anchor) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View contentView = inflater.inflate(AppResources.LayoutRes.view_ppt_controller, null);
        pptPopup = new PopupPanel(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pptPopup.setBackgroundResource(AppResources.DrawableRes.bg_ppt_controller);
        pptPopup.showAtLocation(anchor, Gravity.START | Gravity.BOTTOM, 0, 0);
        pptControlButton.setTag(pptControlButton.getY());
        pptControlButton.setY(pptControlButton.getY() + pptControlButton.getHeight());
        pptPopup.setPanelCallback(new PopupPanel.PanelCallback() {
            @Override
            public void onDismissed() {
                pptControlButton.setY((Float) pptControlButton.getTag());
            }
        });
    }

    /**
     * Width runs from 0 to 24 on the bar. It is sent only on release, and a value below 2 snaps to
     * 2 both on the bar and in the session. The bar starts at the session's current width.
     */
    private void showPalette(final View anchor) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View contentView = inflater.inflate(AppResources.LayoutRes.view_palette, null);
        SeekBar seekBar = contentView.findViewById(AppResources.IdRes.seekBar);
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int width = Math.max(2, seekBar.getProgress()); // 最小2个像素
                seekBar.setProgress(width);

                RemoteSession session = AppGlobals.getRemoteService();
                if (session != null) {
                    session.setBrushWidth(width);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            seekBar.setProgress(session.getBrushWidth());
        }

        final int width = Math.round(320 * getDensity());
        final int height = Math.round(256 * getDensity());
        palettePopup = new PopupPanel(contentView, width, height);
        palettePopup.setBackgroundResource(AppResources.DrawableRes.bg_palette);
        palettePopup.setArrowPosition(PopupPanel.Position.BOTTOM);
        // Centred horizontally on the anchor and placed above it. For example, at density 2 a 640
        // px panel over a 96 px anchor shifts x by -272.
        palettePopup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, -height - palettePopup.getArrowHeight()); // 显示在锚点上方
    }

    /**
     * Grows the height and the top padding by the same amount, so the content keeps its size and
     * moves down.
     */
    private void padViewTop(View view, final int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height += height;
        view.setLayoutParams(lp);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Attaches this fragment as texture, gesture and eraser listener, then restores the saved
     * local transform when a full nine-value matrix is present.
     */
    private void bindTextureView(RelativeLayout contentLayer, Bundle savedInstanceState) {
        this.contentLayer = contentLayer;

        // 投屏触摸监听
        textureView = contentLayer.findViewById(AppResources.IdRes.textureView);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnGestureListener(this);
        textureView.setOnEraserListener(this);
        pathView = contentLayer.findViewById(AppResources.IdRes.pathView);

        if (savedInstanceState != null) {
            float[] values = savedInstanceState.getFloatArray("matrix");
            if (values != null && values.length == 9) {
                Matrix matrix = new Matrix();
                matrix.setValues(values);
                textureView.setTransform(matrix);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) { // 资源浏览
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getParcelableExtra("uri"); // 即将展示的文件
                Log.d("file", uri.toString());

                Parcelable[] parcelables = intent.getParcelableArrayExtra("related_uris");
                if (parcelables != null) {
                    RemoteSession service = AppGlobals.getRemoteService();
                    if (service != null && !service.isDrawingBoardMode()) { // 播放相册
                        Uri[] array = new Uri[parcelables.length];
                        for (int i = 0; i < parcelables.length; i++) {
                            array[i] = (Uri) parcelables[i];
                        }
                        service.playAlbum(array, uri);
                    } else { // 在线显示
                        FileViewer.sendUriAuto(uri);
                    }
                } else { // 在线显示
                    FileViewer.sendUriAuto(uri);
                }
            }
        } else if (requestCode == 2) { // 拍照
            if (resultCode == Activity.RESULT_OK && pendingPhotoUri != null) {
                // 显示到媒体库
                FileUtils.scanFile(AppGlobals.getApplication(), new File(pendingPhotoUri.getPath()));

                // 修正被旋转的图片
                File pending = new File(pendingPhotoUri.getPath());
                if (pending.exists()) {
                    int rotation = ImageUtils.getExifRotation(pending.getAbsolutePath());
                    if (rotation != 0) {
                        Log.e("图片旋转了", rotation + "度");

                        Bitmap bitmap = ImageUtils.decodeBitmap(AppGlobals.getApplication(), pending);

                        if (bitmap != null) {
                            Bitmap newBitmap = ImageUtils.rotate(bitmap, rotation);
                            if (newBitmap != null) {
                                // Only a distinct rotated bitmap is written, as a JPEG under .temp
                                // named by nanoTime. On success the pending URI points to that
                                // copy.
                                if (bitmap != newBitmap) {
                                    File savedFile = ImageUtils.saveBitmap(newBitmap, new File(AppGlobals.getAppDir(), ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                    if (savedFile != null && savedFile.exists()) {
                                        pendingPhotoUri = Uri.fromFile(savedFile);
                                    }
                                }
                            }
                            ImageUtils.recycle(newBitmap);

                            ImageUtils.recycle(bitmap);
                        }
                    }
                }

                // 剪切图片
                File cropDir = new File(AppGlobals.getAppDir(), "Crop");
                // The crop output keeps the last path segment of the current pending URI, so a
                // rotated copy produces a crop named after its nanoTime file.
                if (cropDir.isDirectory() || cropDir.mkdirs()) {
                    File dst = new File(cropDir, pendingPhotoUri.getLastPathSegment());
                    Crop.of(pendingPhotoUri, Uri.fromFile(dst)).start(this.getActivity(), this);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file's URI is read from the result extra and ignored when absent.
                Uri photoUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (photoUri != null) {
                    Log.d("photo", photoUri.toString());

                    // 显示到媒体库
                    FileUtils.scanFile(AppGlobals.getApplication(), new File(photoUri.getPath()));

                    FileViewer.sendUriAuto(photoUri);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // A crop error is only logged; nothing is shown or sent.
                Log.e("Crop photo", intent.toString());
            }
        }
    }
}
