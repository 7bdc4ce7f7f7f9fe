/*
 * Builds a lookup from TRFrameworkError constants to small case numbers: ordinals[e.ordinal()]
 * gives the number assigned to e below, or 0 for any constant not listed. The table is filled
 * once, in the static initializer, when the class is first used, and every reader shares the same
 * array.
 */
package com.brivono.fs.trframework;

public abstract class TRFrameworkErrorMap {
    /**
     * Sized from values().length, so any constant's ordinal is a valid index; every slot starts at
     * 0, meaning no number was assigned.
     */
    public static final int[] ordinals = new int[TRFrameworkError.values().length];

    static {
        // Each assignment sits in its own try, so a constant missing at run time throws
        // NoSuchFieldError for that entry only, leaving its slot at 0 while the remaining entries
        // are still filled; without the catches the class would fail to initialize.
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorApiNotInitialized.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorAlreadyAuthorized.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Example: TRFrameworkErrorSyncActive maps to 3, so a lookup with its ordinal returns
            // 3 wherever that constant sits in the enum.
            ordinals[TRFrameworkError.TRFrameworkErrorSyncActive.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorDeviceActive.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorOpenDeviceCardDataNotAccepted.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Numbers follow the order of this list, not the enum's ordinal order: reordering the
            // enum changes indexes but not numbers, while inserting or moving lines here shifts
            // the numbers after them.
            ordinals[TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorSyncFailure.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorDeviceCredentialsNotFound.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorDiscoveryCancelled.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBTLENotSupported.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBTLEOff.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBTLEDisconnected.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorTimeValidationFailed.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorInvalidParam.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorScanningTooFrequently.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorSerialNumberDisabled.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorIncorrectPinCode.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorIncorrectModuleCode.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorIncorrectAccessCode.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorPrivacyModeEnabled.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBrokerLockout.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBrokerMaintenanceRequired.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorServerTimeout.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorRemoteRtcUpdateDownloadFailed.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorUndefinedDeviceFailure.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorHostCommandNotSupported.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorUserCancelled.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorDeviceCommandPending.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TRFrameworkErrorUndefined gets 32 like any other listed constant; it is no fallback,
            // and unlisted constants still read 0.
            ordinals[TRFrameworkError.TRFrameworkErrorUndefined.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorBadPin.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorLocationServicesDisabled.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorInsufficientLocationPermissions.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorLicenseNotFound.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[TRFrameworkError.TRFrameworkErrorTransferNotAllowed.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // 38 is the highest number, so assigned values run from 1 to 38; appending a new entry
            // as 39 keeps every existing number in place.
            ordinals[TRFrameworkError.TRFrameworkErrorAccessHourRestriction.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
