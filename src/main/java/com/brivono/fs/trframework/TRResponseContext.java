package com.brivono.fs.trframework;

/**
 * What a device session reports back to: the device, the time the operation may take (ms) and
 * where the phone's location comes from.
 */
public class TRResponseContext {
    public TRDevice device;
    public long timeout;
    public TRLocationProvider locationProvider;
}
