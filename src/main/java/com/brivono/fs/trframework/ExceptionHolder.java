/*
 * Mutable holder for a single Exception that one piece of code can set and another read.
 */
package com.brivono.fs.trframework;

public final class ExceptionHolder {

    public Exception error;
}
