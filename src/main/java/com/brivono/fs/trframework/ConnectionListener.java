/*
 * Abstract listener combining scan, Bluetooth-state and app-lifecycle callbacks with hooks for
 * session state changes and connections.
 */
package com.brivono.fs.trframework;

public abstract class ConnectionListener
        implements
        BleScanner.Listener,
        BluetoothStateListener,
        TRAppLifecycleObserver.Listener {

    public abstract void onStateChange(
            BrokerSession   session,
            DeviceState    state);

    public abstract void onConnected(BrokerSession session);

}
