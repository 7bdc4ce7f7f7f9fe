package runnables;

import com.brivono.fs.trframework.TimerEntry;
import com.brivono.fs.trframework.UUTimer;

/**
 * The task a TimerEntry posts on the timer thread; kind 21 (the only one) fires the timer.
 */
public final class IndexedRunnable implements Runnable {
    public final TimerEntry entry;

    public final int kind;

    public IndexedRunnable(TimerEntry entry, int kind) {
        this.entry = entry;
        this.kind = kind;
    }

    /**
     * A one-shot timer leaves the map before its delegate runs, so a delegate that restarts a
     * timer of the same name keeps the new one registered.
     */
    @Override
    public final void run() {
        TimerEntry entry = this.entry;
        if (!entry.repeating) {
            entry.stop();
        }
        UUTimer.TimerDelegate delegate = entry.delegate;
        if (delegate != null) {
            try {
                delegate.onTimer(entry, entry.tag);
            } catch (Exception e) {
                // errors from the delegate must not stop the timer thread
            }
        }
        if (entry.repeating) {
            entry.schedule();
        }
    }
}
