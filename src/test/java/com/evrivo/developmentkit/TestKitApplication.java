package com.evrivo.developmentkit;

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
}
