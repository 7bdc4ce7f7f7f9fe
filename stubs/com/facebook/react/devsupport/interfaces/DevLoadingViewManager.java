// Stand-in for React Native's DevLoadingViewManager: the dev-mode loading banner.
package com.facebook.react.devsupport.interfaces;

public interface DevLoadingViewManager {
    void showMessage(String message);
}
