package com.evrivo.developmentkit;

import java.util.ArrayList;

public final class BleCommStartNotifier implements Runnable {
    public final byte opCode;

    public BleCommStartNotifier(byte b) {
        this.opCode = b;
    }

    @Override
    public final void run() {
        // If the list of listeners is null, do not propogate the call
        ArrayList list = AppStorage.bleCommListeners;
        if (list == null) {
            return;
        }

        // Call onBleCommStart for each listener
        for (StidBleCommListener onBleCommStart : (ArrayList<StidBleCommListener>) list) {
            onBleCommStart.onBleCommStart(opCode);
            // Short pause before the next listener
            try {
                Thread.sleep(1);
            } catch (InterruptedException unused) {
            }
        }
    }
}
