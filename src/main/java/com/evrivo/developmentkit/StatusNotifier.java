package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

/** Posts a status code to the status listeners (onStatusUpdate) on the main thread. */
public final class StatusNotifier {
    private StatusNotifier() {
    }

    public static void sendStatus(Context context, int status) {
        new Handler(context.getMainLooper()).post(new BleStatusDispatcher(status, 2));
    }
}
