package com.brivono.fs.trframework;

import java.util.ArrayList;

import org.codehaus.groovy.runtime.l_2;
import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON codec for TRDeviceFlashRequest: n writes a request and f reads one back.
 */
public final class FlashRequestCodec extends l_2 {
    protected FlashRequestCodec() {
        super(0);
    }

    @Override
    public final JSONObject n(Object obj) {
        TRDeviceFlashRequest tRDeviceFlashRequest = (TRDeviceFlashRequest) obj;
        JSONObject jSONObject = new JSONObject();
        TRDevice tRDevice = tRDeviceFlashRequest.device;
        if (tRDevice != null) {
            k_2.z(jSONObject, "device", tRDevice.toJson());
        }
        TRFirmwareSet tRFirmwareSet = tRDeviceFlashRequest.firmwareSet;
        if (tRFirmwareSet != null) {
            k_2.z(jSONObject, "firmwareSet", TRFirmwareSet.JSON_CODEC.n(tRFirmwareSet));
        }
        k_2.A(jSONObject, "imagesToFlash", tRDeviceFlashRequest.imageSelections);
        // overallTimeoutMs and stepTimeoutMs use the keys postFlashTimeout and
        // postFlashDiscoveryDelay. f reads the same keys, so both sides must change together.
        k_2.z(jSONObject, "postFlashTimeout", tRDeviceFlashRequest.overallTimeoutMs);
        k_2.z(jSONObject, "postFlashDiscoveryDelay", tRDeviceFlashRequest.stepTimeoutMs);
        TRDeviceFlashRequest.State state = tRDeviceFlashRequest.state;
        if (state != null) {
            // State is stored by ordinal, so reordering TRDeviceFlashRequest.State changes what
            // stored values mean.
            k_2.z(jSONObject, "state", state.ordinal());
        }
        DKOperationAuthentication dKOperationAuthentication = tRDeviceFlashRequest.auth;
        if (dKOperationAuthentication != null) {
            k_2.z(jSONObject, "auth", DKOperationAuthentication.JSON_CODEC.n(dKOperationAuthentication));
        }
        ArrayList arrayList = new ArrayList<>();
        for (TRFlashImageProgress progress : (ArrayList<TRFlashImageProgress>) tRDeviceFlashRequest.imageProgressList) {
            arrayList.add(progress.toJson());
        }
        k_2.A(jSONObject, "imageProgress", arrayList);
        return jSONObject;
    }

    @Override
    public final Object f(JSONObject jSONObject) {
        TRDeviceFlashRequest tRDeviceFlashRequest = new TRDeviceFlashRequest();
        tRDeviceFlashRequest.device = TRDevice.fromJson(k_2.J0("device", jSONObject));
        JSONObject firmwareSetJson = k_2.J0("firmwareSet", jSONObject);
        if (firmwareSetJson != null) {
            tRDeviceFlashRequest.firmwareSet = (TRFirmwareSet) TRFirmwareSet.JSON_CODEC.f(firmwareSetJson);
        }
        ArrayList imageSelections = tRDeviceFlashRequest.imageSelections;
        // Cleared first, so the request holds only what is parsed here.
        imageSelections.clear();
        JSONArray imagesJson = k_2.I0("imagesToFlash", jSONObject);
        TRDeviceFlashRequest.State state = null;
        if (imagesJson != null) {
            ArrayList selections = new ArrayList<>();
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
        JSONObject authJson = k_2.J0("auth", jSONObject);
        if (authJson != null) {
            tRDeviceFlashRequest.auth = (DKOperationAuthentication) DKOperationAuthentication.JSON_CODEC.f(authJson);
        }
        tRDeviceFlashRequest.overallTimeoutMs = k_2.M0("postFlashTimeout", jSONObject);
        tRDeviceFlashRequest.stepTimeoutMs = k_2.M0("postFlashDiscoveryDelay", jSONObject);
        // A missing key gives -1, which matches no ordinal, so state stays null. An unknown
        // ordinal also leaves it null.
        int stateOrdinal = k_2.R(jSONObject, "state", -1);
        TRDeviceFlashRequest.State[] values = TRDeviceFlashRequest.State.values();
        for (TRDeviceFlashRequest.State value : values) {
            if (value.ordinal() == stateOrdinal) {
                state = value;
                break;
            }
        }
        tRDeviceFlashRequest.state = state;
        ArrayList imageProgressList = tRDeviceFlashRequest.imageProgressList;
        // Replaced by the parsed entries, so an absent imageProgress array leaves the list empty.
        imageProgressList.clear();
        ArrayList arrayList = new ArrayList<>();
        JSONArray progressJson = k_2.I0("imageProgress".toString(), jSONObject);
        if (progressJson != null) {
            for (JSONObject itemJson : (ArrayList<JSONObject>) k_2.p(progressJson)) {
                TRFlashImageProgress tRFlashImageProgress = new TRFlashImageProgress();
                tRFlashImageProgress.readJson(itemJson);
                arrayList.add(tRFlashImageProgress);
            }
        }
        imageProgressList.addAll(arrayList);
        return tRDeviceFlashRequest;
    }
}
