package com.brivono.fs.trframework;

import org.codehaus.groovy.runtime.l_2;
import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON codec of the types that parcel through a codec; kind selects the type and must map
 * the same way in n and f.
 */
public final class ParcelCodec extends l_2 {

    public ParcelCodec(int kind) {
        super(kind);
    }

    @Override
    public final JSONObject n(Object obj) {
        JSONObject json = new JSONObject();
        switch (kind) {
            case 0: {
                DKWriteConfigResponse response = (DKWriteConfigResponse) obj;
                if (response.device != null) {
                    k_2.z(json, "device", response.device.toJson());
                }
                if (response.error != null) {
                    k_2.z(json, "error", response.error.toJson());
                }
                break;
            }
            case 8: {
                TRFirmwareImage image = (TRFirmwareImage) obj;
                k_2.z(json, "name", image.name);
                k_2.z(json, "componentIndex", image.componentIndex);
                k_2.z(json, "version", image.version);
                k_2.z(json, "data", k_2.n(image.data));
                break;
            }
            case 9: {
                TRFirmwareSet set = (TRFirmwareSet) obj;
                k_2.z(json, "localId", set.localId);
                k_2.z(json, "productCode", set.productCode);
                JSONArray images = new JSONArray();
                for (TRFirmwareImage image : set.images) {
                    images.put(TRFirmwareImage.PARCEL_READER.n(image));
                }
                k_2.z(json, "images", images);
                break;
            }
            case 18: {
                TRComponentVersion version = (TRComponentVersion) obj;
                k_2.z(json, "componentIndex", version.componentIndex);
                k_2.z(json, "major", version.major);
                k_2.z(json, "minor", version.minor);
                k_2.z(json, "version", version.version);
                break;
            }
            case 19: {
                DKOperationAuthentication auth = (DKOperationAuthentication) obj;
                k_2.z(json, "accessCode", auth.accessCode);
                k_2.z(json, "moduleCode", auth.moduleCode);
                k_2.z(json, "pinCode", auth.pinCode);
                break;
            }
            case 20: {
                DKTimedAccess access = (DKTimedAccess) obj;
                k_2.z(json, "index", access.index);
                k_2.z(json, "startMinutes", access.startMinutes);
                k_2.z(json, "endMinutes", access.endMinutes);
                k_2.A(json, "days", java.util.Arrays.asList(access.monday, access.tuesday, access.wednesday,
                        access.thursday, access.friday, access.saturday, access.sunday));
                k_2.z(json, "enabled", access.enabled);
                break;
            }
            // ParceledRecord (17) carries no fields.
            default:
                break;
        }
        return json;
    }

    @Override
    public final Object f(JSONObject json) {
        switch (kind) {
            case 0: {
                JSONObject error = k_2.J0("error", json);
                return new DKWriteConfigResponse(null, TRDevice.fromJson(k_2.J0("device", json)),
                        error != null ? TRError.fromJson(error) : null);
            }
            case 8: {
                TRFirmwareImage image = new TRFirmwareImage();
                image.name = k_2.m(json, "name", null);
                image.componentIndex = k_2.R(json, "componentIndex", 0);
                image.version = k_2.m(json, "version", null);
                image.data = k_2.V(k_2.m(json, "data", null));
                return image;
            }
            case 9: {
                TRFirmwareSet set = new TRFirmwareSet();
                set.localId = k_2.m(json, "localId", null);
                set.productCode = k_2.m(json, "productCode", null);
                for (JSONObject item : k_2.p(k_2.I0("images", json))) {
                    set.images.add((TRFirmwareImage) TRFirmwareImage.PARCEL_READER.f(item));
                }
                return set;
            }
            case 18: {
                TRComponentVersion version = new TRComponentVersion();
                version.componentIndex = k_2.R(json, "componentIndex", 0);
                version.major = k_2.R(json, "major", 0);
                version.minor = k_2.R(json, "minor", 0);
                version.version = k_2.m(json, "version", "");
                return version;
            }
            case 19: {
                DKOperationAuthentication auth = new DKOperationAuthentication();
                auth.accessCode = k_2.m(json, "accessCode", null);
                auth.moduleCode = k_2.m(json, "moduleCode", null);
                auth.pinCode = k_2.m(json, "pinCode", null);
                return auth;
            }
            case 20: {
                DKTimedAccess access = new DKTimedAccess(k_2.R(json, "index", 0));
                access.startMinutes = k_2.R(json, "startMinutes", 0);
                access.endMinutes = k_2.R(json, "endMinutes", 0);
                JSONArray days = k_2.I0("days", json);
                if (days != null) {
                    access.monday = days.optBoolean(0);
                    access.tuesday = days.optBoolean(1);
                    access.wednesday = days.optBoolean(2);
                    access.thursday = days.optBoolean(3);
                    access.friday = days.optBoolean(4);
                    access.saturday = days.optBoolean(5);
                    access.sunday = days.optBoolean(6);
                }
                access.enabled = Boolean.TRUE.equals(k_2.C("enabled", json));
                return access;
            }
            default:
                return new ParceledRecord();
        }
    }
}
