// Stand-in for RxAndroidBle's FIFORunnableEntry (library internals): a queued operation and the
// emitter of its caller, in arrival order.
package com.polidea.rxandroidble2.internal.serialization;

import com.polidea.rxandroidble2.internal.operations.Operation;

import io.reactivex.ObservableEmitter;

import java.util.concurrent.atomic.AtomicLong;

public class FIFORunnableEntry implements Comparable<FIFORunnableEntry> {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long sequence = SEQUENCE.getAndIncrement();
    public final Operation operation;
    public final ObservableEmitter disposable;

    public FIFORunnableEntry(Operation operation, ObservableEmitter disposable) {
        this.operation = operation;
        this.disposable = disposable;
    }

    @Override
    public int compareTo(FIFORunnableEntry other) {
        return Long.compare(sequence, other.sequence);
    }
}
