package com.brivono.fs.trframework;

import android.location.Location;

/**
 * Gives the phone's location to a session that records where it ran; the host app implements it.
 */
public interface TRLocationProvider {
    Location getLocation();
}
