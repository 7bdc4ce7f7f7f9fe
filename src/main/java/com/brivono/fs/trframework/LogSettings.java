package com.brivono.fs.trframework;

public abstract class LogSettings {

    public static final int DEFAULT_LEVEL;

    public static int level;

    public static final HandlerWorkerThread logThread;

    static {
        DEFAULT_LEVEL = 0;
        // Class initialization builds a HandlerWorkerThread named AppLog, kept so it can be used
        // and quit.
        logThread = new HandlerWorkerThread("AppLog");
    }
}
