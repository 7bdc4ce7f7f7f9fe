/*
 * Builds a lookup table from a connection state's position in TRHelpers.connectionStates() to a
 * 1-based case number. The array has one slot per state, and any position not assigned below stays
 * 0.
 */
package com.brivono.fs.trframework;

public abstract class EnumOrdinalMap {
    public static final int[] ordinalMap = new int[TRHelpers.connectionStates().length];

    static {
        try {
            ordinalMap[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            ordinalMap[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            ordinalMap[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            ordinalMap[3] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        // Position 10 takes case 5, ahead of positions 4 through 9, so those positions map to 6
        // through 11 rather than 5 through 10.
        try {
            ordinalMap[10] = 5;
        } catch (NoSuchFieldError unused5) {
        }
        try {
            ordinalMap[4] = 6;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            ordinalMap[5] = 7;
        } catch (NoSuchFieldError unused7) {
        }
        try {
            ordinalMap[6] = 8;
        } catch (NoSuchFieldError unused8) {
        }
        try {
            ordinalMap[7] = 9;
        } catch (NoSuchFieldError unused9) {
        }
        try {
            ordinalMap[8] = 10;
        } catch (NoSuchFieldError unused10) {
        }
        try {
            ordinalMap[9] = 11;
        } catch (NoSuchFieldError unused11) {
        }
    }
}
