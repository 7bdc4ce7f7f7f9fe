/*
 * Runnable that hands one TRError to a TRErrorDelegate when run.
 */
package com.brivono.fs.trframework;

public final class ErrorNotifier implements Runnable {
    public final int kind;

    public final TRFramework.TRErrorDelegate delegate;

    public final TRError error;

    public ErrorNotifier(TRFramework.TRErrorDelegate delegate, TRError error, int kind) {
        this.kind = kind;
        this.delegate = delegate;
        this.error = error;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        TRError error = this.error;
        TRFramework.TRErrorDelegate delegate = this.delegate;
        // Every kind value takes the same branch, so kind has no effect on the call.
        switch (kind) {
            default:
                delegate.onComplete(error);
        }
    }
}
