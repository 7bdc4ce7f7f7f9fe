// Stand-in for Play services cloud messaging's send loop (library internals): once connected, moves
// each queued request to pendingRequests and sends it to the service.
package messaging;

import android.os.Message;
import android.os.RemoteException;

public class ConnectionRunnable implements Runnable {
    private final MessengerConnection connection;
    private final int kind;

    public ConnectionRunnable(MessengerConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public void run() {
        while (true) {
            MessengerRequest request;
            synchronized (connection) {
                if (connection.state != 2) {
                    return;
                }
                if (connection.queue.isEmpty()) {
                    connection.checkIdle();
                    return;
                }
                request = connection.queue.poll();
                connection.pendingRequests.put(request.requestId, request);
            }
            Message message = Message.obtain();
            message.what = request.what;
            message.arg1 = request.requestId;
            message.setData(request.data);
            try {
                connection.messenger.send(message);
            } catch (RemoteException e) {
                connection.failConnection(2, e.getMessage());
            }
        }
    }
}
