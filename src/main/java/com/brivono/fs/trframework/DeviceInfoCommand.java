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
        deviceId = com.evrivo.developmentkit.ByteUtils.readUInt32(0, 0, payload);
        flags = payload[4] & 0xFF;
        mode = payload[5] & 0xFF;
    }
}
