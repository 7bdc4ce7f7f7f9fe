// Stands in for the kit's card servers (card download and activation, the security-code check,
// the update job's checks, card transfer upload): a small HTTP server on a loopback port the
// caller picks. Each request carries its JSON packet at the end of the URL; the server answers as
// the kit's code expects: its Diffie-Hellman public value, and JSON encrypted with AES-CBC
// (ISO 10126 padding) under the agreed key, with its SHA-256 DataHash. What it answers follows
// from the packets it receives and the data its user gave it.
package cardserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.evrivo.developmentkit.ByteCipher;
import com.evrivo.developmentkit.DhKeyExchange;
import com.evrivo.developmentkit.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardServer implements Closeable {
    /** Card downloads by UUID or TransferId: {"Packet": card} or {"CardList": [...]}, optionally "TransferType". */
    public final Map<String, JSONObject> downloads = Collections.synchronizedMap(new HashMap<>());
    /** Security codes by card UUID. */
    public final Map<String, String> securityCodes = Collections.synchronizedMap(new HashMap<>());
    /** Transfer ids whose upload the server accepts. */
    public final Set<String> transfers = Collections.synchronizedSet(new HashSet<>());
    /** Update job: card uuids the server has news for, and the transfer flag per uuid. */
    public final List<String> toSync = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Boolean> transferable = Collections.synchronizedMap(new HashMap<>());
    /** Update job: the phone's server cards were revoked (status 22). */
    public volatile boolean revoked;
    public volatile String serverTime = "2026-01-01T00:00:00.000+0000";
    /** Non-zero: every request is answered with this HTTP status and no body. */
    public volatile int failWith;
    /** Every packet received, decrypted where it was encrypted. */
    public final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    static final BigInteger P = new BigInteger(1, DhKeyExchange.PRIME);

    static final class Session {
        byte[] key;
        String kind;
        String phase = "";
    }

    final Map<String, Session> sessions = new HashMap<>();
    Session latest;
    final ServerSocket socket;

    public CardServer(int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "CardServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The base URL that packets are appended to. */
    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + path;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                }
                String target = line == null ? "" : line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
                int status = failWith != 0 ? failWith : 200;
                String body = status == 200 ? answer(target) : "";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            } catch (Exception ignored) {
            }
        }
    }

    synchronized String answer(String target) throws Exception {
        String raw = target.substring(target.indexOf('{'));
        JSONObject packet;
        try {
            packet = new JSONObject(raw);
        } catch (Exception e) {
            packet = new JSONObject(URLDecoder.decode(raw, "UTF-8"));
        }
        String id = packet.optString("UUID", packet.optString("TransferId", packet.optString("MobileId", "")));
        if (packet.has("PublicKey")) {
            received.add(packet);
            return keyExchange(id, packet);
        }
        Session session = sessions.containsKey(id) ? sessions.get(id) : latest;
        byte[] plain = cipher(Cipher.DECRYPT_MODE, session.key, Base64.getMimeDecoder().decode(packet.getString("Data")),
                Util.hexToBytes(packet.getString("IV")));
        // The phone zero-pads its plaintext to whole blocks before the cipher pads it.
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        plain = java.util.Arrays.copyOf(plain, end);
        JSONObject inner = new JSONObject();
        if (!MessageDigest.isEqual(ByteCipher.sha256(plain), Util.hexToBytes(packet.getString("DataHash")))) {
            received.add(packet);
            return encrypted(session, null, inner.put("StatusCode", 10));
        }
        String text = new String(plain, StandardCharsets.US_ASCII);
        Object content = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        received.add(content);
        return encrypted(session, null, reply(session, id, content));
    }

    String keyExchange(String id, JSONObject packet) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(P, BigInteger.valueOf(2), 256));
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        BigInteger y = new BigInteger(1, Util.hexToBytes(packet.getString("PublicKey")));
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, P, BigInteger.valueOf(2))), true);
        Session session = new Session();
        session.key = new byte[16];
        System.arraycopy(ByteCipher.sha256(agreement.generateSecret()), 0, session.key, 0, 16);
        sessions.put(id, session);
        latest = session;
        JSONObject inner = new JSONObject();
        if (packet.has("MobileId")) {
            // The update check: 22 revokes, 0 asks for a sync, anything else has no news.
            session.kind = "update";
            session.phase = toSync.isEmpty() ? "transfer" : "sync";
            inner.put("StatusCode", revoked ? 22 : toSync.isEmpty() ? 1 : 0)
                    .put("IsTransfer", transferable.isEmpty() ? "0" : "1").put("ServerTime", serverTime);
        } else if (securityCodes.containsKey(id)) {
            session.kind = "scode";
            inner.put("StatusCode", 0);
        } else if (downloads.containsKey(id)) {
            session.kind = "download";
            inner = new JSONObject(downloads.get(id).toString()).put("StatusCode", 0).put("ServerTime", serverTime);
        } else if (transfers.contains(id)) {
            session.kind = "upload";
            inner.put("StatusCode", 0);
        } else {
            session.kind = "";
            inner.put("StatusCode", 1);
        }
        byte[] publicValue = ((DHPublicKey) pair.getPublic()).getY().toByteArray();
        return encrypted(session, publicValue, inner);
    }

    JSONObject reply(Session session, String id, Object content) throws Exception {
        JSONObject inner = new JSONObject();
        switch (session.kind) {
            case "scode": {
                String code = ((JSONObject) content).optString("SecurityCode");
                return inner.put("StatusCode", code.equals(securityCodes.get(id)) ? 0 : 1);
            }
            case "download": {
                // The phone's status, then its confirmation: the server takes its code as the
                // result; a confirmed download is handed out once.
                JSONObject packet = (JSONObject) content;
                int code = packet.optInt("StatusCode", -1);
                if (packet.has("SecurityInfo") && code == 0) {
                    downloads.remove(id);
                }
                JSONObject record = downloads.get(id);
                return inner.put("StatusCode", code).put("TransferType", record != null ? record.optInt("TransferType", 0) : 0);
            }
            case "upload":
                transfers.remove(id);
                return inner.put("StatusCode", 0);
            case "update": {
                JSONArray uuids = (JSONArray) content;
                if (session.phase.equals("sync")) {
                    // The cards of the phone's list that the server has news for.
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < uuids.length(); i++) {
                        if (toSync.contains(uuids.getString(i))) {
                            list.put(new JSONObject().put(String.valueOf(list.length() + 1), uuids.getString(i)));
                        }
                    }
                    session.phase = "ack";
                    return inner.put("StatusCode", 0).put("UUIDList", list);
                }
                if (session.phase.equals("ack")) {
                    for (int i = 0; i < uuids.length(); i++) {
                        toSync.remove(uuids.getString(i));
                    }
                    session.phase = "transfer";
                    return inner.put("StatusCode", 0);
                }
                JSONArray flags = new JSONArray();
                for (int i = 0; i < uuids.length(); i++) {
                    Boolean flag = transferable.get(uuids.getString(i));
                    if (flag != null) {
                        flags.put(new JSONObject().put(String.valueOf(flags.length()),
                                new JSONArray().put(uuids.getString(i)).put(flag.booleanValue())));
                    }
                }
                return inner.put("StatusCode", 0).put("UUIDList", flags);
            }
            default:
                return inner.put("StatusCode", 1);
        }
    }

    String encrypted(Session session, byte[] publicValue, JSONObject inner) throws Exception {
        byte[] plain = inner.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        JSONObject out = new JSONObject();
        if (publicValue != null) {
            out.put("PublicKey", Util.toHex(publicValue));
        }
        return out.put("Data", Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, session.key, plain, iv)))
                .put("IV", Util.toHex(iv)).put("DataHash", Util.toHex(ByteCipher.sha256(plain))).toString();
    }

    static byte[] cipher(int mode, byte[] key, byte[] data, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
