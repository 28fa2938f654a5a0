package com.remote.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.comm.net.NetUtils;
import com.comm.net.Transport;
import com.comm.net.msg.Message2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the maker's com.remote.core library, which cannot be had: a Service whose binder
 * (from createBinder, handed out in-process by onBind) holds one framed connection to a server,
 * decodes each frame into a Message2, gives it to onMessage and from there to the handlers added
 * with addHandler, and sends messages back.
 */
public abstract class RemoteService extends Service {
    private SessionBinder binder;
    private volatile String target;

    protected abstract SessionBinder createBinder(Context context);

    @Override
    public void onCreate() {
        super.onCreate();
        binder = createBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // a service going away aims at no server any more: nothing searches or reconnects
        target = null;
        if (binder != null) {
            binder.onCaptureDone(this);
        }
        super.onDestroy();
    }

    /**
     * The server this service aims at; subclasses start their search for it here.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public abstract class SessionBinder extends Binder implements SessionCallback {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Peer peer = new Peer(handler);
        private final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();
        private volatile Transport connection;

        protected SessionBinder(Context context) {
            this.context = context;
        }

        public abstract void connect(String host);

        public abstract void disconnect();

        public void addHandler(MessageHandler messageHandler) {
            handlers.add(messageHandler);
        }

        public Context getContext() {
            return context;
        }

        /**
         * A handler of the main thread.
         */
        public Handler getHandler() {
            return handler;
        }

        public void runOnMainThread(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }

        public String getLocalIp() {
            return NetUtils.getLocalIpAddress(context);
        }

        /**
         * The address of the server the service aims at (its target).
         */
        public String getRemoteAddress() {
            return target;
        }

        /**
         * Makes the connected transport the session's; onServerConnected follows on the main thread.
         */
        public void attachConnection(Transport transport) {
            connection = transport;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onServerConnected();
                }
            });
        }

        /**
         * Drops the session's transport, if any; onServerDisconnected follows on the main thread.
         */
        public void closeSession() {
            if (connection != null) {
                connection = null;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onServerDisconnected();
                    }
                });
            }
        }

        public void send(String target, Message2 msg) {
            Transport transport = connection;
            byte[] bytes = msg != null ? msg.toBytes() : null;
            if (transport != null && bytes != null) {
                transport.sendBytes(bytes, 0, bytes.length, target);
            }
        }

        protected void onServerConnected() {
        }

        protected void onServerDisconnected() {
        }

        /**
         * Called on the transport's thread; hands the message to the handlers, in the order they
         * were added, on the main thread; the first that takes it ends the round.
         */
        protected void onMessage(final Peer sender, final String sessionId, final Message2 message) {
            sender.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageHandler messageHandler : handlers) {
                        if (messageHandler.onMessage(sender, sessionId, message)) {
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onDataReceived(String ip, byte[] data, int offset, int length) {
            Message2 message = Message2.fromBytes(data, offset, length);
            if (message != null) {
                onMessage(peer, ip, message);
            }
        }

        /**
         * Teardown when the service goes away.
         */
        public void onCaptureDone(Context context) {
            closeSession();
            handlers.clear();
        }
    }
}
