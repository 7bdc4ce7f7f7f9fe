/*
 * Receives a BrokerSession passed to it for processing.
 */
package com.brivono.fs.trframework;

public interface SessionAcceptor {
    void accept(BrokerSession session);
}
