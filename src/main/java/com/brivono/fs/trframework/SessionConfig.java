package com.brivono.fs.trframework;

/**
 * Session-wide flags; none is set.
 */
public final class SessionConfig {
    public static int flags = 0;
}
