package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Random;

import lock.LockDevice;
import lock.LockFixture;

// The session kind per device and the broker session transport, against the lock stand-in.
@RunWith(RobolectricTestRunner.class)
public class BrokerSessionTest {
    private AdvertisementPacket packet;
    private LockDevice lock;
    private DeviceState result;
    private int replyStatus = -1;
    private byte[] reply;
    private int connectionRequest;
    private long operationTimeout = 20000;

    @Before
    public void setUp() {
        packet = new AdvertisementPacket();
        packet.flags = 64;
        lock = new LockDevice();
        LockFixture.install(packet, "AA:BB:CC:DD:EE:01", lock);
    }

    @After
    public void tearDown() {
        OperationRegistry.operations.clear();
        UuidUtils.peripheralCache.clear();
        for (Object timer : new java.util.ArrayList<>(TimerEntry.timers.values())) {
            ((TimerEntry) timer).stop();
        }
    }

    private static DKOperationRequest request(int connectionRequest) {
        DKOperationRequest request = new TRDeviceFlashRequest();
        request.connectionRequest = connectionRequest;
        return request;
    }

    private static AdvertisementPacket advertised(int flags) {
        AdvertisementPacket p = new AdvertisementPacket();
        p.flags = flags;
        return p;
    }

    @Test
    public void sessionKindFollowsRequestAndAdvertisement() {
        // flags 0x30 advertise an admin lock, 0x20 a privileged one, 64 (setUp) a trusted one
        AdvertisementPacket admin = advertised(0x30);
        LockFixture.install(admin, "AA:BB:CC:DD:EE:02", lock);
        BrokerSession ecc = OperationRegistry.getOrCreate(admin, request(4));
        assertTrue(ecc instanceof EccSession);
        assertEquals(4, ecc.context.protocolVersion);
        assertSame(ecc, OperationRegistry.getOrCreate(admin, request(1)));

        AdvertisementPacket privileged = advertised(0x20);
        LockFixture.install(privileged, "AA:BB:CC:DD:EE:03", lock);
        assertTrue(OperationRegistry.getOrCreate(privileged, request(3)) instanceof TetheringBrokerSession);

        // admin asked of a lock that is only trusted falls back to a plain session
        BrokerSession plain = OperationRegistry.getOrCreate(packet, request(4));
        assertEquals(BrokerSession.class, plain.getClass());
        assertEquals(3, plain.context.protocolVersion);
    }

    // Starts a session whose step sends GetVersion(0) and ends with that command's status.
    private BrokerSession runGetVersion(long replyTimeout) {
        BrokerSession session = OperationRegistry.getOrCreate(packet, request(connectionRequest));
        TRResponseContext responseContext = new TRResponseContext();
        responseContext.timeout = replyTimeout;
        session.start(RuntimeEnvironment.getApplication(), new OperationContext(request(0), operationTimeout), responseContext,
                (s, timerCallback) -> {
                    PacketBuilder command = new PacketBuilder(19, 19);
                    command.writeByte(0);
                    s.sendPacket(command, (status, bytes) -> {
                        replyStatus = status;
                        reply = bytes;
                        timerCallback.onStatus(status);
                    });
                },
                (s, state) -> result = state);
        LockFixture.run(2 * replyTimeout);
        return session;
    }

    @Test
    public void commandReplyInSeveralFramesIsReassembledAndDelivered() {
        byte[] version = new byte[400];
        new Random(1).nextBytes(version);
        lock.versions.add(version);
        lock.outOfOrder = true;
        runGetVersion(1000);

        assertEquals(Arrays.asList(48, 102), Arrays.asList(lock.commands.get(0)[0] & 255, lock.commands.get(1)[0] & 255));
        assertEquals(0, replyStatus);
        assertEquals(402, reply.length);
        assertArrayEquals(version, Arrays.copyOfRange(reply, 2, 402));
        assertNotNull(result);
        assertEquals(0, result.exitCode);
        // the start reply was taken in
        assertEquals(lock.product, result.productCode);
        assertEquals(185, result.mtu);
        assertEquals(4, result.metrics.rxTotalPackets);
    }

    @Test
    public void eccSessionWrapsLegacyCommands() {
        lock.versions.add(new byte[] {1, 3, 7});
        LockFixture.install(packet = advertised(0x30), "AA:BB:CC:DD:EE:04", lock);
        BrokerSession session = runGetVersion(1000);

        assertTrue(session instanceof EccSession);
        assertEquals(136, lock.commands.get(1)[0] & 255);
        assertEquals(0, replyStatus);
        assertArrayEquals(new byte[] {102, 0, 1, 3, 7}, reply);
        assertEquals(0, result.exitCode);
    }

    @Test
    public void tetheringSessionWithoutKeyStops() {
        LockFixture.install(packet = advertised(0x20), "AA:BB:CC:DD:EE:05", lock);
        connectionRequest = 3;
        BrokerSession session = runGetVersion(1000);

        assertTrue(session instanceof TetheringBrokerSession);
        assertEquals(39425, result.exitCode);
        assertTrue(lock.commands.isEmpty());
    }

    @Test
    public void tetheringSessionWhoseKeyReadFailsStops() {
        // a key characteristic that the lock does not let be read, holding an old value
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(BrokerSession.KEY_CHARACTERISTIC_UUID, 0, 0);
        key.setValue(new byte[16]);
        lock.service.addCharacteristic(key);
        tetheringSessionWithoutKeyStops();
    }

    @Test
    public void packetGrowsToTakeBytesBeyondTwiceItsBuffer() {
        byte[] bytes = new byte[3000];
        new Random(3).nextBytes(bytes);
        PacketBuilder command = new PacketBuilder(15, 15);
        command.writeBytes(bytes);
        assertArrayEquals(bytes, Arrays.copyOfRange(command.toByteArray(), 1, 3001));
    }

    @Test
    public void missingFrameIsAskedForAgain() {
        byte[] version = new byte[400];
        new Random(2).nextBytes(version);
        lock.versions.add(version);
        lock.dropFrame = 1;
        runGetVersion(3000);

        assertEquals(0, replyStatus);
        assertArrayEquals(version, Arrays.copyOfRange(reply, 2, 402));
        assertEquals(1, result.metrics.rxMissedPacketRequestCount);
    }

    @Test
    public void errorFrameAndBadRepliesGiveTheirStatus() {
        lock.errorCode = 5;
        runGetVersion(1000);
        assertEquals(36864 + 5, replyStatus);
        assertEquals(36869, result.exitCode);

        tearDown();
        setUp();
        lock.shortReply = true;
        runGetVersion(1000);
        assertEquals(39426, replyStatus);

        tearDown();
        setUp();
        lock.wrongReply = true;
        runGetVersion(1000);
        assertEquals(39427, replyStatus);
    }

    @Test
    public void lockThatDoesNotAnswerTimesOut() {
        lock.silent = true;
        runGetVersion(1000);
        assertEquals(BrokerSession.STATUS_NO_REPLY, result.exitCode);
        assertEquals(1, lock.commands.size());
    }

    @Test
    public void lockOutOfReachTimesOut() {
        packet = advertised(64);
        packet.device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:06");
        operationTimeout = 3000;
        runGetVersion(2000);
        assertEquals(BrokerSession.STATUS_NO_REPLY, result.exitCode);
    }
}
