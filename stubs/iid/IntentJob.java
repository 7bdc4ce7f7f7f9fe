// Stand-in for Play services' EnhancedIntentService job (library internals): an intent whose
// handling ends once, when finish is first called.
package iid;

import android.content.Intent;

import taskimpl.TaskImpl;

public class IntentJob {
    public final Intent intent;
    public final TaskImpl task = new TaskImpl();

    public IntentJob(Intent intent) {
        this.intent = intent;
    }

    public synchronized void finish() {
        if (!task.isComplete()) {
            task.setResult(null);
        }
    }
}
