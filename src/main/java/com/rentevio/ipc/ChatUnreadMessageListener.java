/*
 * Carries an unread-message count across a Binder connection as a callback. A caller holding a
 * Proxy writes the descriptor token and the int into a Parcel and sends transaction code 1; the
 * receiving Stub checks the token, reads the int and passes it to its own onUnreadMessage.
 * Stub.asInterface picks the side to use: the local object when the binder lives in this process,
 * and a Proxy otherwise.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 聊天的未读消息监听器
 */
public interface ChatUnreadMessageListener extends IInterface
{
    /**
     * Called on the receiving side with the count taken straight from the parcel; no range check
     * is made, so zero or negative values arrive as sent.
     */
    void onUnreadMessage(int count) throws RemoteException;

    abstract class Stub extends Binder implements ChatUnreadMessageListener
    {
        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface on the same
            // binder returns it and in-process callers skip the Proxy.
            this.attachInterface(this, "com.rentevio.core.IChatUnreadMessageListener");
        }

        public IBinder asBinder()
        {
            return this;
        }

        public static ChatUnreadMessageListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.rentevio.core.IChatUnreadMessageListener");
            if (iface != null && iface instanceof ChatUnreadMessageListener)
            {
                return (ChatUnreadMessageListener) iface;
            }
            // No local object is registered under that descriptor, so calls must be marshalled
            // through the remote binder.
            return new ChatUnreadMessageListener.Stub.Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case 1:
                {
                    data.enforceInterface("com.rentevio.core.IChatUnreadMessageListener");
                    int _arg0 = data.readInt();
                    onUnreadMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.rentevio.core.IChatUnreadMessageListener");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ChatUnreadMessageListener
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            public void onUnreadMessage(int count) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.IChatUnreadMessageListener");
                    data.writeInt(count);
                    // Flags 0 makes this a blocking two-way call. readException then rethrows any
                    // exception the Stub side reported, which is why the Stub writes its
                    // no-exception header before returning.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }
        }
    }
}
