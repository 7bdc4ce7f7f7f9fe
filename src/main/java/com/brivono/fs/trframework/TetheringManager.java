package com.brivono.fs.trframework;

/**
 * Keeps the tethering sessions of the app.
 */
public final class TetheringManager {
    private static final TetheringManager instance = new TetheringManager();

    public static TetheringManager getInstance() {
        return instance;
    }
}
