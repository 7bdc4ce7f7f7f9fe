/*
 * Parses a memory-region read into the shared broker config, with the mode choosing the target
 * fields. Mode 1 stores infoData, mode 2 stores bluetoothMac, mode 0 unpacks configuration words
 * and bytes, and any other mode stores a key and its index. Every branch requires status 0 and a
 * length equal to the region size before writing, and every branch forwards the status afterwards.
 */
package com.brivono.fs.trframework;

// Stores the fields of a region read into the broker configuration, then reports the status.
public final class DeviceInfoReadCallback implements ResponseDelegate {
    public final int mode;
    public final MemoryRegion characteristic;
    public final TRBrokerConfig config;
    public final StatusCallback callback;

    public DeviceInfoReadCallback(MemoryRegion characteristic, TRBrokerConfig config, StatusCallback callback, int mode) {
        this.mode = mode;
        this.characteristic = characteristic;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        switch (this.mode) {
            case 1:
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.infoData = com.evrivo.developmentkit.ByteUtils.copy(response);
                }

                callback.onStatus(status);
                break;
            case 2:
                // SetupStepCallback uses this mode for the BluetoothMac region.
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.bluetoothMac = com.evrivo.developmentkit.ByteUtils.copy(response);
                }

                callback.onStatus(status);
                break;
            // Takes the first 16 bytes as pdKey and byte 16 as pdKeyIndex, unmasked and therefore
            // signed, so the region must be at least 17 bytes.
            default:
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.pdKey = com.evrivo.developmentkit.ByteUtils.subArray(0, 16, response);
                    config.pdKeyIndex = response[16];
                }

                callback.onStatus(status);
                break;
            // Reads four 16-bit words at offsets 0, 2, 4 and 6, then masked bytes at 8, 9 and 10,
            // so the region must be at least 11 bytes.
            case 0:
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.configWord0 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 0, response);
                    config.configWord1 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 2, response);
                    config.configWord2 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 4, response);
                    config.configWord3 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 6, response);
                    config.configByte0 = response[8] & 0xff;
                    config.configByte1 = response[9] & 0xff;
                    config.configByte2 = response[10] & 0xff;
                }

                callback.onStatus(status);
                break;
        }
    }
}
