/*
 * Bridges two broker steps. A command packet prepared with status zero is sent on the session with
 * a response expected, and that response's status then completes the stored callback. A nonzero
 * preparation status completes the callback at once.
 */
package com.brivono.fs.trframework;

import callbacks.CallbackTask;

public final class BrokerSessionCallback implements ByteResponseCallback, TRBrokerSession.PrepareCommandDelegate {
    public final BrokerSession session;
    public final StatusCallback callback;

    public BrokerSessionCallback(BrokerSession brokerSession, StatusCallback statusCallback) {
        this.session = brokerSession;
        this.callback = statusCallback;
    }

    @Override
    public final void onResponse(int i, byte[] bArr) {
        // The response bytes are ignored; only the status reaches the callback.
        BrokerSession.complete(i, this.callback);
    }

    @Override
    public final void onComplete(int i, PacketBuilder packetBuilder) {
        if (i != 0) {
            BrokerSession.complete(i, this.callback);
        } else {
            this.session.sendCommandWithResponse(packetBuilder, new CallbackTask(this, 22));
        }
    }
}
