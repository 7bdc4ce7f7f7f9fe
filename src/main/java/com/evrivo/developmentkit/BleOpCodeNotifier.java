package com.evrivo.developmentkit;

import java.util.ArrayList;

public final class BleOpCodeNotifier implements Runnable {
    public final byte opCode;
    public final byte param;

    public BleOpCodeNotifier(byte b, byte b2) {
        this.opCode = b;
        this.param = b2;
    }

    @Override
    public final void run() {
        // If the BLE listener list is null, nothing needs to be done
        ArrayList list = AppStorage.bleCommListeners;
        if (list == null) {
            return;
        }

        // Loop thru each listener and fire the onBleCommOpCode
        for (StidBleCommListener onBleCommOpCode : (ArrayList<StidBleCommListener>) list) {
            onBleCommOpCode.onBleCommOpCode(opCode, param);
            // Short pause before the next listener
            try {
                Thread.sleep(1);
            } catch (InterruptedException unused) {
            }
        }
    }
}
