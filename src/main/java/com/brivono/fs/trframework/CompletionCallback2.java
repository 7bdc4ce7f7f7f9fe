package com.brivono.fs.trframework;

/**
 * The error and the response bytes arrive together in one call.
 */
public interface CompletionCallback2 {
    void onComplete(TRError error, byte[] response);
}
