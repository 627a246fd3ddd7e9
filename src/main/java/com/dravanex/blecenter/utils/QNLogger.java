package com.dravanex.blecenter.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * The library's log. The forms with parts take the tag first where there are two or more, and join
 * the rest into the message.
 */
public final class QNLogger {

    private static final String DEFAULT_TAG = "BleCenter";

    private QNLogger() {
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logD(String... parts) {
        // A call with exactly two Strings picks logD(String, String), since fixed arity wins over
        // varargs.
        log(Log.DEBUG, parts);
    }

    public static void logE(String... parts) {
        log(Log.ERROR, parts);
    }

    /**
     * Debug detail of the library's own steps.
     */
    public static void logInteriorD(String... parts) {
        // Same priority as logD; only the name differs.
        log(Log.DEBUG, parts);
    }

    private static void log(int priority, String[] parts) {
        // One part becomes the message under DEFAULT_TAG; no parts give an empty message under it.
        if (parts.length >= 2)
            Log.println(priority, parts[0], String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)));
        else
            Log.println(priority, DEFAULT_TAG, String.join(" ", parts));
    }
}
