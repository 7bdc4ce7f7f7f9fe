package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * One GATT session with a reader, the phone acting as the credential. GattEventHandler (mode 0)
 * runs the protocol; this class holds its state and does the GATT steps. Reads and writes are
 * queued on the main thread, one at a time, as the platform wants them. Characteristics:
 * 4304 op code and flags, 4303 the challenge, 4302 the frames both sides exchange.
 */
public final class ReaderSession {
    public static boolean connecting;

    public final Context context;
    public final ReaderDevice frame;
    public final CardDatabase cardDatabase;
    public final Handler handler;
    public final BluetoothGattCallback gattCallback;
    public final Watchdog watchdog = new Watchdog();
    public TransferState transfer = new TransferState();
    // 99 before the first connection; GattEventHandler sets the protocol steps 0 to 13.
    public int state = 99;
    public BluetoothGatt gatt;
    public int initialTimeout = 3000;
    public int retryTimeout = 1000;
    public boolean keyWritten;
    public List<Integer> opCodes;
    public boolean connected;
    public boolean pendingRead;
    public boolean pendingWrite;
    public int connectAttempts;
    public boolean finished;
    // The phone starts the exchange and presents these cards in turn (transfer.pending).
    private final boolean active;

    public ReaderSession(Context context, ReaderDevice frame, List<Vcard> cards) {
        this.context = context;
        this.frame = frame;
        this.cardDatabase = CardDatabase.getInstance(context);
        this.handler = new Handler(context.getMainLooper());
        this.gattCallback = new GattEventHandler(this, 0);
        this.active = cards != null;
        if (active) {
            transfer.pending = new ArrayList<>(cards);
            // The reader answers the phone here instead of sending commands.
            frame.commandType = 1;
        }
    }

    public void connect() {
        connecting = true;
        frame.busy = true;
        watchdog.reset();
        gatt = frame.device.connectGatt(context, false, gattCallback);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** The characteristic whose UUID contains the fragment, or null. */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String fragment) {
        if (gatt == null) return null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().contains(fragment)) return characteristic;
            }
        }
        return null;
    }

    public void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                pendingRead = true;
                if (characteristic == null || !gatt.readCharacteristic(characteristic)) finish(gatt, false);
            }
        });
    }

    /** Writes a frame ([op, sequence, 16 bytes]) to 4302. */
    public void writeFrame(final BluetoothGatt gatt, final byte[] frameBytes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, "00004302");
                pendingWrite = true;
                if (characteristic == null) {
                    finish(gatt, false);
                    return;
                }
                characteristic.setValue(frameBytes);
                if (!gatt.writeCharacteristic(characteristic)) finish(gatt, false);
            }
        });
    }

    /**
     * The phone starts an exchange (command 4) with the next of its cards; its keys are the ones
     * the reader checks the MAC with.
     */
    public void sendRequest(BluetoothGatt gatt) {
        // No card (left) to present: the session ends without a request.
        if (transfer.retries >= transfer.pending.size()) {
            finish(gatt, false);
            return;
        }
        Vcard card = (Vcard) transfer.pending.get(transfer.retries++);
        ByteCipher.setKey(card.getDecryptedPrimaryData(), (byte) -1);
        byte[] storedKey = ByteReader.deviceKey;
        byte[] request = Util.concat(new byte[2], storedKey == null ? new byte[16] : storedKey);
        transfer.previousSequence = 4;
        request[0] = 4;
        transfer.nextIndex = 1;
        state = 3;
        writeFrame(gatt, request);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAlertEnabled() {
        return context.getSharedPreferences(AppStorage.prefsName, Context.MODE_PRIVATE).getBoolean(AppStorage.alertKey, true);
    }

    /** Ends the session: the reader is let go and the device is free again. */
    public void finish(BluetoothGatt gatt, boolean success) {
        if (finished) return;
        finished = true;
        connecting = false;
        watchdog.stop();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (!success && transfer != null && transfer.sequence == 0) transfer.sequence = 1;
        new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier(frame, 4), 1L);
        new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier(frame, 0), 1L);
    }

    public void abort(BluetoothGatt gatt) {
        finish(gatt, false);
    }

    /** Ends the session when the reader stays silent longer than the timeout. */
    public final class Watchdog implements Runnable {
        public void reset() {
            handler.removeCallbacks(this);
            handler.postDelayed(this, state < 5 ? initialTimeout : retryTimeout);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            finish(gatt, false);
        }
    }
}
