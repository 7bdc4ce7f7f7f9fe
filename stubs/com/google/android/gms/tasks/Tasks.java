// Stand-in for Play services tasks' Tasks: ready-made tasks.
package com.google.android.gms.tasks;

import taskimpl.BleFrame;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        BleFrame task = new BleFrame();
        task.setResult(result);
        return task;
    }
}
