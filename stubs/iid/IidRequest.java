// Stand-in for Play services iid's pending request (library internals).
package iid;

import com.google.android.gms.iid.zzaa;

import taskimpl.BleFrame;

public class IidRequest {
    public final int requestId;
    public final BleFrame task = new BleFrame();

    public IidRequest(int requestId) {
        this.requestId = requestId;
    }

    public void fail(zzaa error) {
        task.setException(error);
    }
}
