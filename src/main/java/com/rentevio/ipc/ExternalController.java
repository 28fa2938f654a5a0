/*
 * Defines the control surface that another process drives over Binder. It covers starting,
 * stopping and resetting, status queries, login details, message and command strings, and
 * registration of three listener callbacks. Stub.onTransact maps each transaction code to one
 * method, reads arguments from the parcel in a fixed order, and writes a no-exception header
 * followed by any result. Boolean results go out as int 1 or 0, and getStatus goes out as a raw
 * int. Listener registration reads a binder and wraps it with the matching listener's
 * Stub.asInterface, giving the implementation an object whose calls are sent to the binder the
 * caller passed.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 外部控制代理
 */
public interface ExternalController extends IInterface
{
    void start();

    void stop();

    /**
     * Sent unchanged as the int result of transaction 15; its values are defined by the
     * implementation.
     */
    int getStatus();

    void reset();

    boolean isPlaying();

    boolean isScreenOn();

    boolean isLocked();

    boolean isMicOn();

    /**
     * The five strings travel as transaction 3 in exactly this parameter order. Any of them may
     * arrive null, since readString yields null for a string written as null.
     */
    void login(final String account,
               final String name,
               final String photoUrl,
               final String classId,
               final String className);

    void sendMessage(final String content);

    void sendCommand(final String cmd);

    boolean isConnected();

    void addConnectionStateListener(final ConnectionStateListener listener);

    void addSystemActionListener(final SystemActionListener listener);

    void addChatUnreadMessageListener(final ChatUnreadMessageListener listener);

    abstract class Stub extends Binder implements ExternalController
    {
        public Stub()
        {
            this.attachInterface(this, "com.rentevio.core.IExternalController");
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Codes do not follow declaration order: for example, 2 is isConnected, 4 is stop and 15
         * is getStatus. A caller must use these numbers, not positions in the interface.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case 1:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    start();
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    // Boolean replies are encoded as 1 or 0 after the no-exception header, so the
                    // reading side has to consume the header first.
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                }
                case 3:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    final String account = data.readString();
                    final String name = data.readString();
                    final String photoUrl = data.readString();
                    final String classId = data.readString();
                    final String className = data.readString();
                    login(account, name, photoUrl, classId, className);
                    reply.writeNoException();
                    return true;
                }
                case 4:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case 5:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    final String _arg0 = data.readString();
                    sendMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 6:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    final String _arg0 = data.readString();
                    sendCommand(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 7:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    boolean isScreenOn = isScreenOn();
                    reply.writeNoException();
                    reply.writeInt(isScreenOn ? 1 : 0);
                    return true;
                }

                case 8:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    boolean isLocked = isLocked();
                    reply.writeNoException();
                    reply.writeInt(isLocked ? 1 : 0);
                    return true;
                }

                case 9:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    boolean isPlaying = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(isPlaying ? 1 : 0);
                    return true;
                }
                case 10:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    boolean isMicOn = isMicOn();
                    reply.writeNoException();
                    reply.writeInt(isMicOn ? 1 : 0);
                    return true;
                }
                case 11:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    // readStrongBinder returns the callback binder the caller wrote. asInterface
                    // turns it into a Proxy when it comes from another process, or into null when
                    // the caller sent none, and addConnectionStateListener receives that value.
                    final ConnectionStateListener _arg0 = ConnectionStateListener.Stub.asInterface(data.readStrongBinder());
                    addConnectionStateListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 12:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    final SystemActionListener _arg0 = SystemActionListener.Stub.asInterface(data.readStrongBinder());
                    addSystemActionListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 13:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    final ChatUnreadMessageListener _arg0 = ChatUnreadMessageListener.Stub.asInterface(data.readStrongBinder());
                    addChatUnreadMessageListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 14:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    reset();
                    reply.writeNoException();
                    return true;
                }
                case 15:
                {
                    data.enforceInterface("com.rentevio.core.IExternalController");
                    // The status int is written as is, with no mapping.
                    int status = getStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                {
                    // Answers Binder's descriptor query with the interface name, without a token
                    // check.
                    reply.writeString("com.rentevio.core.IExternalController");
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which runs none of the
            // controller methods.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
