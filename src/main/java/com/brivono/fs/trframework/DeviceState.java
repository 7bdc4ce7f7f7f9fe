package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONObject;

import ble.ActionResult;

public final class DeviceState implements Parcelable, JsonParcelable {
    /**
     * Parcels as one JSON string, so only fields handled by toJsonObject and fillFromJson survive.
     */
    public static final Parcelable.Creator<DeviceState> CREATOR = new ParcelFactory(16);
    public short familyCode;
    public short productCode;
    public short firmwareVersion;
    public long sequence;
    public long timestamp;
    public long brokerTime;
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
        k_2.g();
    }

    /**
     * If c0 returns null the object keeps all default values, including a null metrics.
     */
    public DeviceState(Parcel parcel) {
        JSONObject c0 = k_2.c0(parcel.readString());
        if (c0 != null) {
            fillFromJson(c0);
        }
    }

    /**
     * Requires metrics and session to be non-null; getClass throws otherwise.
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

    /**
     * responseBytes, label, session, outcomes, payload and pendingItems are not restored here.
     */
    @Override
    public void fillFromJson(JSONObject jSONObject) {
        // The key is lower-case keytime on both read and write.
        this.keyTime = k_2.M0("keytime", jSONObject);
        this.adjustedTicks = k_2.a(jSONObject, "adjustedTicks");
        this.brokerReferenceTime = k_2.M0("brokerReferenceTime", jSONObject);
        this.brokerTime = k_2.M0("brokerTime", jSONObject);
        this.mtu = k_2.R(jSONObject, "mtu", 0);
        this.exitCode = k_2.R(jSONObject, "exitCode", 0);
        this.lastCommand = k_2.R(jSONObject, "lastCommand", 0);
        this.connectionMode = k_2.R(jSONObject, "connectionMode", 0);
        // Values outside the short range are truncated by the casts.
        this.firmwareVersion = (short) k_2.R(jSONObject, "firmwareVersion", 0);
        this.familyCode = (short) k_2.R(jSONObject, "familyCode", 0);
        this.productCode = (short) k_2.R(jSONObject, "productCode", 0);
        String m = k_2.m(jSONObject, "rawBatteryStatus", null);
        // A missing battery status leaves the previous bytes in place.
        if (m != null) {
            this.rawBatteryStatus = k_2.V(m);
        }
        // metrics ends up null whenever the JSON lacks it, even if it was set before.
        this.metrics = null;
        JSONObject jSONObject2 = (JSONObject) k_2.f(JSONObject.class, jSONObject, "metrics");
        if (jSONObject2 != null) {
            ConnectionStatistics connectionStatistics = new ConnectionStatistics();
            this.metrics = connectionStatistics;
            connectionStatistics.fillFromJson(jSONObject2);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jSONObject = new JSONObject();
        k_2.z(jSONObject, "keytime", this.keyTime);
        k_2.z(jSONObject, "adjustedTicks", this.adjustedTicks);
        k_2.z(jSONObject, "brokerReferenceTime", this.brokerReferenceTime);
        k_2.z(jSONObject, "brokerTime", this.brokerTime);
        // metrics must be non-null, or this throws NullPointerException.
        k_2.z(jSONObject, "metrics", this.metrics.toJsonObject());
        k_2.z(jSONObject, "mtu", this.mtu);
        k_2.z(jSONObject, "exitCode", this.exitCode);
        k_2.z(jSONObject, "lastCommand", this.lastCommand);
        k_2.z(jSONObject, "connectionMode", this.connectionMode);
        k_2.z(jSONObject, "firmwareVersion", this.firmwareVersion);
        k_2.z(jSONObject, "familyCode", this.familyCode);
        k_2.z(jSONObject, "productCode", this.productCode);
        k_2.z(jSONObject, "rawBatteryStatus", k_2.n(this.rawBatteryStatus));
        return jSONObject;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(toJsonObject().toString());
    }
}
