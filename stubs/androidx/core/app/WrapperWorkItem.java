// Stands in for JobIntentService's work item wrapper (androidx core, an AAR): the dequeued item (a)
// and its engine (b).
package androidx.core.app;

import android.app.job.JobWorkItem;

public class WrapperWorkItem {
    public final JobWorkItem a;
    public final JobServiceEngineImpl b;

    public WrapperWorkItem(JobServiceEngineImpl engine, JobWorkItem item) {
        this.b = engine;
        this.a = item;
    }
}
