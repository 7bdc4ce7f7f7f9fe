// Stands in for JobIntentService's work item wrapper (androidx core, an AAR): the dequeued item
// and its engine.
package androidx.core.app;

import android.app.job.JobWorkItem;

public class WrapperWorkItem {
    public final JobWorkItem mJobWork;
    public final JobServiceEngineImpl mEngine;

    public WrapperWorkItem(JobServiceEngineImpl engine, JobWorkItem item) {
        this.mEngine = engine;
        this.mJobWork = item;
    }
}
