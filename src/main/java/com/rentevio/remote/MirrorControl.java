/*
 * Starts and stops mirroring through the remote session. If the service is bound, startCapture
 * hands the projection to the session and connects to the host at once; otherwise it leaves a
 * callback in AppGlobals that does the same when the service is ready. In either case it asks for
 * binding.
 */
package com.rentevio.remote;

import android.media.projection.MediaProjection;

public class MirrorControl {

    public static void startCapture(String host, MediaProjection projection) {
        RemoteSession remote = AppGlobals.getRemoteService();
        if (remote != null) {
            remote.setProjectionSource(projection);
            remote.connect(host, 1);
        } else {
            AppGlobals.setConnectListener(new AppGlobals.ServiceCallback() {
                @Override
                public void onReady(RemoteSession remote) {
                    remote.setProjectionSource(projection);
                    remote.connect(host, 1);
                }
            });
        }
        AppGlobals.bindRemoteService();// Bind remote service
    }

    public static void stopCapture() {
        // Clearing the callback first keeps a bind that finishes later from starting a connection
        // after capture was stopped.
        AppGlobals.setConnectListener(null);
        RemoteSession remote = AppGlobals.getRemoteService();
        if (remote != null) {
            remote.disconnectAll();
        }
    }
}
