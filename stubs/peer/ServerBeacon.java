package peer;

import com.rentevio.ik.stream.ServerScanner;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the discovery answer of a host whose screen the remote display shows (an outside
 * program): it listens on UDP (port 37373 by default) and answers each server-scan probe
 * (ServerScanner.PROBE) with its platform name, so the tablet's server list shows it. The picture
 * itself comes from ScreenStream on the same address. Started by the README.
 */
public class ServerBeacon implements Closeable {
    public static final int DEFAULT_PORT = 37373;
    private final DatagramSocket socket;

    public ServerBeacon(String host, int port, String platform) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        final byte[] answer = platform.getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() -> {
            DatagramPacket probe = new DatagramPacket(new byte[512], 512);
            while (!socket.isClosed()) {
                try {
                    probe.setLength(512);
                    socket.receive(probe);
                    String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                    if (ServerScanner.PROBE.equals(text)) {
                        socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "server-beacon");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }

    /** --host ADDRESS (default 127.0.0.1) --port N --name PLATFORM; ends with its input. */
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        String name = "Classroom PC";
        int port = DEFAULT_PORT;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--host".equals(args[i])) host = args[i + 1];
            else if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else if ("--name".equals(args[i])) name = args[i + 1];
        }
        try (ServerBeacon beacon = new ServerBeacon(host, port, name)) {
            System.out.println("answering server scans on " + host + ":" + port + " as '" + name + "'");
            while (System.in.read() != -1) {
                // runs until the input ends
            }
        }
    }
}
