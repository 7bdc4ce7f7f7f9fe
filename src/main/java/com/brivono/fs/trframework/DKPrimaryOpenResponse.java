package com.brivono.fs.trframework;

public class DKPrimaryOpenResponse {
    public final DKOperationRequest request;
    public final TRDevice device;
    public final TRError error;

    public DKPrimaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error) {
        this.request = request;
        this.device = device;
        this.error = error;
    }

    public TRDevice getDevice() {
        return this.device;
    }
}
