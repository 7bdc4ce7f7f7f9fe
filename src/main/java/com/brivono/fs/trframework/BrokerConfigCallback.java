/*
 * Callback that hands back a TRBrokerConfig together with an integer status.
 */
package com.brivono.fs.trframework;

public interface BrokerConfigCallback {

    void onConfigReady(TRBrokerConfig config, int status);
}
