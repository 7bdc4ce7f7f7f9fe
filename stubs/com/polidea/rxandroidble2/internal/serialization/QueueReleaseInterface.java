// Stand-in for RxAndroidBle's QueueReleaseInterface (an AAR): lets an operation free the queue.
package com.polidea.rxandroidble2.internal.serialization;

public interface QueueReleaseInterface {
    void release();
}
