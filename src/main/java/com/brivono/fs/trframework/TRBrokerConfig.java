package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.groovy.transform.stc.k_2;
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
        JSONObject json = k_2.c0(parcel.readString());
        if (json == null) {
            return;
        }
        this.extendedConfigSupported = Boolean.TRUE.equals(k_2.C("extendedConfigSupported", json));
        this.extendedCommandsSupported = Boolean.TRUE.equals(k_2.C("extendedCommandsSupported", json));
        this.beaconEnabled = Boolean.TRUE.equals(k_2.C("beaconEnabled", json));
        this.hasModuleInfo = Boolean.TRUE.equals(k_2.C("hasModuleInfo", json));
        this.moduleInfoEnabled = Boolean.TRUE.equals(k_2.C("moduleInfoEnabled", json));
        this.moduleInfoValid = Boolean.TRUE.equals(k_2.C("moduleInfoValid", json));
        this.extendedDetails = Boolean.TRUE.equals(k_2.C("extendedDetails", json));
        this.pdSupported = Boolean.TRUE.equals(k_2.C("pdSupported", json));
        this.moduleCode = k_2.m(json, "moduleCode", null);
        this.moduleNumber = k_2.R(json, "moduleNumber", 0);
        this.moduleId = k_2.m(json, "moduleId", null);
        this.timedAccessCount = k_2.R(json, "timedAccessCount", 4);
        for (JSONObject item : k_2.p(k_2.I0("timedAccesses", json))) {
            this.timedAccesses.add((DKTimedAccess) DKTimedAccess.JSON_CODEC.f(item));
        }
        for (JSONObject item : k_2.p(k_2.I0("componentVersions", json))) {
            this.componentVersions.add((TRComponentVersion) TRComponentVersion.SERIALIZER.f(item));
        }
        this.identifier = k_2.V(k_2.m(json, "identifier", null));
        this.infoData = k_2.V(k_2.m(json, "infoData", null));
        this.bluetoothMac = k_2.V(k_2.m(json, "bluetoothMac", null));
        this.pdKey = k_2.V(k_2.m(json, "pdKey", null));
        this.pdKeyIndex = (byte) k_2.R(json, "pdKeyIndex", 0);
        this.configData = k_2.V(k_2.m(json, "configData", null));
        this.configWord0 = k_2.R(json, "configWord0", 0);
        this.configWord1 = k_2.R(json, "configWord1", 0);
        this.configWord2 = k_2.R(json, "configWord2", 0);
        this.configWord3 = k_2.R(json, "configWord3", 0);
        this.configByte0 = k_2.R(json, "configByte0", 0);
        this.configByte1 = k_2.R(json, "configByte1", 0);
        this.configByte2 = k_2.R(json, "configByte2", 0);
        this.detailsByte0 = k_2.R(json, "detailsByte0", 0);
        this.detailsByte1 = k_2.R(json, "detailsByte1", 0);
        this.detailsByte2 = k_2.R(json, "detailsByte2", 0);
        this.detailsWord0 = k_2.R(json, "detailsWord0", 0);
        this.detailsWord1 = k_2.R(json, "detailsWord1", 0);
        Long upi = k_2.M0("upi", json);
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
        k_2.z(json, "extendedConfigSupported", this.extendedConfigSupported);
        k_2.z(json, "extendedCommandsSupported", this.extendedCommandsSupported);
        k_2.z(json, "beaconEnabled", this.beaconEnabled);
        k_2.z(json, "hasModuleInfo", this.hasModuleInfo);
        k_2.z(json, "moduleInfoEnabled", this.moduleInfoEnabled);
        k_2.z(json, "moduleInfoValid", this.moduleInfoValid);
        k_2.z(json, "extendedDetails", this.extendedDetails);
        k_2.z(json, "pdSupported", this.pdSupported);
        k_2.z(json, "moduleCode", this.moduleCode);
        k_2.z(json, "moduleNumber", this.moduleNumber);
        k_2.z(json, "moduleId", this.moduleId);
        k_2.z(json, "timedAccessCount", this.timedAccessCount);
        JSONArray accesses = new JSONArray();
        for (DKTimedAccess access : this.timedAccesses) {
            accesses.put(DKTimedAccess.JSON_CODEC.n(access));
        }
        k_2.z(json, "timedAccesses", accesses);
        JSONArray versions = new JSONArray();
        for (TRComponentVersion version : this.componentVersions) {
            versions.put(TRComponentVersion.SERIALIZER.n(version));
        }
        k_2.z(json, "componentVersions", versions);
        k_2.z(json, "identifier", k_2.n(this.identifier));
        k_2.z(json, "infoData", k_2.n(this.infoData));
        k_2.z(json, "bluetoothMac", k_2.n(this.bluetoothMac));
        k_2.z(json, "pdKey", k_2.n(this.pdKey));
        k_2.z(json, "pdKeyIndex", this.pdKeyIndex);
        k_2.z(json, "configData", k_2.n(this.configData));
        k_2.z(json, "configWord0", this.configWord0);
        k_2.z(json, "configWord1", this.configWord1);
        k_2.z(json, "configWord2", this.configWord2);
        k_2.z(json, "configWord3", this.configWord3);
        k_2.z(json, "configByte0", this.configByte0);
        k_2.z(json, "configByte1", this.configByte1);
        k_2.z(json, "configByte2", this.configByte2);
        k_2.z(json, "detailsByte0", this.detailsByte0);
        k_2.z(json, "detailsByte1", this.detailsByte1);
        k_2.z(json, "detailsByte2", this.detailsByte2);
        k_2.z(json, "detailsWord0", this.detailsWord0);
        k_2.z(json, "detailsWord1", this.detailsWord1);
        k_2.z(json, "upi", this.upi);
        parcel.writeString(json.toString());
    }
}
