/*
 * Abstract result hook for a device operation, receiving the device, an error, tracking data and
 * an untyped list.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public abstract class DeviceOperationCallback implements RequestMarker {

    public abstract void onResult(
            TRDevice device,
            TRError error,
            DKTracking tracking,
            ArrayList info);
}
