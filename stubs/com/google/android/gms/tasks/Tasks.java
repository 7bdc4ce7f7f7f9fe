// Stand-in for Play services tasks' Tasks: ready-made tasks.
package com.google.android.gms.tasks;

import taskimpl.TaskImpl;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskImpl task = new TaskImpl();
        task.setResult(result);
        return task;
    }
}
