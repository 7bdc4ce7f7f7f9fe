package com.brivono.fs.trframework;

/**
 * Error kinds reported through TRError. TRFrameworkErrorMap numbers all of them except
 * PostFlashDiscoveryFailed.
 */
public enum TRFrameworkError {
    TRFrameworkErrorApiNotInitialized,
    TRFrameworkErrorAlreadyAuthorized,
    TRFrameworkErrorSyncActive,
    TRFrameworkErrorDeviceActive,
    TRFrameworkErrorOpenDeviceCardDataNotAccepted,
    TRFrameworkErrorDeviceCommunicationFailure,
    TRFrameworkErrorSyncFailure,
    TRFrameworkErrorDeviceConnectionFailure,
    TRFrameworkErrorDeviceCredentialsNotFound,
    TRFrameworkErrorDiscoveryCancelled,
    TRFrameworkErrorBTLENotSupported,
    TRFrameworkErrorBTLEOff,
    TRFrameworkErrorBTLEDisconnected,
    TRFrameworkErrorTimeValidationFailed,
    TRFrameworkErrorInvalidParam,
    TRFrameworkErrorAuthorizationInvalidated,
    TRFrameworkErrorScanningTooFrequently,
    TRFrameworkErrorSerialNumberDisabled,
    TRFrameworkErrorInitFailureIncorrectPassword,
    TRFrameworkErrorIncorrectPinCode,
    TRFrameworkErrorIncorrectModuleCode,
    TRFrameworkErrorIncorrectAccessCode,
    TRFrameworkErrorPrivacyModeEnabled,
    TRFrameworkErrorBrokerLockout,
    TRFrameworkErrorBrokerMaintenanceRequired,
    TRFrameworkErrorServerTimeout,
    TRFrameworkErrorRemoteRtcUpdateDownloadFailed,
    TRFrameworkErrorUndefinedDeviceFailure,
    TRFrameworkErrorHostCommandNotSupported,
    TRFrameworkErrorUserCancelled,
    TRFrameworkErrorDeviceCommandPending,
    TRFrameworkErrorUndefined,
    TRFrameworkErrorBadPin,
    TRFrameworkErrorLocationServicesDisabled,
    TRFrameworkErrorInsufficientLocationPermissions,
    TRFrameworkErrorLicenseNotFound,
    TRFrameworkErrorTransferNotAllowed,
    TRFrameworkErrorAccessHourRestriction,
    TRFrameworkErrorPostFlashDiscoveryFailed
}
