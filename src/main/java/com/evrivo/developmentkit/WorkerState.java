package com.evrivo.developmentkit;

/**
 * Whether TaptapService has started its worker thread in this process.
 */
public final class WorkerState {
    public static boolean started = false;
}
