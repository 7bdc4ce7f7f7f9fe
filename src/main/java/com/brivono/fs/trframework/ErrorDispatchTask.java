/*
 * Runnable that carries an error and its delegate so that TRFramework.reportError runs later, on
 * whatever thread executes this task.
 */
package com.brivono.fs.trframework;

public final class ErrorDispatchTask implements Runnable {

    public final     TRFramework framework;
    public final             TRError          error;
    public final TRFramework.TRErrorDelegate delegate;

    public ErrorDispatchTask(TRFramework framework, TRError error, TRFramework.TRErrorDelegate delegate) {
        this.framework = framework;
        this.error = error;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        framework.reportError(error, delegate);
    }
}
