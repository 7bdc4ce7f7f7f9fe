// Stand-in for Play services tasks' main-thread executor (library internals): posts to the main
// Looper.
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class TaskCallbackExecutor implements Executor {
    @Override
    public void execute(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
