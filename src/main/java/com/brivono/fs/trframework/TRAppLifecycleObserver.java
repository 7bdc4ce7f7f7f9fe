package com.brivono.fs.trframework;

import android.content.Intent;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A {@link LifecycleObserver} that tracks whether the app is in the foreground or background
 * and broadcasts changes of that state.
 */
class TRAppLifecycleObserver implements LifecycleObserver {

    /** The delegate that responds to app state changes. */
    public interface Listener {
        /**
         * Responds to app state change
         */
        void onAppStateChanged(@NonNull AppForegroundState appState);

        /**
         * Responds to idle mode changes. */
        void onIdleModeChanged(boolean isEnabled);
    }

    /**
     * Stores the new app state and broadcasts it when it differs from the current one.
     * @param appState the new app state
     */
    public final void setAppState(@NonNull AppForegroundState appState) {
        // Repeated events such as ON_START followed by ON_RESUME report the same state, so only
        // the first one logs and broadcasts.
        if (appState == m_appState) {
            return; // Do nothing
        }
        // String.valueOf lets the first change log "null" as the old state instead of throwing.
        String oldStateString = String.valueOf(m_appState);
        String newStateString = String.valueOf(appState);
        TRFramework.debug(TRAppLifecycleObserver.class, "changeAppState", "Phone state changed from "
                        + oldStateString + " to "
                        + newStateString);
        // Stored before the intent is built, because the broadcast extra is read from m_appState.
        m_appState = appState;

        Intent intent = new Intent("AppStateChanged");
        // Receivers get the enum constant's name, e.g. "Foreground", not the enum value itself.
        intent.putExtra("ExtraAppState", m_appState.name());
        // The manager is made from the context of the framework that registered this observer.
        LocalBroadcastManager.getInstance(TRFramework.instance.context).sendBroadcast(intent);
        synchronized(this) {
            try {
                for (Listener listener : listeners) {
                    listener.onAppStateChanged(appState);
                }
            } catch (Exception e) {
                // Listener notification failures are ignored
                int logLevel = LogSettings.level;
                synchronized (LogSettings.class) {
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {
        int logLevel = LogSettings.level;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyed() {
        int logLevel = LogSettings.level;

        // Destroy reports Background like stop does, so after a stop this call changes nothing.
        setAppState(AppForegroundState.Background);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {
        int logLevel = LogSettings.level;

        // Start already reported Foreground, so a resume that follows it changes nothing.
        setAppState(AppForegroundState.Foreground);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        int logLevel = LogSettings.level;

        setAppState(AppForegroundState.Foreground);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        int logLevel = LogSettings.level;

        setAppState(AppForegroundState.Background);
    }

    /** Told of each change of the app state. */
    public final ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Null until the first lifecycle event arrives.
     */
    public AppForegroundState m_appState;
}
