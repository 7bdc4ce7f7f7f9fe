package com.evrivo.developmentkit;

/**
 * The Interface defining the methods to get status and device based Callback events.
 *
 */
public interface DeviceListener {

    /**
     * Sent when New Bluetooth is found.
     *
     * @param bluetoothReader the bluetooth reader
     */
    void onNewDeviceFound(ReaderDevice bluetoothReader);

    /**
     * Sent when a known Bluetooth is found.
     *
     * @param bluetoothReader the bluetooth reader
     */
    void onUpdateDeviceFound(ReaderDevice bluetoothReader);

    /**
     * Sent when Bluetooth device gets connected.
     *
     * @param bluetoothReader the bluetooth reader
     */
    void onDeviceConnect(ReaderDevice bluetoothReader);

    /**
     * Sent when Bluetooth device gets disconnected.
     *
     * @param bluetoothReader the bluetooth reader
     */
    void onDeviceDisconnect(ReaderDevice bluetoothReader);

    /**
     * Sent when the status gets updated.
     *
     * @param status the status
     */
    void onStatusUpdate(int status);

    /**
     * Sent when device read OPcode.
     *
     * @param bluetoothReader the bluetooth reader
     */
    void onOPcodeRead(ReaderDevice bluetoothReader, byte commandMessage);
}
