/*
 * Wraps a completion callback so the named timer is cancelled before the GATT result is passed to
 * next. The kind-0 branch and the default branch do the same thing.
 */
package com.brivono.fs.trframework;

import java.util.Objects;

public final class ChainedStep implements CompletionCallback {
    public final int kind;

    public final BleDeviceSession session;

    public final String timerName;

    public final CompletionCallback next;

    public ChainedStep(BleDeviceSession session, String timerName, CompletionCallback next, int kind) {
        this.kind = kind;
        this.session = session;
        this.timerName = timerName;
        this.next = next;
    }

    /**
     * The peripheral and result are passed to next unchanged.
     */
    @Override
    public final void onCompletion(BleGatt peripheral, ble.ActionResult result) {
        int kind = this.kind;
        CompletionCallback next = this.next;
        String timerName = this.timerName;
        BleDeviceSession session = this.session;
        switch (kind) {
            case 0:
                Objects.toString(peripheral);
                Objects.toString(result);
                session.getClass();
                // By the time next runs, the timer has already been stopped and removed from
                // TimerEntry.timers. A name with no timer is ignored.
                TimerEntry.cancelTimer(timerName);
                next.onCompletion(peripheral, result);
                return;
            default:
                Objects.toString(peripheral);
                Objects.toString(result);
                session.getClass();
                TimerEntry.cancelTimer(timerName);
                next.onCompletion(peripheral, result);
        }
    }
}
