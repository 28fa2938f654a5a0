package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.comm.net.msg.Message2;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.student.App;
import com.remote.core.Peer;

/**
 * A task the teacher switches on and off with MsgSwitchButton (and MsgSwitchButtonState): while it
 * is on, a window of its own shows over every screen. A full-screen window takes every touch and
 * key; a small one only its own touches. The session's end switches it off.
 */
abstract class SwitchButtonHandler extends FeatureModule {
    private final int taskId;
    private final int layout;
    private final boolean fullScreen;
    private View view;
    private boolean showing;

    SwitchButtonHandler(int taskId, int layout, boolean fullScreen) {
        this.taskId = taskId;
        this.layout = layout;
        this.fullScreen = fullScreen;
    }

    protected abstract boolean isActivated(MsgSwitchButtonState state);

    /**
     * The window's view, once, before it first shows.
     */
    protected void onViewCreated(View view) {
    }

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (message instanceof MsgSwitchButton && ((MsgSwitchButton) message).taskId == taskId) {
            int action = ((MsgSwitchButton) message).action;
            if (action == MsgSwitchButton.ACTION_REQ_OPEN || action == MsgSwitchButton.ACTION_REQ_CLOSE) {
                setShown(action == MsgSwitchButton.ACTION_REQ_OPEN);
            }
            return true;
        }
        if (message instanceof MsgSwitchButtonState) {
            // every task's flag is in it: the other handlers see it too
            setShown(isActivated((MsgSwitchButtonState) message));
        }
        return false;
    }

    @Override
    public void stop(Context context) {
        setShown(false);
    }

    protected void setShown(boolean shown) {
        Context context = App.getInstance();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (shown && !showing) {
            if (view == null) {
                // inflated against a parent, so that the layout's own size is kept
                view = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
                onViewCreated(view);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.CENTER;
            params.width = view.getLayoutParams().width;
            params.height = view.getLayoutParams().height;
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | (fullScreen
                    ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            try {
                windowManager.addView(view, params);
                showing = true;
            } catch (RuntimeException e) {
                // no overlay permission
                Log.w("SwitchButtonHandler", e);
            }
        } else if (!shown && showing) {
            windowManager.removeView(view);
            showing = false;
        }
    }
}
