package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import lock.LockDevice;
import lock.LockFixture;

// Read config, write config and audit log, RTC and host commands, each started through
// TRFramework against the lock stand-in.
@RunWith(RobolectricTestRunner.class)
public class DeviceOperationsTest {
    private TRFramework framework;
    private LockDevice lock;
    private TRDevice device;
    private final ArrayList<Object> delivered = new ArrayList<>();

    static final class Request extends DKOperationRequest {
        Request(TRDevice device) {
            super(device, null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
        }
    }

    @Before
    public void setUp() {
        framework = TRFramework.start(RuntimeEnvironment.getApplication());
        lock = new LockDevice();
        device = LockFixture.device("AA:BB:CC:DD:EE:10", lock);
    }

    @After
    public void tearDown() {
        OperationRegistry.operations.clear();
        UuidUtils.peripheralCache.clear();
        TimerEntry.timers.clear();
    }

    private void region(MemoryRegion region, int... bytes) {
        byte[] b = new byte[region.size];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        lock.write(region.address, b);
    }

    private void lockWithConfig() {
        region(MemoryRegion.LockCalibration, 0xC8, 1, 2);
        // module code, number, access code 1234567, then Monday to Friday 08:30 to 17:00
        region(MemoryRegion.ModuleInfo, 'A', 'B', 'C', 'D', 0, 9, 0x12, 0x34, 0x56, 0x07, 34, 68, 0x3E);
        region(MemoryRegion.AdvancedBeaconInfo, 0, 1, 0, 2, 0, 3, 0, 4, 7, 8, 9);
        region(MemoryRegion.Upi, 0, 0, 1, 0);
        region(MemoryRegion.TestStamp);
        region(MemoryRegion.BluetoothMac, 1, 2, 3, 4, 5, 6);
        lock.versions.add(new byte[] {1, 3, 0});
    }

    @Test
    public void readConfigGathersRegionsModuleInfoAndVersions() {
        lockWithConfig();
        framework.readBrokerConfig(new Request(device), (config, error) -> delivered.addAll(Arrays.asList(config, error)));
        LockFixture.run(3000);

        assertNull(delivered.get(1));
        TRBrokerConfig config = (TRBrokerConfig) delivered.get(0);
        assertEquals(200, config.detailsByte0);
        assertEquals("1234567", config.moduleId);
        DKTimedAccess access = config.timedAccesses.get(0);
        assertEquals(510, access.startMinutes);
        assertEquals(1020, access.endMinutes);
        assertTrue(access.monday && access.friday && !access.sunday && access.enabled);
        assertFalse(config.timedAccesses.get(1).enabled);
        assertEquals(7, config.configByte0);
        assertEquals("1.3", config.componentVersions.get(0).getFormattedVersion());
        assertEquals(1, config.componentVersions.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, config.bluetoothMac);
    }

    @Test
    public void readConfigEndsAtAFailedReadWithItsError() {
        // nothing in the lock's memory: the first read is answered ReadMemoryError 2
        framework.readConfig(new Request(device), delivered::add);
        LockFixture.run(2000);

        DKReadConfigResponse response = (DKReadConfigResponse) delivered.get(0);
        assertNull(response.getBrokerConfig());
        assertEquals(36866, response.getError().code);
        assertEquals(2, lock.commands.size());
    }

    private TRBrokerConfig configToWrite() {
        TRBrokerConfig config = new TRBrokerConfig();
        config.configData = new byte[] {1, 2};
        config.detailsByte0 = 5;
        config.detailsByte1 = 6;
        config.pdSupported = true;
        config.pdKey = new byte[16];
        Arrays.fill(config.pdKey, (byte) 0x11);
        config.pdKeyIndex = 3;
        config.hasModuleInfo = config.moduleInfoEnabled = config.moduleInfoValid = true;
        config.moduleId = "1234567";
        DKTimedAccess access = new DKTimedAccess(0);
        access.startMinutes = 510;
        access.endMinutes = 1020;
        access.monday = access.enabled = true;
        config.timedAccesses.add(access);
        return config;
    }

    @Test
    public void writeConfigWritesDetailBlockPdKeyAndModuleInfo() {
        framework.writeBrokerConfig(new Request(device), configToWrite(), delivered::add);
        LockFixture.run(3000);

        assertEquals(Arrays.asList((Object) null), delivered);
        assertArrayEquals(new byte[] {5, 6, 0, 0, 0, 0, 0}, lock.read(MemoryRegion.LockCalibration.address, 7));
        byte[] pdKey = lock.read(MemoryRegion.IBeaconProperties.address, 17);
        assertEquals(0x11, pdKey[15]);
        assertEquals(3, pdKey[16]);
        // no module code: the short module info region, the access as slots and day bits
        byte[] moduleInfo = lock.read(MemoryRegion.ModuleInfoWithoutModuleCode.address, 18);
        assertNull(lock.read(MemoryRegion.ModuleInfoWithoutModuleCode.address, 19));
        assertArrayEquals(new byte[] {34, 68, 2}, Arrays.copyOfRange(moduleInfo, 6, 9));
    }

    @Test
    public void configReadChangedAndWrittenBackReadsBackChanged() {
        lockWithConfig();
        framework.readConfig(new Request(device), delivered::add);
        LockFixture.run(3000);
        TRBrokerConfig config = ((DKReadConfigResponse) delivered.get(0)).getBrokerConfig();
        config.detailsByte1 = 9;
        // no module code: the 18 bytes at 20 go inside the 22-byte region read at 16
        config.hasModuleInfo = config.moduleInfoEnabled = config.moduleInfoValid = true;
        config.moduleCode = null;
        config.moduleId = "7654321";
        framework.writeConfig(new Request(device), config, delivered::add);
        LockFixture.run(3000);
        framework.readConfig(new Request(device), delivered::add);
        LockFixture.run(3000);

        assertNull(((DKWriteConfigResponse) delivered.get(1)).error);
        config = ((DKReadConfigResponse) delivered.get(2)).getBrokerConfig();
        assertEquals(Arrays.asList(200, 9, "ABCD", "7654321"), Arrays.asList(config.detailsByte0, config.detailsByte1, config.moduleCode, config.moduleId));
    }

    @Test
    public void writeConfigStopsAtTheFirstFailedStep() {
        // the detail block (the first WriteMemory) is refused with device error 5
        lock.errorCode = 5;
        lock.errorCommand = 68;
        framework.writeConfig(new Request(device), configToWrite(), delivered::add);
        LockFixture.run(3000);

        assertEquals(36869, ((DKWriteConfigResponse) delivered.get(0)).error.code);
        assertEquals(3, lock.commands.size());
        assertTrue(lock.memory.isEmpty());
    }

    @Test
    public void auditLogReadsConfigThenRecordsUntilTheLockHasNoMore() {
        lockWithConfig();
        lock.addRecord(2, 41, 86400, "door", 7, 90000, 0x01020304);
        lock.addRecord(3, 42, 86500, "", 8, 90100, 5);
        DKReadAuditLogRequest request = new DKReadAuditLogRequest(device, null);
        request.shouldReadConfig = true;
        request.progressListener = delivered::add;
        framework.readAuditLog(request, delivered::add);
        LockFixture.run(4000);

        assertEquals(Arrays.asList(1, 2), delivered.subList(0, 2));
        DKReadAuditLogResponse response = (DKReadAuditLogResponse) delivered.get(2);
        assertNull(response.error);
        assertSame(device, response.device);
        assertEquals("1234567", response.brokerConfig.moduleId);
        TRLogEntry entry = response.logEntries.get(0);
        assertEquals(Arrays.asList(2, 41L, 946771200000L, "door"), Arrays.asList(entry.format, entry.number, entry.time, entry.text));
        assertEquals(2, response.logEntries.size());
        assertEquals(Arrays.asList(8L, 946774900000L), Arrays.asList(response.tracking.value, response.tracking.time));
        assertEquals(0x01020304L, ((DKTracking) response.extraEntries.get(0)).value);
        // the third read is answered with an error: no more records
        assertEquals(Arrays.asList(83, 2), Arrays.asList(lock.commands.get(lock.commands.size() - 1)[0] & 255, (int) lock.commands.get(lock.commands.size() - 1)[1]));
    }

    @Test
    public void rtcUpdateWritesTheCookieAndTakesItsTime() {
        byte[] cookie = {9, 8, 7, 6};
        framework.updateRtc(new Request(device), cookie, 1234L, (d, success, error) -> delivered.addAll(Arrays.asList(d, success, error)));
        LockFixture.run(2000);

        assertEquals(Arrays.asList(device, true, null), delivered);
        byte[] write = lock.commands.get(lock.commands.size() - 1);
        assertArrayEquals(cookie, Arrays.copyOfRange(write, 1, 5));
        assertEquals(1234L, device.lastDeviceState.brokerTime);
    }

    @Test
    public void hostCommandReplyAndSessionEnd() {
        TRHostSession hostSession = new TRHostSession();
        hostSession.sessionDelegate = (s, error) -> delivered.add("ended " + error);
        framework.sendHostCommand(hostSession, new Request(device), new byte[] {1, 2}, (error, reply) -> delivered.add(reply));
        LockFixture.run(2000);
        framework.endHostSession(hostSession, new Request(device), error -> delivered.add("closed " + error));
        LockFixture.run(2000);

        assertEquals(79, ((byte[]) delivered.get(0))[0] & 255);
        assertEquals(Arrays.asList("ended null", "closed null"), delivered.subList(1, 3));
        assertTrue(hostSession.state.completed);
    }

    @Test
    public void hostSessionWithoutADeviceIsRefused() {
        TRHostSession hostSession = new TRHostSession();
        TRFramework.instance.sendHostCommand(hostSession, new Request(null), new byte[] {1}, (error, reply) -> delivered.add(error.message));
        TRFramework.instance.endHostSession(hostSession, new Request(null), error -> delivered.add(error.message));
        LockFixture.run(0);

        assertEquals(Arrays.asList("No device given", "No device given"), delivered);
    }

    @Test
    public void adminLockEndsLegacyCommandsAsAPlainLockDoes() {
        device.advertisement.flags = 0x30;
        lockWithConfig();
        framework.readBrokerConfig(new Request(device), (config, error) -> delivered.addAll(Arrays.asList(config, error)));
        LockFixture.run(3000);
        // CloseConnection refused with device error 5
        lock.errorCode = 5;
        lock.errorCommand = 53;
        framework.endHostSession(new TRHostSession(), new Request(device), delivered::add);
        LockFixture.run(2000);

        assertEquals(1, ((TRBrokerConfig) delivered.get(0)).componentVersions.size());
        assertNull(delivered.get(1));
        assertEquals(36869, ((TRError) delivered.get(2)).code);
        byte[] close = lock.commands.get(lock.commands.size() - 1);
        assertEquals(Arrays.asList(136, 53), Arrays.asList(close[0] & 255, close[3] & 255));
    }
}
