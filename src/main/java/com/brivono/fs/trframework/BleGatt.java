package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrivo.developmentkit.PacketParser;
import com.evrivo.developmentkit.TlvRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A peripheral seen in a scan: its device, the raw scan record and what the record's AD
 * structures hold. Subclasses read the manufacturer data in parse() and the local name in
 * decodeToken(); update() calls both each time a new scan record comes in.
 */
public class BleGatt implements Parcelable {
    public static final Parcelable.Creator<BleGatt> CREATOR = new ParcelFactory(14);

    public BluetoothDevice device;

    public BluetoothGatt gatt;

    public byte[] scanRecord;

    public int rssi;

    public long rssiTime;

    public long lastActiveTime;

    // null until an MTU exchange succeeds
    public Integer mtu;

    public String localName;

    // 16-bit service UUIDs as four upper-case hex digits ("A7FE"), longer ones in full
    public ArrayList serviceUuids = new ArrayList();

    public byte[] manufacturerData;

    public BleGatt() {
    }

    public BleGatt(Parcel p) {
        BluetoothDevice device = p.readParcelable(BluetoothDevice.class.getClassLoader());
        int rssi = p.readInt();
        byte[] scanRecord = p.createByteArray();
        update(device, rssi, scanRecord);
        rssiTime = p.readLong();
    }

    /**
     * Takes in one scan result. AD structures are [length][type][data]; a zero or overlong
     * length ends the record.
     */
    public void update(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.rssiTime = System.currentTimeMillis();
        this.scanRecord = scanRecord;
        serviceUuids = new ArrayList();
        localName = null;
        manufacturerData = null;
        ArrayList records = PacketParser.INSTANCE.parse(scanRecord);
        for (Object item : records != null ? records : new ArrayList()) {
            int type = ((TlvRecord) item).tag;
            byte[] data = ((TlvRecord) item).value;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (int j = 0; j + 1 < data.length; j += 2) {
                        serviceUuids.add(String.format(Locale.US, "%02X%02X", data[j + 1], data[j]));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (int j = 0; j + 15 < data.length; j += 16) {
                        StringBuilder sb = new StringBuilder();
                        for (int k = 15; k >= 0; k--) {
                            sb.append(String.format(Locale.US, "%02X", data[j + k]));
                            if (k == 12 || k == 10 || k == 8 || k == 6) {
                                sb.append('-');
                            }
                        }
                        serviceUuids.add(sb.toString());
                    }
                    break;
                case 0x08:
                case 0x09:
                    localName = new String(data, StandardCharsets.UTF_8);
                    break;
                case 0xFF:
                    manufacturerData = data;
                    break;
            }
        }
        parse(manufacturerData != null ? manufacturerData : new byte[0]);
        decodeToken();
    }

    /**
     * Reads the manufacturer data of the latest scan record; the base keeps nothing more.
     */
    public void parse(byte[] data) {
    }

    /**
     * Reads the local name of the latest scan record; the base keeps nothing more.
     */
    public void decodeToken() {
    }

    public void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    public String getLocalName() {
        return localName;
    }

    public String getIdentifier() {
        return getAddress();
    }

    public String getKey() {
        return getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeParcelable(device, flags);
        p.writeInt(rssi);
        p.writeByteArray(scanRecord);
        p.writeLong(rssiTime);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %s, %d", getAddress(), localName, rssi);
    }
}
