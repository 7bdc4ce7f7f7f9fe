// Stand-in for React Native's bridge Callback: a JavaScript callback called from Java.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
