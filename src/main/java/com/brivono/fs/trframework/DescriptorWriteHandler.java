/*
 * Wraps a descriptor write callback. When the write finishes, the descriptor's entry is removed
 * from the owner session's pending set and the timer registered under uuid is cancelled, and only
 * then does the wrapped delegate see the result.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Objects;

import com.evrivo.developmentkit.CommonUtils;

import ble.ActionResult;

public final class DescriptorWriteHandler implements DescriptorWriteDelegate {
    public final BleDeviceSession owner;
    public final String uuid;
    public final DescriptorWriteDelegate delegate;

    public DescriptorWriteHandler(BleDeviceSession bleDeviceSession, String str, DescriptorWriteDelegate descriptorWriteListener) {
        this.owner = bleDeviceSession;
        this.uuid = str;
        this.delegate = descriptorWriteListener;
    }

    @Override
    public final void onDescriptorWrite(BleGatt bleGatt, BluetoothGattDescriptor bluetoothGattDescriptor, ActionResult actionResult) {
        Objects.toString(bleGatt);
        Objects.toString(actionResult);
        CommonUtils.toHex(bluetoothGattDescriptor.getValue());
        BleDeviceSession bleDeviceSession = this.owner;
        // Cleanup runs before the delegate call, so a write or timer that the delegate starts
        // under the same key is not removed by this cleanup.
        bleDeviceSession.pendingDescriptors.remove(BleDeviceSession.descriptorKey(bluetoothGattDescriptor));
        TimerEntry.cancelTimer(this.uuid);
        this.delegate.onDescriptorWrite(bleGatt, bluetoothGattDescriptor, actionResult);
    }
}
