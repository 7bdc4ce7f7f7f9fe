/*
 * Caches one BleDeviceSession per Bluetooth address and expands 16-bit UUID strings into full
 * Bluetooth base UUIDs.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.CommonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public abstract class UuidUtils {

    /**
     * Shared by all callers and only ever added to, so once an address is seen its session stays
     * cached for as long as the class is loaded.
     */
    public static final HashMap peripheralCache = new HashMap();

    public static BleDeviceSession getOrCreate(BleGatt advertPacket) {
        String btAddress = advertPacket.getAddress();
        BleDeviceSession device = null;
        // An address rejected by CommonUtils.isNotBlank returns null and is not cached.
        if (CommonUtils.isNotBlank(btAddress)) {
            if (peripheralCache.containsKey(btAddress)) {
                device = (BleDeviceSession)(peripheralCache.get(btAddress));
            }

            // A later packet for a known address returns the cached session, and that new packet
            // is not passed to it here.
            if (device == null) {
                device = new BleDeviceSession(advertPacket);
                peripheralCache.put(btAddress, device);
            }
        }

        return device;
    }

    public static UUID toBluetoothUuid(String shortUuid) {
        try {
            boolean useLongUuid = true;
            if ((!CommonUtils.isBlank(shortUuid))) {
                byte[] tmp = CommonUtils.hexToBytes(shortUuid);
                useLongUuid = (tmp == null || tmp.length == 0 || tmp.length != 2);
            }
            // Only input that hexToBytes turns into exactly two bytes is expanded; for example,
            // "A7FE" gives 0000A7FE-0000-1000-8000-00805F9B34FB. Anything else, or any exception,
            // returns null.
            String uuidValue = (!useLongUuid) ? String.format(Locale.US, "0000%s-0000-1000-8000-00805F9B34FB", shortUuid) : null;
            if (CommonUtils.isNotBlank(uuidValue)) {
                return UUID.fromString(uuidValue);
            }
        } catch(Exception ex) {
        }
        return null;
    }

}
