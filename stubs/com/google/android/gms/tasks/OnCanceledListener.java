// Stand-in for Play services tasks' OnCanceledListener (play-services-tasks, an AAR).
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
