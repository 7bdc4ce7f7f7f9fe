// Stands in for JobIntentService's job engine (androidx core, an AAR): its service (a), the lock
// (b) and the running job's parameters (c).
package androidx.core.app;

import android.app.job.JobParameters;

public class JobServiceEngineImpl {
    public final JobIntentService a;
    public final Object b = new Object();
    public JobParameters c;

    public JobServiceEngineImpl(JobIntentService service) {
        this.a = service;
    }
}
