package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The kit's manager: it holds the context and the card database, scans for readers and runs one
 * reader session at a time. Created once by the application, which also has the install-time key
 * material generated (PrefKeyThread, then KeyFileWriter) when none is stored yet.
 */
public final class ArcBlue implements GenThreadListener {
    public static final String TAG = "ArcBlue";

    /** Values the host app hands to the kit. */
    public static final class Params {
        // The app key mixed into the kit's HMAC keys; empty until the app sets one.
        public byte[] keyValue = new byte[0];
    }

    public static ArcBlue instance;
    public static Params params = new Params();
    public static boolean updationRunning;

    public final Context context;
    // The context the device-bound keys are derived from.
    public final Context keyMaterial;
    public final BleTech bleTech = new BleTech();
    public final HashMap<String, ReaderDevice> readers = new HashMap<>();
    public ReaderSession session;
    public boolean locked;
    // Set once the install-time key material is complete (stored before, or 11 and 22 heard):
    // until then there is no card database, since its key cannot be derived yet.
    public volatile boolean keyMaterialReady;
    private int codesHeard;

    private ArcBlue(Context context) {
        this.context = context;
        this.keyMaterial = context;
    }

    public static synchronized ArcBlue getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ArcBlue(context.getApplicationContext());
            instance.generateKeys();
        }
        return instance;
    }

    /** Key material is made once per installation: the preference record, then the key file. */
    private void generateKeys() {
        if (context.getSharedPreferences(PreferenceNames.storeName(), Context.MODE_PRIVATE)
                .contains(PreferenceNames.keyName())) {
            keyMaterialReady = true;
            return;
        }
        PrefKeyThread thread = new PrefKeyThread();
        thread.context = context;
        PrefKeyThread.genCallback = this;
        thread.start();
    }

    @Override
    public synchronized void onGenThreadCompleted(int code) {
        Log.i(TAG, "key material stored: " + code);
        codesHeard |= code == 11 ? 1 : code == 22 ? 2 : 0;
        if (codesHeard != 3 || keyMaterialReady) return;
        keyMaterialReady = true;
        // The key is derived here, off the main thread, as WorkerTask does when the material was
        // stored before.
        CardDatabase database = getCardDatabase();
        database.closeDatabase(database.openDatabase());
    }

    public CardDatabase getCardDatabase() {
        return keyMaterialReady ? CardDatabase.getInstance(context) : null;
    }

    public BleTech getBleTech() {
        return bleTech;
    }

    public boolean isBusy() {
        return session != null && !session.finished;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Scans for readers; each one found is reported to the device listeners. */
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanCallback);
    }

    public void stopScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothLeScanner scanner = manager == null || manager.getAdapter() == null ? null
                : manager.getAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onReaderFound(result);
        }
    };

    void onReaderFound(ScanResult result) {
        String address = result.getDevice().getAddress();
        ReaderDevice reader = readers.get(address);
        boolean isNew = reader == null;
        if (isNew) {
            reader = new ReaderDevice(result.getDevice(), 2);
            readers.put(address, reader);
        }
        reader.rssi = result.getRssi();
        reader.readAdvertisement(result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier(reader, isNew ? 1 : 2), 1L);
    }

    /**
     * Opens a session with the reader: with cards the phone presents them (command 4), without
     * it answers the reader's commands. Refused while another session runs.
     */
    public ReaderSession connect(ReaderDevice reader, List<Vcard> cards) {
        if (isBusy() || reader.busy) return null;
        session = new ReaderSession(context, reader, cards);
        session.connect();
        return session;
    }

    /** The cards the readers in range can be offered: those the database holds. */
    public final class BleTech {
        public ArrayList<Vcard> getMatchedCards() {
            CardDatabase database = getCardDatabase();
            return database == null ? null : database.loadCards(true);
        }
    }
}
