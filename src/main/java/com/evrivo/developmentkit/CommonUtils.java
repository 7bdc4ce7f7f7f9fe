package com.evrivo.developmentkit;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread posting, hex and blank-string helpers shared by the SDK.
 */
public class CommonUtils {
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Upper-case hex of the bytes; null stays null.
    public static String toHex(byte[] bytes) {
        return Util.toHex(bytes);
    }

    // The bytes of a hex string, or null when it is null, of odd length or not hex.
    public static byte[] hexToBytes(String hex) {
        return Util.hexToBytes(hex);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
