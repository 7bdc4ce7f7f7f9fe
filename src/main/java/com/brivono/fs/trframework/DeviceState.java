/*
 * Holds the per-connection state of a device: identity codes and firmware version from the
 * start-connection response, broker and key times, raw battery status, connection statistics and
 * the results of BLE actions. A subset of the fields is saved as JSON. Parcelling writes that JSON
 * as one string and reads it back through fillFromJson, so fields left out of toJsonObject, such
 * as the response bytes, outcomes and operation, do not survive a parcel round trip.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import helpers.AppHelper;
import org.json.JSONObject;

import ble.ActionResult;

public final class DeviceState implements Parcelable, JsonParcelable {
    public static final Parcelable.Creator<DeviceState> CREATOR = new ParcelFactory(16);
    public short familyCode;
    public short productCode;
    public short firmwareVersion;
    public long sequence;
    public long timestamp;
    /**
     * Set from the response's date-time, or from the device clock in the battery block, and by
     * CallbackRelay from the RTC cookie time.
     */
    public long brokerTime;
    /**
     * Eleven bytes from offset 23 of the start-connection response, stored in JSON as hex.
     */
    public byte[] rawBatteryStatus;
    public byte[] responseBytes;
    public int connectionMode;
    public int mtu;
    public int lastCommand;
    public long brokerReferenceTime;
    public long keyTime;
    public double adjustedTicks;
    public String label;
    public ConnectionStatistics metrics;
    public TRResponseContext session;
    public int exitCode;
    public TRError error;
    public ActionResult pendingOutcome;
    public ActionResult lastOutcome;
    public ActionResult outcome;
    public ActionResult resultOutcome;
    public byte[] payload;
    public final ArrayList pendingItems = new ArrayList<>();
    // the operation the session runs, and what the tethering session keeps between operations
    public OperationContext operation;
    public byte[] tetheringId;
    public Object existingSession;

    public DeviceState() {
        AppHelper.randomId();
    }

    /**
     * If the string does not parse the object keeps all default values, including a null metrics.
     */
    public DeviceState(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            fillFromJson(json);
        }
    }

    /**
     * Throws NullPointerException when metrics or session is null; endSession on metrics runs
     * before session is checked.
     */
    public final void releaseResources() {
        this.metrics.endSession();
        this.session.getClass();
        this.metrics.getClass();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void fillFromJson(JSONObject jSONObject) {
        // Missing keys fall back to the helper defaults. The keyTime key is the lowercase
        // "keytime", matching toJsonObject.
        this.keyTime = AppHelper.getLong("keytime", jSONObject);
        this.adjustedTicks = AppHelper.getDoubleOrZero(jSONObject, "adjustedTicks");
        this.brokerReferenceTime = AppHelper.getLong("brokerReferenceTime", jSONObject);
        this.brokerTime = AppHelper.getLong("brokerTime", jSONObject);
        this.mtu = AppHelper.getInt(jSONObject, "mtu", 0);
        this.exitCode = AppHelper.getInt(jSONObject, "exitCode", 0);
        this.lastCommand = AppHelper.getInt(jSONObject, "lastCommand", 0);
        this.connectionMode = AppHelper.getInt(jSONObject, "connectionMode", 0);
        // The short fields are narrowed by a cast, so a stored 40000 becomes -25536. Values
        // written by toJsonObject come from shorts and always fit.
        this.firmwareVersion = (short) AppHelper.getInt(jSONObject, "firmwareVersion", 0);
        this.familyCode = (short) AppHelper.getInt(jSONObject, "familyCode", 0);
        this.productCode = (short) AppHelper.getInt(jSONObject, "productCode", 0);
        String m = AppHelper.getString(jSONObject, "rawBatteryStatus", null);
        // The array is replaced only when the hex string is present, so a missing key keeps the
        // previous array.
        if (m != null) {
            this.rawBatteryStatus = AppHelper.fromHex(m);
        }
        // Metrics is reset to null first, so JSON without a metrics object leaves none.
        // toJsonObject requires metrics to be non-null.
        this.metrics = null;
        JSONObject jSONObject2 = (JSONObject) AppHelper.getOfType(JSONObject.class, jSONObject, "metrics");
        if (jSONObject2 != null) {
            ConnectionStatistics connectionStatistics = new ConnectionStatistics();
            this.metrics = connectionStatistics;
            connectionStatistics.fillFromJson(jSONObject2);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jSONObject = new JSONObject();
        AppHelper.put(jSONObject, "keytime", this.keyTime);
        AppHelper.put(jSONObject, "adjustedTicks", this.adjustedTicks);
        AppHelper.put(jSONObject, "brokerReferenceTime", this.brokerReferenceTime);
        AppHelper.put(jSONObject, "brokerTime", this.brokerTime);
        AppHelper.put(jSONObject, "metrics", this.metrics.toJsonObject());
        AppHelper.put(jSONObject, "mtu", this.mtu);
        AppHelper.put(jSONObject, "exitCode", this.exitCode);
        AppHelper.put(jSONObject, "lastCommand", this.lastCommand);
        AppHelper.put(jSONObject, "connectionMode", this.connectionMode);
        AppHelper.put(jSONObject, "firmwareVersion", this.firmwareVersion);
        AppHelper.put(jSONObject, "familyCode", this.familyCode);
        AppHelper.put(jSONObject, "productCode", this.productCode);
        AppHelper.put(jSONObject, "rawBatteryStatus", AppHelper.toHex(this.rawBatteryStatus));
        return jSONObject;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The whole state travels as one JSON string, matching the Parcel constructor, which reads
        // a single string.
        parcel.writeString(toJsonObject().toString());
    }
}
