// Stand-in for RxAndroidBle's OperationPriorityFifoBlockingQueue (an AAR): the queued operations.
package com.polidea.rxandroidble2.internal.serialization;

import java.util.concurrent.PriorityBlockingQueue;

public class OperationPriorityFifoBlockingQueue {
    public final PriorityBlockingQueue entries;

    public OperationPriorityFifoBlockingQueue(PriorityBlockingQueue queue) {
        this.entries = queue;
    }
}
