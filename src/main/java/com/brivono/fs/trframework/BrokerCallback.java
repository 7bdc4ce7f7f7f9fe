/*
 * Serves as the continuation for several broker session steps, and the constructor's mode picks
 * which step an instance stands for. Prepared commands go out on the legacy path (mode 1, answered
 * by a mode 2 instance) or the normal path (answered by mode 4). Mode 0 responses set the broker's
 * reference time, and other modes turn a response into a pending TRLogEntry. These paths end by
 * handing a status to the wrapped StatusCallback. onStatus instead either finishes the broker or
 * sends the first context payload.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ByteUtils;

import codec.JsonCodec;

import java.util.TimeZone;

public final class BrokerCallback implements ByteResponseCallback, TRBrokerSession.PrepareCommandDelegate, StatusCallback {

    public final BrokerSession broker;
    public final int mode;
    public final StatusCallback callback;

    public BrokerCallback(BrokerSession parentBroker, StatusCallback callback, int mode) {
        this.mode = mode;
        broker = parentBroker;
        this.callback = callback;
    }

    @Override
    public final void onComplete(int status, PacketBuilder command) {
        switch (mode) {
            case 1:
                if (status != 0) {
                    BrokerSession.complete(status, callback);
                } else {
                    broker.sendLegacyCommand(command, new BrokerCallback(broker, callback, 2));
                }
                break;
            default:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    broker.sendCommand(command, new BrokerCallback(broker, callback, 4));
                }
                break;
        }
    }

    @Override
    public final void onStatus(int status) {
        if (status != 0) {
            broker.finish(status);
        } else {
            // On success this sends a PacketBuilder built with 11, 11 that carries the first entry
            // of context.payloads, so payloads must hold at least one entry by then. The wrapped
            // callback, not this one, receives the outcome.
            PacketBuilder prb = new PacketBuilder(11, 11);
            prb.writeBytes((byte[]) broker.context.payloads.get(0));
            broker.sendCommand(prb, callback);
        }
    }

    @Override
    public final void onResponse(int error, byte[] response) {
        switch (mode) {
            case 0:
                if (error != 0) {
                    BrokerSession.complete(error, callback);
                } else if (response != null) {
                    int it = 2;
                    // The reference time is cleared first, so a response too short to carry a time
                    // leaves it at 0. Example: a 10-byte response reads only the six-byte
                    // date-time at index 2; with 12 or more bytes, the device time at index 8
                    // replaces it.
                    broker.deviceState.brokerReferenceTime = 0;
                    if ((response.length - it) >= 6) {
                        // first 2 bytes are not used.
                        broker.deviceState.brokerReferenceTime = ByteUtils.readDateTime(it, response);
                        it += 6;

                        if ((response.length - it) >= 4) {
                            broker.deviceState.brokerReferenceTime = ByteUtils.readDeviceTime(8, response);
                        }
                    }
                    JsonCodec.formatTime(broker.deviceState.brokerReferenceTime, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
                    BrokerSession.complete(broker.resolveStatus(0), callback);
                } else {
                    // A null response with error 0 is reported as 39679, passed through
                    // resolveStatus.
                    BrokerSession.complete(broker.resolveStatus(39679), callback);
                }
                break;
            default:
                if (error != 0) {
                    BrokerSession.complete(error, callback);
                } else {
                    // A record needs at least 11 bytes: the format at index 2, a 32-bit number at
                    // 3, a device time at 7, then NUL-terminated text from index 11.
                    if (response != null && response.length >= 11) {
                        byte recordFormat = response[2];
                        long number = ByteUtils.readUInt32(1, 3, response);
                        long time = ByteUtils.readDeviceTime(7, response);
                        int textLength = 0;
                        for (int idx = 11; idx < response.length && response[idx] != 0; idx++) {
                            textLength++;
                        }
                        byte[] textBytes = new byte[textLength];
                        System.arraycopy(response, 11, textBytes, 0, textLength);
                        String text = null;
                        try {
                            text = new String(textBytes, "UTF-8");
                        } catch (Exception ex) {
                        }
                        int offset;
                        if (broker.context.keyMode == 3) {
                            offset = 108;
                        } else {
                            // With keyMode 3 the tracking block sits at the fixed index 108;
                            // otherwise it follows the text and its NUL. Example: text "AB" gives
                            // offset 14, so the response needs at least 26 bytes. Text that runs
                            // to the end without a NUL pushes offset past the array and fails the
                            // length check, which reports 39679.
                            offset = textLength + 1 + 11;
                        }
                        if ((response.length - offset) >= 12) {
                            long trackingNumber = ByteUtils.readUInt32(1, offset, response);
                            offset += 4;
                            long trackingTime = ByteUtils.readDeviceTime(offset, response);
                            // The device time takes four bytes, so the four loose bytes start
                            // eight bytes into the block, and 12 bytes are read in total.
                            offset += 2 + 2;
                            byte byte3 = response[offset + 3];
                            byte byte2 = response[offset + 2];
                            byte byte1 = response[offset + 1];
                            byte byte0 = response[offset];
                            int trackingType = DKDownloadType.Tracking.value;
                            long now = System.currentTimeMillis();
                            long timestamp = broker.deviceState.timestamp;
                            int extraType = DKDownloadType.Extra.value;
                            // inferred: the record becomes a TRLogEntry; its tracking block gives a
                            // Tracking download (the number) and an Extra one (the four bytes, low
                            // byte first), both of the block's time and stamped with when they were
                            // read. The entries wait in pendingItems for the end of the session.
                            TRLogEntry entry = new TRLogEntry(recordFormat & 255, number, time, text);
                            entry.tracking = new DKTracking(trackingType, trackingNumber, trackingTime, now, timestamp);
                            entry.extra = new DKTracking(extraType, (byte3 & 255L) << 24 | (byte2 & 255) << 16 | (byte1 & 255) << 8 | (byte0 & 255), trackingTime, now, timestamp);
                            broker.deviceState.pendingItems.add(entry);
                            // Audit log reads also report the running count of pending entries to
                            // the request's progress listener.
                            if (broker.deviceState.operation.request instanceof DKReadAuditLogRequest) {
                                AuditLogListener.notifyTotalAuditLogRead(((DKReadAuditLogRequest) broker.deviceState.operation.request).progressListener,
                                        broker.deviceState.pendingItems.size());
                            }
                            BrokerSession.complete(broker.resolveStatus(0), callback);
                            return;
                        }
                    }
                    BrokerSession.complete(broker.resolveStatus(39679), callback);
                }
                break;
        }
    }

}
