package com.brivono.fs.trframework;

// Ordinal lookup tables used by switch statements over enum values.
public abstract class FrameworkErrorMaps {
    /**
     * Maps each TRFrameworkError ordinal to a switch case label; entries left at zero fall to the
     * default branch of the reading switch.
     */
    public static final int[] frameworkErrorSwitch = new int[TRFrameworkError.values().length];

    public static final int[] analyzerStateSwitch;

    public static final int[] operationKindSwitch;

    static {
        try {
            frameworkErrorSwitch[TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        // Sized from the array length given by EnumValues.values(4); indexes 0 to 3 are written, so that
        // length must be at least four.
        analyzerStateSwitch = new int[helpers.EnumValues.values(4).length];
        try {
            analyzerStateSwitch[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            analyzerStateSwitch[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            analyzerStateSwitch[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            analyzerStateSwitch[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Indexes 0 through 9 are written, so values() must return at least ten entries, or class
        // initialization fails with an uncaught index error.
        operationKindSwitch = new int[OperationKind.values().length];
        try {
            operationKindSwitch[4] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[5] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[6] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[0] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[1] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[2] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[3] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[7] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[8] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationKindSwitch[9] = 10;
        } catch (NoSuchFieldError e) {
        }
    }
}
