// Stand-in for react-native-navigation's ViewController (the host of a React screen, not rebuilt
// here): a screen's id and the lifecycle calls it gets.
package com.reactnativenavigation.viewcontrollers.viewcontroller;

public class ViewController {
    public final String id;
    public boolean isDestroyed;
    public int appearCount;

    public ViewController(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void onViewDidAppear() {
        appearCount++;
    }

    public void destroy() {
        isDestroyed = true;
    }
}
