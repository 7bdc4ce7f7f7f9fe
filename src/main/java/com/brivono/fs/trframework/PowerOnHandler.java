/*
 * Base Bluetooth state listener that holds a power-on delegate, with subclasses supplying
 * setPowerState.
 */
package com.brivono.fs.trframework;

public abstract class PowerOnHandler implements BluetoothStateListener {
    public UUBluetoothPowerManager.PowerOnDelegate powerOnDelegate;

    public abstract void setPowerState(boolean on);
}
