/*
 * Runs one deferred delegate call chosen by kind. The target and argument fields hold the delegate
 * and its payload or, for some kinds, the object to act on. Most kinds cast both fields and hand
 * the payload to the matching delegate method, so a kind that does not match the field types fails
 * with ClassCastException when run. Kind 2 removes a local firmware set from the shared
 * TRFramework list under its lock, and kind 14 renames the Bluetooth adapter and waits for the new
 * name. The default kind passes a device list to a discovery delegate.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import com.evrivo.developmentkit.CommonUtils;

public final class DelegateDispatcher implements Runnable {
    /**
     * Chooses the branch in run: 2 deletes a firmware set, 3 to 13 map to fixed delegate types, 14
     * renames the adapter, and any value outside 0 to 14 goes to discovery.
     */
    public final int kind;
    public final Object target;
    public final Object argument;
    // The rename waits at most this many 5 ms polls (two seconds) for the adapter to report it.
    static final int RENAME_POLLS = 400;

    public DelegateDispatcher(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (i) {
            case 0:
                throw null;
            case 1:
                throw null;
            case 2: {
                // Only sets with a non-empty localId can be deleted. They are removed by matching
                // localId, so every local entry with that id goes, and the delegate gets a null
                // error. A set without a localId gets an error saying server sets cannot be
                // deleted.
                TRFirmwareSet set = (TRFirmwareSet) target;
                TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate) argument;
                String localId = set.localId;
                if (localId != null && !localId.isEmpty()) {
                    // FirmwareImportTask adds to this list while holding the same lock.
                    synchronized (TRFramework.localFirmwareSets) {
                        TRFramework.localFirmwareSets.removeIf(local -> localId.equals(local.localId));
                    }
                    TRFramework.TRErrorDelegate.safeInvokeOnMainThread(delegate, null);
                    return;
                }
                TRFramework.TRErrorDelegate.safeInvokeOnMainThread(delegate,
                        TRError.withMessage("deleteFirmwareSet", "Cannot delete firmware sets from server"));
                return;
            }
            // Kinds 3 to 11 pass the argument straight to the delegate on the thread running this
            // task, without catching its exceptions.
            case 3:
                ((TRFramework.TRDeviceDelegate) target).onComplete((TRDevice) argument);
                return;
            case 4:
                ((TRFramework.DKPrimaryOpenDelegate) target).onComplete((DKPrimaryOpenResponse) argument);
                return;
            case 5:
                ((TRFramework.DKSecondaryOpenDelegate) target).onComplete((DKSecondaryOpenResponse) argument);
                return;
            case 6:
                ((TRFramework.DKReadAuditLogCompleteDelegate) target).onComplete((DKReadAuditLogResponse) argument);
                return;
            case 7:
                ((TRFramework.DKReadConfigDelegate) target).onComplete((DKReadConfigResponse) argument);
                return;
            case 8:
                ((TRFramework.DKUpdateRtcCompleteDelegate) target).onComplete((DKRemoteUpdateRtcResponse) argument);
                return;
            case 9:
                ((TRFramework.DKWriteConfigDelegate) target).onComplete((DKWriteConfigResponse) argument);
                return;
            case 10:
                ((TRFramework.TRFlashProgressDelegate) target).onFlashProgress((TRDeviceFlashRequest) argument);
                return;
            case 11:
                ((TRFramework.TRInstallProgressDelegate) target).onInstallProgress((TRDeviceInstallRequest) argument);
                return;
            case 12: {
                TRHostSession.ErrorDelegate delegate = (TRHostSession.ErrorDelegate) target;
                TRError error = (TRError) argument;
                HashMap sessions = TRHostSession.sessions;
                delegate.onComplete(error);
                return;
            }
            case 13: {
                // Kind 13 hands both the session and the error to the session's own delegate.
                TRHostSession session = (TRHostSession) target;
                TRError error = (TRError) argument;
                session.sessionDelegate.onSessionEnded(session, error);
                return;
            }
            // Kind 14 renames the adapter; when the adapter takes the name and CommonUtils.isNotBlank accepts it, it
            // polls every 5 ms until getName matches ignoring case or returns null, for at most
            // RENAME_POLLS polls or until the thread is interrupted.
            case 14: {
                String name = (String) target;
                DKBoolDelegate delegate = (DKBoolDelegate) argument;
                boolean success = false;
                try {
                    // getDefaultAdapter returns null on a device without Bluetooth. The resulting
                    // exception is caught below and reported as false.
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    boolean named = defaultAdapter.setName(name);
                    // A false return from setName skips the wait and reports false.
                    if (named && CommonUtils.isNotBlank(name)) {
                        String currentName;
                        int polls = 0;
                        // wait until the adapter reports the new name
                        do {
                            try {
                                Objects.toString(Thread.currentThread().getState());
                                Looper.myLooper();
                                Looper.getMainLooper();
                                int level = LogSettings.level;
                                Thread.sleep(5L);
                            } catch (Exception e) {
                                // interrupted: keep the interrupt so the wait ends
                                Thread.currentThread().interrupt();
                                int level = LogSettings.level;
                                synchronized (LogSettings.class) {}
                            }
                            // Example: if the adapter reports the new name on the third poll, the
                            // loop stops after about 15 ms. If it never does, it stops after 400
                            // polls, about two seconds plus the getName calls.
                            currentName = defaultAdapter.getName();
                        } while (currentName != null && !currentName.equalsIgnoreCase(name)
                                && ++polls < RENAME_POLLS && !Thread.currentThread().isInterrupted());
                        // a name the adapter never reported is not a success
                        named = currentName == null || currentName.equalsIgnoreCase(name);
                    }
                    // Success means the adapter took the name and, after polling, reports it; any
                    // exception reports false instead.
                    success = named;
                } catch (Exception e) {
                    // any failure is reported as false
                }
                // The delegate is called exactly once, on the thread running this task, whatever
                // happened above.
                delegate.onComplete(success);
                return;
            }
            default: {
                TRDiscoveryRequest.TRDiscoveryDelegate delegate = (TRDiscoveryRequest.TRDiscoveryDelegate) target;
                // The list is passed to the delegate as received.
                ArrayList list = (ArrayList) argument;
                try {
                    delegate.nearbyDevicesChanged(list);
                } catch (Exception e) {
                    // errors thrown by the delegate are ignored
                }
                return;
            }
        }
    }
}
