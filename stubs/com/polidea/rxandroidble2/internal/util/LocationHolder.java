// Stand-in for RxAndroidBle's internal holder of the location-services factory (an AAR): the
// factory a location-mode receiver reads on each broadcast.
package com.polidea.rxandroidble2.internal.util;

public class LocationHolder {
    public final LocationServicesOkObservableApi23Factory factory;

    public LocationHolder(LocationServicesOkObservableApi23Factory factory) {
        this.factory = factory;
    }
}
