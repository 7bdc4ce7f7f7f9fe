package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementPacketTest {
    static final byte[] DEVICE_INFO = {0x01, 0x39, 0x30, 0x00, 0x00, 0x20, 0x07}; // id 12345, flags 0x20, mode 7
    static final byte[] KEY_HASH = {0x02, 0x04, 0x03, 0x02, 0x01};                // nonce 0x01020304
    static final byte[] STATUS = {0x03, 0x12, 0x34, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}; // code 0x1234

    // A scan record: 16-bit service list, manufacturer data [2-byte prefix, records...], local name.
    static byte[] scanRecord(boolean magic, String name, byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(0x03);
        out.write(magic ? 0xFE : 0x0F);
        out.write(magic ? 0xA7 : 0x18);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x59);
        data.write(0x00);
        for (byte[] r : records) {
            data.write(r, 0, r.length);
        }
        out.write(data.size() + 1);
        out.write(0xFF);
        out.write(data.toByteArray(), 0, data.size());
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    static AdvertisementPacket packet(byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        AdvertisementPacket packet = new AdvertisementPacket();
        packet.update(device, -60, record);
        return packet;
    }

    @Test
    public void scanRecordGivesIdKeyHashFlagsAndSettings() {
        AdvertisementPacket p = packet(scanRecord(true, "99.0A0B0C0D.AAECAwQF", DEVICE_INFO, KEY_HASH, STATUS));
        assertEquals(12345, p.deviceId);
        assertEquals(0x20, p.flags);
        assertEquals(7, p.mode);
        assertEquals(0x0A0B0C0DL, p.keyHash);
        assertEquals(Integer.valueOf(0x01020304), p.getNonce());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, p.getRawData());
        assertEquals(3, p.records.size());
        assertEquals(0x0112, p.interval);
        assertEquals(0x23, p.maxCount);
        assertEquals(0x34, p.minCount);
        assertTrue(p.isComplete());
        // flags 0x20: type bits give 2, the third device type
        assertEquals(3, p.getType());
        assertTrue(p.isPrivileged());
        assertFalse(p.isSecured());
    }

    @Test
    public void withoutTheA7feServiceNothingIsParsed() {
        AdvertisementPacket p = packet(scanRecord(false, "x", DEVICE_INFO, KEY_HASH));
        assertEquals(-1, p.deviceId);
        assertEquals(-1, p.flags);
        assertNull(p.records);
        assertNull(p.getNonce());
        assertFalse(p.isComplete());
    }

    @Test
    public void unknownTypeStopsAndShortRecordIsDropped() {
        AdvertisementPacket p = packet(scanRecord(true, "x", KEY_HASH, new byte[] {0x09}, DEVICE_INFO));
        assertEquals(1, p.records.size());
        assertEquals(-1, p.deviceId);
        p = packet(scanRecord(true, "x", KEY_HASH, new byte[] {0x01, 0x01, 0x02}));
        assertEquals(1, p.records.size());
        assertTrue(p.records.get(0) instanceof KeyHashCommand);
    }

    @Test
    public void nameTokenWithoutDeviceInfo() {
        AdvertisementPacket p = packet(scanRecord(true, "abc.0A0B.AAEC", KEY_HASH));
        // unparsable id gives 0, a hash shorter than 4 bytes is ignored, short settings are zeros
        assertEquals(0, p.deviceId);
        assertEquals(-1, p.keyHash);
        assertEquals(0, p.interval);
        assertEquals(0, p.maxCount);
        p = packet(scanRecord(true, "1234.0A0B0C0D", KEY_HASH));
        assertEquals(1234, p.deviceId);
        assertTrue(p.isComplete());
    }

    @Test
    public void flag64OverridesTheType() {
        AdvertisementPacket p = packet(scanRecord(true, "x", new byte[] {0x01, 1, 0, 0, 0, 0x60, 0}));
        assertTrue(p.isSecured());
        assertTrue(p.isTrusted());
        assertFalse(p.isPrivileged());
        assertFalse(p.isAdmin());
    }
}
