/*
 * Sends messages to a session's peer and exposes the Android Context and the local IP address to
 * message handlers.
 */
package com.comm.net;

import android.content.Context;

import com.comm.net.msg.Message2;

/**
 * Sends messages to the peer a session is connected to; target null means the server itself.
 */
public interface MessageChannel {
    void send(String target, Message2 msg);

    Context getContext();

    /**
     * The address of this device that discovery listens on.
     */
    String getLocalIp();
}
