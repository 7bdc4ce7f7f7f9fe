/*
 * Single-method contract for code that acts on a broker session.
 */
package com.brivono.fs.trframework;

public interface CommandProcessor {
    void process(BrokerSession brokerSession);
}
