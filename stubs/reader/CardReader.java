// Stand-in for a card reader (a device) that a ReaderSession talks to over GATT. It owns the
// reader's service (4304 op code, 4303 challenge, 4302 frames); Robolectric's BluetoothGatt shadow
// reads and writes these characteristics, and the reader works out each value from what the phone
// wrote: it sends one command with its request data, MAC'd and chained the way the phone checks
// them, takes the phone's reply, checks its MAC, sends its own final MAC, then drops the link. A new
// request frame (sequence 0) starts the exchange over, as when the phone tries its next card.
// The reader shares the kit's key scheme (ByteCipher), as a real reader holds the same keys, and
// advertises itself the way the kit reads a reader's scan record.
package reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.evrivo.developmentkit.ByteCipher;
import com.evrivo.developmentkit.Util;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CardReader {
    public static final UUID SERVICE = UUID.fromString("00004300-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final String keyName;
    private final byte command;
    private final byte[] request;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    // Ways a test may have this reader misbehave.
    public boolean wrongMac;
    public boolean wrongSequence;

    private int phase;
    private byte[] phoneKey;
    private byte[] challenge = new byte[16];
    private Cipher encrypt;
    private Cipher decrypt;
    private byte[] previous;
    private int sent;
    private byte[] opCode;
    private byte[] frame = new byte[18];
    private boolean dropped;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    public boolean phoneAuthenticated;
    public boolean replyMacValid;

    /** A reader that sends command with request (whole 16-byte blocks), keyed by keyName. */
    public CardReader(String keyName, int command, byte[] request) {
        this.keyName = keyName;
        this.command = (byte) command;
        this.request = request;
        this.opCode = new byte[]{this.command, 0};
        service.addCharacteristic(new Characteristic("00004304"));
        service.addCharacteristic(new Characteristic("00004303"));
        service.addCharacteristic(new Characteristic("00004302"));
    }

    /**
     * What the reader advertises, as ReaderDevice reads it: the flags record, then service data for
     * 0x4300 with its protocol version (3: no legacy pauses, and a challenge that is never all
     * zero) and flags (bit 0: Taptap ready).
     */
    public byte[] advertisement() {
        return new byte[]{2, 0x01, 0x06, 5, 0x16, 0x00, 0x43, 3, 1};
    }

    /** The link the phone opened, and the callback the reader's link events go to. */
    public void attach(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
    }

    /** The phone's reply to the command, as the reader decrypted it. */
    public byte[] getReply() {
        return reply.toByteArray();
    }

    private final class Characteristic extends BluetoothGattCharacteristic {
        Characteristic(String fragment) {
            super(UUID.fromString(fragment + "-0000-1000-8000-00805f9b34fb"),
                    PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public byte[] getValue() {
            return read(getUuid().toString());
        }

        @Override
        public boolean setValue(byte[] value) {
            written(value);
            return true;
        }
    }

    private byte[] mac(byte[]... parts) {
        byte[] data = new byte[0];
        for (byte[] part : parts) data = Util.concat(data, part);
        return ByteCipher.hmacTruncated16(keyName, data);
    }

    private byte[] frame(int sequence, byte[] body) {
        return Util.concat(new byte[]{command, (byte) sequence}, body);
    }

    private byte[] read(String uuid) {
        if (uuid.contains("00004303")) return challenge;
        if (uuid.contains("00004302")) return frame;
        if (phase == 5 && !dropped) {
            // The exchange is over: when the phone asks for the next command, the reader lets go.
            dropped = true;
            opCode = new byte[2];
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(gatt, 0, 0);
                }
            });
        }
        return opCode;
    }

    private byte[] nextRequestFrame(int sequence) {
        byte[] block = Util.slice(sent * 16, 16, request);
        sent++;
        previous = encrypt.update(Util.xor(previous, block));
        boolean more = sent * 16 < request.length;
        return frame(more ? sequence | 0x80 : sequence, previous);
    }

    private void written(byte[] value) {
        // [command, -3]: the phone refused the reader's MAC and ends the exchange.
        if (value[1] == -3) return;
        // [command, 0, ...]: a new request (the phone tries its next card); the earlier attempt is dropped.
        if (value[1] == 0) {
            phase = 0;
            sent = 0;
            reply.reset();
        }
        try {
            int sequence = value[1] & 0x7F;
            switch (phase) {
                case 0: {
                    // [command, 0, phone key]: a challenge, the session key, and the MAC over the request
                    phoneKey = Util.slice(2, 16, value);
                    new SecureRandom().nextBytes(challenge);
                    SecretKeySpec key = new SecretKeySpec(ByteCipher.runCipher(
                            ByteCipher.createEncryptCipher(ByteCipher.deriveKey(keyName, true)), challenge), "AES");
                    encrypt = Cipher.getInstance("AES/ECB/NoPadding");
                    encrypt.init(Cipher.ENCRYPT_MODE, key);
                    decrypt = Cipher.getInstance("AES/ECB/NoPadding");
                    decrypt.init(Cipher.DECRYPT_MODE, key);
                    byte[] requestMac = mac(phoneKey, challenge, request);
                    if (wrongMac) requestMac[0] ^= 1;
                    frame = frame(wrongSequence ? 5 : 1, requestMac);
                    // Without request data the phone sends first (command 4: it presents a card).
                    previous = challenge;
                    phase = request.length == 0 ? 3 : 1;
                    break;
                }
                case 1:
                    // The phone's MAC over challenge and key, then the first request block
                    phoneAuthenticated = Arrays.equals(Util.slice(2, 16, value), mac(challenge, phoneKey));
                    previous = challenge;
                    frame = nextRequestFrame(sequence + 1);
                    phase = 2;
                    break;
                case 2:
                    // An ack: the next request block, or after the last one the phone's reply follows
                    if (sent * 16 < request.length) {
                        frame = nextRequestFrame(sequence + 1);
                    } else {
                        phase = 3;
                    }
                    break;
                case 3: {
                    byte[] encrypted = Util.slice(2, 16, value);
                    reply.write(Util.xor(previous, decrypt.update(encrypted)));
                    previous = encrypted;
                    if ((value[1] & 0x80) != 0) {
                        frame = frame(sequence + 1, new byte[16]);
                    } else {
                        phase = 4;
                    }
                    break;
                }
                case 4:
                    // The phone's MAC over its reply; the reader answers with its own
                    replyMacValid = Arrays.equals(Util.slice(2, 16, value), mac(challenge, getReply()));
                    frame = frame(sequence + 1, mac(new byte[]{1}, getReply()));
                    phase = 5;
                    break;
                default:
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
