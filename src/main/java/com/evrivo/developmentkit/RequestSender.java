package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.brivono.fs.trframework.MultiModeTask;

import java.util.ArrayList;
import java.util.List;

import numeric.ArrayIndexer;

/**
 * Encrypts a serialized list of entries and sends it, with its hash and IV, to a URL built from
 * urlPrefix, the device token and urlSuffix.
 */
public final class RequestSender {
    public static final String urlPrefix;
    public static final String urlSuffix;
    public final ArcBlue owner;
    public final Context context;
    public final String deviceToken;
    public final List entries;
    public ArrayList results;

    static {
        // Builds urlPrefix once, at class load, from eight character-table lookups. The loop bound
        // must equal the number of data entries set, because unset entries are 0 and would append
        // encoded[0].
        int[] data = new int[100];
        char[] encoded = Util.charTable();

        data[0] = ArrayIndexer.index(60, 8, 1);
        data[1] = ArrayIndexer.index(24, 11, 1);
        data[2] = ArrayIndexer.index(24, 11, 1);
        data[3] = ArrayIndexer.index(14, 10, 1);
        data[4] = 11 * Util.baseIndex(102);
        data[5] = ArrayIndexer.index(20, 17, 3);
        data[6] = ArrayIndexer.index(31, 18, 4);
        data[7] = ArrayIndexer.index(31, 18, 4);

        StringBuilder decKey = new StringBuilder(100);
        for (int i=0; i<8;i++)
            decKey = decKey.append(encoded[data[i]]);
        urlPrefix = decKey.toString();
    }

    static {
        // Same scheme for urlSuffix, using 54 lookups.
        int[] data = new int[100];
        char[] encoded = Util.charTable();

        data[0] = ArrayIndexer.index(31, 18, 4);
        data[1] = ArrayIndexer.index(99, 6, 2);
        data[2] = ArrayIndexer.index(14, 10, 1);
        data[3] = ArrayIndexer.index(94, 8, 2);
        data[4] = ArrayIndexer.index(31, 18, 4);
        data[5] = ArrayIndexer.index(42, 4, 2);
        data[6] = ArrayIndexer.index(30, 1, -1);
        data[7] = ArrayIndexer.index(60, 2, 2);
        data[8] = ArrayIndexer.index(26, 4, 3);
        data[9] = ArrayIndexer.index(109, 11, -1);
        data[10] = ArrayIndexer.index(99, 6, 2);
        data[11] = ArrayIndexer.index(72, 10, -1);
        data[12] = 11 * Util.baseIndex(102);
        data[13] = ArrayIndexer.index(26, 8, -1);
        data[14] = ArrayIndexer.index(140, 7, 2);
        data[15] = ArrayIndexer.index(109, 11, -1);
        data[16] = ArrayIndexer.index(45, 5, 1);
        data[17] = ArrayIndexer.index(36, 1, -2);
        data[18] = ArrayIndexer.index(99, 6, 2);
        data[19] = ArrayIndexer.index(109, 11, -1);
        data[20] = ArrayIndexer.index(100, 7, 1);
        data[21] = ArrayIndexer.index(31, 18, 4);
        data[22] = Util.baseIndex(52) + 2;
        data[23] = ArrayIndexer.index(140, 7, 2);
        data[24] = ArrayIndexer.index(24, 11, 1);
        data[25] = ArrayIndexer.index(26, 4, 3);
        data[26] = ArrayIndexer.index(109, 11, -1);
        data[27] = ArrayIndexer.index(99, 6, 2);
        data[28] = ArrayIndexer.index(72, 10, -1);
        data[29] = 11 * Util.baseIndex(102);
        data[30] = ArrayIndexer.index(26, 8, -1);
        data[31] = ArrayIndexer.index(140, 7, 2);
        data[32] = ArrayIndexer.index(109, 11, -1);
        data[33] = ArrayIndexer.index(36, 1, -2);
        data[34] = ArrayIndexer.index(60, 8, 1);
        data[35] = ArrayIndexer.index(99, 6, 2);
        data[36] = ArrayIndexer.index(72, 10, -1);
        data[37] = 8 * Util.baseIndex(56);
        data[38] = ArrayIndexer.index(140, 7, 2);
        data[39] = ArrayIndexer.index(10, 2, 3);
        data[40] = ArrayIndexer.index(94, 8, 2);
        data[41] = 11 * Util.baseIndex(102);
        data[42] = ArrayIndexer.index(24, 11, 1);
        data[43] = ArrayIndexer.index(31, 18, 4);
        data[44] = ArrayIndexer.index(30, 14, 1);
        data[45] = 7 * Util.baseIndex(100);
        data[46] = ArrayIndexer.index(99, 6, 2);
        data[47] = ArrayIndexer.shiftedIndex(109, 11, 1);
        data[48] = ArrayIndexer.index(100, 7, 1);
        data[49] = ArrayIndexer.index(10, 2, 3);
        data[50] = ArrayIndexer.index(94, 8, 2);
        data[51] = 11 * Util.baseIndex(102);
        data[52] = ArrayIndexer.index(24, 11, 1);
        data[53] = ArrayIndexer.index(54, 18, 2);

        StringBuilder decKey = new StringBuilder(100);
        for (int i=0; i<54;i++)
            decKey = decKey.append(encoded[data[i]]);
        urlSuffix = decKey.toString();
    }

    /**
     * The context here is the job service itself, later used for its storage identifier and main
     * looper.
     */
    public RequestSender(ArcBlue owner, UpdationJobService context, String deviceToken, ArrayList entries) {
        this.owner = owner;
        this.context = context;
        this.deviceToken = deviceToken;
        this.entries = entries;
    }

    public final void sendRequest() {
        new MultiModeTask(this).execute(new String[]{text.Strings.concat(
                new StringBuilder().append(urlPrefix).append(deviceToken), urlSuffix, encryptedBody(context, entries)), "1"});
    }

    /**
     * The entries as the update requests carry them: encrypted under the update exchange's key,
     * with the identifier, the hash and the IV. The cloud sync step (ProcessingTask) sends its
     * lists the same way.
     */
    static String encryptedBody(Context context, List entries) {
        String dstr = codec.JsonCodec.toJsonArray(entries,-99, null,false);
        String requestStr = null;
        // When serialization yields null, no body is built and the request goes out with a null
        // requestStr.
        if (dstr != null) {
            // The hash covers the plaintext, not the ciphertext. Both getBytes() calls use the
            // same default charset, so they give identical bytes.
            String hashString = Util.toHex(ByteCipher.sha256(dstr.getBytes()));
            // Each request gets a fresh 16-byte IV, which is sent as hex in the request next to the
            // hash.
            String keyIvStr = Util.randomHex(16);
            byte[] pEnc = ByteCipher.encryptCbc(
                    UpdationJobService.getCommKey(), dstr.getBytes(),
                    Util.hexToBytes(keyIvStr), "/ISO10126Padding");

            requestStr = codec.JsonCodec.encryptedRequestBody(
                    AppStorage.getIdentifier(context), Base64.encodeToString(pEnc, Base64.DEFAULT), hashString, keyIvStr);
        }
        return requestStr;
    }

    public final void scheduleFinish() {
        // onUpdateFinished runs right away on this thread and does not wait for the posted
        // runnable.
        new Handler(context.getMainLooper()).postDelayed(new runnables.MainThreadNotice(14),1);
        AppStorage.onUpdateFinished(context);
    }
}
