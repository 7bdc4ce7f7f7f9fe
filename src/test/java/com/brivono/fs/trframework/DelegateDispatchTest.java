package com.brivono.fs.trframework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Adapter rename (DelegateDispatcher kind 14); firmware import and delete. */
@RunWith(RobolectricTestRunner.class)
public class DelegateDispatchTest {

    static final class ImportRecorder implements TRFramework.DKImportFirmwareDelegate {
        final ArrayList<TRError> errors = new ArrayList<>();
        TRFirmwareSet set;

        @Override
        public void onComplete(TRFirmwareSet set, TRError error) {
            this.set = set;
            errors.add(error);
        }
    }

    @Test
    public void renamingTheAdapterReportsSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ArrayList<Boolean> result = new ArrayList<>();
        TRFramework.instance.setBluetoothAdapterName("Lobby reader", result::add);
        await(result, 1);
        assertEquals(Arrays.asList(true), result);
        assertEquals("Lobby reader", BluetoothAdapter.getDefaultAdapter().getName());
    }

    /** An adapter that keeps only the first eight characters of a new name. */
    @Implements(BluetoothAdapter.class)
    public static class ShortNameAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean setName(String name) {
            return super.setName(name.substring(0, 8));
        }
    }

    @Test
    @Config(shadows = ShortNameAdapter.class)
    public void renameTheAdapterStoresAlteredEndsAsFailure() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ArrayList<Boolean> result = new ArrayList<>();
        TRFramework.instance.setBluetoothAdapterName("Lobby reader", result::add);
        await(result, 1);
        assertEquals(Arrays.asList(false), result);
    }

    static void await(ArrayList<?> results, int count) throws InterruptedException {
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    static TRFramework framework() {
        TRFramework framework = new TRFramework();
        framework.context = RuntimeEnvironment.getApplication();
        return framework;
    }

    @Test
    public void importedFileBecomesALocalSetThatCanBeDeleted() throws Exception {
        File file = File.createTempFile("lock", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ImportRecorder recorder = new ImportRecorder();
        framework().importFirmwareFile("0A1F", Uri.fromFile(file), recorder);
        await(recorder.errors, 1);
        assertNull(recorder.errors.get(0));
        TRFirmwareSet set = recorder.set;
        assertEquals("0A1F", set.productCode);
        assertArrayEquals(new byte[] {1, 2, 3}, set.getImages().get(0).data);
        assertTrue(TRFramework.localFirmwareSets.contains(set));

        ArrayList<TRError> errors = new ArrayList<>();
        framework().deleteFirmwareSet(set, errors::add);
        await(errors, 1);
        assertNull(errors.get(0));
        assertFalse(TRFramework.localFirmwareSets.contains(set));
    }

    @Test
    public void blankNonHexOrUnreadableImportIsRefusedOnTheMainThread() throws Exception {
        ImportRecorder recorder = new ImportRecorder();
        new FirmwareImportTask(framework(), "  ", recorder, null).run();
        new FirmwareImportTask(framework(), "0G12", recorder, null).run();
        new FirmwareImportTask(framework(), "0A", recorder, Uri.fromFile(new File("/nonexistent/x.bin"))).run();
        assertTrue(recorder.errors.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(3, recorder.errors.size());
        assertNull(recorder.set);
        assertEquals("importFirmwareFile", recorder.errors.get(0).context);
        assertEquals("Product code is blank", recorder.errors.get(0).message);
        assertEquals("Product code is not a valid hex string", recorder.errors.get(1).message);
        assertEquals("Cannot read the firmware file", recorder.errors.get(2).message);
    }

    @Test
    public void firmwareSetFromTheServerCannotBeDeleted() {
        ArrayList<TRError> errors = new ArrayList<>();
        new DelegateDispatcher(new TRFirmwareSet(), (TRFramework.TRErrorDelegate) errors::add, 2).run();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertEquals("deleteFirmwareSet", errors.get(0).context);
        assertEquals("Cannot delete firmware sets from server", errors.get(0).message);
    }
}
