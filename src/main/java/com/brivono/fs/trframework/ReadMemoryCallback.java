/*
 * Unwraps the raw response to a memory read before passing it to a ResponseDelegate. A nonzero
 * exit code is forwarded with null data. On success the payload must begin with the byte 64, which
 * is stripped. If that byte is missing, or the rest is not exactly size bytes, the code becomes
 * 39430.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.ByteReader;

import java.util.Locale;

public final class ReadMemoryCallback implements ByteResponseCallback {

    public final BrokerSession   connection;
    public final long             address;
    public final int              size;
    public final ResponseDelegate callback;

    // ============================================================================

    public ReadMemoryCallback(
            BrokerSession c,
            long t,
            int e,
            ResponseDelegate p) {
        connection = c;
        address = t;
        size = e;
        callback = p;
    }

    @Override
    public final void onResponse(
            final int exitCode,
            final byte[] payload) {

        byte[] data;
        int returnCode = exitCode;

        if (returnCode != 0) {

            data =
            null;

        } else {

            // Example: with size 4, payload 64,a,b,c,d gives a,b,c,d and code 0, while payload
            // 64,a,b passes a,b on with code 39430.
            data =
                    payload != null && payload.length > 0 && payload[0] == 64
                            ? ByteReader.subArray(1, payload.length - 1, payload)
                            : null;

            String.format(
                    Locale.US,
                    "Read Memory Complete, address: %X, size: %d, returned %d bytes with exitCode %X, bytes: %s",
                    address, size, (data != null ? data.length : 0), returnCode, AppUtils.toHexString(data));

            if (data == null || data.length != size)
                returnCode = 39430;

        }

        callback.onResponse(returnCode, data);

    }
}
