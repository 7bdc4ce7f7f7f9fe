package com.evrivo.developmentkit;

/**
 * Mode 0, once per process: opens the card database off the main thread, so the first reader
 * exchange does not wait for the key derivation.
 */
public final class WorkerTask implements Runnable {
    public final TaptapService service;
    public final int mode;

    public WorkerTask(TaptapService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        CardDatabase database = mode == 0 && service.arcBlue != null ? service.arcBlue.getCardDatabase() : null;
        if (database != null) {
            database.closeDatabase(database.openDatabase());
        }
    }
}
