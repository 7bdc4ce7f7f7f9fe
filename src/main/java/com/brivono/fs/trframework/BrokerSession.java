package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import ble.ActionResult;
import callbacks.CallbackTask;
import events.SessionEvent;
import handlers.DispatchHandler;

/**
 * One connection to a lock ("broker"): it connects through the peripheral's BleDeviceSession,
 * turns on notifications, agrees the MTU, sends StartConnection and then runs the operation's step.
 * Commands go out as frames on the tx characteristic and replies come back as notified frames
 * (CharacteristicHandler reassembles them). The session ends once, handing its DeviceState to the
 * request handler.
 *
 * Frame layout (both ways; our own choice, the files fix only the receive side): two header bytes,
 * the low 12 bits the total size of the message and the high 4 bits the index of the frame, then
 * at most getPacketSize() bytes placed at index * getPacketSize().
 */
public class BrokerSession implements ReceiveCallback, DeviceOperationListener {
    // The service the lock advertises (AdvertisementPacket checks A7FE). The characteristic
    // numbers are not in the files; these are the project's own.
    public static final UUID SERVICE_UUID = UuidUtils.toBluetoothUuid("A7FE");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UuidUtils.toBluetoothUuid("A7F1");
    public static final UUID TX_CHARACTERISTIC_UUID = UuidUtils.toBluetoothUuid("A7F2");
    public static final UUID DATA_CHARACTERISTIC_UUID = UuidUtils.toBluetoothUuid("A7F3");
    public static final UUID KEY_CHARACTERISTIC_UUID = UuidUtils.toBluetoothUuid("A7F4");

    // Statuses of our own for a reply that never came and a link that could not be set up.
    public static final int STATUS_NO_REPLY = 39428;
    public static final int STATUS_CONNECT_FAILED = 39424;

    static final int STATE_CONNECTING = 1;
    static final int STATE_SETUP = 3;
    static final int STATE_KEY = 4;
    static final int STATE_STARTING = 5;
    static final int STATE_RUNNING = 6;
    static final int STATE_ENDING = 7;
    static final int STATE_DISCONNECTED = 10;

    public static final int REQUESTED_MTU = 185;
    public static final long MISSING_PACKET_MILLIS = 300;

    public final BrokerSessionContext context = new BrokerSessionContext();
    public DeviceState deviceState;
    public final DeviceRecord record = new DeviceRecord();
    public final BleDevice device = new BleDevice();
    public final AdvertisementPacket packet;
    public final SessionObserver observer = new SessionObserver();
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic txCharacteristic;
    public BluetoothGattCharacteristic dataCharacteristic;
    public BluetoothGattCharacteristic keyCharacteristic;
    public int receivedByteCount;
    public int receivedPacketMask;
    public byte[] receiveBuffer;
    public ReceiveCallback receiveCallback;
    public int missingPacketCount;
    public int pendingStatus;
    public boolean timedOut;
    // told once of this session when its connection completes (app.bridge.CallbackAdapter)
    public SessionAcceptor acceptor;
    public int state;

    private SessionStepDelegate step;
    private RequestHandler handler;
    private TRBrokerSession.BrokerMessageResponseDelegate pendingDelegate;
    private boolean ended;
    private boolean connected;
    private CallbackTask disconnectCallback;

    public BrokerSession(AdvertisementPacket packet) {
        this.packet = packet;
    }

    // ---- statics the callbacks use ----

    public static void complete(int status, StatusCallback callback) {
        StatusCallback.notifySafely(callback, status);
    }

    public static void notifyResponse(ByteResponseCallback callback, int status, byte[] response) {
        try {
            callback.onResponse(status, response);
        } catch (Exception e) {
            // a failing callback must not break the receive path
        }
    }

    public static void notifyResponse(TRBrokerSession.BrokerMessageResponseDelegate delegate, int status, Object response) {
        try {
            delegate.onComplete(status, response);
        } catch (Exception e) {
            // a failing delegate must not break the receive path
        }
    }

    // The MTU step is over, whether the MTU was agreed or not.
    public static void completeMtuExchange(ResultCallback callback) {
        callback.onComplete();
    }

    // A repeated command ends at its first non-zero status (no more records to read).
    public static void failCommand(ResultCallback callback) {
        callback.onComplete();
    }

    // ---- the operation ----

    /**
     * Runs one operation: connect, set up, StartConnection, then step.onStep. Whatever happens,
     * handler.handle gets the final DeviceState once.
     */
    public void start(Context appContext, OperationContext operation, TRResponseContext responseContext, SessionStepDelegate step, RequestHandler handler) {
        this.step = step;
        this.handler = handler;
        this.ended = false;
        this.connected = false;
        this.timedOut = false;
        this.pendingStatus = 0;
        this.pendingDelegate = null;
        this.receiveCallback = null;
        DeviceState deviceState = new DeviceState();
        deviceState.metrics = new ConnectionStatistics();
        deviceState.session = responseContext;
        deviceState.operation = operation;
        deviceState.mtu = 23;
        this.deviceState = deviceState;
        device.statistics = deviceState.metrics;
        deviceState.metrics.sessionTime.markStart(true);
        TimerEntry.startTimer(timerName("SessionTimer"), operation.timeout, null, new TimerCallbackHandler(this, 0));
        setState(STATE_CONNECTING);
        deviceState.metrics.connectAttempts++;
        deviceState.metrics.connectTime.markStart(true);
        BleDeviceSession gattSession = UuidUtils.getOrCreate(packet);
        if (gattSession == null) {
            abort(STATUS_CONNECT_FAILED);
            return;
        }
        gattSession.connect(appContext, operation.timeout, this);
    }

    public TRDevice getDevice() {
        TRResponseContext responseContext = deviceState != null ? deviceState.session : null;
        return responseContext != null ? responseContext.device : null;
    }

    @Override
    public void onSessionOpened(BleGatt gatt) {
        connected = true;
        deviceState.metrics.connectTime.markEnd(true);
        deviceState.metrics.serviceDiscoveryAttempts++;
        deviceState.metrics.serviceDiscoveryTime.markStart(true);
        gattSession().discoverServices(stepTimeout(), (g, r) -> onServicesDiscovered(g, r));
    }

    @Override
    public void onSessionRequest(BleGatt gatt, ActionResult result) {
        CallbackTask callback = disconnectCallback;
        disconnectCallback = null;
        if (callback != null) {
            callback.onCompletion(gatt, result);
            return;
        }
        // The link went down before the session ended it.
        deviceState.outcome = result;
        if (!ended) {
            ended = true;
            if (deviceState.exitCode == 0) {
                deviceState.exitCode = timedOut ? STATUS_NO_REPLY : STATUS_CONNECT_FAILED;
            }
        }
        setState(STATE_DISCONNECTED);
    }

    // Services found: pick the characteristics and turn on the notify one.
    final void onServicesDiscovered(BleGatt gatt, ActionResult result) {
        deviceState.metrics.serviceDiscoveryTime.markEnd(true);
        BleDeviceSession gattSession = gattSession();
        BluetoothGattService service = result == null && gattSession.gatt != null ? gattSession.gatt.getService(SERVICE_UUID) : null;
        if (service != null) {
            notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
            dataCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
            keyCharacteristic = service.getCharacteristic(KEY_CHARACTERISTIC_UUID);
        }
        if (service == null || notifyCharacteristic == null || txCharacteristic == null || dataCharacteristic == null) {
            deviceState.lastOutcome = result;
            abort(39468);
            return;
        }
        setState(STATE_SETUP);
        deviceState.metrics.characteristicSetupAttempts++;
        deviceState.metrics.characteristicSetupTime.markStart(true);
        long timeout = stepTimeout();
        RetryCompletion completion = new RetryCompletion(this, new TimerCallbackHandler(this, 1), timeout, true);
        gattSession.setNotifyState(notifyCharacteristic, true, timeout, new CharacteristicHandler(this, 0), (g, d, r) -> completion.onCompletion(g, r));
    }

    /**
     * Turns on notifications of a characteristic: values go to valueHandler, the outcome to
     * completion. token is the timeout of the descriptor write.
     */
    public void writeData(BleGatt gatt, BluetoothGattCharacteristic characteristic, long token, boolean enable, CharacteristicHandler valueHandler, DispatchHandler completion) {
        gattSession().setNotifyState(characteristic, enable, token, valueHandler, (g, d, r) -> completion.onCompletion(g, r));
    }

    /**
     * Notifications are on: agree the MTU next. The MTU step reports through a stage gate
     * (CallbackRelay kind 1) that aborts on failure and proceeds otherwise.
     */
    public void retrySetup(BleGatt gatt, StatusCallback next) {
        deviceState.metrics.endCharacteristicSetupTimer();
        gattSession().requestMtu(REQUESTED_MTU, stepTimeout(), new MultiDelegate(this, new CompletionAdapter(0, next), 0));
    }

    public void continueConnection() {
        proceed(null);
    }

    /**
     * Goes on to the next stage: after the setup the key read (tethering), then StartConnection,
     * after StartConnection the operation's step.
     */
    public void proceed(StatusCallback callback) {
        if (ended) {
            return;
        }
        switch (state) {
            case STATE_SETUP: {
                setState(STATE_KEY);
                readTetheringKey(packet, new CompletionAdapter(2, new CallbackRelay(this, callback, 1)));
                return;
            }
            case STATE_KEY: {
                setState(STATE_STARTING);
                deviceState.metrics.authenticateTime.markStart(true);
                prepareSessionCommand(new BrokerCallback(this, new CallbackRelay(this, callback, 1), 0));
                return;
            }
            case STATE_STARTING: {
                deviceState.metrics.authenticateTime.markEnd(true);
                record.family = deviceState.familyCode;
                record.model = deviceState.productCode;
                device.model = deviceState.productCode;
                device.revision = deviceState.firmwareVersion;
                setState(STATE_RUNNING);
                step.onStep(this, new TimerCallback(this, 4));
                return;
            }
            default:
                StatusCallback.notifySafely(callback, 0);
        }
    }

    // The step is done; the operation's own chain (prepareOperation, backreads) ends it.
    public void continueSession() {
        new OperationCallback(this, deviceState.operation.request, 0).onStatus(0);
    }

    public void runStep(StatusCallback step) {
        step.onStatus(0);
    }

    public void prepareOperation(OperationCallback callback) {
        callback.onStatus(0);
    }

    public void failOperation(int status) {
        finish(status);
    }

    public void finishOperation() {
        finish(0);
    }

    public void prepareCommand(BrokerCallback callback) {
        callback.onComplete(0, createStartPacket());
    }

    // StartConnection; its reply is taken in by CallbackRelay, which reports to the callback's
    // own status callback.
    public void prepareSessionCommand(BrokerCallback callback) {
        sendPacket(createStartPacket(), new CallbackRelay(this, callback.callback, 0));
    }

    public void prepareDownload(BrokerCallback callback) {
        callback.onComplete(0, new PacketBuilder(16, 16));
    }

    public PacketBuilder createStartPacket() {
        return new PacketBuilder(1, 1);
    }

    public void loadSessionKey(TimerCallback callback) {
        context.sessionKey = context.baseKey;
        callback.onStatus(0);
    }

    public void readTetheringKey(BleGatt gatt, ResultCallback callback) {
        callback.onComplete();
    }

    public void readConfig(BrokerConfigCallback callback) {
        TRBrokerConfig config = new TRBrokerConfig();
        StatusCallback done = new CallbackAdapter(callback, config, 0);
        // In turn: the detail block, module info with access code and timed accesses, the advanced
        // beacon block, the component versions, then the steps' own chain (iBeacon properties,
        // Upi, test stamp, iBeacon MAC, identifier, Bluetooth MAC). A non-zero status ends it.
        BrokerConfigStep rest = new BrokerConfigStep(2, config, done, this);
        StatusCallback versions = status -> {
            if (status != 0) {
                done.onStatus(status);
                return;
            }
            PacketBuilder command = new PacketBuilder(19, 19);
            command.writeByte(0);
            sendPacket(command, new callbacks.CountCallback(0, new BrokerConfigStep(config, rest, this)));
        };
        StatusCallback beacon = status -> {
            if (status != 0) {
                done.onStatus(status);
            } else {
                readRegion(MemoryRegion.AdvancedBeaconInfo, new DeviceInfoReadCallback(MemoryRegion.AdvancedBeaconInfo, config, versions, 0));
            }
        };
        StatusCallback moduleInfo = status -> {
            if (status != 0) {
                done.onStatus(status);
            } else {
                readRegion(MemoryRegion.ModuleInfo, new AccessScheduleReader(MemoryRegion.ModuleInfo, false, config, beacon));
            }
        };
        ResponseDelegate details = new CharacteristicReadCallback(MemoryRegion.LockCalibration, config, moduleInfo, 1);
        // The detail block as read is kept as configData, so a write of this config sends it
        // back with SendConfiguration (own choice: no command in the files reads configData).
        readRegion(MemoryRegion.LockCalibration, (status, response) -> {
            config.configData = status == 0 ? response : null;
            details.onResponse(status, response);
        });
    }

    public void writeConfig(byte[] configData, StatusCallback callback) {
        PacketBuilder command = new PacketBuilder(3, 3);
        command.writeBytes(configData);
        sendCommand(command, callback);
    }

    public void applyBrokerTime(long brokerTime) {
        device.timestamp = brokerTime;
    }

    // Passes a status through, keeping it as the status the session would end with now.
    public int resolveStatus(int status) {
        pendingStatus = status;
        return status;
    }

    public int parseStartConnectionSubCommand(byte[] frame) {
        return resolveStatus(0);
    }

    // ---- sending ----

    public void sendCommand(PacketBuilder command, StatusCallback callback) {
        sendLegacyCommand(command, new CompletionAdapter(1, callback));
    }

    /**
     * Sends command `command` with the running index n (and payload); each success sends the next
     * index, and the first non-zero status ends the series through callback. Each reply is one
     * record of the lock's log, taken in by BrokerCallback's record step (mode 1 sends, mode 2 reads).
     */
    public void sendCommand(int command, int n, byte[] payload, ResultCallback callback) {
        PacketBuilder packet = new PacketBuilder(command, command);
        packet.writeByte(n);
        if (payload != null) {
            packet.writeBytes(payload);
        }
        new BrokerCallback(this, new RetryCallback(this, callback, command, n, payload), 1).onComplete(0, packet);
    }

    public void sendCommandWithResponse(PacketBuilder command, CallbackTask callback) {
        sendPacket(command, callback);
    }

    public void sendPacket(PacketBuilder command, ByteResponseCallback callback) {
        sendLegacyCommand(command, callback);
    }

    public void sendLegacyCommand(PacketBuilder command, ByteResponseCallback callback) {
        if (command == null) {
            notifyResponse(callback, 39679, null);
            return;
        }
        sendMessage(command, new BrokerResponseAdapter(callback, 0));
    }

    /**
     * Sends one command and waits for its reply: the reply's frames are reassembled by
     * CharacteristicHandler, decoded, checked against the command by CallbackAdapter and handed to
     * delegate.
     */
    public void sendMessage(PacketBuilder command, TRBrokerSession.BrokerMessageResponseDelegate delegate) {
        context.header = command;
        pendingDelegate = delegate;
        receivedByteCount = 0;
        receivedPacketMask = 0;
        receiveCallback = this;
        deviceState.lastCommand = command.type;
        TimeSpan commandTime = new TimeSpan();
        commandTime.markStart(true);
        deviceState.metrics.brokerCommandTimes.add(commandTime);
        TimerEntry.startTimer(timerName("ReceiveWatchdog"), stepTimeout(), null, new TimerCallback(this, 2));
        writeFrames(encodePayload(command.toByteArray()), 0);
    }

    public void writeMemory(long address, byte[] data, StatusCallback callback) {
        PacketBuilder command = new PacketBuilder(8, 8);
        writeAddress(command, address);
        command.writeBytes(data);
        sendCommand(command, callback);
    }

    /**
     * ReadMemory: the address (4 bytes, little-endian) and the size; the reply is 64 and the bytes,
     * an error comes as ReadMemoryError (66) and its code.
     */
    public void readRegion(MemoryRegion region, ResponseDelegate callback) {
        PacketBuilder command = new PacketBuilder(6, 7);
        writeAddress(command, region.address);
        command.writeByte(region.size);
        sendPacket(command, new ReadMemoryCallback(this, region.address, region.size, callback));
    }

    private static void writeAddress(PacketBuilder command, long address) {
        for (int i = 0; i < 4; i++) {
            command.writeByte((int) (address >> (8 * i)) & 255);
        }
    }

    /**
     * Sends the frames from index on, one at a time, and reports the status of the last write to
     * next.
     */
    public void continueFlash(ArrayList frames, long index, long total, long lastReport, long interval, FlashProgress progress, StatusCallback next) {
        if (index < total) {
            PacketBuilder frame = new PacketBuilder((byte[]) frames.get((int) index));
            sendCommand(frame, new FlashProgressStep(this, next, index, lastReport, interval, progress, total, frames));
        } else {
            next.onStatus(0);
        }
    }

    public void readCharacteristics(ArrayList characteristics) {
        if (characteristics.isEmpty()) {
            return;
        }
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristics.remove(0);
        gattSession().read(characteristic, stepTimeout(), (g, c, r) -> readCharacteristics(characteristics));
    }

    public byte[] encodePayload(byte[] payload) {
        return payload;
    }

    private void writeFrames(byte[] message, int index) {
        int size = getPacketSize();
        int offset = index * size;
        if (ended || offset >= message.length) {
            return;
        }
        int length = Math.min(size, message.length - offset);
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) message.length;
        frame[1] = (byte) (((message.length >> 8) & 15) | (index << 4));
        System.arraycopy(message, offset, frame, 2, length);
        deviceState.metrics.txTotalPackets++;
        gattSession().write(txCharacteristic, frame, stepTimeout(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (g, c, r) -> {
            if (r != null) {
                failReceive();
            } else {
                writeFrames(message, index + 1);
            }
        });
    }

    // ---- receiving ----

    public int getPacketSize() {
        return deviceState.mtu - 5;
    }

    /**
     * The reply is whole (CharacteristicHandler): decode it and check it against the command.
     */
    @Override
    public void onComplete(TRError error, byte[] response) {
        receivedByteCount = 0;
        receivedPacketMask = 0;
        deviceState.metrics.endLastBrokerCommand();
        decodeResponse(response, new CallbackAdapter(this, takeDelegate(), 0));
    }

    public void decodeResponse(byte[] response, CallbackAdapter callback) {
        notifyResponse(callback, 0, response);
    }

    public void parseResponse(byte[] response, TRBrokerSession.BrokerMessageResponseDelegate delegate) {
        notifyResponse(delegate, 0, response);
    }

    // The receive broke off: the command gets the status of a missing reply.
    public void failReceive() {
        TimerEntry.cancelTimer(timerName("ReceiveWatchdog"));
        receiveCallback = null;
        TRBrokerSession.BrokerMessageResponseDelegate delegate = takeDelegate();
        if (delegate != null) {
            new CallbackAdapter(this, delegate, 0).onResponse(0, null);
        }
    }

    public void startMissingPacketTimer() {
        TimerEntry.startTimer(timerName("MissingPacketTimer"), MISSING_PACKET_MILLIS, null, new TimerCallback(this, 0));
    }

    /**
     * Frames are missing: ask the lock to send again every frame not in the received mask.
     */
    public void onTimerFired() {
        if (receiveCallback == null || ended) {
            return;
        }
        deviceState.metrics.rxMissedPacketRequestCount++;
        byte[] request = {(byte) receivedPacketMask, (byte) (receivedPacketMask >> 8)};
        gattSession().write(dataCharacteristic, request, stepTimeout(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (g, c, r) -> { });
    }

    public void handleEvent(SessionEvent event) {
        // 15: the reply did not come in time
        if (event.code == 15) {
            receiveCallback = null;
            TimerEntry.cancelTimer(timerName("MissingPacketTimer"));
            TRBrokerSession.BrokerMessageResponseDelegate delegate = takeDelegate();
            if (delegate != null) {
                new CallbackAdapter(this, delegate, 0).onResponse(STATUS_NO_REPLY, null);
            }
        }
    }

    private TRBrokerSession.BrokerMessageResponseDelegate takeDelegate() {
        TRBrokerSession.BrokerMessageResponseDelegate delegate = pendingDelegate;
        pendingDelegate = null;
        return delegate;
    }

    // ---- ending ----

    public void finish(int status) {
        endSession(status, false);
    }

    public void cleanup() {
        finish(0);
    }

    public void abort(int status) {
        endSession(status, true);
    }

    public void abort(StatusCallback callback) {
        sendCommand(new PacketBuilder(4, 4), callback);
    }

    public void resetSession() {
        context.counter = 0;
    }

    public void closeSession() {
        context.active = false;
    }

    public void handleError(StatusCallback callback) {
        StatusCallback.notifySafely(callback, 0);
    }

    /**
     * Ends the operation with status: the timers stop and the link is closed; the result goes out
     * once the link is down (setState 10).
     */
    public void endSession(int status, boolean immediate) {
        if (ended) {
            return;
        }
        ended = true;
        deviceState.exitCode = status;
        pendingStatus = status;
        shutdown(new CallbackTask(new TimerCallbackHandler(this, 0), 21));
    }

    public void shutdown(CallbackTask callback) {
        if (!ended) {
            ended = true;
            deviceState.exitCode = STATUS_NO_REPLY;
        }
        cancelTimers();
        setState(STATE_ENDING);
        deviceState.metrics.disconnectTime.markStart(true);
        BleDeviceSession gattSession = gattSession();
        if (gattSession != null && gattSession.gatt != null && connected) {
            disconnectCallback = callback;
            gattSession.disconnect();
            return;
        }
        // Never connected: nothing will report the link down, so the end is now.
        if (gattSession != null) {
            gattSession.disconnect();
        }
        callback.onCompletion(packet, null);
    }

    public void setState(int state) {
        this.state = state;
        if (state == STATE_DISCONNECTED && handler != null) {
            RequestHandler handler = this.handler;
            this.handler = null;
            cancelTimers();
            deviceState.releaseResources();
            handler.handle(this, deviceState);
        }
    }

    private void cancelTimers() {
        TimerEntry.cancelTimer(timerName("SessionTimer"));
        TimerEntry.cancelTimer(timerName("ReceiveWatchdog"));
        TimerEntry.cancelTimer(timerName("MissingPacketTimer"));
        TimerEntry.cancelTimer(timerName("ResendMissingPacketsThrottle"));
    }

    // ---- helpers ----

    private String timerName(String what) {
        return String.format(Locale.US, "%s_%s", packet.getIdentifier(), what);
    }

    private BleDeviceSession gattSession() {
        return UuidUtils.getOrCreate(packet);
    }

    // How long one GATT step or one reply may take.
    private long stepTimeout() {
        return deviceState.session.timeout;
    }
}
