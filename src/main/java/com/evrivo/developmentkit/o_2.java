package com.evrivo.developmentkit;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread posting, hex and blank-string helpers shared by the SDK.
 */
public class o_2 {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static void E(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Upper-case hex of the bytes; null stays null.
    public static String h(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 15];
            out[i * 2 + 1] = HEX[bytes[i] & 15];
        }
        return new String(out);
    }

    // The bytes of a hex string, or null when it is null, of odd length or not hex.
    public static byte[] p(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static boolean F(String s) {
        return !y(s);
    }

    public static boolean y(String s) {
        return s == null || s.trim().isEmpty();
    }
}
