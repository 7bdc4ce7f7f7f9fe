package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import helpers.AppHelper;
import org.json.JSONObject;

import com.evrivo.developmentkit.CommonUtils;

/**
 * Name and configuration fields assigned to a device.
 *
 */
public final class TRDeviceName implements Parcelable {
    /**
     * The whole object arrives as one JSON string written by writeToParcel. When jsonObject is
     * null, every field keeps its default of null.
     */
    public TRDeviceName(Parcel in) {
        JSONObject jsonObject = AppHelper.parseObject(in.readString());
        if(jsonObject!=null) {
            this.accessCategoryId = AppHelper.getLong("accessCategoryId", jsonObject);
            this.ownerId = AppHelper.getLong("ownerId", jsonObject);
            this.beaconPeriodMs = AppHelper.getInt(jsonObject, "beaconPeriodMs", 0);
            this.beaconTxPower = AppHelper.getInt(jsonObject, "beaconTxPower", 0);
            this.description = AppHelper.getString(jsonObject, "description", null);
            this.deviceName= AppHelper.getString(jsonObject, "deviceName", null);
            this.deviceNameId = AppHelper.getLong("deviceNameId", jsonObject);
            this.gpsLatitude = AppHelper.getDouble(jsonObject, "gpsLatitude");
            this.gpsLongitude = AppHelper.getDouble(jsonObject, "gpsLongitude");
            this.iBeaconEnabled = AppHelper.getBoolean("iBeaconEnabled", jsonObject);
            this.eventDataEnabled = AppHelper.getString(jsonObject, "eventDataEnabled", null);
            // The UUID travels as a string in the JSON and is turned back into bytes here;
            // writeToParcel does the reverse.
            byte[] iBeaconUuidBytes = CommonUtils.hexToBytes(AppHelper.getString(jsonObject, "iBeaconUuid", null));
            this.iBeaconUuidBytes = iBeaconUuidBytes;
            this.iBeaconMajor = AppHelper.getInt(jsonObject, "iBeaconMajor", 0);
            this.iBeaconMinor = AppHelper.getInt(jsonObject, "iBeaconMinor", 0);
            // The cast keeps only the low 8 bits, so 200 becomes -56.
            this.iBeaconPower = (byte) AppHelper.getInt(jsonObject, "iBeaconPower", 0);
            this.assignedDeviceSerial = AppHelper.getLong("assignedDeviceSerial", jsonObject);
            // Reset so that owner is set only when an "owner" sub-object is present.
            this.owner = null;
            JSONObject subObject;
            subObject = AppHelper.getObject("owner", jsonObject);
            if (subObject != null) {
                // Rebuilt from the form that writeToParcel writes with owner.toJson().
                this.owner = new TROwner();
                this.owner.readJson(subObject);
            }
        }
    }

    @Override
    public int describeContents() { return 0; }

    /** Id of the access category */
    @Nullable
    public Long getAccessCategoryId() { return accessCategoryId; }

    /** Serial of the device this name is assigned to */
    @Nullable
    public Long getAssignedDeviceSerial() { return assignedDeviceSerial; }

    /** The period, in milliseconds, between beacon transmissions. */
    @Nullable
    public Integer getBeaconPeriodMs() { return beaconPeriodMs; }

    /** The amount of power to use in beacon mode. */
    @Nullable
    public Integer getBeaconTxPower() { return beaconTxPower; }

    /** Freeform description text */
    @Nullable
    public String getDescription() { return description; }

    /** Name of the device */
    @NonNull
    public String getDeviceName() { return deviceName; }

    /** Id of this device name */
    @NonNull
    public Long getDeviceNameId() { return deviceNameId; }

    /** Event data setting of the reader */
    @Nullable
    public String getEventDataEnabled() { return eventDataEnabled; }

    /** The latitude of the device location */
    @Nullable
    public Double getGpsLatitude() { return gpsLatitude; }

    /** The longitude of the device location */
    @Nullable
    public Double getGpsLongitude() { return gpsLongitude; }

    /**
     * The iBeacon major field. */
    @Nullable
    public Integer getIBeaconMajor() { return iBeaconMajor; }

    /**
     * The iBeacon minor field. */
    @Nullable
    public Integer getIBeaconMinor() { return iBeaconMinor; }

    /** The iBeacon power level field. */
    @Nullable
    public Byte getIBeaconPower() { return iBeaconPower; }

    /** The iBeacon UUID as a string */
    @Nullable
    public String getIBeaconUuid() { return AppHelper.toHex(iBeaconUuidBytes); }

    /** The owner object associated with this device name */
    @NonNull
    public TROwner getOwner() { return owner; }

    /** The owner id associated with this device name */
    @NonNull
    public Long getOwnerId() { return ownerId; }

    /** Whether the reader transmits iBeacon messages */
    @Nullable
    public Boolean getiBeaconEnabled() { return iBeaconEnabled; }

    /** Id of the access category */
    public Long accessCategoryId;

    /** Serial of the device this name is assigned to */
    public Long assignedDeviceSerial;

    /** The period, in milliseconds, between beacon transmissions. */
    public Integer beaconPeriodMs;

    /** The amount of power to use in beacon mode. */
    public Integer beaconTxPower;

    /** Freeform description text */
    public String description;

    /** Name of the device */
    public String deviceName;

    /** Id of this device name */
    public Long deviceNameId;

    /** Event data setting of the reader */
    public String eventDataEnabled;

    /** The latitude of the device location */
    public Double gpsLatitude;

    /** The longitude of the device location */
    public Double gpsLongitude;

    /**
     * The iBeacon major field. */
    public Integer iBeaconMajor;

    /**
     * The iBeacon minor field. */
    public Integer iBeaconMinor;

    /** The iBeacon power level field. */
    public Byte iBeaconPower;

    /** The iBeacon UUID bytes */
    public byte[] iBeaconUuidBytes;

    /** The owner object associated with this device name */
    public TROwner owner;

    /** The owner id associated with this device name */
    public Long ownerId;

    /** Whether the reader transmits iBeacon messages */
    public Boolean iBeaconEnabled;


    /**
     * Returns a plain-text textual representation of this object, including
     * deviceName, deviceNameId and ownerId
     */
    @Override
    public String toString() {
        try {
            // Formatter prints a null id as "null". Any other formatting failure falls back to
            // Object's toString.
            return String.format(Locale.US, "deviceName: %s, deviceNameId: %d, ownerId: %d",
                    deviceName,
                    deviceNameId,
                    ownerId);
        } catch (Exception e) {
            return super.toString();
        }
    }

    public void setOwner(TROwner owner) {
        this.owner = owner;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every key written here must match the literal name the Parcel constructor reads.
        // Otherwise that field comes back as its default after unparceling.
        JSONObject jsonObject = new JSONObject();
        // Put the items from the deviceName into the JSON Object
        AppHelper.put(jsonObject, DeviceConfigKey.accessCategoryId, accessCategoryId);
        AppHelper.put(jsonObject, DeviceConfigKey.ownerId, ownerId);
        AppHelper.put(jsonObject, DeviceConfigKey.beaconPeriodMs, beaconPeriodMs);
        AppHelper.put(jsonObject, DeviceConfigKey.beaconTxPower, beaconTxPower);
        AppHelper.put(jsonObject, DeviceConfigKey.description, description);
        AppHelper.put(jsonObject, DeviceConfigKey.deviceName, deviceName);
        AppHelper.put(jsonObject, DeviceConfigKey.deviceNameId, deviceNameId);
        AppHelper.put(jsonObject, DeviceConfigKey.gpsLatitude, gpsLatitude);
        AppHelper.put(jsonObject, DeviceConfigKey.gpsLongitude, gpsLongitude);
        AppHelper.put(jsonObject, DeviceConfigKey.iBeaconEnabled, iBeaconEnabled);
        AppHelper.put(jsonObject, DeviceConfigKey.eventDataEnabled, eventDataEnabled);
        // Converted to the string form that the Parcel constructor turns back into bytes.
        String iBeaconUuid = CommonUtils.toHex(iBeaconUuidBytes);

        AppHelper.put(jsonObject, DeviceConfigKey.iBeaconUuid, iBeaconUuid);
        AppHelper.put(jsonObject, DeviceConfigKey.iBeaconMajor, iBeaconMajor);
        AppHelper.put(jsonObject, DeviceConfigKey.iBeaconMinor, iBeaconMinor);
        AppHelper.put(jsonObject, DeviceConfigKey.iBeaconPower, iBeaconPower);
        AppHelper.put(jsonObject, DeviceConfigKey.assignedDeviceSerial, assignedDeviceSerial);
        // If the owner exists then add it into the Json Object by first converting its contents to a Json Object.
        if(owner != null){
            // Written as a nested object only when present; the Parcel constructor leaves owner
            // null when the key is absent.
            AppHelper.put(jsonObject, DeviceConfigKey.owner, owner.toJson());
        }
        // Write the JSON Object as a string
        dest.writeString(jsonObject.toString());
    }



    public static final Creator<TRDeviceName> CREATOR = new ParcelFactory(6);
}
