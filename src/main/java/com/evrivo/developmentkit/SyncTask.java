package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.brivono.fs.trframework.MultiModeTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a card transfer to a card server in two requests: a key exchange (type 1), then the
 * transferred card uuids encrypted under the agreed key (type 2). MultiModeTask mode 6 handles the
 * replies; endpoint is the URL the JSON packets are appended to.
 */
public final class SyncTask {
    public final Context context;
    public final ArcBlue arcBlue;
    public CardDatabase cardDatabase;
    public final String endpoint;
    public final String transferId;
    public final List uuids;
    /** Index among the uuids of the card in use, or -1. */
    public final int selectedIndex;
    public final boolean updateDefault;
    public int pendingCount = 0;
    public int state = 0;
    public int requestType = 0;
    public int retryCount = 0;
    public final byte[] sessionKey = new byte[16];
    public DhKeyExchange keyExchange;
    public final Handler handler;
    public final Runnable retryRunnable = () -> sendRequest(2);

    public SyncTask(Context context, ArcBlue arcBlue, String endpoint, String transferId, List uuids,
                    int selectedIndex, boolean updateDefault) {
        this.context = context;
        this.arcBlue = arcBlue;
        this.endpoint = endpoint;
        this.transferId = transferId;
        this.uuids = uuids;
        this.selectedIndex = selectedIndex;
        this.updateDefault = updateDefault;
        this.handler = new Handler(context.getMainLooper());
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Type 1 starts the exchange (state 1); type 2 sends the uuids under the agreed key. */
    public final void sendRequest(int type) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("TransferId", transferId);
            if (type == 1) {
                keyExchange = new DhKeyExchange();
                msg.put("PublicKey", Util.toHex(keyExchange.generatePublicValue()));
                msg.put("RandomValue", AppStorage.getRandomValue(context));
                state = 1;
            } else {
                String plain = new JSONObject().put("UUIDList", new JSONArray(uuids)).toString();
                String iv = Util.randomHex(16);
                byte[] data = ByteCipher.encryptCbc(sessionKey, plain.getBytes(), Util.hexToBytes(iv), "/ISO10126Padding");
                msg.put("Data", Base64.encodeToString(data, Base64.DEFAULT));
                msg.put("IV", iv);
                msg.put("DataHash", Util.toHex(ByteCipher.sha256(plain.getBytes())));
            }
        } catch (JSONException ignored) {
        }
        new MultiModeTask(this).execute(endpoint + msg, String.valueOf(type));
    }

    /** One upload less to wait for; the retry is dropped. */
    public final void finish() {
        handler.removeCallbacks(retryRunnable);
        pendingCount--;
    }
}
