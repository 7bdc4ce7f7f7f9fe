package com.brivono.fs.trframework;

import helpers.EnumValues;

/**
 * The ten kinds of device operation, kept as the ints 1..10 (FrameworkErrorMaps numbers them).
 */
public final class OperationKind {
    public static int[] values() {
        return EnumValues.values(10);
    }
}
