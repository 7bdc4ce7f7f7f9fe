package com.brivono.fs.trframework;

/**
 * Forwards results to the callback. As a request handler, it also records the latest state on the
 * owning device.
 */
public final class ResultForwarder implements ResultCallback2, RequestHandler
{
    public final int mode;
    public final ResultCallback2 callback;
    
    public ResultForwarder(final ResultCallback2 callback, final int mode) {
        this.mode = mode;
        this.callback = callback;
    }
    
    @Override
    public final void handle(final BrokerSession brokerSession, final DeviceState deviceState) {
        // Device fields are updated before the callback runs, so the callback sees them. The
        // payload hex is reset so a state without a payload does not show the previous one.
        if (deviceState != null) {
            final TRResponseContext session = deviceState.session;
            if (session != null) {
                final TRDevice device = session.device;
                if (device != null) {
                    device.lastDeviceState = deviceState;
                    device.lastUpdateTime = System.currentTimeMillis();
                    device.lastPayloadHex = null;
                    final byte[] payload = deviceState.payload;
                    if (payload != null) {
                        device.lastPayloadHex = helpers.AppHelper.toHex(payload);
                    }
                }
            }
        }
        final TRError error = TRError.fromState(deviceState);
        final ResultCallback2 callback = this.callback;
        if (callback != null) {
            // Exceptions from the callback are swallowed so they never reach the caller of handle.
            try {
                callback.onResult(error, deviceState);
            }
            catch (Exception ex) {}
        }
    }
    
    @Override
    public final void onResult(final TRError trError, final DeviceState deviceState) {
        final int mode = this.mode;
        final ResultCallback2 callback = this.callback;
        // Both branches dispatch the same way, so mode does not change delivery here.
        switch (mode) {
            case 0: {
                ResultCallback2.dispatch(callback, trError, deviceState);
                return;
            }
            default: {
                ResultCallback2.dispatch(callback, trError, deviceState);
                return;
            }
        }
    }
}
