package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.groovy.transform.stc.k_2;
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
        JSONObject json = k_2.c0(parcel.readString());
        if (json != null) {
            readJson(json);
        }
    }

    public void readJson(JSONObject json) {
        this.id = k_2.M0("id", json);
        this.name = k_2.m(json, "name", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        k_2.z(json, "id", this.id);
        k_2.z(json, "name", this.name);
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
