package com.evrivo.developmentkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The kit's byte, hex and bit helpers. Ranges are always given as (start, length, array).
 */
public final class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private Util() {
    }

    // Hex encoding
    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return toHex(new byte[]{b});
    }

    // Hex decoding; text that is not hex gives null
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    // Random values
    public static byte[] randomBytes() {
        byte[] out = new byte[16];
        random.nextBytes(out);
        return out;
    }

    /** Hex text of n random bytes, 2n characters. */
    public static String randomHex(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return toHex(out);
    }

    // Ranges
    public static byte[] slice(int start, int length, byte[] array) {
        return Arrays.copyOfRange(array, start, start + length);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Zero-pads to a whole number of 16-byte blocks. */
    public static byte[] pad(byte[] data) {
        return Arrays.copyOf(data, (data.length + 15) / 16 * 16);
    }

    // Bits
    public static boolean isBitSet(byte value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    public static byte setBit(byte value, int bit) {
        return (byte) (value | (1 << bit));
    }

    public static byte clearBit(byte value, int bit) {
        return (byte) (value & ~(1 << bit));
    }

    // Wiping
    public static void wipe(byte[] data) {
        if (data != null) Arrays.fill(data, (byte) 0);
    }

    /** A Java String cannot be overwritten; kept for the callers. */
    public static void clearString(String s) {
    }

    public static byte[] longToBytes(long value) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--, value >>= 8) out[i] = (byte) value;
        return out;
    }

    /** SHA-256 of the input: 32 bytes, two AES blocks. */
    public static byte[] transform(byte[] data) {
        return ByteCipher.sha256(data);
    }

    /** Milliseconds from start to deviceTime; both in yyyy-MM-dd'T'HH:mm:ss.SSSZ. */
    public static long getTimeDifferenceInMillis(String deviceTime, String start) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            return format.parse(deviceTime).getTime() - format.parse(start).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** GETs the URL; the body, or null on any answer but 200. */
    public static String download(URL url) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Every byte left in the stream. */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // Table and index helpers for values the code assembles (they decode nothing)
    public static char[] charTable() {
        return HEX.clone();
    }

    public static int baseIndex(int value) {
        return Math.floorMod(value, 2);
    }

}
