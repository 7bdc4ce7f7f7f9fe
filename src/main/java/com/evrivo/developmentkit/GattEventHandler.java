/*
 * Routes GATT callbacks to one of two targets chosen by mode: a ReaderSession in mode 0, whose
 * reader exchange runs here as a state machine, or a BleDeviceSession, to which events go, mostly
 * as ActionResults built from the status, through handlers or stored callbacks. In mode 0 the
 * session's state names the step in flight: a command read from the 00004304 characteristic leads
 * to a key write (state 3), then a challenge read from 00004303, then 00004302 reads and writes
 * through states 5 to 13. The session's TransferState carries command, chaining blocks, counters
 * and result code between callbacks. Completed transfers can update the CardDatabase and post
 * notices to the main looper.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;

import ble.ActionResult;

import com.brivono.fs.trframework.CharacteristicCallback;
import com.brivono.fs.trframework.UuidUtils;
import com.brivono.fs.trframework.ConnectionStatus;
import com.brivono.fs.trframework.DescriptorWriteDelegate;
import com.brivono.fs.trframework.BleGatt;
import com.brivono.fs.trframework.ChainedStep;
import com.brivono.fs.trframework.CompletionCallback;
import com.brivono.fs.trframework.BleDeviceSession;

import device.DeviceIdProvider;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Keeps only the mode and the target, so all protocol state lives on the session objects. Every
 * callback switches on mode. Where a callback handles the event itself, it casts target to the
 * session type that mode expects, so a target of the other type makes the first such callback
 * throw ClassCastException.
 */
public final class GattEventHandler extends BluetoothGattCallback {
    /**
     * Mode 0 sends events to the ReaderSession code, and 1, set by the one-argument constructor,
     * sends them to a BleDeviceSession. Any other value takes the default branches, which cast to
     * BleDeviceSession for characteristic, connection and discovery events but fall to the
     * superclass for descriptor, MTU, RSSI and reliable-write events. The field is public and not
     * final, so changing it mid-connection switches the dispatch.
     */
    public int mode;
    /**
     * Holds a ReaderSession in mode 0 and a BleDeviceSession otherwise. It is typed as Object and
     * cast inside each callback.
     */
    public final Object target;

    /**
     * Stores the pair without checking it. Callers must pair a ReaderSession with mode 0, or a
     * BleDeviceSession with a non-zero mode.
     */
    public GattEventHandler(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Wraps a BleDeviceSession in mode 1, the only mode whose descriptor, MTU and RSSI events
     * reach the session instead of the superclass.
     */
    public GattEventHandler(BleDeviceSession bleDeviceSession) {
        this(bleDeviceSession, 1);
    }

    /**
     * Outside mode 0, the characteristic is turned into a key, and the CharacteristicCallback
     * stored under that key in notifyCallbacks is called with the session's BleGatt and a null
     * result. With no entry, the notification is dropped. Exceptions from the callback are
     * swallowed, so they never propagate back into the Bluetooth stack's callback.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (this.mode) {
            case 0:
                // Mode 0 passes notifications to the superclass. The reader exchange advances only
                // through the read and write completions handled below.
                super.onCharacteristicChanged(gatt, characteristic);
                return;
            default: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                BleDeviceSession.keyOfCharacteristic(characteristic);
                AppUtils.describeBytes(characteristic.getValue());
                CharacteristicCallback characteristicCallback = (CharacteristicCallback) bleDeviceSession.notifyCallbacks
                        .get(BleDeviceSession.keyOfCharacteristic(characteristic));
                // The entry is looked up and never removed here, so the same callback receives
                // every later notification on that characteristic. The descriptor, MTU, RSSI and
                // discovery callbacks further down are instead taken out before use.
                if (characteristicCallback != null) {
                    try {
                        characteristicCallback.onNotify(bleDeviceSession.bleGatt, characteristic, null);
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }
    }

    /**
     * In mode 0, each read result is dispatched on which characteristic was read (4304, 4303 or
     * 4302) and, for 4302, on the session state. Most branches end by issuing the next read or
     * write, or by finishing or disconnecting. In other modes, the read goes to
     * BleDeviceSession.handleRead with an ActionResult built from the status.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.mode) {
            case 0: {
                ((ReaderSession) this.target).watchdog.reset();
                // This flag is set only where the 4304 branch has already called finish. The
                // method then returns before the timeout update at the end of that branch.
                boolean finished = false;
                // The watchdog is reset on every mode-0 read result, so even a failed read counts
                // as activity. A null characteristic ends the session as failed.
                if (characteristic == null) {
                    ((ReaderSession) this.target).finish(gatt, false);
                } else if (status != 0) {
                    // A failed read of 4304, 4303 or 4302 reads the same characteristic again, and
                    // for 4303 a legacy reader gets a 200 ms pause first. A failure on any other
                    // characteristic finishes the session as failed. Retries are not counted in
                    // this method.
                    if (characteristic.getUuid().toString().contains("00004304")) {
                        ReaderSession readerSession = (ReaderSession) this.target;
                        readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                    } else if (characteristic.getUuid().toString().contains("00004303")) {
                        ReaderDevice bleFrame = ((ReaderSession) this.target).frame;
                        if (bleFrame != null && bleFrame.isLegacy()) {
                            ReaderSession.sleep(200);
                        }
                        ReaderSession readerSession = (ReaderSession) this.target;
                        readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004303"));
                    } else if (characteristic.getUuid().toString().contains("00004302")) {
                        ReaderSession readerSession = (ReaderSession) this.target;
                        readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                    } else {
                        ((ReaderSession) this.target).finish(gatt, false);
                    }
                } else {
                    ((ReaderSession) this.target).gatt = gatt;
                    // Bytes 0 and 1 of the 4304 value are the command and a flags byte, so a value
                    // shorter than two bytes throws here. Both bytes are posted to the main thread
                    // before any decision is taken.
                    if (characteristic.getUuid().toString().contains("00004304")) {
                        ReaderSession readerSession = (ReaderSession) this.target;
                        if (characteristic.getValue() != null) {
                            byte opCode = characteristic.getValue()[0];
                            byte flags = characteristic.getValue()[1];
                            Context context = readerSession.context;
                            // A Handler on the main looper with a 1 ms delay moves the notice off
                            // the GATT callback thread. The other notifiers in this file are
                            // posted the same way.
                            new Handler(context.getMainLooper()).postDelayed(new BleOpCodeNotifier(opCode, flags), 1L);
                            // With frame.commandType 2, the value starts a new command, and a
                            // fresh TransferState replaces any previous one. Otherwise the value
                            // is read as an acknowledgement of the existing transfer, which is
                            // continued, re-polled or closed below.
                            if (readerSession.frame.commandType == 2) {
                                readerSession.transfer = new TransferState();
                                readerSession.transfer.previousSequence = characteristic.getValue()[0];
                                TransferState transferState = readerSession.transfer;
                                int rawCommand = transferState.previousSequence;
                                // The unsigned conversion is narrowed back to a byte, so the
                                // stored command is the byte as read. For example, 0xFF is -1,
                                // becomes 255 and casts back to -1.
                                byte command = transferState.previousSequence = (byte) (rawCommand < 0 ? rawCommand + 256 : rawCommand);
                                ReaderDevice bleFrame = readerSession.frame;
                                new Handler(context.getMainLooper()).postDelayed(new BleCommDispatcher(bleFrame, command), 1L);
                                byte currentCommand = readerSession.transfer.previousSequence;
                                // A command other than -1 or 0, together with a zero flags byte,
                                // opens a keyed exchange. Any other combination polls 4304 again.
                                if (currentCommand != -1 && currentCommand != 0 && characteristic.getValue()[1] == 0) {
                                    TransferState pendingTransfer = readerSession.transfer;
                                    boolean supported;
                                    // With -1 already excluded above, only command 4 and commands
                                    // 32 through 39 reach supported = true. For example, 36 is
                                    // accepted and 64 is refused at this point.
                                    if (pendingTransfer != null) {
                                        byte code = pendingTransfer.previousSequence;
                                        if (code != -1 && code != 4) {
                                            switch (code) {
                                                case 32:
                                                case 33:
                                                case 34:
                                                case 35:
                                                case 36:
                                                case 37:
                                                case 38:
                                                case 39:
                                                    supported = true;
                                                    break;
                                                default:
                                                    supported = false;
                                                    break;
                                            }
                                        } else {
                                            supported = true;
                                        }
                                    } else {
                                        supported = false;
                                    }
                                    // A refused command sets both session timeouts to 3000 ms and
                                    // finishes the session as failed.
                                    if (!supported) {
                                        readerSession.initialTimeout = 3000;
                                        readerSession.retryTimeout = 3000;
                                        readerSession.finish(gatt, false);
                                        finished = true;
                                    } else {
                                        // The key request is two header bytes followed by the
                                        // stored device key, or a 16-byte zero array when none is
                                        // stored. The command goes in byte 0 and sequence 0 in
                                        // byte 1. nextIndex is set to 1, so the reader's next 4302
                                        // counter must be 1.
                                        byte[] storedKey = ByteReader.deviceKey;
                                        byte[] keyBytes = storedKey == null ? new byte[16] : storedKey;
                                        // The accepted command is added to opCodes, the list
                                        // created on service discovery. That list is set to null
                                        // once an acknowledgement for an existing transfer
                                        // arrives.
                                        readerSession.opCodes.add(Integer.valueOf(pendingTransfer.previousSequence));
                                        byte[] request = Util.concat(new byte[2], keyBytes);
                                        TransferState current = readerSession.transfer;
                                        request[0] = current.previousSequence;
                                        current.nextIndex = 1;
                                        request[1] = 0;
                                        // State 3 makes the write completion record that the key
                                        // was written and then read 4303 for the challenge.
                                        readerSession.state = 3;
                                        readerSession.writeFrame(gatt, request);
                                    }
                                } else {
                                    readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                                }
                                if (finished) {
                                    return;
                                }
                            } else {
                                // When the transfer exists, a flags byte with bit 7 set after the
                                // key was written leads to another 4304 read. Otherwise, a
                                // finished transfer is closed with a disconnect, and an unfinished
                                // one sends its next request. Without a transfer, nothing is
                                // issued here.
                                byte ackFlags = characteristic.getValue()[1];
                                if (readerSession.transfer != null) {
                                    readerSession.opCodes = null;
                                    if (Util.isBitSet(ackFlags, 7) && readerSession.keyWritten) {
                                        readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                                    } else {
                                        TransferState transferState = readerSession.transfer;
                                        if (transferState.finished) {
                                            // Result code 3 is set before both posts, so the
                                            // disconnect and end notices carry it.
                                            transferState.sequence = 3;
                                            helpers.AppHelper.postBleCommDisconnected(context, transferState);
                                            helpers.AppHelper.postBleCommEnd(context, readerSession.transfer.sequence);
                                            gatt.disconnect();
                                        } else {
                                            readerSession.sendRequest(gatt);
                                        }
                                    }
                                }
                            }
                            // Every 4304 read that did not finish the session copies the
                            // transfer's own timeouts into the session. With no transfer, it falls
                            // back to 3000 ms initial and 1000 ms retry.
                            TransferState timing = readerSession.transfer;
                            if (timing != null) {
                                readerSession.initialTimeout = timing.initialTimeout;
                                readerSession.retryTimeout = timing.retryTimeout;
                            } else {
                                readerSession.initialTimeout = 3000;
                                readerSession.retryTimeout = 1000;
                            }
                        }
                    } else if (characteristic.getUuid().toString().contains("00004303")) {
                        // The 4303 value is the reader's challenge. For protocol version 4, a
                        // value equal to 16 zero bytes is not accepted, and 4303 is read again.
                        ReaderSession readerSession = (ReaderSession) this.target;
                        byte[] value = characteristic.getValue();
                        if (readerSession.frame.getProtocolVersion() == 4 && Arrays.equals(value, new byte[16])) {
                            readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004303"));
                        } else {
                            // The challenge is stored on the frame, where the 4302 branch and the
                            // write handler both use it as MAC input and as the first chaining
                            // block. State 5 routes the next 4302 result to key selection. The
                            // read is issued after a 250 ms pause and before the notices below are
                            // posted.
                            readerSession.frame.challenge = value;
                            readerSession.state = 5;
                            ReaderSession.sleep(250);
                            readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                            TransferState transferState = readerSession.transfer;
                            byte command = transferState.previousSequence;
                            Context context = readerSession.context;
                            // Commands 33, 64 and 65 set ByteReader.multiPart and post notice 6.
                            // The block-receiving path in state 7 checks multiPart and clears it.
                            if (command == 33 || command == 64 || command == 65) {
                                ByteReader.multiPart = true;
                                new Handler(context.getMainLooper()).postDelayed(new runnables.MainThreadNotice(6), 1L);
                            }
                            byte startCommand = transferState.previousSequence;
                            // lastProgress is reset to -1 before the start notice is posted with
                            // the command.
                            AppUtils.lastProgress = -1;
                            new Handler(context.getMainLooper()).postDelayed(new BleCommStartNotifier(startCommand), 1L);
                        }
                    } else if (characteristic.getUuid().toString().contains("00004302")) {
                        // In the 4302 branch, byte 1 of the value is a counter whose bit 7 is
                        // masked off before it is compared with nextIndex. For example, after the
                        // key request sets nextIndex to 1, counters 0x01 and 0x81 pass and 0x02
                        // fails.
                        ReaderSession readerSession = (ReaderSession) this.target;
                        byte[] value = characteristic.getValue();
                        TransferState transferState = readerSession.transfer;
                        byte counter = value[1];
                        // nextIndex goes through the same clearBit(…, 7) as the counter, so both
                        // sides are compared in the same reduced form.
                        transferState.nextIndex = Util.clearBit((byte) transferState.nextIndex, 7);
                        // A counter mismatch gives result 3. For command 36, the transfer is left
                        // unfinished and 4304 is read again. For any other command, the transfer
                        // is marked finished and the link is dropped.
                        if (Util.clearBit(counter, 7) != transferState.nextIndex) {
                            TransferState failedTransfer = readerSession.transfer;
                            failedTransfer.sequence = 3;
                            failedTransfer.finished = true;
                            if (failedTransfer.previousSequence == 36) {
                                failedTransfer.finished = false;
                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                            } else {
                                failedTransfer.finished = true;
                                gatt.disconnect();
                            }
                        } else {
                            // The challenge and the key, which falls back to 16 zero bytes exactly
                            // as in the key request, are the inputs to the MACs computed in the
                            // states below.
                            byte[] challenge = readerSession.frame.challenge;
                            byte[] storedKey = ByteReader.deviceKey;
                            byte[] key = storedKey == null ? new byte[16] : storedKey;
                            // The state picks the step. State 5 selects the key and checks the
                            // reader's first MAC. State 7 receives a block, state 10 sends the
                            // next block, and state 11 checks the reader's closing MAC. Any other
                            // state issues nothing from here.
                            int state = readerSession.state;
                            if (state != 5) {
                                if (state != 7) {
                                    if (state != 10) {
                                        if (state == 11) {
                                            // State 11 takes bytes 2 to 17 of the value as the
                                            // reader's MAC. That MAC is compared with
                                            // hmacTruncated16 under the transfer's key name,
                                            // computed over a leading 1 byte followed by all
                                            // buffered bytes. A match gives result 0 and applies
                                            // the payload to the database; a mismatch gives result
                                            // 1.
                                            byte[] receivedMac = Util.slice(2, 16, value);
                                            byte[] buffered = readerSession.transfer.getBufferedBytes();
                                            byte[] macInput = Util.concat(new byte[1], buffered);
                                            macInput[0] = 1;
                                            if (Util.equalBytes(receivedMac, ByteCipher.hmacTruncated16(readerSession.transfer.name, macInput))) {
                                                TransferState done = readerSession.transfer;
                                                done.sequence = 0;
                                                CardDatabase cardDatabase = readerSession.cardDatabase;
                                                byte[] payload = done.getSentBytes();
                                                byte command = done.previousSequence;
                                                Vcard vcard;
                                                // The labelled block lets case 37 leave with break
                                                // handled when its configuration is not in the
                                                // database. That exit skips the modified-flag update
                                                // below.
                                                handled: {
                                                    if (command != 33) {
                                                        String empty = "";
                                                        switch (command) {
                                                            // Command 36 needs result 0 and an unlocked
                                                            // configuration, named by the hex of payload bytes 0
                                                            // to 13. A payload of at least 32 bytes in whole
                                                            // 16-byte blocks carries a slot index at byte 14 and
                                                            // slot data at bytes 16 to 31. For an existing card,
                                                            // that data is written to the column or columns the
                                                            // slot selects.
                                                            case 36: {
                                                                if (done.sequence != 0
                                                                        || cardDatabase.isLocked(Util.toHex(Util.slice(0, 14, payload)))) {
                                                                    break;
                                                                }
                                                                update: {
                                                                    if (payload.length >= 32 && payload.length % 16 == 0) {
                                                                        Vcard slotCard = new Vcard();
                                                                        slotCard.setConfName(Util.toHex(Util.slice(0, 14, payload)));
                                                                        slotCard.setSlotData(Util.slice(14, 1, payload)[0],
                                                                                Util.toHex(Util.slice(16, 16, payload)));
                                                                        if (cardDatabase.exists(slotCard.getConfName())) {
                                                                            SQLiteDatabase database = cardDatabase.openDatabase();
                                                                            if (database != null) {
                                                                                ContentValues contentValues = new ContentValues();
                                                                                // Slot 0 writes the primary column, slot 1 the
                                                                                // secondary, and slot 2 both. Any other slot leaves
                                                                                // the row untouched through break update, but the
                                                                                // setKey call after the block still runs.
                                                                                int slot = slotCard.dataSlot;
                                                                                String primaryColumn = CardDatabase.COLUMN_PRIMARY_DATA;
                                                                                if (slot != 0) {
                                                                                    String secondaryColumn = CardDatabase.COLUMN_SECONDARY_DATA;
                                                                                    if (slot != 1) {
                                                                                        if (slot != 2) {
                                                                                            break update;
                                                                                        }
                                                                                        contentValues.put(primaryColumn, slotCard.getDecryptedPrimaryData());
                                                                                        contentValues.put(secondaryColumn, slotCard.getDecryptedSecondaryData());
                                                                                    } else {
                                                                                        contentValues.put(secondaryColumn, slotCard.getDecryptedSecondaryData());
                                                                                    }
                                                                                } else {
                                                                                    contentValues.put(primaryColumn, slotCard.getDecryptedPrimaryData());
                                                                                }
                                                                                // The update matches rows whose configuration-name
                                                                                // column equals the card's hex name, passed as a
                                                                                // bound argument rather than spliced into the SQL
                                                                                // text.
                                                                                String where = text.Strings.concat(new StringBuilder(),
                                                                                        CardDatabase.COLUMN_CONF_NAME, " = ?");
                                                                                String[] whereArgs = {slotCard.getConfName()};
                                                                                database.update(CardDatabase.TABLE_CARDS, contentValues, where, whereArgs);
                                                                                cardDatabase.closeDatabase(database);
                                                                                // Clearing cachedCards makes the next command 32
                                                                                // reload the card list from the database.
                                                                                cardDatabase.cachedCards = null;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // This runs whether or not the update above was
                                                                // made, installing payload bytes 16 to 31 as the key
                                                                // for the slot at byte 14.
                                                                byte slotIndex = Util.slice(14, 1, payload)[0];
                                                                ByteCipher.setKey(Util.toHex(Util.slice(16, 16, payload)), slotIndex);
                                                                break;
                                                            }
                                                            // Command 37 loads the stored card for the
                                                            // configuration and installs its decrypted primary
                                                            // and secondary data as keys 0 and 1. If either is
                                                            // null, both keys are set to ByteCipher.allOnesHex,
                                                            // and currentConfName ends as an empty string.
                                                            case 37: {
                                                                byte[] confBytes = Util.slice(0, 14, payload);
                                                                if (!cardDatabase.exists(Util.toHex(confBytes))) {
                                                                    vcard = null;
                                                                    break handled;
                                                                }
                                                                byte[] confName = Util.slice(0, 14, payload);
                                                                Vcard stored = cardDatabase.find(Util.toHex(confName));
                                                                String primaryData = stored.getDecryptedPrimaryData();
                                                                String secondaryData = stored.getDecryptedSecondaryData();
                                                                if (primaryData != null && secondaryData != null) {
                                                                    ByteCipher.setKey(primaryData, (byte) 0);
                                                                    ByteCipher.setKey(secondaryData, (byte) 1);
                                                                    if (confName.length == 0) {
                                                                        cardDatabase.currentConfName = "";
                                                                        break;
                                                                    }
                                                                    String text = Util.toHex(confName);
                                                                    cardDatabase.currentConfName = text != null ? text : empty;
                                                                    break;
                                                                }
                                                                String defaultKey = ByteCipher.allOnesHex;
                                                                ByteCipher.setKey(defaultKey, (byte) 1);
                                                                ByteCipher.setKey(defaultKey, (byte) 0);
                                                                byte[] resetName = Util.slice(0, 14, payload);
                                                                if (resetName.length == 0) {
                                                                    cardDatabase.currentConfName = "";
                                                                } else {
                                                                    String text = Util.toHex(resetName);
                                                                    cardDatabase.currentConfName = text == null ? "" : text;
                                                                }
                                                                cardDatabase.currentConfName = "";
                                                                break;
                                                            }
                                                            // Command 38 with result 0 inserts a new card, named
                                                            // from payload bytes 16 to 29, when the payload has
                                                            // at least 32 bytes in whole 16-byte blocks. It then
                                                            // clears currentConfName in either case.
                                                            case 38:
                                                                if (done.sequence == 0) {
                                                                    if (payload.length >= 32 && payload.length % 16 == 0) {
                                                                        Vcard namedCard = new Vcard();
                                                                        namedCard.setConfName(Util.toHex(Util.slice(0, 14, payload)));
                                                                        namedCard.setName(Util.toHex(Util.slice(16, 14, payload)));
                                                                        cardDatabase.insertCard(namedCard);
                                                                    }
                                                                    cardDatabase.currentConfName = "";
                                                                }
                                                                break;
                                                            // Command 39 with result 0 hands the whole payload
                                                            // to importData.
                                                            case 39:
                                                                if (done.sequence == 0) {
                                                                    cardDatabase.importData(payload);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else if (done.sequence == 0) {
                                                        if (payload.length >= 48 && payload.length % 16 == 0) {
                                                            Vcard card = new Vcard(false);
                                                            card.setConfName(Util.toHex(Util.slice(0, 14, payload)));
                                                            card.setSiteCode(Util.toHex(Util.slice(14, 2, payload)));
                                                            card.setName(Util.toHex(Util.slice(16, 14, payload)));
                                                            card.setOptions(Util.toHex(Util.slice(30, 1, payload))
                                                                    + Util.toHex(Util.slice(31, 1, payload)));
                                                            card.setData(Util.toHex(Util.slice(32, payload.length - 32, payload)));
                                                            if (cardDatabase.exists(card.getConfName())) {
                                                                SQLiteDatabase database = cardDatabase.openDatabase();
                                                                if (database != null) {
                                                                    ContentValues contentValues = new ContentValues();
                                                                    String confName = card.getConfName();
                                                                    String confColumn = CardDatabase.COLUMN_CONF_NAME;
                                                                    contentValues.put(confColumn, confName);
                                                                    contentValues.put(CardDatabase.COLUMN_NAME, card.getName());
                                                                    contentValues.put(CardDatabase.COLUMN_DATA, card.getData());
                                                                    contentValues.put(CardDatabase.COLUMN_OPTIONS, card.getOptions());
                                                                    contentValues.put(CardDatabase.COLUMN_SITE_CODE, card.getSiteCode());
                                                                    Integer type = card.getType();
                                                                    contentValues.put(CardDatabase.COLUMN_TYPE, type);
                                                                    // The finally block marks the database modified,
                                                                    // closes it and clears cachedCards even if update
                                                                    // throws. The exception itself still propagates out
                                                                    // of the callback.
                                                                    try {
                                                                        database.update(CardDatabase.TABLE_CARDS, contentValues, confColumn + " = ?",
                                                                                new String[]{card.getConfName()});
                                                                    } finally {
                                                                        cardDatabase.modified = true;
                                                                        cardDatabase.closeDatabase(database);
                                                                        cardDatabase.cachedCards = null;
                                                                    }
                                                                }
                                                            } else {
                                                                cardDatabase.insertCard(card);
                                                            }
                                                        }
                                                    }
                                                    // Commands 33, 35, 36, 38 and 39 mark the database
                                                    // modified once their handling is done. Command 37
                                                    // does not, and case 36 already set no flag of its
                                                    // own.
                                                    byte finalCommand = done.previousSequence;
                                                    if (finalCommand == 33 || finalCommand == 35 || finalCommand == 36
                                                            || finalCommand == 38 || finalCommand == 39) {
                                                        cardDatabase.modified = true;
                                                    }
                                                    vcard = null;
                                                }
                                                // For an active session, the card at pending[retries
                                                // - 1] is announced by its ASCII name and the
                                                // frame's identifier. A null list, an index of -1
                                                // when retries is 0, or a non-Vcard entry throws
                                                // inside the try, leaving vcard null.
                                                if (readerSession.isActive()) {
                                                    TransferState activeTransfer = readerSession.transfer;
                                                    if (activeTransfer != null) {
                                                        Context context = readerSession.context;
                                                        try {
                                                            vcard = (Vcard) activeTransfer.pending.get(activeTransfer.retries - 1);
                                                        } catch (Exception e) {
                                                        }
                                                        // No card to name: the transfer still ends below.
                                                        if (vcard != null) {
                                                            String nameASCII = vcard.getNameASCII();
                                                            int identifier = readerSession.frame.getIdentifier(readerSession.context);
                                                            new Handler(context.getMainLooper())
                                                                    .postDelayed(new AuthenticationNotifier(nameASCII, identifier), 1L);
                                                        }
                                                    }
                                                }
                                                if (readerSession.isActive()) {
                                                    // Success plays tone 93 for 200 ms on stream type 4
                                                    // at volume 50. It also vibrates for 1000 ms when a
                                                    // vibrator is present. Both happen only while the
                                                    // session is active.
                                                    ToneGenerator tone = new ToneGenerator(4, 50);
                                                    tone.startTone(93, 200);
                                                    // Released once played, or each transfer would hold one more audio resource.
                                                    readerSession.handler.postDelayed(tone::release, 200);
                                                    Context context = readerSession.context;
                                                    if (context != null) {
                                                        Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
                                                        if (vibrator != null && vibrator.hasVibrator()) {
                                                            vibrator.vibrate(1000);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A MAC mismatch in state 11 sets result 1. An
                                                // active session then plays the same tone for 750 ms
                                                // and reports the failure.
                                                readerSession.transfer.sequence = 1;
                                                if (readerSession.isActive()) {
                                                    ToneGenerator tone = new ToneGenerator(4, 50);
                                                    tone.startTone(93, 750);
                                                    // Released once played, or each transfer would hold one more audio resource.
                                                    readerSession.handler.postDelayed(tone::release, 750);
                                                    ByteReader.notifyFailure(readerSession.context);
                                                }
                                            }
                                            // The disconnect and end notices are posted with the
                                            // result code on both outcomes. Unless the command was
                                            // 4 or the reader is legacy, the link stays up and
                                            // 4304 is read again after 2 ms, so another command
                                            // can start; otherwise the link is dropped.
                                            TransferState finishedTransfer = readerSession.transfer;
                                            helpers.AppHelper.postBleCommDisconnected(readerSession.context, finishedTransfer);
                                            helpers.AppHelper.postBleCommEnd(readerSession.context, readerSession.transfer.sequence);
                                            if (readerSession.transfer.previousSequence != 4 && !readerSession.frame.isLegacy()) {
                                                ReaderSession.sleep(2);
                                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                                            } else {
                                                gatt.disconnect();
                                            }
                                        }
                                    } else {
                                        // State 10 advances index and XORs the next plain block
                                        // with the previous ciphertext. It then encrypts the
                                        // result with the session key in lastBlock, giving CBC
                                        // chaining built from single ECB blocks. The frame is the
                                        // command byte, the sequence byte from computeNextSequence
                                        // and the 16 ciphertext bytes.
                                        TransferState sending = readerSession.transfer;
                                        sending.index++;
                                        byte[] block = sending.getCurrentBlock();
                                        byte[] chained = Util.xor(readerSession.transfer.currentBlock, block);
                                        byte sequenceByte = readerSession.transfer.computeNextSequence();
                                        helpers.AppHelper.postBleCommDataOut(readerSession.context, readerSession.transfer, sequenceByte, block);
                                        byte[] encrypted = ByteCipher.encryptEcb(readerSession.transfer.lastBlock, chained);
                                        readerSession.transfer.currentBlock = encrypted;
                                        byte[] frameBytes = Util.concat(new byte[2], encrypted);
                                        TransferState next = readerSession.transfer;
                                        frameBytes[0] = next.previousSequence;
                                        frameBytes[1] = sequenceByte;
                                        readerSession.state = 10;
                                        // Once index has reached blockCount, state 12 makes the
                                        // write completion send the closing MAC instead of reading
                                        // for an acknowledgement. For example, with blockCount 3
                                        // and index 3, 3 − 3 < 1 holds.
                                        if (next.blockCount - next.index < 1) {
                                            readerSession.state = 12;
                                        }
                                        readerSession.writeFrame(gatt, frameBytes);
                                    }
                                } else {
                                    // Decrypt the received block and chain it with the previous one
                                    Cipher cipher = null;
                                    // Bit 7 of the counter byte decides the next step. When it is
                                    // set, the reader is acknowledged (state 8) to fetch another
                                    // block; when it is clear, the closing MAC check below runs.
                                    boolean more = Util.isBitSet(value[1], 7);
                                    byte[] encryptedBlock = Util.slice(2, 16, value);
                                    byte[] sessionKey = readerSession.transfer.lastBlock;
                                    String cipherName = ByteCipher.cipherName;
                                    // The AES key is the session key derived in state 5, and
                                    // opmode 2 is Cipher.DECRYPT_MODE. If getInstance or init
                                    // throws, the exception is only printed, and runCipher
                                    // receives a null or uninitialised cipher.
                                    SecretKeySpec spec = new SecretKeySpec(sessionKey, "AES");
                                    try {
                                        cipher = Cipher.getInstance("AES/ECB/NoPadding");
                                        cipher.init(2, spec);
                                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                                        e.printStackTrace();
                                    }
                                    byte[] decrypted = ByteCipher.runCipher(cipher, encryptedBlock);
                                    // XORing the decrypted block with the previous ciphertext
                                    // undoes the chaining the sender applies. The plaintext bytes
                                    // are appended to sentList one by one.
                                    byte[] plain = Util.xor(readerSession.transfer.currentBlock, decrypted);
                                    TransferState receiving = readerSession.transfer;
                                    if (plain != null && plain.length != 0) {
                                        for (byte part : plain) {
                                            receiving.sentList.add(Byte.valueOf(part));
                                        }
                                    }
                                    TransferState afterReceive = readerSession.transfer;
                                    // The received ciphertext, not the plaintext, becomes the
                                    // chaining block for the next block.
                                    afterReceive.currentBlock = encryptedBlock;
                                    byte flags = value[1];
                                    Context context = readerSession.context;
                                    // For commands other than 33, each block's flags and plaintext
                                    // go to a BleCommDispatcher. For command 33, flags -125 (0x83)
                                    // and -123 (0x85) carry a card name from bytes 0 to 13, with a
                                    // two-byte site code or a one-byte slot respectively. Any
                                    // other flags end the multi-part read and post notice 7.
                                    if (afterReceive.previousSequence != 33) {
                                        new Handler(context.getMainLooper()).postDelayed(new BleCommDispatcher(flags, plain, 0), 1L);
                                    } else if (flags == -125) {
                                        String cardName = AppUtils.decodeName(Util.slice(0, 14, plain));
                                        String siteCode = Util.toHex(Util.slice(14, 2, plain));
                                        new Handler(context.getMainLooper()).postDelayed(new CardInfoNotifier(cardName, siteCode, 0), 1L);
                                    } else if (flags == -123) {
                                        String cardName = AppUtils.decodeName(Util.slice(0, 14, plain));
                                        String slotCode = Util.toHex(Util.slice(14, 1, plain));
                                        new Handler(context.getMainLooper()).postDelayed(new CardInfoNotifier(cardName, slotCode, 1), 1L);
                                    } else {
                                        // Under multiPart, the first two plaintext bytes are read
                                        // as a big-endian hex length. For example, 0x01 0x20 gives
                                        // "0120", which is 288.
                                        if (ByteReader.multiPart) {
                                            int length = Integer.parseInt(Util.toHex(new byte[]{plain[0], plain[1]}), 16);
                                            Math.abs((byte) (16 - length % 16 + length) / 16);
                                        }
                                        ByteReader.multiPart = false;
                                        new Handler(context.getMainLooper())
                                                .postDelayed(new runnables.MainThreadNotice(7), 1L);
                                    }
                                    // The acknowledgement is the command byte, a sequence byte and
                                    // the transfer's bufferedBlocks. The sequence is part * 2 +
                                    // offset + 1, and nextIndex is one more. With part 0 and
                                    // offset 0, the ack is 1 and the reader's next counter must be
                                    // 2; part then becomes 1, so the next ack is 3.
                                    if (more) {
                                        byte[] ack = Util.concat(new byte[2], readerSession.transfer.bufferedBlocks);
                                        TransferState acking = readerSession.transfer;
                                        ack[0] = acking.previousSequence;
                                        byte step = acking.part;
                                        byte ackSequence = (byte) (step * 2 + acking.offset + 1);
                                        acking.part = (byte) (step + 1);
                                        acking.nextIndex = ackSequence + 1;
                                        ack[1] = ackSequence;
                                        // State 8 makes the write completion switch to state 7 and
                                        // read the next block from 4302.
                                        readerSession.state = 8;
                                        readerSession.writeFrame(gatt, ack);
                                    } else {
                                        // With no more blocks, a MAC over key, then challenge,
                                        // then all received bytes is compared with the transfer's
                                        // sentBlocks, and the result is stored in active. That
                                        // flag decides whether a reply is built or the link is
                                        // dropped.
                                        byte[] received = readerSession.transfer.getSentBytes();
                                        byte[] macData = Util.concat(Util.concat(key, challenge), received);
                                        byte[] expectedMac = ByteCipher.hmacTruncated16(readerSession.transfer.name, macData);
                                        TransferState checked = readerSession.transfer;
                                        checked.active = Util.equalBytes(expectedMac, checked.sentBlocks);
                                        TransferState response = readerSession.transfer;
                                        // Each reply is one or more 16-byte blocks whose byte 0 is
                                        // a result code, also copied into sequence. Byte 0 stays 0
                                        // when every check passes. Commands 33 to 36 first answer
                                        // 35 when the database is not ready and 34 when the
                                        // request is not authorized.
                                        if (response.active) {
                                            response.active = true;
                                            CardDatabase cardDatabase = readerSession.cardDatabase;
                                            byte[] request = response.getSentBytes();
                                            byte[] reply;
                                            switch (response.previousSequence) {
                                                // For command 33, a request for which
                                                // Vcard.verifyChecksum returns true gets code 2;
                                                // otherwise it gets 0.
                                                case 33:
                                                    reply = new byte[16];
                                                    if (!cardDatabase.isReady()) {
                                                        reply[0] = 35;
                                                    } else if (!cardDatabase.isAuthorized(request)) {
                                                        reply[0] = 34;
                                                    } else if (Vcard.verifyChecksum(request)) {
                                                        reply[0] = 2;
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                // Command 34 answers with a stored card. Byte 0 is
                                                // 0, bytes 1 and 2 hold the site code, 16 to 29 the
                                                // name, and 30 the first option byte, with the
                                                // padded data from byte 32 on. An unknown
                                                // configuration gets a single block with code 32.
                                                case 34:
                                                    reply = new byte[16];
                                                    if (!cardDatabase.isReady()) {
                                                        reply[0] = 35;
                                                    } else if (!cardDatabase.isAuthorized(request)) {
                                                        reply[0] = 34;
                                                    } else {
                                                        Vcard stored = cardDatabase.find(Util.toHex(Util.slice(0, 14, request)));
                                                        if (stored != null) {
                                                            byte[] data = Util.pad(Util.hexToBytes(stored.getData()));
                                                            // The reply is 32 header bytes plus the padded data
                                                            // rounded down to whole blocks. For example, 48
                                                            // bytes of padded data give an 80-byte reply with
                                                            // the data at bytes 32 to 79.
                                                            reply = new byte[data.length / 16 * 16 + 32];
                                                            byte[] siteCodeBytes = Util.hexToBytes(stored.getSiteCode());
                                                            byte[] nameBytes = Util.hexToBytes(stored.getName());
                                                            byte[] optionBytes = Util.hexToBytes(stored.getOptions());
                                                            reply[0] = 0;
                                                            reply[1] = siteCodeBytes[0];
                                                            reply[2] = siteCodeBytes[1];
                                                            System.arraycopy(nameBytes, 0, reply, 16, 14);
                                                            reply[30] = optionBytes[0];
                                                            reply[31] = 0;
                                                            System.arraycopy(data, 0, reply, 32, data.length);
                                                        } else {
                                                            reply = new byte[16];
                                                            reply[0] = 32;
                                                        }
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                // Command 35 deletes the configuration only when
                                                // verifyChecksum is false and the configuration is
                                                // not locked. A delete that returns false answers
                                                // 32, and a blocked delete answers 2.
                                                case 35:
                                                    reply = new byte[16];
                                                    if (!cardDatabase.isReady()) {
                                                        reply[0] = 35;
                                                    } else if (!cardDatabase.isAuthorized(request)) {
                                                        reply[0] = 34;
                                                    } else if (!Vcard.verifyChecksum(request)
                                                            && !cardDatabase.isLocked(Util.toHex(Util.slice(0, 14, request)))) {
                                                        String confName = Util.toHex(Util.slice(0, 14, request));
                                                        reply = new byte[16];
                                                        if (cardDatabase.delete(confName)) {
                                                            reply[0] = 0;
                                                        } else {
                                                            reply[0] = 32;
                                                        }
                                                    } else {
                                                        reply[0] = 2;
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                // Command 36 answers 2 when verifyChecksum is true
                                                // or the configuration is locked, and 0 otherwise.
                                                case 36:
                                                    reply = new byte[16];
                                                    if (!cardDatabase.isReady()) {
                                                        reply[0] = 35;
                                                    } else if (!cardDatabase.isAuthorized(request)) {
                                                        reply[0] = 34;
                                                    } else if (Vcard.verifyChecksum(request)
                                                            || cardDatabase.isLocked(Util.toHex(Util.slice(0, 14, request)))) {
                                                        reply[0] = 2;
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                // Command 37 answers 32 for a configuration not in
                                                // the database and 0 for one that exists.
                                                case 37: {
                                                    byte[] confBytes = Util.slice(0, 14, request);
                                                    boolean exists = cardDatabase.exists(Util.toHex(confBytes));
                                                    reply = new byte[16];
                                                    response.sequence = reply[0];
                                                    if (!exists) {
                                                        reply[0] = 32;
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                }
                                                // Command 38 answers 2 when verifyChecksum is true,
                                                // 36 when the configuration already exists, and 0
                                                // otherwise.
                                                case 38: {
                                                    reply = new byte[16];
                                                    byte[] confBytes = Util.slice(0, 14, request);
                                                    if (Vcard.verifyChecksum(request)) {
                                                        reply[0] = 2;
                                                    } else if (cardDatabase.exists(Util.toHex(confBytes))) {
                                                        reply[0] = 36;
                                                    }
                                                    response.sequence = reply[0];
                                                    break;
                                                }
                                                // Command 39 answers 37 when the database is full.
                                                // Only that case changes sequence here; otherwise
                                                // sequence keeps its earlier value.
                                                case 39:
                                                    reply = new byte[16];
                                                    if (cardDatabase.isFull()) {
                                                        reply[0] = 37;
                                                        response.sequence = 37;
                                                    }
                                                    break;
                                                // A command outside 32 to 39 appends no reply, but
                                                // the acknowledgement below is still written.
                                                default:
                                                    reply = null;
                                                    break;
                                            }
                                            if (reply != null) {
                                                response.appendBlocks(reply);
                                            }
                                            // The same acknowledgement formula as in the
                                            // more-blocks path is used here. State 9 then makes
                                            // the write completion send the first reply block.
                                            byte[] ack = Util.concat(new byte[2], readerSession.transfer.bufferedBlocks);
                                            TransferState acking = readerSession.transfer;
                                            ack[0] = acking.previousSequence;
                                            byte step = acking.part;
                                            byte ackSequence = (byte) (step * 2 + acking.offset + 1);
                                            acking.part = (byte) (step + 1);
                                            acking.nextIndex = ackSequence + 1;
                                            ack[1] = ackSequence;
                                            readerSession.state = 9;
                                            readerSession.writeFrame(gatt, ack);
                                        } else {
                                            // A failed MAC clears active and sets result 1. It
                                            // then posts the disconnect notice and drops the link.
                                            response.active = false;
                                            response.sequence = 1;
                                            helpers.AppHelper.postBleCommDisconnected(readerSession.context, response);
                                            gatt.disconnect();
                                        }
                                    }
                                }
                            } else {
                                // Pick the key for the command, then verify the reader's MAC
                                TransferState keyed = readerSession.transfer;
                                byte command = keyed.previousSequence;
                                String keyName;
                                // Commands 4, 32, 37 and 38 use tertiaryKey; 33, 35 and 36 use
                                // secondaryKey; 34 uses primaryKey; and 64 and 65 keep the
                                // transfer's current name. Command 39 uses the hex of
                                // DeviceIdProvider(3).derive over ArcBlue.instance.keyMaterial.
                                // Any other command gets a null key name.
                                if (command != 4) {
                                    if (command == 64 || command == 65) {
                                        keyName = keyed.name;
                                    } else {
                                        switch (command) {
                                            case 32:
                                            case 37:
                                            case 38:
                                                keyName = ByteCipher.tertiaryKey;
                                                break;
                                            case 33:
                                            case 35:
                                            case 36:
                                                keyName = ByteCipher.secondaryKey;
                                                break;
                                            case 34:
                                                keyName = ByteCipher.primaryKey;
                                                break;
                                            case 39:
                                                keyName = Util.toHex(new DeviceIdProvider(3).derive(ArcBlue.instance.keyMaterial));
                                                break;
                                            default:
                                                keyName = null;
                                                break;
                                        }
                                    }
                                } else {
                                    keyName = ByteCipher.tertiaryKey;
                                }
                                keyed.name = keyName;
                                // The expected reader MAC is hmacTruncated16 under the chosen key
                                // name, computed over the key followed by the challenge. Bytes 2
                                // to 17 of the value are kept in sentBlocks for the comparison.
                                byte[] macData = Util.concat(key, challenge);
                                byte[] expectedMac = ByteCipher.hmacTruncated16(readerSession.transfer.name, macData);
                                readerSession.transfer.sentBlocks = Util.slice(2, 16, value);
                                TransferState derived = readerSession.transfer;
                                // The session key stored in lastBlock is the challenge encrypted
                                // under deriveKey(name, true). Both the send and the receive paths
                                // use it as their AES key.
                                derived.lastBlock = ByteCipher.runCipher(
                                        ByteCipher.createEncryptCipher(ByteCipher.deriveKey(derived.name, true)), challenge);
                                TransferState chainStart = readerSession.transfer;
                                // The challenge serves as the first chaining block in both
                                // directions, so the first XOR on either side uses it.
                                chainStart.currentBlock = challenge;
                                if (Util.equalBytes(expectedMac, chainStart.sentBlocks)) {
                                    TransferState outgoing = readerSession.transfer;
                                    CardDatabase cardDatabase = readerSession.cardDatabase;
                                    outgoing.getSentBytes();
                                    byte code = outgoing.previousSequence;
                                    // After a matching MAC, command 4 queues one zero block and
                                    // command 32 queues the card list. For other commands, nothing
                                    // is appended before the first block is taken.
                                    if (code != 4) {
                                        if (code == 32) {
                                            // The card list is a 16-byte header with the card
                                            // count in byte 1, followed by one 16-byte block per
                                            // card holding its configuration-name bytes. For
                                            // example, three cards give 64 bytes with 3 at byte 1.
                                            // An empty or missing list gives 32 zero bytes, and a
                                            // count above 255 wraps in the byte cast.
                                            if (cardDatabase.cachedCards == null) {
                                                cardDatabase.cachedCards = cardDatabase.loadCards(true);
                                            }
                                            List cachedCards = cardDatabase.cachedCards;
                                            byte[] cardList;
                                            if (cachedCards != null && cachedCards.size() != 0) {
                                                cardList = new byte[cardDatabase.cachedCards.size() * 16 + 16];
                                                cardList[1] = (byte) cardDatabase.cachedCards.size();
                                                for (int i = 0; i < cardDatabase.cachedCards.size(); i++) {
                                                    byte[] confName = Util.hexToBytes(((Vcard) cardDatabase.cachedCards.get(i)).getConfName());
                                                    System.arraycopy(confName, 0, cardList, i * 16 + 16, confName.length);
                                                }
                                            } else {
                                                cardList = new byte[32];
                                            }
                                            outgoing.appendBlocks(cardList);
                                        }
                                    } else {
                                        outgoing.appendBlocks(new byte[16]);
                                    }
                                    // The first outgoing block is chained, encrypted and framed
                                    // exactly as in state 10, and the state becomes 12 when it is
                                    // also the last block.
                                    byte[] block = readerSession.transfer.getCurrentBlock();
                                    byte[] chained = Util.xor(readerSession.transfer.currentBlock, block);
                                    byte sequenceByte = readerSession.transfer.computeNextSequence();
                                    helpers.AppHelper.postBleCommDataOut(readerSession.context, readerSession.transfer, sequenceByte, block);
                                    byte[] encrypted = ByteCipher.encryptEcb(readerSession.transfer.lastBlock, chained);
                                    readerSession.transfer.currentBlock = encrypted;
                                    byte[] frameBytes = Util.concat(new byte[2], encrypted);
                                    TransferState next = readerSession.transfer;
                                    frameBytes[0] = next.previousSequence;
                                    frameBytes[1] = sequenceByte;
                                    readerSession.state = 10;
                                    if (next.blockCount - next.index < 1) {
                                        readerSession.state = 12;
                                    }
                                    readerSession.writeFrame(gatt, frameBytes);
                                } else if (readerSession.isActive()) {
                                    byte[] keyError = new byte[18];
                                    keyError[0] = readerSession.transfer.previousSequence;
                                    keyError[1] = -3;
                                    readerSession.state = 13;
                                    readerSession.writeFrame(gatt, keyError);
                                } else {
                                    // An inactive session answers with its own MAC, computed over
                                    // the challenge followed by the key. Setting offset to 1 makes
                                    // the reply sequence 2 and nextIndex 3, and it shifts every
                                    // later acknowledgement sequence by one. State 6 makes the
                                    // write completion read 4302 in state 7.
                                    readerSession.transfer.offset = 1;
                                    byte[] reverseData = Util.concat(challenge, key);
                                    byte[] reverseMac = ByteCipher.hmacTruncated16(readerSession.transfer.name, reverseData);
                                    byte[] reply = Util.concat(new byte[2], reverseMac);
                                    TransferState current = readerSession.transfer;
                                    reply[0] = current.previousSequence;
                                    byte replySequence = (byte) (current.offset + 1);
                                    current.nextIndex = replySequence + 1;
                                    reply[1] = replySequence;
                                    readerSession.state = 6;
                                    readerSession.writeFrame(gatt, reply);
                                }
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Outside mode 0, the read is passed to handleRead with an ActionResult built from
                // the status.
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                BleDeviceSession.keyOfCharacteristic(characteristic);
                BleDeviceSession.describeStatus(bleDeviceSession, status);
                AppUtils.describeBytes(characteristic.getValue());
                BleDeviceSession.handleRead(bleDeviceSession, characteristic, ActionResult.fromStatus(status, "onCharacteristicRead"));
                return;
            }
        }
    }

    /**
     * In mode 0, write completions advance the exchange according to the state set just before
     * each writeFrame, and status is not consulted. Other modes pass the write to
     * BleDeviceSession.handleWrite with an ActionResult.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.mode) {
            case 0: {
                ReaderSession readerSession = (ReaderSession) this.target;
                readerSession.watchdog.reset();
                readerSession.gatt = gatt;
                ReaderDevice bleFrame = readerSession.frame;
                byte[] challenge = bleFrame.challenge;
                int state = readerSession.state;
                if (state != 3) {
                    if (state != 6) {
                        switch (state) {
                            // Once an acknowledgement for more blocks has been written, state 7 is
                            // set and 4302 is read for the next encrypted block.
                            case 8:
                                readerSession.state = 7;
                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                                break;
                            // Once the acknowledgement that follows a reply has been written, the
                            // first reply block is chained, encrypted and sent, using the same
                            // steps as state 10 on the read side.
                            case 9: {
                                byte[] block = readerSession.transfer.getCurrentBlock();
                                byte[] chained = Util.xor(readerSession.transfer.currentBlock, block);
                                byte sequenceByte = readerSession.transfer.computeNextSequence();
                                helpers.AppHelper.postBleCommDataOut(readerSession.context, readerSession.transfer, sequenceByte, block);
                                byte[] encrypted = ByteCipher.encryptEcb(readerSession.transfer.lastBlock, chained);
                                readerSession.transfer.currentBlock = encrypted;
                                byte[] frameBytes = Util.concat(new byte[2], encrypted);
                                TransferState transferState = readerSession.transfer;
                                frameBytes[0] = transferState.previousSequence;
                                frameBytes[1] = sequenceByte;
                                readerSession.state = 10;
                                if (transferState.blockCount - transferState.index < 1) {
                                    readerSession.state = 12;
                                }
                                readerSession.writeFrame(gatt, frameBytes);
                                break;
                            }
                            // After a data block in state 10, 4302 is read, and the read handler
                            // checks the counter and sends the next block.
                            case 10:
                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                                break;
                            // After the closing MAC in state 11, 4302 is read so the read handler
                            // can verify the reader's final MAC.
                            case 11:
                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                                break;
                            // After the last block, a MAC over the challenge followed by all
                            // buffered bytes is sent. Its sequence is (index − 1) * 2 + (part − 1)
                            // * 2 + 2 + offset + 1. With part 1, offset 0 and index 2, that is 2 +
                            // 2 + 1 = 5, and nextIndex becomes 6.
                            case 12: {
                                byte[] macData = Util.concat(challenge, readerSession.transfer.getBufferedBytes());
                                byte[] mac = ByteCipher.hmacTruncated16(readerSession.transfer.name, macData);
                                byte[] frameBytes = Util.concat(new byte[2], mac);
                                TransferState transferState = readerSession.transfer;
                                frameBytes[0] = transferState.previousSequence;
                                int base = (transferState.part - 1) * 2 + 2 + transferState.offset;
                                byte sequenceByte = (byte) ((transferState.index - 1) * 2 + base + 1);
                                transferState.nextIndex = sequenceByte + 1;
                                frameBytes[1] = sequenceByte;
                                readerSession.state = 11;
                                readerSession.writeFrame(gatt, frameBytes);
                                break;
                            }
                            // After the key-error frame, the session gives up with result 20, a
                            // toast and a disconnect once pending has no more entries than
                            // retries. For example, 2 entries with retries 2 gives up, while
                            // retries 1 polls 4304 again, as does a null list.
                            case 13: {
                                TransferState transferState = readerSession.transfer;
                                List pending = transferState.pending;
                                if (pending != null && pending.size() <= transferState.retries) {
                                    readerSession.transfer.sequence = 20;
                                    readerSession.handler.post(new InvalidKeyToast(readerSession));
                                    gatt.disconnect();
                                    break;
                                }
                                readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        // After the reverse MAC written in state 6, state 7 is set and 4302 is
                        // read for the reader's first encrypted block.
                        readerSession.state = 7;
                        readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004302"));
                    }
                } else {
                    // Once the key request is written, keyWritten is recorded and state 4 is set.
                    // 4303 is then read for the challenge, after a 200 ms pause for legacy
                    // readers.
                    readerSession.keyWritten = true;
                    readerSession.state = 4;
                    if (bleFrame.isLegacy()) {
                        ReaderSession.sleep(200);
                    }
                    readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004303"));
                }
                return;
            }
            default: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                BleDeviceSession.keyOfCharacteristic(characteristic);
                BleDeviceSession.describeStatus(bleDeviceSession, status);
                AppUtils.describeBytes(characteristic.getValue());
                BleDeviceSession.handleWrite(bleDeviceSession, characteristic, ActionResult.fromStatus(status, "onCharacteristicWrite"));
                return;
            }
        }
    }

    /**
     * In mode 0, a connect (newState 2) starts service discovery, and a disconnect (newState 0)
     * either reconnects or finishes the session. Other states are ignored. Other modes open the
     * BleDeviceSession on a successful connect and report disconnects through handleDisconnect.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (this.mode) {
            case 0:
                if (newState != 0) {
                    if (newState == 2) {
                        ((ReaderSession) this.target).connected = true;
                        // connecting is static, so clearing it here affects every ReaderSession,
                        // not just this target.
                        ReaderSession.connecting = false;
                        ReaderSession readerSession = (ReaderSession) this.target;
                        readerSession.state = 0;
                        readerSession.pendingRead = false;
                        readerSession.pendingWrite = false;
                        ReaderSession session = (ReaderSession) this.target;
                        if (session.state != 0) {
                            session.finish(gatt, false);
                        } else {
                            // State 1 marks discovery in progress, and onServicesDiscovered acts
                            // only in state 1. A session without a frame is aborted instead of
                            // discovered.
                            session.state = 1;
                            session.gatt = gatt;
                            if (session.frame == null) {
                                session.abort(gatt);
                            } else {
                                // Discovery is requested before the device-event notice 3 and
                                // main-thread notice 10 are posted.
                                gatt.discoverServices();
                                ReaderSession notifying = (ReaderSession) this.target;
                                Context context = notifying.context;
                                ReaderDevice bleFrame = notifying.frame;
                                new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier(bleFrame, 3), 1L);
                                Context mainContext = ((ReaderSession) this.target).context;
                                new Handler(mainContext.getMainLooper()).postDelayed(new runnables.MainThreadNotice(10), 1L);
                            }
                        }
                    }
                } else {
                    ReaderSession readerSession = (ReaderSession) this.target;
                    if (readerSession.frame != null) {
                        int state = readerSession.state;
                        // Only a drop in state 99, 0 or 1, with a frame present, takes the
                        // reconnect path. A drop in any later state falls through to finish.
                        if (state == 99 || state == 0 || state == 1) {
                            // Reconnect up to five times, refreshing the GATT cache on the fifth attempt
                            int attempts = readerSession.connectAttempts;
                            // attempts is the count before this drop. Counts 0 to 4 reconnect, and
                            // the drop that raises the count to 5 also calls the non-public
                            // BluetoothGatt.refresh through reflection first. A drop at count 5 or
                            // more sets result 21 and finishes the session as failed.
                            int nextAttempts = readerSession.connectAttempts = attempts + 1;
                            if (attempts < 5) {
                                if (nextAttempts == 5) {
                                    try {
                                        Method method = gatt.getClass().getMethod("refresh");
                                        if (method != null) {
                                            method.invoke(gatt);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                ReaderSession resetSession = (ReaderSession) this.target;
                                resetSession.state = 0;
                                resetSession.pendingRead = false;
                                resetSession.pendingWrite = false;
                                ReaderSession reconnecting = (ReaderSession) this.target;
                                // The dropped client is closed, or each retry would hold one more.
                                gatt.close();
                                // The new client connects directly (autoConnect false) with the
                                // session's own gattCallback, and its result replaces the
                                // session's gatt.
                                reconnecting.gatt = reconnecting.frame.device.connectGatt(reconnecting.context, false, reconnecting.gattCallback);
                                return;
                            }
                            readerSession.transfer.sequence = 21;
                            readerSession.finish(gatt, false);
                            return;
                        }
                    }
                    // Any other disconnect ends the session. It counts as a success only if a
                    // transfer exists with result 0 and the link had reached the connected state.
                    TransferState transferState = readerSession.transfer;
                    if (transferState != null && transferState.sequence == 0 && readerSession.connected) {
                        ((ReaderSession) this.target).finish(gatt, true);
                    } else {
                        ((ReaderSession) this.target).finish(gatt, false);
                    }
                }
                return;
            default: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                Locale locale = Locale.US;
                Object[] formatArgs = new Object[3];
                formatArgs[0] = BleDeviceSession.describeStatus(bleDeviceSession, status);
                HashMap knownUuids = UuidUtils.peripheralCache;
                // BluetoothProfile codes 0 to 3 become readable names for the status line, and any
                // other code becomes Unknown-n.
                formatArgs[1] = newState != 0
                        ? newState != 1
                        ? newState != 2
                        ? newState != 3 ? String.format(locale, "Unknown-%d", Integer.valueOf(newState)) : "Disconnecting"
                        : "Connected" : "Connecting" : "Disconnected";
                formatArgs[2] = newState;
                String.format(locale, "status: %s, newState: %s (%d)", formatArgs);
                // Only a successful connect opens the session: bleGatt is pointed at the session's
                // gatt, and the connection listener, if set, receives onSessionOpened. Its
                // exceptions are swallowed.
                if (status == 0 && newState == 2) {
                    try {
                        BleGatt bleGatt = bleDeviceSession.bleGatt;
                        bleGatt.gatt = bleDeviceSession.gatt;
                        com.brivono.fs.trframework.DeviceOperationListener connectionListener = bleDeviceSession.connectionListener;
                        if (connectionListener != null) {
                            connectionListener.onSessionOpened(bleGatt);
                        }
                    } catch (Exception e) {
                    }
                } else if (newState == 0) {
                    // A disconnectResult already stored on the session takes precedence over one
                    // built from the status. The Disconnected fallback applies only when
                    // fromStatus returns null.
                    ActionResult actionResult = bleDeviceSession.disconnectResult;
                    if (actionResult == null) {
                        actionResult = ActionResult.fromStatus(status, "onConnectionStateChanged");
                    }
                    BleDeviceSession.handleDisconnect(bleDeviceSession,
                            actionResult == null ? new ActionResult(ConnectionStatus.Disconnected) : actionResult);
                } else if (status == 133) {
                    try {
                        bleDeviceSession.gatt.connect();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }
    }

    /**
     * In mode 1, the delegate registered under the descriptor's key in descriptorReadCallbacks is
     * taken out of the map and then called once with the session's BleGatt and the result.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.mode) {
            case 1: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                BleDeviceSession.keyOfDescriptor(descriptor);
                BleDeviceSession.describeStatus(bleDeviceSession, status);
                AppUtils.describeBytes(descriptor.getValue());
                ActionResult actionResult = ActionResult.fromStatus(status, "onDescriptorRead");
                HashMap readCallbacks = bleDeviceSession.descriptorReadCallbacks;
                DescriptorWriteDelegate descriptorWriteDelegate = (DescriptorWriteDelegate) readCallbacks.get(BleDeviceSession.keyOfDescriptor(descriptor));
                // Removing the entry before the call makes each registration one-shot, so a later
                // read result for the same descriptor finds nothing.
                readCallbacks.remove(BleDeviceSession.keyOfDescriptor(descriptor));
                if (descriptorWriteDelegate != null) {
                    try {
                        descriptorWriteDelegate.onDescriptorWrite(bleDeviceSession.bleGatt, descriptor, actionResult);
                    } catch (Exception e) {
                    }
                }
                return;
            }
            default:
                super.onDescriptorRead(gatt, descriptor, status);
                return;
        }
    }

    /**
     * In mode 1, the write result goes to handleDescriptorWrite with an ActionResult built from
     * the status.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.mode) {
            case 1: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                BleDeviceSession.keyOfDescriptor(descriptor);
                BleDeviceSession.describeStatus(bleDeviceSession, status);
                AppUtils.describeBytes(descriptor.getValue());
                BleDeviceSession.handleDescriptorWrite(bleDeviceSession, descriptor, ActionResult.fromStatus(status, "onDescriptorWrite"));
                return;
            }
            default:
                super.onDescriptorWrite(gatt, descriptor, status);
                return;
        }
    }

    /**
     * In mode 1, the recorded MTU is updated and the mtuCallback is completed once.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        switch (this.mode) {
            case 1: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                bleDeviceSession.bleGatt.markActive();
                BleGatt bleGatt = bleDeviceSession.bleGatt;
                // mtu is reset to null before the status check, so a failed negotiation leaves no
                // MTU recorded, not the previous value.
                bleGatt.mtu = null;
                if (status == 0) {
                    bleGatt.mtu = mtu;
                }
                ActionResult actionResult = ActionResult.fromStatus(status, "onMtuChanged");
                // The callback is cleared before it is called, so each MTU request completes at
                // most one callback, and its exceptions are swallowed.
                CompletionCallback flashProgress = bleDeviceSession.mtuCallback;
                bleDeviceSession.mtuCallback = null;
                if (flashProgress != null) {
                    try {
                        flashProgress.onCompletion(bleGatt, actionResult);
                    } catch (Exception e) {
                    }
                }
                return;
            }
            default:
                super.onMtuChanged(gatt, mtu, status);
                return;
        }
    }

    /**
     * In mode 1, a successful read records rssi and the time it was read, and the pending
     * rssiCallback is taken, cleared and completed once.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        switch (this.mode) {
            case 1: {
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                bleDeviceSession.bleGatt.markActive();
                BleGatt bleGatt = bleDeviceSession.bleGatt;
                if (status == 0) {
                    bleGatt.rssi = rssi;
                    bleGatt.rssiTime = System.currentTimeMillis();
                }
                ActionResult actionResult = ActionResult.fromStatus(status, "onReadRemoteRssi");
                ChainedStep chainedStep = bleDeviceSession.rssiCallback;
                bleDeviceSession.rssiCallback = null;
                if (chainedStep != null) {
                    try {
                        chainedStep.onCompletion(bleGatt, actionResult);
                    } catch (Exception e) {
                    }
                }
                return;
            }
            default:
                super.onReadRemoteRssi(gatt, rssi, status);
                return;
        }
    }

    /**
     * Mode 1 accepts reliable-write completion without any action, and other modes defer to the
     * superclass.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        switch (this.mode) {
            case 1:
                return;
            default:
                super.onReliableWriteCompleted(gatt, status);
                return;
        }
    }

    /**
     * In mode 0, a successful discovery in state 1 starts the exchange. A failed discovery, or any
     * other state, does nothing here. Other modes complete the one-shot servicesCallback.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        switch (this.mode) {
            case 0:
                if (status == 0) {
                    ReaderSession readerSession = (ReaderSession) this.target;
                    if (readerSession.state == 1) {
                        readerSession.gatt = gatt;
                        // keyWritten is cleared so that a bit-7 flag on a 4304 acknowledgement
                        // only leads to a re-read after a key has been written on this connection.
                        readerSession.keyWritten = false;
                        readerSession.opCodes = new ArrayList<>();
                        // An active session with a pending transfer sends its request at once and
                        // copies that transfer's timeouts. Otherwise, 4304 is polled for a command
                        // from the reader, and state 2 is set after the read is issued.
                        if (readerSession.transfer != null && readerSession.isActive()) {
                            readerSession.sendRequest(gatt);
                            TransferState transferState = readerSession.transfer;
                            if (transferState != null) {
                                readerSession.initialTimeout = transferState.initialTimeout;
                                readerSession.retryTimeout = transferState.retryTimeout;
                            } else {
                                readerSession.initialTimeout = 3000;
                                readerSession.retryTimeout = 1000;
                            }
                        } else {
                            readerSession.readCharacteristic(gatt, ReaderSession.findCharacteristic(gatt, "00004304"));
                            readerSession.state = 2;
                        }
                    }
                }
                return;
            // The pending servicesCallback is taken and cleared before being completed with the
            // status result, so it runs once, and its exceptions are swallowed.
            default: {
                Object[] formatArgs = new Object[1];
                BleDeviceSession bleDeviceSession = (BleDeviceSession) this.target;
                formatArgs[0] = BleDeviceSession.describeStatus(bleDeviceSession, status);
                String.format(Locale.US, "status: %s", formatArgs);
                ActionResult actionResult = ActionResult.fromStatus(status, "onServicesDiscovered");
                ChainedStep chainedStep = bleDeviceSession.servicesCallback;
                bleDeviceSession.servicesCallback = null;
                if (chainedStep != null) {
                    try {
                        chainedStep.onCompletion(bleDeviceSession.bleGatt, actionResult);
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }
    }
}
