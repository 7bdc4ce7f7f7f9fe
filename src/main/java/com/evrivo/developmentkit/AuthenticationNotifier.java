package com.evrivo.developmentkit;

import java.util.ArrayList;

/**
 * Delivers one authentication result to every listener in AppStorage.listeners, and does nothing
 * when that list is null.
 */
public final class AuthenticationNotifier implements Runnable {
    public final String message;
    public final int status;
    public final int errorCode;

    public AuthenticationNotifier(String message, int status) {
        this.message = message;
        this.status = status;
        // This constructor always reports error code 0.
        this.errorCode = 0;
    }

    @Override
    public final void run() {
        ArrayList listeners = AppStorage.listeners;
        if (listeners == null)
            return;
        for (OnAuthenticationEvent l : (ArrayList<OnAuthenticationEvent>) listeners)
            l.onAuthenticationCompleted(this.message, this.status, this.errorCode);
    }
}
