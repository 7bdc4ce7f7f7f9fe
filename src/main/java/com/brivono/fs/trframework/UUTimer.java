package com.brivono.fs.trframework;

/**
 * Host of the timer delegate; the timers themselves are TimerEntry instances.
 */
public final class UUTimer {
    public interface TimerDelegate {
        void onTimer(TimerEntry timer, Object userInfo);
    }
}
