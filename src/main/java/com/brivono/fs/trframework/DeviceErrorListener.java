package com.brivono.fs.trframework;

/**
 * Receives errors that occur while interacting with a device.
 */
public interface DeviceErrorListener {

    /**
     * @param device The device this error occurred on.
     * @param trError Error information.
     */
    void onDeviceError(TRDevice device, TRError trError);
}
