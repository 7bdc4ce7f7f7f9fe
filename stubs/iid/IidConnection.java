// Stand-in for Play services iid's messenger connection (library internals): requests waiting for a
// reply.
package iid;

import android.util.SparseArray;

public class IidConnection {
    // 2 connected, 3 unbinding
    public int state = 2;
    public final SparseArray<IidRequest> pendingRequests = new SparseArray<>();

    /** Unbinds once nothing is pending. */
    public synchronized void checkIdle() {
        if (state == 2 && pendingRequests.size() == 0) {
            state = 3;
        }
    }
}
