package com.brivono.fs.trframework;

import ble.ActionResult;

/**
 * Gets the outcome of a GATT operation on a peripheral: null on success, else the error.
 */
public interface GattResultListener {
    void onResult(BleGatt gatt, ActionResult result);
}
