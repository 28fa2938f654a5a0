/*
 * A floating overlay window with a screen-sharing toggle and a brush button, added to and removed
 * from the WindowManager by attachView and detachView. The attached flag makes repeated calls to
 * either one do nothing. Dragging the FloatFrameLayout reports new coordinates to
 * onUpdateViewPosition, which moves the window. refreshButtons sets icons and visibility from the
 * session's sharing and busy state and from DrawingOverlay. It runs on attach, on a brush click,
 * and when the drawing panel is dismissed.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.common.util.ScreenUtils;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupPanel;

final class GlobalToolsOverlay implements View.OnClickListener, FloatFrameLayout.OnUpdateViewPositionListener {
    private final View rootView;
    private final WindowManager.LayoutParams layoutParams;
    private final View brushButton;
    private final ImageView miracastButton;
    private boolean attached;

    GlobalToolsOverlay() {
        Context context = AppGlobals.getApplication();

        layoutParams = new WindowManager.LayoutParams();
        Point screenSize = ScreenUtils.getScreenSize(context);
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_PHONE.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Starts two button widths left of the right edge, halfway down. For example, a width of
        // 1080 and a button size of 96 give x = 888.
        layoutParams.x = screenSize.x - (context.getResources().getDimensionPixelSize(AppResources.DimenRes.menu_button_size) * 2);
        layoutParams.y = screenSize.y / 2;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input keeps going to the window underneath; in-screen layout lets
        // the coordinates cover the full screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        rootView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.view_global_tools, null);
        miracastButton = rootView.findViewById(AppResources.IdRes.miracast);
        miracastButton.setOnClickListener(this);
        brushButton = rootView.findViewById(AppResources.IdRes.brush);
        brushButton.setOnClickListener(this);

        // 配置悬浮容器
        View floatingView = rootView.findViewById(AppResources.IdRes.floatingView);
        // Only a FloatFrameLayout reports drags; with any other view the window stays where it was
        // placed.
        if (floatingView != null && (floatingView instanceof FloatFrameLayout)) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    void attachView() {
        if (!attached) {
            WindowManager wm = (WindowManager) AppGlobals.getApplication().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(rootView, layoutParams);
            }
            attached = true;
            refreshButtons();
        }
    }

    @Override
    public void onUpdateViewPosition(View view, int x, int y) {
        // The drag position is kept in layoutParams, so a later attachView adds the window where
        // it was last dragged.
        layoutParams.x = x;
        layoutParams.y = y;
        WindowManager wm = (WindowManager) AppGlobals.getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(rootView, layoutParams);
        }
    }

    void refreshButtons() {
        if (rootView != null) {
            RemoteSession sessionService = AppGlobals.getRemoteService();
            if (sessionService != null) {
                // While sharing, both buttons are made INVISIBLE, which keeps their space, as long
                // as the drawing overlay shows. When not sharing, the brush is removed and the
                // share button is also removed while the session is busy.
                if (sessionService.isSharing()) {
                    miracastButton.setImageResource(AppResources.DrawableRes2.ic_circle_miracast_activated);
                    if (DrawingOverlay.isShowing()) {
                        miracastButton.setVisibility(View.INVISIBLE);
                        brushButton.setVisibility(View.INVISIBLE);
                    } else {
                        miracastButton.setVisibility(View.VISIBLE);
                        brushButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    miracastButton.setImageResource(AppResources.DrawableRes2.ic_circle_miracast);
                    miracastButton.setVisibility(sessionService.isBusy() ? View.GONE : View.VISIBLE);
                    brushButton.setVisibility(View.GONE);
                }
            }
            // Must stay last: outside debug builds it hides the share button whatever the session
            // state set above.
            if (!AppGlobals.isDebug()) {
                miracastButton.setVisibility(View.GONE);
            }
        }
    }

    void detachView() {
        if (attached) {
            WindowManager wm = (WindowManager) AppGlobals.getApplication().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(rootView);
            }
            attached = false;
            // Detaching also hides any drawing overlay opened from the brush button.
            DrawingOverlay.hide();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == brushButton) {
            // The dismiss callback restores the buttons once drawing ends; the immediate refresh
            // hides them while the panel is showing.
            DrawingOverlay.show(new PopupPanel.PanelCallback() {
                @Override
                public void onDismissed() {
                    refreshButtons();
                }
            });
            refreshButtons();
        } else if (v == miracastButton) {
            RemoteSession sessionService = AppGlobals.getRemoteService();
            if (sessionService != null) {
                // While sharing, the app's launch activity is brought forward before the toggle.
                // NEW_TASK is needed because this is an application context, and CLEAR_TOP reuses
                // an existing instance. The toggle runs whether or not sharing was on.
                if (sessionService.isSharing()) {
                    Context context = v.getContext().getApplicationContext();
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(launchIntent);
                    }
                }
                sessionService.toggleSharing();
            }
        }
    }
}
