/*
 * Callback with no arguments, signalling only that some work has completed.
 */
package com.brivono.fs.trframework;

public interface ResultCallback {
    void onComplete();
}
