package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import helpers.AppHelper;
import org.json.JSONObject;

/**
 * A lock seen by discovery. Its serial number and name come from the latest advertisement while
 * there is one, else from the values a parcel or JSON brought.
 */
public class TRDevice implements Parcelable {
    public static final Parcelable.Creator<TRDevice> CREATOR = new ParcelFactory(4);

    public AdvertisementPacket advertisement;
    public DeviceState lastDeviceState;
    public long lastUpdateTime;
    public String lastPayloadHex;
    public long serialNumber;
    public String deviceName;
    // RSSI of each advertisement seen, averaged for sorting by signal
    public final ArrayList<Integer> rssiValues = new ArrayList<>();

    public TRDevice() {
    }

    public TRDevice(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            readJson(json);
        }
    }

    public static TRDevice fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TRDevice device = new TRDevice();
        device.readJson(json);
        return device;
    }

    private void readJson(JSONObject json) {
        Long serial = AppHelper.getLong("serialNumber", json);
        this.serialNumber = serial != null ? serial : 0;
        this.deviceName = AppHelper.getString(json, "deviceName", null);
        Long updated = AppHelper.getLong("lastUpdateTime", json);
        this.lastUpdateTime = updated != null ? updated : 0;
        this.lastPayloadHex = AppHelper.getString(json, "lastPayloadHex", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "serialNumber", getSerialNumberAsLong());
        AppHelper.put(json, "deviceName", getDeviceName());
        AppHelper.put(json, "lastUpdateTime", this.lastUpdateTime);
        AppHelper.put(json, "lastPayloadHex", this.lastPayloadHex);
        return json;
    }

    public String getSerialNumber() {
        return Long.toString(getSerialNumberAsLong());
    }

    public long getSerialNumberAsLong() {
        return this.advertisement != null ? this.advertisement.deviceId : this.serialNumber;
    }

    public String getDeviceName() {
        return this.advertisement != null ? this.advertisement.localName : this.deviceName;
    }

    // The mean of the RSSI values seen; the latest advertisement's when none were kept.
    public int getAverageRssiValue() {
        if (this.rssiValues.isEmpty()) {
            return this.advertisement != null ? this.advertisement.rssi : 0;
        }
        long sum = 0;
        for (int rssi : this.rssiValues) {
            sum += rssi;
        }
        return (int) (sum / this.rssiValues.size());
    }

    // The first battery status byte of the last state read, as a level; 0 when none was read.
    public int getBrokerBatteryLevel() {
        DeviceState state = this.lastDeviceState;
        if (state == null || state.rawBatteryStatus == null || state.rawBatteryStatus.length == 0) {
            return 0;
        }
        return state.rawBatteryStatus[0] & 0xFF;
    }

    public long getTimeSinceLastUpdate() {
        return System.currentTimeMillis() - this.lastUpdateTime;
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
