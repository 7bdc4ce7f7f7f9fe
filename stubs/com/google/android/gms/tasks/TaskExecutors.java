// Stand-in for Play services tasks' TaskExecutors: the main-thread executor.
package com.google.android.gms.tasks;

import executor.TaskCallbackExecutor;

public final class TaskExecutors {
    /** MAIN_THREAD */
    public static final TaskCallbackExecutor a = new TaskCallbackExecutor();

    private TaskExecutors() {
    }
}
