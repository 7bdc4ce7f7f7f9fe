package com.evrivo.developmentkit;

import common.Handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Splits bytes into length-tag-value records. Each length byte counts the tag byte plus the value
 * bytes.
 */
public final class PacketParser {
    public static final PacketParser INSTANCE;
    public final HashMap handlers = new HashMap();

    public PacketParser() {
    }

    /**
     * Returns null for null input and an empty list for an empty array.
     */
    public final ArrayList parse(byte[] data) {
        ArrayList records;
        if (data != null) {

            records = new ArrayList();
            if (data.length >= 0) {

                int length = data.length;
                int currentEndIndex = Math.min(length, data.length);
                int recordLength;

                for (int i = 0; i < currentEndIndex; i += recordLength) {
                    recordLength = data[i] & 255;
                    // Stops on a zero length, or when fewer bytes remain after the length byte
                    // than it claims, so a truncated trailing record is dropped.
                    if (recordLength == 0 || currentEndIndex - i - 1 < recordLength) {
                        break;
                    }

                    int curTypeTag = data[i + 1] & 255;
                    // Example: 03 01 AA BB gives tag 1 with value AA BB, and the next record
                    // starts 4 bytes on.
                    byte[] value = Arrays.copyOfRange(data, i + 2, i + recordLength + 1);
                    List function = (List) handlers.get(curTypeTag);
                    if (function == null) {
                        records.add(new TlvRecord(curTypeTag, value));
                    } else {
                        Iterator iterator = function.iterator();
                        if (iterator.hasNext()) {
                            Handlers.handle(iterator.next());
                            throw null;
                        } else {
                            records.add(new TlvRecord(curTypeTag, value));
                        }
                    }
                    // The next record starts after the length byte and the record itself
                    recordLength++;
                }
            }
        } else {
            records = null;
        }

        return records;
    }

    static {
        PacketParser parser = new PacketParser();
        INSTANCE = parser;
    }
}
