/*
 * Specializes BrokerSession for tethered sessions keyed by a value read from a GATT
 * characteristic. readTetheringKey fills tetheringKey; beginSession then copies it into the shared
 * context with mode 3, marks the context active, draws a fresh 16-byte nonce and hands a status to
 * a StartCommandCallback, which for prepareCommand goes on to sendPrepareCommand to derive
 * per-session keys and build the prepare packet. loadSessionKey uses the same key as the session
 * key, and payloads pass through AppHelper with the context. Starting a session while the key is
 * null ends with status 39425.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import java.security.SecureRandom;

public final class TetheringBrokerSession extends BrokerSession {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Cleared at the start of every readTetheringKey; beginSession and loadSessionKey copy
     * whatever value it holds when they run.
     */
    public byte[] tetheringKey = null;

    public TetheringBrokerSession(AdvertisementPacket advertisementPacket) {
        super(advertisementPacket);
    }

    @Override
    public final void decodeResponse(byte[] response, CallbackAdapter callbackAdapter) {
        // The decoded error and data are passed on together in a single notifyResponse call.
        codec.DecodeResult result = helpers.AppHelper.decodeSessionMessage(this.context, response);
        BrokerSession.notifyResponse(callbackAdapter, result.error, result.data);
    }

    @Override
    public final byte[] encodePayload(byte[] payload) {
        BrokerSessionContext context = this.context;
        // command code 48 is sent without encoding
        return context.header.type == 48 ? payload : helpers.AppHelper.encodeSessionMessage(context, payload);
    }

    @Override
    public final void prepareSessionCommand(BrokerCallback brokerCallback) {
        // Always starts a fresh session with a variant-0 callback, unlike prepareCommand, which
        // reuses an existing session when the device state has one.
        beginSession(new StartCommandCallback(this, brokerCallback, 0));
    }

    @Override
    public final int parseStartConnectionSubCommand(byte[] frame) {
        int status;
        // Cleared first so a frame that yields no id never leaves an id from an earlier frame in
        // place.
        this.deviceState.tetheringId = null;
        int result = 0;
        // An empty frame, or tethering not enabled for the operation, gives resolveStatus(0). With
        // tethering enabled the result is 39676 when an id was taken from the frame, otherwise
        // 39477 with a log line: sub-command 56 in a frame of 10 or more bytes takes the first
        // path, and a shorter frame or any other sub-command the second.
        if (frame.length >= 1) {
            int subCommand = frame[0] & 255;
            DeviceState deviceState = this.deviceState;
            if (deviceState.operation.request.tetheringEnabled) {
                if (subCommand != 56 || frame.length < 10) {
                    status = 0;
                } else {
                    deviceState.tetheringId = com.evrivo.developmentkit.ByteUtils.subArray(2, 8, frame);
                    status = 39676;
                }
                if (this.deviceState.tetheringId == null) {
                    TRFramework.log(TetheringBrokerSession.class, "parseStartConnectionSubCommand", "Failed to obtain tethering ID! SubCommand: " + Integer.toHexString(subCommand) + ", frame: " + helpers.AppHelper.toHex(frame));
                    status = 39477;
                }
                result = status;
            }
        }
        return resolveStatus(result);
    }

    @Override
    public final PacketBuilder createStartPacket() {
        PacketBuilder packetBuilder = new PacketBuilder(12, 12);
        byte identifierByte = this.context.identifierByte;
        // Room for one byte is ensured before writing at index size, and size is advanced
        // afterwards so the byte counts as written and a later write does not overwrite it.
        packetBuilder.ensureCapacity(1);
        int length = packetBuilder.size;
        packetBuilder.buffer[length] = identifierByte;
        packetBuilder.size = length + 1;
        return packetBuilder;
    }

    @Override
    public final void loadSessionKey(TimerCallback timerCallback) {
        // Completes synchronously with status 0 even when the key is null.
        this.context.sessionKey = this.tetheringKey;
        timerCallback.onStatus(0);
    }

    public final void sendPrepareCommand(TRBrokerSession.PrepareCommandDelegate prepareCommandDelegate, byte[] payload) {
        PacketBuilder packetBuilder = new PacketBuilder(1, 1);
        BrokerSessionContext context = this.context;
        // Written in order: mode code, identifier, nonce, then the payload encoded with the
        // session context.
        packetBuilder.writeByte(SessionMode.toCode(context.mode));
        packetBuilder.writeBytes(null);
        packetBuilder.writeBytes(context.identifier);
        packetBuilder.writeBytes(context.nonce);
        // Counter and both derived keys are set on the context before encodeSessionMessage is
        // called with that context. keyNonce mixes the tethering key with the nonce; combinedKey
        // first mixes the base key with the tethering key, then mixes that result with the nonce.
        context.counter = 0;
        context.keyNonce = com.evrivo.developmentkit.ByteUtils.deriveKey(context.tetheringKey, context.nonce);
        context.combinedKey = com.evrivo.developmentkit.ByteUtils.deriveKey(com.evrivo.developmentkit.ByteUtils.deriveKey(context.baseKey, context.tetheringKey), context.nonce);
        packetBuilder.writeBytes(helpers.AppHelper.encodeSessionMessage(context, payload));
        // Success is reported with the built packet; this method has no failure path of its own.
        prepareCommandDelegate.onComplete(0, packetBuilder);
    }

    public final void beginSession(StartCommandCallback startCommandCallback) {
        BrokerSessionContext context = this.context;
        // Context state is set before the key check, so even a start that fails leaves mode 3,
        // active set to true and a new nonce on the context.
        context.mode = 3;
        context.active = true;
        context.tetheringKey = this.tetheringKey;
        byte[] nonce = new byte[16];
        // A new random nonce on every start, so the keys derived in sendPrepareCommand differ from
        // one session to the next.
        new SecureRandom().nextBytes(nonce);
        context.nonce = nonce;
        if (context.tetheringKey != null) {
            TetheringManager.getInstance().getClass();
            throw null;
        }
        startCommandCallback.onStatus(39425);
    }

    @Override
    public final void prepareOperation(OperationCallback operationCallback) {
        // No preparation is needed here, so the operation chain proceeds at once.
        operationCallback.onStatus(0);
    }

    @Override
    public final void prepareCommand(BrokerCallback brokerCallback) {
        DeviceState deviceState = this.deviceState;
        // A missing device state is treated like having no existing session.
        if (deviceState == null || deviceState.existingSession == null) {
            beginSession(new StartCommandCallback(this, brokerCallback, 1));
        } else {
            super.prepareCommand(brokerCallback);
        }
    }

    @Override
    public final void readTetheringKey(BleGatt bleGatt, ResultCallback readCallback) {
        // Cleared before anything else so a failed or skipped read leaves no key from an earlier
        // read.
        this.tetheringKey = null;
        BluetoothGattCharacteristic characteristic = this.keyCharacteristic;
        if (characteristic == null) {
            readCallback.onComplete();
            return;
        }
        // The watchdog timeout comes from the current operation, so deviceState and its operation
        // must be set before this call.
        long timeout = this.deviceState.operation.timeout;
        CharacteristicValueHandler characteristicValueHandler = new CharacteristicValueHandler(this, readCallback);
        BleDeviceSession deviceSession = UuidUtils.getOrCreate(bleGatt);
        if (deviceSession != null) {
            // Registration order is: the pending read keyed by the characteristic, then the
            // watchdog timer, then the read task posted to the main thread, so the first two both
            // exist before the posted task runs.
            String watchdogId = deviceSession.watchdogTimerId(characteristic, "UUBluetoothReadCharacteristicValueWatchdogBucket");
            PendingRead pendingRead = new PendingRead(deviceSession, watchdogId, characteristicValueHandler, 2);
            deviceSession.pendingReads.put(BleDeviceSession.keyFor(characteristic), pendingRead);
            TimerDispatcher timerDispatcher = new TimerDispatcher(deviceSession, 0);
            TimerEntry.startTimer(watchdogId, timeout, deviceSession.timerGroup, timerDispatcher);
            com.evrivo.developmentkit.CommonUtils.runOnMainThread(new tasks.CharacteristicTask(deviceSession, characteristic, 5, 0));
        } else {
            // No GATT session to read with: the read ends at once and the key stays null.
            readCallback.onComplete();
        }
    }
}
