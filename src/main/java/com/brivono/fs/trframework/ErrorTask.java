/*
 * Runs a subclass's perform() off the main thread and hands the resulting TRError to the
 * framework's deliverError on the main thread. The delegate given as the first execute parameter
 * travels along with it. An exception from perform becomes a TRFrameworkErrorUndefined error that
 * wraps it, so deliverError still receives an error object.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

public abstract class ErrorTask extends AsyncTask
{
    public TRFramework.TRErrorDelegate delegate;
    public final TRFramework framework;
    
    public ErrorTask(final TRFramework framework) {
        this.framework = framework;
    }
    
    public abstract TRError perform();
    
    @Override
    public final Object doInBackground(final Object[] params) {
        // Kept in a field because onPostExecute only receives the result, not the params. It is
        // set before perform runs.
        this.delegate = ((TRFramework.TRErrorDelegate[]) params)[0];
        TRError error;
        try {
            error = this.perform();
        }
        catch (Exception ex) {
            int level = LogSettings.DEFAULT_LEVEL;
            error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
        return error;
    }
    
    @Override
    public final void onPostExecute(final Object result) {
        final TRError error = (TRError) result;
        final TRFramework.TRErrorDelegate delegate = this.delegate;
        this.framework.deliverError(error, delegate);
    }
}
