package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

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

    /**
     * Reads the reader's scan record, split by PacketParser into its advertising records. A reader
     * advertises service data (type 0x16) for its GATT service 0x4300 (4302 to 4304): its protocol
     * version, then flags, bit 0 Taptap ready.
     */
    public void readAdvertisement(byte[] scanRecord) {
        ArrayList records = PacketParser.INSTANCE.parse(scanRecord);
        if (records == null) return;
        for (Object item : records) {
            TlvRecord record = (TlvRecord) item;
            if (record.tag == 0x16 && record.value.length >= 4 && record.value[0] == 0x00 && record.value[1] == 0x43) {
                protocolVersion = record.value[2];
                taptapReady = (record.value[3] & 1) != 0;
            }
        }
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
