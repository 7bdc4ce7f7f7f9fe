package com.evrivo.developmentkit;

import java.nio.charset.StandardCharsets;

/**
 * Byte reads and writes of the SDK's frames and credentials; the byte order and field layouts are
 * ByteUtils's.
 */
public class ByteReader {
    // The kit's reader exchange: the 16-byte key sent with each command (null means 16 zeros),
    // and whether a multi-part transfer is running.
    public static byte[] deviceKey;
    public static boolean multiPart;

    public static boolean hasBluetoothSupport(android.content.Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // A refused exchange: a short vibration after the failure tone.
    public static void notifyFailure(android.content.Context context) {
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(300);
    }

    // A card transfer upload's outcome, to the status listeners.
    public static void reportStatus(android.content.Context context, int status) {
        StatusNotifier.sendStatus(context, status);
    }

    public static byte[] subArray(int offset, int length, byte[] bytes) {
        return ByteUtils.subArray(offset, length, bytes);
    }

    public static int readUInt16(int order, int offset, byte[] bytes) {
        return ByteUtils.readUInt16(order, offset, bytes);
    }

    public static long readUnsignedInt(int order, int offset, byte[] bytes) {
        return ByteUtils.readUInt32(order, offset, bytes);
    }

    // a credential's 16-bit number
    public static int readNumber(int order, int offset, byte[] bytes) {
        return ByteUtils.readUInt16(order, offset, bytes);
    }

    // big-endian 24-bit value
    public static int readInt24(int offset, byte[] bytes) {
        return (bytes[offset] & 0xFF) << 16 | (bytes[offset + 1] & 0xFF) << 8 | bytes[offset + 2] & 0xFF;
    }

    public static void writeUInt16(int order, byte[] bytes, int offset, int value) {
        ByteUtils.writeUInt16(order, bytes, offset, value);
    }

    public static void writeUInt8(byte[] bytes, int offset, int value) {
        ByteUtils.writeUInt8(bytes, offset, value);
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    public static int setFlag(int value, int flag, boolean on) {
        return on ? value | flag : value & ~flag;
    }

    public static void fill(byte[] bytes, byte value, int from, int count) {
        java.util.Arrays.fill(bytes, from, from + count, value);
    }

    // The string's characters, cut or zero-padded to length.
    public static void writeString(byte[] bytes, int offset, String s, int length) {
        byte[] chars = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(chars, 0, bytes, offset, Math.min(length, chars.length));
    }
}
