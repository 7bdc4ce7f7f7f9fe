package com.brivono.fs.trframework;

/**
 * Watches a session; the files only ask for its class.
 */
public final class SessionObserver {
}
