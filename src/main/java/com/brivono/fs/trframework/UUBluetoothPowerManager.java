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
}
