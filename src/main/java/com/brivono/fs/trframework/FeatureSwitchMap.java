/*
 * Maps each TRFeature ordinal to a case number from 1 to 4 for switch statements, and unlisted
 * features stay 0. Each assignment is wrapped in a NoSuchFieldError catch, so a missing enum
 * constant leaves its slot at 0 instead of failing class initialization.
 */
package com.brivono.fs.trframework;

// Ordinal lookup table used by switch statements over TRFeature

public abstract class FeatureSwitchMap {

    public static final int[] ordinals = new int[TRFeature.values().length];

    static {
        try {
            ordinals[TRFeature.BeaconLogging.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[TRFeature.GeolocationSync.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[TRFeature.PublicKeys.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[TRFeature.BinaryFirmwareSets.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }

}
