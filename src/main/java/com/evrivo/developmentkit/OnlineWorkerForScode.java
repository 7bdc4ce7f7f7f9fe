/*
 * Keeps, in static fields, the listener, context and endpoint used by every request, and builds
 * request URLs from them. The static initializer assembles three fixed strings from
 * Util.charTable() at positions computed by ArrayIndexer and Util.baseIndex: a prefix, a
 * key-request segment and a verify segment. Each send method joins prefix, endpoint, segment and
 * JSON payload and starts a ServerRequestTask whose reply goes to the stored
 * OnlineVerificationForScode. The constructor must run before either send method, since they read
 * verification and endpoint; a later construction replaces both for all callers.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import numeric.ArrayIndexer;
import request.ServerRequestTask;

public class OnlineWorkerForScode {

    public static OnlineVerificationForScode verification;
    public static Context context;
    /**
     * payload keeps the last JSON string sent.
     */
    public static String endpoint, payload, extraValue;

    public static final String keyPathSegment;
    public static final String verifyPathSegment;
    public static final String serverPrefix;
    /**
     * Set to 0 when the class loads.
     */
    public static int status;

    // The URL parts are assembled from positions in the shared character table
    static {
        // Sized 100 but only the first 39 slots are read; the rest stay 0.
        int[] keyIndices = new int[100];
        char[] keyTable = Util.charTable();
        keyIndices[0] = ArrayIndexer.index(31, 18, 4);
        keyIndices[1] = ArrayIndexer.index(99, 6, 2);
        keyIndices[2] = ArrayIndexer.index(14, 10, 1);
        keyIndices[3] = ArrayIndexer.index(94, 8, 2);
        keyIndices[4] = ArrayIndexer.index(31, 18, 4);
        keyIndices[5] = ArrayIndexer.index(42, 4, 2);
        keyIndices[6] = ArrayIndexer.index(30, 1, -1);
        keyIndices[7] = ArrayIndexer.index(60, 2, 2);
        keyIndices[8] = ArrayIndexer.index(45, 5, 1);
        keyIndices[9] = ArrayIndexer.index(36, 1, -2);
        keyIndices[10] = ArrayIndexer.index(99, 6, 2);
        keyIndices[11] = ArrayIndexer.index(109, 11, -1);
        keyIndices[12] = ArrayIndexer.index(100, 7, 1);
        keyIndices[13] = ArrayIndexer.index(31, 18, 4);
        keyIndices[14] = Util.baseIndex(52) + 2;
        keyIndices[15] = ArrayIndexer.index(140, 7, 2);
        keyIndices[16] = ArrayIndexer.index(24, 11, 1);
        keyIndices[17] = ArrayIndexer.index(42, 4, 2);
        keyIndices[18] = ArrayIndexer.index(100, 7, 1);
        keyIndices[19] = Util.baseIndex(18) * 9;
        keyIndices[20] = ArrayIndexer.index(42, 4, 2);
        keyIndices[21] = ArrayIndexer.index(140, 7, 2);
        keyIndices[22] = Util.baseIndex(100) * 7;
        keyIndices[23] = ArrayIndexer.index(48, 12, -2);
        keyIndices[24] = ArrayIndexer.index(109, 11, -1);
        keyIndices[25] = ArrayIndexer.index(94, 8, 2);
        keyIndices[26] = ArrayIndexer.index(24, 11, 1);
        keyIndices[27] = ArrayIndexer.index(48, 12, 2);
        keyIndices[28] = ArrayIndexer.index(60, 2, 2);
        keyIndices[29] = ArrayIndexer.index(140, 7, 2);
        keyIndices[30] = ArrayIndexer.index(48, 12, 2);
        keyIndices[31] = Util.baseIndex(102) * 11;
        keyIndices[32] = ArrayIndexer.index(31, 18, 4);
        keyIndices[33] = ArrayIndexer.index(30, 14, 1);
        keyIndices[34] = Util.baseIndex(18) * 9;
        keyIndices[35] = ArrayIndexer.index(140, 7, 2);
        keyIndices[36] = ArrayIndexer.index(48, 12, 2);
        keyIndices[37] = Util.baseIndex(102) * 11;
        keyIndices[38] = ArrayIndexer.index(54, 18, 2);
        StringBuilder keyBuilder = new StringBuilder(100);
        // Every filled slot is used as a table index, so a value outside the table's bounds would
        // throw during class loading and make the class unusable.
        for (int i = 0; i < 39; i++) {
            keyBuilder.append(keyTable[keyIndices[i]]);
        }
        keyPathSegment = keyBuilder.toString();
        // The first 14 indices are the same as those of the key segment, so both segments share
        // their first 14 characters.
        int[] verifyIndices = new int[100];
        // Fetched again from the same Util.charTable() call.
        char[] verifyTable = Util.charTable();
        verifyIndices[0] = ArrayIndexer.index(31, 18, 4);
        verifyIndices[1] = ArrayIndexer.index(99, 6, 2);
        verifyIndices[2] = ArrayIndexer.index(14, 10, 1);
        verifyIndices[3] = ArrayIndexer.index(94, 8, 2);
        verifyIndices[4] = ArrayIndexer.index(31, 18, 4);
        verifyIndices[5] = ArrayIndexer.index(42, 4, 2);
        verifyIndices[6] = ArrayIndexer.index(30, 1, -1);
        verifyIndices[7] = ArrayIndexer.index(60, 2, 2);
        verifyIndices[8] = ArrayIndexer.index(45, 5, 1);
        verifyIndices[9] = ArrayIndexer.index(36, 1, -2);
        verifyIndices[10] = ArrayIndexer.index(99, 6, 2);
        verifyIndices[11] = ArrayIndexer.index(109, 11, -1);
        verifyIndices[12] = ArrayIndexer.index(100, 7, 1);
        verifyIndices[13] = ArrayIndexer.index(31, 18, 4);
        verifyIndices[14] = ArrayIndexer.index(45, 5, 1);
        verifyIndices[15] = ArrayIndexer.index(140, 7, 2);
        verifyIndices[16] = ArrayIndexer.index(109, 11, -1);
        verifyIndices[17] = ArrayIndexer.index(94, 8, 2);
        verifyIndices[18] = ArrayIndexer.index(26, 8, -1);
        verifyIndices[19] = ArrayIndexer.index(48, 12, 2);
        verifyIndices[20] = ArrayIndexer.index(42, 4, 2);
        verifyIndices[21] = ArrayIndexer.index(100, 7, 1);
        verifyIndices[22] = Util.baseIndex(18) * 9;
        verifyIndices[23] = ArrayIndexer.index(42, 4, 2);
        verifyIndices[24] = ArrayIndexer.index(140, 7, 2);
        verifyIndices[25] = Util.baseIndex(100) * 7;
        verifyIndices[26] = ArrayIndexer.index(48, 12, -2);
        verifyIndices[27] = ArrayIndexer.index(109, 11, -1);
        verifyIndices[28] = ArrayIndexer.index(94, 8, 2);
        verifyIndices[29] = ArrayIndexer.index(24, 11, 1);
        verifyIndices[30] = ArrayIndexer.index(48, 12, 2);
        verifyIndices[31] = ArrayIndexer.index(36, 1, -2);
        verifyIndices[32] = Util.baseIndex(42) * 10;
        verifyIndices[33] = ArrayIndexer.index(100, 7, 1);
        verifyIndices[34] = ArrayIndexer.index(140, 7, 2);
        verifyIndices[35] = ArrayIndexer.index(31, 18, 4);
        verifyIndices[36] = ArrayIndexer.index(30, 14, 1);
        verifyIndices[37] = ArrayIndexer.shiftedIndex(87, 12, 1);
        verifyIndices[38] = ArrayIndexer.index(140, 7, 2);
        verifyIndices[39] = ArrayIndexer.shiftedIndex(109, 11, 1);
        verifyIndices[40] = ArrayIndexer.index(94, 8, 2);
        verifyIndices[41] = ArrayIndexer.shiftedIndex(26, 8, 1);
        verifyIndices[42] = ArrayIndexer.index(48, 12, 2);
        verifyIndices[43] = ArrayIndexer.index(54, 18, 2);
        StringBuilder verifyBuilder = new StringBuilder(100);
        // Reads the first 44 of the 100 slots.
        for (int i = 0; i < 44; i++) {
            verifyBuilder.append(verifyTable[verifyIndices[i]]);
        }
        verifyPathSegment = verifyBuilder.toString();
        // Only 8 slots are filled and read.
        int[] prefixIndices = new int[100];
        char[] prefixTable = Util.charTable();
        prefixIndices[0] = ArrayIndexer.index(60, 8, 1);
        prefixIndices[1] = ArrayIndexer.index(24, 11, 1);
        prefixIndices[2] = ArrayIndexer.index(24, 11, 1);
        prefixIndices[3] = ArrayIndexer.index(14, 10, 1);
        prefixIndices[4] = Util.baseIndex(102) * 11;
        prefixIndices[5] = ArrayIndexer.index(20, 17, 3);
        prefixIndices[6] = ArrayIndexer.index(31, 18, 4);
        prefixIndices[7] = ArrayIndexer.index(31, 18, 4);
        StringBuilder prefixBuilder = new StringBuilder(100);
        for (int i = 0; i < 8; i++) {
            prefixBuilder.append(prefixTable[prefixIndices[i]]);
        }
        serverPrefix = prefixBuilder.toString();
        OnlineWorkerForScode.status = 0;
    }

    /**
     * Writes static fields, so constructing a second worker redirects replies and URLs for every
     * later send.
     */
    public OnlineWorkerForScode(OnlineVerificationForScode verification, Context context, String endpoint) {
        OnlineWorkerForScode.verification = verification;
        OnlineWorkerForScode.context = context;
        OnlineWorkerForScode.endpoint = endpoint;
    }

    public static void sendKeyRequest(String payload) {
        OnlineWorkerForScode.payload = payload;
        // The JSON text is appended as-is right after the segment; endpoint must be set first or
        // the literal text "null" is appended.
        String urlString = serverPrefix + endpoint + keyPathSegment + OnlineWorkerForScode.payload;
        // The second argument, "1" here and "2" in sendVerifyRequest, matches the message type
        // that sendMessage used.
        new ServerRequestTask(verification, 0).execute(urlString, "1");
    }

    public static void sendVerifyRequest(String payload) {
        OnlineWorkerForScode.payload = payload;
        String urlString = serverPrefix + endpoint + verifyPathSegment + OnlineWorkerForScode.payload;
        new ServerRequestTask(verification, 0).execute(urlString, "2");
    }

}
