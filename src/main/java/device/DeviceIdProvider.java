package device;

import android.content.Context;
import android.provider.Settings;

import com.evrivo.developmentkit.AppStorage;
import com.evrivo.developmentkit.Util;

import java.nio.charset.StandardCharsets;

/**
 * Values bound to this device. Mode 2 gives the device id (slot 0 of the phone's own card), mode 3
 * a key derived from it.
 */
public final class DeviceIdProvider {
    public final int mode;

    public DeviceIdProvider(int mode) {
        this.mode = mode;
    }

    // The platform's id, or the kit's own random value where the platform gives none.
    private static byte[] rawId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) id = AppStorage.getRandomValue(context);
        return id.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getDeviceId(Context context) {
        return Util.slice(0, 16, Util.transform(rawId(context)));
    }

    public byte[] derive(Context context) {
        return Util.slice(0, 16, Util.transform(Util.concat(getDeviceId(context), new byte[]{(byte) mode})));
    }
}
