package com.brivono.fs.trframework;

/**
 * The device-info record: device id (uint32, little-endian), flags byte, mode byte. The layout
 * is this project's choice: the files do not give it.
 */
public final class DeviceInfoCommand extends GattAdvCmd {
    public long deviceId;

    public int flags;

    public int mode;

    public DeviceInfoCommand() {
        super(6);
    }

    @Override
    public final void execute() {
        deviceId = (payload[0] & 0xFFL) | (payload[1] & 0xFFL) << 8 | (payload[2] & 0xFFL) << 16 | (payload[3] & 0xFFL) << 24;
        flags = payload[4] & 0xFF;
        mode = payload[5] & 0xFF;
    }
}
