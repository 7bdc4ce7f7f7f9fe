package com.brivono.fs.trframework;

/**
 * What a session knows of the lock it talks to: its model and revision (for DeviceProfile), its
 * clock, the counters of the connection and the transport settings.
 */
public final class BleDevice {
    public int model;
    public int revision;
    public long timestamp;
    public ConnectionStatistics statistics = new ConnectionStatistics();
    public final Settings settings = new Settings();

    public static final class Settings {
        // how long resend requests of the lock are gathered before the session reacts
        public long resendThrottleMillis = 500;
    }
}
