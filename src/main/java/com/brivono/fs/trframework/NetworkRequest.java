package com.brivono.fs.trframework;

/**
 * One request for MultiModeTask mode 0.
 */
public final class NetworkRequest {
}
