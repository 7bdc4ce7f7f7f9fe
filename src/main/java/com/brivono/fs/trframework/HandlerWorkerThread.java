/*
 * Starts a named background looper thread as soon as it is constructed and exposes a Handler bound
 * to that looper for posting work.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class HandlerWorkerThread extends HandlerThread
{
    public Handler handler;
    
    public HandlerWorkerThread(final String name) {
        super(name);
        // start must come before getLooper, which blocks until the looper exists. If the thread
        // has already ended, getLooper returns null and handler stays null.
        this.start();
        final Looper looper = this.getLooper();
        if (looper != null) {
            this.handler = new Handler(looper);
        }
    }
}
