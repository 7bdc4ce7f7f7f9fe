package com.brivono.fs.trframework;

/**
 * The connection mode a DeviceState reports for the session mode: the mode number itself.
 */
public final class ConnectionModes {
    public static int toConnectionMode(int mode) {
        return mode;
    }
}
