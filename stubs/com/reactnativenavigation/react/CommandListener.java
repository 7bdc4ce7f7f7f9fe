// Stand-in for react-native-navigation's CommandListener: hears how a navigation command ended.
package com.reactnativenavigation.react;

public interface CommandListener {
    void onSuccess(String childId);

    void onError(String message);
}
