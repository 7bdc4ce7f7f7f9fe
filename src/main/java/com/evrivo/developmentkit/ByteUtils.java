package com.evrivo.developmentkit;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers for the lock's frames. Where an order argument is taken, 0 is little-endian (the
 * GATT characteristics) and 1 big-endian (the lock's command frames).
 */
public class ByteUtils {
    // device times count seconds from 2000-01-01 00:00 UTC
    private static final long EPOCH_2000 = 946684800000L;

    public static byte[] subArray(int offset, int length, byte[] bytes) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public static byte[] copy(byte[] bytes) {
        return bytes != null ? bytes.clone() : null;
    }

    private static long read(int order, int offset, int length, byte[] bytes) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int b = bytes[order == 0 ? offset + length - 1 - i : offset + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static void write(int order, byte[] bytes, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            bytes[order == 0 ? offset + i : offset + length - 1 - i] = (byte) (value >> (8 * i));
        }
    }

    public static long readUInt32(int order, int offset, byte[] bytes) {
        return read(order, offset, 4, bytes);
    }

    public static int readUInt16(int order, int offset, byte[] bytes) {
        return (int) read(order, offset, 2, bytes);
    }

    public static void writeUInt8(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
    }

    public static void writeUInt16(int order, byte[] bytes, int offset, int value) {
        write(order, bytes, offset, 2, value);
    }

    // a frame length, big-endian like the frame it heads
    public static void writeFrameLength(int value, byte[] bytes, int offset) {
        write(1, bytes, offset, 4, value);
    }

    public static byte byteAt(int index, byte[] bytes) {
        return bytes != null && index >= 0 && index < bytes.length ? bytes[index] : 0;
    }

    /**
     * A 6-byte wall-clock time (year from 2000, month, day, hour, minute, second) in the phone's
     * time zone, as epoch ms.
     */
    public static long readDateTime(int offset, byte[] bytes) {
        Calendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(2000 + (bytes[offset] & 0xFF), (bytes[offset + 1] & 0xFF) - 1, bytes[offset + 2] & 0xFF,
                bytes[offset + 3] & 0xFF, bytes[offset + 4] & 0xFF, bytes[offset + 5] & 0xFF);
        return calendar.getTimeInMillis();
    }

    // a big-endian count of seconds from 2000-01-01 UTC, as epoch ms
    public static long readDeviceTime(int offset, byte[] bytes) {
        return EPOCH_2000 + read(1, offset, 4, bytes) * 1000L;
    }

    /**
     * A key derived from a key and a nonce: HMAC-SHA256 of the nonce, cut to the key's length.
     */
    public static byte[] deriveKey(byte[] key, byte[] nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(nonce), Math.min(key.length, 32));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
