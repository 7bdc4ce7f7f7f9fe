// Stand-in for the state of Guava's RemovalListeners.asynchronous lambda (the real Guava jar has
// no such class): the listener the notification is handed to.
package com.google.common.cache;

public class AsyncRemovalListener {
    public final RemovalListener listener;

    public AsyncRemovalListener(RemovalListener listener) {
        this.listener = listener;
    }
}
