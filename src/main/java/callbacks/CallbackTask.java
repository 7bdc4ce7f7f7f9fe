package callbacks;

import com.brivono.fs.trframework.BleGatt;
import com.brivono.fs.trframework.BrokerSessionCallback;
import com.brivono.fs.trframework.ByteResponseCallback;
import com.brivono.fs.trframework.CompletionCallback;
import com.brivono.fs.trframework.TimerCallbackHandler;

import ble.ActionResult;

/**
 * Hands a session event on to target; kind says which. 21: the link is down (target a
 * TimerCallbackHandler). 22: a command's reply (target a BrokerSessionCallback).
 */
public final class CallbackTask implements CompletionCallback, ByteResponseCallback {
    public final Object target;
    public final int kind;

    public CallbackTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onCompletion(BleGatt gatt, ActionResult result) {
        ((TimerCallbackHandler) target).onCompletion(gatt, result);
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        ((BrokerSessionCallback) target).onResponse(status, response);
    }
}
