package com.brivono.fs.trframework;

/**
 * Keeps the ECC sessions of the app.
 */
public final class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }
}
