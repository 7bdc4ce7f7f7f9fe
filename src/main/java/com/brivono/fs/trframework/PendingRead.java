package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;

import ble.ActionResult;

/**
 * The callback held for one pending characteristic read (kind 2) or write (kind 1): it cancels the
 * operation's watchdog timer, then forwards the result, so the timer is stopped before next runs.
 */
public final class PendingRead implements CharacteristicCallback {
    public final BleDeviceSession session;

    public final String watchdogId;

    public final CharacteristicCallback next;

    public final int kind;

    public PendingRead(BleDeviceSession session, String watchdogId, CharacteristicCallback next, int kind) {
        this.session = session;
        this.watchdogId = watchdogId;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public final void onNotify(BleGatt gatt, BluetoothGattCharacteristic characteristic, ActionResult result) {
        Objects.toString(result);
        TimerEntry.cancelTimer(watchdogId);
        next.onNotify(gatt, characteristic, result);
    }
}
