// Stand-in for React Native's bolts TaskCompletionSource: a task state that completes once.
package com.facebook.react.runtime.internal.bolts;

public class TaskCompletionSource {
    private boolean completed;
    private boolean cancelled;

    /** Marks the task cancelled; false when it had already completed in any way. */
    public synchronized boolean trySetCancelled() {
        if (completed) {
            return false;
        }
        completed = true;
        cancelled = true;
        return true;
    }
}
