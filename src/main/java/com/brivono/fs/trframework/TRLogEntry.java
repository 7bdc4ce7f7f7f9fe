package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.AppHelper;
import org.json.JSONObject;

/**
 * One audit log record of a lock, as BrokerCallback's record step reads it: the format byte, the
 * record's number and time, its text, and the Tracking and Extra downloads of its tracking block.
 * Parcels as one JSON string; the downloads are not parcelled.
 */
public class TRLogEntry implements Parcelable {
    public static final Parcelable.Creator<TRLogEntry> CREATOR = new ParcelFactory(11);

    public int format;
    public long number;
    public long time;
    public String text;
    public DKTracking tracking;
    public DKTracking extra;

    public TRLogEntry() {
    }

    public TRLogEntry(int format, long number, long time, String text) {
        this.format = format;
        this.number = number;
        this.time = time;
        this.text = text;
    }

    public TRLogEntry(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            format = json.optInt("format");
            number = json.optLong("number");
            time = json.optLong("time");
            text = AppHelper.getString(json, "text", null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "format", format);
        AppHelper.put(json, "number", number);
        AppHelper.put(json, "time", time);
        AppHelper.put(json, "text", text);
        parcel.writeString(json.toString());
    }
}
