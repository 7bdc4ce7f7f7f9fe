/*
 * Callback for a GATT characteristic notification, given the gatt wrapper, the characteristic and
 * an ActionResult.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ActionResult;

public interface CharacteristicCallback {

    void onNotify(
            BleGatt gatt,
            BluetoothGattCharacteristic characteristic,
            ActionResult result);

}
