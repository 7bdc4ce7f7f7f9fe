// Stand-in for RxAndroidBle's LocationServicesStatus (an AAR).
package com.polidea.rxandroidble2.internal.util;

public interface LocationServicesStatus {
    boolean isLocationProviderOk();
}
