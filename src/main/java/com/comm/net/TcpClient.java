/*
 * Keeps one non-blocking TCP connection to host:port and exchanges frames, each a 4-byte
 * little-endian length followed by that many bytes, with an empty frame serving as heartbeat.
 * start() launches the thread running run(), which opens the selector and channel, begins
 * connecting, then loops over selected keys and dispatches each to its attached handler:
 * ConnectHandler first, then ReadHandler, which reassembles frames for the data listener.
 * KeepAliveThread sends heartbeats and enforces a receive timeout while any thread may call
 * sendBytes. requestStop ends both loops, and close() tears everything down so start() can run
 * again.
 */
package com.comm.net;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpClient extends Transport implements Runnable {

    private String host;
    private int port;
    private ClientListener listener;

    private SocketChannel channel;
    private Selector selector;
    private Thread thread;

    // 断开连接的原因
    private int disconnectReason = 2;

    /**
     * Shared stop flag polled by start(), the select loop in run() and KeepAliveThread; close()
     * clears it again only after the threads have ended.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private volatile boolean initialized;
    private volatile boolean connected;
    // 心跳
    private volatile boolean heartbeatEnabled = true;
    /**
     * Time of the last bytes received or of connection setup; heartbeats sent do not refresh it,
     * so only incoming data keeps the 30-second limit from expiring.
     */
    private volatile long lastActivityTime;

    /**
     * Cleared by pauseWrites() and checked only before heartbeats; sendBytes does not look at it.
     */
    private volatile boolean writeEnabled = true;

    private final Object stateLock = new Object();

    /**
     * Held around every channel write so a heartbeat from KeepAliveThread and a frame from
     * sendBytes go out whole and never interleave.
     */
    private final Object writeLock = new Object();

    /**
     * Reused 1 MB send buffer owned by sendBytes, whose synchronized modifier keeps two callers
     * from filling it at once; it fits the 4-byte header plus at most 1048572 payload bytes.
     */
    private ByteBuffer sendBuffer;
    private ByteBuffer heartbeatBuffer;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.sendBuffer = ByteBuffer.allocateDirect(1048576);
        this.heartbeatBuffer = ByteBuffer.allocateDirect(4);
    }


    /**
     * Sets the reason and the flag together under stateLock, so the first caller's reason wins: 0
     * from close(), 1 from the receive timeout, 2 from errors. A timeout (1) followed by a read
     * error (2) still reports 1 to onDisconnected.
     */
    private void requestStop(int reason) {
        synchronized (stateLock) {
            if (!stopRequested.get()) {
                disconnectReason = reason;
                stopRequested.set(true);
            }
        }
    }

    /**
     * Sends an empty frame, the length 0 as four zero bytes. Returns 0 on success or when not yet
     * connected, and -3 if a write throws, which KeepAliveThread turns into a stop with reason 2.
     */
    private int writeHeartbeat() {
        int count = 0;
        if (connected) {
            try {
                // 添加4个字节，用来表示后面数据的长度
                heartbeatBuffer.clear();
                heartbeatBuffer.putInt(Integer.reverseBytes(count));
                heartbeatBuffer.flip();
                int remain = heartbeatBuffer.limit();
                // 发送数据
                synchronized (writeLock) {
                    // A non-blocking write may take only part of the buffer, or nothing while the
                    // socket send buffer is full, so the loop keeps writing what remains and
                    // sleeps 1 ms after each zero-byte attempt.
                    while (remain > 0) {
                        while (remain > 0) {
                            int sent = channel.write(heartbeatBuffer);
                            if (sent > 0) {
                                remain -= sent;
                            } else {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // 发送完毕
                }
            } catch (Exception ex) {
                Log.e("TcpClient", "write data error...");
                ex.printStackTrace();
                count = -3;
            }
        } else {
            Log.w("TcpClient", "wait...");
        }
        return count;
    }


    /**
     * 发送字节数组
     */
    @Override
    public synchronized int sendBytes(byte[] bytes, int offset, int length, String target) {
        // Returns length on success, 0 when not connected or when the payload exceeds 1048572
        // bytes, and -3 if a write throws; target is not used. Example: length 10 gives a 14-byte
        // frame whose header is 10 in little-endian order.
        int count = length;
        if (connected) {
            try {
                // 添加4个字节，用来表示后面数据的长度
                sendBuffer.clear();
                // Reversing the bytes before a big-endian putInt puts the length on the wire
                // little-endian, the order ReadHandler decodes.
                sendBuffer.putInt(Integer.reverseBytes(length));
                // Checked before copying, since header plus payload must fit the 1048576-byte
                // buffer or put would overflow it.
                if (length > 1048572) {
                    count = 0;
                    Log.e("TcpClient", "\u53d1\u9001\u6570\u636e\u8d85\u8fc7\u6700\u5927\u9650\u5236");
                } else {
                    if (length > 0) sendBuffer.put(bytes, offset, length);
                    sendBuffer.flip();
                    int remain = sendBuffer.limit();
                    // 发送数据
                    synchronized (writeLock) {
                        // Same partial-write loop as writeHeartbeat, with writeLock held for the
                        // whole frame.
                        while (remain > 0) {
                            while (remain > 0) {
                                int sent = channel.write(sendBuffer);
                                if (sent > 0) {
                                    remain -= sent;
                                } else {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // 发送完毕
                    }
                }
            } catch (Exception ex) {
                Log.e("TcpClient", "write data error...");
                ex.printStackTrace();
                count = -3;
            }
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * Receives connect, connect-failure, init-failure and disconnect events; data frames go
     * instead to the listener from getDataListener().
     */
    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void sendBytesDefault(byte[] data, int offset, int length, List<String> macs, List<String> fields) {
        // Ignores macs and fields and sends the data as one frame.
        sendBytes(data, offset, length, null);
    }

    public void pauseWrites() {
        // Stops heartbeats only; the 30-second receive limit still runs, so without incoming data
        // the connection still ends with reason 1.
        writeEnabled = false;
    }

    /**
     * 接收数据
     */
    private class ReadHandler implements SelectionHandler {
        /**
         * With readingBody false the buffer limit is 4 and the header accumulates across calls;
         * once bodyLength is known the limit covers the body and bytesRead counts toward it.
         */
        private boolean readingBody = false;
        private int bodyLength = 0;
        private int bytesRead = 0;
        /**
         * Heap buffer because the listener is handed its backing array; it starts at 1 MB, grows
         * for larger bodies and keeps the grown size for later frames.
         */
        private ByteBuffer readBuffer;

        public ReadHandler() {
            readBuffer = ByteBuffer.allocate(1048576);
            readBuffer.clear();
            readBuffer.limit(4);
        }

        @Override
        public void handle(Selector selector, SelectionKey key) {
            SocketChannel channel = (SocketChannel) key.channel();
            int count = 0;
            if (readingBody) {
                try {
                    // Full buffer but incomplete body: grow to twice the capacity, capped at
                    // bodyLength, carrying over what was read. Example: bodyLength 3,000,000 fills
                    // 1,048,576 bytes, grows to 2,097,152, then to 3,000,000.
                    if (!readBuffer.hasRemaining()) {
                        // 缓冲区随收到的数据加倍扩大，不按对方声明的长度一次分配
                        ByteBuffer larger = ByteBuffer.allocate((int) Math.min(bodyLength, 2L * readBuffer.capacity()));
                        readBuffer.flip();
                        readBuffer = larger.put(readBuffer);
                    }
                    count = channel.read(readBuffer);
                    if (count > 0) {
                        bytesRead += count;
                        lastActivityTime = System.currentTimeMillis();
                        // The limit never exceeds bodyLength, so a read cannot run into the next
                        // frame and bytesRead reaches bodyLength exactly.
                        if (bytesRead == bodyLength) {
                            readBuffer.flip();
                            String ip = ((InetSocketAddress) channel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
                            // notify listener
                            DataListener l = getDataListener();
                            if (l != null) {
                                // The listener gets the buffer's own array, which later frames
                                // overwrite, so bytes kept past the callback need copying.
                                l.onDataReceived(ip, readBuffer.array(), readBuffer.arrayOffset(), bodyLength);
                            }
                            readBuffer.clear();
                            readBuffer.limit(4);
                            bodyLength = 0;
                            bytesRead = 0;
                            readingBody = false;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("TcpClient", "read data error...");
                    ex.printStackTrace();
                    count = -2;
                }
            } else {
                try {
                    // 先读前四个字节组包
                    count = channel.read(readBuffer);
                    // Only a full 4-byte header is decoded; a partial one stays in the buffer and
                    // the next call reads the rest.
                    if (readBuffer.position() == 4) {
                        readBuffer.flip();
                        // 包体长度
                        bodyLength = Integer.reverseBytes(readBuffer.getInt());
                        // Zero or negative lengths count as empty frames such as heartbeats:
                        // nothing is delivered, but the activity time still advances.
                        if (bodyLength > 0) {
                            bytesRead = 0;
                            readBuffer.clear();
                            readBuffer.limit(Math.min(bodyLength, readBuffer.capacity()));
                            readingBody = true;
                            lastActivityTime = System.currentTimeMillis();
                        } else {
                            // 0长度包体，特殊的消息，什么都不需要发送
                            readBuffer.clear();
                            readBuffer.limit(4);
                            lastActivityTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("TcpClient", "read the first four bytes error...");
                    ex.printStackTrace();
                    count = -2;
                }
            }

            // count is -1 at end of stream or -2 after an exception; either cancels the key and
            // stops with reason 2, while 0 is only logged.
            if (count == 0) {
                Log.w("TcpClient", String.format("read %d bytes", count));
            } else if (count < 0) {
                key.cancel();
                requestStop(2);
            }
        }
    }

    /**
     * 连接主机
     */
    private class ConnectHandler implements SelectionHandler {

        /**
         * 连接服务器
         */
        @Override
        public void handle(Selector selector, SelectionKey sk) {
            SocketChannel sc = (SocketChannel) sk.channel();
            SelectionKey key = null;
            try {
                // Completes the pending non-blocking connect; finishConnect throws when the
                // connection failed, which leads to the failure branch.
                if (sc.isConnectionPending()) {
                    sc.finishConnect();
                }
                // The channel is already registered with this selector, so register returns its
                // existing key with interest changed to reads, and the new attachment replaces
                // ConnectHandler.
                key = sc.register(selector, SelectionKey.OP_READ);
                key.attach(new ReadHandler());
                sc.socket().setSoTimeout(10 * 1000);
                // init lastActivityTime
                lastActivityTime = System.currentTimeMillis();
                connected = true;
                Log.i("TcpClient", String.format("connected to %s:%d", host, port));
                if (listener != null) listener.onConnected(host);
            } catch (Exception ex) {
                Log.e("TcpClient", "client connect fail!");
                ex.printStackTrace();
                if (key != null) key.cancel();
                connected = false;
                if (listener != null) listener.onConnectFailed(host);
            }
        }
    }

    /**
     * Wakes every 500 ms until stop is requested; while connected it sends a heartbeat when writes
     * are enabled and requests stop with reason 1 once 30 seconds pass without incoming data.
     */
    private class KeepAliveThread extends Thread {

        @Override
        public void run() {
            while (!stopRequested.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 已连接且允许写入时发送心跳
                if (connected) {
                    if (writeEnabled) {
                        int count = writeHeartbeat();
                        if (count < 0) {
                            requestStop(2);
                            Log.e("TcpClient", String.format("write %d bytes", count));
                        }
                    }

                    // 超过30秒没有收到服务器数据，则断开连接
                    if (System.currentTimeMillis() - lastActivityTime > 30000L) {
                        Log.e("TcpClient", "\u6ca1\u68c0\u6d4b\u5230\u5fc3\u8df3\u5305");
                        requestStop(1);
                    }
                }
            }
        }
    }

    /**
     * 开启客户端
     */
    public void start() {
        // Acts only while thread is null; it then blocks, polling every 50 ms, until run() sets
        // initialized or an init failure raises the stop flag, so the connection may still be
        // pending when it returns.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
            while (!stopRequested.get() && !initialized) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * 停止运行
     */
    public void close() {
        // Raising the flag first makes both loops exit, and closing the selector wakes a select
        // blocked for up to 3 s; join then waits for run(), which itself waits for KeepAliveThread
        // and reports onDisconnected.
        requestStop(0);
        IoUtils.closeQuietly(selector);
        IoUtils.closeQuietly(channel);
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        // Reset only after the thread ended, so a later start() begins a fresh connection.
        connected = false;
        initialized = false;
        disconnectReason = 2;
        // 允许再次 start() 重新连接
        stopRequested.set(false);
    }

    @Override
    public void run() {
        boolean error = false;
        try {
            // connect returns at once on the non-blocking channel; the selector reports OP_CONNECT
            // when it completes, and the attached ConnectHandler finishes it.
            selector = Selector.open();
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            Socket socket = channel.socket();
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(65536);
            socket.setSendBufferSize(65536);

            SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
            key.attach(new ConnectHandler());
            channel.connect(new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (Exception ex) {
            error = true;
            Log.e("TcpClient", "Init client faild!");
            ex.printStackTrace();
            // After an init failure run ends without the select loop and without onDisconnected.
            if (listener != null) listener.onInitFailed();
            // 让 start() 的等待循环结束
            requestStop(2);
        }

        // Also skipped when close() has already raised the stop flag.
        if (!error && !stopRequested.get()) {
            initialized = true;

            Log.i("TcpClient", "Init client success!");

            // 心跳线程
            Thread keepAliveThread = null;
            if (heartbeatEnabled) {
                keepAliveThread = new KeepAliveThread();
                keepAliveThread.start();
            }

            while (!stopRequested.get()) {
                try {
                    // The 3-second timeout lets the loop re-check the stop flag even when no
                    // events arrive.
                    int i = selector.select(3 * 1000);
                    if (i > 0) {
                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            // Removed before handling because the selector never clears its
                            // selected-key set itself.
                            it.remove();
                            SelectionHandler handler = (SelectionHandler) key.attachment();
                            handler.handle(selector, key);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("TcpClient", "\u672a\u5904\u7406\u7684\u5f02\u5e38\uff01");
                    ex.printStackTrace();
                    // Any exception from select or a handler stops the client with reason 2.
                    requestStop(2);
                }
            }

            // wait for the keeper thread terminated
            if (keepAliveThread != null) {
                try {
                    keepAliveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // connected is set by ConnectHandler and not cleared in run, so this separates a
            // session that was established from one that never connected; close() resets it.
            if (connected) {
                Log.i("TcpClient", String.format("disconnected from %s:%d", host, port));
                if (listener != null) listener.onDisconnected(host, disconnectReason);
            } else {
                Log.w("TcpClient", "\u8fde\u63a5\u8d85\u65f6");
            }

            Log.i("TcpClient", "Client exit!");
        }
    }
}
