package lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import com.brivono.fs.trframework.AdvertisementPacket;
import com.brivono.fs.trframework.BleGatt;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TimerEntry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;

/**
 * Test helper: gives a peripheral a Bluetooth device whose GATT connections reach the lock
 * stand-in, and lets the fake clock run.
 */
public final class LockFixture {
    public static void install(BleGatt peripheral, String address, LockDevice lock) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        peripheral.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(peripheral.device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(lock.service);
            shadow.allowCharacteristicNotification(lock.notify);
            shadow.allowCharacteristicNotification(lock.data);
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(lock);
            lock.attach(gatt, app);
        });
    }

    // A trusted lock (flags 64, id 1234) at address, as a scan would hand it to the app.
    public static TRDevice device(String address, LockDevice lock) {
        AdvertisementPacket packet = new AdvertisementPacket();
        packet.flags = 64;
        packet.deviceId = 1234;
        install(packet, address, lock);
        TRDevice device = new TRDevice();
        device.advertisement = packet;
        return device;
    }

    // Runs the main looper and the timer thread while the clock moves on by millis.
    public static void run(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(TimerEntry.timerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(TimerEntry.timerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
