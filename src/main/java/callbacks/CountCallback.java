package callbacks;

import com.brivono.fs.trframework.BrokerConfigStep;
import com.brivono.fs.trframework.ByteResponseCallback;
import com.brivono.fs.trframework.TRComponentVersion;

/**
 * The reply to GetVersion(index): the bytes after the command and code bytes are that component's
 * version, handed to the step with the status.
 */
public final class CountCallback implements ByteResponseCallback {
    public final int index;
    public final BrokerConfigStep step;

    public CountCallback(int index, BrokerConfigStep step) {
        this.index = index;
        this.step = step;
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        TRComponentVersion version = null;
        if (status == 0 && response != null && response.length >= 2) {
            byte[] components = new byte[response.length - 2];
            System.arraycopy(response, 2, components, 0, components.length);
            version = new TRComponentVersion(index, components);
        }
        step.onVersion(version, status);
    }
}
