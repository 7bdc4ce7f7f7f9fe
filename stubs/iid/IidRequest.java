// Stand-in for Play services iid's pending request (library internals).
package iid;

import com.google.android.gms.iid.zzaa;

import taskimpl.TaskImpl;

public class IidRequest {
    public final int requestId;
    public final TaskImpl task = new TaskImpl();

    public IidRequest(int requestId) {
        this.requestId = requestId;
    }

    public void fail(zzaa error) {
        task.setException(error);
    }
}
