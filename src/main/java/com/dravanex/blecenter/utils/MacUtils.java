/*
 * Gives this phone's Wi-Fi hardware address from wlan0 as colon-joined upper-case hex pairs, or
 * DEFAULT_MAC when the interface is missing or unreadable or has no six-byte address.
 */
package com.dravanex.blecenter.utils;

import java.net.NetworkInterface;
import java.net.SocketException;

public final class MacUtils {

    /**
     * What Android reports where the hardware address can't be read.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    private MacUtils() {
    }

    /**
     * This phone's MAC as AA:BB:CC:DD:EE:FF, read from wlan0.
     */
    public static String getMacFromHardware() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = null == wlan ? null : wlan.getHardwareAddress();
            if (null != address && address.length == 6) {
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    // A colon goes before every byte except the first.
                    if (mac.length() > 0)
                        mac.append(':');
                    // The formatter adds 256 to a negative byte, so -86 gives AA and no sign.
                    mac.append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (SocketException e) {
            QNLogger.logE("MacUtils", "wlan0 unreadable: " + e);
        }
        return DEFAULT_MAC;
    }
}
