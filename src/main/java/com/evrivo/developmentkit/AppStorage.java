package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import device.DeviceIdProvider;

/**
 * The kit's shared state: the listener lists, preference names and the device values that are
 * kept in the kit's preferences.
 */
public final class AppStorage {
    public static final String prefsName = "kit_prefs";
    public static final String PREFERENCES_NAME = prefsName;
    public static final String KEY_VISITOR_CHECK = "visitor_check";
    public static final String autoScanKey = "auto_scan";
    public static final String sensitivityKey = "sensitivity";
    public static final String firstRunKey = "first_run";
    public static final String taptapKey = "taptap";
    public static final String securityCheckKey = "security_check";
    public static final String installTimeKey = "install_time";
    public static final String randomValueKey = "random_value";
    public static final String updateTimeKey = "update_time";
    public static final String alertKey = "alert";

    // -1 means the preference was not read yet.
    public static int scanState = -1;
    public static int firstRunState = -1;
    // Bytes sent so far in the current exchange, handed to onBleCommDataOut.
    public static int dataOutExtra;

    public static ArrayList<OnAuthenticationEvent> listeners = new ArrayList<>();
    public static ArrayList<StidBleCommListener> bleCommListeners = new ArrayList<>();
    public static ArrayList<TamperListener> tamperListeners = new ArrayList<>();

    private AppStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static boolean isTaptapEnabled(Context context) {
        return prefs(context).getBoolean(taptapKey, false);
    }

    public static boolean isSecurityCheckEnabled(Context context) {
        return prefs(context).getBoolean(securityCheckKey, false);
    }

    /** A random value made once per installation and kept. */
    public static String getRandomValue(Context context) {
        SharedPreferences sp = prefs(context);
        String value = sp.getString(randomValueKey, null);
        if (value == null) {
            value = Util.randomHex(16);
            sp.edit().putString(randomValueKey, value).apply();
        }
        return value;
    }

    public static String getIdentifier(Context context) {
        return getRandomValue(context);
    }

    public static String getSecurityInfo(Context context) {
        return Util.toHex(new DeviceIdProvider(3).derive(context));
    }

    /** 0 when no install time was saved yet. */
    public static long getInstallTime(Context context) {
        return prefs(context).getLong(installTimeKey, 0L);
    }

    public static void setInstallTime(Context context, long installTime) {
        prefs(context).edit().putLong(installTimeKey, installTime).apply();
    }

    public static void onUpdateFinished(Context context) {
        prefs(context).edit().putLong(updateTimeKey, System.currentTimeMillis()).apply();
    }

    /** Name bytes as text, without the zero bytes that pad them. */
    public static String toAscii(byte[] bytes) {
        if (bytes == null) return null;
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) end--;
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }
}
