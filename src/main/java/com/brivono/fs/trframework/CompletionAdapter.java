/*
 * Adapts several completion callback shapes to one StatusCallback target, passing on a status, or
 * zero for the no-argument form. The kind only matters in onStatus: kind 0 notifies the target
 * through StatusCallback.notifySafely, and any other kind goes through BrokerSession.complete. The
 * object and byte payloads of the other callbacks are ignored.
 */
package com.brivono.fs.trframework;

public final class CompletionAdapter implements StatusCallback, ResultCallback, ByteResponseCallback, TRBrokerSession.BrokerMessageResponseDelegate {
    public final int kind;
    public final StatusCallback target;

    public CompletionAdapter(int i, StatusCallback statusCallback) {
        this.kind = i;
        this.target = statusCallback;
    }

    @Override
    public final void onComplete() {
        char c;
        int i = this.kind;
        StatusCallback statusCallback = this.target;
        switch (i) {
            case 0:
            case 2:
                c = 0;
                break;
            default:
                c = 1;
                break;
        }
        // Both branches report zero, so completion without a status counts as success.
        if (c != 0) {
            StatusCallback.notifySafely(statusCallback, 0);
        } else {
            StatusCallback.notifySafely(statusCallback, 0);
        }
    }

    @Override
    public final void onStatus(int i) {
        char c;
        int i2 = this.kind;
        StatusCallback statusCallback = this.target;
        switch (i2) {
            case 0:
                c = 0;
                break;
            default:
                c = 1;
                break;
        }
        if (c != 0) {
            BrokerSession.complete(i, statusCallback);
        } else {
            StatusCallback.notifySafely(statusCallback, i);
        }
    }

    @Override
    public final void onComplete(int i, Object obj) {
        int flags = SessionConfig.flags;
        BrokerSession.complete(i, this.target);
    }

    @Override
    public final void onResponse(int i, byte[] bArr) {
        BrokerSession.complete(i, this.target);
    }
}
