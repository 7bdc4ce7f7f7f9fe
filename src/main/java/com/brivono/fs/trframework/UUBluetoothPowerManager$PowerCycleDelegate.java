package com.brivono.fs.trframework;

/**
 * Told when a Bluetooth power cycle (off, then on) has ended; clean is false when a step failed.
 */
public interface UUBluetoothPowerManager$PowerCycleDelegate {
    void onBluetoothPoweredCycled(boolean clean);
}
