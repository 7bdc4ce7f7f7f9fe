/*
 * Adapts a BrokerSession to timer, status and result callbacks, and mode picks the session step
 * that each call triggers. Status results mostly end in finish. Mode 3 cleans up on success. Mode
 * 5 chains into prepareDownload with a BrokerCallback whose final status comes back to a mode 7
 * instance. Mode 8 closes the open-lock and user-intent timings first.
 */
package com.brivono.fs.trframework;

import events.SessionEvent;

public final class TimerCallback implements UUTimer.TimerDelegate, StatusCallback, ResultCallback {

    public final BrokerSession owner;

    public final int mode;

    public TimerCallback(BrokerSession broker, int mode)
    {
        owner = broker;
        this.mode = mode;
    }

    @Override
    public final void onTimer(TimerEntry timer, Object extraData)
    {
        switch (mode) {
            case 0: {
                owner.onTimerFired();
                break;
            }
            case 1: {
                owner.endSession(owner.pendingStatus, true);
                break;
            }
            default: {
                // The flag is set before the event is raised, so the handling of event 15 can see
                // the timeout.
                owner.timedOut = true;
                owner.handleEvent(new SessionEvent(15));
                break;
            }
        }
    }

    @Override
    public final void onStatus(int status)
    {
        switch (mode) {
            case 3: {
                if (status != 0) {
                    owner.finish(status);
                } else {
                    owner.cleanup();
                }
                break;
            }
            case 4: {
                owner.finish(status);
                break;
            }
            case 5: {
                if (status != 0) {
                    owner.finish(status);
                } else {
                    TimerCallback tc1 = new TimerCallback(owner, 7);
                    BrokerCallback bc1 = new BrokerCallback(owner, tc1, 4);
                    owner.prepareDownload(bc1);
                }
                break;
            }
            case 7: {
                owner.finish(status);
                break;
            }
            case 8: {
                // Both timings are marked as ended before finish runs, on success and failure
                // alike.
                owner.deviceState.metrics.openLockTime.markEnd(true);
                owner.deviceState.metrics.userIntentTime.markEnd(true);
                owner.finish(status);
                break;
            }
            case 10: {
                owner.finish(status);
                break;
            }
            default: {
                owner.finish(status);
                break;
            }
        }
    }

    @Override
    public final void onComplete()
    {
        switch (mode) {
            case 9: {
                owner.cleanup();
                break;
            }
            default: {
                // Modes other than 9 end the session with status 0 and false, unlike timer mode 1,
                // which passes pendingStatus and true.
                owner.endSession(0, false);
                break;
            }
        }
    }
}
