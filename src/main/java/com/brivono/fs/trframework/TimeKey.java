/*
 * Keys TimeSpan uses when writing its times to JSON; reading uses matching literal strings.
 */
package com.brivono.fs.trframework;

public enum TimeKey {
    startTime,
    endTime
}
