/*
 * Handles timeouts of a BLE device session's operations by kind. Every kind other than 2 finishes
 * the owner's current operation with a timeout result. Kind 2 instead delivers the timeout to the
 * pending GATT callback.
 */
package com.brivono.fs.trframework;

import java.util.Objects;

import ble.ActionResult;

public final class TimerDispatcher implements UUTimer.TimerDelegate {
    public final int kind;
    public final BleDeviceSession owner;

    public TimerDispatcher(BleDeviceSession bleDeviceSession, int i) {
        this.kind = i;
        this.owner = bleDeviceSession;
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object obj) {
        int i = this.kind;
        BleDeviceSession bleDeviceSession = this.owner;
        switch (i) {
            case 0: {
                Objects.toString(bleDeviceSession.device);
                bleDeviceSession.finishOperation(ActionResult.timeout());
                return;
            }
            case 1: {
                Objects.toString(bleDeviceSession.device);
                bleDeviceSession.finishOperation(ActionResult.timeout());
                return;
            }
            case 2: {
                Objects.toString(bleDeviceSession.device);
                ActionResult actionResult = ActionResult.timeout();
                // The pending callback is cleared before it is called, so it runs at most once for
                // this timeout, and any callback installed during onResult is kept.
                GattResultListener pending = bleDeviceSession.pendingCallback;
                bleDeviceSession.pendingCallback = null;
                // With no pending callback the timeout goes nowhere; this branch does not finish
                // the session's operation.
                if (pending != null) {
                    try {
                        pending.onResult(bleDeviceSession.device, actionResult);
                    } catch (Exception e) {
                        // errors thrown by the callback are ignored
                    }
                }
                return;
            }
            default: {
                Objects.toString(bleDeviceSession.device);
                bleDeviceSession.finishOperation(ActionResult.timeout());
                return;
            }
        }
    }
}
