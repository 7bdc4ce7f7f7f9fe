package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

public class ParceledRecord implements Parcelable {
    public static final ParcelCodec PARCEL_READER = new ParcelCodec(17);
    public static final Parcelable.Creator<ParceledRecord> CREATOR = new ParcelFactory(17);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        PARCEL_READER.write(this, parcel);
    }
}
