// Stand-in for react-native-navigation's CommandListenerAdapter: forwards to a wrapped listener, if
// any.
package com.reactnativenavigation.react;

public class CommandListenerAdapter implements CommandListener {
    private final CommandListener listener;

    public CommandListenerAdapter(CommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String childId) {
        if (listener != null) {
            listener.onSuccess(childId);
        }
    }

    @Override
    public void onError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }
}
