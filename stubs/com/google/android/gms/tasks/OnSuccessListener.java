// Stand-in for Play services tasks' OnSuccessListener (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
