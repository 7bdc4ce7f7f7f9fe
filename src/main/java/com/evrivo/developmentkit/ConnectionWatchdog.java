package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Holds the keep-alive and retry timers. Both handlers bind to the looper of the constructing
 * thread, so it must be built on a thread that has one.
 */
public final class ConnectionWatchdog {
    public final ArcBlue arcBlue;
    public final Context context;
    public volatile boolean running;
    public volatile Handler keepAliveHandler;
    public volatile TimeoutTask keepAliveTask;
    public volatile Handler retryHandler;
    public volatile TimeoutTask retryTask;


    public ConnectionWatchdog(TaptapService context, ArcBlue arcBlue) {
        this.running = false;
        this.keepAliveHandler = new Handler();
        this.keepAliveTask = new TimeoutTask(this, 0);
        this.retryHandler = new Handler();
        this.retryTask = new TimeoutTask(this, 1);

        this.arcBlue = arcBlue;
        this.context = context;
    }

    public final void scheduleKeepAlive() {
        Random rand = new SecureRandom();
        if (this.keepAliveHandler != null && this.keepAliveTask != null) {
            try {
                this.keepAliveHandler.removeCallbacks(this.keepAliveTask);
            } catch (Exception ignored) {
            }
            // Removing first keeps at most one keep-alive queued. The delay is uniform in
            // 180000..419999 ms, so 3 to just under 7 minutes.
            this.keepAliveHandler.postDelayed(this.keepAliveTask, rand.nextInt(240000) + 180000);
        }

    }
}
