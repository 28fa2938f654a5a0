/*
 * Finds the IPv4 address this device uses as its own. The PROPERTY_LOCAL_IP system property
 * overrides the network scan.
 */
package com.comm.net;

import android.content.Context;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetUtils {
    /**
     * Setting: the address to use as this device's own, e.g. 127.0.0.1 to keep discovery and the
     * served URLs on this machine.
     */
    public static final String PROPERTY_LOCAL_IP = "comm.net.localIp";

    private NetUtils() {
    }

    /**
     * The IPv4 address of the first interface that is up and not loopback, or null when there is
     * none.
     */
    public static String getLocalIpAddress(Context context) {
        // A non-empty property wins outright, even over a live interface.
        String fixed = System.getProperty(PROPERTY_LOCAL_IP);
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        // IPv6 addresses are skipped. The first IPv4 address of the first matching
                        // interface is returned, in the order the system lists them.
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
