package com.evrivo.developmentkit;

import android.app.Application;
import android.util.Log;

/**
 * The app's start: creates what the kit and the SDK expect to exist before their jobs run, and
 * sets the parts that the system would otherwise start going.
 */
public class KitApplication extends Application {
    public static final String TAG = "KitApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // what lifecycle-process's startup initializer does on a phone
        androidx.lifecycle.ProcessLifecycleOwner.init(this);
        com.brivono.fs.trframework.TRFramework.start(this);
        Log.i(TAG, "started");
    }
}
