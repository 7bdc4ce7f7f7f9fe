// Stands in for JobIntentService's work item wrapper (androidx core, an AAR): the dequeued item (a)
// and its engine (b).
package androidx.core.app;

import android.app.job.JobWorkItem;

public class a0_2 {
    public final JobWorkItem a;
    public final b0_2 b;

    public a0_2(b0_2 engine, JobWorkItem item) {
        this.b = engine;
        this.a = item;
    }
}
