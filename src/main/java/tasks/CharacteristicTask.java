package tasks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brivono.fs.trframework.BleDeviceSession;
import com.brivono.fs.trframework.CompletionCallback;

import ble.ActionResult;

/**
 * One characteristic operation of a session, run on the main thread: kind 0 reads the
 * characteristic, kind 1 writes its value with write type value, kind 2 turns its notifications
 * on (value 1) or off (value 0), kind 3 requests an MTU of value. A call the platform refuses is
 * answered here, since no GATT callback will follow.
 */
public final class CharacteristicTask implements Runnable {
    public final BleDeviceSession session;

    public final BluetoothGattCharacteristic characteristic;

    public final int value;

    public final int kind;

    public CharacteristicTask(BleDeviceSession session, BluetoothGattCharacteristic characteristic, int value, int kind) {
        this.session = session;
        this.characteristic = characteristic;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BleDeviceSession session = this.session;
        BluetoothGattCharacteristic characteristic = this.characteristic;
        BluetoothGatt gatt = session.gatt;
        switch (kind) {
            case 0:
                if (gatt == null) {
                    BleDeviceSession.handleRead(session, characteristic, ActionResult.notConnected());
                } else if (!gatt.readCharacteristic(characteristic)) {
                    BleDeviceSession.handleRead(session, characteristic, ActionResult.operationFailed("readCharacteristic"));
                }
                return;
            case 1:
                if (gatt == null) {
                    BleDeviceSession.handleWrite(session, characteristic, ActionResult.notConnected());
                } else {
                    characteristic.setWriteType(value);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        BleDeviceSession.handleWrite(session, characteristic, ActionResult.operationFailed("writeCharacteristic"));
                    }
                }
                return;
            case 2: {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDeviceSession.CLIENT_CONFIGURATION_UUID);
                if (gatt == null) {
                    BleDeviceSession.handleDescriptorWrite(session, descriptor, ActionResult.notConnected());
                } else if (!gatt.setCharacteristicNotification(characteristic, value != 0)) {
                    BleDeviceSession.handleDescriptorWrite(session, descriptor, ActionResult.operationFailed("setCharacteristicNotification"));
                } else {
                    descriptor.setValue(value != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        BleDeviceSession.handleDescriptorWrite(session, descriptor, ActionResult.operationFailed("writeDescriptor"));
                    }
                }
                return;
            }
            default: {
                ActionResult result = null;
                if (gatt == null) {
                    result = ActionResult.notConnected();
                } else if (!gatt.requestMtu(value)) {
                    result = ActionResult.operationFailed("requestMtu");
                }
                CompletionCallback callback = session.mtuCallback;
                if (result != null && callback != null) {
                    session.mtuCallback = null;
                    try {
                        callback.onCompletion(session.peripheral, result);
                    } catch (Exception e) {
                        // errors from the completion callback are ignored
                    }
                }
            }
        }
    }
}
