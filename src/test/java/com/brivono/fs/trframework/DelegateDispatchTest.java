package com.brivono.fs.trframework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25 adapter rename (DelegateDispatcher kind 14); firmware import and delete-set checks. */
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
    public void renamingTheAdapterReportsSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        boolean[] result = new boolean[2];
        new DelegateDispatcher("Lobby reader", (DKBoolDelegate) success -> {
            result[0] = true;
            result[1] = success;
        }, 14).run();
        assertTrue(result[0]);
        assertTrue(result[1]);
        assertEquals("Lobby reader", BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void blankOrNonHexProductCodeIsRefusedOnTheMainThread() {
        ImportRecorder recorder = new ImportRecorder();
        new FirmwareImportTask(new TRFramework(), "  ", recorder, null).run();
        new FirmwareImportTask(new TRFramework(), "0G12", recorder, null).run();
        assertTrue(recorder.errors.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, recorder.errors.size());
        assertNull(recorder.set);
        assertEquals("importFirmwareFile", recorder.errors.get(0).context);
        assertEquals("Product code is blank", recorder.errors.get(0).message);
        assertEquals("Product code is not a valid hex string", recorder.errors.get(1).message);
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
