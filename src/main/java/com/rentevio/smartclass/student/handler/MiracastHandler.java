package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.comm.net.msg.Message2;
import com.remote.core.Peer;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.remote.MirrorControl;
import com.rentevio.remote.ScreenMirror;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.ProjectionListener;
import com.rentevio.smartclass.student.StudentController;

/**
 * Starts and stops screen mirroring (Miracast) when the teacher asks: MsgSessionCommand
 * "startCapture" (uris[0]: the host to show this screen on) and "stopCapture", named after the
 * MirrorControl calls they make. The screen capture is the service's, asked of the student when
 * there is none yet; while mirroring, this screen goes to the peer as a live stream. The end of the
 * class ends the stream.
 */
public class MiracastHandler extends FeatureModule {
    private ScreenMirror mirror;
    private String host;

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (!(message instanceof MsgSessionCommand)) {
            return false;
        }
        MsgSessionCommand command = (MsgSessionCommand) message;
        if ("startCapture".equals(command.command) && command.uris != null && command.uris.length > 0) {
            startCapture(command.uris[0]);
            return true;
        }
        if ("stopCapture".equals(command.command)) {
            stop(null);
            return true;
        }
        return false;
    }

    private void startCapture(final String target) {
        final StudentController student = App.getRemoteService();
        if (student == null) {
            return;
        }
        host = target;
        student.addProjectionListener(new ProjectionListener() {
            @Override
            public void onProjectionReady(MediaProjection projection) {
                // A stop, or another host, since the request ends this one.
                if (!target.equals(host)) {
                    return;
                }
                stopMirror();
                MirrorControl.startCapture(target, projection);
                mirror = new ScreenMirror(student);
                try {
                    mirror.start(App.getInstance(), projection);
                } catch (Exception e) {
                    Log.e("MiracastHandler", "mirroring failed", e);
                    stopMirror();
                }
            }
        });
    }

    private boolean stopMirror() {
        if (mirror == null) {
            return false;
        }
        mirror.stop();
        mirror = null;
        return true;
    }

    @Override
    public void stop(Context context) {
        host = null;
        if (stopMirror()) {
            MirrorControl.stopCapture();
        }
    }
}
