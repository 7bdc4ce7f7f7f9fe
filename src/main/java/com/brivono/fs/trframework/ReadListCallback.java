/*
 * Handles GATT characteristic read results: variant 1 walks a list of characteristics one at a
 * time, and any other variant forwards the result to the GattResultListener held in data.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

public final class ReadListCallback implements CharacteristicCallback {

    public final int variant;
    public final BrokerSession session;
    public final Object data;

    public ReadListCallback(BrokerSession brokerSession, Object data, int variant) {
        this.variant = variant;
        this.session = brokerSession;
        this.data = data;
    }

    @Override
    public final void onNotify(BleGatt bleGatt, BluetoothGattCharacteristic characteristic, ble.ActionResult error) {
        int variant = this.variant;
        Object data = this.data;
        switch (variant) {
            case 1:
                // On error the walk stops here and nothing is reported; the list must be
                // non-empty, since remove(0) on an empty list throws.
                if (error == null) {
                    // drop the characteristic just read and continue with the rest
                    ArrayList characteristics = (ArrayList) data;
                    characteristics.remove(0);
                    this.session.readCharacteristics(characteristics);
                }
                return;
            default:
                ((GattResultListener) data).onResult(bleGatt, error);
                return;
        }
    }
}
