/*
 * Callbacks for a session being opened and for each result of a session request.
 */
package com.brivono.fs.trframework;

public interface DeviceOperationListener {
    void onSessionOpened(BleGatt session);
    void onSessionRequest(BleGatt session, ble.ActionResult result);
}
