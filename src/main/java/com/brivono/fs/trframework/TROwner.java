package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.AppHelper;
import org.json.JSONObject;

/**
 * The owner of a device name; toJson and readJson use the same keys.
 */
public class TROwner implements Parcelable {
    public static final Parcelable.Creator<TROwner> CREATOR = new ParcelFactory(13);

    public Long id;
    public String name;

    public TROwner() {
    }

    public TROwner(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            readJson(json);
        }
    }

    public void readJson(JSONObject json) {
        this.id = AppHelper.getLong("id", json);
        this.name = AppHelper.getString(json, "name", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "id", this.id);
        AppHelper.put(json, "name", this.name);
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
