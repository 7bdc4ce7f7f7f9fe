// Stand-in for RxAndroidBle's QueueSemaphore (library internals): a one-shot gate the queue loop
// waits on until the running operation releases it.
package com.polidea.rxandroidble2.internal.serialization;

public class QueueSemaphore implements QueueReleaseInterface {
    private boolean released;

    public QueueSemaphore(int kind) {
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
