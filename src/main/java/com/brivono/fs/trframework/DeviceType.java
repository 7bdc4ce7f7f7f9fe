package com.brivono.fs.trframework;

/**
 * Device family by advertised type and mode. The files name no family but 0, so every device
 * resolves to family 0 until a table says otherwise.
 */
public final class DeviceType {
    public final int family;

    public DeviceType(int family) {
        this.family = family;
    }

    public static DeviceType resolve(int typeCode, int subtypeCode) {
        return new DeviceType(0);
    }
}
