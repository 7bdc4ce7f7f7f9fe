/*
 * A BrokerFrame constructed with 12 whose parse reads a 16-bit code from bytes 0-1 and copies
 * bytes 2-11 into statusBytes.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ByteReader;

public final class StatusFrame extends BrokerFrame {

    public final byte[] statusBytes = new byte[10];

    public StatusFrame() {
        super(12);
    }

    @Override
    public final void parse() {

        // 0-1: code
        code = ByteReader.readUInt16(1, 0, data);

        // 2-11: statusBytes
        System.arraycopy(data, 2, statusBytes, 0, statusBytes.length);
    }
}
