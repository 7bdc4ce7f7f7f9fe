package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import helpers.AppHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import reader.CardReader;

/** The foreground service with tap arming, and the periodic security check. */
@RunWith(RobolectricTestRunner.class)
public class TaptapServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs().putBoolean(AppStorage.taptapKey, true).commit();
    }

    @After
    public void reset() {
        AppStorage.scanState = -1;
        WorkerState.started = false;
        AppHelper.deviceListeners = null;
        TaptapService.thresholdOne = 0f;
        ArcBlue.instance = null;
        CardDatabase.instance = null;
    }

    private android.content.SharedPreferences.Editor prefs() {
        return context.getSharedPreferences(AppStorage.prefsName, Context.MODE_PRIVATE).edit();
    }

    private TaptapService start() {
        return Robolectric.buildService(TaptapService.class).create().get();
    }

    private static ReaderDevice reader(boolean ready) {
        ReaderDevice device = new ReaderDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 2);
        device.taptapReady = ready;
        return device;
    }

    private void sample(TaptapService service, long millis, float z) {
        service.sensorListener.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(service.sensor).setTimestamp(millis * 1000000L).setValues(new float[]{0f, 0f, z}).build());
    }

    @Test
    public void runsInTheForegroundAndArmsTheAccelerometerForAReadyReader() {
        prefs().putBoolean(AppStorage.autoScanKey, true).commit();
        TaptapService service = start();

        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("2"));
        assertEquals(1, AppStorage.scanState);
        assertTrue(AppHelper.deviceListeners.contains(service));
        assertTrue(AppStorage.bleCommListeners.contains(service));

        service.onUpdateDeviceFound(reader(true));
        assertTrue(shadowOf(sensors).hasListener(service.sensorListener));
        // 30 s after the last ready sighting the accelerometer is let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shadowOf(sensors).hasListener(service.sensorListener));
        assertNull(service.sensor);
    }

    @Test
    public void aScannedReaderArmsTheTapAndADoubleTapPresentsTheCards() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ByteCipher.setKey(ReaderExchangeTest.KEY, (byte) 2);
        Vcard card = CardStorageTest.card(CardStorageTest.CONF, "0000");
        card.setSlotData(0, ReaderExchangeTest.KEY);
        ArcBlue.getInstance(context).getCardDatabase().insertCard(card);
        List<String> authenticated = new ArrayList<>();
        AppStorage.listeners.add((message, status, errorCode) -> authenticated.add(message));
        prefs().putBoolean(AppStorage.autoScanKey, true).commit();
        TaptapService service = start();

        // The scan sees the reader twice: found, then updated, which arms the accelerometer.
        CardReader reader = new CardReader(ReaderExchangeTest.KEY, 4, new byte[0]);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (int i = 0; i < 2; i++) {
            scan.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(reader.advertisement()), -50, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertEquals(3, service.arcBlue.readers.get(device.getAddress()).getProtocolVersion());
        assertTrue(shadowOf(sensors).hasListener(service.sensorListener));

        long t = 1000;
        for (int i = 0; i < 10; i++) sample(service, t += 10, 9.81f);
        sample(service, t += 10, 21.81f);
        sample(service, t += 10, 9.81f);
        assertNull(service.arcBlue.session);
        for (int i = 0; i < 18; i++) sample(service, t += 10, 9.81f);
        sample(service, t += 10, 21.81f);
        sample(service, t += 10, 9.81f);

        ReaderExchangeTest.serve(service.arcBlue.session, reader);
        AppStorage.listeners.clear();
        assertTrue(reader.replyMacValid);
        assertEquals(List.of("Front door"), authenticated);
        assertEquals(200, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
        assertEquals(1000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void tapsTooFarApartAreNoDoubleTap() {
        TaptapService service = start();
        ReaderDevice ready = reader(true);
        service.arcBlue.readers.put("00:11:22:33:44:55", ready);
        service.onUpdateDeviceFound(ready);
        long t = 1000;
        for (int i = 0; i < 10; i++) sample(service, t += 10, 9.81f);
        sample(service, t += 10, 21.81f);
        sample(service, t += 10, 9.81f);
        for (int i = 0; i < 80; i++) sample(service, t += 10, 9.81f);
        sample(service, t += 10, 21.81f);
        sample(service, t += 10, 9.81f);
        assertNull(service.arcBlue.session);
        assertEquals(1, service.eventCount);
    }

    @Test
    public void noSensorForAReaderThatIsNotReadyOrWithTaptapOff() {
        TaptapService service = start();
        service.onUpdateDeviceFound(reader(false));
        assertFalse(shadowOf(sensors).hasListener(service.sensorListener));

        prefs().putBoolean(AppStorage.taptapKey, false).commit();
        service.onUpdateDeviceFound(reader(true));
        assertFalse(shadowOf(sensors).hasListener(service.sensorListener));
    }

    @Test
    public void bluetoothOffLetsTheSensorGoAndOnRestartsTheScan() {
        TaptapService service = start();
        service.onUpdateDeviceFound(reader(true));
        service.bluetoothReceiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(shadowOf(sensors).hasListener(service.sensorListener));

        service.bluetoothReceiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(service.restartPending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service.restartPending);
    }

    @Test
    public void stopSelfSafelyWithoutAServiceDoesNothing() {
        TaptapService.instance = null;
        TaptapService.stopSelfSafely();
    }

    @Test
    public void theSecurityCheckRunsAndIsScheduledAgain() throws Exception {
        prefs().putBoolean(AppStorage.securityCheckKey, true).commit();
        TaptapService service = start();
        ConnectionWatchdog watchdog = service.securityChecker;
        assertTrue(watchdog.keepAliveHandler.hasCallbacks(watchdog.keepAliveTask));

        for (int i = 0; i < 420 && watchdog.keepAliveHandler.hasCallbacks(watchdog.keepAliveTask); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(watchdog.retryHandler.hasCallbacks(watchdog.retryTask));
        // The check thread schedules the next check when it is done.
        for (int i = 0; i < 200 && !watchdog.keepAliveHandler.hasCallbacks(watchdog.keepAliveTask); i++) Thread.sleep(25);
        assertTrue(watchdog.keepAliveHandler.hasCallbacks(watchdog.keepAliveTask));
        assertFalse(watchdog.running);
    }

    @Test
    public void aCheckStillRunningSkipsTheNextOne() {
        prefs().putBoolean(AppStorage.securityCheckKey, true).commit();
        ConnectionWatchdog watchdog = start().securityChecker;
        watchdog.running = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        assertFalse(watchdog.retryHandler.hasCallbacks(watchdog.retryTask));
        assertFalse(watchdog.keepAliveHandler.hasCallbacks(watchdog.keepAliveTask));
    }
}
