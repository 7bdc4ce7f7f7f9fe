// Stand-in for Play services' messenger wrapper (library internals kept under the app's package by
// the shrinker): sends to a service's IMessenger binder.
package com.evrivo.developmentkit;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class v0_2 {
    public final Messenger messenger;

    public v0_2(IBinder binder, int kind) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        messenger = new Messenger(binder);
    }

    public void send(Message message) throws RemoteException {
        messenger.send(message);
    }
}
