/*
 * Base for server discovery: subclasses run the scan and report answers to the volatile listener,
 * sharing probe() for the request bytes and endpoint() to turn an answer into a ServerEndpoint,
 * while probeServer asks one host once without a listener.
 */
package com.rentevio.ik.stream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Finds the servers (the hosts whose screen the display shows) on the network. A server answers
 * the probe datagram PROBE, sent to its port, with its platform name in UTF-8, from the address
 * the viewer then connects to. Listeners are called on the scanner's thread.
 */
public abstract class ServerScanner {
    public static final String PROBE = "ik.stream.probe";
    private static final int PROBE_TIMEOUT_MS = 1000;

    public interface ServerListener {
        void onServerFound(ServerEndpoint server);
    }

    /**
     * A server by its address and port (what equals compares); the platform name only labels it.
     */
    public static class ServerEndpoint {
        public final String host;
        public final int port;
        private String platform;

        public ServerEndpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getName() {
            // With platform P and host H the name is "P (H)"; with a null or empty platform it is
            // H alone.
            return platform == null || platform.isEmpty() ? host : platform + " (" + host + ")";
        }

        @Override
        public boolean equals(Object o) {
            // The platform is not compared, so one server answering with two different names still
            // counts once; hashCode uses the same host and port.
            return o instanceof ServerEndpoint && port == ((ServerEndpoint) o).port && String.valueOf(host).equals(((ServerEndpoint) o).host);
        }

        @Override
        public int hashCode() {
            return String.valueOf(host).hashCode() * 31 + port;
        }
    }

    protected volatile ServerListener listener;

    public void setListener(ServerListener listener) {
        this.listener = listener;
    }

    public abstract void start();

    /**
     * Ends the scan; with wait, returns once its thread has ended.
     */
    public abstract void stop(boolean wait);

    protected static byte[] probe() {
        return PROBE.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The server that sent this answer to a probe.
     */
    protected static ServerEndpoint endpoint(DatagramPacket answer, int port) {
        // The port is the one probed, not the answer's source port; only the sender's address and
        // the payload come from the datagram.
        ServerEndpoint server = new ServerEndpoint(answer.getAddress().getHostAddress(), port);
        // trim drops blanks or a line end around the name.
        server.setPlatform(new String(answer.getData(), answer.getOffset(), answer.getLength(), StandardCharsets.UTF_8).trim());
        return server;
    }

    /**
     * Asks one host; its endpoint when it answers within a second, else null.
     */
    public static ServerEndpoint probeServer(String host, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A silent host, an unknown name or any other IOException, including the receive
            // timeout, yields null.
            socket.setSoTimeout(PROBE_TIMEOUT_MS);
            byte[] probe = probe();
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), port));
            // Answers longer than 512 bytes are cut to that length.
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            return endpoint(answer, port);
        } catch (IOException e) {
            return null;
        }
    }
}
