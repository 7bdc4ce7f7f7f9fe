package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Device list sorting. */
public class DeviceComparatorTest {

    static TRDevice device(String name, long serial, int rssi, int battery, long updated) {
        TRDevice device = new TRDevice();
        device.deviceName = name;
        device.serialNumber = serial;
        device.rssiValues.add(rssi);
        device.rssiValues.add(rssi + 2);
        device.lastDeviceState = new DeviceState();
        device.lastDeviceState.rawBatteryStatus = new byte[] {(byte) battery};
        device.lastUpdateTime = updated;
        return device;
    }

    static List<String> sorted(List<TRDevice> devices, boolean ascending, int mode) {
        ArrayList<TRDevice> list = new ArrayList<>(devices);
        Collections.sort(list, new DeviceComparator(ascending, mode));
        ArrayList<String> names = new ArrayList<>();
        for (TRDevice d : list) {
            names.add(d.getDeviceName());
        }
        return names;
    }

    @Test
    public void sortsByEachMode() {
        long now = System.currentTimeMillis();
        TRDevice a = device("alpha", 30, -80, 200, now - 1000);
        TRDevice b = device("Bravo", 10, -40, 20, now - 500000);
        TRDevice c = device(null, 20, -60, 90, now - 60000);
        List<TRDevice> devices = Arrays.asList(a, b, c);
        assertEquals(Arrays.asList("alpha", null, "Bravo"), sorted(devices, true, 0));
        assertEquals(Arrays.asList("Bravo", null, "alpha"), sorted(devices, false, 0));
        assertEquals(Arrays.asList("Bravo", null, "alpha"), sorted(devices, true, 1));
        assertEquals(Arrays.asList("alpha", null, "Bravo"), sorted(devices, true, 2));
        assertEquals(Arrays.asList("Bravo", null, "alpha"), sorted(devices, true, 3));
        // names ignore case, and a missing name sorts as ""
        assertEquals(Arrays.asList(null, "alpha", "Bravo"), sorted(devices, true, 4));
        assertEquals(Arrays.asList("Bravo", "alpha", null), sorted(devices, false, 9));
    }

    @Test
    public void nullDeviceComparesEqualAndOtherTypesThrow() {
        assertEquals(0, new DeviceComparator(true, 0).compare(null, new TRDevice()));
        try {
            new DeviceComparator(true, 0).compare("x", new TRDevice());
        } catch (ClassCastException expected) {
            return;
        }
        throw new AssertionError("expected ClassCastException");
    }
}
