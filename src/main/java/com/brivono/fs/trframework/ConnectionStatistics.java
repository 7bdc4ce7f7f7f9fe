/*
 * Collects timing and counters for one connection session. It keeps TimeSpans for the whole
 * session and for its phases (connect, service discovery, characteristic setup, authenticate, open
 * lock, disconnect, user intent), a list of broker-command TimeSpans, and integer attempt and
 * packet counters. Callers start and end spans through the helper methods, and endSession closes
 * the session span before the phase spans and the last broker command. The object round-trips
 * through JSON: toJsonObject and fillFromJson use the same keys, and parceling stores that JSON as
 * one string that the Parcel constructor parses back.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionStatistics implements Parcelable, JsonParcelable {
    /**
     * Parcelable creator Android needs to rebuild instances; the parcel content is the single JSON
     * string written by writeToParcel.
     */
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
     * Raw list whose elements must be TimeSpans: endLastBrokerCommand casts its last element to
     * TimeSpan, and fillFromJson refills it with TimeSpan objects.
     */
    public final ArrayList brokerCommandTimes = new ArrayList<>();
    /**
     * Counters start at 0, and on restore a key missing from the JSON also yields 0 through the
     * default passed to AppHelper.getInt.
     */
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
     * Reads the string written by writeToParcel. When AppHelper.parseObject returns null, every field keeps its
     * default.
     */
    public ConnectionStatistics(Parcel parcel) {
        JSONObject jSONObject = AppHelper.parseObject(parcel.readString());
        if (jSONObject != null) {
            fillFromJson(jSONObject);
        }
    }

    /**
     * Closes only the newest entry and leaves earlier entries as they are; with an empty list
     * nothing happens.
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
     * sessionTime is ended with true, while the phase spans and the user intent span are ended
     * with false; the flag is passed through to TimeSpan.markEnd.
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
        this.connectAttempts = AppHelper.getInt(jSONObject, "connectAttempts", 0);
        this.serviceDiscoveryAttempts = AppHelper.getInt(jSONObject, "serviceDiscoveryAttempts", 0);
        this.characteristicSetupAttempts = AppHelper.getInt(jSONObject, "characteristicSetupAttempts", 0);
        this.txTotalPackets = AppHelper.getInt(jSONObject, "txTotalPackets", 0);
        this.txRetryPackets = AppHelper.getInt(jSONObject, "txRetryPackets", 0);
        this.rxTotalPackets = AppHelper.getInt(jSONObject, "rxTotalPackets", 0);
        this.txMissedPacketRequestCount = AppHelper.getInt(jSONObject, "txMissedPacketRequestCount", 0);
        this.rxMissedPacketRequestCount = AppHelper.getInt(jSONObject, "rxMissedPacketRequestCount", 0);
        this.rxBadChecksumCount = AppHelper.getInt(jSONObject, "rxBadChecksumCount", 0);
        this.sessionTime.fillFromJson(AppHelper.getObject("sessionTime", jSONObject));
        this.connectTime.fillFromJson(AppHelper.getObject("connectTime", jSONObject));
        this.serviceDiscoveryTime.fillFromJson(AppHelper.getObject("serviceDiscoveryTime", jSONObject));
        this.characteristicSetupTime.fillFromJson(AppHelper.getObject("characteristicSetupTime", jSONObject));
        this.authenticateTime.fillFromJson(AppHelper.getObject("authenticateTime", jSONObject));
        this.openLockTime.fillFromJson(AppHelper.getObject("openLockTime", jSONObject));
        this.disconnectTime.fillFromJson(AppHelper.getObject("disconnectTime", jSONObject));
        this.userIntentTime.fillFromJson(AppHelper.getObject("userIntentTime", jSONObject));
        // The list is cleared before the refill, so calling fillFromJson twice does not duplicate
        // entries.
        JSONArray commandTimesJson = AppHelper.getArray("brokerCommandTimes", jSONObject);
        this.brokerCommandTimes.clear();
        this.brokerCommandTimes.addAll(AppHelper.parseList(TimeSpan.class, commandTimesJson));
    }

    @Override
    public final JSONObject toJsonObject() {
        // These keys must stay identical to the ones read in fillFromJson, or a value is lost on a
        // round trip through a parcel.
        JSONObject jSONObject = new JSONObject();
        AppHelper.put(jSONObject, "sessionTime", this.sessionTime.toJsonObject());
        AppHelper.put(jSONObject, "connectTime", this.connectTime.toJsonObject());
        AppHelper.put(jSONObject, "serviceDiscoveryTime", this.serviceDiscoveryTime.toJsonObject());
        AppHelper.put(jSONObject, "characteristicSetupTime", this.characteristicSetupTime.toJsonObject());
        AppHelper.put(jSONObject, "authenticateTime", this.authenticateTime.toJsonObject());
        AppHelper.put(jSONObject, "openLockTime", this.openLockTime.toJsonObject());
        AppHelper.put(jSONObject, "disconnectTime", this.disconnectTime.toJsonObject());
        AppHelper.put(jSONObject, "userIntentTime", this.userIntentTime.toJsonObject());
        AppHelper.put(jSONObject, "connectAttempts", this.connectAttempts);
        AppHelper.put(jSONObject, "serviceDiscoveryAttempts", this.serviceDiscoveryAttempts);
        AppHelper.put(jSONObject, "characteristicSetupAttempts", this.characteristicSetupAttempts);
        AppHelper.put(jSONObject, "txTotalPackets", this.txTotalPackets);
        AppHelper.put(jSONObject, "txRetryPackets", this.txRetryPackets);
        AppHelper.put(jSONObject, "rxTotalPackets", this.rxTotalPackets);
        AppHelper.put(jSONObject, "txMissedPacketRequestCount", this.txMissedPacketRequestCount);
        AppHelper.put(jSONObject, "rxMissedPacketRequestCount", this.rxMissedPacketRequestCount);
        AppHelper.put(jSONObject, "rxBadChecksumCount", this.rxBadChecksumCount);
        AppHelper.putList(jSONObject, "brokerCommandTimes", this.brokerCommandTimes);
        return jSONObject;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The whole object is written as one JSON string, which the Parcel constructor parses
        // back.
        parcel.writeString(toJsonObject().toString());
    }
}
