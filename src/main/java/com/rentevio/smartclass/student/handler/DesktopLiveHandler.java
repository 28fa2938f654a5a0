package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.content.Intent;

import com.comm.net.msg.Message2;
import com.remote.core.Peer;
import com.rentevio.remote.AppGlobals;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.DesktopLiveActivity;

/**
 * Opens and closes the teacher's desktop live stream. MsgSwitchButton TASK_DESKTOP_LIVE (or the
 * flag in MsgSwitchButtonState) opens DesktopLiveActivity on the teacher's address at the stream
 * port (AppGlobals.portMain); closing it, or the session's end, finishes the screen.
 */
public class DesktopLiveHandler extends FeatureModule {
    private boolean shown;

    /**
     * host is the teacher's address (the session id of its messages); null closes the screen.
     */
    private void show(Context context, String host) {
        if ((host != null) == shown) {
            return;
        }
        shown = host != null;
        if (host == null) {
            BaseActivity.launchClearingTask(context, DesktopLiveActivity.class);
            return;
        }
        Intent intent = new Intent(context, DesktopLiveActivity.class);
        intent.putExtra("host", host);
        intent.putExtra("port", AppGlobals.portMain);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void stop(Context context) {
        show(context, null);
    }

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (message instanceof MsgSwitchButton && ((MsgSwitchButton) message).taskId == MsgSwitchButton.TASK_DESKTOP_LIVE) {
            int action = ((MsgSwitchButton) message).action;
            if (action == MsgSwitchButton.ACTION_REQ_OPEN || action == MsgSwitchButton.ACTION_REQ_CLOSE) {
                show(App.getInstance(), action == MsgSwitchButton.ACTION_REQ_OPEN ? sessionId : null);
            }
            return true;
        }
        if (message instanceof MsgSwitchButtonState) {
            // every task's flag is in it: the other handlers see it too
            show(App.getInstance(), ((MsgSwitchButtonState) message).taskDesktopLiveActivated ? sessionId : null);
        }
        return false;
    }
}
