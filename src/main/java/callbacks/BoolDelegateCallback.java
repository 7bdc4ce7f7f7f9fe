package callbacks;

import com.brivono.fs.trframework.DKBoolDelegate;

/**
 * Posted to the main thread: kind 2 tells the delegate whether the Bluetooth power cycle was clean.
 */
public final class BoolDelegateCallback implements Runnable {
    public final DKBoolDelegate delegate;
    public final boolean value;
    public final int kind;

    public BoolDelegateCallback(DKBoolDelegate delegate, boolean value, int kind) {
        this.delegate = delegate;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        delegate.onComplete(value);
    }
}
