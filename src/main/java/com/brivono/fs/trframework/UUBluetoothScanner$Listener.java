package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Told each time the scanner's list of nearby peripherals changes.
 */
public interface UUBluetoothScanner$Listener {
    void onPeripheralsChanged(BleScanner scanner, ArrayList peripherals);
}
