/*
 * Reports connection up and down events through a Binder callback made of two calls with no
 * arguments. onConnected travels as transaction code 1 and onDisconnected as code 2, each carrying
 * only the descriptor token. The Proxy sends these codes to a remote binder and waits for the
 * reply header, while the Stub's onTransact checks the token and runs the matching method on the
 * implementing object. Both sides must keep the same code-to-method mapping and descriptor string,
 * or calls land on the wrong method or fail the token check.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectionStateListener extends IInterface
{
    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    abstract class Stub extends Binder implements ConnectionStateListener
    {
        public Stub()
        {
            this.attachInterface(this, "com.rentevio.core.IConnectionStateListener");
        }

        public IBinder asBinder()
        {
            return this;
        }

        public static ConnectionStateListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // When the binder is in this process, this returns the object registered in the Stub
            // constructor, so no parcels are built for in-process callers.
            IInterface iface = obj.queryLocalInterface("com.rentevio.core.IConnectionStateListener");
            if (iface != null && iface instanceof ConnectionStateListener)
            {
                return (ConnectionStateListener) iface;
            }
            return new ConnectionStateListener.Stub.Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case 1:
                {
                    // enforceInterface throws if the caller's token does not match this
                    // descriptor, so the method runs only for parcels written for this interface.
                    data.enforceInterface("com.rentevio.core.IConnectionStateListener");
                    onConnected();
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    data.enforceInterface("com.rentevio.core.IConnectionStateListener");
                    onDisconnected();
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.rentevio.core.IConnectionStateListener");
                    return true;
                }
            }
            // Codes other than 1, 2 and the interface query go to Binder's default handling, and
            // no listener method runs.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ConnectionStateListener
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            public void onConnected() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.rentevio.core.IConnectionStateListener");
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            public void onDisconnected() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.rentevio.core.IConnectionStateListener");
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
