package com.brivono.fs.trframework;

import codec.JsonCodec;
import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON codec of the types that parcel through a codec; kind selects the type and must map
 * the same way in n and f.
 */
public final class ParcelCodec extends JsonCodec {

    public ParcelCodec(int kind) {
        super(kind);
    }

    @Override
    public final JSONObject toJson(Object obj) {
        JSONObject json = new JSONObject();
        switch (kind) {
            case 0: {
                DKWriteConfigResponse response = (DKWriteConfigResponse) obj;
                if (response.device != null) {
                    AppHelper.put(json, "device", response.device.toJson());
                }
                if (response.error != null) {
                    AppHelper.put(json, "error", response.error.toJson());
                }
                break;
            }
            case 8: {
                TRFirmwareImage image = (TRFirmwareImage) obj;
                AppHelper.put(json, "name", image.name);
                AppHelper.put(json, "componentIndex", image.componentIndex);
                AppHelper.put(json, "version", image.version);
                AppHelper.put(json, "data", AppHelper.toHex(image.data));
                break;
            }
            case 9: {
                TRFirmwareSet set = (TRFirmwareSet) obj;
                AppHelper.put(json, "localId", set.localId);
                AppHelper.put(json, "productCode", set.productCode);
                JSONArray images = new JSONArray();
                for (TRFirmwareImage image : set.images) {
                    images.put(TRFirmwareImage.PARCEL_READER.toJson(image));
                }
                AppHelper.put(json, "images", images);
                break;
            }
            case 18: {
                TRComponentVersion version = (TRComponentVersion) obj;
                AppHelper.put(json, "componentIndex", version.componentIndex);
                AppHelper.put(json, "major", version.major);
                AppHelper.put(json, "minor", version.minor);
                AppHelper.put(json, "version", version.version);
                break;
            }
            case 19: {
                DKOperationAuthentication auth = (DKOperationAuthentication) obj;
                AppHelper.put(json, "accessCode", auth.accessCode);
                AppHelper.put(json, "moduleCode", auth.moduleCode);
                AppHelper.put(json, "pinCode", auth.pinCode);
                break;
            }
            case 20: {
                DKTimedAccess access = (DKTimedAccess) obj;
                AppHelper.put(json, "index", access.index);
                AppHelper.put(json, "startMinutes", access.startMinutes);
                AppHelper.put(json, "endMinutes", access.endMinutes);
                AppHelper.putList(json, "days", java.util.Arrays.asList(access.monday, access.tuesday, access.wednesday,
                        access.thursday, access.friday, access.saturday, access.sunday));
                AppHelper.put(json, "enabled", access.enabled);
                break;
            }
            // ParceledRecord (17) carries no fields.
            default:
                break;
        }
        return json;
    }

    @Override
    public final Object fromJson(JSONObject json) {
        switch (kind) {
            case 0: {
                JSONObject error = AppHelper.getObject("error", json);
                return new DKWriteConfigResponse(null, TRDevice.fromJson(AppHelper.getObject("device", json)),
                        error != null ? TRError.fromJson(error) : null);
            }
            case 8: {
                TRFirmwareImage image = new TRFirmwareImage();
                image.name = AppHelper.getString(json, "name", null);
                image.componentIndex = AppHelper.getInt(json, "componentIndex", 0);
                image.version = AppHelper.getString(json, "version", null);
                image.data = AppHelper.fromHex(AppHelper.getString(json, "data", null));
                return image;
            }
            case 9: {
                TRFirmwareSet set = new TRFirmwareSet();
                set.localId = AppHelper.getString(json, "localId", null);
                set.productCode = AppHelper.getString(json, "productCode", null);
                for (JSONObject item : AppHelper.objectsOf(AppHelper.getArray("images", json))) {
                    set.images.add((TRFirmwareImage) TRFirmwareImage.PARCEL_READER.fromJson(item));
                }
                return set;
            }
            case 18: {
                TRComponentVersion version = new TRComponentVersion();
                version.componentIndex = AppHelper.getInt(json, "componentIndex", 0);
                version.major = AppHelper.getInt(json, "major", 0);
                version.minor = AppHelper.getInt(json, "minor", 0);
                version.version = AppHelper.getString(json, "version", "");
                return version;
            }
            case 19: {
                DKOperationAuthentication auth = new DKOperationAuthentication();
                auth.accessCode = AppHelper.getString(json, "accessCode", null);
                auth.moduleCode = AppHelper.getString(json, "moduleCode", null);
                auth.pinCode = AppHelper.getString(json, "pinCode", null);
                return auth;
            }
            case 20: {
                DKTimedAccess access = new DKTimedAccess(AppHelper.getInt(json, "index", 0));
                access.startMinutes = AppHelper.getInt(json, "startMinutes", 0);
                access.endMinutes = AppHelper.getInt(json, "endMinutes", 0);
                JSONArray days = AppHelper.getArray("days", json);
                if (days != null) {
                    access.monday = days.optBoolean(0);
                    access.tuesday = days.optBoolean(1);
                    access.wednesday = days.optBoolean(2);
                    access.thursday = days.optBoolean(3);
                    access.friday = days.optBoolean(4);
                    access.saturday = days.optBoolean(5);
                    access.sunday = days.optBoolean(6);
                }
                access.enabled = Boolean.TRUE.equals(AppHelper.getBoolean("enabled", json));
                return access;
            }
            default:
                return new ParceledRecord();
        }
    }
}
