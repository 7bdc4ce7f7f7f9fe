// Stand-in for RxAndroidBle's LocationServicesOkObservableApi23Factory (an AAR): the location
// status it reads on each location-mode broadcast.
package com.polidea.rxandroidble2.internal.util;

public class LocationServicesOkObservableApi23Factory {
    public final LocationServicesStatus b;

    public LocationServicesOkObservableApi23Factory(LocationServicesStatus status) {
        this.b = status;
    }
}
