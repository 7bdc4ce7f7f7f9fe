package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * One reader found by the scan, and the frame of a session with it: the challenge it sent and the
 * kind of exchange it asks for.
 */
public final class ReaderDevice {
    public final BluetoothDevice device;
    // 2: the reader sends commands and the phone answers them.
    public int commandType = 2;
    public int protocolVersion;
    public boolean taptapReady;
    public int rssi;
    public byte[] challenge;
    // While true a session with this reader is running.
    public boolean busy;

    public ReaderDevice(BluetoothDevice device, int protocolVersion) {
        this.device = device;
        this.protocolVersion = protocolVersion;
    }

    public boolean isTaptapReady() {
        return taptapReady;
    }

    // Readers before protocol 2 need pauses between steps.
    public boolean isLegacy() {
        return protocolVersion < 2;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** The reader's signal strength, the status reported with an authentication. */
    public int getIdentifier(Context context) {
        return rssi;
    }
}
