/*
 * Runnable that hands a finished result and error to a delegate, with kind choosing the delegate
 * interface. run casts both the delegate and the result to the types that kind expects, so a
 * mismatched pair fails with ClassCastException only when it runs. Kinds 0–6 cover broker config,
 * device action, firmware import, flash, install, metering and payload completion. Everything else
 * is treated as a host-session command delegate receiving bytes.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;

public final class DelegateNotifier implements Runnable {
    public final int kind;

    public final Object delegate;

    public final TRError error;

    public final Object result;

    /**
     * Fixes kind 7, which run handles in its default branch.
     */
    public DelegateNotifier(TRHostSession.CommandDelegate delegate, TRError error, byte[] result) {
        this.kind = 7;
        this.delegate = delegate;
        this.error = error;
        this.result = result;
    }

    public DelegateNotifier(Object delegate, Object result, TRError error, int kind) {
        this.kind = kind;
        this.delegate = delegate;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        TRError error = this.error;
        Object result = this.result;
        Object delegate = this.delegate;
        switch (kind) {
            case 0:
                ((TRFramework.TRReadBrokerConfigDelegate)delegate).onComplete((TRBrokerConfig)result, error);
                return;
            // The success flag comes from the error alone: a null error means true.
            case 1:
                ((TRFramework.TRDeviceActionDelegate)delegate).onComplete((TRDevice)result, error == null, error);
                return;
            case 2:
                ((TRFramework.DKImportFirmwareDelegate)delegate).onComplete((TRFirmwareSet)result, error);
                return;
            case 3:
                ((TRFramework.TRFlashCompletionDelegate)delegate).onFlashComplete((TRDeviceFlashRequest)result, error);
                return;
            case 4:
                ((TRFramework.TRInstallCompletionDelegate)delegate).onInstallComplete((TRDeviceInstallRequest)result, error);
                return;
            case 5:
                ((TRFramework.TRMeteringDelegate)delegate).onComplete((ArrayList)result, error);
                return;
            case 6:
                ((TRFramework.TRPayloadCompletionDelegate)delegate).onPayloadComplete((TRPayloadRequest)result, error);
                return;
            // Kind 7 and any other unlisted value expect a CommandDelegate and a byte[] result.
            default:
                TRHostSession.CommandDelegate commandDelegate = (TRHostSession.CommandDelegate)delegate;
                byte[] bytes = (byte[])result;
                HashMap registry = TRHostSession.sessions;
                commandDelegate.onComplete(error, bytes);
                return;
        }
    }
}
