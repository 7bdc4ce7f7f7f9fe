package com.brivono.fs.trframework;

public class DKReadAuditLogRequest extends DKOperationRequest {
    // told the number of records read so far, after each one
    public AuditLogListener progressListener;

    public DKReadAuditLogRequest(TRDevice device, DKOperationAuthentication auth) {
        super(device, auth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Nothing of a log read is parcelled.
    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
    }
}
