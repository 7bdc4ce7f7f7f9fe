package handlers;

import com.brivono.fs.trframework.BleGatt;
import com.brivono.fs.trframework.CompletionCallback;
import com.brivono.fs.trframework.RetryCompletion;

import ble.ActionResult;

/**
 * Kind 24: the data characteristic's notifications are set up; the outcome goes on to the
 * RetryCompletion's next step.
 */
public final class DispatchHandler implements CompletionCallback {
    public final Object target;
    public final int kind;

    public DispatchHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onCompletion(BleGatt gatt, ActionResult result) {
        ((RetryCompletion) target).next.onCompletion(gatt, result);
    }
}
