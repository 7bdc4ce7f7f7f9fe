/*
 * Takes a broker session and device state to act on.
 */
package com.brivono.fs.trframework;

public interface RequestHandler {
    void handle(BrokerSession session, DeviceState state);
}
