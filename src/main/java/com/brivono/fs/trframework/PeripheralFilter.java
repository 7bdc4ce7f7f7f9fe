package com.brivono.fs.trframework;

/**
 * Decides, one peripheral at a time, whether it passes, returning a filter result.
 */
public interface PeripheralFilter {
    UUPeripheralFilter$Result filter(BleGatt peripheral);
}
