package com.brivono.fs.trframework;

public enum TRFeature {
    BeaconLogging,
    GeolocationSync,
    PublicKeys,
    BinaryFirmwareSets
}
