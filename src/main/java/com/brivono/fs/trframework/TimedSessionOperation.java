/*
 * DeviceListTask whose constructor stores neither of its long arguments.
 */
package com.brivono.fs.trframework;

public final class TimedSessionOperation extends DeviceListTask {
    public TimedSessionOperation(long unused1, long unused2) {
    }
}
