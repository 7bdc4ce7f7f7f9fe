/*
 * Ends a broker session's BLE steps. When its timer fires, it marks the session as timed out and
 * shuts it down with a CallbackTask wrapping this handler. As a completion callback, kind 1
 * handles characteristic setup: it aborts with 39468 on a failure result and retries setup
 * otherwise. Any other kind records a disconnect outcome, moves the session to state 10 and
 * finishes the device session's current operation.
 */
package com.brivono.fs.trframework;

import callbacks.CallbackTask;
import ble.ActionResult;

public final class TimerCallbackHandler implements UUTimer.TimerDelegate, CompletionCallback {
    public final int kind;
    public final BrokerSession session;

    public TimerCallbackHandler(BrokerSession brokerSession, int i) {
        this.kind = i;
        this.session = brokerSession;
    }

    @Override
    public final void onCompletion(BleGatt bleGatt, ActionResult actionResult) {
        int i = this.kind;
        BrokerSession brokerSession = this.session;
        switch (i) {
            case 1:
                // A non-null result counts as a failure and a null one as success. The result is
                // kept in lastOutcome before the abort.
                if (actionResult != null) {
                    brokerSession.deviceState.metrics.endCharacteristicSetupTimer();
                    brokerSession.deviceState.lastOutcome = actionResult;
                    brokerSession.abort(39468);
                    return;
                } else {
                    // The retry reports through a kind 1 CallbackRelay with no callback, whose
                    // onStatus aborts on a nonzero status and proceeds on zero.
                    brokerSession.retrySetup(bleGatt, new CallbackRelay(brokerSession, null, 1));
                    return;
                }
            default:
                DeviceState deviceState = brokerSession.deviceState;
                deviceState.outcome = actionResult;
                deviceState.metrics.disconnectTime.markEnd(true);
                brokerSession.setState(10);
                BleDeviceSession orCreate = UuidUtils.getOrCreate(bleGatt);
                // getOrCreate may return null, and then only the session state changes.
                if (orCreate != null) {
                    orCreate.finishOperation(null);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object obj) {
        BrokerSession brokerSession = this.session;
        brokerSession.timedOut = true;
        brokerSession.shutdown(new CallbackTask(this, 21));
    }
}
