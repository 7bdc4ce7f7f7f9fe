// Stand-in for the lock ("broker") a BrokerSession talks to over GATT. It sits between the
// platform's BluetoothGatt (Robolectric's shadow) and the app's GATT callback: every callback is
// passed on, and what the app writes to the lock's characteristics is answered the way the session
// code parses it (StartConnection reply, memory reads and writes, versions, error frames, legacy
// commands wrapped for ECC mode), in notified frames of the session's own layout. Replies are computed from the command received.
package lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.brivono.fs.trframework.BleDeviceSession;
import com.brivono.fs.trframework.BrokerSession;
import com.brivono.fs.trframework.NextGenProtocol;
import com.google.protobuf.ByteString;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class LockDevice extends BluetoothGattCallback {
    public final BluetoothGattService service = new BluetoothGattService(BrokerSession.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = characteristic(BrokerSession.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic tx = characteristic(BrokerSession.TX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic data = characteristic(BrokerSession.DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    // what the lock is
    public int family = 1;
    public int product = 2;
    public int firmware = 5;
    public long sequence = 7;
    public final byte[] key = new byte[16];
    // byte-addressed: each byte written is held at its own address
    public final HashMap<Long, Byte> memory = new HashMap<>();
    public final ArrayList<byte[]> versions = new ArrayList<>();
    public final ArrayList<byte[]> activity = new ArrayList<>();

    // how it misbehaves, when asked to
    public boolean silent;
    public boolean outOfOrder;
    // the index of a frame lost in the first reply long enough to have it
    public int dropFrame = -1;
    public int errorCode;
    // the one command code errorCode answers; 0 for every command
    public int errorCommand;
    public boolean shortReply;
    public boolean wrongReply;

    // every whole command received, in order
    public final ArrayList<byte[]> commands = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private int mtu = 23;
    private byte[] incomingBuffer;
    private int incomingCount;
    private ArrayList<byte[]> lastFrames = new ArrayList<>();

    public LockDevice() {
        new SecureRandom().nextBytes(key);
        service.addCharacteristic(notify);
        service.addCharacteristic(tx);
        service.addCharacteristic(data);
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleDeviceSession.CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Puts the lock between gatt and the app's callback; the link comes up a moment later, as a
     * real lock accepts the connection.
     */
    public void attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        handler.post(gatt::connect);
    }

    // ---- the platform's callbacks, passed on ----

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        app.onCharacteristicWrite(g, c, status);
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            handler.post(() -> received(c, value));
        }
    }

    // ---- the lock ----

    private void received(BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().equals(BrokerSession.DATA_CHARACTERISTIC_UUID)) {
            // a resend request: the mask of the frames the app has
            int mask = (value[0] & 255) | (value[1] & 255) << 8;
            for (int i = 0; i < lastFrames.size(); i++) {
                if ((mask & (1 << i)) == 0) {
                    send(lastFrames.get(i));
                }
            }
        } else if (value.length == 1) {
            // the agreed MTU
            mtu = value[0] & 255;
        } else {
            int total = (value[0] & 255) | (value[1] & 15) << 8;
            int index = (value[1] & 255) >> 4;
            if (incomingBuffer == null) {
                incomingBuffer = new byte[total];
                incomingCount = 0;
            }
            System.arraycopy(value, 2, incomingBuffer, index * (mtu - 5), value.length - 2);
            incomingCount += value.length - 2;
            if (incomingCount >= total) {
                byte[] command = incomingBuffer;
                incomingBuffer = null;
                commands.add(command);
                if (!silent) {
                    reply(command[0] == (byte) 136 ? answerInEccMode(command) : answer(command));
                }
            }
        }
    }

    // ECC mode: a legacy command wrapped in ProcessLegacyDeviceCommandInEccMode is answered as
    // usual, and the answer wrapped in ProcessLegacyDeviceResponseInEccMode (type 137).
    private byte[] answerInEccMode(byte[] message) {
        try {
            byte[] legacy = NextGenProtocol.ProcessLegacyDeviceCommandInEccMode.parseFrom(Arrays.copyOfRange(message, 1, message.length)).getLegacyCommand().toByteArray();
            byte[] body = NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.newBuilder().setLegacyResponse(ByteString.copyFrom(answer(legacy))).build().toByteArray();
            byte[] r = new byte[body.length + 2];
            r[0] = (byte) 137;
            System.arraycopy(body, 0, r, 2, body.length);
            return r;
        } catch (Exception e) {
            return new byte[] {(byte) 137, 1};
        }
    }

    // The reply to one command: the command code and a status, then what was asked for.
    private byte[] answer(byte[] command) {
        int code = command[0] & 255;
        if (code == 48) {
            byte[] r = new byte[50];
            r[0] = 48;
            r[2] = (byte) family;
            r[3] = (byte) product;
            r[4] = (byte) firmware;
            putInt(r, 5, sequence);
            putInt(r, 9, System.currentTimeMillis() / 1000);
            Calendar now = Calendar.getInstance();
            r[17] = (byte) (now.get(Calendar.YEAR) - 2000);
            r[18] = (byte) (now.get(Calendar.MONTH) + 1);
            r[19] = (byte) now.get(Calendar.DAY_OF_MONTH);
            r[20] = (byte) now.get(Calendar.HOUR_OF_DAY);
            r[21] = (byte) now.get(Calendar.MINUTE);
            r[22] = (byte) now.get(Calendar.SECOND);
            System.arraycopy(key, 0, r, 34, 16);
            return r;
        }
        if (shortReply) {
            return new byte[] {(byte) code};
        }
        if (wrongReply) {
            return new byte[] {(byte) (code + 1), 0};
        }
        if (errorCode != 0 && (errorCommand == 0 || errorCommand == code)) {
            return new byte[] {(byte) code, (byte) errorCode};
        }
        switch (code) {
            case 64: {
                // ReadMemory: address, size; a range with a byte never written is ReadMemoryError 66
                byte[] bytes = read(address(command), command[5] & 255);
                if (bytes == null) {
                    return new byte[] {66, 2};
                }
                byte[] r = new byte[bytes.length + 1];
                r[0] = 64;
                System.arraycopy(bytes, 0, r, 1, bytes.length);
                return r;
            }
            case 68: {
                write(address(command), Arrays.copyOfRange(command, 5, command.length));
                return new byte[] {68, 0};
            }
            case 102: {
                // GetVersion(index); 126 marks the end of the list
                int index = command[1] & 255;
                if (index >= versions.size()) {
                    return new byte[] {102, 126};
                }
                byte[] version = versions.get(index);
                byte[] r = new byte[version.length + 2];
                r[0] = 102;
                System.arraycopy(version, 0, r, 2, version.length);
                return r;
            }
            case 83: {
                // ReadActivitySingle(index): one record of the audit trail, an error past the end
                int index = command[1] & 255;
                if (index >= activity.size()) {
                    return new byte[] {83, 1};
                }
                byte[] record = activity.get(index);
                byte[] r = new byte[record.length + 2];
                r[0] = 83;
                System.arraycopy(record, 0, r, 2, record.length);
                return r;
            }
            default:
                return new byte[] {(byte) code, 0};
        }
    }

    /**
     * Adds a record to the audit trail, laid out as the session's record step reads it: format,
     * number, time (seconds from 2000), the text and its zero, then the tracking block: a number,
     * a time and a value of four bytes, low byte first.
     */
    public void addRecord(int format, long number, long time, String text, long trackingNumber, long trackingTime, long extra) {
        byte[] t = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] r = new byte[t.length + 22];
        r[0] = (byte) format;
        putInt(r, 1, number);
        putInt(r, 5, time);
        System.arraycopy(t, 0, r, 9, t.length);
        putInt(r, t.length + 10, trackingNumber);
        putInt(r, t.length + 14, trackingTime);
        for (int i = 0; i < 4; i++) {
            r[t.length + 18 + i] = (byte) (extra >> (8 * i));
        }
        activity.add(r);
    }

    private void reply(byte[] message) {
        int size = mtu - 5;
        ArrayList<byte[]> frames = new ArrayList<>();
        for (int index = 0; index * size < message.length; index++) {
            int length = Math.min(size, message.length - index * size);
            byte[] frame = new byte[length + 2];
            frame[0] = (byte) message.length;
            frame[1] = (byte) (((message.length >> 8) & 15) | (index << 4));
            System.arraycopy(message, index * size, frame, 2, length);
            frames.add(frame);
        }
        lastFrames = frames;
        for (int i = 0; i < frames.size(); i++) {
            int index = outOfOrder ? frames.size() - 1 - i : i;
            if (index != dropFrame) {
                send(frames.get(index));
            }
        }
        // a frame is lost only once; resend requests get it through
        if (dropFrame < frames.size()) {
            dropFrame = -1;
        }
    }

    private void send(byte[] frame) {
        handler.post(() -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    public void write(long address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            memory.put(address + i, bytes[i]);
        }
    }

    // The size bytes from address, or null when one of them was never written.
    public byte[] read(long address, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            Byte b = memory.get(address + i);
            if (b == null) {
                return null;
            }
            bytes[i] = b;
        }
        return bytes;
    }

    private static long address(byte[] command) {
        long address = 0;
        for (int i = 0; i < 4; i++) {
            address |= (long) (command[1 + i] & 255) << (8 * i);
        }
        return address;
    }

    private static void putInt(byte[] b, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >> (8 * (3 - i)));
        }
    }
}
