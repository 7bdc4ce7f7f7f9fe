package codec;

import android.os.Parcel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;

import com.evrivo.developmentkit.Util;
import com.evrivo.developmentkit.Vcard;
import com.evrivo.developmentkit.CommonUtils;

/**
 * The app's JSON codec base (a subclass gives toJson and fromJson; a Parcel carries the JSON as
 * one string) and its shared string helpers.
 */
public class JsonCodec {
    public final int kind;

    public JsonCodec(int kind) {
        this.kind = kind;
    }

    public JSONObject toJson(Object obj) {
        return new JSONObject();
    }

    public Object fromJson(JSONObject json) {
        return null;
    }

    public void write(Object obj, Parcel parcel) {
        parcel.writeString(toJson(obj).toString());
    }

    // A string that is not JSON reads as an empty object.
    public Object read(Parcel parcel) {
        JSONObject json = AppHelper.parseObject(parcel.readString());
        return fromJson(json != null ? json : new JSONObject());
    }

    public static String formatTime(long millis, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    // Seven digits as four BCD bytes, the last digit in the low nibble: "1234567" gives
    // 12 34 56 07, as AccessScheduleReader reads them back.
    public static byte[] toBcd(String digits) {
        return CommonUtils.hexToBytes(digits.substring(0, 6) + "0" + digits.substring(6));
    }

    // Card-server packets: the fields of a reply, null (or -1 / 0) when missing.
    public static String getPublicKey(String json) {
        return AppHelper.getString(AppHelper.parseObject(json), "PublicKey", null);
    }

    public static String getData(String json) {
        return AppHelper.getString(AppHelper.parseObject(json), "Data", null);
    }

    public static String getIv(String json) {
        return AppHelper.getString(AppHelper.parseObject(json), "IV", null);
    }

    public static String getDataHash(String json) {
        return AppHelper.getString(AppHelper.parseObject(json), "DataHash", null);
    }

    public static int getStatusCode(String json) {
        return AppHelper.getInt(AppHelper.parseObject(json), "StatusCode", -1);
    }

    // 1: the exchange updates cards already given instead of giving one.
    public static int getTransferType(String json) {
        return AppHelper.getInt(AppHelper.parseObject(json), "TransferType", 0);
    }

    public static String getServerTime(String json) {
        return AppHelper.getString(AppHelper.parseObject(json), "ServerTime", null);
    }

    // The card of a download reply, by the field rules of a CardList packet.
    public static Vcard parseCard(String json) {
        JSONObject p = AppHelper.getObject("Packet", AppHelper.parseObject(json));
        Vcard card = new Vcard(true);
        if (p == null) {
            return card;
        }
        card.setConfName(p.optString("ConfName").toUpperCase());
        card.setName(p.optString("VCardName").toUpperCase());
        String bits = (p.optInt("BioAuth", 0) == 1 ? "1" : "0") + "1" + p.optInt("LockVCard", 0) + p.optInt("PIDType", 0);
        card.setOptions(p.optString("Options") + Util.byteToHex(Byte.parseByte(bits, 2)));
        card.setSiteCode(p.optString("SiteCode"));
        card.setData(p.optString("VCardData").toUpperCase());
        boolean both = Boolean.valueOf(p.optString("keyType"));
        String rw = "1".equals(p.optString("ShouldchangeCurrentReadWriteKey")) ? "NewReadWriteKey" : "CurrentReadWriteKey";
        card.setSlotData(both ? 0 : 2, p.optString(rw));
        if (both) {
            String w = "1".equals(p.optString("ShouldchangeCurrentWriteKey")) ? "NewWriteKey" : "CurrentWriteKey";
            card.setSlotData(1, p.optString(w));
        }
        if (p.has("IsTransferAllowed")) {
            card.setIsTransferable(p.optInt("IsTransferAllowed"));
        }
        if (p.has("RemotePosition") && !"null".equals(p.optString("RemotePosition"))) {
            card.setRemotesPosition(p.optInt("RemotePosition"));
        }
        String start = p.optString("StartDateTime", "null"), end = p.optString("EndDateTime", "null");
        if (!"null".equals(start) && !"null".equals(end)) {
            card.visitorInfo = start + "," + end;
        }
        return card;
    }

    // The body of a confirmation packet.
    public static String confirmationBody(int code, String securityInfo, String cardData) {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "StatusCode", String.valueOf(code));
        AppHelper.put(json, "SecurityInfo", securityInfo);
        AppHelper.put(json, "CardData", cardData);
        return json.toString();
    }

    // An encrypted request of the update job.
    public static String encryptedRequestBody(String mobileId, String data, String dataHash, String iv) {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "MobileId", mobileId);
        AppHelper.put(json, "Data", data);
        AppHelper.put(json, "DataHash", dataHash);
        AppHelper.put(json, "IV", iv);
        return json.toString();
    }

    // The key request of the update job: the phone's public value and how many cards it asks about.
    public static String keyRequestBody(String publicKey, String mobileId, String count) {
        JSONObject json = new JSONObject();
        AppHelper.put(json, "PublicKey", publicKey);
        AppHelper.put(json, "MobileId", mobileId);
        AppHelper.put(json, "Count", count);
        return json.toString();
    }

    // A list as a JSON array; null for no list.
    public static String toJsonArray(List list, int indent, Object key, boolean pretty) {
        return list != null ? new JSONArray(list).toString() : null;
    }

    // The tap detector rows of TaptapService, one per sensitivity 0..8: peak, fall-back level
    // (m/s^2), least gap between taps (ms), largest movement before a tap (m/s^2), sample delay
    // and double-tap window (ms).
    public static final double[][] tapSettings = {
            {14.0, 2.0, 80, 3.0, 5, 500},
            {12.5, 2.0, 80, 3.0, 5, 500},
            {11.0, 2.0, 80, 3.0, 5, 500},
            {9.5, 2.0, 80, 3.0, 5, 500},
            {8.0, 2.0, 80, 3.0, 5, 500},
            {6.5, 2.0, 80, 3.0, 5, 500},
            {5.0, 2.0, 80, 3.0, 5, 500},
            {4.0, 2.0, 80, 3.0, 5, 500},
            {3.0, 2.0, 80, 3.0, 5, 500},
    };

    public static int tapSettingsRow(int sensitivity) {
        return Math.max(0, Math.min(tapSettings.length - 1, sensitivity));
    }
}
