package com.brivono.fs.trframework;

/**
 * What a PeripheralFilter decides for one scanned peripheral.
 */
public enum UUPeripheralFilter$Result {
    Discover,
    Ignore
}
