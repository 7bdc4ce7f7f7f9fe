package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A metering record the lock reports. Parcels as one JSON string; it holds no fields yet.
 */
public class TRMetering implements Parcelable {
    public static final Parcelable.Creator<TRMetering> CREATOR = new ParcelFactory(12);

    public TRMetering() {
    }

    public TRMetering(Parcel parcel) {
        parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString("{}");
    }
}
