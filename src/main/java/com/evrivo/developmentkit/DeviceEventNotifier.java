package com.evrivo.developmentkit;

import java.util.ArrayList;

import helpers.AppHelper;

public final class DeviceEventNotifier implements Runnable {
    /**
     * The device the events are about.
     */
    public final ReaderDevice device;


    public final int kind;

    public DeviceEventNotifier(ReaderDevice device, int which) {
        this.kind = which;
        this.device = device;
    }


    @Override
    public final void run() {
        ArrayList<DeviceListener> listenerList;
        // Kind 0 only clears the busy flag. Kinds 1, 2 and 3 report a new, updated or connected
        // device, and any other kind reports a disconnect.
        switch (this.kind) {
            case 0: {
                this.device.busy = false;
                return;
            }
            default:
                // When the list is null, no listener is called.
                listenerList = AppHelper.deviceListeners;
                if (listenerList != null) {
                    for (DeviceListener listener : listenerList) {
                        listener.onDeviceDisconnect(this.device);
                        try {
                            // The 1 ms pause comes after each listener. An interrupt only cuts the
                            // pause short and clears the interrupt flag, and the loop goes on.
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                return;
            case 1: {
                listenerList = AppHelper.deviceListeners;
                if (listenerList != null) {
                    for (DeviceListener listener : listenerList) {
                        listener.onNewDeviceFound(this.device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                return;
            }
            case 2: {
                listenerList = AppHelper.deviceListeners;
                if (listenerList != null) {
                    for (DeviceListener listener : listenerList) {
                        listener.onUpdateDeviceFound(this.device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                return;
            }
            case 3: {
                listenerList = AppHelper.deviceListeners;
                if (listenerList != null) {
                    for (DeviceListener listener : listenerList) {
                        listener.onDeviceConnect(this.device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

            }
        }
    }
}
