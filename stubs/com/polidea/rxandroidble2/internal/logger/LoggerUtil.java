// Stand-in for RxAndroidBle's LoggerUtil (an AAR): one log line per step of a queued operation.
package com.polidea.rxandroidble2.internal.logger;

import android.util.Log;

import com.polidea.rxandroidble2.internal.operations.Operation;

public final class LoggerUtil {
    private static final String TAG = "RxBle#ClientOperationQueue";

    private LoggerUtil() {
    }

    public static void logOperationStarted(Operation operation) {
        Log.d(TAG, "STARTED  " + operation);
    }

    public static void logOperationRunning(Operation operation) {
        Log.i(TAG, "RUNNING  " + operation);
    }

    public static void logOperationSkippedBecauseDisposedWhenAboutToRun(Operation operation) {
        Log.v(TAG, "SKIPPED  " + operation + " just before running - is disposed");
    }

    public static void logOperationFinished(Operation operation, long startTime, long endTime) {
        Log.d(TAG, "FINISHED " + operation + " in " + (endTime - startTime) + " ms");
    }
}
