package com.brivono.fs.trframework;

import java.util.HashMap;

// Per-device cached state with an expiry time.
public final class SessionCache {
    public static final HashMap sessions = new HashMap<>();

    public long timestamp;
    public long expiresAt;

    public DeviceState session;

    /**
     * Looks up the entry by serial number while holding the map's lock.
     */
    public static SessionCache getCached(TRDevice device) {
        synchronized (sessions) {
            SessionCache cached = (SessionCache) sessions.get(device.getSerialNumber());
            // expiresAt is in milliseconds, compared with System.currentTimeMillis(). An entry
            // past that time is removed from the map and not returned.
            if (cached != null && cached.expiresAt < System.currentTimeMillis()) {
                sessions.remove(device.getSerialNumber());
                cached = null;
            }

            return cached;
        }
    }
}
