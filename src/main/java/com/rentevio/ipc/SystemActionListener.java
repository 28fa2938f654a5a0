/*
 * Lets one process ask another to carry out system actions over Binder. These include querying
 * lock and activity state, muting, applying mic, screen and playback settings together, and
 * launching, opening or closing apps and URLs by string. Every call is a blocking two-way
 * transaction that returns a boolean encoded as int 1 or 0. The Proxy writes the descriptor token
 * and arguments and sends codes 1 to 7; Stub.onTransact reads them back in the same order, calls
 * the implementation, and writes its result after the no-exception header. Stub.asInterface
 * decides whether a binder is used directly or through the Proxy.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 系统行为监听器
 */
public interface SystemActionListener extends IInterface
{
    boolean isLocked() throws RemoteException;

    boolean isActive() throws RemoteException;

    /**
     * The returned boolean travels back separately from the argument, so it may differ from
     * isMuted; what it means is up to the implementation.
     */
    boolean setMuted(boolean isMuted) throws RemoteException;

    /**
     * The arguments are sent in this order as three ints; swapping them on either side would cross
     * the settings.
     */
    boolean applySettings(boolean isMicOn, boolean isScreenOn, boolean isPlaying) throws RemoteException;

    boolean launchApp(String pkgName) throws RemoteException;

    boolean openUrl(String url) throws RemoteException;

    boolean closeApp(String pkgName) throws RemoteException;

    abstract class Stub extends Binder implements SystemActionListener
    {
        public static SystemActionListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // If an object is registered on this binder under the descriptor, it is used directly,
            // so local calls bypass parcels.
            IInterface iface = obj.queryLocalInterface("com.rentevio.core.ISystemActionListener");
            if (iface != null && iface instanceof SystemActionListener)
            {
                return (SystemActionListener) iface;
            }
            // Otherwise every call goes through the Proxy and is marshalled.
            return new SystemActionListener.Stub.Proxy(obj);
        }

        /**
         * Each case runs enforceInterface before reading arguments, so a parcel written for
         * another interface is rejected before any method runs.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case 1:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    boolean locked = isLocked();
                    reply.writeNoException();
                    reply.writeInt(locked ? 1 : 0);
                    return true;
                }
                case 2:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    boolean active = isActive();
                    reply.writeNoException();
                    reply.writeInt(active ? 1 : 0);
                    return true;
                }
                case 3:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    // Any non-zero int counts as true, which accepts more than the 1 or 0 the
                    // Proxy writes.
                    boolean _arg0 = (data.readInt() != 0);
                    boolean isMuted = setMuted(_arg0);
                    reply.writeNoException();
                    reply.writeInt(isMuted ? 1 : 0);
                    return true;
                }
                case 4:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    // The three ints are read as mic, screen, playing, matching the write order in
                    // Proxy.applySettings.
                    boolean _arg0 = (data.readInt() != 0);
                    boolean _arg1 = (data.readInt() != 0);
                    boolean _arg2 = (data.readInt() != 0);
                    boolean isApply = applySettings(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(isApply ? 1 : 0);
                    return true;
                }
                case 5:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    // The package name may be null if the sender wrote null; it is passed on
                    // unchecked.
                    final String _arg0 = data.readString();
                    boolean isLaunch = launchApp(_arg0);
                    reply.writeNoException();
                    reply.writeInt(isLaunch ? 1 : 0);
                    return true;
                }
                case 6:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    final String _arg0 = data.readString();
                    boolean isOpen = openUrl(_arg0);
                    reply.writeNoException();
                    reply.writeInt(isOpen ? 1 : 0);
                    return true;
                }
                case 7:
                {
                    data.enforceInterface("com.rentevio.core.ISystemActionListener");
                    final String _arg0 = data.readString();
                    boolean isClose = closeApp(_arg0);
                    reply.writeNoException();
                    reply.writeInt(isClose ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.rentevio.core.ISystemActionListener");
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which runs none of the methods above.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements SystemActionListener
        {
            /**
             * The binder of the other process. Every Proxy method sends its transaction through
             * it, and asBinder hands it back.
             */
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            public boolean isLocked() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    // Code 1 must match the isLocked case in onTransact; each Proxy method uses
                    // the code of its own case.
                    remote.transact(1, data, reply, 0);
                    // readException rethrows any exception recorded by the remote side, so the
                    // result int is read only after a clean header.
                    reply.readException();
                    // Decoded with != 0, mirroring the Stub's 1 or 0 encoding.
                    return reply.readInt() != 0;
                } finally
                {
                    // Recycled in finally so both pooled parcels are returned even if transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean launchApp(String pkgName) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    data.writeString(pkgName);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setMuted(boolean isMuted) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    // Booleans are sent as ints because the Stub reads them back with readInt.
                    data.writeInt(isMuted ? 1 : 0);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean applySettings(boolean isMicOn, boolean isScreenOn, boolean isPlaying) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    // The write order here fixes the order in which the Stub reads: mic, screen,
                    // playing.
                    data.writeInt(isMicOn ? 1 : 0);
                    data.writeInt(isScreenOn ? 1 : 0);
                    data.writeInt(isPlaying ? 1 : 0);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder rather than this Proxy, so passing the Proxy over
                // Binder again sends the underlying binder.
                return remote;
            }

            public boolean isActive() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean openUrl(String url) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    data.writeString(url);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean closeApp(String pkgName) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.rentevio.core.ISystemActionListener");
                    data.writeString(pkgName);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
