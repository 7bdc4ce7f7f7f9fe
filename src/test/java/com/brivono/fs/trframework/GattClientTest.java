package com.brivono.fs.trframework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ble.ActionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GattClientTest {

    static final class Latch implements UUTimer.TimerDelegate {
        final CountDownLatch fired = new CountDownLatch(1);
        Object userInfo;

        @Override
        public void onTimer(TimerEntry timer, Object userInfo) {
            this.userInfo = userInfo;
            fired.countDown();
        }
    }

    @Test
    public void timerFiresItsDelegateAndLeavesTheMap() throws Exception {
        Latch latch = new Latch();
        Object tag = new Object();
        TimerEntry.startTimer("t1", 20, tag, latch);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
        assertTrue(latch.fired.await(2, TimeUnit.SECONDS));
        assertSame(tag, latch.userInfo);
        synchronized (TimerEntry.timers) {
            assertFalse(TimerEntry.timers.containsKey("t1"));
        }
    }

    @Test
    public void cancelledTimerNeverFires() throws Exception {
        Latch latch = new Latch();
        TimerEntry.startTimer("t2", 100, null, latch);
        TimerEntry.cancelTimer("t2");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(latch.fired.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void delegateRestartingItsTimerKeepsTheNewOne() throws Exception {
        CountDownLatch twice = new CountDownLatch(2);
        UUTimer.TimerDelegate again = new UUTimer.TimerDelegate() {
            @Override
            public void onTimer(TimerEntry timer, Object userInfo) {
                twice.countDown();
                if (twice.getCount() > 0) {
                    TimerEntry.startTimer("t3", 20, null, this);
                }
            }
        };
        TimerEntry.startTimer("t3", 20, null, again);
        for (int i = 0; i < 20 && twice.getCount() > 0; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(20);
        }
        assertTrue(twice.await(2, TimeUnit.SECONDS));
    }

    static BleDeviceSession session() {
        UuidUtils.peripheralCache.clear();
        BleGatt peripheral = new BleGatt();
        peripheral.update(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -60, null);
        return UuidUtils.getOrCreate(peripheral);
    }

    @Test
    public void readWithoutAConnectionGivesNotConnected() {
        BleDeviceSession session = session();
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        ActionResult[] got = new ActionResult[1];
        session.read(characteristic, 5000, (gatt, c, result) -> got[0] = result);
        String watchdog = session.watchdogTimerId(characteristic, "UUBluetoothReadCharacteristicValueWatchdogBucket");
        assertTrue(TimerEntry.timers.containsKey(watchdog));
        shadowOf(getMainLooper()).idle();
        assertEquals(ConnectionStatus.NotConnected, got[0].status);
        assertFalse(TimerEntry.timers.containsKey(watchdog));
        assertTrue(session.pendingReads.isEmpty());
    }

    @Test
    public void discoveryWithoutAConnectionGivesNotConnected() {
        BleDeviceSession session = session();
        ActionResult[] got = new ActionResult[1];
        session.discoverServices(5000, (gatt, result) -> got[0] = result);
        shadowOf(getMainLooper()).idle();
        assertEquals(ConnectionStatus.NotConnected, got[0].status);
        assertNull(session.servicesCallback);
    }

    @Test
    public void connectWatchdogEndsALinkThatNeverOpens() throws Exception {
        BleDeviceSession session = session();
        ActionResult[] ended = new ActionResult[1];
        session.connect(RuntimeEnvironment.getApplication(), 50, new DeviceOperationListener() {
            @Override
            public void onSessionOpened(BleGatt gatt) {
            }

            @Override
            public void onSessionRequest(BleGatt gatt, ActionResult result) {
                ended[0] = result;
            }
        });
        android.bluetooth.BluetoothGatt gatt = session.gatt;
        for (int i = 0; i < 20 && ended[0] == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(20);
        }
        assertEquals(ConnectionStatus.Timeout, ended[0].status);
        assertNull(session.gatt);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectDiscoverWriteAndNotifyOnTheGatt() {
        BleDeviceSession session = session();
        boolean[] opened = new boolean[1];
        session.connect(RuntimeEnvironment.getApplication(), 5000, new DeviceOperationListener() {
            @Override
            public void onSessionOpened(BleGatt gatt) {
                opened[0] = true;
            }

            @Override
            public void onSessionRequest(BleGatt gatt, ActionResult result) {
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleDeviceSession.CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(session.gatt).addDiscoverableService(service);
        shadowOf(session.gatt).allowCharacteristicNotification(characteristic);
        session.gatt.connect();
        assertTrue(opened[0]);
        assertFalse(TimerEntry.timers.containsKey(session.watchdogTimerId(null, "UUBluetoothConnectWatchdogBucket")));

        ActionResult[] got = {ActionResult.timeout(), ActionResult.timeout(), ActionResult.timeout()};
        session.discoverServices(5000, (gatt, result) -> got[0] = result);
        shadowOf(getMainLooper()).idle();
        assertNull(got[0]);
        session.write(characteristic, new byte[] {1, 2}, 5000, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (gatt, c, result) -> got[1] = result);
        shadowOf(getMainLooper()).idle();
        assertNull(got[1]);
        assertEquals(2, shadowOf(session.gatt).getLatestWrittenBytes().length);
        session.setNotifyState(characteristic, true, 5000, (gatt, c, result) -> { }, (gatt, d, result) -> got[2] = result);
        shadowOf(getMainLooper()).idle();
        assertNull(got[2]);
        assertTrue(session.notifyCallbacks.containsKey(BleDeviceSession.keyFor(characteristic)));
    }
}
