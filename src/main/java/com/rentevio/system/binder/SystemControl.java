/*
 * Forwards nine calls across processes through Binder. They are named for power, screen lock, app
 * launch, kill, install and uninstall, a monitor switch, and registering a SystemAudioListener.
 * Callers turn a service IBinder into a SystemControl with asInterface. Each proxy method packs
 * the interface token and its arguments into a Parcel and transacts with that method's
 * TRANSACTION_ code. The stub's onTransact maps each code back to the abstract method on the
 * implementing subclass, reads arguments in the proxy's order, and writes an empty success reply.
 */
package com.rentevio.system.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SystemControl extends IInterface {

    /**
     * 关机
     */
    void shutdown() throws RemoteException;

    /**
     * 重启系统
     */
    void reboot() throws RemoteException;

    /**
     * 锁屏
     */
    void lockScreen() throws RemoteException;

    /**
     * 启用/禁用系统监视器
     * @param enabled true 启用，false 禁用
     */
    void setMonitorEnabled(boolean enabled) throws RemoteException;

    /**
     * 打开应用程序
     * @param packageName 应用包名
     */
    void launchApp(String packageName) throws RemoteException;

    /**
     * 强制关闭应用程序
     * @param packageName 应用包名
     */
    void killApp(String packageName) throws RemoteException;

    /**
     * 安装应用程序
     * @param apkFilepath Apk文件路径
     */
    void installApp(String apkFilepath) throws RemoteException;

    /**
     * 卸载应用程序
     * @param packageName 应用包名
     */
    void uninstallApp(String packageName) throws RemoteException;

    /**
     * 设置音频状态监听器
     * @param listener 接口实现
     */
    void setAudioListener(SystemAudioListener listener) throws RemoteException;

    /**
     * asBinder and every interface method are left to the concrete subclass.
     */
    abstract class SystemControlStub extends Binder implements SystemControl
    {
        /**
         * Cast an IBinder object into a SystemControl interface,
         * generating a proxy if needed.
         */
        public static SystemControl asInterface(android.os.IBinder obj)
        {
            if((obj==null)){
                return null;
            }
            // A binder that has a local object registered under this descriptor is returned as it
            // is; otherwise calls go through a new proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof SystemControl))){
                return ((SystemControl)iin);
            }
            return new SystemControlProxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch(code)
            {
                // Descriptor query from the framework; no interface method runs.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(descriptor);
                    shutdown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reboot: {
                    data.enforceInterface(descriptor);
                    reboot();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMonitorEnabled: {
                    data.enforceInterface(descriptor);
                    // Booleans are sent as ints: the proxy writes 1 or 0, and any non-zero value
                    // reads as true.
                    boolean enabled = 0 != data.readInt();
                    setMonitorEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_lockScreen: {
                    data.enforceInterface(descriptor);
                    lockScreen();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_launchApp: {
                    data.enforceInterface(descriptor);
                    // Each string method carries a single string after the token, and a null
                    // string sent by the proxy arrives as null.
                    String packageName = data.readString();
                    launchApp(packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killApp: {
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    killApp(packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installApp: {
                    data.enforceInterface(descriptor);
                    String path = data.readString();
                    installApp(path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uninstallApp: {
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    uninstallApp(packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerAudioListener: {
                    data.enforceInterface(descriptor);
                    // The listener arrives as a binder and is wrapped by
                    // SystemAudioListenerStub.asInterface. A null binder becomes a null listener
                    // passed to setAudioListener. A remote binder becomes a
                    // SystemAudioListenerProxy whose calls go back to the registering process.
                    android.os.IBinder callback = data.readStrongBinder();
                    SystemAudioListener listener = SystemAudioListener.SystemAudioListenerStub.asInterface(callback);
                    setAudioListener(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Must equal the token that the remote peer writes, or enforceInterface rejects the call.
         */
        static final String DESCRIPTOR = "com.rentevio.core.system.ISystemControl";
        /**
         * Each method has its own offset from FIRST_CALL_TRANSACTION, from 0 for setMonitorEnabled
         * to 8 for shutdown, independent of the order the methods are declared in. Proxy and stub
         * share these constants, and a peer in another process must use the same offset for each
         * method.
         */
        static final int TRANSACTION_shutdown = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_reboot = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setMonitorEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_lockScreen = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_launchApp = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_killApp = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_installApp = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_uninstallApp = (IBinder.FIRST_CALL_TRANSACTION + 6);
        /**
         * This is the code that setAudioListener sends, under a different name.
         */
        static final int TRANSACTION_registerAudioListener = (IBinder.FIRST_CALL_TRANSACTION + 7);

        private static class SystemControlProxy implements SystemControl
        {
            /**
             * The remote object that every transact goes to; asBinder hands it back.
             */
            private android.os.IBinder remote;

            SystemControlProxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return remote;
            }

            @Override
            public void shutdown() throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call wait for the stub to finish and reply before
                    // readException runs.
                    remote.transact(TRANSACTION_shutdown, data, reply, 0);
                    // readException rethrows an exception recorded in the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                }
                finally
                {
                    // Recycled in finally, so parcels are returned to the pool even when transact
                    // throws a RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reboot() throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    // As with shutdown, only the token is written and nothing follows it.
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reboot, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMonitorEnabled(boolean enabled) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 to match the stub's non-zero test.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_setMonitorEnabled, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void lockScreen() throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_lockScreen, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void launchApp(String packageName) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as the only argument after the token, which is where the stub reads
                    // it for TRANSACTION_launchApp.
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_launchApp, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killApp(String packageName) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as launchApp; only the transaction code differs.
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_killApp, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installApp(String apkFilepath) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the path string crosses the call; no file contents are sent.
                    data.writeString(apkFilepath);
                    remote.transact(TRANSACTION_installApp, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void uninstallApp(String packageName) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same single-string layout as killApp, under its own code.
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_uninstallApp, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAudioListener(SystemAudioListener listener) throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder is sent rather than the object, and null is written
                    // when there is no listener, so the stub passes null on. A local
                    // SystemAudioListenerStub is sent as itself, which lets the other process call
                    // back into it.
                    data.writeStrongBinder((listener != null) ? (listener.asBinder()) : (null));
                    // Sent under TRANSACTION_registerAudioListener, the code that the stub maps to
                    // setAudioListener.
                    remote.transact(TRANSACTION_registerAudioListener, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
