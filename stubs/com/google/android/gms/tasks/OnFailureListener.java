// Stand-in for Play services tasks' OnFailureListener (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
