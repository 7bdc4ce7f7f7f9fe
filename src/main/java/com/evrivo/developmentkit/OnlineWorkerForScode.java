package com.evrivo.developmentkit;

import android.content.Context;

import indexing.CharIndex;
import request.ServerRequestTask;

/**
 * All state is static. Each constructor call overwrites the listener, context and endpoint, so the
 * most recently built instance serves every later request.
 */
public class OnlineWorkerForScode {

    public static OnlineVerificationForScode verification;
    public static Context context;
    public static String endpoint, payload, extraValue;

    public static final String keyPathSegment;
    public static final String verifyPathSegment;
    public static final String serverPrefix;
    public static int status;

    // The URL parts are assembled from positions in the shared character table
    static {
        int[] keyIndices = new int[100];
        char[] keyTable = Util.charTable();
        keyIndices[0] = CharIndex.resolve(31, 18, 4);
        keyIndices[1] = CharIndex.resolve(99, 6, 2);
        keyIndices[2] = CharIndex.resolve(14, 10, 1);
        keyIndices[3] = CharIndex.resolve(94, 8, 2);
        keyIndices[4] = CharIndex.resolve(31, 18, 4);
        keyIndices[5] = CharIndex.resolve(42, 4, 2);
        keyIndices[6] = CharIndex.resolve(30, 1, -1);
        keyIndices[7] = CharIndex.resolve(60, 2, 2);
        keyIndices[8] = CharIndex.resolve(45, 5, 1);
        keyIndices[9] = CharIndex.resolve(36, 1, -2);
        keyIndices[10] = CharIndex.resolve(99, 6, 2);
        keyIndices[11] = CharIndex.resolve(109, 11, -1);
        keyIndices[12] = CharIndex.resolve(100, 7, 1);
        keyIndices[13] = CharIndex.resolve(31, 18, 4);
        keyIndices[14] = Util.baseIndex(52) + 2;
        keyIndices[15] = CharIndex.resolve(140, 7, 2);
        keyIndices[16] = CharIndex.resolve(24, 11, 1);
        keyIndices[17] = CharIndex.resolve(42, 4, 2);
        keyIndices[18] = CharIndex.resolve(100, 7, 1);
        keyIndices[19] = Util.baseIndex(18) * 9;
        keyIndices[20] = CharIndex.resolve(42, 4, 2);
        keyIndices[21] = CharIndex.resolve(140, 7, 2);
        keyIndices[22] = Util.baseIndex(100) * 7;
        keyIndices[23] = CharIndex.resolve(48, 12, -2);
        keyIndices[24] = CharIndex.resolve(109, 11, -1);
        keyIndices[25] = CharIndex.resolve(94, 8, 2);
        keyIndices[26] = CharIndex.resolve(24, 11, 1);
        keyIndices[27] = CharIndex.resolve(48, 12, 2);
        keyIndices[28] = CharIndex.resolve(60, 2, 2);
        keyIndices[29] = CharIndex.resolve(140, 7, 2);
        keyIndices[30] = CharIndex.resolve(48, 12, 2);
        keyIndices[31] = Util.baseIndex(102) * 11;
        keyIndices[32] = CharIndex.resolve(31, 18, 4);
        keyIndices[33] = CharIndex.resolve(30, 14, 1);
        keyIndices[34] = Util.baseIndex(18) * 9;
        keyIndices[35] = CharIndex.resolve(140, 7, 2);
        keyIndices[36] = CharIndex.resolve(48, 12, 2);
        keyIndices[37] = Util.baseIndex(102) * 11;
        keyIndices[38] = CharIndex.resolve(54, 18, 2);
        StringBuilder keyBuilder = new StringBuilder(100);
        for (int i = 0; i < 39; i++) {
            keyBuilder.append(keyTable[keyIndices[i]]);
        }
        keyPathSegment = keyBuilder.toString();
        int[] verifyIndices = new int[100];
        char[] verifyTable = Util.charTable();
        verifyIndices[0] = CharIndex.resolve(31, 18, 4);
        verifyIndices[1] = CharIndex.resolve(99, 6, 2);
        verifyIndices[2] = CharIndex.resolve(14, 10, 1);
        verifyIndices[3] = CharIndex.resolve(94, 8, 2);
        verifyIndices[4] = CharIndex.resolve(31, 18, 4);
        verifyIndices[5] = CharIndex.resolve(42, 4, 2);
        verifyIndices[6] = CharIndex.resolve(30, 1, -1);
        verifyIndices[7] = CharIndex.resolve(60, 2, 2);
        verifyIndices[8] = CharIndex.resolve(45, 5, 1);
        verifyIndices[9] = CharIndex.resolve(36, 1, -2);
        verifyIndices[10] = CharIndex.resolve(99, 6, 2);
        verifyIndices[11] = CharIndex.resolve(109, 11, -1);
        verifyIndices[12] = CharIndex.resolve(100, 7, 1);
        verifyIndices[13] = CharIndex.resolve(31, 18, 4);
        verifyIndices[14] = CharIndex.resolve(45, 5, 1);
        verifyIndices[15] = CharIndex.resolve(140, 7, 2);
        verifyIndices[16] = CharIndex.resolve(109, 11, -1);
        verifyIndices[17] = CharIndex.resolve(94, 8, 2);
        verifyIndices[18] = CharIndex.resolve(26, 8, -1);
        verifyIndices[19] = CharIndex.resolve(48, 12, 2);
        verifyIndices[20] = CharIndex.resolve(42, 4, 2);
        verifyIndices[21] = CharIndex.resolve(100, 7, 1);
        verifyIndices[22] = Util.baseIndex(18) * 9;
        verifyIndices[23] = CharIndex.resolve(42, 4, 2);
        verifyIndices[24] = CharIndex.resolve(140, 7, 2);
        verifyIndices[25] = Util.baseIndex(100) * 7;
        verifyIndices[26] = CharIndex.resolve(48, 12, -2);
        verifyIndices[27] = CharIndex.resolve(109, 11, -1);
        verifyIndices[28] = CharIndex.resolve(94, 8, 2);
        verifyIndices[29] = CharIndex.resolve(24, 11, 1);
        verifyIndices[30] = CharIndex.resolve(48, 12, 2);
        verifyIndices[31] = CharIndex.resolve(36, 1, -2);
        verifyIndices[32] = Util.baseIndex(42) * 10;
        verifyIndices[33] = CharIndex.resolve(100, 7, 1);
        verifyIndices[34] = CharIndex.resolve(140, 7, 2);
        verifyIndices[35] = CharIndex.resolve(31, 18, 4);
        verifyIndices[36] = CharIndex.resolve(30, 14, 1);
        verifyIndices[37] = CharIndex.resolveShifted(87, 12, 1);
        verifyIndices[38] = CharIndex.resolve(140, 7, 2);
        verifyIndices[39] = CharIndex.resolveShifted(109, 11, 1);
        verifyIndices[40] = CharIndex.resolve(94, 8, 2);
        verifyIndices[41] = CharIndex.resolveShifted(26, 8, 1);
        verifyIndices[42] = CharIndex.resolve(48, 12, 2);
        verifyIndices[43] = CharIndex.resolve(54, 18, 2);
        StringBuilder verifyBuilder = new StringBuilder(100);
        for (int i = 0; i < 44; i++) {
            verifyBuilder.append(verifyTable[verifyIndices[i]]);
        }
        verifyPathSegment = verifyBuilder.toString();
        int[] prefixIndices = new int[100];
        char[] prefixTable = Util.charTable();
        prefixIndices[0] = CharIndex.resolve(60, 8, 1);
        prefixIndices[1] = CharIndex.resolve(24, 11, 1);
        prefixIndices[2] = CharIndex.resolve(24, 11, 1);
        prefixIndices[3] = CharIndex.resolve(14, 10, 1);
        prefixIndices[4] = Util.baseIndex(102) * 11;
        prefixIndices[5] = CharIndex.resolve(20, 17, 3);
        prefixIndices[6] = CharIndex.resolve(31, 18, 4);
        prefixIndices[7] = CharIndex.resolve(31, 18, 4);
        StringBuilder prefixBuilder = new StringBuilder(100);
        for (int i = 0; i < 8; i++) {
            prefixBuilder.append(prefixTable[prefixIndices[i]]);
        }
        serverPrefix = prefixBuilder.toString();
        OnlineWorkerForScode.status = 0;
    }

    /**
     * Must run before either send method. Otherwise the endpoint is null, and string concatenation
     * puts "null" into the URL.
     */
    public OnlineWorkerForScode(OnlineVerificationForScode verification, Context context, String endpoint) {
        OnlineWorkerForScode.verification = verification;
        OnlineWorkerForScode.context = context;
        OnlineWorkerForScode.endpoint = endpoint;
    }

    public static void sendKeyRequest(String payload) {
        // Each send overwrites the shared payload field; only the latest one is kept.
        OnlineWorkerForScode.payload = payload;
        // The URL is prefix, then endpoint, then path segment, then the JSON payload appended as
        // is.
        String urlString = serverPrefix + endpoint + keyPathSegment + OnlineWorkerForScode.payload;
        // The second argument, "1" here and "2" for verify, tells the task which request kind it
        // carries. The reply goes to whichever verification object the latest constructor set.
        new ServerRequestTask(verification, 0).execute(urlString, "1");
    }

    public static void sendVerifyRequest(String payload) {
        OnlineWorkerForScode.payload = payload;
        String urlString = serverPrefix + endpoint + verifyPathSegment + OnlineWorkerForScode.payload;
        new ServerRequestTask(verification, 0).execute(urlString, "2");
    }

}
