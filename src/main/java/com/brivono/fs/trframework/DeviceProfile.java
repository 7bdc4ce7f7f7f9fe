package com.brivono.fs.trframework;

/**
 * Transfer limits by model and revision. The files give no table: every lock takes frames of up to
 * 64 bytes.
 */
public final class DeviceProfile {
    public final int maxPacketSize;

    public DeviceProfile(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public static DeviceProfile lookup(int model, int revision) {
        return new DeviceProfile(64);
    }
}
