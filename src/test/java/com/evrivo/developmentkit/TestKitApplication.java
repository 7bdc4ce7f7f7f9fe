package com.evrivo.developmentkit;

import android.content.Context;

/**
 * The app's start for tests (robolectric.properties names it): Robolectric makes a new application
 * for each test in one JVM, so the kit's singletons left by an earlier test are dropped first, and
 * KitApplication then creates them for this application as on a phone.
 */
public class TestKitApplication extends KitApplication {
    @Override
    public void onCreate() {
        ArcBlue.instance = null;
        CardDatabase.instance = null;
        super.onCreate();
    }

    // The start (KitApplication -> ArcBlue) has the preference record and the key file written.
    static void awaitKeyMaterial(Context context) throws InterruptedException {
        for (int i = 0; i < 400 && !ArcBlue.getInstance(context).keyMaterialReady; i++) {
            Thread.sleep(50);
        }
    }
}
