/*
 * Relays broker session steps to a StatusCallback, with the kind field choosing the behaviour
 * where one callback type serves more than one step. An RTC cookie update stores the cookie and
 * its time in the session context. A start-connection response is parsed into the session's
 * DeviceState and context, and a prepared command packet is sent on. A status either advances or
 * aborts the session, or copies the cookie time into the device state. Failures mostly end by
 * completing the callback with a nonzero status, and zero means success.
 */
package com.brivono.fs.trframework;

import java.util.TimeZone;

import com.evrivo.developmentkit.ByteUtils;
import com.evrivo.developmentkit.CommonUtils;

import codec.JsonCodec;

public final class CallbackRelay implements TRServer.TRRtcUpdateCookieDelegate, StatusCallback, ByteResponseCallback, TRBrokerSession.PrepareCommandDelegate {
    /**
     * Selects which step this relay serves; the switches in onStatus and onComplete(int,
     * PacketBuilder) read it.
     */
    public final int kind;
    public final BrokerSession session;
    public final StatusCallback callback;

    public CallbackRelay(BrokerSession brokerSession, StatusCallback statusCallback, int i) {
        this.kind = i;
        this.session = brokerSession;
        this.callback = statusCallback;
    }

    @Override
    public final void onComplete(TRError tRError, byte[] bArr, long j) {
        BrokerSession brokerSession = this.session;
        StatusCallback statusCallback = this.callback;
        // A null error means the update succeeded. The cookie bytes and their time replace any
        // previous ones in the shared session context; that time is what onStatus copies into the
        // device state for kinds other than 1.
        if (tRError == null) {
            BrokerSessionContext sessionContext = brokerSession.context;
            sessionContext.rtcCookie = bArr;
            sessionContext.rtcCookieTime = j;
            CommonUtils.toHex(bArr);
            BrokerSession.complete(0, statusCallback);
            return;
        }
        // Any error is reported as status 39461, whatever its content.
        BrokerSession.complete(39461, statusCallback);
    }

    @Override
    public final void onStatus(int i) {
        char c;
        int i2 = this.kind;
        StatusCallback statusCallback = this.callback;
        BrokerSession brokerSession = this.session;
        // Kind 1 treats the status as a step result: nonzero aborts the session with that status,
        // and zero lets the session proceed with the callback. Every other kind completes the
        // callback instead.
        switch (i2) {
            case 1:
                c = 1;
                break;
            default:
                c = 0;
                break;
        }
        if (c != 0) {
            if (i != 0) {
                brokerSession.abort(i);
                return;
            } else {
                brokerSession.proceed(statusCallback);
                return;
            }
        }
        // On success the device state's broker time takes the RTC cookie time kept in the session
        // context.
        if (i == 0) {
            brokerSession.deviceState.brokerTime = brokerSession.context.rtcCookieTime;
        }
        BrokerSession.complete(i, statusCallback);
    }

    @Override
    public final void onResponse(int i, byte[] bArr) {
        BrokerSession brokerSession = this.session;
        StatusCallback statusCallback = this.callback;
        if (i != 0) {
            BrokerSession.complete(i, statusCallback);
            return;
        }
        int result;
        // A zero status with no bytes is turned into status 39679 through resolveStatus.
        if (bArr == null) {
            result = brokerSession.resolveStatus(39679);
        } else {
            // The response is read at fixed offsets: family at byte 2, product at 3, firmware
            // version at 4, 32-bit values at 5 and 9, a date-time at 17, an 11-byte battery block
            // at 23 and a 16-byte key at 34. The layout assumes at least 50 bytes. Single bytes
            // are masked with 0xff, so 0xFE becomes 254 rather than -2.
            brokerSession.deviceState.responseBytes = ByteUtils.copy(bArr);
            DeviceState deviceState = brokerSession.deviceState;
            BrokerSessionContext sessionContext = brokerSession.context;
            deviceState.connectionMode = ConnectionModes.toConnectionMode(sessionContext.mode);
            deviceState.familyCode = (short) (bArr[2] & 0xff);
            deviceState.productCode = (short) (bArr[3] & 0xff);
            deviceState.firmwareVersion = (short) (bArr[4] & 0xff);
            deviceState.sequence = ByteUtils.readUInt32(1, 5, bArr);
            brokerSession.deviceState.timestamp = ByteUtils.readUInt32(1, 9, bArr);
            ByteUtils.readUInt16(1, 13, bArr);
            ByteUtils.readUInt16(1, 15, bArr);
            brokerSession.deviceState.brokerTime = ByteUtils.readDateTime(17, bArr);
            brokerSession.deviceState.rawBatteryStatus = ByteUtils.subArray(23, 11, bArr);
            DeviceRecord record = brokerSession.record;
            ProductInfo productInfo = ProductInfo.lookup(record.family, record.model);
            // Some devices report their clock inside the battery status block
            if (productInfo.kind == 0 ? brokerSession.deviceState.firmwareVersion >= 4 : productInfo.hasRtc) {
                long deviceTime = ByteUtils.readDeviceTime(7, brokerSession.deviceState.rawBatteryStatus);
                JsonCodec.formatTime(brokerSession.deviceState.brokerTime, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
                JsonCodec.formatTime(deviceTime, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
                brokerSession.deviceState.brokerTime = deviceTime;
            }
            byte[] rawKey = ByteUtils.subArray(34, 16, bArr);
            sessionContext.rawKey = rawKey;
            // The offset is always 50 (34 + 16): any bytes after the key form an optional
            // sub-command.
            int offset = rawKey.length + 34;
            sessionContext.baseKey = ByteUtils.copy(rawKey);
            brokerSession.deviceState.keyTime = System.currentTimeMillis();
            // Receiving a new key clears the stored RTC cookie and its time before applyBrokerTime
            // runs.
            sessionContext.rtcCookie = null;
            sessionContext.rtcCookieTime = 0L;
            brokerSession.applyBrokerTime(brokerSession.deviceState.brokerTime);
            // Mode 2 sets dual mode on the session context; other modes leave the flag as it was.
            if (2 == sessionContext.mode) {
                sessionContext.dualMode = true;
            }
            // Example: a 58-byte response leaves 8 bytes after offset 50, and those go to
            // parseStartConnectionSubCommand. A 50-byte response passes status 0 to resolveStatus.
            int remaining = bArr.length - offset;
            result = brokerSession.resolveStatus(remaining > 0 ? brokerSession.parseStartConnectionSubCommand(ByteUtils.subArray(offset, remaining, bArr)) : 0);
        }
        BrokerSession.complete(result, statusCallback);
    }

    @Override
    public final void onComplete(int i, PacketBuilder packetBuilder) {
        char c;
        int i2 = this.kind;
        StatusCallback statusCallback = this.callback;
        BrokerSession brokerSession = this.session;
        // Every kind sends the prepared packet on a zero status and completes the callback with a
        // nonzero one, so the kind switch does not change the outcome.
        switch (i2) {
            case 0:
            case 1:
                c = 0;
                break;
            default:
                c = 1;
                break;
        }
        if (c != 0) {
            if (i != 0) {
                BrokerSession.complete(i, statusCallback);
                return;
            } else {
                brokerSession.sendCommand(packetBuilder, statusCallback);
                return;
            }
        }
        if (i != 0) {
            BrokerSession.complete(i, statusCallback);
        } else {
            brokerSession.sendCommand(packetBuilder, statusCallback);
        }
    }
}
