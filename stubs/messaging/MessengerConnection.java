// Stand-in for Play services cloud messaging's MessengerIpcClient connection (library internals):
// requests queue until the service's messenger is bound, then wait in pendingRequests for a reply.
package messaging;

import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.cloudmessaging.MessengerWrapper;
import com.google.android.gms.cloudmessaging.zzp;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class MessengerConnection {
    // 0 idle, 1 connecting, 2 connected, 3 unbinding, 4 unbound
    public int state;
    public MessengerWrapper messenger;
    public final Client client;
    public final ArrayDeque<MessengerRequest> queue = new ArrayDeque<>();
    public final SparseArray<MessengerRequest> pendingRequests = new SparseArray<>();

    public MessengerConnection(Client client) {
        this.client = client;
    }

    public synchronized void failConnection(int code, String message) {
        Log.d("MessengerIpcClient", "Disconnected: " + message);
        state = 4;
        zzp error = new zzp(code, message);
        for (MessengerRequest request : queue) {
            request.fail(error);
        }
        queue.clear();
        for (int i = 0; i < pendingRequests.size(); i++) {
            pendingRequests.valueAt(i).fail(error);
        }
        pendingRequests.clear();
    }

    /** Unbinds once connected with nothing queued or pending. */
    public synchronized void checkIdle() {
        if (state == 2 && queue.isEmpty() && pendingRequests.size() == 0) {
            Log.v("MessengerIpcClient", "Finished handling requests, unbinding");
            state = 3;
        }
    }

    public static class Client {
        public final Executor executor;

        public Client(Executor executor) {
            this.executor = executor;
        }
    }
}
