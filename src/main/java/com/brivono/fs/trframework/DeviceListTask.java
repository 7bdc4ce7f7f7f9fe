/*
 * Runs as an AsyncTask that receives a device-list delegate as its first parameter and keeps it
 * for later use. On the main thread it passes the background result, cast to an ArrayList, to that
 * delegate's onComplete with a null error.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

import java.util.ArrayList;

public abstract class DeviceListTask extends AsyncTask
{
    public TRFramework.TRDeviceListDelegate delegate;
    
    @Override
    public final Object doInBackground(final Object[] params) {
        // params must be a TRDeviceListDelegate array with at least one element. The cast and
        // index sit outside the try, so a wrong argument fails the task.
        this.delegate = ((TRFramework.TRDeviceListDelegate[]) params)[0];
        try {
            new ArrayList<>();
            throw null;
        }
        catch (Exception ex) {
            int level = LogSettings.DEFAULT_LEVEL;
            return null;
        }
    }
    
    @Override
    public final void onPostExecute(final Object result) {
        final ArrayList list = (ArrayList) result;
        final TRFramework.TRDeviceListDelegate delegate = this.delegate;
        // No delegate means the result is dropped. Exceptions from onComplete are caught so they
        // never reach the main-thread caller.
        if (delegate != null) {
            try {
                delegate.onComplete(list, null);
            }
            catch (Exception ex) {
                int level = LogSettings.DEFAULT_LEVEL;
            }
        }
    }
}
