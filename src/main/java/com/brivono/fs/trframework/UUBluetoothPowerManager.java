package com.brivono.fs.trframework;

/**
 * Host of the Bluetooth power delegates.
 */
public final class UUBluetoothPowerManager {
    /**
     * Held by PowerOnHandler for the power-on request it serves.
     */
    public interface PowerOnDelegate {
    }

    /**
     * Told when a Bluetooth power cycle (off, then on) has ended; clean is false when a step failed.
     */
    public interface PowerCycleDelegate {
        void onBluetoothPoweredCycled(boolean clean);
    }
}
