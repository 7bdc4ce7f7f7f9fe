package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.AppHelper;
import org.json.JSONObject;

/**
 * An error handed to the SDK's delegates. Parcels as one JSON string; the cause stays behind.
 */
public class TRError implements Parcelable {
    public static final Parcelable.Creator<TRError> CREATOR = new ParcelFactory(7);

    public TRFrameworkError error;
    // The raw status the error was built from, 0 when it did not come from a status code.
    public int code;
    public String message;
    // The API method or input field the error is about.
    public String context;
    public Exception cause;

    public TRError(TRFrameworkError error) {
        this.error = error;
    }

    public TRError(TRFrameworkError error, Exception cause) {
        this(error);
        this.cause = cause;
        if (cause != null) {
            this.message = cause.toString();
        }
    }

    /**
     * Device statuses (0x90xx) are device failures, framework statuses (0x9Axx) communication
     * failures; the raw code is kept either way.
     */
    public TRError(int code) {
        this((code & 0xFF00) == 0x9000 ? TRFrameworkError.TRFrameworkErrorUndefinedDeviceFailure
                : (code & 0xFF00) == 0x9A00 ? TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure
                : TRFrameworkError.TRFrameworkErrorUndefined);
        this.code = code;
    }

    public TRError(Parcel parcel) {
        this(TRFrameworkError.TRFrameworkErrorUndefined);
        JSONObject json = AppHelper.parseObject(parcel.readString());
        if (json != null) {
            readJson(json);
        }
    }

    public static TRError fromJson(JSONObject json) {
        TRError result = new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
        result.readJson(json);
        return result;
    }

    private void readJson(JSONObject json) {
        String name = AppHelper.getString(json, "error", null);
        if (name != null) {
            this.error = TRFrameworkError.valueOf(name);
        }
        this.code = AppHelper.getInt(json, "code", 0);
        this.message = AppHelper.getString(json, "message", null);
        this.context = AppHelper.getString(json, "context", null);
    }

    public static TRError withMessage(String method, String message) {
        TRError result = new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
        result.context = method;
        result.message = message;
        return result;
    }

    public static TRError invalidInput(String field, String message) {
        TRError result = withMessage(field, message);
        result.error = TRFrameworkError.TRFrameworkErrorInvalidParam;
        return result;
    }

    public static TRError fromResponse(String message, ExceptionHolder holder, Exception cause) {
        TRError result = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, cause);
        result.message = message;
        return result;
    }

    public static TRError timeout(ExceptionHolder holder) {
        return new TRError(TRFrameworkError.TRFrameworkErrorServerTimeout, holder.error);
    }

    public static TRError networkError(ExceptionHolder holder) {
        return new TRError(TRFrameworkError.TRFrameworkErrorSyncFailure, holder.error);
    }

    /**
     * The state's own error wins; otherwise a nonzero exit code becomes the error, and 0 is none.
     */
    public static TRError fromState(DeviceState state) {
        if (state == null) {
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
        }
        if (state.error != null) {
            return state.error;
        }
        return state.exitCode == 0 ? null : new TRError(state.exitCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "error", this.error);
        AppHelper.put(json, "code", this.code);
        AppHelper.put(json, "message", this.message);
        AppHelper.put(json, "context", this.context);
        return json;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(toJson().toString());
    }
}
