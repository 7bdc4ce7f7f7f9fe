package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.GattError;
import app.bridge.CallbackAdapter;

/**
 * Stores a notified characteristic value as the session's tethering key.
 */
public final class CharacteristicValueHandler implements CharacteristicCallback {
    public final TetheringBrokerSession session;
    public final ResultCallback callback;

    public CharacteristicValueHandler(TetheringBrokerSession tetheringBrokerSession, CallbackAdapter callbackAdapter) {
        this.session = tetheringBrokerSession;
        this.callback = callbackAdapter;
    }

    @Override
    public final void onNotify(BleGatt bleGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, GattError gattError) {
        TetheringBrokerSession session = this.session;
        session.getClass();
        session.tetheringKey = bluetoothGattCharacteristic.getValue();
        this.callback.onComplete();
    }
}
