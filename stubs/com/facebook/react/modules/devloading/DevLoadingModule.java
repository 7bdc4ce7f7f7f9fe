// Stand-in for React Native's DevLoadingModule: holds the loading view that may be absent.
package com.facebook.react.modules.devloading;

import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;

public class DevLoadingModule {
    private final DevLoadingViewManager loadingView;

    public DevLoadingModule(DevLoadingViewManager loadingView) {
        this.loadingView = loadingView;
    }

    /** The module's loading view, or null when the app has none. */
    public static DevLoadingViewManager a(DevLoadingModule module) {
        return module.loadingView;
    }
}
