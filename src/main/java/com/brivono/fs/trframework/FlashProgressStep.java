/*
 * Handles the status of one flashed block. A failure goes to next, and a success optionally
 * reports progress and then asks the session to continue with the following block. Progress goes
 * to the FlashProgress delegate at most once per interval milliseconds. The time of the last
 * report is carried into the next step, because each step object is immutable.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public final class FlashProgressStep implements StatusCallback {
    public final BrokerSession session;

    public final StatusCallback next;

    /**
     * Zero-based index of the block whose status this step receives.
     */
    public final long index;

    public final long reportTime;

    public final long interval;

    public final FlashProgress progress;

    public final long statusCount;

    public final ArrayList frames;

    public FlashProgressStep(BrokerSession session, StatusCallback next, long index, long reportTime, long interval, FlashProgress progress, long statusCount, ArrayList frames) {
        this.session = session;
        this.next = next;
        this.index = index;
        this.reportTime = reportTime;
        this.interval = interval;
        this.progress = progress;
        this.statusCount = statusCount;
        this.frames = frames;
    }

    @Override
    public final void onStatus(int result) {
        BrokerSession session = this.session;
        StatusCallback next = this.next;
        long index = this.index;
        long reportTime = this.reportTime;
        long interval = this.interval;
        FlashProgress progress = this.progress;
        long statusCount = this.statusCount;
        ArrayList frames = this.frames;
        session.getClass();
        // A failure stops the chain here, and continueFlash is not called.
        if (result != 0) {
            next.onStatus(result);
        } else {
            // Counts blocks done; for example, index 9 with statusCount 40 reports a fraction of
            // 10/40 = 0.25.
            long written = index + 1L;
            // A zero reportTime means nothing was reported yet, so the current time becomes the
            // reference.
            long lastReport = reportTime == 0L ? System.currentTimeMillis() : reportTime;
            // The check uses the original reportTime, so a zero value makes the elapsed time the
            // whole clock value and the first status always reports. For example, with interval
            // 500 and a previous report 800 ms ago, it reports again.
            if (System.currentTimeMillis() - reportTime > interval) {
                lastReport = System.currentTimeMillis();
                progressUpdate: {
                    // Any exception from updating or notifying the delegate is caught, so a
                    // failing listener does not stop the flash.
                    try {
                        TRFlashImageProgress imageProgress = progress.imageProgress;
                        TRFramework.TRFlashProgressDelegate delegate = progress.delegate;
                        TRDeviceFlashRequest request = progress.request;
                        imageProgress.fraction = (float)written / statusCount;
                        TRFramework.TRFlashProgressDelegate.safeInvokeOnMainThread(delegate, request);
                        break progressUpdate;
                    } catch (Exception e) {
                    }

                    int level = LogSettings.level;
                    synchronized(LogSettings.class) {
                    }
                }
            }

            // Passes written as the next block index, together with lastReport, so the following
            // step measures its interval from the latest report.
            session.continueFlash(frames, written, statusCount, lastReport, interval, progress, next);
        }

    }
}
