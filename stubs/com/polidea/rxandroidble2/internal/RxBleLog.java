// Stand-in for RxAndroidBle's RxBleLog (an AAR).
package com.polidea.rxandroidble2.internal;

import android.util.Log;

public final class RxBleLog {
    private RxBleLog() {
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e("RxBle", String.format(message, args), throwable);
    }
}
