package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lock's configuration as read from and written to its memory regions. Parcels as one JSON
 * string keyed by the field names.
 */
public class TRBrokerConfig implements Parcelable {
    public static final Parcelable.Creator<TRBrokerConfig> CREATOR = new ParcelFactory(2);

    public boolean extendedConfigSupported;
    public boolean extendedCommandsSupported;
    public boolean beaconEnabled;
    public boolean hasModuleInfo;
    public boolean moduleInfoEnabled;
    public boolean moduleInfoValid;
    public boolean extendedDetails;
    public boolean pdSupported;
    // Module info region: [4-char code], 16-bit number, 7-digit id, then the timed accesses
    public String moduleCode;
    public int moduleNumber;
    public String moduleId;
    // ModuleInfo is 22 bytes: 4 + 2 + 4 and four 3-byte timed accesses
    public int timedAccessCount = 4;
    public final ArrayList<DKTimedAccess> timedAccesses = new ArrayList<>();
    public final ArrayList<TRComponentVersion> componentVersions = new ArrayList<>();
    public byte[] identifier;
    public byte[] infoData;
    public byte[] bluetoothMac;
    public byte[] pdKey;
    public byte pdKeyIndex;
    public byte[] configData;
    // The 11-byte advanced beacon region: words at 0, 2, 4, 6 and bytes at 8, 9, 10
    public int configWord0;
    public int configWord1;
    public int configWord2;
    public int configWord3;
    public int configByte0;
    public int configByte1;
    public int configByte2;
    public int detailsByte0;
    public int detailsByte1;
    public int detailsByte2;
    public int detailsWord0;
    public int detailsWord1;
    public long upi;
    public byte[] testStamp;

    public TRBrokerConfig() {
    }

    public TRBrokerConfig(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json == null) {
            return;
        }
        this.extendedConfigSupported = Boolean.TRUE.equals(AppHelper.getBoolean("extendedConfigSupported", json));
        this.extendedCommandsSupported = Boolean.TRUE.equals(AppHelper.getBoolean("extendedCommandsSupported", json));
        this.beaconEnabled = Boolean.TRUE.equals(AppHelper.getBoolean("beaconEnabled", json));
        this.hasModuleInfo = Boolean.TRUE.equals(AppHelper.getBoolean("hasModuleInfo", json));
        this.moduleInfoEnabled = Boolean.TRUE.equals(AppHelper.getBoolean("moduleInfoEnabled", json));
        this.moduleInfoValid = Boolean.TRUE.equals(AppHelper.getBoolean("moduleInfoValid", json));
        this.extendedDetails = Boolean.TRUE.equals(AppHelper.getBoolean("extendedDetails", json));
        this.pdSupported = Boolean.TRUE.equals(AppHelper.getBoolean("pdSupported", json));
        this.moduleCode = AppHelper.getString(json, "moduleCode", null);
        this.moduleNumber = AppHelper.getInt(json, "moduleNumber", 0);
        this.moduleId = AppHelper.getString(json, "moduleId", null);
        this.timedAccessCount = AppHelper.getInt(json, "timedAccessCount", 4);
        for (JSONObject item : AppHelper.objectsOf(AppHelper.getArray("timedAccesses", json))) {
            this.timedAccesses.add((DKTimedAccess) DKTimedAccess.JSON_CODEC.fromJson(item));
        }
        for (JSONObject item : AppHelper.objectsOf(AppHelper.getArray("componentVersions", json))) {
            this.componentVersions.add((TRComponentVersion) TRComponentVersion.SERIALIZER.fromJson(item));
        }
        this.identifier = AppHelper.fromHex(AppHelper.getString(json, "identifier", null));
        this.infoData = AppHelper.fromHex(AppHelper.getString(json, "infoData", null));
        this.bluetoothMac = AppHelper.fromHex(AppHelper.getString(json, "bluetoothMac", null));
        this.pdKey = AppHelper.fromHex(AppHelper.getString(json, "pdKey", null));
        this.pdKeyIndex = (byte) AppHelper.getInt(json, "pdKeyIndex", 0);
        this.configData = AppHelper.fromHex(AppHelper.getString(json, "configData", null));
        this.configWord0 = AppHelper.getInt(json, "configWord0", 0);
        this.configWord1 = AppHelper.getInt(json, "configWord1", 0);
        this.configWord2 = AppHelper.getInt(json, "configWord2", 0);
        this.configWord3 = AppHelper.getInt(json, "configWord3", 0);
        this.configByte0 = AppHelper.getInt(json, "configByte0", 0);
        this.configByte1 = AppHelper.getInt(json, "configByte1", 0);
        this.configByte2 = AppHelper.getInt(json, "configByte2", 0);
        this.detailsByte0 = AppHelper.getInt(json, "detailsByte0", 0);
        this.detailsByte1 = AppHelper.getInt(json, "detailsByte1", 0);
        this.detailsByte2 = AppHelper.getInt(json, "detailsByte2", 0);
        this.detailsWord0 = AppHelper.getInt(json, "detailsWord0", 0);
        this.detailsWord1 = AppHelper.getInt(json, "detailsWord1", 0);
        Long upi = AppHelper.getLong("upi", json);
        this.upi = upi != null ? upi : 0;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    // The access code read back from the module info region is the module id written there.
    public void setAccessCode(String accessCode) {
        this.moduleId = accessCode;
    }

    public boolean isAdvancedBeaconSupported() {
        return this.extendedConfigSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "extendedConfigSupported", this.extendedConfigSupported);
        AppHelper.put(json, "extendedCommandsSupported", this.extendedCommandsSupported);
        AppHelper.put(json, "beaconEnabled", this.beaconEnabled);
        AppHelper.put(json, "hasModuleInfo", this.hasModuleInfo);
        AppHelper.put(json, "moduleInfoEnabled", this.moduleInfoEnabled);
        AppHelper.put(json, "moduleInfoValid", this.moduleInfoValid);
        AppHelper.put(json, "extendedDetails", this.extendedDetails);
        AppHelper.put(json, "pdSupported", this.pdSupported);
        AppHelper.put(json, "moduleCode", this.moduleCode);
        AppHelper.put(json, "moduleNumber", this.moduleNumber);
        AppHelper.put(json, "moduleId", this.moduleId);
        AppHelper.put(json, "timedAccessCount", this.timedAccessCount);
        JSONArray accesses = new JSONArray();
        for (DKTimedAccess access : this.timedAccesses) {
            accesses.put(DKTimedAccess.JSON_CODEC.toJson(access));
        }
        AppHelper.put(json, "timedAccesses", accesses);
        JSONArray versions = new JSONArray();
        for (TRComponentVersion version : this.componentVersions) {
            versions.put(TRComponentVersion.SERIALIZER.toJson(version));
        }
        AppHelper.put(json, "componentVersions", versions);
        AppHelper.put(json, "identifier", AppHelper.toHex(this.identifier));
        AppHelper.put(json, "infoData", AppHelper.toHex(this.infoData));
        AppHelper.put(json, "bluetoothMac", AppHelper.toHex(this.bluetoothMac));
        AppHelper.put(json, "pdKey", AppHelper.toHex(this.pdKey));
        AppHelper.put(json, "pdKeyIndex", this.pdKeyIndex);
        AppHelper.put(json, "configData", AppHelper.toHex(this.configData));
        AppHelper.put(json, "configWord0", this.configWord0);
        AppHelper.put(json, "configWord1", this.configWord1);
        AppHelper.put(json, "configWord2", this.configWord2);
        AppHelper.put(json, "configWord3", this.configWord3);
        AppHelper.put(json, "configByte0", this.configByte0);
        AppHelper.put(json, "configByte1", this.configByte1);
        AppHelper.put(json, "configByte2", this.configByte2);
        AppHelper.put(json, "detailsByte0", this.detailsByte0);
        AppHelper.put(json, "detailsByte1", this.detailsByte1);
        AppHelper.put(json, "detailsByte2", this.detailsByte2);
        AppHelper.put(json, "detailsWord0", this.detailsWord0);
        AppHelper.put(json, "detailsWord1", this.detailsWord1);
        AppHelper.put(json, "upi", this.upi);
        parcel.writeString(json.toString());
    }
}
