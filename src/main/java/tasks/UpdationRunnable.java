package tasks;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.ConnectionWatchdog;
import com.evrivo.developmentkit.SecretKeyDeriver;
import com.evrivo.developmentkit.TimeoutTask;
import com.evrivo.developmentkit.UpdationJobService;

/**
 * Kind 13 runs the update job's first request off the main thread; kind 16 is the periodic
 * security check of ConnectionWatchdog.
 */
public final class UpdationRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public UpdationRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13: {
                UpdationJobService job = (UpdationJobService) target;
                ArcBlue.updationRunning = true;
                job.initializeUpdationProcess();
                if (job.itemIds == null) {
                    // No server stored: the part that just ended was the last one.
                    AppUtils.finishUpdate(job.context);
                } else {
                    job.initiateUpdationRequest();
                }
                return;
            }
            case 16: {
                ConnectionWatchdog watchdog = ((TimeoutTask) target).owner;
                watchdog.running = true;
                try {
                    // The key derivation refuses a rooted device: it reports and ends the process.
                    new SecretKeyDeriver(watchdog.context).deriveKey();
                } finally {
                    watchdog.running = false;
                    watchdog.scheduleKeepAlive();
                }
                return;
            }
            default:
        }
    }
}
