package com.brivono.fs.trframework;

/**
 * An abstract class that implements TRDiscoveryRequest.TRDiscoveryDelegate.
 */
public abstract class DiscoveryDelegateBase
        implements TRDiscoveryRequest.TRDiscoveryDelegate {
}
