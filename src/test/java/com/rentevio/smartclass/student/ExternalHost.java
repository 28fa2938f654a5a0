/*
 * Wraps a raw IBinder so tests can drive the external-controller interface by transaction code and
 * collect the callbacks it sends back. call marshals the token and arguments, makes the
 * transaction and unwraps the reply; the two listener stubs are passed as arguments, and each
 * appends to events, which tests poll and compare by position.
 */
package com.rentevio.smartclass.student;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rentevio.ipc.ChatUnreadMessageListener;
import com.rentevio.ipc.ConnectionStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host launcher's side of com.rentevio.core.IExternalController, as another app holds it: each
 * call writes the interface token, the arguments and the code on the binder that bindService gave,
 * and the listeners record the callbacks they get.
 */
public class ExternalHost {
    /**
     * Codes must match the service's transaction numbers; 12 has no constant here.
     */
    public static final int START = 1;
    public static final int IS_CONNECTED = 2; // a user is saved
    public static final int LOGIN = 3; // account, name, photo url, class id, class name
    public static final int STOP = 4; // clears the session, leaves the class
    public static final int SEND_MESSAGE = 5; // sets the alias
    public static final int SEND_COMMAND = 6; // sets the photo url
    public static final int IS_SCREEN_ON = 7; // logged in
    public static final int IS_LOCKED = 8; // marks logged in
    public static final int IS_PLAYING = 9; // marks logged out, leaves the class
    public static final int IS_MIC_ON = 10; // in class
    public static final int ADD_CONNECTION_STATE_LISTENER = 11;
    public static final int ADD_CHAT_UNREAD_MESSAGE_LISTENER = 13;
    public static final int RESET = 14; // marks all chat read
    public static final int GET_STATUS = 15; // unread chat messages

    private final IBinder binder;
    /**
     * Synchronized because callbacks may come on other threads while a test reads it; tests index
     * it, so arrival order matters.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public final ConnectionStateListener connectionListener = new ConnectionStateListener.Stub() {
        @Override
        public void onConnected() {
            events.add("onConnected");
        }

        @Override
        public void onDisconnected() {
            events.add("onDisconnected");
        }
    };

    public final ChatUnreadMessageListener unreadListener = new ChatUnreadMessageListener.Stub() {
        @Override
        public void onUnreadMessage(int count) {
            events.add("onUnreadMessage(" + count + ")");
        }
    };

    public ExternalHost(IBinder binder) {
        this.binder = binder;
    }

    /**
     * Calls with String or listener arguments; returns the int (or boolean 1/0) the call answers, else 0.
     */
    public int call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.rentevio.core.IExternalController");
            // Arguments go out in the order given; anything that is not a listener is cast to
            // String, so other types throw ClassCastException and null is written as a null
            // string.
            for (Object arg : args) {
                if (arg instanceof IInterface) {
                    data.writeStrongBinder(((IInterface) arg).asBinder());
                } else {
                    data.writeString((String) arg);
                }
            }
            // Flags 0 makes a two-way call that waits for the reply.
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before a result is read.
            reply.readException();
            // A call with no result leaves the reply empty, so 0 is returned; a boolean true reads
            // as 1.
            return reply.dataAvail() > 0 ? reply.readInt() : 0;
        } finally {
            // Both parcels go back to the pool even when the call throws.
            reply.recycle();
            data.recycle();
        }
    }
}
