/*
 * Converts a TRDeviceFlashRequest to and from JSON, passing nested objects to their own codecs or
 * toJson/readJson methods. toJson and fromJson must agree on key names, which do not always match
 * field names: overallTimeoutMs is stored as postFlashTimeout, stepTimeoutMs as
 * postFlashDiscoveryDelay and imageSelections as imagesToFlash. firmwareSet, auth and state are
 * written only when non-null, and fromJson sets firmwareSet and auth only when their objects are
 * present.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

import codec.JsonCodec;
import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FlashRequestCodec extends JsonCodec {
    protected FlashRequestCodec() {
        super(0);
    }

    @Override
    public final JSONObject toJson(Object obj) {
        TRDeviceFlashRequest tRDeviceFlashRequest = (TRDeviceFlashRequest) obj;
        JSONObject jSONObject = new JSONObject();
        TRDevice tRDevice = tRDeviceFlashRequest.device;
        if (tRDevice != null) {
            AppHelper.put(jSONObject, "device", tRDevice.toJson());
        }
        TRFirmwareSet tRFirmwareSet = tRDeviceFlashRequest.firmwareSet;
        if (tRFirmwareSet != null) {
            AppHelper.put(jSONObject, "firmwareSet", TRFirmwareSet.JSON_CODEC.toJson(tRFirmwareSet));
        }
        AppHelper.putList(jSONObject, "imagesToFlash", tRDeviceFlashRequest.imageSelections);
        AppHelper.put(jSONObject, "postFlashTimeout", tRDeviceFlashRequest.overallTimeoutMs);
        AppHelper.put(jSONObject, "postFlashDiscoveryDelay", tRDeviceFlashRequest.stepTimeoutMs);
        // state is stored as its ordinal, so reordering TRDeviceFlashRequest.State changes how
        // previously saved JSON is read back.
        TRDeviceFlashRequest.State state = tRDeviceFlashRequest.state;
        if (state != null) {
            AppHelper.put(jSONObject, "state", state.ordinal());
        }
        DKOperationAuthentication dKOperationAuthentication = tRDeviceFlashRequest.auth;
        if (dKOperationAuthentication != null) {
            AppHelper.put(jSONObject, "auth", DKOperationAuthentication.JSON_CODEC.toJson(dKOperationAuthentication));
        }
        // Each progress entry is written through its own toJson, giving a list of JSON objects
        // that fromJson rebuilds with readJson.
        ArrayList arrayList = new ArrayList<>();
        for (TRFlashImageProgress progress : (ArrayList<TRFlashImageProgress>) tRDeviceFlashRequest.imageProgressList) {
            arrayList.add(progress.toJson());
        }
        AppHelper.putList(jSONObject, "imageProgress", arrayList);
        return jSONObject;
    }

    @Override
    public final Object fromJson(JSONObject jSONObject) {
        TRDeviceFlashRequest tRDeviceFlashRequest = new TRDeviceFlashRequest();
        tRDeviceFlashRequest.device = TRDevice.fromJson(AppHelper.getObject("device", jSONObject));
        JSONObject firmwareSetJson = AppHelper.getObject("firmwareSet", jSONObject);
        if (firmwareSetJson != null) {
            tRDeviceFlashRequest.firmwareSet = (TRFirmwareSet) TRFirmwareSet.JSON_CODEC.fromJson(firmwareSetJson);
        }
        // The request's lists are cleared before filling, so the result holds only what this JSON
        // contains.
        ArrayList imageSelections = tRDeviceFlashRequest.imageSelections;
        imageSelections.clear();
        JSONArray imagesJson = AppHelper.getArray("imagesToFlash", jSONObject);
        TRDeviceFlashRequest.State state = null;
        if (imagesJson != null) {
            ArrayList selections = new ArrayList<>();
            // The read is all or nothing: one entry that getBoolean cannot read makes it throw,
            // the partial list is dropped and imageSelections stays empty. For example, [true,
            // "x"] yields no selections.
            try {
                for (int i = 0; i < imagesJson.length(); i++) {
                    selections.add(Boolean.valueOf(imagesJson.getBoolean(i)));
                }
            } catch (Exception e) {
                selections = null;
            }
            if (selections != null) {
                imageSelections.addAll(selections);
            }
        }
        JSONObject authJson = AppHelper.getObject("auth", jSONObject);
        if (authJson != null) {
            tRDeviceFlashRequest.auth = (DKOperationAuthentication) DKOperationAuthentication.JSON_CODEC.fromJson(authJson);
        }
        tRDeviceFlashRequest.overallTimeoutMs = AppHelper.getLong("postFlashTimeout", jSONObject);
        tRDeviceFlashRequest.stepTimeoutMs = AppHelper.getLong("postFlashDiscoveryDelay", jSONObject);
        // A missing key gives -1, which matches no ordinal, so state stays null. A stored 2
        // selects the constant with ordinal 2, and an ordinal beyond the enum also leaves null.
        int stateOrdinal = AppHelper.getInt(jSONObject, "state", -1);
        TRDeviceFlashRequest.State[] values = TRDeviceFlashRequest.State.values();
        for (TRDeviceFlashRequest.State value : values) {
            if (value.ordinal() == stateOrdinal) {
                state = value;
                break;
            }
        }
        tRDeviceFlashRequest.state = state;
        ArrayList imageProgressList = tRDeviceFlashRequest.imageProgressList;
        imageProgressList.clear();
        ArrayList arrayList = new ArrayList<>();
        JSONArray progressJson = AppHelper.getArray("imageProgress".toString(), jSONObject);
        if (progressJson != null) {
            for (JSONObject itemJson : (ArrayList<JSONObject>) AppHelper.objectsOf(progressJson)) {
                TRFlashImageProgress tRFlashImageProgress = new TRFlashImageProgress();
                tRFlashImageProgress.readJson(itemJson);
                arrayList.add(tRFlashImageProgress);
            }
        }
        imageProgressList.addAll(arrayList);
        return tRDeviceFlashRequest;
    }
}
