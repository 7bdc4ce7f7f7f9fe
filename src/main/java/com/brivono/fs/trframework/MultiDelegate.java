/*
 * Serves as one callback object for many asynchronous framework operations. Each instance holds a
 * kind code, a target and a payload, and whichever callback method runs casts target and payload
 * to the types its operation expects. Only onResult switches on kind; every other method assumes
 * its own types, so an instance must be built with objects that match the callback it is handed
 * to, or a cast throws ClassCastException. Results arrive here from the BLE and broker layers,
 * update shared state such as caches, arrays and device state, and go on to delegates, often
 * posted through CommonUtils.runOnMainThread.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ActionResult;
import com.evrivo.developmentkit.ByteUtils;
import com.evrivo.developmentkit.CommonUtils;
import firmware.VersionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import helpers.AppHelper;

public final class MultiDelegate implements ByteResponseCallback, SessionResultCallback, SessionStepDelegate, CompletionCallback, VersionCallback, TRFramework.DKWriteConfigDelegate,
        TRFramework.DKReadConfigDelegate, TRBrokerSession.BrokerMessageResponseDelegate, UUTimer.TimerDelegate,
        TRBrokerSession.PrepareCommandDelegate, CommandProcessor {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Prepare step result: a nonzero status goes straight to the delegate with a null builder,
     * while status 0 sends the built packet bytes through sendPrepareCommand with the same
     * delegate.
     */
    @Override
    public final void onComplete(int i, PacketBuilder packetBuilder) {
        TetheringBrokerSession tetheringBrokerSession = (TetheringBrokerSession) this.target;
        TRBrokerSession.PrepareCommandDelegate prepareCommandDelegate = (TRBrokerSession.PrepareCommandDelegate) this.payload;
        int flag = TetheringBrokerSession.DEFAULT_FLAG;
        tetheringBrokerSession.getClass();
        if (i != 0) {
            prepareCommandDelegate.onComplete(i, null);
        } else {
            tetheringBrokerSession.sendPrepareCommand(prepareCommandDelegate, packetBuilder.toByteArray());
        }
    }

    @Override
    public final void onComplete(DKReadConfigResponse dKReadConfigResponse) {
        TRFramework tRFramework = (TRFramework) this.target;
        TRFramework.TRReadBrokerConfigDelegate tRReadBrokerConfigDelegate = (TRFramework.TRReadBrokerConfigDelegate) this.payload;
        tRFramework.getClass();
        TRBrokerConfig brokerConfig = dKReadConfigResponse.getBrokerConfig();
        TRError error = dKReadConfigResponse.getError();
        // The config and the error reach the delegate in one notification posted through CommonUtils.runOnMainThread.
        CommonUtils.runOnMainThread(new DelegateNotifier(tRReadBrokerConfigDelegate, brokerConfig, error, 0));
    }

    /**
     * The response's error field, null or not, is posted to the error delegate on the main thread
     * through ErrorNotifier.
     */
    @Override
    public final void onComplete(DKWriteConfigResponse dKWriteConfigResponse) {
        TRFramework tRFramework = (TRFramework) this.target;
        TRFramework.TRErrorDelegate tRErrorDelegate = (TRFramework.TRErrorDelegate) this.payload;
        tRFramework.getClass();
        TRError responseError = dKWriteConfigResponse.error;
        CommonUtils.runOnMainThread(new ErrorNotifier(tRErrorDelegate, responseError, 0));
    }

    /**
     * Device time read: with status 0 and a byte[] of at least 4 bytes, sessionCache.timestamp is
     * decoded from offset 0. Any other object type, a shorter array or a failing status leaves the
     * timestamp as it was. finishRequest runs with the status in every case, so a 3-byte reply
     * with status 0 still finishes the request but stores no time.
     */
    @Override
    public final void onComplete(int i, Object obj) {
        TRFramework tRFramework = (TRFramework) this.target;
        SessionCache sessionCache = (SessionCache) this.payload;
        if (i == 0) {
            tRFramework.getClass();
            if (obj instanceof byte[]) {
                byte[] bArr = (byte[]) obj;
                if (bArr.length >= 4) {
                    sessionCache.timestamp = ByteUtils.readDeviceTime(0, bArr);
                }
            }
        }
        tRFramework.finishRequest(i);
    }

    /**
     * kind matters only to onResult; target and payload have no fixed type and are cast by
     * whichever callback runs.
     */
    public MultiDelegate(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void process(BrokerSession brokerSession) {
        DeviceHandler deviceHandler = (DeviceHandler) this.target;
        TRDevice tRDevice = (TRDevice) this.payload;
        deviceHandler.getClass();
        tRDevice.getSerialNumber();
        tRDevice.getDeviceName();
        tRDevice.getSerialNumber();
        throw null;
    }

    /**
     * Only status 0 with a response of exactly 18 bytes updates identifier, taken by
     * ByteUtils.subArray from offset 2. Any other length leaves identifier unchanged, but the
     * status is still reported.
     */
    @Override
    public final void onResponse(int i, byte[] bArr) {
        TRBrokerConfig tRBrokerConfig = (TRBrokerConfig) this.target;
        StatusCallback statusCallback = (StatusCallback) this.payload;
        UUID uuid = BrokerSession.SERVICE_UUID;
        if (i == 0 && bArr != null && bArr.length == 18) {
            tRBrokerConfig.identifier = ByteUtils.subArray(2, 16, bArr);
        }
        // Status 36908 is reported as success.
        statusCallback.onStatus(i == 36908 ? 0 : i);
    }

    /**
     * MTU exchange result: a GATT error or an unknown negotiated MTU falls back to 23, the default
     * BLE ATT MTU, and completes at once. Otherwise the negotiated value, for example 185, is
     * written as one unsigned byte to the TX characteristic under the session timeout, and
     * MtuWriteCallback finishes the exchange.
     */
    @Override
    public final void onCompletion(BleGatt bleGatt, ActionResult gattError) {
        BrokerSession brokerSession = (BrokerSession) this.target;
        ResultCallback resultCallback = (ResultCallback) this.payload;
        SessionObserver observer = brokerSession.observer;
        if (gattError != null) {
            int logLevel = LogSettings.DEFAULT_LEVEL;
            brokerSession.deviceState.mtu = 23;
            observer.getClass();
            BrokerSession.completeMtuExchange(resultCallback);
        } else {
            Integer num = bleGatt.mtu;
            if (num == null) {
                int logLevel = LogSettings.DEFAULT_LEVEL;
                brokerSession.deviceState.mtu = 23;
                observer.getClass();
                BrokerSession.completeMtuExchange(resultCallback);
            } else {
                int intValue = num;
                byte[] bArr = new byte[1];
                ByteUtils.writeUInt8(bArr, 0, intValue);
                AppHelper.toHex(bArr);
                int logLevel = LogSettings.DEFAULT_LEVEL;
                BluetoothGattCharacteristic bluetoothGattCharacteristic = brokerSession.txCharacteristic;
                long timeout = brokerSession.deviceState.session.timeout;
                MtuWriteCallback writeCallback = new MtuWriteCallback(brokerSession, intValue, resultCallback);
                BleDevice device = brokerSession.device;
                device.getClass();
                BleDeviceSession gattClient = UuidUtils.getOrCreate(brokerSession.packet);
                // With no GATT client registered for the device, the write fails at once and the MTU
                // stays 23.
                if (gattClient != null) {
                    gattClient.write(bluetoothGattCharacteristic, bArr, timeout, 2, writeCallback);
                } else {
                    writeCallback.onNotify(bleGatt, bluetoothGattCharacteristic, ActionResult.notConnected());
                }
            }
        }
    }

    /**
     * Slot 0 of the shared array is filled only on a successful read with a non-null version;
     * StatusCallback.notifySafely reports the status either way.
     */
    @Override
    public final void onVersion(TRComponentVersion tRComponentVersion, int i) {
        TRComponentVersion[] tRComponentVersionArr = (TRComponentVersion[]) this.target;
        StatusCallback statusCallback = (StatusCallback) this.payload;
        UUID uuid = BrokerSession.SERVICE_UUID;
        if (i == 0 && tRComponentVersion != null) {
            tRComponentVersionArr[0] = tRComponentVersion;
        }
        StatusCallback.notifySafely(statusCallback, i);
    }

    /**
     * Dispatches on kind: 2 reports to a device operation callback, 3 builds an audit log
     * response, 4 finishes a broker config read, 7 completes a version request, and any other kind
     * ends a host session. Branches 2, 3 and 7 and the default dispatch catch exceptions, so a
     * failing delegate does not escape this callback.
     */
    @Override
    public final void onResult(TRError tRError, DeviceState deviceState) {
        switch (this.kind) {
            case 2: {
                RequestMarker requestMarker = (RequestMarker) this.target;
                TRResponseContext tRResponseContext = (TRResponseContext) this.payload;
                UUID uuid = BrokerSession.SERVICE_UUID;
                TRDevice tRDevice = tRResponseContext.device;
                try {
                    ((DeviceOperationCallback) requestMarker).onResult(tRDevice, tRError, null, null);
                    throw null;
                } catch (Exception e) {
                    int logLevel = LogSettings.level;
                    synchronized (LogSettings.class) {
                    }
                    return;
                }
            }
            case 3: {
                AuditLogContext auditLogContext = (AuditLogContext) this.target;
                TRBrokerConfig[] tRBrokerConfigArr = (TRBrokerConfig[]) this.payload;
                UUID uuid = BrokerSession.SERVICE_UUID;
                TRBrokerConfig tRBrokerConfig = tRBrokerConfigArr[0];
                try {
                    DKReadAuditLogRequest request = (DKReadAuditLogRequest) auditLogContext.request;
                    TRResponseContext tRResponseContext = (TRResponseContext) auditLogContext.responseContext;
                    // The record step left the entries in pendingItems: the last one's Tracking
                    // download tells how far the read got, and each one's Extra download is kept.
                    ArrayList<TRLogEntry> entries = new ArrayList<>(deviceState.pendingItems);
                    ArrayList<Object> extras = new ArrayList<>();
                    for (TRLogEntry entry : entries) {
                        extras.add(entry.extra);
                    }
                    // With no entries, the response carries null tracking and empty entry and
                    // extra lists.
                    DKTracking tracking = entries.isEmpty() ? null : entries.get(entries.size() - 1).tracking;
                    TRFramework.DKReadAuditLogCompleteDelegate.safeInvokeOnMainThread((TRFramework.DKReadAuditLogCompleteDelegate) auditLogContext.delegate,
                            new DKReadAuditLogResponse(request, tRResponseContext.device, tRError, tRBrokerConfig, entries, tracking, extras));
                } catch (Exception e) {
                    int logLevel = LogSettings.level;
                    synchronized (LogSettings.class) {
                    }
                }
                return;
            }
            case 4: {
                BrokerConfigReader brokerConfigReader = (BrokerConfigReader) this.target;
                TRBrokerConfig[] tRBrokerConfigArr = (TRBrokerConfig[]) this.payload;
                UUID uuid = BrokerSession.SERVICE_UUID;
                TRBrokerConfig tRBrokerConfig = tRBrokerConfigArr[0];
                deviceState.getClass();
                // The config comes from slot 0 of the shared array, so whatever fills that slot
                // must do so before this result arrives.
                BrokerConfigReader.finish(brokerConfigReader, tRBrokerConfig, tRError, null);
                return;
            }
            case 7: {
                VersionRequest versionRequest = (VersionRequest) this.target;
                TRComponentVersion[] tRComponentVersionArr = (TRComponentVersion[]) this.payload;
                UUID uuid = BrokerSession.SERVICE_UUID;
                TRComponentVersion tRComponentVersion = tRComponentVersionArr[0];
                try {
                    // onVersion fills slot 0 only on a successful read when it has this same array
                    // as its target; otherwise the request completes with whatever slot 0 already
                    // held.
                    versionRequest.onComplete(tRComponentVersion, tRError);
                } catch (Exception e) {
                    int logLevel = LogSettings.level;
                    synchronized (LogSettings.class) {
                    }
                }
                return;
            }
            default: {
                TRHostSession tRHostSession = (TRHostSession) this.target;
                TRHostSession.ErrorDelegate errorDelegate = (TRHostSession.ErrorDelegate) this.payload;
                HashMap sessions = TRHostSession.sessions;
                tRHostSession.getClass();
                if (errorDelegate != null) {
                    try {
                        // The notification is posted to the main thread, while completed is set
                        // right away, so the host session may be marked complete before the
                        // delegate runs. With no delegate it is still marked complete.
                        CommonUtils.runOnMainThread(new DelegateDispatcher(errorDelegate, tRError, 12));
                    } catch (Exception e) {
                    }
                }
                tRHostSession.state.completed = true;
                return;
            }
        }
    }

    @Override
    public final void onStep(BrokerSession brokerSession, TimerCallback timerCallback) {
        // A list of any size other than one is taken as already-built frames and passed to
        // continueFlash unchanged.
        ArrayList arrayList = (ArrayList) this.target;
        FlashProgress flashProgress = (FlashProgress) this.payload;
        UUID uuid = BrokerSession.SERVICE_UUID;
        // A single payload is split into a start frame, numbered data frames and an end frame.
        if (arrayList.size() == 1) {
            BleDevice device = brokerSession.device;
            DeviceProfile deviceProfile = DeviceProfile.lookup(device.model, device.revision);
            byte[] bArr = (byte[]) arrayList.get(0);
            int chunkSize = deviceProfile.maxPacketSize;
            arrayList = new ArrayList<>();
            byte[] startFrame = new byte[5];
            ByteUtils.writeUInt8(startFrame, 0, 71);
            ByteUtils.writeFrameLength(bArr.length, startFrame, 1);
            arrayList.add(startFrame);
            int length = bArr.length;
            // Each data frame carries 3 header bytes, a marker and a 16-bit index, so the chunk is
            // maxPacketSize minus 3. A profile size of 3 or less is used as is.
            if (chunkSize > 3) {
                chunkSize -= 3;
            }
            int offset = 0;
            int frameIndex = 0;
            // With maxPacketSize 20 and a 40-byte payload, the chunks are 17, 17 and 6 bytes with
            // indices 0, 1 and 2. The list becomes the start frame, three data frames and the end
            // frame: five frames.
            while (offset < length) {
                if (bArr.length - offset < chunkSize) {
                    chunkSize = bArr.length - offset;
                }
                byte[] dataFrame = new byte[chunkSize + 3];
                ByteUtils.writeUInt8(dataFrame, 0, 66);
                ByteUtils.writeUInt16(1, dataFrame, 1, frameIndex);
                System.arraycopy(bArr, offset, dataFrame, 3, chunkSize);
                arrayList.add(dataFrame);
                offset += chunkSize;
                frameIndex++;
            }
            // The start frame is always in the list, so the end frame is always added. An empty
            // payload yields only a start frame with length 0 and an end frame.
            if (arrayList.size() > 0) {
                byte[] endFrame = new byte[1];
                ByteUtils.writeUInt8(endFrame, 0, 70);
                arrayList.add(endFrame);
            }
        }
        brokerSession.getClass();
        // The frame count passed is the size of the final list, start and end frames included.
        brokerSession.continueFlash(arrayList, 0L, arrayList.size(), 0L, 1000L, flashProgress, timerCallback);
    }

    public final void validateAndReport(TRError tRError, String response) {
        ErrorMapper errorMapper = (ErrorMapper) this.target;
        TRFramework.TRErrorDelegate tRErrorDelegate = (TRFramework.TRErrorDelegate) this.payload;
        errorMapper.getClass();
        // A passed error takes priority. With none, a response for which CommonUtils.isBlank is true reports a
        // null error.
        if (tRError != null) {
            ErrorMapper.notifyError(tRError, tRErrorDelegate);
        } else if (CommonUtils.isBlank(response)) {
            ErrorMapper.notifyError(null, tRErrorDelegate);
        } else {
            try {
                Locale locale = Locale.US;
                throw null;
            } catch (Exception e) {
                int logLevel = LogSettings.DEFAULT_LEVEL;
                // An exception in the response path is reported as TRFrameworkErrorUndefined
                // carrying that exception. If that notification throws as well, the second
                // exception is swallowed.
                TRError undefinedError = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
                try {
                    ErrorMapper.notifyError(undefinedError, tRErrorDelegate);
                } catch (Exception e2) {
                    int errorLogLevel = LogSettings.level;
                    synchronized (LogSettings.class) {
                    }
                }
            }
        }
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object obj) {
        ((DiscoveryDelegateBase) this.target).getClass();
        throw null;
    }
}
