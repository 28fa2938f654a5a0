/*
 * Defines a Binder interface that carries audio format, audio data and end-of-stream events, with
 * the usual local stub and remote proxy. A caller holding a remote IBinder gets a
 * SystemAudioListenerProxy from asInterface. Each proxy method writes the interface token and its
 * arguments into a Parcel and transacts with a numeric code. On the receiving side, the stub's
 * onTransact checks the token, reads the arguments in the same order, and calls the matching
 * method on the implementing subclass.
 */
package com.rentevio.system.binder;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemAudioListener extends IInterface {
    /**
     * 音频格式改变事件
     * @param sampleRate 采样率
     * @param channelCount 声道数量
     */
    void onAudioFormat(int sampleRate, int channelCount) throws RemoteException;

    /**
     * 音频数据
     * @param data 数据
     * @param startPos 起始字节索引
     * @param length 数据长度(字节数)
     */
    void onAudioData(byte[] data, int startPos, int length) throws RemoteException;

    /**
     * 音频流结束事件
     */
    void onAudioStop() throws RemoteException;


    abstract class SystemAudioListenerStub extends Binder implements SystemAudioListener
    {
        /**
         * Both sides write or check this token, and enforceInterface rejects a call carrying a
         * different one.
         */
        private static final String DESCRIPTOR = "com.rentevio.core.system.ISystemAudioListener";

        public SystemAudioListenerStub()
        {
            // Registering this object under the descriptor lets queryLocalInterface return it, so
            // callers of asInterface in the same process use it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a SystemAudioListener interface,
         * generating a proxy if needed.
         */
        public static SystemAudioListener asInterface(android.os.IBinder obj)
        {
            if((obj==null)){
                return null;
            }
            // A null result means the binder has no local object for this descriptor, so calls are
            // wrapped in a proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof SystemAudioListener))){
                return (SystemAudioListener)iin;
            }
            return new SystemAudioListenerProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Answers the framework's descriptor query without calling any listener method.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                // Codes 1 to 3 are written as literals both here and in the proxy, so the two must
                // stay in step.
                case 1:
                {
                    data.enforceInterface(descriptor);
                    int sampleRate = data.readInt();
                    int channelCount = data.readInt();
                    onAudioFormat(sampleRate, channelCount);
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    data.enforceInterface(descriptor);
                    // The whole array is sent, with startPos and length as separate ints, so the
                    // receiver gets the full array and applies the range itself. A null array sent
                    // by the proxy arrives as null.
                    byte[] value = data.createByteArray();
                    int startPos = data.readInt();
                    int length = data.readInt();
                    onAudioData(value, startPos, length);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(descriptor);
                    onAudioStop();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class SystemAudioListenerProxy implements SystemAudioListener
        {
            private android.os.IBinder remote;
            SystemAudioListenerProxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return remote;
            }

            @Override
            public void onAudioFormat(int sampleRate, int channelCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sampleRate);
                    data.writeInt(channelCount);
                    // Flag 0 makes this a two-way call that waits for the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception recorded in the reply; after writeNoException it
                    // returns normally.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAudioData(byte[] data1, int startPos, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The token, array, start and length are written in the order onTransact reads
                    // them back.
                    data.writeByteArray(data1);
                    data.writeInt(startPos);
                    data.writeInt(length);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAudioStop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
