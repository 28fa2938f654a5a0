package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.content.Intent;

import com.comm.net.msg.Message2;
import com.remote.core.Peer;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgSessionState;
import com.rentevio.remote.RemoteDisplay;
import com.rentevio.remote.RemoteSessionBinder;
import com.rentevio.remote.TextEditorActivity;
import com.rentevio.smartclass.student.App;

/**
 * Opens the remote display of the host the teacher names. The teacher's MsgSessionState goes to
 * the session; when it names a new host, RemoteDisplay opens on it, and when it names none (or the
 * session ends) the display is closed: RemoteDisplay finishes on an intent without a host. A
 * MsgEditText opens the text editor on the peer's text.
 */
public class RemoteDisplayHandler extends FeatureModule {
    private boolean displayed;

    private void show(Context context, String host) {
        Intent intent = new Intent(context, RemoteDisplay.class);
        if (host != null) {
            intent.putExtra("host", host);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        displayed = host != null;
    }

    @Override
    public void stop(Context context) {
        if (displayed) {
            show(context, null);
        }
    }

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (message instanceof MsgEditText) {
            // the peer's text to edit here; the editor sends it back as MsgEditText
            Intent intent = new Intent(App.getInstance(), TextEditorActivity.class);
            intent.putExtra("content", ((MsgEditText) message).content);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            App.getInstance().startActivity(intent);
            return true;
        }
        if (!(message instanceof MsgSessionState)) {
            return false;
        }
        MsgSessionState state = (MsgSessionState) message;
        RemoteSessionBinder session = (RemoteSessionBinder) App.getRemoteService();
        if (session != null) {
            String shown = session.getServerAddress();
            session.applyState(state);
            if (state.host != null && !state.host.equals(shown)) {
                show(App.getInstance(), state.host);
            } else if (state.host == null && displayed) {
                show(App.getInstance(), null);
            }
        }
        return true;
    }
}
