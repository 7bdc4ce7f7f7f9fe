package com.brivono.fs.trframework;

/**
 * The outcome of a NetworkRequest; error holds the last failure.
 */
public final class NetworkResult {
    public Exception error;
}
