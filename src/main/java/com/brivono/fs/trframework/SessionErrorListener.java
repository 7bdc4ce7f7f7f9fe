package com.brivono.fs.trframework;

/**
 * Told when a broker session must reset the device location.
 */
public interface SessionErrorListener {
    void resetLocation(BrokerSession brokerSession);
}
