package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audit log entry of a lock. Parcels as one JSON string; it holds no fields yet.
 */
public class TRLogEntry implements Parcelable {
    public static final Parcelable.Creator<TRLogEntry> CREATOR = new ParcelFactory(11);

    public TRLogEntry() {
    }

    public TRLogEntry(Parcel parcel) {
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
