package com.brivono.fs.trframework;

/**
 * Gets the end of a device session: the error it ended with (null on success) and its state.
 */
public interface SessionResultCallback {
    void onResult(TRError error, DeviceState state);

    /**
     * A null callback is skipped and its exceptions are swallowed.
     */
    static void dispatch(SessionResultCallback callback, TRError error, DeviceState state) {
        if (callback != null) {
            try {
                callback.onResult(error, state);
            } catch (Exception ignored) {
            }
        }
    }
}
