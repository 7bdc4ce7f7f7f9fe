// Stands in for JobIntentService's job engine (androidx core, an AAR): its service (a), the lock
// (b) and the running job's parameters (c).
package androidx.core.app;

import android.app.job.JobParameters;

public class b0_2 {
    public final JobIntentService a;
    public final Object b = new Object();
    public JobParameters c;

    public b0_2(JobIntentService service) {
        this.a = service;
    }
}
