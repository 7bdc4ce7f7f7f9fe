package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ActionResult;

/**
 * The MTU byte reached the lock: from now on frames are sized by that MTU. A failed write keeps 23.
 */
public final class MtuWriteCallback implements CharacteristicCallback {
    public final BrokerSession session;
    public final int mtu;
    public final ResultCallback callback;

    public MtuWriteCallback(BrokerSession session, int mtu, ResultCallback callback) {
        this.session = session;
        this.mtu = mtu;
        this.callback = callback;
    }

    @Override
    public final void onNotify(BleGatt gatt, BluetoothGattCharacteristic characteristic, ActionResult result) {
        session.deviceState.mtu = result == null ? mtu : 23;
        BrokerSession.completeMtuExchange(callback);
    }
}
