// Stand-in for Play services tasks' OnCompleteListener (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
