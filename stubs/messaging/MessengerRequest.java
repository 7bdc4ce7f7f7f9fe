// Stand-in for Play services cloud messaging's pending request (library internals): one message to
// the service and the task its reply or failure completes.
package messaging;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.zzp;

import taskimpl.TaskImpl;

public class MessengerRequest {
    public final int requestId;
    public final int what;
    public final Bundle data;
    public final TaskImpl<Bundle> task = new TaskImpl<>();

    public MessengerRequest(int requestId, int what, Bundle data) {
        this.requestId = requestId;
        this.what = what;
        this.data = data;
    }

    public void fail(zzp error) {
        task.setException(error);
    }
}
