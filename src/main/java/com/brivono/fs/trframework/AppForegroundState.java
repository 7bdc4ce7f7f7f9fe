/*
 * Enumerates whether the app is in the foreground, the background, or unknown.
 */
package com.brivono.fs.trframework;

public enum AppForegroundState {
    Unknown,

    Foreground,

    Background
}
