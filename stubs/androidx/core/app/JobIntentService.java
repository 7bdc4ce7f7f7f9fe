// Stands in for androidx.core.app.JobIntentService (androidx core, an AAR): the members that
// MultiModeTask's work loop (mode 2) uses.
package androidx.core.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobIntentService extends Service {
    public JobServiceEngineImpl mJobImpl;

    // Protected in the library; MultiModeTask calls it from its own package.
    public abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
