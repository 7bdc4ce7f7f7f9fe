/*
 * Names the keys of device configuration settings, covering ownership, beacon timing and power,
 * naming, GPS position and iBeacon parameters.
 */
package com.brivono.fs.trframework;

public enum DeviceConfigKey {
    accessCategoryId,
    ownerId,
    beaconPeriodMs,
    beaconTxPower,
    description,
    deviceName,
    deviceNameId,
    gpsLatitude,
    gpsLongitude,
    iBeaconEnabled,
    eventDataEnabled,
    iBeaconUuid,
    iBeaconMajor,
    iBeaconMinor,
    iBeaconPower,
    assignedDeviceSerial,
    owner;

    DeviceConfigKey() {
    }
}
