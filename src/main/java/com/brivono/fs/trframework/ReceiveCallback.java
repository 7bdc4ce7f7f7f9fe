/*
 * Delivers the outcome of a receive as an error plus response bytes.
 */
package com.brivono.fs.trframework;

public interface ReceiveCallback {
    void onComplete(TRError error, byte[] response);
}
