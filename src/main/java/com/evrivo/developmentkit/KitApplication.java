package com.evrivo.developmentkit;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.brivono.fs.trframework.TRFramework;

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
        ProcessLifecycleOwner.init(this);
        TRFramework.start(this);
        // the kit's manager; on first run it also has the install-time key material generated
        ArcBlue.getInstance(this);
        // the kit's keep-alive foreground service, and its jobs
        startForegroundService(new Intent(this, TaptapService.class));
        AppUtils.scheduleJobs(this);
        Log.i(TAG, "started");
    }
}
