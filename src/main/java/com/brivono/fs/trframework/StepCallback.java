package com.brivono.fs.trframework;

/**
 * The end of a config write: its status goes to the step's timer callback.
 */
public final class StepCallback implements StatusCallback {
    public final TimerCallback timerCallback;
    public final BrokerSession session;
    public final TRBrokerConfig[] configs;
    public final int kind;

    public StepCallback(TimerCallback timerCallback, BrokerSession session, TRBrokerConfig[] configs, int kind) {
        this.timerCallback = timerCallback;
        this.session = session;
        this.configs = configs;
        this.kind = kind;
    }

    @Override
    public final void onStatus(int status) {
        timerCallback.onStatus(status);
    }
}
