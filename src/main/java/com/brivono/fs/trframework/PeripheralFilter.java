package com.brivono.fs.trframework;

/**
 * Decides, one peripheral at a time, whether it passes, returning a filter result.
 */
public interface PeripheralFilter {
    Result filter(BleGatt peripheral);

    /**
     * What a PeripheralFilter decides for one scanned peripheral.
     */
    enum Result {
        Discover,
        Ignore
    }
}
