package com.brivono.fs.trframework;

import java.util.HashMap;

import com.evrivo.developmentkit.CommonUtils;

/**
 * A session the phone holds open with a lock for host commands.
 */
public class TRHostSession {
    // open sessions by device serial number
    public static final HashMap<String, TRHostSession> sessions = new HashMap<>();

    public SessionDelegate sessionDelegate;
    public final State state = new State();

    public static class State {
        public boolean completed;
    }

    public interface SessionDelegate {
        void onSessionEnded(TRHostSession session, TRError error);
    }

    public interface ErrorDelegate {
        void onComplete(TRError error);
    }

    public interface CommandDelegate extends ReceiveCallback {
    }

    /**
     * Ends the session with the error; its delegate hears of it on the main thread.
     */
    public void handleError(TRError error) {
        this.state.completed = true;
        if (this.sessionDelegate != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(this, error, 13));
        }
    }
}
