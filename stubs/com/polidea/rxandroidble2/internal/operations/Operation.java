// Stand-in for RxAndroidBle's Operation (an AAR): one BLE step run by the client operation queue.
package com.polidea.rxandroidble2.internal.operations;

import com.polidea.rxandroidble2.internal.serialization.QueueReleaseInterface;

import io.reactivex.Observable;

public interface Operation<T> {
    Observable<T> run(QueueReleaseInterface queueReleaseInterface);
}
