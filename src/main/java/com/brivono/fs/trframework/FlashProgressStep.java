package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Per-block status step of a flash; a failure goes straight to next, and success counts one more
 * block and continues the flash.
 */
public final class FlashProgressStep implements StatusCallback {
    public final BrokerSession session;

    public final StatusCallback next;

    public final long pId;

    public final long pos;

    public final long interval;

    public final FlashProgress progress;

    public final long statusCount;

    public final ArrayList count;

    public FlashProgressStep(BrokerSession session, StatusCallback next, long pId, long pos, long interval, FlashProgress progress, long statusCount, ArrayList count) {
        this.session = session;
        this.next = next;
        this.pId = pId;
        this.pos = pos;
        this.interval = interval;
        this.progress = progress;
        this.statusCount = statusCount;
        this.count = count;
    }

    @Override
    public final void onStatus(int result) {
        BrokerSession session = this.session;
        StatusCallback next = this.next;
        long pId = this.pId;
        long pos = this.pos;
        long interval = this.interval;
        FlashProgress progress = this.progress;
        long statusCount = this.statusCount;
        ArrayList count = this.count;
        session.getClass();
        if (result != 0) {
            next.onStatus(result);
        } else {
            // Counts blocks done; for example, pId 9 with statusCount 40 reports a fraction of
            // 10/40 = 0.25.
            long written = pId + 1L;
            // A zero pos means nothing has been reported yet, so the current time becomes the
            // reference.
            long lastReport = pos == 0L ? System.currentTimeMillis() : pos;
            // Progress is pushed at most once per interval milliseconds; the report time is then
            // reset to now and passed on.
            if (System.currentTimeMillis() - pos > interval) {
                lastReport = System.currentTimeMillis();
                progressUpdate: {
                    // Failures while building or delivering the progress report are swallowed so
                    // the flash keeps going.
                    try {
                        TRFlashImageProgress imageProgress = (TRFlashImageProgress)progress.imageProgress;
                        TRFramework.TRFlashProgressDelegate delegate = (TRFramework.TRFlashProgressDelegate)progress.delegate;
                        TRDeviceFlashRequest request = (TRDeviceFlashRequest)progress.request;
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

            session.continueFlash(count, written, statusCount, lastReport, interval, progress, next);
        }

    }
}
