package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.evrivo.developmentkit.GattEventHandler;
import com.evrivo.developmentkit.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import ble.ActionResult;

/**
 * The GATT connection to one peripheral (one per address, see UuidUtils.getOrCreate). Every
 * operation registers its callback, starts a watchdog timer tagged with timerGroup and posts the
 * platform call to the main thread; GattEventHandler (mode 1) routes the platform's answer back
 * to the registered callback. A watchdog that fires first ends the connection with a timeout.
 */
public class BleDeviceSession implements DeviceOperationListener {
    public static final UUID CLIENT_CONFIGURATION_UUID = UuidUtils.toBluetoothUuid("2902");

    public final BleGatt device;

    public final BleGatt peripheral;

    public final BleGatt bleGatt;

    public BluetoothGatt gatt;

    public final Object timerGroup = new Object();

    public ChainedStep rssiCallback;

    public ChainedStep servicesCallback;

    public CompletionCallback mtuCallback;

    public GattResultListener pendingCallback;

    // this session while a connection is open or being opened; it hands the events to listener
    public DeviceOperationListener connectionListener;

    public DeviceOperationListener listener;

    public ActionResult disconnectResult;

    public final HashMap pendingReads = new HashMap();

    public final HashMap pendingWrites = new HashMap();

    public final HashMap pendingDescriptors = new HashMap();

    public final HashMap notifyCallbacks = new HashMap();

    public final HashMap descriptorReadCallbacks = new HashMap();

    public BleDeviceSession(BleGatt peripheral) {
        this.device = peripheral;
        this.peripheral = peripheral;
        this.bleGatt = peripheral;
    }

    public static String keyFor(BluetoothGattCharacteristic characteristic) {
        return characteristic.getService().getUuid() + "_" + characteristic.getUuid();
    }

    public static String keyOfCharacteristic(BluetoothGattCharacteristic characteristic) {
        return keyFor(characteristic);
    }

    public static String descriptorKey(BluetoothGattDescriptor descriptor) {
        return keyFor(descriptor.getCharacteristic()) + "_" + descriptor.getUuid();
    }

    public static String keyOfDescriptor(BluetoothGattDescriptor descriptor) {
        return descriptorKey(descriptor);
    }

    public static String describeStatus(BleDeviceSession session, int status) {
        String name;
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                name = "Success";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                name = "ReadNotPermitted";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                name = "WriteNotPermitted";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                name = "InsufficientAuthentication";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                name = "RequestNotSupported";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                name = "InvalidAttributeLength";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                name = "InsufficientEncryption";
                break;
            case 133:
                name = "GattError";
                break;
            case BluetoothGatt.GATT_FAILURE:
                name = "Failure";
                break;
            default:
                name = "Unknown";
        }
        return String.format(Locale.US, "%d (%s)", status, name);
    }

    /**
     * The name of the watchdog timer of one operation on one characteristic of this peripheral;
     * a null characteristic names a peripheral-wide operation.
     */
    public String watchdogTimerId(BluetoothGattCharacteristic characteristic, String bucket) {
        String key = characteristic != null ? keyFor(characteristic) : "";
        return String.format(Locale.US, "%s__%s__%s", peripheral.getIdentifier(), key, bucket);
    }

    public static void handleRead(BleDeviceSession session, BluetoothGattCharacteristic characteristic, ActionResult result) {
        dispatch(session, session.pendingReads, characteristic, result);
    }

    public static void handleWrite(BleDeviceSession session, BluetoothGattCharacteristic characteristic, ActionResult result) {
        dispatch(session, session.pendingWrites, characteristic, result);
    }

    // The callback pending for the characteristic gets the result; errors it throws are ignored.
    private static void dispatch(BleDeviceSession session, HashMap pending, BluetoothGattCharacteristic characteristic, ActionResult result) {
        CharacteristicCallback callback = (CharacteristicCallback) pending.remove(keyFor(characteristic));
        if (callback != null) {
            try {
                callback.onNotify(session.bleGatt, characteristic, result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The DescriptorWriteHandler held for the descriptor removes itself and cancels its timer.
     */
    public static void handleDescriptorWrite(BleDeviceSession session, BluetoothGattDescriptor descriptor, ActionResult result) {
        DescriptorWriteDelegate delegate = (DescriptorWriteDelegate) session.pendingDescriptors.get(descriptorKey(descriptor));
        if (delegate != null) {
            try {
                delegate.onDescriptorWrite(session.bleGatt, descriptor, result);
            } catch (Exception e) {
                // errors from the descriptor callback are ignored
            }
        }
    }

    /**
     * The link is gone: every watchdog of this session stops, pending callbacks are dropped, the
     * gatt is closed and the connection listener gets the reason.
     */
    public static void handleDisconnect(BleDeviceSession session, ActionResult result) {
        ArrayList entries;
        synchronized (TimerEntry.timers) {
            entries = new ArrayList(TimerEntry.timers.values());
        }
        for (Object o : entries) {
            TimerEntry entry = (TimerEntry) o;
            if (entry.tag == session.timerGroup) {
                entry.stop();
            }
        }
        session.pendingReads.clear();
        session.pendingWrites.clear();
        session.pendingDescriptors.clear();
        session.notifyCallbacks.clear();
        session.descriptorReadCallbacks.clear();
        session.rssiCallback = null;
        session.servicesCallback = null;
        session.mtuCallback = null;
        session.pendingCallback = null;
        BluetoothGatt gatt = session.gatt;
        session.gatt = null;
        session.bleGatt.gatt = null;
        session.disconnectResult = null;
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) {
                // a failed close leaves nothing more to release
            }
        }
        DeviceOperationListener listener = session.connectionListener;
        session.connectionListener = null;
        if (listener != null) {
            try {
                listener.onSessionRequest(session.bleGatt, result);
            } catch (Exception e) {
                // errors from the listener are ignored
            }
        }
    }

    /**
     * Connects to the peripheral. listener.onSessionOpened follows the connection, and
     * listener.onSessionRequest its end (with the reason), also when it never opened in time.
     */
    public void connect(Context context, long timeout, DeviceOperationListener listener) {
        BluetoothDevice bluetoothDevice = peripheral.device;
        if (bluetoothDevice == null) {
            listener.onSessionRequest(peripheral, ActionResult.notConnected());
            return;
        }
        this.listener = listener;
        this.connectionListener = this;
        this.disconnectResult = null;
        TimerEntry.startTimer(watchdogTimerId(null, "UUBluetoothConnectWatchdogBucket"), timeout, timerGroup, new ConnectTimerHandler(this, 0));
        gatt = bluetoothDevice.connectGatt(context, false, new GattEventHandler(this), BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            handleDisconnect(this, ActionResult.operationFailed("connectGatt"));
        }
    }

    @Override
    public void onSessionOpened(BleGatt session) {
        TimerEntry.cancelTimer(watchdogTimerId(null, "UUBluetoothConnectWatchdogBucket"));
        DeviceOperationListener listener = this.listener;
        if (listener != null) {
            listener.onSessionOpened(session);
        }
    }

    @Override
    public void onSessionRequest(BleGatt session, ActionResult result) {
        DeviceOperationListener listener = this.listener;
        this.listener = null;
        if (listener != null) {
            listener.onSessionRequest(session, result);
        }
    }

    public void disconnect() {
        finishOperation(null);
    }

    /**
     * Ends the connection; result (null for a plain disconnect) becomes the reason reported.
     */
    public void finishOperation(ActionResult result) {
        disconnectResult = result;
        // A link that never opened (or is down) gets no disconnect callback, so it ends here; no
        // disconnect is posted, which would close a link opened meanwhile.
        if (bleGatt.gatt == null) {
            handleDisconnect(this, result != null ? result : new ActionResult(ConnectionStatus.Disconnected));
            return;
        }
        CommonUtils.runOnMainThread(new GattOperation(this, 1));
    }

    public void discoverServices(long timeout, CompletionCallback callback) {
        String timerName = watchdogTimerId(null, "UUBluetoothServiceDiscoveryWatchdogBucket");
        servicesCallback = new ChainedStep(this, timerName, callback, 0);
        TimerEntry.startTimer(timerName, timeout, timerGroup, new ConnectTimerHandler(this, 1));
        CommonUtils.runOnMainThread(new GattOperation(this, 2));
    }

    public void readRssi(long timeout, CompletionCallback callback) {
        String timerName = watchdogTimerId(null, "UUBluetoothReadRssiWatchdogBucket");
        rssiCallback = new ChainedStep(this, timerName, callback, 1);
        TimerEntry.startTimer(timerName, timeout, timerGroup, new ConnectTimerHandler(this, 2));
        CommonUtils.runOnMainThread(new GattOperation(this, 0));
    }

    public void requestMtu(int mtu, long timeout, CompletionCallback callback) {
        String timerName = watchdogTimerId(null, "UUBluetoothRequestMtuWatchdogBucket");
        mtuCallback = new ChainedStep(this, timerName, callback, 1);
        TimerEntry.startTimer(timerName, timeout, timerGroup, new TimerDispatcher(this, 3));
        CommonUtils.runOnMainThread(new tasks.CharacteristicTask(this, null, mtu, 3));
    }

    public void read(BluetoothGattCharacteristic characteristic, long timeout, CharacteristicCallback callback) {
        String watchdogId = watchdogTimerId(characteristic, "UUBluetoothReadCharacteristicValueWatchdogBucket");
        pendingReads.put(keyFor(characteristic), new PendingRead(this, watchdogId, callback, 2));
        TimerEntry.startTimer(watchdogId, timeout, timerGroup, new TimerDispatcher(this, 0));
        CommonUtils.runOnMainThread(new tasks.CharacteristicTask(this, characteristic, 5, 0));
    }

    /**
     * writeType is one of BluetoothGattCharacteristic's WRITE_TYPE_ values.
     */
    public void write(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, int writeType, CharacteristicCallback callback) {
        String watchdogId = watchdogTimerId(characteristic, "UUBluetoothWriteCharacteristicValueWatchdogBucket");
        pendingWrites.put(keyFor(characteristic), new PendingRead(this, watchdogId, callback, 1));
        TimerEntry.startTimer(watchdogId, timeout, timerGroup, new TimerDispatcher(this, 1));
        characteristic.setValue(data);
        CommonUtils.runOnMainThread(new tasks.CharacteristicTask(this, characteristic, writeType, 1));
    }

    /**
     * Turns notifications of the characteristic on or off: notifyCallback gets each value, and
     * completion the result of the client-configuration descriptor write.
     */
    public void setNotifyState(BluetoothGattCharacteristic characteristic, boolean enabled, long timeout, CharacteristicCallback notifyCallback, DescriptorWriteDelegate completion) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID);
        if (gatt == null || descriptor == null) {
            completion.onDescriptorWrite(peripheral, descriptor, gatt == null ? ActionResult.notConnected() : ActionResult.operationFailed("setNotifyState"));
            return;
        }
        if (enabled) {
            notifyCallbacks.put(keyFor(characteristic), notifyCallback);
        } else {
            notifyCallbacks.remove(keyFor(characteristic));
        }
        String timerName = watchdogTimerId(characteristic, "UUBluetoothSetNotifyStateWatchdogBucket");
        pendingDescriptors.put(descriptorKey(descriptor), new DescriptorWriteHandler(this, timerName, completion));
        TimerEntry.startTimer(timerName, timeout, timerGroup, new TimerDispatcher(this, 4));
        CommonUtils.runOnMainThread(new tasks.CharacteristicTask(this, characteristic, enabled ? 1 : 0, 2));
    }
}
