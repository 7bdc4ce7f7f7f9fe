package com.evrivo.developmentkit;

import java.util.ArrayList;

import helpers.AppHelper;

public final class BleStatusDispatcher implements Runnable {
    public final int type;
    public final int value;


    public BleStatusDispatcher(int i, int i2) {
        this.type = i2;
        this.value = i;
    }

    @Override
    public final void run() {
        int i = this.type;
        int i2 = this.value;

        switch (i) {
            case 0:
                // If the list of listeners is null then the event should not be sent
                ArrayList list = AppStorage.bleCommListeners;
                if (list == null) {
                    return;
                }

                // Loop through each listener and execute the onBleCommEnd event
                for (StidBleCommListener onBleCommEnd : (ArrayList<StidBleCommListener>) list) {
                    onBleCommEnd.onBleCommEnd(i2);
                    // Short pause before the next listener
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException unused) {
                    }
                }
                return;
            case 1:
                // If the list of tamper listeners is null then don't execute the event
                ArrayList list2 = AppStorage.tamperListeners;
                if (list2 == null) {
                    return;
                }

                //Loop through each listener and execute the event
                for (TamperListener onTamperAndIntrusionDetected : (ArrayList<TamperListener>) list2) {
                    onTamperAndIntrusionDetected.onTamperAndIntrusionDetected(i2);
                }
                return;
            case 2:
                // If the status update listener list is null then do not continue
                ArrayList list3 = AppHelper.deviceListeners;
                if (list3 == null) {
                    return;
                }

                //Loop through each listener
                for (DeviceListener onStatusUpdate : (ArrayList<DeviceListener>) list3) {
                    onStatusUpdate.onStatusUpdate(i2);
                    // Short pause before the next listener
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException unused2) {
                    }
                }
                return;
            case 3:
                // If the list of listeners is null then do not execute the event
                ArrayList list4 = AppHelper.vcardOnlineListeners;
                if (list4 == null) {
                    return;
                }

                //Execute the onVcardDownloadEnd event for each listener
                for (OnVcardOnlineEvent onVcardDownloadEnd : (ArrayList<OnVcardOnlineEvent>) list4) {
                    onVcardDownloadEnd.onVcardDownloadEnd(i2);
                }
                return;
            case 4:
                // If the list of listeners is null then do not execute the event
                ArrayList list5 = AppHelper.vcardOnlineListeners;
                if (list5 == null) {
                    return;
                }

                //Execute the event for each listener
                for (OnVcardOnlineEvent onVCardVerificationEnded : (ArrayList<OnVcardOnlineEvent>) list5) {
                    onVCardVerificationEnded.onVCardVerificationEnded(i2);
                }
                return;
            case 5:
                // If the list of listeners is null then do not execute the event
                ArrayList list6 = AppContextProvider.transferListeners;
                if (list6 == null) {
                    return;
                }

                // For each listener of the onTransferRequestSuccessful list, execute the event
                for (OnVcardTransferAction onTransferRequestSuccessful : (ArrayList<OnVcardTransferAction>) list6) {
                    onTransferRequestSuccessful.onTransferRequestSuccessful(i2);
                }
                return;
            default:
                // If the list of listeners is null, then do not execute the event
                ArrayList list7 = AppContextProvider.transferListeners;
                if (list7 == null) {
                    return;
                }

                //For each listener, execute the onTransferRequestFailed event
                for (OnVcardTransferAction onTransferRequestFailed : (ArrayList<OnVcardTransferAction>) list7) {
                    onTransferRequestFailed.onTransferRequestFailed(i2);
                }
                return;
        }
    }

}
