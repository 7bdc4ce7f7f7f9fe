// Stand-in for the Runnable that RxAndroidBle's FIFORunnableEntry.run schedules: runs the operation
// on the scheduler, forwards its events to the caller's emitter and frees the queue when it ends.
package com.polidea.rxandroidble2.internal.serialization;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

public class EntryRunnable implements Runnable {
    private final FIFORunnableEntry queued;
    private final QueueSemaphore semaphore;
    private final Scheduler scheduler;

    public EntryRunnable(FIFORunnableEntry queued, QueueSemaphore semaphore, Scheduler scheduler, int kind) {
        this.queued = queued;
        this.semaphore = semaphore;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        Disposable subscription = queued.operation.run(semaphore)
                .subscribeOn(scheduler)
                .doFinally(semaphore::release)
                .subscribe(queued.disposable::onNext, e -> queued.disposable.tryOnError((Throwable) e),
                        queued.disposable::onComplete);
        queued.disposable.setDisposable(subscription);
    }
}
