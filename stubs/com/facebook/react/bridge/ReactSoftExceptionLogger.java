// Stand-in for React Native's ReactSoftExceptionLogger: reports a soft exception to the log instead
// of crashing.
package com.facebook.react.bridge;

import android.util.Log;

public final class ReactSoftExceptionLogger {
    private ReactSoftExceptionLogger() {
    }

    public static void logSoftException(String category, Throwable cause) {
        Log.e(category, "Unhandled SoftException", cause);
    }
}
