/*
 * Parses a memory-read response into the broker config: an optional four-character module code, a
 * 16-bit module number, a seven-digit access code, then config.timedAccessCount schedule entries
 * of three bytes each. Parsing runs only on exit code 0 with a payload exactly layout.size long;
 * otherwise config is left as it was. The new schedule list is built fully before
 * config.timedAccesses is cleared and refilled. The status callback is called last in every case
 * with the exit code as received, so a zero code with a wrong-size payload is still reported as 0.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ByteReader;

import helpers.AppHelper;

import java.util.ArrayList;

public final class AccessScheduleReader implements ResponseDelegate {

    public final      MemoryRegion layout;
    public final               boolean    skipModuleCode;
    public final         TRBrokerConfig config;
    public final StatusCallback callback;

    // ============================================================================

    public AccessScheduleReader(
            MemoryRegion layout,
            boolean skipModuleCode,
            TRBrokerConfig config,
            StatusCallback callback) {
        this.layout = layout;
        this.skipModuleCode = skipModuleCode;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onResponse(
            final int exitCode,
            byte[] payload) {

        if (exitCode == 0 && payload != null && payload.length == layout.size) {

            int offet;

            if (!skipModuleCode) {
                config.setModuleCode(AppHelper.asciiString(0, 4, payload));
                // With the module code present the layout is code at 0-3, module number at 4-5,
                // access code at 6-9 and entries from 10; without it everything moves down by four
                // and entries start at 6.
                offet = 4;
            } else {
                offet = 0;
            }

            config.moduleNumber = ByteReader.readUInt16(0, offet, payload);
            int i = offet + 2;
            byte[] temp = new byte[4];

            System.arraycopy(payload, i, temp, 0, 4);

            // Seven nibbles, high nibble first
            StringBuilder accessCodeBuffer = new StringBuilder();

            // Each append adds the decimal text of one nibble, so bytes 0x12 0x34 0x56 0x07 give
            // "1234567", while a nibble of 10 to 15 adds two characters.
            accessCodeBuffer.append((byte)((temp[0] & 0xf0) >> 4) & 0xf);
            accessCodeBuffer.append((byte)((temp[0] & 0xf) >> 0) & 0xf);

            accessCodeBuffer.append((byte)((temp[1] & 0xf0) >> 4) & 0xf);
            accessCodeBuffer.append((byte)((temp[1] & 0xf) >> 0) & 0xf);

            accessCodeBuffer.append((byte)((temp[2] & 0xf0) >> 4) & 0xf);
            accessCodeBuffer.append((byte)((temp[2] & 0xf) >> 0) & 0xf);

            // Only the low nibble of the fourth byte is used. Any nibble above 9 makes the text
            // longer than seven characters, so the access code is set to null.
            accessCodeBuffer.append((byte)((temp[3] & 0xf) >> 0) & 0xf);

            // Only a seven-character code is accepted

            config.setAccessCode(accessCodeBuffer.length() != 7 ? null : accessCodeBuffer.toString());
            offet = i + 4;
            ArrayList<DKTimedAccess> accessValues = new ArrayList<>();

            // Each entry: start slot, end slot, day flags (slots are 15 minutes)
            for (i = 0; i < config.timedAccessCount; ++i) {

                DKTimedAccess access =
                        new DKTimedAccess(i);

                int startSlot = payload[offet + 0] & 0xff;
                int endSlot = payload[offet + 1] & 0xff;
                int daysOfWeek = payload[offet + 2] & 0xff;

                // Slot counts become minutes, e.g. slots 36 and 68 give 540 and 1020.
                access.startMinutes = startSlot * 15;
                access.endMinutes = endSlot * 15;

                // Flag 1 is tested for Sunday and 2, 4, 8, 16, 32, 64 for Monday through Saturday.
                access.monday = ByteReader.hasFlag(daysOfWeek, 2);
                access.tuesday = ByteReader.hasFlag(daysOfWeek, 4);
                access.wednesday = ByteReader.hasFlag(daysOfWeek, 8);
                access.thursday = ByteReader.hasFlag(daysOfWeek, 16);
                access.friday = ByteReader.hasFlag(daysOfWeek, 32);
                access.saturday = ByteReader.hasFlag(daysOfWeek, 64);
                access.sunday = ByteReader.hasFlag(daysOfWeek, 1);

                // An entry whose three bytes are all zero is disabled; any nonzero byte enables
                // it.
                access.enabled = startSlot != 0 || endSlot != 0 || daysOfWeek != 0 ?
                        true :
                        false;

                offet += 3;

                accessValues.add(access);

            }

            ArrayList<DKTimedAccess> schedules = config.timedAccesses;

            schedules.clear();

            schedules.addAll(accessValues);

        }

        callback.onStatus(exitCode);

    }
}
