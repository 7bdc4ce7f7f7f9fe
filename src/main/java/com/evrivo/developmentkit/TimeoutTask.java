package com.evrivo.developmentkit;

import tasks.UpdationRunnable;

public final class TimeoutTask implements Runnable {

    public final ConnectionWatchdog owner;
    public final int kind;

    public TimeoutTask(ConnectionWatchdog owner, int which) {
        this.kind = which;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 is the keep-alive task and kind 1 the retry task built by ConnectionWatchdog. Any
        // kind other than 0 only clears the running flag.
        switch (this.kind) {
            case 0 -> {
                // Does nothing while a run is already marked as in progress.
                if (this.owner.running)
                    return;
                ConnectionWatchdog watchdog = this.owner;
                if (watchdog.retryHandler != null && watchdog.retryTask != null) {
                    try {
                        watchdog.retryHandler.removeCallbacks(watchdog.retryTask);
                    } catch (Exception ignored) {
                    }
                    // Re-arms the retry task 10 s from now, replacing any queued post.
                    watchdog.retryHandler.postDelayed(watchdog.retryTask, 10000L);
                }
                (new Thread(new UpdationRunnable(this, 16))).start();
            }
            default -> this.owner.running = false;
        }
    }
}
