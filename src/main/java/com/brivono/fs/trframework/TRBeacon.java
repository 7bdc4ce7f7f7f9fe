package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon seen near the phone. Parcels as one JSON string; it holds no fields yet.
 */
public class TRBeacon implements Parcelable {
    public static final Parcelable.Creator<TRBeacon> CREATOR = new ParcelFactory(1);

    public TRBeacon() {
    }

    public TRBeacon(Parcel parcel) {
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
