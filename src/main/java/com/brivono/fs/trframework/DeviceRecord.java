package com.brivono.fs.trframework;

/**
 * Family and model of the lock, as the start reply reports them.
 */
public final class DeviceRecord {
    public int family;
    public int model;
}
