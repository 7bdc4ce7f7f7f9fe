/*
 * Completion callback for a GATT operation; shown callers treat a non-null ActionResult as
 * failure.
 */
package com.brivono.fs.trframework;

import ble.ActionResult;

public interface CompletionCallback {

    void onCompletion(
            BleGatt            gatt,
            ActionResult exception);
}
