/*
 * Parses a BLE advertisement that lists the A7FE service UUID into device fields. parse walks the
 * type-prefixed records in the raw bytes and copies identity fields from DeviceInfoCommand
 * records. decodeToken reads the dot-separated local name for the key hash, optional settings and,
 * where the records left it unset, the device id. Each parse resets the fields to -1 or null.
 * decodeToken only overwrites deviceId while it is at or below zero, so record data wins when
 * parse runs first. The type and flag accessors derive permission answers from flags, and
 * getRawData and getNonce look results up in the parsed records.
 */
package com.brivono.fs.trframework;

import android.util.Base64;

import com.evrivo.developmentkit.ByteUtils;
import com.evrivo.developmentkit.CommonUtils;

import helpers.AppHelper;

import java.util.ArrayList;
import java.util.Locale;

import records.RecordType;

public final class AdvertisementPacket extends BleGatt {

    /**
     * Holds only commands whose payload was fully read; it is null until a parse gets past
     * hasMagic.
     */
    public ArrayList records;
    public long deviceId;
    public long keyHash;
    public int flags;
    public String payload;
    public int mode;
    public int errorCode;
    public int length;
    /**
     * Third dot-separated part of the local name, kept in its Base64 form.
     */
    public String encodedPart;
    public int interval;
    public int maxCount;
    public int minCount;

    @Override
    public final void parse(byte[] bytesAdvertisement) {
        // Identity fields are reset first, so a packet without the A7FE UUID ends with deviceId,
        // keyHash, flags, mode and length at -1 and no records; errorCode and the settings values
        // are not reset here.
        deviceId = -1;
        keyHash = -1;
        flags = -1;
        mode = -1;
        length = -1;
        records = null;
        payload = null;
        encodedPart = null;
        if (hasMagic() && bytesAdvertisement.length >= 2) {
            // The declared length comes from the first two bytes, and the record walk starts after
            // them; the walk is bounded by the array length.
            length = ByteUtils.readUInt16(0, 0, bytesAdvertisement);
            int pointer = 2;
            ArrayList list = new ArrayList();
            while ((bytesAdvertisement.length - pointer) > 0) {
                // Each record starts with one type byte. A byte that matches no RecordType code
                // leaves recordType at 0, and the else branch then ends the walk.
                int recType = (bytesAdvertisement[pointer] & 0xFF);
                // find the record type whose code matches the leading byte
                int recordType = 0;
                for (int candidate : helpers.EnumValues.values(4)) {
                    if (RecordType.code(candidate) == recType) {
                        recordType = candidate;
                        break;
                    }
                }
                GattAdvCmd cmd = null;
                if (recordType != 0) {
                    // A type whose mapped slot is 0, or that hits no case, leaves cmd null and
                    // also ends the walk.
                    switch (RecordTypeSwitchMap.ordinals[helpers.EnumValues.ordinal(recordType)]) {
                        case 0:
                            break;
                        case 1:
                            cmd = new DeviceInfoCommand();
                            break;
                        case 2:
                            cmd = new KeyHashCommand();
                            break;
                        case 3:
                            cmd = new StatusFrame();
                            break;
                    }
                    if (cmd == null) {
                        break;
                    }
                    cmd.sent = false;
                    int avail = 0;
                    int offset = pointer;
                    byte[] inbuff = bytesAdvertisement;
                    int recLen = 0;
                    // The leading byte is stepped over, so the payload starts one byte after the
                    // record start; avail counts the bytes consumed.
                    if ((bytesAdvertisement.length - pointer) >= 1) {
                        recLen = inbuff[pointer];
                        offset++;
                        avail += 1;
                    }
                    // commandId serves as the fixed payload size. Example: a record at pointer 2
                    // with commandId 8 copies bytes 3 to 10, executes the command and moves
                    // pointer to 11. If fewer than 8 bytes remain, only the type byte is consumed
                    // and the walk retries at the next byte.
                    if ((bytesAdvertisement.length - offset) >= cmd.commandId) {
                        byte[] bufferPayload = new byte[cmd.commandId];
                        System.arraycopy(bytesAdvertisement, offset, bufferPayload, 0, cmd.commandId);
                        cmd.payload = bufferPayload;
                        avail += cmd.commandId;
                        cmd.execute();
                        cmd.sent = true;
                    }
                    pointer += avail;
                    if (cmd.sent) {
                        list.add(cmd);
                    }
                } else {
                    break;
                }
            }
            records = list;
            // If several DeviceInfoCommand records are present, the deviceId, flags and mode of
            // the last one are kept.
            for (GattAdvCmd rec : (ArrayList<GattAdvCmd>)records) {
                if (rec.sent && rec instanceof DeviceInfoCommand) {
                    DeviceInfoCommand devInfo = (DeviceInfoCommand) rec;
                    deviceId = devInfo.deviceId;
                    flags = devInfo.flags;
                    mode = devInfo.mode;
                }
            }
        }
    }

    @Override
    public final void decodeToken() {
        super.decodeToken();
        try {
            // The local name is read as deviceId.keyHash[.settings]. Fewer than two parts leaves
            // every field untouched. Any exception, such as invalid Base64, is swallowed, and the
            // fields set so far are kept.
            String tmpPayload = payload = getLocalName();
            if (tmpPayload != null && tmpPayload.length() > 0) {
                String[] tmpSplit = tmpPayload.split("\\.");
                if (tmpSplit.length >= 2) {
                    int tmpDevId = 0;
                    // The id from the name is used only when no positive deviceId came from the
                    // records; a non-numeric first part gives 0. Example: name "1234.00000001"
                    // after a parse with no DeviceInfoCommand sets deviceId to 1234.
                    if (deviceId <= 0) {
                        try {
                            tmpDevId = Integer.parseInt(tmpSplit[0], 10);
                        } catch (Exception ex) {
                        }
                        deviceId = tmpDevId;
                    }
                    byte[] tmpBytes = AppHelper.fromHex(tmpSplit[1]);
                    // keyHash is read from the first four bytes that AppHelper.fromHex returns; a
                    // shorter result keeps the earlier value.
                    if (tmpBytes != null && tmpBytes.length >= 4) {
                        keyHash = ByteUtils.readUInt32(1, 0, tmpBytes);
                    }
                    if (tmpSplit.length >= 3) {
                        encodedPart = tmpSplit[2];
                        // The status values are zeroed before decoding. A third part that fails
                        // Base64 or is shorter than six bytes leaves them at 0, and a non-zero
                        // first byte is kept in errorCode without parsing the settings.
                        errorCode = 0;
                        interval = 0;
                        maxCount = 0;
                        minCount = 0;
                        byte[] tmpData = Base64.decode(encodedPart, Base64.DEFAULT);
                        if (tmpData != null && tmpData.length >= 6 && (errorCode = ByteUtils.byteAt(0, tmpData)) == 0) {
                            parseSettings(tmpData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final boolean isSecured() {
        return hasFlag(64) || getType() == 1;
    }

    /**
     * Flag 64 makes the packet trusted, but in isPrivileged and isAdmin it always gives false.
     * Without that flag, the answer depends on the DeviceTypeSwitchMap slot for getType.
     */
    public final boolean isTrusted() {
        if (hasFlag(64)) {
            return true;
        }
        switch (DeviceTypeSwitchMap.ordinals[helpers.EnumValues.ordinal(getType())]) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                break;
        }
        return false;
    }

    public final boolean isPrivileged() {
        if (hasFlag(64)) {
            return false;
        }
        switch (DeviceTypeSwitchMap.ordinals[helpers.EnumValues.ordinal(getType())]) {
            case 2:
            case 3:
                return true;
            default:
                break;
        }
        return false;
    }

    public final boolean isAdmin() {
        if (hasFlag(64)) {
            return false;
        }
        switch (DeviceTypeSwitchMap.ordinals[helpers.EnumValues.ordinal(getType())]) {
            case 3:
            case 4:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Each value joins two nibbles: the low nibble of one byte becomes the high nibble, and the
     * low nibble of a ByteUtils.byteAt result becomes the low nibble. Indexes reach 4, so at least 5 bytes
     * are needed. The caller guarantees 6. Example: settings[2]=0x03 and byteAt(3)=0x0A give maxCount
     * 0x3A = 58.
     */
    public final void parseSettings(byte[] settings) {
        byte firstHigh = (byte)(settings[0] & 0xFF);
        byte firstLow = ByteUtils.byteAt(1, settings);
        byte secondHigh = (byte)(settings[1] & 0xFF);
        byte secondLow = ByteUtils.byteAt(2, settings);
        byte[] intervalBytes = new byte[2];
        ByteUtils.writeUInt8(intervalBytes, 0, (short)(((short)(firstHigh << 4) & 0xF0) | (short)(firstLow & 0xF)) & 0xFF);
        ByteUtils.writeUInt8(intervalBytes, 1, (short)(((short)(secondHigh << 4) & 0xF0) | (short)(secondLow & 0xF)) & 0xFF);
        // interval joins two nibble pairs, settings[0] with byteAt(1) and settings[1] with
        // byteAt(2), into a two-byte buffer that is read back as one 16-bit value.
        interval = ByteUtils.readUInt16(1, 0, intervalBytes);
        firstHigh = (byte)(settings[2] & 0xFF);
        firstLow = ByteUtils.byteAt(3, settings);
        maxCount = (short)(((short)(firstHigh << 4) & 0xF0) | (short)(firstLow & 0xF)) & 0xFF;
        firstHigh = (byte)(settings[3] & 0xFF);
        firstLow = ByteUtils.byteAt(4, settings);
        minCount = (short)(((short)(firstHigh << 4) & 0xF0) | (short)(firstLow & 0xF)) & 0xFF;
    }

    public final int getType() {
        // The device type is bits 4 and 5 of flags, giving 0 to 3, and it is matched to the enum
        // value with that ordinal; 1 is returned if none matches. Example: flags 0x20 gives 2, and
        // unset flags of -1 give 3.
        int type = (((flags & 0x30) >> 4) & 3);
        for (int candidate : helpers.EnumValues.values(4)) {
            if (helpers.EnumValues.ordinal(candidate) == type) { return candidate; }
        }
        return 1;
    }

    public final boolean hasFlag(int fl) {
        return AppHelper.hasFlags(flags, fl);
    }

    /**
     * The A7FE service UUID gates parse. The comparison ignores case, and null serviceUuids gives
     * false.
     */
    public final boolean hasMagic() {
        if (serviceUuids != null) {
            for (String uuid : (ArrayList<String>) serviceUuids) {
                if (uuid.equalsIgnoreCase("A7FE")) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isComplete() {
        // A deviceId of 0 from a non-numeric name still counts as complete; only the -1 reset
        // value does not.
        return deviceId != -1 && keyHash != -1;
    }

    /**
     * Returns the statusBytes of the first StatusFrame record, or null when there is none or parse
     * never got past hasMagic.
     */
    public final byte[] getRawData() {
        if (records != null) {
            for (GattAdvCmd adcm : (ArrayList<GattAdvCmd>)records) {
                if (adcm instanceof StatusFrame) {
                    StatusFrame frame = (StatusFrame)adcm;
                    return frame.statusBytes;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nonce of the first KeyHashCommand record, or null under the same conditions as
     * getRawData.
     */
    public final Integer getNonce() {
        if (records != null) {
            for (GattAdvCmd adcm : (ArrayList<GattAdvCmd>)records) {
                if (adcm instanceof KeyHashCommand) {
                    KeyHashCommand frame = (KeyHashCommand)adcm;
                    return frame.nonce;
                }
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        try {
            // Any failure while formatting falls back to the base class text. keyHash prints in
            // hex, so an unset -1 shows as ffffffffffffffff.
            return String.format(Locale.US, "%s, %s, %d, %s, %d, %x", getAddress(), getLocalName(), rssi, CommonUtils.toHex(scanRecord), deviceId, keyHash);
        } catch (Exception ex) {
        }
        return super.toString();
    }

}
