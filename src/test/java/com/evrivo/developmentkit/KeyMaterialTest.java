package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

/** Install-time key material (through the start) and local key derivation. */
@RunWith(RobolectricTestRunner.class)
public class KeyMaterialTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        ArcBlue.instance = null;
        CardDatabase.instance = null;
        SecretKeyDeriver.cachedKey = null;
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void installTimeKeysAreStoredAndDerivationReadsThemBack() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        String record = context.getSharedPreferences(PreferenceNames.storeName(), 0).getString(PreferenceNames.keyName(), null);
        assertEquals(66, record.length());
        assertEquals(33, new File(context.getFilesDir(), PreferenceNames.keyFileName()).length());

        byte[] key = new SecretKeyDeriver(context).deriveKey();
        assertEquals(16, key.length);
        assertFalse(Arrays.equals(new byte[16], key));
        assertArrayEquals(key, new SecretKeyDeriver(context).deriveKey());

        // A different key file gives a different key: derivation reads the stored record.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), PreferenceNames.keyFileName()))) {
            out.write(new byte[33]);
        }
        assertFalse(Arrays.equals(key, new SecretKeyDeriver(context).deriveKey()));
    }

    @Test(timeout = 20000)
    public void theDatabaseWaitsForTheWholeKeyMaterial() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        // A fresh install: no record, no key file, and the start again.
        context.getSharedPreferences(PreferenceNames.storeName(), 0).edit().clear().commit();
        new File(context.getFilesDir(), PreferenceNames.keyFileName()).delete();
        reset();
        ArcBlue arcBlue = ArcBlue.getInstance(context);
        synchronized (arcBlue) {
            // The key threads' reports wait here: until then there is no database, and no wait.
            assertNull(arcBlue.getCardDatabase());
            assertNull(CardDatabase.getInstance(context).openDatabase());
        }
        TestKitApplication.awaitKeyMaterial(context);
        assertTrue(arcBlue.getCardDatabase().isReady());
    }

    @Test
    public void noContextGivesZeroKey() {
        assertArrayEquals(new byte[16], new SecretKeyDeriver(null).deriveKey());
    }

    @Test
    public void rootedDeviceReportsAndKillsTheProcess() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        ShadowBuild.setTags("test-keys");
        new SecretKeyDeriver(context).deriveKey();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        final int[] status = {0};
        k2Listeners().add(new DeviceListenerAdapter() {
            @Override
            public void onStatusUpdate(int s) {
                status[0] = s;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(56, status[0]);
    }

    @SuppressWarnings("unchecked")
    private static java.util.ArrayList<DeviceListener> k2Listeners() {
        if (helpers.AppHelper.deviceListeners == null) helpers.AppHelper.deviceListeners = new java.util.ArrayList<>();
        return helpers.AppHelper.deviceListeners;
    }

    static class DeviceListenerAdapter implements DeviceListener {
        public void onNewDeviceFound(ReaderDevice r) {}
        public void onUpdateDeviceFound(ReaderDevice r) {}
        public void onDeviceConnect(ReaderDevice r) {}
        public void onDeviceDisconnect(ReaderDevice r) {}
        public void onStatusUpdate(int status) {}
        public void onOPcodeRead(ReaderDevice r, byte command) {}
    }
}
