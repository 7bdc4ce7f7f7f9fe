package helpers;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivono.fs.trframework.JsonParcelable;
import com.evrivo.developmentkit.BleStatusDispatcher;
import com.evrivo.developmentkit.CardDatabase;
import com.evrivo.developmentkit.OAuthCommunicator;
import com.evrivo.developmentkit.CommonUtils;

/**
 * The app's shared JSON, hex and byte helpers, its notices to the kit's listeners and the broker
 * session codec. Getters give null (or the default) when the input or the key is missing.
 */
public class AppHelper {

    public static JSONObject parseObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public static int getInt(JSONObject json, String key, int dflt) {
        return json != null ? json.optInt(key, dflt) : dflt;
    }

    public static Long getLong(String key, JSONObject json) {
        return has(json, key) ? Long.valueOf(json.optLong(key)) : null;
    }

    public static String getString(JSONObject json, String key, String dflt) {
        return has(json, key) ? json.optString(key) : dflt;
    }

    public static Double getDouble(JSONObject json, String key) {
        return has(json, key) ? Double.valueOf(json.optDouble(key)) : null;
    }

    public static double getDoubleOrZero(JSONObject json, String key) {
        return has(json, key) ? json.optDouble(key, 0) : 0;
    }

    public static Boolean getBoolean(String key, JSONObject json) {
        return has(json, key) ? Boolean.valueOf(json.optBoolean(key)) : null;
    }

    public static JSONObject getObject(String key, JSONObject json) {
        return json != null ? json.optJSONObject(key) : null;
    }

    public static JSONArray getArray(String key, JSONObject json) {
        return json != null ? json.optJSONArray(key) : null;
    }

    // A hex string field as bytes.
    public static byte[] getHexBytes(JSONObject json, String key, byte[] dflt) {
        byte[] bytes = fromHex(getString(json, key, null));
        return bytes != null ? bytes : dflt;
    }

    public static Object getOfType(Class<?> cls, JSONObject json, String key) {
        Object value = json != null ? json.opt(key) : null;
        return cls.isInstance(value) ? value : null;
    }

    public static ArrayList<JSONObject> objectsOf(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T extends JsonParcelable> List<T> parseList(Class<T> cls, JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        for (JSONObject item : objectsOf(array)) {
            try {
                T t = cls.getDeclaredConstructor().newInstance();
                t.fillFromJson(item);
                list.add(t);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return list;
    }

    // key is a String or an enum constant; its toString() is the JSON key.
    public static void put(JSONObject json, Object key, Object value) {
        try {
            json.put(key.toString(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        } catch (JSONException ignored) {
        }
    }

    public static void putList(JSONObject json, String key, Collection<?> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (Object value : values) {
                array.put(value instanceof JsonParcelable ? ((JsonParcelable) value).toJsonObject() : value);
            }
        }
        put(json, key, array);
    }

    public static String toHex(byte[] bytes) {
        return CommonUtils.toHex(bytes);
    }

    public static byte[] fromHex(String hex) {
        return CommonUtils.hexToBytes(hex);
    }

    // The bytes from offset as text, for module codes and build versions the device stores as
    // characters.
    public static String asciiString(int offset, int length, byte[] bytes) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    public static String padWithZeros(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static boolean hasFlags(int flags, int mask) {
        return (flags & mask) == mask;
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }
    // The kit's device/status listeners and its card download/verification listeners.
    public static ArrayList deviceListeners;
    public static ArrayList vcardOnlineListeners;

    // The result of a card download exchange, to the vcardOnlineListeners on the main thread.
    public static void postDownloadResult(Context context, int code) {
        new Handler(context.getMainLooper()).post(new BleStatusDispatcher(code, 3));
    }

    // The result of a security-code check, to the vcardOnlineListeners on the main thread.
    public static void postSecurityCodeResult(Context context, int code) {
        new Handler(context.getMainLooper()).post(new BleStatusDispatcher(code, 4));
    }

    // End of a reader exchange: onBleCommEnd with its result, on the main thread.
    public static void postBleCommEnd(android.content.Context context, byte result) {
        new android.os.Handler(context.getMainLooper()).postDelayed(
                new com.evrivo.developmentkit.BleStatusDispatcher(result, 0), 1L);
    }

    // A block is about to go to the reader: the progress, then onBleCommDataOut.
    public static void postBleCommDataOut(android.content.Context context, com.evrivo.developmentkit.TransferState state,
                                          byte sequence, byte[] block) {
        com.evrivo.developmentkit.AppStorage.dataOutExtra = state.index * 16;
        com.evrivo.developmentkit.AppUtils.lastProgress = state.blockCount == 0 ? 100 : state.index * 100 / state.blockCount;
        new android.os.Handler(context.getMainLooper()).postDelayed(
                new com.evrivo.developmentkit.BleCommDispatcher(sequence, block, 1), 1L);
    }

    // The exchange is over and the reader is let go: onBleCommDisconnected(authenticated), true
    // when the exchange was verified to its end (sequence 0, the result onBleCommEnd gets too).
    public static void postBleCommDisconnected(android.content.Context context, final com.evrivo.developmentkit.TransferState state) {
        final boolean authenticated = state != null && state.sequence == 0;
        new android.os.Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (com.evrivo.developmentkit.StidBleCommListener l
                        : new ArrayList<>(com.evrivo.developmentkit.AppStorage.bleCommListeners)) {
                    l.onBleCommDisconnected(authenticated);
                }
            }
        }, 1L);
    }

    // A step of the update job changed card rows: the card database tells its readers.
    public static void notifyCardsChanged(Context context) {
        CardDatabase database = CardDatabase.getInstance(context);
        if (database != null) {
            database.notifyChanged();
        }
    }

    // An OAuth request's outcome to the communicator's listener.
    public static void notifyOAuthResult(Object listener, String accessToken, String refreshToken, int statusCode,
                                         boolean success, String message) {
        if (listener != null) {
            ((OAuthCommunicator.Listener) listener).onOAuthResult(accessToken, refreshToken, statusCode, success, message);
        }
    }
    // The broker session codec: with a combined key in the context, messages are AES-CTR
    // encrypted, the counter block being keyNonce with the message counter in its last 4 bytes;
    // without one they travel as they are.
    public static byte[] encodeSessionMessage(com.brivono.fs.trframework.BrokerSessionContext context, byte[] data) {
        return context.combinedKey == null || data == null ? data : sessionCipher(context, data);
    }

    // A reply through the same codec: no reply gives 39441, the same status as an empty one.
    public static codec.DecodeResult decodeSessionMessage(com.brivono.fs.trframework.BrokerSessionContext context, byte[] data) {
        if (data == null) {
            return new codec.DecodeResult(39441, null);
        }
        return new codec.DecodeResult(0, context.combinedKey == null ? data : sessionCipher(context, data));
    }

    private static byte[] sessionCipher(com.brivono.fs.trframework.BrokerSessionContext context, byte[] data) {
        try {
            byte[] block = java.util.Arrays.copyOf(context.keyNonce, 16);
            int counter = context.counter++;
            for (int i = 0; i < 4; i++) {
                block[15 - i] = (byte) (counter >> (8 * i));
            }
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(context.combinedKey, 0, 16, "AES"), new javax.crypto.spec.IvParameterSpec(block));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
