package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import com.evrivo.developmentkit.CommonUtils;

/**
 * The SDK's entry point: its delegate interfaces, error delivery and logging.
 */
public class TRFramework {

    // Error delegate of the request in progress; reportError(int) hands its error here.
    public TRErrorDelegate pendingDelegate;

    public static void debug(Class<?> cls, String method, String message) {
        Log.d(cls.getSimpleName(), method + ": " + message);
    }

    public static void log(Class<?> cls, String method, String message) {
        Log.w(cls.getSimpleName(), method + ": " + message);
    }

    /**
     * Ends the request in progress with the error a status code stands for, on the main thread.
     */
    public void reportError(int code) {
        TRErrorDelegate delegate = this.pendingDelegate;
        this.pendingDelegate = null;
        TRErrorDelegate.safeInvokeOnMainThread(delegate, new TRError(code));
    }

    /**
     * A null delegate is skipped and its exceptions are swallowed.
     */
    public void reportError(TRError error, TRErrorDelegate delegate) {
        ErrorMapper.notifyError(error, delegate);
    }

    public void deliverError(TRError error, TRErrorDelegate delegate) {
        reportError(error, delegate);
    }

    // Posts a delivery to the main thread; whatever the delegate throws is dropped there.
    static void postSafely(Runnable runnable) {
        CommonUtils.runOnMainThread(() -> {
            try {
                runnable.run();
            } catch (Exception ignored) {
            }
        });
    }

    // Firmware sets imported on this phone; sets from the server are never in here.
    public static final ArrayList<TRFirmwareSet> localFirmwareSets = new ArrayList<>();

    /**
     * Imports the firmware file at fileUri as a local set for the product, off the main thread.
     */
    public void importFirmwareFile(String productCode, android.net.Uri fileUri, DKImportFirmwareDelegate delegate) {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new FirmwareImportTask(this, productCode, delegate, fileUri));
    }

    public void deleteFirmwareSet(TRFirmwareSet set, TRErrorDelegate delegate) {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new DelegateDispatcher(set, delegate, 2));
    }

    /**
     * Renames the phone's Bluetooth adapter off the main thread (the rename waits until the
     * adapter reports the new name); delegate gets whether the name was set.
     */
    public void setBluetoothAdapterName(String name, DKBoolDelegate delegate) {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new DelegateDispatcher(name, delegate, 14));
    }

    // ---- the start and the device operations ----

    // The instance the app's start creates; device operations run their sessions with its context.
    public static TRFramework instance;
    public Context context;

    // How long one device session may take (ms).
    public static final long OPERATION_TIMEOUT = 30000;
    // A device not seen for this long (ms) drops out of the nearby list.
    public static final long NEARBY_LIFETIME = 10000;
    static final String DISCOVERY_TIMER = "TRFramework_DiscoveryTimer";
    static final String POST_FLASH_TIMER = "TRFramework_PostFlashDiscoveryTimer";

    // Discovery state (static, as clearDiscoveryState is): one discovery runs at a time.
    static TRDiscoveryRequest.TRDiscoveryDelegate discoveryDelegate;
    static final HashMap<String, TRDevice> nearbyDevices = new HashMap<>();
    static ScanCallback scanCallback;

    public static TRFramework start(Context context) {
        TRFramework framework = new TRFramework();
        framework.context = context.getApplicationContext();
        instance = framework;
        // The SDK follows the app's foreground state: TRAppLifecycleObserver sends it as the local
        // broadcast "AppStateChanged".
        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(new TRAppLifecycleObserver());
        return framework;
    }

    /**
     * Runs one operation on the session the registry keeps for the request's device: step works
     * once the session is up, result gets the error the session ended with.
     */
    void runOperation(DKOperationRequest request, SessionStepDelegate step, SessionResultCallback result) {
        runOperation(request, responseContext(request), step, new ResultForwarder(result, 0));
    }

    void runOperation(DKOperationRequest request, TRResponseContext responseContext, SessionStepDelegate step, RequestHandler handler) {
        BrokerSession session = OperationRegistry.getOrCreate(request.device.advertisement, request);
        session.start(context, new OperationContext(request, OPERATION_TIMEOUT), responseContext, step, handler);
    }

    static TRResponseContext responseContext(DKOperationRequest request) {
        TRResponseContext responseContext = new TRResponseContext();
        responseContext.device = request.device;
        responseContext.timeout = OPERATION_TIMEOUT;
        return responseContext;
    }

    /**
     * Reads the device's config (memory regions, module info and access code, timed accesses,
     * component versions); the response goes to delegate on the main thread.
     */
    public void readConfig(DKOperationRequest request, DKReadConfigDelegate delegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, new DKReadConfigResponse(request, null, error), 7));
            return;
        }
        TRBrokerConfig[] configs = new TRBrokerConfig[1];
        runOperation(request, (session, timerCallback) -> session.readConfig(new BrokerConfigHandler(configs, timerCallback, 0)),
                new MultiDelegate(new BrokerConfigReader(request, delegate), configs, 4));
    }

    public void readBrokerConfig(DKOperationRequest request, TRReadBrokerConfigDelegate delegate) {
        readConfig(request, new MultiDelegate(this, delegate, 0));
    }

    /**
     * Writes config to the device step by step; the first non-zero status ends the write.
     */
    public void writeConfig(DKOperationRequest request, TRBrokerConfig config, DKWriteConfigDelegate delegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, new DKWriteConfigResponse(request, request.device, error), 9));
            return;
        }
        runOperation(request, new CallbackAdapter(config, new TRBrokerConfig[]{config}, 0),
                (sessionError, deviceState) -> CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, new DKWriteConfigResponse(request, request.device, sessionError), 9)));
    }

    public void writeBrokerConfig(DKOperationRequest request, TRBrokerConfig config, TRErrorDelegate delegate) {
        writeConfig(request, config, new MultiDelegate(this, delegate, 0));
    }

    /**
     * Flashes the selected images of the request's firmware set, one session each. Once the
     * device is found again the request completes; not found within its post-flash timeout, it
     * fails with PostFlashDiscoveryFailed.
     */
    public void flashDevice(TRDeviceFlashRequest request, TRFlashProgressDelegate progressDelegate, TRFlashCompletionDelegate completionDelegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            CommonUtils.runOnMainThread(new DelegateNotifier(completionDelegate, request, error, 3));
            return;
        }
        request.inProgress = true;
        request.state = TRDeviceFlashRequest.State.Prepare;
        request.imageProgressList.clear();
        flashImage(request, 0, progressDelegate, completionDelegate);
    }

    void flashImage(TRDeviceFlashRequest request, int index, TRFlashProgressDelegate progressDelegate, TRFlashCompletionDelegate completionDelegate) {
        TRErrorDelegate done = error -> {
            request.inProgress = false;
            if (error == null) {
                request.state = TRDeviceFlashRequest.State.Complete;
            }
            CommonUtils.runOnMainThread(new DelegateNotifier(completionDelegate, request, error, 3));
        };
        ArrayList<Boolean> selections = request.imageSelections;
        while (index < selections.size() && !Boolean.TRUE.equals(selections.get(index))) {
            index++;
        }
        if (index >= selections.size()) {
            request.state = TRDeviceFlashRequest.State.Finish;
            String serialNumber = request.device.getSerialNumber();
            // The device restarts after a flash: look for it once the discovery delay has passed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startDiscovery(devices -> {
                    for (Object device : devices) {
                        if (serialNumber.equals(((TRDevice) device).getSerialNumber())) {
                            stopDiscovery();
                            clearDiscoveryState();
                            done.onComplete(null);
                            return;
                        }
                    }
                }, 0, null);
                TimerEntry.startTimer(POST_FLASH_TIMER, request.overallTimeoutMs, null, new CallbackAdapter(this, done, 0));
            }, request.stepTimeoutMs);
            return;
        }
        request.state = TRDeviceFlashRequest.State.FlashImages;
        FlashProgress progress = new FlashProgress();
        TRFlashImageProgress imageProgress = new TRFlashImageProgress();
        request.imageProgressList.add(imageProgress);
        progress.imageProgress = imageProgress;
        progress.delegate = progressDelegate;
        progress.request = request;
        ArrayList<byte[]> payload = new ArrayList<>();
        payload.add(request.firmwareSet.getImages().get(index).data);
        int next = index + 1;
        runOperation(request, new MultiDelegate(payload, progress, 0), (error, deviceState) -> {
            if (error != null) {
                done.onComplete(error);
            } else {
                // The result comes while the session's end still runs; the next image starts
                // after it, once the link is down.
                CommonUtils.runOnMainThread(() -> flashImage(request, next, progressDelegate, completionDelegate));
            }
        });
    }

    /**
     * Reads the device's audit log: its config first when the request asks, then the records one
     * by one until the device has no more.
     */
    public void readAuditLog(DKReadAuditLogRequest request, DKReadAuditLogCompleteDelegate delegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            DKReadAuditLogCompleteDelegate.safeInvokeOnMainThread(delegate, new DKReadAuditLogResponse(request, request.device, error, null, null, null, null));
            return;
        }
        request.shouldDoBackreads = true;
        TRResponseContext responseContext = responseContext(request);
        TRBrokerConfig[] configs = new TRBrokerConfig[1];
        runOperation(request, responseContext, new CallbackAdapter(new OperationContext(request, OPERATION_TIMEOUT), configs, 1),
                new ResultForwarder(new MultiDelegate(new AuditLogContext(request, responseContext, delegate), configs, 3), 0));
    }

    /**
     * Sets the device's clock from an RTC cookie the server issued: the cookie goes out with
     * WriteRtc, and the device time becomes the cookie's.
     */
    public void remoteUpdateRtc(DKOperationRequest request, byte[] rtcCookie, long rtcCookieTime, DKUpdateRtcCompleteDelegate delegate) {
        SessionResultCallback result = (sessionError, deviceState) -> CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, new DKRemoteUpdateRtcResponse(request, request.device, sessionError), 8));
        TRError error = request.validateInputs();
        if (error != null) {
            result.onResult(error, null);
            return;
        }
        runOperation(request, (session, timerCallback) -> {
            StatusCallback write = status -> {
                if (status != 0) {
                    timerCallback.onStatus(status);
                    return;
                }
                PacketBuilder packet = new PacketBuilder(9, 9);
                packet.writeBytes(session.context.rtcCookie);
                new CallbackRelay(session, new CallbackRelay(session, timerCallback, 0), 0).onComplete(0, packet);
            };
            new CallbackRelay(session, write, 0).onComplete(null, rtcCookie, rtcCookieTime);
        }, result);
    }

    public void updateRtc(DKOperationRequest request, byte[] rtcCookie, long rtcCookieTime, TRDeviceActionDelegate delegate) {
        remoteUpdateRtc(request, rtcCookie, rtcCookieTime, new CallbackAdapter(null, delegate, 0));
    }

    /**
     * Sends one host command to the lock of a host session: the reply goes to delegate, and the
     * end of the session to the host session's delegate.
     */
    public void sendHostCommand(TRHostSession hostSession, DKOperationRequest request, byte[] command, TRHostSession.CommandDelegate delegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            new CallbackAdapter(null, delegate, 1).onComplete(error, null);
            return;
        }
        runOperation(request, responseContext(request), (session, timerCallback) -> {
            PacketBuilder packet = new PacketBuilder(15, 15);
            packet.writeBytes(command);
            session.sendPacket(packet, (status, reply) -> {
                new CallbackAdapter(null, delegate, 1).onComplete(status == 0 ? null : new TRError(status), reply);
                timerCallback.onStatus(status);
            });
        }, new SessionErrorHandler(hostSession));
    }

    // Ends a host session: the lock is told to close the connection.
    public void endHostSession(TRHostSession hostSession, DKOperationRequest request, TRHostSession.ErrorDelegate delegate) {
        TRError error = request.validateInputs();
        if (error != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, error, 12));
            return;
        }
        runOperation(request, responseContext(request), (session, timerCallback) -> session.abort(timerCallback),
                new ResultForwarder(new MultiDelegate(hostSession, delegate, 0), 0));
    }

    /**
     * Scans for devices: each change of the nearby list goes to delegate on the main thread. With
     * a timeout, errorDelegate gets its error when it passes.
     */
    public void startDiscovery(TRDiscoveryRequest.TRDiscoveryDelegate delegate, long timeout, TRErrorDelegate errorDelegate) {
        stopDiscovery();
        clearDiscoveryState();
        discoveryDelegate = delegate;
        pendingDelegate = errorDelegate;
        BleScanner scanner = new BleScanner();
        scanner.listener = (s, peripherals) -> onPeripheralsChanged(peripherals);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (leScanner != null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    scanner.onScanResult(result, null);
                }
            };
            leScanner.startScan(scanCallback);
        }
        if (timeout > 0) {
            TimerEntry.startTimer(DISCOVERY_TIMER, timeout, null, new DeviceCompleteHandler(this, 0));
        }
    }

    /**
     * Looks for one device by serial number; not found within timeout, errorDelegate gets the
     * discovery timeout error.
     */
    public void findDevice(String serialNumber, long timeout, TRDeviceDelegate delegate, TRErrorDelegate errorDelegate) {
        startDiscovery(devices -> {
            for (Object device : devices) {
                if (serialNumber.equals(((TRDevice) device).getSerialNumber())) {
                    stopDiscovery();
                    clearDiscoveryState();
                    pendingDelegate = null;
                    CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, device, 3));
                    return;
                }
            }
        }, timeout, errorDelegate);
    }

    // Locks among the scanner's peripherals, each kept while its cached entry has not expired.
    void onPeripheralsChanged(ArrayList peripherals) {
        ArrayList<TRDevice> devices = new ArrayList<>();
        synchronized (nearbyDevices) {
            for (Object peripheral : peripherals) {
                AdvertisementPacket packet = (AdvertisementPacket) peripheral;
                if (packet.deviceId <= 0) {
                    continue;
                }
                TRDevice device = nearbyDevices.get(packet.getKey());
                if (device == null) {
                    device = new TRDevice();
                    nearbyDevices.put(packet.getKey(), device);
                }
                // The scanner makes a new packet for each scan result: a new one is a sighting.
                if (device.advertisement != packet) {
                    device.rssiValues.add(packet.rssi);
                }
                device.advertisement = packet;
                SessionCache cached = new SessionCache();
                cached.timestamp = packet.rssiTime;
                cached.expiresAt = packet.rssiTime + NEARBY_LIFETIME;
                cached.session = device.lastDeviceState;
                synchronized (SessionCache.sessions) {
                    SessionCache.sessions.put(device.getSerialNumber(), cached);
                }
            }
            for (TRDevice device : nearbyDevices.values()) {
                SessionCache cached = SessionCache.getCached(device);
                if (cached != null && cached.expiresAt >= System.currentTimeMillis()) {
                    devices.add(device);
                }
            }
        }
        TRDiscoveryRequest.TRDiscoveryDelegate delegate = discoveryDelegate;
        if (delegate != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(delegate, devices, 15));
        }
    }

    // Stops the scan and the discovery timers.
    public void stopDiscovery() {
        TimerEntry.cancelTimer(DISCOVERY_TIMER);
        TimerEntry.cancelTimer(POST_FLASH_TIMER);
        ScanCallback callback = scanCallback;
        scanCallback = null;
        BluetoothManager manager = callback != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (leScanner != null) {
            leScanner.stopScan(callback);
        }
    }

    // Forgets the discovery's delegate and the devices it found.
    public static void clearDiscoveryState() {
        discoveryDelegate = null;
        synchronized (nearbyDevices) {
            nearbyDevices.clear();
        }
        synchronized (SessionCache.sessions) {
            SessionCache.sessions.clear();
        }
    }

    /**
     * Ends the request in progress: its error delegate gets the error of a non-zero status, or
     * none on success.
     */
    public void finishRequest(int status) {
        if (status != 0) {
            reportError(status);
        } else {
            TRErrorDelegate delegate = this.pendingDelegate;
            this.pendingDelegate = null;
            TRErrorDelegate.safeInvokeOnMainThread(delegate, null);
        }
    }

    public interface TRErrorDelegate {
        static void safeInvoke(TRErrorDelegate delegate, TRError error) {
            ErrorMapper.notifyError(error, delegate);
        }

        static void safeInvokeOnMainThread(TRErrorDelegate delegate, TRError error) {
            if (delegate != null) {
                postSafely(new ErrorNotifier(delegate, error, 0));
            }
        }

        void onComplete(TRError error);
    }

    public interface DKUpdateRtcCompleteDelegate {
        void onComplete(DKRemoteUpdateRtcResponse response);
    }

    public interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean success, TRError error);
    }

    public interface TRReadBrokerConfigDelegate {
        void onComplete(TRBrokerConfig config, TRError error);
    }

    public interface DKImportFirmwareDelegate {
        static void safeInvokeOnMainThread(DKImportFirmwareDelegate delegate, TRFirmwareSet set, TRError error) {
            if (delegate != null) {
                postSafely(new DelegateNotifier(delegate, set, error, 2));
            }
        }

        void onComplete(TRFirmwareSet set, TRError error);
    }

    public interface TRFlashCompletionDelegate {
        void onFlashComplete(TRDeviceFlashRequest request, TRError error);
    }

    public interface TRInstallCompletionDelegate {
        void onInstallComplete(TRDeviceInstallRequest request, TRError error);
    }

    public interface TRMeteringDelegate extends ListCompleteDelegate {
    }

    public interface TRPayloadCompletionDelegate {
        void onPayloadComplete(TRPayloadRequest request, TRError error);
    }

    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    public interface DKPrimaryOpenDelegate {
        void onComplete(DKPrimaryOpenResponse response);
    }

    public interface DKSecondaryOpenDelegate {
        void onComplete(DKSecondaryOpenResponse response);
    }

    public interface DKReadAuditLogCompleteDelegate {
        static void safeInvokeOnMainThread(DKReadAuditLogCompleteDelegate delegate, DKReadAuditLogResponse response) {
            if (delegate != null) {
                postSafely(new DelegateDispatcher(delegate, response, 6));
            }
        }

        void onComplete(DKReadAuditLogResponse response);
    }

    public interface DKReadConfigDelegate {
        void onComplete(DKReadConfigResponse response);
    }

    public interface DKWriteConfigDelegate {
        void onComplete(DKWriteConfigResponse response);
    }

    public interface TRFlashProgressDelegate {
        static void safeInvokeOnMainThread(TRFlashProgressDelegate delegate, TRDeviceFlashRequest request) {
            if (delegate != null) {
                postSafely(new DelegateDispatcher(delegate, request, 10));
            }
        }

        void onFlashProgress(TRDeviceFlashRequest request);
    }

    public interface TRInstallProgressDelegate {
        void onInstallProgress(TRDeviceInstallRequest request);
    }

    public interface TRLongDelegate {
        void onComplete(Long value, TRError error);
    }

    public interface TRDeviceListDelegate extends ListCompleteDelegate {
    }

    public interface DKReadAuditLogProgressDelegate extends AuditLogListener {
        static void safeInvokeOnMainThread(DKReadAuditLogProgressDelegate delegate, int total) {
            if (delegate != null) {
                CommonUtils.runOnMainThread(() -> AuditLogListener.notifyTotalAuditLogRead(delegate, total));
            }
        }
    }
}
