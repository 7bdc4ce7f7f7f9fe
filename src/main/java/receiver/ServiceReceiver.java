package receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrivo.developmentkit.TaptapService;

/**
 * Mode 8: follows the Bluetooth adapter for TaptapService. When it goes off the tap listening
 * stops; when it is back on, the scan restart is posted.
 */
public final class ServiceReceiver extends BroadcastReceiver {
    public final TaptapService service;
    public final int mode;

    public ServiceReceiver(TaptapService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (mode != 8 || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            // Removed first so that a quick off/on posts one restart.
            service.handler.removeCallbacks(service.restartRunnable);
            service.restartPending = true;
            service.handler.postDelayed(service.restartRunnable, 1000);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            service.handler.removeCallbacks(service.restartRunnable);
            service.restartPending = false;
            service.unregisterSensor();
        }
    }
}
