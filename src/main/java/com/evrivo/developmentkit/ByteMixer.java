package com.evrivo.developmentkit;

/**
 * Helpers of the key derivation. The offsets pick byte positions: each is reduced into the
 * buffers it indexes (SecretKeyDeriver.key holds 32 bytes, the loaders' keys 16).
 */
public final class ByteMixer {
    private ByteMixer() {
    }

    // Math.random() % 41 is below 1, so the cast always gives 4: the derived key stays the same.
    public static byte nextByte() {
        return (byte) (Math.random() % 41 + 4);
    }

    // Never 0: both are divisors.
    public static int divisor(int a, int b, int c) {
        return Math.abs((a + b + c) % 7) + 1;
    }

    public static int fallbackDivisor(int a) {
        return Math.abs(a % 5) + 1;
    }

    public static int firstOffset(int value) {
        return Math.abs(value % 16);
    }

    public static int shortOffset(int value) {
        return Math.abs(value % 4);
    }

    public static int longOffset(int value) {
        return Math.abs(value % 8) + 3;
    }

    public static int baseOffset(int value) {
        return Math.abs(value % 8);
    }

    public static int combinedOffset(int a, int b, int c) {
        return Math.abs((a + b + c) % 8);
    }
}
