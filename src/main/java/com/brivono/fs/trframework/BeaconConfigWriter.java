/*
 * Status-chain step that, after a prior operation succeeds and the config supports advanced
 * beacons, writes eleven bytes of beacon settings to device memory. A nonzero incoming status is
 * replaced by this step's own errorCode and passed to next. An unsupported config passes 0 to next
 * without writing. Otherwise next becomes the completion of the memory write, so it receives that
 * write's outcome.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ByteReader;

import helpers.AppHelper;

public final class BeaconConfigWriter implements StatusCallback {

    public final BrokerSession             connection;
    public final StatusCallback             next;
    public final              int                    errorCode;
    public final TRBrokerConfig config;

    // ============================================================================

    public BeaconConfigWriter(int errorCode, TRBrokerConfig config, StatusCallback next, BrokerSession connection) {
        this.connection = connection;
        this.next = next;
        this.errorCode = errorCode;
        this.config = config;
    }

    @Override
    public final void onStatus(int c) {

        BrokerSession s = connection;

        StatusCallback n = next;

        if (c != 0)
            n.onStatus(errorCode);
        else {

            TRBrokerConfig c_ = config;

            if (!(c_.isAdvancedBeaconSupported()))
                n.onStatus(0);
            else {

                long deviceTimeStamp = s.device.timestamp;
                int level = LogSettings.level;

                // Layout: four 16-bit words at offsets 0, 2, 4 and 6, then three single bytes at
                // 8, 9 and 10, written at the fixed address 4912.
                byte[] buff = new byte[11];
                ByteReader.writeUInt16(0,  buff, 0, c_.configWord0);
                ByteReader.writeUInt16(0,  buff, 2, c_.configWord1);
                ByteReader.writeUInt16(0,  buff, 4, c_.configWord2);
                ByteReader.writeUInt16(0,  buff, 6, c_.configWord3);
                ByteReader.writeUInt8(buff,  8, c_.configByte0);
                ByteReader.writeUInt8(buff,  9, c_.configByte1);
                ByteReader.writeUInt8(buff, 10, c_.configByte2);

                AppHelper.toHex(buff);

                s.writeMemory(

                        4912L,
                        buff,
                        n);

            }

        }


    }
}
