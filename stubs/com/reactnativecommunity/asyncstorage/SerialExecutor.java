// Stand-in for AsyncStorage's SerialExecutor (npm only): runs queued work one at a time on another
// executor; each step is an app.tasks.TaskRunner that calls a() when its runnable ends.
package com.reactnativecommunity.asyncstorage;

import app.tasks.TaskRunner;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable runnable) {
        tasks.offer(new TaskRunner(this, runnable, -1));
        if (active == null) {
            a();
        }
    }

    /** scheduleNext */
    public synchronized void a() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
