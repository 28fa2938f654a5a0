package com.rentevio.smartclass.student.handler;

import android.content.Context;

import com.comm.net.msg.Message2;
import com.remote.core.MessageHandler;
import com.remote.core.Peer;

/**
 * A feature the teacher starts. RemoteControlService adds it to its session binder, starts it when
 * the student has joined a class and stops it when the session ends. It sees, on the main thread,
 * each teacher message the service does not handle itself, and returns true for those it takes.
 */
public abstract class FeatureModule implements MessageHandler {

    public void start(Context context) {
    }

    public void stop(Context context) {
    }

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        return false;
    }
}
