/*
 * Callback for a finished GATT descriptor write, given the gatt wrapper, the descriptor and the
 * write's result.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import ble.ActionResult;

public interface DescriptorWriteDelegate {
    void onDescriptorWrite(BleGatt bleGatt, BluetoothGattDescriptor bluetoothGattDescriptor, ActionResult actionResult);
}
