/*
 * Callback for a broker session step, given the session and a timer callback.
 */
package com.brivono.fs.trframework;

public interface SessionStepDelegate {
    void onStep(BrokerSession session, TimerCallback timerCallback);
}
