/*
 * Handles the end of a device search for TRFramework. When its timer fires, it stops discovery,
 * clears the discovery state and reports error 39476 through the framework. As a device delegate
 * it does nothing with the device.
 */
package com.brivono.fs.trframework;

public final class DeviceCompleteHandler implements TRFramework.TRDeviceDelegate, UUTimer.TimerDelegate {
    public final int kind;
    public final TRFramework framework;

    public DeviceCompleteHandler(TRFramework tRFramework, int i) {
        this.kind = i;
        this.framework = tRFramework;
    }

    @Override
    public final void onComplete(TRDevice tRDevice) {
        switch (this.kind) {
            case 0: {
                int level = LogSettings.level;
                return;
            }
            default: {
                int level = LogSettings.level;
                return;
            }
        }
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object obj) {
        char c;
        TRFramework tRFramework = this.framework;
        // Both kinds take the same path; the kind only picks which of two identical reportError
        // branches runs.
        switch (this.kind) {
            case 0:
                c = 0;
                break;
            default:
                c = 1;
                break;
        }
        // The search ends with its timeout: the scan stops and its delegates are cleared first,
        // as CallbackAdapter.onTimer does for the post-flash timer.
        tRFramework.stopDiscovery();
        TRFramework.clearDiscoveryState();
        if (c != 0) {
            tRFramework.reportError(39476);
        } else {
            tRFramework.reportError(39476);
        }
    }
}
