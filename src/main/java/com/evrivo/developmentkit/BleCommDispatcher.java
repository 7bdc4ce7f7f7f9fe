package com.evrivo.developmentkit;

import java.util.ArrayList;

import helpers.AppHelper;

public final class BleCommDispatcher implements Runnable {
    public final int type;
    public final byte opCode;
    public final Object payload;

    public BleCommDispatcher(byte b, byte[] bArr, int i) {
        this.type = i;
        this.opCode = b;
        this.payload = bArr;
    }

    public BleCommDispatcher(ReaderDevice bleFrame, byte b) {
        this.type = 2;
        this.payload = bleFrame;
        this.opCode = b;
    }

    @Override
    public final void run() {
        int i = this.type;
        byte b = this.opCode;
        Object obj = this.payload;

        switch (i) {
            case 0:
                // If the list is null, don't dispatch the event
                ArrayList list = AppStorage.bleCommListeners;
                if (list == null) {
                    return;
                }

                //Loop through each listener and execute the event
                for (StidBleCommListener onBleCommDataIn : (ArrayList<StidBleCommListener>) list) {
                    onBleCommDataIn.onBleCommDataIn(b, (byte[]) obj);
                    // Short pause before the next listener
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException unused) {
                    }
                }
                return;
            case 1:
                // If the list of listeners is null, don't execute the event
                ArrayList list2 = AppStorage.bleCommListeners;
                if (list2 == null) {
                    return;
                }

                // Loop through each listener and execute the event
                for (StidBleCommListener onBleCommDataOut : (ArrayList<StidBleCommListener>) list2) {
                    onBleCommDataOut.onBleCommDataOut(b, (byte[]) obj, AppStorage.dataOutExtra);
                    // Short pause before the next listener
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException unused2) {
                    }
                }
                return;
            default:
                // If the list of listeners is null, don't execute the event
                ArrayList arrayList = AppHelper.deviceListeners;
                if (arrayList == null) {
                    return;
                }

                // Loop through each listener and execute the event
                for (DeviceListener onOPcodeRead : (ArrayList<DeviceListener>) arrayList) {
                    onOPcodeRead.onOPcodeRead((ReaderDevice) obj, b);
                    // Short pause before the next listener
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException unused3) {
                    }
                }
                return;
        }
    }
}
