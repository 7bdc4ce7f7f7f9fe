package com.brivono.fs.trframework;

/**
 * Handles a device for a command processor; the files only ask for its class.
 */
public final class DeviceHandler {
}
