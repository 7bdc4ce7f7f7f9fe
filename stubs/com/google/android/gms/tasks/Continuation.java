// Stand-in for Play services tasks' Continuation (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
