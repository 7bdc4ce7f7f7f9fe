// Stand-in for react-native-navigation's Functions: a one-argument action.
package com.reactnativenavigation.utils;

public class Functions {
    public interface Func1<T> {
        void run(T param);
    }
}
