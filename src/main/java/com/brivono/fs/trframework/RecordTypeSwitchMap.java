package com.brivono.fs.trframework;

/**
 * Case of AdvertisementPacket.parse per record type ordinal: 1 DeviceInfoCommand, 2 KeyHashCommand,
 * 3 StatusFrame, 0 no record.
 */
final class RecordTypeSwitchMap {
    static final int[] ordinals = {1, 2, 3, 0};
}
