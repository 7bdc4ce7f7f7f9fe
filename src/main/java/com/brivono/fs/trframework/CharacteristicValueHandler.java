/*
 * Ends a characteristic read for a tethering session. When notified, it stores the
 * characteristic's value as the session's tethering key, then tells the result callback that the
 * step is done.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ActionResult;

public final class CharacteristicValueHandler implements CharacteristicCallback {
    public final TetheringBrokerSession session;
    public final ResultCallback callback;

    public CharacteristicValueHandler(TetheringBrokerSession tetheringBrokerSession, ResultCallback callbackAdapter) {
        this.session = tetheringBrokerSession;
        this.callback = callbackAdapter;
    }

    @Override
    public final void onNotify(BleGatt bleGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, ActionResult gattError) {
        TetheringBrokerSession session = this.session;
        session.getClass();
        // A failed read leaves the key null.
        session.tetheringKey = gattError == null ? bluetoothGattCharacteristic.getValue() : null;
        // The callback runs only after tetheringKey is set, so anything it starts can read the new
        // key, or a null key after a failure.
        this.callback.onComplete();
    }
}
