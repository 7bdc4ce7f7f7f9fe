package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The images to flash for one product. A set imported on the phone has a local id; a set from the
 * server has none and cannot be deleted.
 */
public class TRFirmwareSet implements Parcelable {
    public static final ParcelCodec JSON_CODEC = new ParcelCodec(9);
    public static final Parcelable.Creator<TRFirmwareSet> CREATOR = new ParcelFactory(9);

    public String localId;
    public String productCode;
    public final ArrayList<TRFirmwareImage> images = new ArrayList<>();

    public ArrayList<TRFirmwareImage> getImages() {
        return this.images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        JSON_CODEC.write(this, parcel);
    }
}
