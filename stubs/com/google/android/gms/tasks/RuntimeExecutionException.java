// Stand-in for Play services tasks' RuntimeExecutionException: a failed task's error seen through
// getResult.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
