package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a firmware set, for one component of the device.
 */
public class TRFirmwareImage implements Parcelable {
    public static final ParcelCodec PARCEL_READER = new ParcelCodec(8);
    public static final Parcelable.Creator<TRFirmwareImage> CREATOR = new ParcelFactory(8);

    public String name;
    public int componentIndex;
    public String version;
    // The image itself, as sent to the device by a flash
    public byte[] data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        PARCEL_READER.write(this, parcel);
    }
}
