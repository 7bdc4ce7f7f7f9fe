// Stands in for JobIntentService's job engine (androidx core, an AAR): its service, the lock and
// the running job's parameters.
package androidx.core.app;

import android.app.job.JobParameters;

public class JobServiceEngineImpl {
    public final JobIntentService mService;
    public final Object mLock = new Object();
    public JobParameters mParams;

    public JobServiceEngineImpl(JobIntentService service) {
        this.mService = service;
    }
}
