// Stand-in for react-native-navigation's Navigator: the root screen, the layout showing it and the
// root it replaced.
package com.reactnativenavigation.viewcontrollers.navigator;

import android.view.ViewGroup;

import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public class Navigator {
    public ViewController root;
    public ViewGroup rootLayout;
    public ViewController previousRoot;
}
