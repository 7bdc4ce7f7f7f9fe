/*
 * Runs one GATT action for a BleDeviceSession, with kind choosing which: read remote RSSI,
 * disconnect, or discover services. The RSSI and service branches report failures through a
 * ChainedStep stored on the session. Each takes that callback and clears its field before calling
 * it, so one pending callback is told at most once from here. When Android accepts the request,
 * the callback is left in place for the later result.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;

import java.util.Objects;

public final class GattOperation implements Runnable {
    /**
     * 0 reads RSSI, 1 disconnects, and any other value discovers services.
     */
    public final int kind;

    public final BleDeviceSession session;

    public GattOperation(BleDeviceSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BleDeviceSession session = this.session;
        switch (kind) {
            case 0: {
                BluetoothGatt gatt = session.gatt;
                BleGatt peripheral = session.peripheral;
                // With no GATT connection nothing is started, and the pending RSSI callback
                // receives a notConnected result.
                if (gatt == null) {
                    ble.ActionResult result = ble.ActionResult.notConnected();
                    ChainedStep callback = session.rssiCallback;
                    // The field is cleared before the call so the callback cannot fire twice, and
                    // an exception it throws is caught here.
                    session.rssiCallback = null;
                    if (callback != null) {
                        try {
                            callback.onCompletion(peripheral, result);
                        } catch (Exception e) {
                            // errors from the completion callback are ignored
                        }
                    }
                } else {
                    Objects.toString(peripheral);
                    // A false return means the request was not started, so the failure is reported
                    // now. On true, rssiCallback stays set for the result that arrives later.
                    if (!session.gatt.readRemoteRssi()) {
                        ble.ActionResult result = ble.ActionResult.operationFailed("readRemoteRssi");
                        ChainedStep callback = session.rssiCallback;
                        session.rssiCallback = null;
                        if (callback != null) {
                            try {
                                callback.onCompletion(peripheral, result);
                            } catch (Exception e) {
                                // errors from the completion callback are ignored
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                session.getClass();
                // Disconnect reports to no callback. A missing connection or any exception simply
                // leaves the call without effect.
                try {
                    Objects.toString(session.peripheral);
                    BluetoothGatt gatt = session.gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                } catch (Exception e) {
                }
                return;
            }
            default: {
                BluetoothGatt gatt = session.gatt;
                BleGatt peripheral = session.peripheral;
                if (gatt == null) {
                    ble.ActionResult result = ble.ActionResult.notConnected();
                    ChainedStep callback = session.servicesCallback;
                    session.servicesCallback = null;
                    if (callback != null) {
                        try {
                            callback.onCompletion(peripheral, result);
                        } catch (Exception e) {
                            // errors from the completion callback are ignored
                        }
                    }
                } else {
                    Objects.toString(peripheral);
                    // This follows the RSSI pattern: on false, servicesCallback is taken and told
                    // discoverServices failed; on true it stays set.
                    if (!session.gatt.discoverServices()) {
                        ble.ActionResult result = ble.ActionResult.operationFailed("discoverServices");
                        ChainedStep callback = session.servicesCallback;
                        session.servicesCallback = null;
                        if (callback != null) {
                            try {
                                callback.onCompletion(peripheral, result);
                            } catch (Exception e) {
                                // errors from the completion callback are ignored
                            }
                        }
                    }
                }
                return;
            }
        }

    }
}
