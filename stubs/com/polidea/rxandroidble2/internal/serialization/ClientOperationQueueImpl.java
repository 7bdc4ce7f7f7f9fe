// Stand-in for RxAndroidBle's ClientOperationQueueImpl (an AAR): the queue its loop (an
// app.tasks.TaskRunner) takes operations from.
package com.polidea.rxandroidble2.internal.serialization;

public class ClientOperationQueueImpl {
    public final OperationPriorityFifoBlockingQueue queue;

    public ClientOperationQueueImpl(OperationPriorityFifoBlockingQueue queue) {
        this.queue = queue;
    }
}
