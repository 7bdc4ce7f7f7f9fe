/*
 * Status callback interface; notifySafely swallows any exception that onStatus throws, a null
 * callback included.
 */
package com.brivono.fs.trframework;

public interface StatusCallback {
    void onStatus(int status);

    static void notifySafely(StatusCallback callback, int status) {
        try {
            callback.onStatus(status);
        } catch (Exception e) {
            int level = LogSettings.level;
            synchronized (LogSettings.class) {
            }
        }
    }
}
