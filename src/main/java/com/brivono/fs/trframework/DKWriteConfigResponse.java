package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

public class DKWriteConfigResponse implements Parcelable {
    public static final ParcelCodec PARCEL_READER = new ParcelCodec(0);
    public static final Parcelable.Creator<DKWriteConfigResponse> CREATOR = new ParcelFactory(0);

    // not parcelled
    public final DKOperationRequest request;
    public final TRDevice device;
    public final TRError error;

    public DKWriteConfigResponse(DKOperationRequest request, TRDevice device, TRError error) {
        this.request = request;
        this.device = device;
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        PARCEL_READER.write(this, parcel);
    }
}
