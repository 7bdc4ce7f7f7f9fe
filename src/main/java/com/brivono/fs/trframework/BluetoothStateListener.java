/*
 * Listener told about a Bluetooth state change, with the new state as a boxed Integer.
 */
package com.brivono.fs.trframework;

public interface BluetoothStateListener {

    void onBluetoothStateChanged(Integer state);

}
