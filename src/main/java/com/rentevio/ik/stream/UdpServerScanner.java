/*
 * Runs the scan on one thread that loops while the thread field still names it: stop() clears the
 * field and closes the published socket, which makes a blocked receive throw so the loop ends at
 * once. Each pass sends the probes once a second has passed, then waits up to a second for one
 * answer.
 */
package com.rentevio.ik.stream;

import com.comm.net.NetUtils;
import com.rentevio.remote.AppGlobals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans by UDP: every second it sends the probe to the port on the broadcast address of this
 * device's network and reports each server that answers. Its socket is bound to this device's
 * address (NetUtils.getLocalIpAddress, whose setting comm.net.localIp can name a loopback address):
 * an interface without broadcast, such as loopback, is probed at that address alone, so the scan
 * stays on it.
 */
public class UdpServerScanner extends ServerScanner implements Runnable {
    private static final int INTERVAL_MS = 1000;
    private final int port;
    private volatile Thread thread;
    private volatile DatagramSocket socket;

    public UdpServerScanner(int port) {
        this.port = port;
    }

    @Override
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "UdpServerScanner");
            thread.start();
        }
    }

    @Override
    public void stop(boolean wait) {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        DatagramSocket s = socket;
        if (s != null) {
            // Without the close, the thread would notice stop only after its receive times out.
            s.close();
        }
        if (t != null && wait) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static List<InetAddress> targets(InetAddress local) throws IOException {
        List<InetAddress> targets = new ArrayList<>();
        // With no local address or no interface behind it, the target is the all-hosts broadcast
        // or the bare address; with an interface, only the broadcast of the entry matching the
        // local address, so other subnets on it are not probed.
        NetworkInterface ni = local != null ? NetworkInterface.getByInetAddress(local) : null;
        if (ni == null) {
            targets.add(local != null ? local : InetAddress.getByName("255.255.255.255"));
            return targets;
        }
        for (InterfaceAddress address : ni.getInterfaceAddresses()) {
            if (address.getAddress().equals(local) && address.getBroadcast() != null) {
                targets.add(address.getBroadcast());
            }
        }
        if (targets.isEmpty()) {
            targets.add(local);
        }
        return targets;
    }

    @Override
    public void run() {
        String ip = NetUtils.getLocalIpAddress(AppGlobals.getApplication());
        try (DatagramSocket s = new DatagramSocket(null)) {
            InetAddress local = ip != null ? InetAddress.getByName(ip) : null;
            // A null address binds every interface; port 0 takes any free port.
            s.bind(new InetSocketAddress(local, 0));
            s.setBroadcast(true);
            s.setSoTimeout(INTERVAL_MS);
            // Published so stop can close it from another thread.
            socket = s;
            List<InetAddress> targets = targets(local);
            byte[] probe = probe();
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            long next = 0;
            while (thread == Thread.currentThread()) {
                if (System.currentTimeMillis() >= next) {
                    for (InetAddress target : targets) {
                        s.send(new DatagramPacket(probe, probe.length, target, port));
                    }
                    next = System.currentTimeMillis() + INTERVAL_MS;
                }
                try {
                    // receive shrinks the packet length to the last datagram, so it is reset
                    // before each wait.
                    answer.setLength(512);
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                ServerListener l = listener;
                if (l != null) {
                    // A server is reported every round it answers, about once a second;
                    // ServerEndpoint's equality lets the listener fold the repeats.
                    l.onServerFound(endpoint(answer, port));
                }
            }
        } catch (IOException e) {
            // closed by stop, or no network
        }
        socket = null;
    }
}
