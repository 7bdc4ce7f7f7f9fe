// Stand-in for React Native's ReactInstanceManager (the JavaScript engine host, not rebuilt here):
// counts the context recreations it is asked for.
package com.facebook.react;

public class ReactInstanceManager {
    public int recreations;

    public void recreateReactContextInBackground() {
        recreations++;
    }
}
