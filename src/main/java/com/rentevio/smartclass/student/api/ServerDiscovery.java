/*
 * Listens for server announcements on a multicast group on its own thread. run first polls once a
 * second until the remote service reports a local IP and a multicast socket can be bound to it. It
 * then loops receiving datagrams, decoding them as Message2 and acting on MsgHDServerInfo. A
 * matching class id reports the sender's address to the Listener. Any announcement with a web URL
 * and class name also updates SmartClassApi.servers and saves a default server if none is saved.
 * stop and the socket setup share a lock on this instance, so closing the socket can wake a
 * blocked receive and end the thread.
 */
package com.rentevio.smartclass.student.api;

import android.text.TextUtils;
import android.util.Log;

import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.StudentController;
import com.comm.net.msg.Message2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerDiscovery implements Runnable {

    public interface Listener {
        void onServerFound(String url);
    }

    /**
     * Set once and never cleared, so an instance cannot be restarted after stop, or after the
     * group address failed to resolve.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private MulticastSocket socket;
    private InetAddress groupAddress;
    private Thread thread;
    /**
     * Called on the discovery thread, not on the main thread.
     */
    private Listener listener;

    public ServerDiscovery() {
        try {
            // A failure here leaves stopped true, so start never creates the thread.
            groupAddress = InetAddress.getByName("225.25.5.1");
        } catch (UnknownHostException e1) {
            stopped.set(true);
        }
    }

    private void onServerFound(String url, String name) {
        Log.i(this.getClass().getSimpleName(), String.format("发现服务：%s(%s)", name, url));
        if (listener != null) {
            listener.onServerFound(url);
        }
    }

    public void start() {
        if (!stopped.get()) {
            // At most one thread per instance; repeated start calls are ignored while it exists.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        stopped.set(true);
        if (thread != null) {
            // Uses the same lock as the socket setup in run, so here the socket is either not yet
            // created or fully created. Closing it makes a blocked receive throw, which lets run
            // see stopped and return before join.
            synchronized (this) {
                if (socket != null) {
                    try {
                        socket.leaveGroup(groupAddress);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    socket.close();
                    socket = null;
                }
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        boolean inited = false;
        // Retries until a local IP is known and the socket has joined the group, or until stop is
        // called.
        while (!stopped.get() && !inited) {
            String localIP = null;
            StudentController remoteService = App.getRemoteService();
            if (remoteService != null) {
                localIP = remoteService.getLocalIp();
            }
            if (!TextUtils.isEmpty(localIP)) {
                // 初始化客户端组播Socket
                synchronized (this) {
                    // stop may have run between the loop check and taking the lock; bailing out
                    // here avoids creating a socket that nothing would close.
                    if (stopped.get()) {
                        break;
                    }
                    try {
                        socket = new MulticastSocket(39127);
                        // Binds multicast to the interface of the reported local IP. TTL 1 keeps
                        // packets on the local subnet, and setLoopbackMode(true) disables
                        // receiving this host's own sends.
                        socket.setInterface(InetAddress.getByName(localIP));
                        socket.setTimeToLive(1);
                        socket.setLoopbackMode(true);
                        socket.joinGroup(groupAddress);
                        inited = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A half-initialised socket is released so the next retry starts from
                        // scratch.
                        if (socket != null) {
                            try {
                                socket.leaveGroup(groupAddress);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            socket.close();
                            socket = null;
                        }
                    }
                }
            }
            if (!inited) {
                Log.e(this.getClass().getSimpleName(), "Init client multicast socket fail!");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // If the loop above ended because of stop, socket may be null, but stopped is then already
        // true, so the receive loop never runs.
        SmartClassApi api = SmartClassApi.getInstance();
        byte buff[] = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        while (!stopped.get()) {
            Log.i(this.getClass().getSimpleName(), "Wait info from server...");
            // receive shrinks the packet length to each datagram's size, so the full buffer length
            // is restored before every call.
            packet.setData(buff, 0, buff.length);
            try {
                socket.receive(packet);
            } catch (Exception e) {
                // 没有收到数据：不再处理缓冲区里的旧内容
                continue;
            }
            if (!stopped.get() && packet.getLength() > 0) {
                Message2 msg = Message2.fromBytes(packet.getData(), 0, packet.getLength());
                if (msg != null && msg instanceof MsgHDServerInfo) {
                    MsgHDServerInfo msgServerInfo = (MsgHDServerInfo) msg;
                    String classId = msgServerInfo.classId;
                    Log.i(this.getClass().getSimpleName(), msgServerInfo.toString());
                    // 只响应本班级或通用班级号的服务
                    if (classId != null && api.isLoggedIn()) {
                        if (classId.equals(api.getClassId())) {
                            // Reports the sender's IP address, not webUrl; the class and teacher
                            // names only go to the log.
                            onServerFound(packet.getAddress().getHostAddress(), msgServerInfo.className + " - " + msgServerInfo.teacherName);
                        }
                        else if (classId.equals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")) {
                            onServerFound(packet.getAddress().getHostAddress(), msgServerInfo.className + " - " + msgServerInfo.teacherName);
                        }
                    }
                    // Runs whether or not the user is logged in and whether or not the class
                    // matches.
                    if (msgServerInfo.webUrl != null && msgServerInfo.className != null) {
                        boolean found = false;
                        List<ServerEntry> servers = SmartClassApi.servers;
                        for (ServerEntry entry : servers) {
                            if (entry.getUrl().equals(msgServerInfo.webUrl)) {
                                // setName also refreshes the entry's timestamp, so a server that
                                // is heard again becomes the newest in ServerEntry ordering.
                                entry.setName(msgServerInfo.className);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            servers.add(new ServerEntry(msgServerInfo.className, msgServerInfo.webUrl));
                        }
                        // Saves only when nothing is saved yet, and the first entry in the list
                        // becomes the default.
                        if (servers.size() > 0 && SmartClassApi.loadServer() == null) {
                            SmartClassApi.saveServer(servers.get(0));
                        }
                    }
                }
            }
        }
        Log.i(this.getClass().getSimpleName(), "Exit...");
    }
}
