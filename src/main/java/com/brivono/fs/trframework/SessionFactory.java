/*
 * Creates a BleGatt session from a device, a response type and a nonce.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

public interface SessionFactory {
    BleGatt createSession(BluetoothDevice device, int emptyResponseType, byte[] nonce);
}
