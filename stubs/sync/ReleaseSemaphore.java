// Stand-in for RxAndroidBle's QueueSemaphore (library internals): a one-shot gate the queue loop
// waits on until the running operation releases it.
package sync;

import com.polidea.rxandroidble2.internal.serialization.QueueReleaseInterface;

public class ReleaseSemaphore implements QueueReleaseInterface {
    private boolean released;

    public ReleaseSemaphore(int kind) {
    }

    @Override
    public synchronized void release() {
        released = true;
        notifyAll();
    }

    public synchronized void awaitRelease() throws InterruptedException {
        while (!released) {
            wait();
        }
    }
}
