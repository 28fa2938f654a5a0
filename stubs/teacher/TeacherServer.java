package teacher;

import com.comm.net.msg.Message2;
import com.google.gson.Gson;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the teacher's classroom server, an outside program: it listens on TCP (frames of a
 * little-endian int32 length and a Message2; an empty frame is a heartbeat, answered with one),
 * answers MsgHDRegisterInfo with the MsgHDSessionInfo in {@link #session}, prints every message a
 * student sends as "ClassName {json}", sends lines typed as "ClassName {json}" (a simple name is
 * looked up in com.rentevio.smartclass.msg and com.rentevio.ik.msg) to every student, and sends
 * MsgHDServerInfo discovery datagrams on the loopback interface only. Started by the README.
 */
public class TeacherServer implements Closeable {
    public static final int DEFAULT_PORT = 39128;
    public static final String GROUP = "225.25.5.1";
    public static final int DISCOVERY_PORT = 39127;

    /**
     * The answer to MsgHDRegisterInfo.
     */
    public final MsgHDSessionInfo session = new MsgHDSessionInfo();
    private final ServerSocket server;
    private final List<Socket> students = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    private final Gson gson = new Gson();
    private volatile boolean closed;

    public TeacherServer(String host, int port) throws IOException {
        session.className = "Class 1";
        session.teacherName = "Teacher";
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        thread("accept", this::acceptLoop);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, "teacher-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                students.add(socket);
                System.out.println("student connected: " + socket.getRemoteSocketAddress());
                thread("read", () -> readLoop(socket));
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void readLoop(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length == 0) {
                    write(socket, new byte[0]);
                    continue;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                Message2 msg = Message2.fromBytes(body, 0, length);
                if (msg == null) {
                    continue;
                }
                System.out.println("<- " + describe(msg));
                if (msg instanceof MsgHDRegisterInfo) {
                    send(socket, session);
                }
                received.add(msg);
            }
        } catch (IOException e) {
            students.remove(socket);
            System.out.println("student gone: " + socket.getRemoteSocketAddress());
        }
    }

    public String describe(Message2 msg) {
        String text = msg.getClass().getName() + " " + gson.toJson(msg);
        return msg.dataLength > 0 ? text + " + " + msg.dataLength + " bytes" : text;
    }

    private static void write(Socket socket, byte[] body) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(body.length).put(body);
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(frame.array());
            out.flush();
        }
    }

    private void send(Socket socket, Message2 msg) {
        try {
            write(socket, msg.toBytes());
            System.out.println("-> " + describe(msg));
        } catch (IOException e) {
            students.remove(socket);
        }
    }

    /**
     * Sends the message to every connected student; returns how many there are.
     */
    public int send(Message2 msg) {
        for (Socket socket : students) {
            send(socket, msg);
        }
        return students.size();
    }

    public int getStudentCount() {
        return students.size();
    }

    /**
     * The next message of this type a student sent, waiting up to timeoutMs; others are skipped.
     */
    public <T extends Message2> T take(Class<T> type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Message2 msg;
        while ((msg = received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(msg)) {
                return type.cast(msg);
            }
        }
        return null;
    }

    /**
     * Parses "ClassName {json}" into a message.
     */
    public Message2 parse(String line) throws ClassNotFoundException {
        line = line.trim();
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "{}" : line.substring(space + 1);
        for (String prefix : new String[]{"", "com.rentevio.smartclass.msg.", "com.rentevio.ik.msg."}) {
            try {
                return (Message2) gson.fromJson(json, Class.forName(prefix + name));
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * Sends the datagram every second to the discovery group, from this server's address, through
     * the loopback interface only.
     */
    public void startDiscovery(final MsgHDServerInfo info) throws IOException {
        final MulticastSocket socket = new MulticastSocket(new InetSocketAddress(server.getInetAddress(), 0));
        socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        socket.setTimeToLive(0);
        final InetAddress group = InetAddress.getByName(GROUP);
        thread("discovery", () -> {
            byte[] bytes = info.toBytes();
            while (!closed) {
                try {
                    socket.send(new DatagramPacket(bytes, bytes.length, group, DISCOVERY_PORT));
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            socket.close();
        });
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
            for (Socket socket : students) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        students.clear();
    }

    /**
     * Flags: --port N, --class NAME, --teacher NAME, --ftp URL, --http URL (the session info);
     * --class-id ID, --web URL (the discovery datagram; class id FFFFFFFF-... is every class).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            flags.put(args[i], args[i + 1]);
        }
        TeacherServer teacher = new TeacherServer("127.0.0.1",
                Integer.parseInt(flags.getOrDefault("--port", String.valueOf(DEFAULT_PORT))));
        teacher.session.className = flags.getOrDefault("--class", teacher.session.className);
        teacher.session.teacherName = flags.getOrDefault("--teacher", teacher.session.teacherName);
        teacher.session.ftpUrl = flags.get("--ftp");
        teacher.session.httpUrl = flags.get("--http");
        MsgHDServerInfo info = new MsgHDServerInfo();
        info.classId = flags.getOrDefault("--class-id", "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        info.className = teacher.session.className;
        info.teacherName = teacher.session.teacherName;
        info.webUrl = flags.get("--web");
        teacher.startDiscovery(info);
        System.out.println("teacher stand-in on 127.0.0.1:" + teacher.getPort()
                + "; type ClassName {json} to send, e.g. MsgCredit {\"score\":5}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                System.out.println("sent to " + teacher.send(teacher.parse(line)) + " student(s)");
            } catch (Exception e) {
                System.out.println("cannot send: " + e);
            }
        }
        teacher.close();
    }
}
