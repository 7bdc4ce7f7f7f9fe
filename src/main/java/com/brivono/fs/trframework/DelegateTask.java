/*
 * Runs a background step that yields a Pair of a Long and a TRError, then delivers both on the UI
 * thread to the TRLongDelegate that was passed to execute.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

import androidx.core.util.Pair;

public abstract class DelegateTask extends AsyncTask {

    public final TRFramework framework;
    public TRFramework.TRLongDelegate callback;

    public DelegateTask(TRFramework framework) {
        this.framework = framework;
    }

    @Override
    public final Object doInBackground(Object[] o) {
        // execute(delegate) hands over a plain Object[], so only its first element is cast.
        callback = (TRFramework.TRLongDelegate) o[0];
        try {
            throw null;
        }
        catch(Exception ex) {
            return new Pair(null, new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex));
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        Pair unpack = (Pair)result;
        if (unpack != null) {
            Long first = (Long) (unpack.first);
            TRError second = (TRError)(unpack.second);
            // A null callback skips delivery, and any exception from the callback is swallowed so
            // that it cannot escape onPostExecute.
            if (callback != null) {
                try {
                    callback.onComplete(first, second);
                } catch (Exception ex) {
                }
            }
        } else {
            // A null result is delivered as onComplete(null, null).
            if (callback != null) {
                try {
                    callback.onComplete(null, null);
                } catch (Exception ex) {
                }
            }
        }
    }
}
