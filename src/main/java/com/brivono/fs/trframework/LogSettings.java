package com.brivono.fs.trframework;

public abstract class LogSettings {

    public static final int DEFAULT_LEVEL;

    public static int level;

    static {
        DEFAULT_LEVEL = 0;
        // Class initialization builds a HandlerWorkerThread named AppLog and keeps no reference to
        // it.
        new HandlerWorkerThread("AppLog");
    }
}
