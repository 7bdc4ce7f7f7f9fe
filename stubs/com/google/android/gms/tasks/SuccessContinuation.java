// Stand-in for Play services tasks' SuccessContinuation (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface SuccessContinuation<TResult, TContinuationResult> {
    Task<TContinuationResult> then(TResult result) throws Exception;
}
