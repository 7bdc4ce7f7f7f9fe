/*
 * Named one-shot timers posted as delayed runnables on a shared worker thread's Handler. The
 * static timers map holds the live entry for each name, and every read or write of it synchronizes
 * on the map. startTimer replaces any entry with the same name and then schedules the new one.
 * stop unschedules the task, clears it and removes the entry from the map. Once task is null,
 * schedule and unschedule do nothing for that entry.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

public final class TimerEntry {
    /**
     * Maps each timer name to its live TimerEntry, and all access synchronizes on this map.
     */
    public static final HashMap timers = new HashMap();

    public static final HandlerWorkerThread timerThread = new HandlerWorkerThread("UUTimer");

    public String name = "";

    public runnables.IndexedRunnable task;

    public Object tag = null;

    public UUTimer.TimerDelegate delegate = null;

    public long delayMillis = 0;

    public boolean repeating = false;

    /**
     * The lookup holds the lock, but stop runs after the lock is released and takes it again to
     * remove the entry. An unknown name does nothing.
     */
    public static void cancelTimer(String name) {
        HashMap timers = TimerEntry.timers;
        TimerEntry entry;
        synchronized(timers) {
            entry = (TimerEntry)timers.get(name);
        }

        if (entry != null) {
            entry.stop();
        }
    }

    /**
     * Any timer already registered under this name is cancelled first, so a restart replaces it; a
     * delay of zero or less only cancels. The whole restart holds the map's lock, so of two
     * callers for one name the later one's timer is the one left.
     */
    public static void startTimer(String name, long delayMillis, Object tag, UUTimer.TimerDelegate delegate) {
        synchronized(timers) {
            cancelTimer(name);
            if (delayMillis > 0L) {
                // Timers started here are created with repeating false.
                TimerEntry entry = new TimerEntry(name, delayMillis, false, tag, delegate);

                try {
                    timers.put(entry.name, entry);
                } catch (Exception e) {
                    int level = LogSettings.level;
                    synchronized(LogSettings.class) {
                    }
                }

                entry.schedule();
            }
        }

    }

    /**
     * Clearing task makes any later schedule call do nothing, so a stopped entry cannot be posted
     * again.
     */
    public final void stop() {
        this.unschedule();
        this.task = null;

        try {
            HashMap timers = TimerEntry.timers;
            synchronized(timers) {
                timers.remove(this.name);
            }
        } catch (Exception e) {
            int level = LogSettings.level;
            synchronized(LogSettings.class) {
            }
        }

    }

    public final void unschedule() {
        try {
            runnables.IndexedRunnable task = this.task;
            if (task != null) {
                Handler handler = timerThread.handler;
                // If the worker thread has no Handler, the task cannot be removed and only a debug
                // line is logged.
                if (handler != null) {
                    handler.removeCallbacks(task);
                } else {
                    Log.d("com.brivono.fs.trframework.i4", "Handler is null! unable to remove runnable!");
                }
            }
        } catch (Exception e) {
            int level = LogSettings.level;
            synchronized(LogSettings.class) {
            }
        }

    }

    /**
     * Posts the same task object that unschedule later removes, since removeCallbacks matches the
     * runnable instance.
     */
    public final void schedule() {
        try {
            if (this.task != null) {
                System.currentTimeMillis();
                runnables.IndexedRunnable task = this.task;
                long delayMillis = this.delayMillis;
                Handler handler = timerThread.handler;
                if (handler != null) {
                    handler.postDelayed(task, delayMillis);
                } else {
                    Log.d("com.brivono.fs.trframework.i4", "Handler is null! unable to post!");
                }
            }
        } catch (Exception e) {
            int level = LogSettings.level;
            synchronized(LogSettings.class) {
            }
        }

    }

    public TimerEntry(String name, long delayMillis, boolean repeating, Object tag, UUTimer.TimerDelegate delegate) {
        this.name = name;
        this.delayMillis = delayMillis;
        this.repeating = repeating;
        this.tag = tag;
        this.delegate = delegate;
        // One task is created per entry and reused by both schedule and unschedule.
        this.task = new runnables.IndexedRunnable(this, 21);
    }
}
