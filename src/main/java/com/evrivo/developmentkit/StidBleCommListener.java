package com.evrivo.developmentkit;

/**
 * Receives the steps of a reader exchange; the listeners are kept in AppStorage.bleCommListeners.
 */
public interface StidBleCommListener {

    void onBleCommStart(byte operation);

    void onBleCommDataIn(byte operation, byte[] data);

    void onBleCommDataOut(byte operation, byte[] data, int sentBytes);

    void onBleCommOpCode(byte operation, byte opCode);

    void onBleCommEnd(int result);

    void onBleCommConnect();

    void onBleCommDisconnected(boolean authenticated);
}
