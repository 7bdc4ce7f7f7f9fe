package com.brivono.fs.trframework;

/**
 * Case of the AdvertisementPacket role checks per device type ordinal (flags bits 4-5); the
 * files do not give the order, so each type keeps its own case.
 */
final class DeviceTypeSwitchMap {
    static final int[] ordinals = {1, 2, 3, 4};
}
