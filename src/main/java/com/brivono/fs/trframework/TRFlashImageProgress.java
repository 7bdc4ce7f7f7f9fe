package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.AppHelper;
import org.json.JSONObject;

/**
 * How far the flash of one image has got, from 0 to 1.
 */
public class TRFlashImageProgress implements Parcelable {
    public static final Parcelable.Creator<TRFlashImageProgress> CREATOR = new ParcelFactory(10);

    public float fraction;

    public TRFlashImageProgress() {
    }

    public TRFlashImageProgress(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            readJson(json);
        }
    }

    public void readJson(JSONObject json) {
        this.fraction = (float) AppHelper.getDoubleOrZero(json, "fraction");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "fraction", (double) this.fraction);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(toJson().toString());
    }
}
