package com.brivono.fs.trframework;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the peripherals seen in scan results, one AdvertisementPacket per address, and tells the
 * listener when the list changes.
 */
public class BleScanner {
    public final HashMap nearbyPeripherals = new HashMap();

    public Listener listener;

    /**
     * A filter, when given, must answer Discover for the peripheral to be kept.
     */
    public void onScanResult(ScanResult result, PeripheralFilter filter) {
        AdvertisementPacket packet = new AdvertisementPacket();
        ScanRecord record = result.getScanRecord();
        packet.update(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : null);
        if (filter != null && filter.filter(packet) != PeripheralFilter.Result.Discover) {
            return;
        }
        ArrayList peripherals;
        synchronized (nearbyPeripherals) {
            nearbyPeripherals.put(packet.getIdentifier(), packet);
            peripherals = new ArrayList(nearbyPeripherals.values());
        }
        Listener listener = this.listener;
        if (listener != null) {
            listener.onPeripheralsChanged(this, peripherals);
        }
    }

    /**
     * Told each time the scanner's list of nearby peripherals changes.
     */
    public interface Listener {
        void onPeripheralsChanged(BleScanner scanner, ArrayList peripherals);
    }
}
