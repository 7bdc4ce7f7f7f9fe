/*
 * Handles the result of a memory-region read, and the mode chooses which broker config fields the
 * bytes fill.
 */
package com.brivono.fs.trframework;

// Stores the fields of a region read into the broker configuration, then reports the status.
public final class CharacteristicReadCallback implements ResponseDelegate {
    public final int mode;
    public final MemoryRegion characteristic;
    public final TRBrokerConfig config;
    public final StatusCallback callback;

    public CharacteristicReadCallback(MemoryRegion characteristic, TRBrokerConfig config, StatusCallback callback, int mode) {
        this.mode = mode;
        this.characteristic = characteristic;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        switch (this.mode) {
            default:
                // Fields change only when status is 0 and the length exactly matches the region
                // size; otherwise config keeps its old values. Single bytes are masked to 0..255.
                // The 16-bit words at offsets 3 and 5 require a region of at least 7 bytes.
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.detailsByte0 = response[0] & 0xff;
                    config.detailsByte1 = response[1] & 0xff;
                    config.detailsByte2 = response[2] & 0xff;
                    config.detailsWord0 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 3, response);
                    config.detailsWord1 = com.evrivo.developmentkit.ByteUtils.readUInt16(0, 5, response);
                }

                // The status is forwarded whether or not the fields were stored.
                callback.onStatus(status);
                break;
            case 0:
                // A 32-bit value at offset 0 is stored as upi, so the region must be at least 4
                // bytes.
                if (status == 0 && response != null && response.length == characteristic.size) {
                    config.upi = com.evrivo.developmentkit.ByteUtils.readUInt32(0, 0, response);
                }

                callback.onStatus(status);
                break;
        }
    }
}
