/*
 * Default JSON-over-Parcel helpers: writeJsonToParcel stores toJsonObject() as one string, and
 * fillJsonFromParcel parses it into fillFromJson, silently ignoring parse failures.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;

import org.json.JSONObject;

public interface JsonParcelable {
    void fillFromJson(JSONObject jSONObject);

    default void fillJsonFromParcel(Parcel parcel) {
        try {
            fillFromJson(new JSONObject(parcel.readString()));
        } catch (Exception unused) {
        }
    }

    /**
     * An implementer that does not override this method serializes as an empty object.
     */
    default JSONObject toJsonObject() {
        return new JSONObject();
    }

    default void writeJsonToParcel(Parcel parcel, int i) {
        parcel.writeString(toJsonObject().toString());
    }
}
