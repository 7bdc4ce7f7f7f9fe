package com.evrivo.developmentkit;

/**
 * The delayed actions of TaptapService: mode 2 restarts the scan after the adapter came back on,
 * mode 3 ends the tap listening 30 s after the last Taptap-ready sighting.
 */
public final class DelayedAction implements Runnable {
    public final TaptapService service;
    public final int mode;

    public DelayedAction(TaptapService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2:
                service.restartPending = false;
                if (AppStorage.scanState == 1 && service.arcBlue != null) {
                    service.arcBlue.startScan();
                }
                return;
            default:
                service.unregisterSensor();
        }
    }
}
