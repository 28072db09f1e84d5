package com.fenvarix.mhsni;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// network state checks that need no Context
public final class NetworkUtil {
    private NetworkUtil() {
    }

    // return true if a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            for (NetworkInterface nif : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
