package com.brivono.fs.trframework;

public class DKPrimaryOpenResponse {
    public final DKOperationRequest request;
    public final TRDevice device;
    // the error; its one reader uses this short name
    public final TRError b;

    public DKPrimaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error) {
        this.request = request;
        this.device = device;
        this.b = error;
    }

    public TRDevice getDevice() {
        return this.device;
    }
}
