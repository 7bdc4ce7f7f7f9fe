/*
 * Broadcast receiver for batched BLE scan results delivered through a PendingIntent. Only intents
 * that carry a scan callback type are handled. When the subclass supplies a scanner, each
 * ScanResult is passed to it; when it returns null, the receiver looks up the matching
 * PendingIntent and stops that scan. Every exception is caught and dropped, so onReceive does not
 * throw.
 */
package com.brivono.fs.trframework;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class BluetoothScanReceiver extends BroadcastReceiver {

    /**
     * Returns the scanner that should receive results, or null to make this receiver stop the
     * scan.
     */
    public abstract BleScanner getScanner(Context c);

    @Override
    public void onReceive(Context c, Intent i) {

        try {

            toString();
            int level = LogSettings.level;

            // The -1 default means the extra is absent, and such intents are ignored.
            if (i.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1) != -1) {

                ArrayList results = i.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
                BleScanner scanner = getScanner(c);

                if (scanner != null) {

                    if (results != null) {
                        for (ScanResult result : (ArrayList<ScanResult>) results)
                            scanner.onScanResult(result, null);
                    }

                } else {

                    try {
                        BluetoothManager manager =
                                (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);

                        BluetoothAdapter adapter =
                                manager == null
                                        ? null
                                        : manager.getAdapter();

                        BluetoothLeScanner bleScanner =
                                adapter == null
                                        ? null
                                        : adapter.getBluetoothLeScanner();

                        if (bleScanner != null) {

                            Intent intent = new Intent(c, getClass());

                            intent.putExtra(
                                    "UUCoreBluetoothPassiveScan",
                                    95097611);

                            // A PendingIntent matches on request code and on the Intent's action,
                            // data, type, class and categories, not its extras, so this class and
                            // 95097611 must equal those used when the scan was started;
                            // FLAG_NO_CREATE returns the existing one rather than creating a new
                            // one.
                            PendingIntent alarmIntent =
                                    PendingIntent.getBroadcast(
                                            c,
                                            95097611,
                                            intent,
                                            PendingIntent.FLAG_NO_CREATE);

                            // Stop the passive scan delivered to this receiver

                            bleScanner.stopScan(alarmIntent);

                        }

                    } catch (Exception ex) {
                        int errorLevel = LogSettings.level;
                        synchronized (LogSettings.class) {}
                    }

                }

            }

        } catch (Exception ex) {
            int errorLevel = LogSettings.level;
            synchronized (LogSettings.class) {}
        }

    }

}
