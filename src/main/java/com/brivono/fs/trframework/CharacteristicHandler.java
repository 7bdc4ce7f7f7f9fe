/*
 * Mode 0 reassembles a message split across up to 16 notifications: each carries a two-byte header
 * with the total size and its packet index. The payload goes into the session's receiveBuffer, and
 * a bitmask tracks which packets have arrived. Once all are in, the receive callback gets the
 * buffer; otherwise the missing-packet timer is restarted. A reported error, an oversized total or
 * a packet past the buffer end resets the counters and calls failReceive. Other kinds record how
 * many packets the device reports missing and start a resend throttle timer.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.ByteReader;

import java.util.HashMap;
import java.util.Locale;

import ble.ActionResult;

public final class CharacteristicHandler implements CharacteristicCallback {

    /**
     * 0 expects target to be a BrokerSession; any other value expects a RetryCompletion and uses
     * its session.
     */
    public final    int    kind;
    public final Object target;

    // ============================================================================

    public CharacteristicHandler(Object target, int kind) {
        this.kind = kind;
        this.target = (target);
    }

    @Override
    public final void onNotify(
            BleGatt gatt,
            BluetoothGattCharacteristic characteristic,
            ActionResult result) {

        switch (kind) {

            case 0:
            {
                BrokerSession c = ((BrokerSession)target);

                AppUtils.describe(gatt);
                AppUtils.describe(result);
                byte[] characteristicValue = null;


                // A non-null result is a failure, so the partial message is abandoned.
                if (result != null) {
                    AppUtils.describe(characteristic.getUuid());
                    AppUtils.describe(result);

                    c.receivedByteCount =
                    c.receivedPacketMask = 0;

                    TimerEntry.cancelTimer(String.format(Locale.US, "%s_MissingPacketTimer", c.packet.getIdentifier()));
                    c.failReceive();

                } else {

                    characteristicValue = characteristic.getValue();

                    AppUtils.describe(characteristic.getUuid());
                    AppUtils.toHexString(characteristicValue);

                    if (BrokerSession.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {

                        int characteristicValueLength = characteristicValue.length;

                        int index = 0;

                        // Low 12 bits: total size, high 4 bits: index of this packet
                        int packetSequenceNumber = ((int)characteristicValue[index++] & 255);
                        // Example: header bytes 0x2C 0x31 give a total size of 0x12C = 300 and,
                        // from the high nibble of the second byte, packet index 3.
                        packetSequenceNumber |= ((int)((byte)((int)characteristicValue[index] & 255) & 15)) << 8;
                        packetSequenceNumber &= 4095;

                        int packetBatchId = ((int)((int)((byte)((int)characteristicValue[index++] & 255) & 240)) >> 4) & 255;

                        // Four index bits allow at most 16 packets, so a larger total cannot fit;
                        // the packet is still counted before the receive is failed.
                        if (packetSequenceNumber > (c.getPacketSize() * 16)) {

                            c.device.statistics.rxTotalPackets++;

                            c.receivedByteCount =
                            c.receivedPacketMask = 0;

                            TimerEntry.cancelTimer(String.format(Locale.US, "%s_MissingPacketTimer", c.packet.getIdentifier()));
                            c.failReceive();

                        } else {

                            int arrayListSize = c.getPacketSize();

                            // Despite its name this is a mask with one bit per expected packet: 2
                            // to the power ceil(total / packetSize), minus 1. With packetSize 100,
                            // a total of 250 or 300 needs 3 packets and gives 0b111 = 7.
                            int totalPacketCount =
                                    (int)(Math.pow(2.0,
                                            packetSequenceNumber
                                                    % arrayListSize
                                                            != 0 ?
                                                    (packetSequenceNumber / arrayListSize) + 1 :
                                                    (packetSequenceNumber / arrayListSize)) - 1.0);

                            // A packet whose bit is already set in both masks is a repeat; it is
                            // not counted again, but its bytes are still copied below.
                            boolean duplicatePacket = ((totalPacketCount & c.receivedPacketMask) >> packetBatchId & 1) == 1;

                            c.receivedPacketMask |= (int)1 << packetBatchId;


                            if (!duplicatePacket)
                                c.device.statistics.rxTotalPackets++;

                            // The buffer is created at the announced total size by the first
                            // packet of a message, whatever index that packet carries.
                            if (c.receivedByteCount == 0)
                                c.receiveBuffer = new byte[packetSequenceNumber];

                            // Packet n lands at n * packetSize, so packet 2 with packetSize 100
                            // and a 102-byte value fills bytes 200-299.
                            int startIndex = packetBatchId * c.getPacketSize();

                            int length = characteristicValueLength - 2;

                            if ((startIndex + length) > c.receiveBuffer.length) {

                                c.receivedByteCount =
                                c.receivedPacketMask = 0;

                                TimerEntry.cancelTimer(String.format(Locale.US, "%s_MissingPacketTimer", c.packet.getIdentifier()));
                                c.failReceive();

                            } else {

                                byte[] data = ByteReader.subArray(2, characteristicValueLength - 2, characteristicValue);

                                // Append to the receive buffer

                                System.arraycopy(
                                        data,
                                        0,
                                        c.receiveBuffer,
                                        startIndex,
                                        length);

                                c.receivedByteCount += length;

                                // Cancelled on every accepted packet and restarted below if
                                // packets are still missing.
                                TimerEntry.cancelTimer(String.format(Locale.US, "%s_MissingPacketTimer", c.packet.getIdentifier()));

                                if (c.receivedPacketMask == totalPacketCount) {
                                    byte[] bytesReceived = c.receiveBuffer;

                                    TimerEntry.cancelTimer(String.format(Locale.US, "%s_ReceiveWatchdog", c.packet.getIdentifier()));
                                    ReceiveCallback cb = c.receiveCallback;

                                    // Cleared before the call so the same callback cannot be
                                    // completed twice; exceptions it throws are ignored.
                                    c.receiveCallback = null;

                                    if (cb != null) {

                                        try {
                                            cb.onComplete(null, bytesReceived);
                                        } catch (Exception ex) {
                                            /* NO-OP */
                                        }

                                    }

                                } else
                                    c.startMissingPacketTimer();

                            }
                        }
                    }
                }

                break;
            }

            default:
            {
                BrokerSession c = ((RetryCompletion)target).connection;

                // The first two bytes of the value give the missing-packet count.
                c.missingPacketCount = ByteReader.readUInt16(0, 0, characteristic.getValue());
                c.device.statistics.txMissedPacketRequestCount++;

                String timerKey =
                        String.format(
                                Locale.US,
                                "%s_ResendMissingPacketsThrottle",
                                c.packet.getIdentifier());

                HashMap timers = TimerEntry.timers;
                TimerEntry timer;

                // The map is read under its own lock, and a throttle timer is started only when no
                // entry exists for this packet's key.
                synchronized (timers) {
                    timer = (TimerEntry) timers.get(timerKey);
                }

                if (timer == null) {

                    // start throttle timer

                    TimerEntry.startTimer(
                            timerKey,
                            c.device.settings.resendThrottleMillis,
                            null,
                            new TimerCallback(c, 1));

                }

            }

        }
    }
}
