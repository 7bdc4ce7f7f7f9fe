/*
 * Receives a broker configuration result and forwards its status to a StatusCallback through
 * StatusCallback.notifySafely. When the status is zero, it first stores the configuration in slot
 * 0 of the shared array it was given.
 */
package com.brivono.fs.trframework;

public final class BrokerConfigHandler implements BrokerConfigCallback {
    public final int kind;
    public final TRBrokerConfig[] configs;
    public final StatusCallback callback;

    public BrokerConfigHandler(TRBrokerConfig[] tRBrokerConfigArr, StatusCallback statusCallback, int i) {
        this.kind = i;
        this.configs = tRBrokerConfigArr;
        this.callback = statusCallback;
    }

    @Override
    public final void onConfigReady(TRBrokerConfig tRBrokerConfig, int i) {
        char c;
        int i2 = this.kind;
        TRBrokerConfig[] tRBrokerConfigArr = this.configs;
        StatusCallback statusCallback = this.callback;
        // Both branches of the kind switch behave the same. A nonzero status leaves the array
        // untouched but is still forwarded, so the callback hears the status from every call.
        switch (i2) {
            case 0:
                c = 0;
                break;
            default:
                c = 1;
                break;
        }
        if (c == 0) {
            if (i == 0) {
                tRBrokerConfigArr[0] = tRBrokerConfig;
            }
            StatusCallback.notifySafely(statusCallback, i);
            return;
        }
        if (i == 0) {
            tRBrokerConfigArr[0] = tRBrokerConfig;
        }
        StatusCallback.notifySafely(statusCallback, i);
    }
}
