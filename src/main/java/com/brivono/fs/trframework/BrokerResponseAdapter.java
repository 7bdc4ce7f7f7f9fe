/*
 * Converts a broker message response into a byte array for a ByteResponseCallback, with the mode
 * choosing how the response object is read. Mode 0 forwards raw byte arrays. Other modes extract
 * the legacy payload from an ECC-mode protobuf response.
 */
package com.brivono.fs.trframework;

// Common callback adapter between bundle-based broker responses and byte-response interfaces.
public final class BrokerResponseAdapter implements TRBrokerSession.BrokerMessageResponseDelegate {
    public final int mode;
    public final ByteResponseCallback callback;

    public BrokerResponseAdapter(ByteResponseCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onComplete(int status, Object response) {
        switch (this.mode) {
            // A non-zero status is passed through with null. A zero status with an unexpected
            // response type becomes 39426 with null. Otherwise the callback gets the legacy
            // response bytes.
            default: {
                int flags = EccSession.DEFAULT_VALUE;
                if (status != 0) {
                    BrokerSession.notifyResponse(callback, status, null);
                } else if (!(response instanceof NextGenProtocol.ProcessLegacyDeviceResponseInEccMode)) {
                    BrokerSession.notifyResponse(callback, 39426, null);
                } else {
                    BrokerSession.notifyResponse(callback, 0, ((NextGenProtocol.ProcessLegacyDeviceResponseInEccMode) response).getLegacyResponse().toByteArray());
                }
                break;
            }
            case 0:
                // A response that is not a byte array, null included, is forwarded as null with
                // the original status, even when that status is 0.
                BrokerSession.notifyResponse(callback, status, response instanceof byte[] ? (byte[]) response : null);
                break;
        }
    }
}
