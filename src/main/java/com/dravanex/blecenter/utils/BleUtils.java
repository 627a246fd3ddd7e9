package com.dravanex.blecenter.utils;

import android.content.Context;
import android.os.Build;

public final class BleUtils {

    private BleUtils() {
    }

    /**
     * True where Android 12's Bluetooth permissions apply: the device runs SDK 31 or later and the
     * app targets it.
     */
    public static boolean isRunOnAndroid12Mode(Context context) {
        // Both are needed: an app targeting below SDK 31 keeps the old permissions even on such a
        // device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }
}
