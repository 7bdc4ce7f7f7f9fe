package com.brivono.fs.trframework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiversTest {

    // The SDK's caller subclasses the receiver and hands it its scanner.
    public static class ScanReceiver extends BluetoothScanReceiver {
        static BleScanner scanner;

        @Override
        public BleScanner getScanner(Context c) {
            return scanner;
        }
    }

    static final class Listeners implements BluetoothStateListener, BleScanner.Listener {
        final ArrayList<Object> got = new ArrayList<>();

        @Override
        public void onBluetoothStateChanged(Integer state) {
            got.add(state);
        }

        @Override
        public void onPeripheralsChanged(BleScanner scanner, ArrayList peripherals) {
            got.add(peripherals);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();

    Intent scanIntent(ScanResult... results) {
        ArrayList<ScanResult> list = new ArrayList<>();
        for (ScanResult r : results) {
            list.add(r);
        }
        return new Intent(context, ScanReceiver.class)
                .putExtra("android.bluetooth.le.extra.CALLBACK_TYPE", 1)
                .putParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT", list);
    }

    @Test
    public void scanResultsReachTheScanner() {
        byte[] bytes = {3, 0x03, (byte) 0xFE, (byte) 0xA7, 5, 0x09, '7', '.', '0', '1'};
        ScanRecord record = ScanRecord.parseFromBytes(bytes);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BleScanner scanner = new BleScanner();
        Listeners listener = new Listeners();
        scanner.listener = listener;
        ScanReceiver.scanner = scanner;
        new ScanReceiver().onReceive(context, scanIntent(new ScanResult(device, record, -50, 0)));
        assertEquals(1, listener.got.size());
        AdvertisementPacket packet = (AdvertisementPacket) ((ArrayList) listener.got.get(0)).get(0);
        assertEquals("00:11:22:33:44:55", packet.getAddress());
        assertEquals(-50, packet.rssi);
        assertEquals(7, packet.deviceId);

        // without a callback type the broadcast is ignored
        new ScanReceiver().onReceive(context, new Intent(context, ScanReceiver.class));
        assertEquals(1, listener.got.size());
    }

    @Test
    public void withoutAScannerThePassiveScanStops() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        Intent intent = new Intent(context, ScanReceiver.class).putExtra("UUCoreBluetoothPassiveScan", 95097611);
        PendingIntent pi = PendingIntent.getBroadcast(context, 95097611, intent, PendingIntent.FLAG_MUTABLE);
        le.startScan(null, new ScanSettings.Builder().build(), pi);
        assertEquals(1, shadowOf(le).getActiveScans().size());
        ScanReceiver.scanner = null;
        new ScanReceiver().onReceive(context, scanIntent());
        assertEquals(0, shadowOf(le).getActiveScans().size());
    }

    @Test
    public void adapterStateFansOutToListeners() {
        Listeners first = new Listeners();
        Listeners second = new Listeners();
        ArrayList<BluetoothStateListener> listeners = new ArrayList<>();
        listeners.add(first);
        listeners.add(second);
        context.registerReceiver(new BluetoothStateReceiver(listeners), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idle();
        assertEquals(BluetoothAdapter.STATE_ON, first.got.get(0));
        assertEquals(BluetoothAdapter.STATE_ON, second.got.get(0));

        // a missing state reaches listeners as null; another action is ignored
        BluetoothStateReceiver receiver = new BluetoothStateReceiver(listeners);
        receiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        receiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        assertEquals(2, first.got.size());
        assertNull(first.got.get(1));
    }

    @Test
    public void aThrowingListenerStopsTheRest() {
        Listeners after = new Listeners();
        ArrayList<BluetoothStateListener> listeners = new ArrayList<>();
        listeners.add(state -> {
            throw new IllegalStateException();
        });
        listeners.add(after);
        new BluetoothStateReceiver(listeners).onReceive(context,
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(after.got.isEmpty());
    }
}
