/*
 * Start and end timestamps in milliseconds, where 0 means not recorded yet. They are stored as
 * JSON, and inside a Parcel as that JSON in a single string. markStart and markEnd stamp the
 * current time only once unless override is true.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.AppHelper;
import org.json.JSONObject;

public final class TimeSpan
        implements
        JsonParcelable,
        Parcelable {

    public long startMillis;
    public long endMillis;

    public static final Parcelable.Creator<TimeSpan> CREATOR = new ParcelFactory(18);

    public TimeSpan() {
    }

    /**
     * If the string is missing or not valid JSON, the exception is swallowed and both times stay
     * 0.
     */
    public TimeSpan(Parcel parcel) {
        try {
            fillFromJson(new JSONObject(parcel.readString()));
        } catch (Exception ex) {
            /* NO-OP */
        }
    }

    /**
     * Example: start 1000 with end 0 and a clock of 5000 gives 4000, the time elapsed so far; with
     * end 3000 it gives 2000; with no start it gives 0.
     */
    public final long getDuration() {
        return
                startMillis != 0 &&
                        endMillis != 0 ?

                        endMillis - startMillis :
                        startMillis != 0 ?

                                System.currentTimeMillis() - startMillis :
                                0;
    }

    public final void markEnd(boolean override) {
        if (endMillis == 0 || override)
            endMillis = System.currentTimeMillis();
    }

    public final void markStart(boolean override) {
        if (startMillis == 0 || override)
            startMillis = System.currentTimeMillis();
    }

    /**
     * Unlike getDuration, returns 0 while the span is still open.
     */
    public final long getRecordedDuration() {
        return
                startMillis != 0 &&
                        endMillis != 0 ?

                        endMillis - startMillis :
                        0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void fillFromJson(JSONObject j) {
        startMillis = AppHelper.getLong("startTime", j);
        endMillis = AppHelper.getLong("endTime", j);
    }

    // ============================================================================

    @Override
    public final JSONObject toJsonObject() {

        JSONObject json = new JSONObject();

        AppHelper.put(json, TimeKey.startTime, startMillis);
        AppHelper.put(json, TimeKey.endTime, endMillis);

        return json;

    }

    @Override
    public final void writeToParcel(Parcel p, int f) {
        p.writeString(toJsonObject().toString());
    }

}
