// Stand-in for RxAndroidBle's FIFORunnableEntry.run lambda (obfuscated p_2): runs the operation on
// the scheduler, forwards its events to the caller's emitter and frees the queue when it ends.
package android.support.v4.media;

import bleops.QueuedOperation;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import sync.ReleaseSemaphore;

public class p_2 implements Runnable {
    private final QueuedOperation queued;
    private final ReleaseSemaphore semaphore;
    private final Scheduler scheduler;

    public p_2(QueuedOperation queued, ReleaseSemaphore semaphore, Scheduler scheduler, int kind) {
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
