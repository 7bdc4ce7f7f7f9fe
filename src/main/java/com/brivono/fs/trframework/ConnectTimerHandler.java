/*
 * Ends a BLE device session's current operation with a timeout result when a timer fires. Every
 * kind does the same: it calls finishOperation on the owner with ActionResult.timeout().
 */
package com.brivono.fs.trframework;

import java.util.Objects;

import ble.ActionResult;

public final class ConnectTimerHandler implements UUTimer.TimerDelegate {
    public final int kind;
    public final BleDeviceSession owner;

    public ConnectTimerHandler(BleDeviceSession bleDeviceSession, int i) {
        this.kind = i;
        this.owner = bleDeviceSession;
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object obj) {
        // The timer entry and its argument are not read; only the owner session is used.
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
            default: {
                Objects.toString(bleDeviceSession.device);
                bleDeviceSession.finishOperation(ActionResult.timeout());
                return;
            }
        }
    }
}
