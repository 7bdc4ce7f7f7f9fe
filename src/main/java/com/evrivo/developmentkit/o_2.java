package com.evrivo.developmentkit;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread posting, hex and blank-string helpers shared by the SDK.
 */
public class o_2 {
    public static void E(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Upper-case hex of the bytes; null stays null.
    public static String h(byte[] bytes) {
        return Util.toHex(bytes);
    }

    // The bytes of a hex string, or null when it is null, of odd length or not hex.
    public static byte[] p(String hex) {
        return Util.hexToBytes(hex);
    }

    public static boolean F(String s) {
        return !y(s);
    }

    public static boolean y(String s) {
        return s == null || s.trim().isEmpty();
    }
}
