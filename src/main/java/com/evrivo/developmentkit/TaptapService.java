/*
 * Runs as a foreground service that keeps reader scanning, device events and accelerometer tap
 * detection alive. onCreate publishes the instance in static fields, posts a notification, starts
 * scanning if the stored setting asks, adds itself to the shared comm and device listener lists,
 * listens for Bluetooth adapter state changes, applies tap settings, and starts a worker thread
 * while WorkerState.started is false plus an optional keep-alive check. The accelerometer listener
 * is registered lazily in onUpdateDeviceFound when a ready reader is seen and tap is enabled, and
 * a 30-second timeout is re-armed on each such update. onDestroy undoes the registrations and
 * cancels pending callbacks.
 */
package com.evrivo.developmentkit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

import codec.JsonCodec;
import helpers.AppHelper;

import receiver.ServiceReceiver;
import sensing.ServiceSensorListener;

public final class TaptapService extends IntentService implements DeviceListener, StidBleCommListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no service is
     * live.
     */
    public static TaptapService instance = null;
    public static boolean running = false;
    /**
     * Only cleared in this class, on BLE disconnect.
     */
    public static boolean bleConnected = false;
    public TaptapService service = null;
    public final Handler handler = new Handler();
    public final DelayedAction restartRunnable = new DelayedAction(this, 2);
    public ArcBlue arcBlue = null;
    public SensorManager sensorManager = null;
    public Sensor sensor = null;
    /**
     * Default 4 matches the default read from preferences in onCreate.
     */
    public int sensitivity = 4;
    public int sampleMode = 0;
    public boolean restartPending = false;
    public long lastEventTime = 0;
    public int eventCount = 0;
    public long lastSensorTime;
    public ConnectionWatchdog securityChecker;
    /**
     * Static, so every instance shares the window and delay set by applySensitivity.
     */
    public static int sampleWindow;
    public static int sampleDelay;
    /**
     * Filled by loadThresholds from columns 0 to 3 of the sensitivity row.
     */
    public static float thresholdOne;
    public static float thresholdTwo;
    public static float thresholdThree;
    public static float thresholdFour;
    public float[] accelValues = new float[3];
    public final float[] filterValues = new float[5];
    public int index = 0;
    public final float[] gyroValues = new float[3];
    public final ServiceSensorListener sensorListener = new ServiceSensorListener(this, 1);
    public final ServiceReceiver bluetoothReceiver = new ServiceReceiver(this, 8);
    public final DelayedAction timeoutRunnable = new DelayedAction(this, 3);
    /**
     * Created on the first ready-device update and reused afterwards.
     */
    public Handler timeoutHandler = null;


    public TaptapService() {
        super("TaptapService");
        new TaptapState();
        new Handler();
    }

    public final void applySensitivity(int sensitivity) {
        int arrayValue = JsonCodec.tapSettingsRow(sensitivity);
        // The row is picked by JsonCodec.tapSettingsRow(sensitivity): column 5 gives the window and column 4 the
        // delay. The int cast truncates toward zero, so 12.7 becomes 12.
        TaptapService.sampleWindow = (int) (float) JsonCodec.tapSettings[arrayValue][5];
        // Same input as above, so the same row is used for the delay.
        int arrayValue2 = JsonCodec.tapSettingsRow(sensitivity);
        TaptapService.sampleDelay = (int) (float) JsonCodec.tapSettings[arrayValue2][4];
        // Stored last; loadThresholds reads this field to pick its row.
        this.sensitivity = sensitivity;
    }

    /**
     * When no instance exists, the resulting exception is swallowed and nothing happens.
     */
    public static void stopSelfSafely() {
        try {
            getInstance().stopSelf();
        } catch (Exception ignored) {
        }
    }

    /**
     * Both fields are nulled so the next ready-device update registers the listener again.
     */
    public final void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager.flush(sensorListener);
        }
        sensorManager = null;
        sensor = null;
    }

    public static TaptapService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; because super is
        // not called, intents are not queued to onHandleIntent.
        return START_STICKY;
    }

    @Override
    public void onBleCommStart(byte operation) {
    }

    public void onBleCommAutoRestart(TransferState state) {
    }

    @Override
    public void onBleCommDataOut(byte operation, byte[] data, int sentBytes) {
    }

    @Override
    public void onBleCommConnect() {
    }

    @Override
    public void onBleCommDisconnected(boolean authenticated) {
        TaptapService.bleConnected = false;
    }

    @Override
    public void onBleCommEnd(int result) {
    }

    @Override
    public void onBleCommOpCode(byte op, byte opCode) {
    }

    @Override
    public void onBleCommDataIn(byte op, byte[] data) {
    }

    @Override
    public void onDeviceConnect(ReaderDevice device) {
    }

    @Override
    public void onDeviceDisconnect(ReaderDevice device) {
    }

    @Override
    public void onNewDeviceFound(ReaderDevice device) {
    }

    @Override
    public void onUpdateDeviceFound(ReaderDevice device) {
        // Devices not ready for tap are ignored and do not touch the timeout.
        if (!device.isTaptapReady()) {
            return;
        }
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing then reposting re-arms the timeout: updates at 0 s and 20 s make it fire at 50
        // s.
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
        // The null check stops a second registration of the same listener while one is active.
        if (sensorManager == null || sensor == null) {
            if (AppStorage.isTaptapEnabled(service)) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    @Override
    public void onOPcodeRead(ReaderDevice device, byte opcode) {
    }

    @Override
    public void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags and instance are set first so code reached from the rest of onCreate can find the
        // service.
        running = true;
        service = this;
        instance = this;
        // The channel id and the foreground notification id are both 2.
        String channelId = "2";
        NotificationChannel channel = new NotificationChannel(channelId,
                "ForegroundService",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this, channelId)
                .setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()).toString())
                .setColor(0x1E62AB)
                .setSmallIcon(R.drawable.notification_icon_foreground_service)
                .setContentText(service.getResources().getString(R.string.foreground_notification_body))
                .build();

        // Must run soon after start so the system keeps the service in the foreground.
        startForeground(2, notification);

        arcBlue = ArcBlue.getInstance(service);

        // The stored scan setting is read once and cached as 0/1 (-1 means not read yet)
        if (AppStorage.scanState == -1) {
            String prefsName = AppStorage.prefsName;
            AppStorage.scanState = arcBlue.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getBoolean(AppStorage.autoScanKey, false) ? 1 : 0;
        }
        if (AppStorage.scanState == 1) {
            arcBlue.startScan();
        }

        // The lists are created on demand, and the contains checks stop duplicates if onCreate
        // runs again.
        if (AppStorage.bleCommListeners == null) {
            AppStorage.bleCommListeners = new ArrayList<>();
        }
        if (!AppStorage.bleCommListeners.contains(this)) {
            AppStorage.bleCommListeners.add(this);
        }

        if (AppHelper.deviceListeners == null) {
            AppHelper.deviceListeners = new ArrayList<>();
        }
        if (!AppHelper.deviceListeners.contains(this)) {
            AppHelper.deviceListeners.add(this);
        }

        // The receiver is registered only when Bluetooth is supported, which is why onDestroy
        // wraps unregistering in a try.
        if (ByteReader.hasBluetoothSupport(service)) {
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        arcBlue = arcBlue;

        SharedPreferences configSp = service.getSharedPreferences(AppStorage.prefsName, Context.MODE_PRIVATE);
        // Falls back to 4 when no sensitivity is stored.
        applySensitivity(configSp.getInt(AppStorage.sensitivityKey, 4));

        // Only turns tap off here; turning it on waits for the next ready-device update.
        onTaptapEnable(AppStorage.isTaptapEnabled(service));

        // The static flag stays true, so at most one worker thread starts while it is set.
        if (!WorkerState.started && arcBlue != null) {
            WorkerState.started = true;
            new Thread(new WorkerTask(this, 0)).start();
        }
        securityCheckStart();
    }


    public final void loadThresholds() {
        // Without a registered sensor the thresholds keep their previous values.
        if (sensor == null) {
            return;
        }
        int arrayValue = JsonCodec.tapSettingsRow(this.sensitivity);
        thresholdOne = (float) JsonCodec.tapSettings[arrayValue][0];
        int arrayValue2 = JsonCodec.tapSettingsRow(this.sensitivity);
        thresholdTwo = (float) JsonCodec.tapSettings[arrayValue2][1];
        int arrayValue3 = JsonCodec.tapSettingsRow(this.sensitivity);
        thresholdThree = (float) JsonCodec.tapSettings[arrayValue3][2];
        int arrayValue4 = JsonCodec.tapSettingsRow(this.sensitivity);
        thresholdFour = (float) JsonCodec.tapSettings[arrayValue4][3];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList deviceListeners = AppStorage.bleCommListeners;
        // Removes only when the list exists and is not empty.
        if (deviceListeners != null && deviceListeners.size() >= 1) {
            AppStorage.bleCommListeners.remove(this);
        }
        ArrayList commListeners = AppHelper.deviceListeners;
        if (commListeners != null) {
            commListeners.remove(this);
        }
        instance = null;
        running = false;
        unregisterSensor();
        // The pending tap timeout would otherwise run against this destroyed service.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if (securityChecker != null) {
            try {
                // A failure here is ignored so the rest of teardown is unaffected.
                securityChecker.keepAliveHandler.removeCallbacks(securityChecker.keepAliveTask);
            } catch (Exception ignored) {
            }
        }
    }

    public void onTaptapEnable(boolean enable) {
        // Enabling does nothing directly; the sensor is registered on a later ready-device update.
        if (!enable) {
            unregisterSensor();
        }
    }

    public void onTaptapSensitivity(int sensitivity) {
        // Window and delay change first, then the thresholds follow the new row if a sensor is
        // registered.
        applySensitivity(sensitivity);
        loadThresholds();
    }

    public void securityCheckStart() {
        if (AppStorage.isSecurityCheckEnabled(service)) {
            // The watchdog is created once and reused; scheduleKeepAlive runs on every call while
            // the check is enabled.
            if (securityChecker == null) {
                securityChecker = new ConnectionWatchdog(service, arcBlue);
            }
            securityChecker.scheduleKeepAlive();
        }
    }

    @Override
    public void onStatusUpdate(int event) {
    }
}
