package com.dravanex.blecenter.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.UUID;

public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String bytes2HexString(byte[] bytes) {
        // An empty array gives an empty string; a null array throws.
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(byte2HexString(b));
        }
        return hex.toString();
    }

    public static String byte2HexString(byte b) {
        // A negative byte prints as its unsigned value, so -1 gives FF.
        return String.format("%02X", b);
    }

    public static int byteHighFourBit2Int(byte b) {
        // The mask drops the sign bits that >> copies in, so 0xF0 gives 15, not -1.
        return (b >> 4) & 0x0F;
    }

    public static int byteLowFourBit2Int(byte b) {
        return b & 0x0F;
    }

    public static int byte2Int(byte b) {
        // So 0x80 gives 128 instead of -128.
        return b & 0xFF;
    }

    /**
     * The unsigned 16-bit value of two bytes, high byte first.
     */
    public static int twoByte2Int(byte high, byte low) {
        // E.g. 0x18 and 0x69 give 0x1869 = 6249.
        return (byte2Int(high) << 8) | byte2Int(low);
    }

    /**
     * twoByte2Int times the ratio, in decimal, so 6249 and 0.01 give 62.49.
     */
    public static double twoByte2Double(byte high, byte low, double ratio) {
        // BigDecimal keeps the ratio as written, avoiding the binary rounding a plain double
        // product may show.
        return BigDecimal.valueOf(twoByte2Int(high, low)).multiply(BigDecimal.valueOf(ratio)).doubleValue();
    }

    /**
     * Unix seconds stored little-endian: b0 is the lowest byte.
     */
    public static long secondBytes2Utc(byte b0, byte b1, byte b2, byte b3) {
        // The long cast keeps a top byte of 0x80 or more from turning the value negative; e.g. 00
        // F1 53 65 gives 0x6553F100 = 1700000000.
        return byte2Int(b0) | (byte2Int(b1) << 8) | (byte2Int(b2) << 16) | ((long) byte2Int(b3) << 24);
    }

    public static long getCurrentSeconds() {
        // Whole seconds, truncated.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The reply to a two-way scale: its MAC reversed byte by byte, the model and the unit byte,
     * filled with zeros to 16 bytes; null where the MAC is not of six parts.
     *
     * @param mac mac地址，格式：00:00:00:00:00:00
     */
    public static UUID buildUuid(String mac, String modelId, int unit) {
        // A null or empty MAC gives no parts and so returns null.
        String[] macArray = TextUtils.isEmpty(mac) ? new String[0] : mac.split(":");
        if (macArray.length != 6) {
            QNLogger.logE("ConvertUtils", "buildUuid时mac数据异常:" + mac);
            return null;
        }
        StringBuilder data = new StringBuilder();
        // Parts in reverse order: 11:22:33:44:55:66 becomes 665544332211.
        for (int i = macArray.length - 1; i >= 0; i--) {
            data.append(macArray[i]);
        }
        // The unit as two hex digits, so 1 gives 01.
        data.append(modelId).append(String.format("%02X", unit));
        // Padded to 32 hex digits, a UUID's 16 bytes; longer data stays as is and strToUuid
        // refuses it.
        while (data.length() < 32) {
            data.append('0');
        }
        String uuid = strToUuid(data.toString());
        // Anything strToUuid refuses, such as a non-hex part or model, gives null.
        return TextUtils.isEmpty(uuid) ? null : UUID.fromString(uuid);
    }

    /**
     * 32 hex digits in the 8-4-4-4-12 form; "" for anything else.
     */
    public static String strToUuid(String hex) {
        // Exactly 32 hex digits; dashes or any other length are refused.
        if (null == hex || !hex.matches("[0-9A-Fa-f]{32}"))
            return "";
        // E.g. 665544332211123401 padded gives 66554433-2211-1234-0100-000000000000.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }
}
