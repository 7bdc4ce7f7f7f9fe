/*
 * Broadcast receiver whose behaviour depends on a mode fixed by the constructor chosen. In mode 0
 * it accepts only Bluetooth adapter state-change intents, logs the old and new states as readable
 * text, and passes the new state to every listener in a list. Any other mode ignores the intent,
 * asks the holder's factory whether the location provider is OK, and emits that boolean to an
 * RxJava emitter. The listeners and emitter fields are declared as Object and are cast to the
 * types that match the mode.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.polidea.rxandroidble2.internal.util.LocationServicesOkObservableApi23Factory;

import com.polidea.rxandroidble2.internal.util.LocationHolder;

import java.util.ArrayList;

// Mode 0 reports Bluetooth adapter state changes to registered listeners;
// mode 1 emits the current location provider state.
public final class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Selects the onReceive branch: 0 goes to the listener dispatch, and any other value goes to
     * the default location branch.
     */
    public final int mode;
    /**
     * Holds an ArrayList of BluetoothStateListener in mode 0 and a LocationHolder in mode 1.
     */
    public final Object listeners;
    /**
     * Stays null in mode 0, where it is never read.
     */
    public final Object emitter;

    /**
     * Mode 1. In that mode the listeners field holds the LocationHolder,
     * and its factory is read on every broadcast.
     */
    public BluetoothStateReceiver(LocationHolder holder, io.reactivex.ObservableEmitter emitter) {
        this.mode = 1;
        this.listeners = holder;
        this.emitter = emitter;
    }

    /**
     * Mode 0: every ACTION_STATE_CHANGED broadcast goes to each BluetoothStateListener in the list.
     */
    public BluetoothStateReceiver(ArrayList listeners) {
        this.mode = 0;
        this.listeners = listeners;
        this.emitter = null;
    }

    /**
     * Formats a state as its number followed by a name in parentheses, for example 12 gives "12
     * (On)" and -1 gives "-1 (Unknown)". Only a null argument gives "null", and onReceive never
     * passes one because it autoboxes an int.
     */
    public static String describeBluetoothState(Integer state) {
        if (state == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder().append(state).append(" (");
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                builder.append("Off");
                break;

            case BluetoothAdapter.STATE_ON:
                builder.append("On");
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                builder.append("TurningOff");
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                builder.append("TurningOn");
                break;

            default:
                builder.append("Unknown");
        }

        return builder.append(")").toString();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            // Covers mode 1 and any other non-zero mode, and never reads the intent.
            default:
                boolean isLocationAvailable =
                        ((LocationServicesOkObservableApi23Factory) ((LocationHolder) listeners).factory).b.isLocationProviderOk();

                ((io.reactivex.ObservableEmitter) emitter).onNext(isLocationAvailable);
                break;
            case 0:
                // A null action makes equalsIgnoreCase return false, so the broadcast is ignored.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                    // -1 marks an extra that is missing, both when hasExtra is false and as the
                    // getIntExtra default.
                    int prevState = -1;
                    if (intent.hasExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE)) {
                        prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    }

                    int currState = -1;
                    if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                        currState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    }

                    String prevStateName = describeBluetoothState(prevState);
                    String currStateName = describeBluetoothState(currState);
                    TRFramework.debug(BluetoothStateReceiver.class, "onReceive", "Bluetooth state changed from " + prevStateName + " to " + currStateName);

                    // A missing current state reaches listeners as null rather than -1.
                    Integer state = null;
                    if (currState != -1) {
                        state = currState;
                    }

                    // Iteration over the list happens while holding this receiver's monitor.
                    synchronized (this) {
                        // An exception from one listener ends the loop, so the listeners after it
                        // miss this broadcast, and the exception is swallowed.
                        try {
                            for (BluetoothStateListener listener : (ArrayList<BluetoothStateListener>) listeners) {
                                listener.onBluetoothStateChanged(state);
                            }
                        } catch (Exception e) {
                            int level = LogSettings.level;
                            synchronized (LogSettings.class) {
                            }
                        }
                    }
                }
                break;
        }
    }
}
