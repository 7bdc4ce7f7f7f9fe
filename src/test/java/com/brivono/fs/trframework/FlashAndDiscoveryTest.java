package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import lock.LockDevice;
import lock.LockFixture;

// Firmware flashing and discovery (with device lookup), started through TRFramework.
@RunWith(RobolectricTestRunner.class)
public class FlashAndDiscoveryTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:20";
    private TRFramework framework;
    private LockDevice lock;
    private TRDevice device;
    private final ArrayList<Object> delivered = new ArrayList<>();

    @Before
    public void setUp() {
        framework = TRFramework.start(RuntimeEnvironment.getApplication());
        lock = new LockDevice();
        device = LockFixture.device(ADDRESS, lock);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        framework.stopDiscovery();
        TRFramework.clearDiscoveryState();
        OperationRegistry.operations.clear();
        UuidUtils.peripheralCache.clear();
        TimerEntry.timers.clear();
    }

    // A scan result from address whose local name is name, as the platform reports it.
    private void advertise(String address, String name) throws Exception {
        advertise(address, name, -60);
    }

    private void advertise(String address, String name, int rssi) throws Exception {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[bytes.length + 2];
        record[0] = (byte) (bytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        TRFramework.scanCallback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), scanRecord, rssi, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TRDeviceFlashRequest flashRequest(boolean select) {
        TRFirmwareSet set = new TRFirmwareSet();
        TRFirmwareImage other = new TRFirmwareImage();
        other.data = new byte[10];
        TRFirmwareImage image = new TRFirmwareImage();
        image.data = new byte[100];
        set.images.addAll(Arrays.asList(other, image));
        TRDeviceFlashRequest request = TRDeviceFlashRequest.requestWithFirmwareSet(set, device, null);
        request.toggleImageSelection(1, select);
        request.stepTimeoutMs = 0;
        return request;
    }

    @Test
    public void flashSendsTheSelectedImageInFramesThenFindsTheDeviceAgain() throws Exception {
        TRDeviceFlashRequest request = flashRequest(true);
        ArrayList<TRDeviceFlashRequest> progress = new ArrayList<>();
        framework.flashDevice(request, progress::add, (r, error) -> delivered.add(error == null ? "done" : error));
        LockFixture.run(3000);

        // start frame, 100 bytes in frames of the profile's 64 (61 data bytes each), end frame
        ArrayList<byte[]> frames = new ArrayList<>(lock.commands.subList(1, lock.commands.size()));
        assertEquals(Arrays.asList(71, 66, 66, 70), Arrays.asList(frames.get(0)[0] & 255, frames.get(1)[0] & 255, frames.get(2)[0] & 255, frames.get(3)[0] & 255));
        assertEquals(Arrays.asList(5, 64, 42, 1), Arrays.asList(frames.get(0).length, frames.get(1).length, frames.get(2).length, frames.get(3).length));
        // progress at most once a second, not once a frame
        assertTrue(progress.size() >= 1 && progress.size() < 4);
        assertSame(request, progress.get(0));
        assertTrue(delivered.isEmpty());
        assertEquals(TRDeviceFlashRequest.State.Finish, request.state);

        advertise(ADDRESS, "1234.0A0B0C0D");
        assertEquals(Arrays.asList("done"), delivered);
        assertEquals(TRDeviceFlashRequest.State.Complete, request.state);
    }

    @Test
    public void flashSendsEachSelectedImageInASessionOfItsOwn() throws Exception {
        TRDeviceFlashRequest request = flashRequest(true);
        request.toggleImageSelection(0, true);
        TRFramework.instance.flashDevice(request, null, (r, error) -> delivered.add(error == null ? "done" : error));
        LockFixture.run(3000);
        advertise(ADDRESS, "1234.0A0B0C0D");

        // StartConnection, start frame, data frames, end frame: the 10-byte image, then the other
        ArrayList<Integer> codes = new ArrayList<>();
        lock.commands.forEach(c -> codes.add(c[0] & 255));
        assertEquals(Arrays.asList(48, 71, 66, 70, 48, 71, 66, 66, 70), codes);
        assertEquals(Arrays.asList("done"), delivered);
    }

    @Test
    public void flashWithNoImageSelectedIsRefused() {
        framework.flashDevice(flashRequest(false), null, (r, error) -> delivered.add(error.message));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("No firmware images selected"), delivered);
        assertTrue(lock.commands.isEmpty());
    }

    @Test
    public void flashedDeviceNotFoundAgainFailsAfterThePostFlashTimeout() {
        TRDeviceFlashRequest request = flashRequest(true);
        request.overallTimeoutMs = 500;
        framework.flashDevice(request, null, (r, error) -> delivered.add(error));
        LockFixture.run(2000);

        assertEquals(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed, ((TRError) delivered.get(0)).error);
        assertNull(TRFramework.scanCallback);
    }

    @Test
    public void discoveryReportsNearbyLocksUntilTheirEntryExpires() throws Exception {
        framework.startDiscovery(delivered::add, 0, null);
        advertise("AA:BB:CC:DD:EE:21", "1234.0A0B0C0D");
        advertise("AA:BB:CC:DD:EE:22", "not a lock");
        ArrayList nearby = (ArrayList) delivered.get(delivered.size() - 1);
        assertEquals(1, nearby.size());
        TRDevice first = (TRDevice) nearby.get(0);
        assertEquals("1234", first.getSerialNumber());

        // not seen for longer than a nearby device lives: it drops out with its cached entry
        first.advertisement.rssiTime -= TRFramework.NEARBY_LIFETIME + 1;
        advertise("AA:BB:CC:DD:EE:23", "5678.0A0B0C0D");
        nearby = (ArrayList) delivered.get(delivered.size() - 1);
        assertEquals(Arrays.asList("5678"), Arrays.asList(((TRDevice) nearby.get(0)).getSerialNumber()));
        assertEquals(1, nearby.size());
        assertTrue(!SessionCache.sessions.containsKey("1234"));
    }

    @Test
    public void eachSightingsRssiCountsInTheDevicesAverage() throws Exception {
        TRFramework.instance.startDiscovery(delivered::add, 0, null);
        advertise("AA:BB:CC:DD:EE:21", "1234.0A0B0C0D", -50);
        advertise("AA:BB:CC:DD:EE:23", "5678.0A0B0C0D", -90);
        advertise("AA:BB:CC:DD:EE:21", "1234.0A0B0C0D", -70);

        TRDevice seen = (TRDevice) ((ArrayList<?>) delivered.get(2)).stream().filter(d -> ((TRDevice) d).getSerialNumber().equals("1234")).findFirst().get();
        assertEquals(Arrays.asList(-50, -70), seen.rssiValues);
        assertEquals(-60, seen.getAverageRssiValue());
    }

    @Test
    public void discoveryTimeoutStopsTheSearchAndReportsItsError() throws Exception {
        TRFramework.instance.findDevice("5678", 200, delivered::add, delivered::add);
        ScanCallback scan = TRFramework.scanCallback;
        LockFixture.run(1000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // a sighting the platform still delivers finds no delegate
        TRFramework.scanCallback = scan;
        advertise(ADDRESS, "5678.0A0B0C0D");

        assertEquals(1, delivered.size());
        assertEquals(39476, ((TRError) delivered.get(0)).code);
    }

    @Test
    public void findDeviceDeliversTheDeviceWithThatSerialNumber() throws Exception {
        framework.findDevice("5678", 5000, delivered::add, delivered::add);
        advertise("AA:BB:CC:DD:EE:21", "1234.0A0B0C0D");
        advertise("AA:BB:CC:DD:EE:23", "5678.0A0B0C0D");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, delivered.size());
        assertEquals("5678", ((TRDevice) delivered.get(0)).getSerialNumber());
        assertNull(TRFramework.scanCallback);
        LockFixture.run(100);
        assertEquals(1, delivered.size());
    }
}
