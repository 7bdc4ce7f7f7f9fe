// Stand-in for Guava's Callables, placed before the real Guava jar: only trySetName, which the real
// class keeps private.
package com.google.common.util.concurrent;

public final class Callables {
    private Callables() {
    }

    /** Renames the thread; false when the security manager forbids it. */
    public static boolean trySetName(String name, Thread thread) {
        try {
            thread.setName(name);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
