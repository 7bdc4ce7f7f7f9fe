/*
 * Relays session results to a wrapped SessionResultCallback. As a RequestHandler it first records
 * the incoming DeviceState on the session's device: the state, the current time and the payload as
 * hex. It then converts the state to a TRError and passes both to the callback. As a
 * SessionResultCallback it hands each result to SessionResultCallback.dispatch together with the
 * wrapped callback.
 */
package com.brivono.fs.trframework;

public final class ResultForwarder implements SessionResultCallback, RequestHandler
{
    /**
     * Selects a branch in onResult. Both branches make the same dispatch call.
     */
    public final int mode;
    public final SessionResultCallback callback;
    
    public ResultForwarder(final SessionResultCallback callback, final int mode) {
        this.mode = mode;
        this.callback = callback;
    }
    
    @Override
    public final void handle(final BrokerSession brokerSession, final DeviceState deviceState) {
        // deviceState, its session and the session's device may each be null. The device is
        // updated only when all three exist, but the callback below runs in every case.
        if (deviceState != null) {
            final TRResponseContext session = deviceState.session;
            if (session != null) {
                final TRDevice device = session.device;
                if (device != null) {
                    device.lastDeviceState = deviceState;
                    device.lastUpdateTime = System.currentTimeMillis();
                    // Cleared first so that a state without a payload does not leave the hex of an
                    // earlier payload on the device.
                    device.lastPayloadHex = null;
                    final byte[] payload = deviceState.payload;
                    if (payload != null) {
                        device.lastPayloadHex = helpers.AppHelper.toHex(payload);
                    }
                }
            }
        }
        // fromState is called even when deviceState is null.
        final TRError error = TRError.fromState(deviceState);
        final SessionResultCallback callback = this.callback;
        if (callback != null) {
            // Exceptions from the callback are swallowed, so handle returns normally whatever the
            // listener does.
            try {
                callback.onResult(error, deviceState);
            }
            catch (Exception ex) {}
        }
    }
    
    @Override
    public final void onResult(final TRError trError, final DeviceState deviceState) {
        final int mode = this.mode;
        final SessionResultCallback callback = this.callback;
        switch (mode) {
            case 0: {
                SessionResultCallback.dispatch(callback, trError, deviceState);
                return;
            }
            default: {
                SessionResultCallback.dispatch(callback, trError, deviceState);
                return;
            }
        }
    }
}
