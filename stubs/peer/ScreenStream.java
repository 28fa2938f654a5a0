package peer;

import com.comm.net.msg.Message2;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the screen stream of the peer whose screen the remote display shows (an outside
 * program): it listens on TCP (port 37372, the session's stream port, by default) and sends each
 * viewer that connects MsgLiveOpen and then, at the frame rate, MsgLiveData frames (TcpClient
 * framing: little-endian int32 length, then the Message2). The frames are a plain H.264 stream it
 * makes itself: one IDR picture of a flat grey screen (every macroblock Intra 16x16, DC predicted,
 * no residual), with SPS and PPS in front, as a key frame. Started by the README.
 */
public class ScreenStream implements Closeable {
    public static final int DEFAULT_PORT = 37372;
    private final ServerSocket server;
    private final int width;
    private final int height;
    private final int fps;
    private volatile boolean closed;

    public ScreenStream(String host, int port, int width, int height, int fps) throws IOException {
        this.width = width / 16 * 16;
        this.height = height / 16 * 16;
        this.fps = fps;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread accept = new Thread(this::acceptLoop, "stream-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket viewer = server.accept();
                Thread t = new Thread(() -> serve(viewer), "stream-viewer");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket viewer) {
        System.out.println("stream: viewer " + viewer.getRemoteSocketAddress());
        Thread drain = new Thread(() -> {
            try (InputStream in = viewer.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) >= 0) {
                    // the viewer's heartbeats
                }
            } catch (IOException ignored) {
            }
        }, "stream-drain");
        drain.setDaemon(true);
        drain.start();
        try (OutputStream out = viewer.getOutputStream()) {
            byte[] sps = nal(0x67, sps());
            byte[] pps = nal(0x68, pps());
            MsgLiveOpen open = new MsgLiveOpen();
            open.width = width;
            open.height = height;
            open.bitrate = 8 * fps * width * height / 256;
            open.frameRate = fps;
            open.pixelFormat = 1;
            open.setData(concat(sps, pps));
            write(out, open);
            for (int n = 0; !closed; n++) {
                write(out, new MsgLiveData(concat(sps, pps, nal(0x65, idr(n & 1))), true));
                Thread.sleep(1000 / fps);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("stream: viewer gone");
        }
    }

    private static void write(OutputStream out, Message2 msg) throws IOException {
        byte[] body = msg.toBytes();
        ByteBuffer frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(body.length).put(body);
        out.write(frame.array());
        out.flush();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            all.write(p, 0, p.length);
        }
        return all.toByteArray();
    }

    /** Start code, header byte, payload with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros == 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Baseline profile, level 3.0, picture order count type 2, no VUI. */
    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30).ue(0);
        b.ue(0).ue(2).ue(1).u(1, 0);
        b.ue(width / 16 - 1).ue(height / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
        b.se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /** An I slice over the whole picture: each macroblock I_16x16, DC prediction, no coefficients. */
    private byte[] idr(int idrPicId) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId).u(1, 0).u(1, 0).se(0);
        for (int mb = 0; mb < (width / 16) * (height / 16); mb++) {
            // mb_type 3, chroma DC prediction, qp delta 0, empty luma DC block
            b.ue(3).ue(0).se(0).u(1, 1);
        }
        return b.trailing();
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Flags: --host H (127.0.0.1), --port N (37372), --size WxH (320x176), --fps N (5). */
    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            flags.put(args[i], args[i + 1]);
        }
        String[] size = flags.getOrDefault("--size", "320x176").split("x");
        String host = flags.getOrDefault("--host", "127.0.0.1");
        int port = Integer.parseInt(flags.getOrDefault("--port", String.valueOf(DEFAULT_PORT)));
        new ScreenStream(host, port, Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                Integer.parseInt(flags.getOrDefault("--fps", "5")));
        System.out.println("screen stream stand-in on " + host + ":" + port);
        Thread.currentThread().join();
    }

    /** An H.264 RBSP bit writer: fixed-width and Exp-Golomb codes. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
