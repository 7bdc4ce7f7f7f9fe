/*
 * Turns a characteristic notification into one of two session actions, chosen by the variant
 * number fixed at construction. Variant 0 treats target as a StatusCallback and completes it with
 * a status code. Any other variant treats target as a BrokerSession and continues its connection
 * only when no result object arrives.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

public final class CharacteristicResultHandler implements CharacteristicCallback
{
    public final int variant;
    public final Object target;
    
    public CharacteristicResultHandler(final Object target, final int variant) {
        this.variant = variant;
        this.target = target;
    }
    
    @Override
    public final void onNotify(final BleGatt bleGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final ble.ActionResult actionResult) {
        final int variant = this.variant;
        final Object target = this.target;
        switch (variant) {
            case 0: {
                // A non-null actionResult is reported as 39429 and a null one as 0, which matches
                // the default branch, where null lets the connection continue.
                BrokerSession.complete(actionResult != null ? 39429 : 0, (StatusCallback)target);
                return;
            }
            default: {
                // The cast throws ClassCastException if target is not a BrokerSession, so the
                // constructor's two arguments must agree.
                final BrokerSession brokerSession = (BrokerSession)target;
                if (actionResult == null) {
                    brokerSession.continueConnection();
                }
                return;
            }
        }
    }
}
