/*
 * Completion step that passes a failed GATT result to next unchanged and, after a success, writes
 * token to the session's data characteristic with requireAck passed through. That write uses a
 * CharacteristicHandler in its non-zero mode, so notifications from it record the reported
 * missing-packet count and start the resend throttle timer.
 */
package com.brivono.fs.trframework;

import ble.ActionResult;
import handlers.DispatchHandler;

public final class RetryCompletion implements CompletionCallback {

    public final BrokerSession     connection;
    public final CompletionCallback next;
    public final long               token;
    public final boolean            requireAck;

    // ============================================================================

    public RetryCompletion(BrokerSession connection, TimerCallbackHandler next, long token, boolean requireAck) {
        this.connection = connection;
        this.next = next;
        this.token = token;
        this.requireAck = requireAck;
    }

    @Override
    public final void onCompletion(
            BleGatt     gatt,
            ActionResult result) {

        if (result != null)
            next.onCompletion(gatt, result);
        else {

            BrokerSession c = connection;

            c.writeData(gatt, c.dataCharacteristic, token, requireAck, new CharacteristicHandler(this, 1), new DispatchHandler(this, 24));

        }

    }

}
