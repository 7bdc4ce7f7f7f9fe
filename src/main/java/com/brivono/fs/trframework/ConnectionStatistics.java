package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Timing spans and packet counters for one connection session. The parcel form is one JSON string,
 * so parcel and JSON share the same keys.
 */
public final class ConnectionStatistics implements Parcelable, JsonParcelable {
    public static final Parcelable.Creator<ConnectionStatistics> CREATOR = new ParcelFactory(15);
    public final TimeSpan sessionTime = new TimeSpan();
    public final TimeSpan connectTime = new TimeSpan();
    public final TimeSpan serviceDiscoveryTime = new TimeSpan();
    public final TimeSpan characteristicSetupTime = new TimeSpan();
    public final TimeSpan authenticateTime = new TimeSpan();
    public final TimeSpan openLockTime = new TimeSpan();
    public final TimeSpan disconnectTime = new TimeSpan();
    public final TimeSpan userIntentTime = new TimeSpan();
    /**
     * One TimeSpan per broker command, in start order. endLastBrokerCommand only ever ends the
     * last entry.
     */
    public final ArrayList brokerCommandTimes = new ArrayList<>();
    public int connectAttempts = 0;
    public int serviceDiscoveryAttempts = 0;
    public int characteristicSetupAttempts = 0;
    public int txTotalPackets = 0;
    public int txRetryPackets = 0;
    public int rxTotalPackets = 0;
    public int txMissedPacketRequestCount = 0;
    public int rxMissedPacketRequestCount = 0;
    public int rxBadChecksumCount = 0;

    public ConnectionStatistics() {
    }

    /**
     * Reads the string written by writeToParcel. When k_2.c0 returns null, every field keeps its
     * default.
     */
    public ConnectionStatistics(Parcel parcel) {
        JSONObject jSONObject = k_2.c0(parcel.readString());
        if (jSONObject != null) {
            fillFromJson(jSONObject);
        }
    }

    /**
     * Does nothing when no broker command has been recorded.
     */
    public final void endLastBrokerCommand() {
        ArrayList brokerCommandTimes = this.brokerCommandTimes;
        if (brokerCommandTimes.size() > 0) {
            ((TimeSpan) brokerCommandTimes.get(brokerCommandTimes.size() - 1)).markEnd(true);
        }
    }

    public final void endCharacteristicSetupTimer() {
        this.characteristicSetupTime.markEnd(true);
    }

    /**
     * Closes every span. Only sessionTime is ended with markEnd(true), and every phase span passes
     * false.
     */
    public final void endSession() {
        this.sessionTime.markEnd(true);
        this.connectTime.markEnd(false);
        this.serviceDiscoveryTime.markEnd(false);
        this.characteristicSetupTime.markEnd(false);
        this.authenticateTime.markEnd(false);
        this.openLockTime.markEnd(false);
        this.disconnectTime.markEnd(false);
        // A user intent that was never marked starts with the session.
        if (this.userIntentTime.startMillis == 0L) {
            this.userIntentTime.startMillis = this.sessionTime.startMillis;
        }
        this.userIntentTime.markEnd(false);
        // The last broker command is ended after the phase spans.
        endLastBrokerCommand();
    }

    public final void startUserIntentTimer() {
        this.userIntentTime.markStart(true);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void fillFromJson(JSONObject jSONObject) {
        // Each counter passes 0 as the default for a missing key.
        this.connectAttempts = k_2.R(jSONObject, "connectAttempts", 0);
        this.serviceDiscoveryAttempts = k_2.R(jSONObject, "serviceDiscoveryAttempts", 0);
        this.characteristicSetupAttempts = k_2.R(jSONObject, "characteristicSetupAttempts", 0);
        this.txTotalPackets = k_2.R(jSONObject, "txTotalPackets", 0);
        this.txRetryPackets = k_2.R(jSONObject, "txRetryPackets", 0);
        this.rxTotalPackets = k_2.R(jSONObject, "rxTotalPackets", 0);
        this.txMissedPacketRequestCount = k_2.R(jSONObject, "txMissedPacketRequestCount", 0);
        this.rxMissedPacketRequestCount = k_2.R(jSONObject, "rxMissedPacketRequestCount", 0);
        this.rxBadChecksumCount = k_2.R(jSONObject, "rxBadChecksumCount", 0);
        this.sessionTime.fillFromJson(k_2.J0("sessionTime", jSONObject));
        this.connectTime.fillFromJson(k_2.J0("connectTime", jSONObject));
        this.serviceDiscoveryTime.fillFromJson(k_2.J0("serviceDiscoveryTime", jSONObject));
        this.characteristicSetupTime.fillFromJson(k_2.J0("characteristicSetupTime", jSONObject));
        this.authenticateTime.fillFromJson(k_2.J0("authenticateTime", jSONObject));
        this.openLockTime.fillFromJson(k_2.J0("openLockTime", jSONObject));
        this.disconnectTime.fillFromJson(k_2.J0("disconnectTime", jSONObject));
        this.userIntentTime.fillFromJson(k_2.J0("userIntentTime", jSONObject));
        JSONArray commandTimesJson = k_2.I0("brokerCommandTimes", jSONObject);
        // The list is replaced rather than merged, so filling twice does not duplicate command
        // spans.
        this.brokerCommandTimes.clear();
        this.brokerCommandTimes.addAll(k_2.o(TimeSpan.class, commandTimesJson));
    }

    @Override
    public final JSONObject toJsonObject() {
        // These keys must match those read in fillFromJson, or a value is lost in the parcel round
        // trip.
        JSONObject jSONObject = new JSONObject();
        k_2.z(jSONObject, "sessionTime", this.sessionTime.toJsonObject());
        k_2.z(jSONObject, "connectTime", this.connectTime.toJsonObject());
        k_2.z(jSONObject, "serviceDiscoveryTime", this.serviceDiscoveryTime.toJsonObject());
        k_2.z(jSONObject, "characteristicSetupTime", this.characteristicSetupTime.toJsonObject());
        k_2.z(jSONObject, "authenticateTime", this.authenticateTime.toJsonObject());
        k_2.z(jSONObject, "openLockTime", this.openLockTime.toJsonObject());
        k_2.z(jSONObject, "disconnectTime", this.disconnectTime.toJsonObject());
        k_2.z(jSONObject, "userIntentTime", this.userIntentTime.toJsonObject());
        k_2.z(jSONObject, "connectAttempts", this.connectAttempts);
        k_2.z(jSONObject, "serviceDiscoveryAttempts", this.serviceDiscoveryAttempts);
        k_2.z(jSONObject, "characteristicSetupAttempts", this.characteristicSetupAttempts);
        k_2.z(jSONObject, "txTotalPackets", this.txTotalPackets);
        k_2.z(jSONObject, "txRetryPackets", this.txRetryPackets);
        k_2.z(jSONObject, "rxTotalPackets", this.rxTotalPackets);
        k_2.z(jSONObject, "txMissedPacketRequestCount", this.txMissedPacketRequestCount);
        k_2.z(jSONObject, "rxMissedPacketRequestCount", this.rxMissedPacketRequestCount);
        k_2.z(jSONObject, "rxBadChecksumCount", this.rxBadChecksumCount);
        k_2.A(jSONObject, "brokerCommandTimes", this.brokerCommandTimes);
        return jSONObject;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The whole object travels as one string, read back by a single readString in the Parcel
        // constructor.
        parcel.writeString(toJsonObject().toString());
    }
}
