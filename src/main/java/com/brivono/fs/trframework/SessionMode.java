package com.brivono.fs.trframework;

/**
 * The session mode as sent in the prepare command: the mode number itself.
 */
public final class SessionMode {
    public static int toCode(int mode) {
        return mode;
    }
}
