package com.brivono.fs.trframework;

import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A device operation: the device it runs on, the authentication it uses and how the session
 * connects.
 */
public abstract class DKOperationRequest implements Parcelable {
    public TRDevice device;
    public DKOperationAuthentication auth;
    // 0 none, 1 secured, 2 trusted, 3 privileged, 4 admin
    public int connectionRequest;
    public boolean shouldDoBackreads;
    public boolean shouldReadConfig;
    public boolean tetheringEnabled;

    public DKOperationRequest(TRDevice device, DKOperationAuthentication auth) {
        this.device = device;
        this.auth = auth;
    }

    /**
     * Null when the request can run; every operation needs a device.
     */
    @Nullable
    public TRError validateInputs() {
        if (this.device == null) {
            return TRError.invalidInput("device", "No device given");
        }
        return null;
    }
}
