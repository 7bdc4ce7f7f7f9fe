// Stand-in for the state of Guava's RemovalListeners.asynchronous lambda (obfuscated x1_2; the real
// Guava jar has no such class): the listener the notification is handed to.
package com.google.common.cache;

public class x1_2 {
    public final RemovalListener b;

    public x1_2(RemovalListener listener) {
        this.b = listener;
    }
}
