package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;

import device.DeviceIdProvider;

/** Device-bound values of the kit and the transfer listeners. */
public final class AppContextProvider {
    public static ArrayList<OnVcardTransferAction> transferListeners = new ArrayList<>();

    private AppContextProvider() {
    }

    /**
     * Eight device-bound bytes. With the eight bytes of the install time they make the 16-byte
     * key that protects the stored key record; the writer and the reader both take it from here.
     */
    public static byte[] getSeed(Context context) {
        return Util.slice(0, 8, new DeviceIdProvider(2).getDeviceId(context));
    }

    public static String getDeviceTag(Context context) {
        return Util.toHex(getSeed(context));
    }

    /** The app key as hex text (empty when the app set none). */
    public static String toKeyString(byte[] keyValue) {
        return keyValue == null ? "" : Util.toHex(keyValue);
    }

    /** Vibrates after the alert tone of a refused key. */
    public static void notifyAlert(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(500);
    }
}
