/*
 * Runs a two-round encrypted exchange with a server to check a security code. sendMessage(1, ...)
 * starts a key agreement by sending the client's public value; when the reply arrives while state
 * is 1, onServerResponseReceived derives a 16-byte key from the server's public value, decrypts
 * and hash-checks the reply, then sends the security code encrypted under that key through
 * sendMessage(2, ...). The reply handled in state 3 is decrypted and checked the same way, and its
 * status code goes to AppHelper.postSecurityCodeResult. keyExchange and sharedKey carry state from
 * sending to receiving, so a type 1 message must come before a type 2 message.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import codec.JsonCodec;
import helpers.AppHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineVerificationForScode implements ResponseListener {

    /**
     * Replaced on every type 1 message; the state-1 reply handler reads it to compute the shared
     * secret.
     */
    public DhKeyExchange keyExchange;
    /**
     * The reference is final, so only its contents change: they are overwritten in place when the
     * state-1 reply is processed.
     */
    public final byte[] sharedKey = new byte[16];
    public final Context context;
    /**
     * uuid goes into every request; securityCode is sent only after the key reply reports status
     * 0.
     */
    public final String uuid, securityCode;
    /**
     * The reply handler acts only on 1 (key reply) and 3 (verify reply), and moves to 2 or 4 on
     * entry, so a second reply in the same round is ignored.
     */
    public int state;

    public OnlineVerificationForScode(Context context, String uuid, String mobileId, String securityCode) {
        this.context = context;
        this.uuid = uuid;
        this.securityCode = securityCode;
        state = 0;
    }

    /**
     * Only types 1 and 2 send anything; reqresult is read only by type 2.
     */
    public final void sendMessage(int type, String reqresult) {
        String uuid = this.uuid;
        JSONObject msg = new JSONObject();
        switch (type) {
            case 1:
                keyExchange = new DhKeyExchange();
                String publicKey = Util.toHex(keyExchange.generatePublicValue());
                msg = new JSONObject();
                // If any put throws, the remaining fields are skipped and the message is still
                // sent.
                try {
                    msg.put("UUID", uuid);
                    msg.put("PublicKey", publicKey);
                    msg.put("RandomValue", AppStorage.getRandomValue(context));
                } catch (JSONException ignored) {
                }
                // The reply comes back to whichever listener OnlineWorkerForScode last stored.
                OnlineWorkerForScode.sendKeyRequest(msg.toString());
                break;
            case 2:
                msg = new JSONObject();
                try {
                    msg.put("SecurityCode", reqresult);
                } catch (JSONException ignored) {
                }

                // The same JSON text is both hashed and encrypted, so the receiver can check the
                // decrypted bytes against DataHash.
                String securityCodeStr = msg.toString();
                byte[] computedMessageSHA256 = ByteCipher.sha256(securityCodeStr.getBytes());
                String messageSha256 = Util.toHex(computedMessageSHA256);

                // A fresh IV per message, sent in hex next to the ciphertext.
                String iv = Util.randomHex(16);
                byte[] securityCodeToByte = securityCodeStr.getBytes();
                byte[] decodedIV = Util.hexToBytes(iv);
                // The server must use the same key, CBC mode and ISO 10126 padding to read this.
                byte[] ciphertext = ByteCipher.encryptCbc(sharedKey, securityCodeToByte, decodedIV, "/ISO10126Padding");

                // Base64.DEFAULT wraps lines, so the encoded text contains newlines that JSON
                // escapes inside the Data field.
                String requestString = Base64.encodeToString(ciphertext, Base64.DEFAULT);

                msg = new JSONObject();
                try {
                    msg.put("UUID", uuid);
                    msg.put("Data", requestString);
                    msg.put("IV", iv);
                    // DataHash is over the plaintext JSON, not over the ciphertext.
                    msg.put("DataHash", messageSha256);
                } catch (JSONException ignored) {
                }
                OnlineWorkerForScode.sendVerifyRequest(msg.toString());
                break;
        }
    }

    @Override
    public void onServerResponseReceived(String response) {
        byte[] plainText;
        int errorCode;
        String error = "";
        switch (state) {
            case 1:
                // Advanced before any work so a repeated key reply falls through the switch.
                state = 2;
                String serverPublicKey = JsonCodec.getPublicKey(response);
                byte[] serverPublicKeyByte = Util.hexToBytes(serverPublicKey);
                byte[] sharedSecretComputed = keyExchange.computeSharedSecret(serverPublicKeyByte);
                // The key is the first 16 bytes of the SHA-256 of the agreed secret; if sha256
                // returns null, sharedKey keeps its earlier contents.
                byte[] sharedSecret = ByteCipher.sha256(sharedSecretComputed);
                if (sharedSecret != null) {
                    System.arraycopy(sharedSecret, 0, sharedKey, 0, 16);
                }
                String responseText = JsonCodec.getData(response);
                String iv = JsonCodec.getIv(response);
                plainText = ByteCipher.decryptCbc(sharedKey, Base64.decode(responseText, Base64.DEFAULT), Util.hexToBytes(iv), "/ISO10126Padding");
                // On a hash mismatch the string "10" is sent in place of the security code, giving
                // {"SecurityCode":"10"}, and the next reply is handled as a verify reply.
                if (!Arrays.equals(ByteCipher.sha256(plainText), Util.hexToBytes(JsonCodec.getDataHash(response)))) {
                    sendMessage(2, String.valueOf(10));
                    state = 3;
                } else {
                    try {
                        // If the charset call throws, error stays "" and that empty text is parsed
                        // for the status.
                        error = new String(plainText, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    errorCode = JsonCodec.getStatusCode(error);
                    // A nonzero status is posted at once and state stays 2, so no later reply is
                    // processed.
                    if (errorCode != 0) {
                        AppHelper.postSecurityCodeResult(context, errorCode);
                    } else {
                        sendMessage(2, securityCode);
                        state = 3;
                    }
                }
                break;
            case 3:
                // 4 is final: no case handles it.
                state = 4;
                String messageCipherFields = JsonCodec.getData(response);
                String messageIV = JsonCodec.getIv(response);
                plainText = ByteCipher.decryptCbc(sharedKey, Base64.decode(messageCipherFields, Base64.DEFAULT), Util.hexToBytes(messageIV), "/ISO10126Padding");
                if (!Arrays.equals(ByteCipher.sha256(plainText), Util.hexToBytes(JsonCodec.getDataHash(response)))) {
                    // A failed hash check on the verify reply is posted as status 11.
                    AppHelper.postSecurityCodeResult(context, 11);
                } else {
                    try {
                        error = new String(plainText, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    errorCode = JsonCodec.getStatusCode(error);
                    // Any status, 0 included, is posted as the result.
                    AppHelper.postSecurityCodeResult(context, errorCode);
                }
                break;
        }
    }
}
